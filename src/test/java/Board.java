import static org.junit.Assert.assertTrue;

/**
 * Reads the game's board: each cell's value is in the low 4 bits, 0x200 marks a given, 0x400 a pen digit.
 */
public final class Board {

    /**
     * Counts the cells whose first slot has the given bit. Cells are indexed [x][y].
     */
    public static int givens(int[][][] cells) {
        int count = 0;
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                count += (cells[x][y][0] & 0x200) != 0 ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Asserts that no two digits of the given kind (0x200 givens, 0x600 givens and pen digits) share a row, column
     * or box, and, when full, that every cell holds one.
     */
    public static void assertValid(int[][][] cells, int kind, boolean full) {
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                int a = cells[x][y][0];
                // With full, every cell must carry a bit of the kind.
                assertTrue(!full || (a & kind) != 0);
                for (int u = 0; u < 9; u++) {
                    for (int v = 0; v < 9; v++) {
                        int b = cells[u][v][0];
                        // Integer division by 3 groups columns and rows 0-2, 3-5 and 6-8, so (1,
                        // 1) and (2, 0) share a box.
                        boolean shared = u == x || v == y || (u / 3 == x / 3 && v / 3 == y / 3);
                        // A cell is not checked against itself, and a pair is skipped when either
                        // cell lacks the kind.
                        assertTrue((u == x && v == y) || !shared || (a & kind) == 0 || (b & kind) == 0
                                || (a & 0xf) != (b & 0xf));
                    }
                }
            }
        }
    }
}
