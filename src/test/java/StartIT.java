/*
 * Checks how the MIDlet starts: the splash, the ways it ends, the order of the main menu's items,
 * and that progress written to the save_game record store is read back at the next start.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartIT {

    @Test
    public void splashEndsInTheMainMenu() throws Exception {
        Phone.launch();
        // launch returns once the splash shows as mode 2, and 40 ticks later it must still be
        // there.
        Phone.ticks(40);
        assertEquals(2, Phone.mode());
        Phone.waitForMenu();
        MenuList menu = Phone.menu();
        int[] ids = new int[5];
        for (int i = 0; i < 5; i++) {
            ids[i] = menu.getSelectedId();
            Phone.press(Phone.DOWN);
        }
        assertArrayEquals(new int[]{7, 5, 0, 1, 2}, ids);
    }

    @Test
    public void keySkipsTheSplash() throws Exception {
        Phone.launch();
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.mode());
    }

    @Test
    public void progressIsSavedAndReadAtTheNextStart() throws Exception {
        Phone.start();
        assertTrue(Phone.screen().advanceProgress(5));
        RecordStore store = RecordStore.openRecordStore("save_game", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals(5, saved.readInt());

        MIDlet first = Phone.midlet();
        Phone.choose(5);
        // send is used here rather than press, because press then waits for loop ticks; the wait
        // below watches for the current MIDlet to change instead.
        Phone.send(Phone.RIGHT_SOFT);
        Phone.waitFor("the MIDlet's end", () -> Phone.midlet() != first);
        Phone.restart();
        // The restart keeps the in-memory record stores, so the saved 5 comes back, and the lower
        // value 4 must not advance it.
        assertEquals(5, ((int[]) Phone.get(Phone.screen(), "progressValues"))[0]);
        assertTrue(!Phone.screen().advanceProgress(4));
    }
}
