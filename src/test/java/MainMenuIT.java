/*
 * Drives the main menu in the headless emulator through Phone and checks the instructions pages,
 * the exit prompt, the landscape warning and the about page, judging each by mode numbers,
 * selected ids and label text read by reflection. Each test starts its own MIDlet with
 * Phone.start, which returns once the mode is 11, the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MainMenuIT {

    private static String text(Container page, int line) throws Exception {
        Sprite sprite = (Sprite) Phone.get(page, "children");
        for (int i = 0; i < line; i++) {
            sprite = sprite.prev;
        }
        return ((TextLabel) sprite.frame.getPaintable()).text;
    }

    @Test
    public void instructionsTurnAndScrollPages() throws Exception {
        Phone.start();
        Phone.choose(2);
        Vector pages = (Vector) Phone.get(Phone.screen(), "textPages");
        assertEquals(3, pages.size());
        assertEquals("instructions (1/3)", text(Phone.screen().currentScreen, 0));
        Phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals("instructions (3/3)", text(Phone.screen().currentScreen, 0));
        assertTrue(text(Phone.screen().currentScreen, 1).startsWith("* or the left soft key"));

        Container page = Phone.screen().currentScreen;
        // Index 1 of the bounds is the page's top, and holding DOWN for 20 ticks must lower it.
        int top = page.getBounds()[1];
        Phone.hold(Phone.DOWN, 20);
        assertTrue(page.getBounds()[1] < top);
        Phone.press(Phone.LEFT);
        assertEquals("instructions (2/3)", text(Phone.screen().currentScreen, 0));
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.mode());
    }

    @Test
    public void exitGameAsksFirst() throws Exception {
        Phone.start();
        Phone.choose(5);
        assertEquals(12, Phone.mode());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, Phone.mode());
        // Counts MenuList sprites along the root's whole children chain, so leaving the prompt
        // must leave exactly one list.
        int lists = 0;
        for (Sprite sprite = (Sprite) Phone.get(Phone.screen().getRoot(), "children"); sprite != null;
             sprite = sprite.prev) {
            lists += (sprite instanceof MenuList ? 1 : 0);
        }
        assertEquals(1, lists);
    }

    @Test
    public void landscapeWarningHoldsTheMenuUntilPortrait() throws Exception {
        Phone.start();
        // Width 220 over height 176 gives mode 15, and DOWN there must leave the highlight on id
        // 7, the first item.
        Phone.screen().sizeChanged(220, 176);
        assertEquals(15, Phone.mode());
        Phone.press(Phone.DOWN);
        assertEquals(7, Phone.menu().getSelectedId());
        Phone.screen().sizeChanged(176, 220);
        assertEquals(11, Phone.mode());
        Phone.press(Phone.DOWN);
        assertEquals(5, Phone.menu().getSelectedId());

        // A second launch turns landscape during the splash: 80 ticks later the mode is still 15,
        // and one tick after portrait it is 11.
        Phone.launch();
        Phone.screen().sizeChanged(220, 176);
        Phone.ticks(80);
        assertEquals(15, Phone.mode());
        Phone.screen().sizeChanged(176, 220);
        Phone.ticks(1);
        assertEquals(11, Phone.mode());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Phone.start();
        Phone.choose(7);
        assertEquals(8, Phone.mode());
        assertEquals("Version 1.0.0", text(Phone.screen().currentScreen, 1));
        assertTrue(text(Phone.screen().currentScreen, 2).startsWith("Fill the board"));
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.mode());
    }
}
