/*
 * Pauses a game on an empty board with the 0 key and checks what the main menu then offers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

public class PauseIT {

    @Test
    public void continueReturnsToTheBoardAsItWas() throws Exception {
        Phone.emptyGame();
        Phone.at(0, 0, '5');
        SudokuScreen2 game = Phone.game();
        Phone.press('0');
        assertEquals(11, Phone.mode());
        // While a game is paused the menu lacks id 0, and continuing brings back the same game
        // object with its cells kept.
        assertFalse(((Vector) Phone.get(Phone.menu(), "ids")).contains(0));
        Phone.choose(1);
        assertEquals(7, Phone.mode());
        assertSame(game, Phone.game());
        assertEquals(0x405, Phone.cells()[0][0][0]);
        Phone.at(1, 0, '6');
        assertEquals(0x406, Phone.cells()[1][0][0]);
    }

    @Test
    public void exitGameAsksToQuitInTheGame() throws Exception {
        Phone.emptyGame();
        Phone.press('0');
        Phone.choose(5);
        assertEquals(7, Phone.mode());
        // Choosing 5 from the paused menu leaves mode 7 with the game in mode 6; LEFT_SOFT then
        // puts the game in mode 3.
        assertEquals(6, Phone.gameMode());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, Phone.gameMode());
    }
}
