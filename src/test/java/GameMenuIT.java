/*
 * Drives the game menu and the questions that follow its items, and checks what each item does to
 * the board and the record store: save and load, solve, a solve that fails or is cancelled, erase,
 * empty, new puzzle, and quit followed by continue. Each step is checked by the game mode it
 * leaves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameMenuIT {

    /**
     * Reaches a random puzzle by the same keys as the game tests' yes answer.
     */
    private static void randomPuzzle() throws Exception {
        Phone.start();
        Phone.choose(0);
        Phone.press(Phone.RIGHT_SOFT);
    }

    @Test
    public void menuMovesOverItsItemsAndCancels() throws Exception {
        Phone.emptyGame();
        Phone.press(Phone.POUND);
        assertEquals(2, Phone.gameMode());
        // Down, down, up leaves index 1; two more ups go to 0 and then wrap to 7, so the menu has
        // eight items.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.UP);
        assertEquals(1, Phone.get(Phone.game(), "menuIndex"));
        Phone.press(Phone.UP, Phone.UP);
        assertEquals(7, Phone.get(Phone.game(), "menuIndex"));
        // Up from 7 lands on item 6, which closes the menu.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(3, Phone.gameMode());
    }

    @Test
    public void saveWritesTheBoardAndLoadReadsItBack() throws Exception {
        Phone.emptyGame();
        Phone.at(0, 0, '5');
        Phone.gameMenu(0);
        assertEquals(13, Phone.gameMode());
        RecordStore store = RecordStore.openRecordStore("Sudoku", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // The record's first short is the first value of cell 0,0.
        assertEquals(0x405, saved.readShort());
        Phone.press(Phone.LEFT_SOFT);

        // A digit set after saving is gone after the load, showing the board is replaced, not
        // merged.
        Phone.at(4, 4, '7');
        Phone.gameMenu(1);
        assertEquals(3, Phone.gameMode());
        assertEquals(0x405, Phone.cells()[0][0][0]);
        assertEquals(0, Phone.cells()[4][4][0]);
    }

    @Test
    public void solveFillsTheBoard() throws Exception {
        randomPuzzle();
        int[][][] puzzle = Phone.cells();
        Phone.gameMenu(2);
        assertEquals(8, Phone.gameMode());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.gameMode());
        Board.assertValid(Phone.cells(), 0x600, true);
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                // Every given keeps its value through the solve.
                assertTrue((puzzle[x][y][0] & 0x200) == 0 || puzzle[x][y][0] == Phone.cells()[x][y][0]);
            }
        }
    }

    @Test
    public void unsolvableBoardIsReported() throws Exception {
        Phone.emptyGame();
        for (int x = 0; x < 8; x++) {
            // Row 0 gets 1 to 8 in columns 0 to 7, and the 9 at 6,1 shares a box with 8,0, so no
            // digit fits 8,0.
            Phone.at(x, 0, '1' + x);
        }
        Phone.at(6, 1, '9');
        Phone.gameMenu(2);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(12, Phone.gameMode());
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, Phone.gameMode());
        // The failed solve leaves the board as it was.
        assertEquals(0, Phone.cells()[8][0][0]);
        assertEquals(0x409, Phone.cells()[6][1][0]);
    }

    @Test
    public void starCancelsALongSolve() throws Exception {
        Phone.emptyGame();
        // box 8 has no cell left for a 1: the search runs until it is cancelled
        Phone.at(0, 6, '1');
        Phone.at(3, 7, '1');
        Phone.at(6, 0, '1');
        Phone.at(7, 3, '1');
        // Rows 6 and 7 and columns 6 and 7 already hold a 1, leaving 8,8 as the box's only
        // candidate, and it gets a 2.
        Phone.at(8, 8, '2');
        Phone.gameMenu(2);
        Phone.send(Phone.RIGHT_SOFT);
        Phone.waitFor("the search", () -> Phone.gameMode() == 11);
        // Half a second after mode 11 appears the game is still in it, so the search has not
        // ended.
        Thread.sleep(500);
        assertEquals(11, Phone.gameMode());
        Phone.press(Phone.STAR);
        assertEquals(3, Phone.gameMode());
        // Star stops it in mode 3, with the five entered digits as they were.
        assertEquals(0x402, Phone.cells()[8][8][0]);
        assertEquals(5, count(Phone.cells()));
    }

    /**
     * Counts the cells whose first value is non-zero.
     */
    private static int count(int[][][] cells) {
        int count = 0;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                count += (cells[x][y][0] != 0 ? 1 : 0);
            }
        }
        return count;
    }

    @Test
    public void eraseKeepsTheGivensAndEmptyClearsAll() throws Exception {
        randomPuzzle();
        int givens = Board.givens(Phone.cells());
        Phone.gameMenu(2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.gameMenu(4);
        assertEquals(5, Phone.gameMode());
        Phone.press(Phone.RIGHT_SOFT);
        int[][][] cells = Phone.cells();
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                // After erase each cell is empty or a given, and the number of givens is
                // unchanged.
                assertTrue(cells[x][y][0] == 0 || (cells[x][y][0] & 0x200) != 0);
            }
        }
        assertEquals(givens, Board.givens(cells));
        Phone.gameMenu(3);
        assertEquals(9, Phone.gameMode());
        Phone.press(Phone.RIGHT_SOFT);
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                // Empty clears all four values of every cell, givens included.
                assertArrayEquals(new int[4], Phone.cells()[x][y]);
            }
        }
    }

    @Test
    public void newPuzzleAfterItsQuestion() throws Exception {
        Phone.emptyGame();
        Phone.gameMenu(5);
        assertEquals(7, Phone.gameMode());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, Phone.gameMode());
        int givens = Board.givens(Phone.cells());
        assertTrue(givens >= 25 && givens <= 29);
    }

    @Test
    public void quitAsksToSaveThenContinueBringsTheBoardBack() throws Exception {
        Phone.emptyGame();
        Phone.at(0, 0, '5');
        Phone.gameMenu(7);
        assertEquals(6, Phone.gameMode());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(15, Phone.gameMode());
        Phone.press(Phone.RIGHT_SOFT);
        // After the two answers the screen's own mode is 11; choosing item 1 then brings back the
        // saved 5.
        assertEquals(11, Phone.mode());

        Phone.choose(1);
        assertEquals(3, Phone.gameMode());
        assertEquals(0x405, Phone.cells()[0][0][0]);
    }

    @Test
    public void continueWithNothingSavedStartsANewGame() throws Exception {
        Phone.start();
        Phone.choose(1);
        // With nothing saved, item 1 lands in mode 51, the same mode item 0 gives.
        assertEquals(51, Phone.gameMode());
    }
}
