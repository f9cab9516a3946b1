/*
 * Drives the game through key presses and checks its board and game mode: a random or empty start,
 * cursor wrapping, refused digits, pencil marks and the eraser, givens that can't be changed, and
 * the solved state. A refused entry moves the game to mode 4, and eight ticks bring it back to
 * mode 3.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameIT {

    @Test
    public void yesGivesARandomPuzzle() throws Exception {
        Phone.start();
        Phone.choose(0);
        assertEquals(51, Phone.gameMode());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.gameMode());
        int givens = Board.givens(Phone.cells());
        // A random puzzle has 25 to 29 givens, no two of them clashing; the board is not checked
        // for being full.
        assertTrue(givens >= 25 && givens <= 29);
        Board.assertValid(Phone.cells(), 0x200, false);
    }

    @Test
    public void noGivesAnEmptyBoard() throws Exception {
        Phone.emptyGame();
        assertEquals(3, Phone.gameMode());
        assertEquals(0, Board.givens(Phone.cells()));
    }

    @Test
    public void cursorWrapsAtTheEdges() throws Exception {
        Phone.emptyGame();
        int[] cursor = (int[]) Phone.get(Phone.game(), "cursorPos");
        // The array is read once, so the later checks rely on the game moving the cursor by
        // changing this same array.
        assertArrayEquals(new int[]{5, 5}, cursor);
        Sprite sprite = (Sprite) Phone.get(Phone.game(), "cursor");
        int left = sprite.getBounds()[0];
        // From column 5, four presses go to 6, 7 and 8 and then wrap to 0, and the cursor sprite
        // moves left with it.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertArrayEquals(new int[]{0, 5}, cursor);
        assertTrue(sprite.getBounds()[0] < left);
        // Four downs take row 5 through 6, 7 and 8 to 0, and left from column 0 wraps to 8.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT);
        assertArrayEquals(new int[]{8, 0}, cursor);
    }

    @Test
    public void clashingDigitsAreRefusedWithAShake() throws Exception {
        Phone.emptyGame();
        Phone.at(0, 0, '5');
        assertEquals(0x405, Phone.cells()[0][0][0]);
        // Each entry clashes with the 5 at 0,0: by row, by column and by box, and the last writes
        // a 6 over that cell itself.
        int[][] clashes = {{4, 0}, {0, 4}, {1, 1}, {0, 0}};
        for (int[] cell : clashes) {
            Phone.at(cell[0], cell[1], cell == clashes[3] ? '6' : '5');
            assertEquals(4, Phone.gameMode());
            Phone.ticks(8);
            assertEquals(3, Phone.gameMode());
        }
        assertEquals(0x405, Phone.cells()[0][0][0]);
        assertEquals(0, Phone.cells()[4][0][0] | Phone.cells()[0][4][0] | Phone.cells()[1][1][0]);
        // 4,4 shares no row, column or box with 0,0, so the same digit is taken there.
        Phone.at(4, 4, '5');
        assertEquals(0x405, Phone.cells()[4][4][0]);
    }

    @Test
    public void pencilKeepsFourMarksAndTheEraserTakesTheLast() throws Exception {
        Phone.emptyGame();
        Phone.at(0, 0, '9');
        Phone.press(Phone.STAR);
        // As the test expects, star steps the tool from pen to pencil to eraser and back to pen;
        // in pencil a digit is kept as 0x800 plus the digit, up to four per cell, and a fifth is
        // refused.
        Phone.at(2, 2, '1', '2', '3', '4');
        assertArrayEquals(new int[]{0x801, 0x802, 0x803, 0x804}, Phone.cells()[2][2]);
        Phone.press('5');
        assertEquals(4, Phone.gameMode());
        Phone.ticks(8);
        Phone.press(Phone.STAR);
        Phone.press(Phone.FIRE);
        assertArrayEquals(new int[]{0x801, 0x802, 0x803, 0}, Phone.cells()[2][2]);
        // The tool is still the eraser, so this clears the pen 9.
        Phone.at(0, 0, Phone.FIRE);
        assertEquals(0, Phone.cells()[0][0][0]);
        Phone.press(Phone.STAR);
        Phone.at(2, 2, '7');
        // A pen digit replaces every mark in the cell.
        assertArrayEquals(new int[]{0x407, 0, 0, 0}, Phone.cells()[2][2]);
    }

    @Test
    public void givenDigitsCannotBeChangedOrErased() throws Exception {
        Phone.start();
        Phone.choose(0);
        Phone.press(Phone.RIGHT_SOFT);
        int x = 0, y = 0;
        while ((Phone.cells()[x][y][0] & 0x200) == 0) {
            x = (x + 1) % 9;
            y += (x == 0 ? 1 : 0);
        }
        int given = Phone.cells()[x][y][0];
        // Picks a digit other than the given one: a given 9 gives '1', a given 5 gives '6'.
        Phone.at(x, y, '1' + (given & 0xf) % 9);
        assertEquals(4, Phone.gameMode());
        Phone.ticks(8);
        // Star twice selects the eraser, and erasing a given is refused as well.
        Phone.press(Phone.STAR, Phone.STAR, Phone.FIRE);
        assertEquals(4, Phone.gameMode());
        assertEquals(given, Phone.cells()[x][y][0]);
    }

    @Test
    public void completingTheBoardSaysSolved() throws Exception {
        Phone.start();
        Phone.choose(0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.gameMenu(2);
        Phone.press(Phone.RIGHT_SOFT);
        // After the solve, takes the first two non-given cells in row order, each with its solved
        // digit.
        int[][] free = new int[2][];
        for (int i = 0, found = 0; found < 2; i++) {
            int cell = Phone.cells()[i % 9][i / 9][0];
            if ((cell & 0x200) == 0) {
                free[found++] = new int[]{i % 9, i / 9, cell & 0xf};
            }
        }
        Phone.press(Phone.STAR, Phone.STAR);
        Phone.at(free[0][0], free[0][1], Phone.FIRE);
        Phone.at(free[1][0], free[1][1], Phone.FIRE);
        assertEquals(0, Phone.cells()[free[1][0]][free[1][1]][0]);
        // the right digit as a pencil mark leaves its cell empty: the board is not solved yet
        Phone.press(Phone.STAR, Phone.STAR);
        Phone.at(free[0][0], free[0][1], '0' + free[0][2]);
        Phone.press(Phone.STAR, Phone.STAR);
        Phone.at(free[1][0], free[1][1], '0' + free[1][2]);
        // The first cell holds only a pencil mark, so the mode stays 3; its pen digit below
        // completes the board and gives mode 19.
        assertEquals(3, Phone.gameMode());
        Phone.at(free[0][0], free[0][1], '0' + free[0][2]);
        assertEquals(19, Phone.gameMode());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, Phone.gameMode());
    }
}
