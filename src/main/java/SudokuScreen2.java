/*
 * Runs a Sudoku game screen on a MIDP canvas. It draws a 9x9 board into an offscreen image and
 * lets the player move a cursor and enter pen or pencil digits, or erase, with a three-state tool.
 * A menu offers save, load, solve, empty, erase, new puzzle and quit. All board state lives in
 * cells, indexed [x][y], whose slots pack a digit and flags; drawing, input checks, the solver and
 * save data all read that one layout. The mode field steers onKey between the menu, normal play, a
 * shake animation and the dialog whose id equals the mode, and showMessage and closeDialog switch
 * between them. Generating and solving share a backtracking solver that services events now and
 * then, so the cancel key can clear acceptInput and stop it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen on a DialogScene; startNewGame or continueGame must run before keys are handled,
 * because they create cells and call buildScreen, which builds the sprites onKey uses.
 */
public final class SudokuScreen2 extends DialogScene
{
	/**
	 * RGB triples: colorBoard fills the board around the blocks, colorHighlight shows through the
	 * 2-px gaps between cells, and colorFocus (the same as colorBoard) fills buttons and dialogs.
	 */
	private static final int[] colorBoard = {235, 0, 36};
	private static final int[] colorHighlight = {255, 128, 128};
	private static final int[] colorCell = {255, 255, 255};
	private static final int[] colorBackground = {0, 0, 0};
	private static final int[] colorFocus = colorBoard;
	private static final int[] colorGrid = colorBoard;
	/**
	 * Shadow marks the selected menu item; light and dark are the cell edges drawn by
	 * drawCellBackground.
	 */
	private static final int[] colorShadow = Env.adjustColor(colorBoard, new int[] { 96, 96, 96 });
	private static final int[] colorLight = Env.adjustColor(colorCell, new int[] { 102, 102, 102 });
	private static final int[] colorDark = Env.blendColor(colorCell, new int[] { 51, 51, 51 });
	private static final int squareSize = 16;
	private static final int symbolHeight = 13;
	private static final int boardSize;
	private static final int sheetSize;
	private static Image sheet;
	/**
	 * Offscreen picture of the whole board; drawCell paints into it through boardGraphics and
	 * boardWidget shows it.
	 */
	private Image boardImage;
	private Graphics boardGraphics;
	private Frame boardSprite;
	private Frame digitSprites;
	private Frame inkSprites;
	private Frame pencilMarks;
	private Frame toolSprite;
	private Sprite boardWidget;
	private Sprite cursor;
	private Container rootGroup;
	/**
	 * penButton sits bottom left and shows the tool or No/OK/Cancel; menuButton sits bottom right,
	 * shows Menu or Yes and is hidden for one-button dialogs.
	 */
	private Container penButton, menuButton, menuGroup;
	private Container[] menuButtons;
	/**
	 * The open dialog, replaced by each showMessage and removed by closeDialog.
	 */
	private Container dialog;
	/**
	 * Labels in menu order; the menuIndex switch in onKey depends on this order, 0 being save and
	 * 7 quit.
	 */
	private String menuLabels[] = { env.getProperty("M_SUDOKU_SAVE"), env.getProperty("M_SUDOKU_LOAD"), env.getProperty("M_SUDOKU_SOLVE"), env.getProperty("M_SUDOKU_EMPTY"), env.getProperty("M_SUDOKU_ERASE"), env.getProperty("M_SUDOKU_NEW"), env.getProperty("M_SUDOKU_CANCEL"), env.getProperty("M_SUDOKU_QUIT") };
	private int menuIndex = 0;
	/**
	 * 2 means the menu is open, 3 normal play and 4 a shaking board; any other value is the id of
	 * the open dialog, set by showMessage.
	 */
	private int mode;
	// each cell: [0] holds the value in the low 4 bits plus flags
	// 0x200 (given), 0x400 (pen) or 0x800 (pencil mark); [1..3] hold further pencil marks
	private int[][][] cells;
	/**
	 * Cursor cell as {x, y}, each 0..8; x moves with left and right and is the first index into
	 * cells.
	 */
	private int cursorPos[] = new int[2];
	private int boardX;
	/**
	 * Set by continueGame; it decides whether buildScreen opens the new-puzzle prompt (mode 51) or
	 * starts play at once.
	 */
	private boolean loadedGame;
	/**
	 * Cleared by the star key or game action 15 while a creating or solving dialog is up;
	 * retryGenerate and solveBacktrack poll it so they can stop early.
	 */
	private boolean acceptInput = true;
	/**
	 * Scratch result of cellToPixel, overwritten by every call, so callers must read it before the
	 * next call.
	 */
	private int cellPixel[] = new int[2];
	/**
	 * Advance widths of the 44 font glyphs, indexed by charToGlyph codes; text moves on by each
	 * width minus one.
	 */
	private static byte[] charMetric;
	private static Frame font;

	static
	{
		System.out.println("Square Size Is " + squareSize);
		// boardSize = 16 * 9 + 24 = 168 px: nine 16-px cells, 2-px gaps inside each block and 3-px
		// bands around the blocks. sheetSize = 52 is one 3x3 block.
		boardSize = squareSize * 9 + 12 + 12;
		sheetSize = squareSize * 3 + 4;
		System.out.println("Sudoku static OK");
		SudokuScreen2.charMetric = new byte[] { squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, 4, 5, squareSize / 2, 4, 10, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, 7, squareSize / 2, 7, squareSize / 2, squareSize / 2, 11, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, 4, 4, 10, 10, 12, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2, squareSize / 2 };
		try
		{
			SudokuScreen2.sheet = loadSheet();
		} catch (final Exception ex)
		{
		}
		SudokuScreen2.font = new Frame(false);
		int i = 0;
		int j = squareSize * 3;
		// Glyphs are cut left to right from y = 48, three cell rows down the sheet. Glyphs 0..22
		// fill the first row, whose widths add up to 176 px; then the cut moves down 13 px to x =
		// 0 for glyphs 23..43. Each glyph sprite is shifted right by half its width.
		for (int k = 0; k < 44; ++k)
		{
			final ImageSprite imageSprite = new ImageSprite(0, 0, SudokuScreen2.sheet, new int[] { i, j, SudokuScreen2.charMetric[k], symbolHeight }, null);
			imageSprite.move(SudokuScreen2.charMetric[k] / 2, 0);
			SudokuScreen2.font.add(imageSprite);
			i += SudokuScreen2.charMetric[k];
			if (k == 22)
			{
				j += symbolHeight;
				i = 0;
			}
		}
	}

	/**
	 * Loads sudoku.png into the static field the first time; a failure returns null, and the load
	 * is tried again on the next call.
	 */
	private static Image loadSheet()
	{
		if (SudokuScreen2.sheet == null)
		{
			try
			{
				SudokuScreen2.sheet = Env.createImage("sudoku.png");
			} catch (final Exception ex)
			{
			}
		}
		return SudokuScreen2.sheet;
	}

	public SudokuScreen2(final MainMenuScreen screen)
	{
		super(screen);
	}

	/**
	 * In the creating (10) or solving (11) dialog, the first star key or game action 15 is claimed
	 * here: it clears acceptInput, which stops the search at its next check, and returns true.
	 * Later presses return false, since acceptInput stays cleared.
	 */
	public final boolean acceptFirstKey(final int key)
	{
		if ((mode == 11 || mode == 10) && acceptInput && (key == Canvas.KEY_STAR || env.getGameAction(key) == 15))
		{
			acceptInput = false;
			return true;
		}
		return false;
	}

	/**
	 * Pausing is refused while a confirmation, progress or result dialog is shown; the menu, play,
	 * shake and new-puzzle prompt (51) modes allow it.
	 */
	public final boolean canPause()
	{
		switch (mode)
		{
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 19:
		{
			return false;
		}
		default:
		{
			return true;
		}
		}
	}

	/**
	 * Dispatches a key by mode; every handled path leaves through the keyHandled label or returns,
	 * so no case runs on into the next.
	 */
	public final void onKey(final int key)
	{
		final int gameAction = env.getGameAction(key);
		keyHandled:
		{
			switch (mode)
			{

			case 2:
			{
				if (gameAction == Canvas.UP || key == Canvas.KEY_NUM2)
				{
					// Up/down or 2/8 move the highlight and wrap, e.g. up from item 0 goes to item
					// 7.
					menuIndex--;
					if (menuIndex < 0)
					{
						menuIndex = menuLabels.length - 1;
					}
					refreshMenu();
					break keyHandled;
				}
				if (gameAction == Canvas.DOWN || key == Canvas.KEY_NUM8)
				{
					menuIndex++;
					if (menuIndex > menuLabels.length - 1)
					{
						menuIndex = 0;
					}
					refreshMenu();
					break keyHandled;
				}
				// Only fire, 5, game action 17 or pound select; other keys leave the menu open.
				if (gameAction != Canvas.FIRE && key != Canvas.KEY_NUM5 && gameAction != 17 && key != Canvas.KEY_POUND)
				{
					break;
				}
				// The menu hides before the choice runs; choices that need confirmation open a
				// No/Yes dialog (style 16) whose id becomes the mode.
				menuGroup.hide();

				switch (menuIndex)
				{
				case 0:
				{
					saveState();
					break keyHandled;
				}
				case 1:
				{
					// A failed read is ignored and the board is redrawn from whatever cells hold
					// now.
					try
					{
						loadState();
					} catch (final Exception ex)
					{
					}
					renderBoard();
					mode = 3;
					break keyHandled;
				}
				case 2:
				{
					showMessage((byte) 8, (short) 16);
					break keyHandled;
				}
				case 3:
				{
					showMessage((byte) 9, (short) 16);
					break keyHandled;
				}
				case 4:
				{
					showMessage((byte) 5, (short) 16);
					break keyHandled;
				}
				case 5:
				{
					showMessage((byte) 7, (short) 16);
					break keyHandled;
				}
				case 6:
				{
					mode = 3;
					break keyHandled;
				}
				case 7:
				{
					showMessage((byte) 6, (short) 16);
					break keyHandled;
				}

				default:
				{
					break keyHandled;
				}
				}
			}
			case 3:
			{
				// With the eraser selected, fire erases the cursor cell; enterDigit ignores the
				// digit in eraser mode.
				if (toolSprite.getFrame() == 2 && gameAction == Canvas.FIRE)
				{
					enterDigit(key);
					break keyHandled;
				}

				// Star or game action 15 cycles the tool (pen, pencil, eraser) and relabels the
				// left button; pound or game action 17 opens the menu.
				if (gameAction != 15 && key != Canvas.KEY_STAR)
				{

					if (gameAction == 17 || key == Canvas.KEY_POUND)
					{
						mode = 2;
						menuGroup.show();

						break keyHandled;
					}
					switch (key)
					{
					case Canvas.KEY_NUM1:
					case Canvas.KEY_NUM2:
					case Canvas.KEY_NUM3:
					case Canvas.KEY_NUM4:
					case Canvas.KEY_NUM5:
					case Canvas.KEY_NUM6:
					case Canvas.KEY_NUM7:
					case Canvas.KEY_NUM8:
					case Canvas.KEY_NUM9:
					{
						enterDigit(key);
						break keyHandled;
					}
					default:
					{
						// Arrows move the cursor and wrap at the edges, e.g. right from column 8
						// goes to column 0; the cursor sprite is placed again after any such key.
						switch (gameAction)
						{
						case Canvas.LEFT:
						{
							cursorPos[0]--;
							if (cursorPos[0] < 0)
							{
								cursorPos[0] = 8;
							}
							break;
						}
						case Canvas.RIGHT:
						{
							cursorPos[0]++;
							if (cursorPos[0] > 8)
							{
								cursorPos[0] = 0;
							}
							break;
						}
						case Canvas.UP:
						{
							cursorPos[1]--;
							if (cursorPos[1] < 0)
							{
								cursorPos[1] = 8;
							}
							break;
						}
						case Canvas.DOWN:
						{
							cursorPos[1]++;
							if (cursorPos[1] > 8)
							{
								cursorPos[1] = 0;
							}
							break;
						}
						default:
						{
							break;
						}
						}
						updateCursor();
						break keyHandled;
					}
					}
				}
				else
				{
					// The cursor uses toolSprite, so moving to its next frame also changes the
					// cursor image.
					toolSprite.nextFrame();
					switch (toolSprite.getFrame())
					{
					case 0:
					{
						drawLabel(penButton, env.getProperty("M_SUDOKU_PEN"));
						break keyHandled;
					}
					case 1:
					{
						drawLabel(penButton, env.getProperty("M_SUDOKU_PENCIL"));
						break keyHandled;
					}
					case 2:
					{
						drawLabel(penButton, env.getProperty("M_SUDOKU_ERASER"));
						break;
					}
					}
					break keyHandled;
				}
			}
			case 15:
			case 9:
			case 8:
			case 7:
			case 6:
			case 5:
			{
				// Confirmation dialogs: pound or action 17 means yes and star or action 15 means
				// no; other keys do nothing.
				if (gameAction != 15 && key != Canvas.KEY_STAR)
				{
					if (gameAction != 17 && key != Canvas.KEY_POUND)
					{
						break;
					}
					closeDialog();
					switch (mode)
					{
					case 5:
					{
						// Erase: each cell without the given flag loses its value and pencil
						// marks, so the givens stay.
						for (int i = 0; i < 9; ++i)
						{
							for (int j = 0; j < 9; ++j)
							{
								if ((cells[i][j][0] & 0x200) <= 0)
								{
									for (int k = 0; k < 4; ++k)
									{
										cells[i][j][k] = 0;
									}
								}
							}
						}
						renderBoard();
						break;
					}
					case 6:
					{
						// Quit confirmed: ask next whether to save first (dialog 15).
						showMessage((byte) 15, (short) 16);
						return;
					}
					case 7:
					{
						generatePuzzle();
						return;
					}
					case 9:
					{
						// Empty: every cell, givens included, becomes a blank four-slot cell.
						for (int i = 0; i < 9; ++i)
						{
							for (int j = 0; j < 9; ++j)
							{
								cells[i][j] = new int[4];
							}
						}
						renderBoard();
						break;
					}
					case 8:
					{
						// The solving dialog (id 11, Cancel button) is painted before the long
						// search, and acceptInput is set so a cancel press can clear it.
						showMessage((byte) 11, (short) 18);
						env.serviceEvents();
						acceptInput = true;
						// Solves a copy, so cells stays as it was if solving fails or is
						// cancelled.
						final int[][][] solution = new int[9][9][4];
						for (int i = 0; i < 9; ++i)
						{
							for (int j = 0; j < 9; ++j)
							{
								System.arraycopy(this.cells[i][j], 0, solution[i][j], 0, 4);
							}
						}
						// Given and pen cells count as fixed; every other cell has slot 0 zeroed,
						// which drops its first pencil mark so the solver does not take it as
						// placed.
						int fixedCount = 0;
						for (int k = 0; k < 9; ++k)
						{
							for (int l = 0; l < 9; ++l)
							{
								if (isFixed(solution, k, l))
								{
									++fixedCount;
								} else
								{
									solution[k][l][0] = 0;
								}
							}
						}
						boolean solved;
						if (fixedCount < 81)
						{
							// Each open cell's array is replaced by a shuffled list of its
							// possible digits, or by null when none are left, which means the
							// board has no solution.
							fillCandidates(solution);
							int stuck = 0;
							for (int i = 0; i < 9; ++i)
							{
								for (int j = 0; j < 9; ++j)
								{
									if (solution[i][j] == null)
									{
										stuck = 1;
										break;
									}
								}
								if (stuck != 0)
								{
									break;
								}
							}
							if (stuck == 0)
							{
								// Open cells are tried fewest candidates first; success needs the
								// search to finish and the sums to check out.
								final int[][] emptyCells = sortEmptyCells(solution);
								solved = (solveBacktrack(emptyCells, solution) && isSolved(solution));
								if (solved)
								{
									for (int k = 0; k < 9; ++k)
									{
										for (int l = 0; l < 9; ++l)
										{
											// Solved digits get the pen flag, so they draw as ink
											// and count as fixed from then on.
											if (!isFixed(solution, k, l))
											{
												solution[k][l][0] |= 0x400;
											}
										}
									}
								}
							} else
							{
								solved = false;
							}
						} else
						{
							// A full board is only checked, not searched.
							solved = isSolved(solution);
						}
						// On success the copy becomes the board. If it is not solved and not
						// cancelled, dialog 12 opens with an OK button over the old board; after a
						// cancel the dialog just closes.
						if (solved)
						{
							this.cells = solution;
							renderBoard();
						} else if (acceptInput)
						{
							closeDialog();
							renderBoard();
							showMessage((byte) 12, (short) 17);
							return;
						}
						mode = 3;
						closeDialog();
						return;
					}
					case 15:
					{
						// Yes on dialog 15 saves and then resets.
						saveState();
						reset();
						break;
					}

					default:
					{
						break;
					}
					}
					mode = 3;
					return;
				}
				// No on the save-before-quit dialog (15) resets without saving; no on any other
				// dialog just closes it.
				if (mode == 15)
				{
					reset();
					return;
				}
				closeDialog();
				mode = 3;
				return;
			}
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 19:
			{
				// Progress and result dialogs close on star or action 15, which also clears
				// acceptInput.
				if (gameAction == 15 || key == Canvas.KEY_STAR)
				{
					closeDialog();
					mode = 3;
					acceptInput = false;
				}
				break;
			}

			// Prompt shown at the start: star or action 15 keeps the empty board, pound or action
			// 17 builds a random puzzle.
			case 51:
			{
				if (gameAction == 15 || key == Canvas.KEY_STAR)
				{
					closeDialog();
					mode = 3;
				} else if (gameAction == 17 || key == Canvas.KEY_POUND)
				{
					closeDialog();
					generatePuzzle();

					mode = 3;
				}
				break;
			}
			}
		}
	}

	/**
	 * Shows the creating dialog with a Cancel button and paints it, then loops until a puzzle is
	 * built or a cancel clears acceptInput; a null result keeps the current board.
	 */
	private final void generatePuzzle()
	{
		showMessage((byte) 10, (short) 18);
		env.serviceEvents();
		acceptInput = true;
		int[][][] puzzle = retryGenerate();
		if (puzzle != null)
		{
			this.cells = puzzle;
			renderBoard();
		}
		mode = 3;
		closeDialog();
	}

	/**
	 * Applies the current tool to the cursor cell; the digit is key minus KEY_NUM0, so KEY_NUM7
	 * gives 7. Pen and pencil refuse given or inked cells, and digits that clash with a fixed
	 * value in the same row, column or box, and shake the board instead.
	 */
	private void enterDigit(final int key)
	{
		final int digit = key - Canvas.KEY_NUM0;
		int cell = cells[cursorPos[0]][cursorPos[1]][0];
		switch (toolSprite.getFrame())
		{
		case 0:
		{
			if ((cell & 0x200) > 0 || (cell & 0x400) > 0)
			{
				shakeBoard();
				return;
			}
			if (!isFillable(cells, cursorPos[0], cursorPos[1], digit))
			{
				shakeBoard();
				return;
			}

			// Ink takes over the whole cell: slot 0 gets the pen flag and the digit, and slots
			// 1..3 lose their pencil marks.
			cells[cursorPos[0]][cursorPos[1]][0] = (0x400 | digit);
			drawCell(cursorPos[0], cursorPos[1]);
			for (int i = 1; i < 4; ++i)
			{
				cells[cursorPos[0]][cursorPos[1]][i] = 0;
			}
			// a cell that holds only pencil marks is still empty
			boolean complete = true;
			// Scans i = 0..80 as x = i % 9, y = i / 9; the solved dialog (19, OK only) opens only
			// when all 81 cells are fixed and pass isSolved.
			for (int i = 0; i < 81; ++i)
			{
				complete &= isFixed(cells, i % 9, i / 9);
			}
			if (complete && isSolved(cells))
			{
				showMessage((byte) 19, (short) 17);
				return;
			}
			break;
		}
		case 1:
		{
			if ((cell & 0x200) > 0 || (cell & 0x400) > 0)
			{
				shakeBoard();
				return;
			}
			int i;
			// Pencil marks are packed from slot 0, so the first slot without the pencil flag is
			// the free one; with four marks already in place the new one is refused.
			for (i = 0; i < 4 && (cells[cursorPos[0]][cursorPos[1]][i] & 0x800) > 0; ++i)
			{
			}
			if (i >= 4 || !isFillable(cells, cursorPos[0], cursorPos[1], digit))
			{
				shakeBoard();
				return;
			}
			cells[cursorPos[0]][cursorPos[1]][i] = (0x800 | digit);
			drawCell(cursorPos[0], cursorPos[1]);
			break;
		}

		case 2:
		{
			// Givens cannot be erased. An inked value is cleared whole; otherwise the last pencil
			// mark goes, e.g. marks in slots 0..2 stop the scan at i = 3 and slot 2 is cleared. An
			// empty cell is only redrawn.
			if ((cell & 0x200) > 0)
			{
				shakeBoard();
				return;
			}
			if ((cell & 0x400) > 0)
			{
				cells[cursorPos[0]][cursorPos[1]][0] = 0;
			} else if ((cell & 0x800) > 0)
			{
				int i;
				for (i = 0; i < 4 && (cells[cursorPos[0]][cursorPos[1]][i] & 0x800) > 0; ++i)
				{
				}
				cells[cursorPos[0]][cursorPos[1]][i - 1] = 0;
			}
			drawCell(cursorPos[0], cursorPos[1]);
			break;
		}
		}
	}

	/**
	 * True when no fixed (given or pen) cell elsewhere in the same column, row or 3x3 box holds
	 * digit; pencil marks do not count. The box origin is each coordinate rounded down to a
	 * multiple of three, e.g. (4, 7) checks x 3..5 and y 6..8.
	 */
	private final boolean isFillable(final int[][][] board, final int x, final int y, final int digit)
	{
		for (int i = 0; i < 9; ++i)
		{
			if (i != x && isFixed(board, i, y) && (board[i][y][0] & 0xF) == digit)
			{
				return false;
			}
		}
		for (int i = 0; i < 9; ++i)
		{
			if (i != y && isFixed(board, x, i) && (board[x][i][0] & 0xF) == digit)
			{
				return false;
			}
		}
		final int boxX = x / 3 * 3;
		final int boxY = y / 3 * 3;
		for (int i = boxX; i < boxX + 3; ++i)
		{
			for (int j = boxY; j < boxY + 3; ++j)
			{
				if ((j != y || i != x) && isFixed(board, i, j) && (board[i][j][0] & 0xF) == digit)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Enters mode 4, in which onKey ignores keys, and sets a constraint on rootGroup built from
	 * boardX - 1 and boardX + 1 with a duration of 8. rootGroup carries tag 1 in lifetimes[2] and
	 * this screen as manager, and onItemEvent puts x back and returns to mode 3.
	 */
	private void shakeBoard()
	{
		mode = 4;
		final Constraint shake = new MenuConstraint(rootGroup, 15);
		shake.setParam(1, boardX - 1);
		shake.setParam(0, boardX + 1);
		shake.setParam(3, 2);
		rootGroup.setXBounds(shake);
		rootGroup.setDuration(8, (byte) 0);
		rootGroup.manager = this;
	}

	/**
	 * Builds the tile frames, the offscreen board, the cursor, the buttons and the menu, draws the
	 * board and picks the starting mode. cells must already exist, because renderBoard reads it.
	 */
	private void buildScreen()
	{
		setBackground(colorBackground);
		try
		{
			final Image image = Env.createImage("bg.png");
			final Sprite background = new Sprite(new Frame(image));
			background.position[0] = Env.width / 2;
			background.position[1] = Env.height / 2;
			insertChild(background, 0);
		} catch (final Exception ex)
		{
		}
		final Image sheet = loadSheet();
		// Sheet rows: row 0 holds given digits, row 1 inked digits, and row 2 half-size pencil
		// digits plus, from x = 80, the three tool images used as cursor frames.
		digitSprites = new Frame(sheet, 0, 0, squareSize, squareSize, 9);
		digitSprites.prepare();
		inkSprites = new Frame(sheet, 0, squareSize, squareSize, squareSize, 9);
		inkSprites.prepare();
		new Frame(sheet, squareSize * 9, squareSize, squareSize, squareSize, 1);
		pencilMarks = new Frame(sheet, 0, squareSize << 1, squareSize / 2, squareSize / 2, 9);
		pencilMarks.prepare();
		toolSprite = new Frame(sheet, squareSize * 5, squareSize << 1, squareSize, squareSize, 3);
		toolSprite.prepare();
		rootGroup = new Container();
		boardImage = Env.createImage(SudokuScreen2.boardSize, SudokuScreen2.boardSize, 0);
		boardGraphics = boardImage.getGraphics();
		boardSprite = new Frame(boardImage);
		boardWidget = new Sprite(width / 2, height / 2, boardSprite);
		// The top goes a third of the way down the space left over after the board and a 13-px
		// button row.
		boardWidget.setTop((height - 13 - SudokuScreen2.boardSize) / 3);
		rootGroup.addChild(boardWidget);
		boardX = rootGroup.position[0];
		rootGroup.lifetimes[2] = 1;
		boardWidget.lifetimes[2] = 1;
		boardWidget.manager = this;
		rootGroup.getBounds();
		final int[] bounds = boardWidget.getBounds();
		// Outline rectangle 2 px larger on each side, inserted at index 1, after the background at
		// index 0.
		final RectShape borderSprite = new RectShape(bounds[0] - 2, bounds[1] - 2, bounds[2] + 4, bounds[3] + 4);
		borderSprite.filled = true;
		borderSprite.setColor(Env.outlineColor);
		insertChild(new Sprite(new Frame(borderSprite)), 1);
		boardGraphics.setColor(SudokuScreen2.colorBoard[0], SudokuScreen2.colorBoard[1], SudokuScreen2.colorBoard[2]);
		boardGraphics.fillRect(0, 0, SudokuScreen2.boardSize, SudokuScreen2.boardSize);
		// one 3x3 block of cells, drawn once and then copied nine times onto the board
		final Image block = Env.createImage(SudokuScreen2.sheetSize, SudokuScreen2.sheetSize, 0);
		final Graphics graphics = block.getGraphics();
		graphics.setColor(SudokuScreen2.colorHighlight[0], SudokuScreen2.colorHighlight[1], SudokuScreen2.colorHighlight[2]);
		graphics.fillRect(0, 0, SudokuScreen2.sheetSize, SudokuScreen2.sheetSize);
		int i = 0;
		// Cells in the block sit at 0, 18 and 36 on each axis, leaving 2-px highlight gaps; 36 +
		// 16 = 52 fills sheetSize.
		for (int j = 0; j < SudokuScreen2.sheetSize; j += squareSize + 2)
		{
			for (; i < SudokuScreen2.sheetSize; i += squareSize + 2)
			{
				drawCellBackground(graphics, i, j);
			}
			i = 0;
		}

		int x = 3;
		// Blocks go at 3, 58 and 113 on each axis (step sheetSize + 3 = 55), leaving 3-px bands of
		// board colour; 113 + 52 + 3 = 168 = boardSize.
		for (int y = 3; y < boardSize; y += SudokuScreen2.sheetSize + 3)
		{
			for (; x < boardSize; x += SudokuScreen2.sheetSize + 3)
			{
				boardGraphics.drawImage(block, x, y, Graphics.TOP | Graphics.LEFT);
			}
			x = 3;
		}
		renderBoard();
		cursorPos[0] = 5;
		cursorPos[1] = 5;
		cursor = new Sprite(toolSprite);
		rootGroup.addChild(cursor);
		updateCursor();
		addChild(rootGroup);
		// Both bottom buttons and every menu item take the width of the NEW label; drawLabel crops
		// any wider label to its image.
		final int buttonWidth = stringWidth(env.getProperty("M_SUDOKU_NEW"));
		penButton = createButton(SudokuScreen2.colorFocus, buttonWidth, symbolHeight);
		menuButton = createButton(SudokuScreen2.colorFocus, buttonWidth, symbolHeight);
		penButton.setBottom(height);
		menuButton.setBottom(height);
		penButton.setLeft(0);
		penButton.lifetimes[2] = 20;
		penButton.manager = this;
		menuButton.setRight(width);
		menuButton.lifetimes[2] = 21;
		menuButton.manager = this;
		addChild(penButton);
		addChild(menuButton);
		drawLabel(penButton, env.getProperty("M_SUDOKU_PEN"));
		drawLabel(menuButton, env.getProperty("M_SUDOKU_MENU"));
		final Container menuGroup = new Container();
		menuButtons = new Container[menuLabels.length];
		for (int k = 0; k < menuLabels.length; ++k)
		{
			menuButtons[k] = createButton(SudokuScreen2.colorFocus, stringWidth(env.getProperty("M_SUDOKU_NEW")) + 6, symbolHeight);
			// Items stack downward, each top at the bottom of the one before; the group is then
			// anchored bottom right and hidden until pound opens it.
			menuButtons[k].lifetimes[2] = (short) (k + 22);
			menuButtons[k].manager = this;
			if (k > 0)
			{
				menuButtons[k].setTop(menuButtons[k - 1].getBottom());
			}
			menuGroup.addChild(menuButtons[k]);
		}
		refreshMenu();
		this.menuGroup = menuGroup;
		this.menuGroup.setBottom(height);
		this.menuGroup.setRight(width);
		addChild(this.menuGroup);
		this.menuGroup.hide();
		// A new game opens the new-puzzle prompt; a loaded one goes straight to play.
		if (!loadedGame)
		{
			mode = 51;
			showMessage((byte) 51, (short) 16);
		} else
		{
			mode = 3;
		}
	}

	/**
	 * Redraws every label, because drawLabel paints over the container background, which is
	 * colorShadow for the selected item and colorFocus for the rest.
	 */
	private void refreshMenu()
	{
		for (int i = 0; i < menuLabels.length; ++i)
		{
			if (i != menuIndex)
			{
				menuButtons[i].setBackground(SudokuScreen2.colorFocus);
			} else
			{
				menuButtons[menuIndex].setBackground(SudokuScreen2.colorShadow);
			}
			drawLabel(menuButtons[i], menuLabels[i]);
		}
	}

	/**
	 * Opens the quit confirmation (dialog 6) and returns false; onKey handles the answer.
	 */
	public final boolean abandon()
	{
		showMessage((byte) 6, (short) 16);
		return false;
	}

	/**
	 * Undoes the button changes made by showMessage: removes the dialog, restores and shows the
	 * menu button, and labels the left button with the current tool. It needs a dialog from an
	 * earlier showMessage.
	 */
	private void closeDialog()
	{
		dialog.kill();
		drawLabel(menuButton, env.getProperty("M_SUDOKU_MENU"));
		menuButton.show();
		String property = null;
		switch (toolSprite.getFrame())
		{
		case 0:
		{
			property = env.getProperty("M_SUDOKU_PEN");
			break;
		}
		case 1:
		{
			property = env.getProperty("M_SUDOKU_PENCIL");
			break;
		}
		case 2:
		{
			property = env.getProperty("M_SUDOKU_ERASER");
			break;
		}
		}
		drawLabel(penButton, property);
	}

	/**
	 * Opens dialog id with button style 16 (No/Yes), 17 (OK only) or 18 (blinking text and Cancel
	 * only) and sets mode to id. id must be one of the cases below, because the text is used
	 * without a null check.
	 */
	private void showMessage(final short id, final short buttons)
	{
		mode = id;
		String s = null;
		switch (id)
		{
		case 5:
		{
			s = env.getProperty("M_SUDOKU_DERASE");
			break;
		}
		case 6:
		{
			s = env.getProperty("M_SUDOKU_DQUIT");
			break;
		}
		case 7:
		{
			s = env.getProperty("M_SUDOKU_DRANDOM");
			break;
		}
		case 8:
		{
			s = env.getProperty("M_SUDOKU_DSOLVE");
			break;
		}
		case 9:
		{
			s = env.getProperty("M_SUDOKU_DCLEAR");
			break;
		}
		case 10:
		{
			s = env.getProperty("M_SUDOKU_CREATING");
			break;
		}
		case 11:
		{
			s = env.getProperty("M_SUDOKU_SOLVING");
			break;
		}
		case 12:
		{
			s = env.getProperty("M_SUDOKU_UNSOLVEABLE");
			break;
		}
		case 13:
		{
			s = env.getProperty("M_SUDOKU_SAVED");
			break;
		}
		case 14:
		{
			s = env.getProperty("M_SUDOKU_FAILED");
			break;
		}
		case 15:
		{
			s = env.getProperty("M_SUDOKU_DSAVE");
			break;
		}
		case 19:
		{
			s = env.getProperty("M_SUDOKU_SOLVED");
			break;
		}
		case 51:
		{
			s = "do you want to try a new random puzzle?";
		}
		}
		final Container dialog = new Container();
		dialog.lifetimes[2] = id;
		this.dialog = dialog;
		final int[] workColor = SudokuScreen2.colorFocus;
		final int textWidth = width - 24;
		// split the text into words and wrap them into lines that fit the dialog width
		final Vector words = new Vector();
		final Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		// Splits on single spaces; two spaces in a row give an empty word.
		for (int i = 0; i < s.length(); ++i)
		{
			final StringBuffer word = new StringBuffer();
			for (; i < s.length() && s.charAt(i) != ' '; ++i)
			{
				word.append(s.charAt(i));
			}
			words.addElement(word.toString());
		}
		final Enumeration enumeration = words.elements();
		String word = enumeration.nextElement().toString();
		while (true)
		{
			// Greedy wrap: a word joins the line while line, space and word stay narrower than
			// textWidth. A word too long for any line still goes alone on an empty line, and a
			// word that is exactly "\n" ends the line.
			if (stringWidth(new StringBuffer().append((Object) line).append(" ").append(word).toString()) < textWidth || line.length() == 0)
			{
				if (line.length() > 0)
				{
					line.append(' ');
				}
				line.append(word);
				if (enumeration.hasMoreElements())
				{
					for (word = enumeration.nextElement().toString(); word.equals("\n"); word = enumeration.nextElement().toString())
					{
						lines.addElement(line.toString());
						line = new StringBuffer();
						if (!enumeration.hasMoreElements())
						{
							break;
						}
					}
					if (word != null)
					{
						continue;
					}
				} else
				{
					word = null;
				}
			}
			lines.addElement(line.toString());
			if (word == null)
			{
				break;
			}
			line = new StringBuffer();
		}
		// Each line is 15 px tall, centred horizontally, with the first line at y = 6.
		final int textHeight = lines.size() * 15;
		final Image image;
		final Graphics graphics = (image = Env.createImage(textWidth, textHeight, 0)).getGraphics();
		graphics.setColor(workColor[0], workColor[1], workColor[2]);
		graphics.fillRect(0, 0, textWidth, textHeight);
		final Enumeration lineEnumeration = lines.elements();
		int y = 6;
		while (lineEnumeration.hasMoreElements())
		{
			final String text = lineEnumeration.nextElement().toString();
			drawText(text, graphics, (textWidth - stringWidth(text)) / 2, y);
			y += 15;
		}
		final Sprite sprite = new Sprite(new Frame(image));
		final RectShape borderSprite = new RectShape(sprite.getBounds()[0] - 6, sprite.getBounds()[1] - 6, sprite.getBounds()[2] + 12, sprite.getBounds()[3] + 12);
		borderSprite.filled = true;
		borderSprite.setColor(workColor);
		dialog.addChild(new Sprite(new Frame(borderSprite)));
		final RectShape borderSprite2 = new RectShape(sprite.getBounds()[0] - 6, sprite.getBounds()[1] - 6, sprite.getBounds()[2] + 12, sprite.getBounds()[3] + 12);
		borderSprite2.filled = false;
		borderSprite2.setColor(Env.outlineColor);
		dialog.addChild(new Sprite(new Frame(borderSprite2)));
		final RectShape borderSprite3 = new RectShape(sprite.getBounds()[0] - 6 + 1, sprite.getBounds()[1] - 6 + 1, sprite.getBounds()[2] + 12 - 2, sprite.getBounds()[3] + 12 - 2);
		borderSprite3.filled = false;
		borderSprite3.setColor(Env.insetColor);
		dialog.addChild(new Sprite(new Frame(borderSprite3)));
		dialog.addChild(sprite);
		// Centred horizontally, with the top a third of the way down the free vertical space.
		dialog.setLeft((width - dialog.getBounds()[2]) / 2);
		dialog.setTop((height - dialog.getBounds()[3]) / 3);
		addChild(dialog);
		switch (buttons)
		{
		case 16:
		{
			drawLabel(penButton, env.getProperty("M_SUDOKU_NO"));
			drawLabel(menuButton, env.getProperty("M_SUDOKU_YES"));
			return;
		}
		case 17:
		{
			drawLabel(penButton, env.getProperty("M_SUDOKU_OK"));
			menuButton.hide();
			break;
		}
		case 18:
		{
			sprite.blink(24);
			drawLabel(penButton, env.getProperty("M_SUDOKU_CANCEL"));
			menuButton.hide();
			break;
		}
		}
	}

	/**
	 * Builds a button: a container labelWidth + 2 by 15 px filled with color, an outline and an
	 * inset border, and a label image labelWidth by 13 px. container.tag points to the label
	 * sprite and that sprite's tag to its image; drawLabel depends on this chain.
	 */
	private Container createButton(final int[] color, final int labelWidth, 
			final int labelHeight)
	{
		final Container container = new Container(0, 0, labelWidth + 2, 15);
		container.setBackground(color);
		final RectShape borderSprite = new RectShape(0, 0, labelWidth + 1, 14);
		borderSprite.filled = false;
		borderSprite.setColor(Env.outlineColor);
		final RectShape borderSprite2 = new RectShape(1, 1, labelWidth - 1, 12);
		borderSprite2.filled = false;
		borderSprite2.setColor(Env.insetColor);
		final Image image;
		final Sprite tag = new Sprite(new Frame(image = Env.createImage(labelWidth, 13, 0)));
		tag.tag = image;
		container.tag = tag;
		container.addChild(tag);
		container.addChild(new Sprite(new Frame(borderSprite2)));
		container.addChild(new Sprite(new Frame(borderSprite)));
		drawLabel(container, "xxxx");
		return container;
	}

	/**
	 * Repaints a button label: fills the label image with the container background, draws the
	 * glyphs, then crops the sprite to the drawn width and centres it. Example: "ok" ends at x = 3
	 * + 7 + 7 = 17, so the sprite is 21 px wide.
	 */
	private static void drawLabel(final Container container, final String text)
	{
		final Sprite sprite = (Sprite) container.tag;
		final Image image = (Image) sprite.tag;
		final char[] chars = new char[text.length()];
		text.getChars(0, chars.length, chars, 0);
		final int[] background = container.getBackground();
		// labels are drawn without the bevelled frame
		final boolean bevel = false;
		final Graphics graphics;
		(graphics = image.getGraphics()).setColor(background[0], background[1], background[2]);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setClip(0, 0, image.getWidth(), image.getHeight());
		int[] shade = null;
		if (bevel)
		{
			shade = Env.blendColor(background, new int[] { 102, 102, 102 });
			graphics.setColor(shade[0], shade[1], shade[2]);
			graphics.drawLine(1, 0, image.getWidth() - 2, 0);
			graphics.drawLine(1, image.getHeight() - 1, image.getWidth() - 1, image.getHeight() - 1);
			graphics.drawLine(0, 1, 0, image.getHeight() - 2);
			graphics.drawLine(image.getWidth() - 1, 1, image.getWidth() - 1, image.getHeight() - 2);
		}
		int x = 3;
		int y = 6;
		int lineCount = 1;
		for (int i = 0; i < chars.length; ++i)
		{
			final char code = charToGlyph(chars[i]);
			// Codes outside the font (space maps to 64) move x on by 5 px without drawing.
			if (code >= 0 && code <= 43)
			{
				font.setFrame(code);
				font.draw(graphics, x, y);
				x += SudokuScreen2.charMetric[code] - 1;
			}
			else
			{
				x += 5;
			}
			// Wraps only after x passes 32752, far wider than a label image; after a wrap, right
			// spans the whole image.
			if (x > 32767 - 15)
			{
				x = 3;
				y += 15;
				++lineCount;
			}
		}
		int right = x + 4;
		if (lineCount > 1)
		{
			right = 32767;
		}
		// The right edge is clipped to the image width, so overlong text is cut off.
		if (right > image.getWidth())
		{
			right = image.getWidth();
		}
		if (bevel)
		{
			graphics.setColor(background[0], background[1], background[2]);
			graphics.drawLine(right - 1, 0, right - 1, image.getHeight());
			graphics.setColor(shade[0], shade[1], shade[2]);
			graphics.drawLine(right - 1, 1, right - 1, image.getHeight() - 2);
		}
		final ImageSprite labelSprite = new ImageSprite(0, 0, image, new int[] { 0, 0, right, image.getHeight() }, null);
		final Frame frame = new Frame(labelSprite);
		sprite.setFrame(frame);
		sprite.setTop((container.getBounds()[3] - sprite.getBounds()[3]) / 2);
		sprite.setLeft((container.getBounds()[2] - sprite.getBounds()[2]) / 2);
	}

	/**
	 * Acts only on tag 1, the shaken rootGroup: drops the constraint, puts the board back at
	 * boardX and resumes play.
	 */
	@Override
	public void onItemEvent(Sprite sprite, int param)
	{
		switch (sprite.lifetimes[2])
		{
		case 1:
		{
			rootGroup.setXBounds(null);
			rootGroup.position[0] = boardX;
			mode = 3;
			break;
		}
		}
	}

	/**
	 * Repeats buildRandomPuzzle until one succeeds or a cancel clears acceptInput, in which case
	 * the last null is returned; an exception also gives null.
	 */
	private int[][][] retryGenerate()
	{
		try
		{
			int[][][] randomPuzzle;
			while ((randomPuzzle = buildRandomPuzzle()) == null && acceptInput)
			{
			}
			return randomPuzzle;
		} catch (final Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Fills a blank grid with the solver, keeps a random set of cells as givens and blanks the
	 * rest. Returns null when the search fails or is cancelled, or when the grid fails isSolved.
	 */
	private final int[][][] buildRandomPuzzle()
	{
		final int[][][] array = new int[9][9][1];
		try
		{
			// With no fixed cells, every cell gets all nine digits in random order, so
			// sortEmptyCells keeps row order (y outer, x inner) and the search fills the grid row
			// by row.
			fillCandidates(array);
			if (!(solveBacktrack(sortEmptyCells(array), array)))
			{
				return null;
			}
		} catch (final Exception ex2)
		{
			ex2.printStackTrace();
		}
		// Marks 25 + Env.random(5) distinct cells as given; a pick that lands on a cell already
		// given is drawn again and not counted.
		int givens = 25 + Env.random(5);
		int placed = 0;
		while (placed < givens)
		{
			final int x = Env.random(9);
			final int y = Env.random(9);
			if ((array[x][y][0] & 0x200) <= 0)
			{
				array[x][y][0] |= 0x200;
				++placed;
			}
		}
		// The other cells get the pen flag before the full grid is checked by its sums.
		for (int i = 0; i < 9; ++i)
		{
			for (int j = 0; j < 9; ++j)
			{
				if ((array[i][j][0] & 0x200) <= 0)
				{
					array[i][j][0] |= 0x400;
				}
			}
		}
		if (!isSolved(array))
		{
			return null;
		}
		// Non-given cells become empty four-slot cells. Givens keep their digit and the given
		// flag, along with the solver's pencil flag and leftover candidates; drawCell and isFixed
		// test the given flag first.
		for (int k = 0; k < 9; ++k)
		{
			for (int l = 0; l < 9; ++l)
			{
				if ((array[k][l][0] & 0x200) <= 0)
				{
					array[k][l] = new int[4];
				}
			}
		}
		return array;
	}

	/**
	 * Replaces each non-fixed cell's array with the shuffled list from candidatesFor, or with
	 * null; slot 0 of that list is the first value the solver tries. Cells already replaced carry
	 * no flags, so they do not limit later ones.
	 */
	private final void fillCandidates(final int[][][] board)
	{
		for (int i = 0; i < 9; ++i)
		{
			for (int j = 0; j < 9; ++j)
			{
				if (!isFixed(board, i, j))
				{
					board[i][j] = candidatesFor(board, i, j);
				}
			}
		}
	}

	/**
	 * Depth-first search over cells in the given order. A cell's array holds its remaining
	 * candidates, slot 0 being the current choice, marked tentative with the pencil flag so
	 * isFilled counts it for its peers. Stepping forward recomputes candidates for each open cell;
	 * a dead end backs up. Returns acceptInput once all 81 positions are passed or a cancel clears
	 * it.
	 */
	private final boolean solveBacktrack(final int[][] order, final int[][][] board)
	{
		int index = 0;
		// The first open cell keeps its list from fillCandidates and is marked at once; at least
		// one cell must be open.
		while (isFixed(board, order[index][0], order[index][1]))
		{
			++index;
		}
		board[order[index][0]][order[index][1]][0] |= 0x800;
		++index;
		int steps = 0;
		while (index < 81)
		{
			if (!acceptInput)
			{
				break;
			}
			int[] cell = order[index];
			if (!isFixed(board, cell[0], cell[1]))
			{
				final int[] candidates = candidatesFor(board, cell[0], cell[1]);
				if (candidates == null)
				{
					// Backtrack: clear the flags of the stuck cell (its digit stays but no longer
					// counts), then step back, clearing each open cell passed that has one
					// candidate left. Stop at the first open cell with more than one candidate;
					// fixed cells are skipped.
					do
					{
						if (!isFixed(board, cell[0], cell[1]))
						{
							board[cell[0]][cell[1]][0] &= 0xF;
						}
						if (--index > -1)
						{
							cell = order[index];
						}
					} while (index > -1 && (board[cell[0]][cell[1]].length <= 1 ? true : isFixed(board, cell[0], cell[1])));
					// Reaching -1 means no earlier choice has an alternative, so there is no
					// solution.
					if (index == -1)
					{
						return false;
					}
					// Drops the current choice (slot 0 matches itself, flag included), so the next
					// candidate moves into slot 0 and is marked: {0x803, 7, 1} becomes {7, 1},
					// then {0x807, 1}.
					board[cell[0]][cell[1]] = withoutValue(board[cell[0]][cell[1]], board[cell[0]][cell[1]][0]);
					board[cell[0]][cell[1]][0] |= 0x800;
				} else
				{
					// A cell reached going forward takes its fresh candidate list and tries slot
					// 0.
					board[cell[0]][cell[1]] = candidates;
					board[cell[0]][cell[1]][0] |= 0x800;
				}
			}
			++index;
			++steps;
			// Services pending events at steps 250, 260, 500, 520, 750, 780 and so on, so the
			// cancel key is read during the search.
			if (steps % 250 == 0 || steps % 260 == 0)
			{
				env.serviceEvents();
			}
		}
		return acceptInput;
	}

	/**
	 * Returns all 81 cells as {x, y} pairs, sorted stably by the length of each cell's array,
	 * shortest first. Each new cell goes after every earlier cell whose array is no longer, e.g.
	 * lengths 3, 1, 3 in scan order come out as 1, 3, 3, with the two 3s still in scan order.
	 */
	private int[][] sortEmptyCells(final int[][][] board)
	{
		int[][] sorted = new int[0][];
		for (int i = 0; i < 9; ++i)
		{
			for (int j = 0; j < 9; ++j)
			{
				final int[] cell = {j, i};
				int k;
				for (k = 0; sorted.length != 0 && k != sorted.length && board[sorted[k][0]][sorted[k][1]].length <= board[cell[0]][cell[1]].length; ++k)
				{
				}
				final int[][] grown = new int[sorted.length + 1][];
				System.arraycopy(sorted, 0, grown, 0, k);
				grown[k] = cell;
				System.arraycopy(sorted, k, grown, k + 1, sorted.length - k);
				sorted = grown;
			}
		}
		return sorted;
	}

	/**
	 * Sums the low 4 bits of each row, column and 3x3 box and needs 45 (1 + ... + 9) for each;
	 * flags are masked off. An empty cell adds 0, so a row of eight distinct digits and one blank
	 * sums below 45.
	 */
	private static boolean isSolved(final int[][][] board)
	{
		int sum = 0;
		for (int i = 0; i < 9; ++i)
		{
			sum = 0;
			for (int j = 0; j < 9; ++j)
			{
				sum += (board[j][i][0] & 0xF);
			}
			if (sum != 1 + 2 + 3 + 4 + 5 + 6 + 7 + 8 + 9)
			{
				return false;
			}
		}
		for (int i = 0; i < 9; ++i)
		{
			sum = 0;
			for (int j = 0; j < 9; ++j)
			{
				sum += (board[i][j][0] & 0xF);
			}
			if (sum != 1 + 2 + 3 + 4 + 5 + 6 + 7 + 8 + 9)
			{
				return false;
			}
		}
		for (int i = 0; i < 9; i += 3)
		{
			for (int j = 0; j < 9; j += 3)
			{
				sum = 0;
				for (int k = i; k < i + 3; ++k)
				{
					for (int l = j; l < j + 3; ++l)
					{
						sum += (board[k][l][0] & 0xF);
					}
				}
				if (sum != 1 + 2 + 3 + 4 + 5 + 6 + 7 + 8 + 9)
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Given (0x200) or inked (0x400) cells are fixed: the pen and pencil refuse them, and they
	 * limit what isFillable allows.
	 */
	private static boolean isFixed(final int[][][] board, final int x, final int y)
	{
		return (board[x][y][0] & 0x200) > 0 || (board[x][y][0] & 0x400) > 0;
	}

	/**
	 * Also counts the pencil flag, which the solver uses to mark tentative choices; candidatesFor
	 * relies on this.
	 */
	private final boolean isFilled(final int[][][] board, final int x, final int y)
	{
		return isFixed(board, x, y) || (board[x][y][0] & 0x800) > 0;
	}

	/**
	 * Returns digits 1..9 in shuffled order, minus those held by filled cells that share the
	 * column, row or 3x3 box of (x, y), or null as soon as none are left. Null peer cells are
	 * skipped, since fillCandidates may leave some.
	 */
	private int[] candidatesFor(final int[][][] board, final int x, final int y)
	{
		int[] candidates = {1, 2, 3, 4, 5, 6, 7, 8, 9};
		// Each position swaps with a random one.
		for (int i = 0; i < 9; ++i)
		{
			final int swap = Env.random(9);
			final int value = candidates[swap];
			candidates[swap] = candidates[i];
			candidates[i] = value;
		}
		for (int i = 0; i < 9; ++i)
		{
			if (i != y && board[x][i] != null && isFilled(board, x, i))
			{
				if ((candidates = withoutValue(candidates, board[x][i][0] & 0xF)).length == 0)
				{
					return null;
				}
			}
		}
		for (int i = 0; i < 9; ++i)
		{
			if (i != x && board[i][y] != null && isFilled(board, i, y))
			{
				if ((candidates = withoutValue(candidates, board[i][y][0] & 0xF)).length == 0)
				{
					return null;
				}
			}
		}
		final int boxX = x / 3 * 3;
		final int boxY = y / 3 * 3;
		for (int i = 0; i < 3; ++i)
		{
			for (int j = 0; j < 3; ++j)
			{
				if ((boxX + i != x || boxY + j != y) && board[boxX + i][boxY + j] != null && isFilled(board, boxX + i, boxY + j))
				{
					if ((candidates = withoutValue(candidates, board[boxX + i][boxY + j][0] & 0xF)).length == 0)
					{
						return null;
					}
				}
			}
		}
		return candidates;
	}

	/**
	 * Returns a copy of values without its first element equal to value, or values itself when
	 * value is absent: {4, 7, 2} minus 7 gives {4, 2}, and minus 5 gives the same array.
	 */
	private static int[] withoutValue(final int[] values, final int value)
	{
		int[] rest = null;
		for (int i = 0; i < values.length; ++i)
		{
			if (values[i] == value)
			{
				rest = new int[values.length - 1];
				System.arraycopy(values, 0, rest, 0, i);
				System.arraycopy(values, i + 1, rest, i, rest.length - i);
				break;
			}
		}
		if (rest != null)
		{
			return rest;
		}
		return values;
	}

	/**
	 * Puts the cursor at the cell's left edge and 12 px (squareSize less a quarter) below its top,
	 * offset by the board sprite's screen bounds.
	 */
	private void updateCursor()
	{
		final int[] pixel = cellToPixel(cursorPos[0], cursorPos[1]);
		cursor.setLeft(pixel[0] + boardWidget.getBounds()[0]);
		cursor.setTop(pixel[1] + SudokuScreen2.squareSize - (SudokuScreen2.squareSize / 4) + boardWidget.getBounds()[1]);
	}

	/**
	 * Maps each axis index to a pixel offset in the board image: 3 + (index / 3) * 55 + (index %
	 * 3) * 18. Cell 4 gives 76 and cell 8 gives 149, whose 16-px cell ends 3 px before 168.
	 */
	private int[] cellToPixel(final int x, final int y)
	{
		cellPixel[0] = x;
		cellPixel[1] = y;
		for (byte b = 0; b < 2; ++b)
		{
			final int cell = cellPixel[b];
			cellPixel[b] = 3 + ((cell / 3) * (sheetSize + 3));
			cellPixel[b] += cell % 3 * (SudokuScreen2.squareSize + 2);
		}
		return cellPixel;
	}

	/**
	 * Redraws all 81 cells, first widening null or short cell arrays to four slots while keeping
	 * slot 0, since drawing, input and saving read slots up to 3.
	 */
	private void renderBoard()
	{
		for (int i = 0; i < 9; ++i)
		{
			for (int j = 0; j < 9; ++j)
			{
				if (cells[i][j] == null)
				{
					cells[i][j] = new int[4];
				} else if (cells[i][j].length < 4)
				{
					final int[] array = new int[4];
					array[0] = cells[i][j][0];
					cells[i][j] = array;
				}
				drawCell(i, j);
			}
		}
	}

	/**
	 * Paints one cell into the board image: the background, then the given digit, else the inked
	 * digit, else up to four pencil marks; digits use frame value - 1 at the cell centre.
	 */
	private void drawCell(final int x, final int y)
	{
		final int[] pixel = cellToPixel(x, y);
		drawCellBackground(boardGraphics, pixel[0], pixel[1]);
		final int cell;
		if (((cell = cells[x][y][0]) & 0x200) > 0)
		{
			digitSprites.setFrame((cell & 0xF) - 1);
			digitSprites.draw(boardGraphics, pixel[0] + SudokuScreen2.squareSize / 2, pixel[1] + SudokuScreen2.squareSize / 2);
			return;
		}
		if ((cell & 0x400) > 0)
		{
			inkSprites.setFrame((cell & 0xF) - 1);
			inkSprites.draw(boardGraphics, pixel[0] + SudokuScreen2.squareSize / 2, pixel[1] + SudokuScreen2.squareSize / 2);
		} else if ((cell & 0x800) > 0)
		{
			// Slot i goes to quadrant (i % 2, i / 2), offset 8 px per step plus 4 px, so slot 3 is
			// centred at (12, 12); drawing stops at the first slot without the pencil flag.
			for (int i = 0; i < 4 && (cells[x][y][i] & 0x800) > 0; ++i)
			{
				final int mark = cells[x][y][i] & 0xF;
				pencilMarks.setFrame(mark - 1);
				pencilMarks.draw(boardGraphics, pixel[0] + (i % 2) * SudokuScreen2.squareSize / 2 + SudokuScreen2.squareSize / 2 / 2, pixel[1] + (i / 2) * SudokuScreen2.squareSize / 2 + SudokuScreen2.squareSize / 2 / 2);
			}
		}
	}

	/**
	 * A 16-px square in the cell colour with light top and left edges and dark bottom and right
	 * edges; the corner pixels keep the fill colour.
	 */
	private static void drawCellBackground(final Graphics graphics, final int x, final int y)
	{
		graphics.setColor(SudokuScreen2.colorCell[0], SudokuScreen2.colorCell[1], SudokuScreen2.colorCell[2]);
		graphics.fillRect(x, y, SudokuScreen2.squareSize, SudokuScreen2.squareSize);
		graphics.setColor(SudokuScreen2.colorLight[0], SudokuScreen2.colorLight[1], SudokuScreen2.colorLight[2]);
		graphics.drawLine(x + 1, y, x + SudokuScreen2.squareSize - 2, y);
		graphics.drawLine(x, y + 1, x, y + SudokuScreen2.squareSize - 2);
		graphics.setColor(SudokuScreen2.colorDark[0], SudokuScreen2.colorDark[1], SudokuScreen2.colorDark[2]);
		graphics.drawLine(x + 1, y + SudokuScreen2.squareSize - 1, x + SudokuScreen2.squareSize - 2, y + SudokuScreen2.squareSize - 1);
		graphics.drawLine(x + SudokuScreen2.squareSize - 1, y + 1, x + SudokuScreen2.squareSize - 1, y + SudokuScreen2.squareSize - 2);
	}

	/**
	 * Starts an empty board; buildScreen then opens the new-puzzle prompt, because loadedGame is
	 * false.
	 */
	public final void startNewGame()
	{
		loadedGame = false;
		cells = new int[9][9][4];
		buildScreen();
	}

	/**
	 * Releases the images, the shared static sheet among them, which loadSheet loads again on the
	 * next build.
	 */
	public final void finish()
	{
		super.flush();
		SudokuScreen2.sheet = null;
		boardImage = null;
		boardGraphics = null;
		boardSprite.clear();
	}

	/**
	 * Reads 9 * 9 * 4 = 324 shorts into cells in the order saveState writes them (x, then y, then
	 * slot); each cell needs at least four slots.
	 */
	private void loadState() throws IOException
	{
		final DataInputStream dataInputStream = openSaveInput();
		for (int i = 0; i < 9; ++i)
		{
			for (int j = 0; j < 9; ++j)
			{
				for (int k = 0; k < 4; ++k)
				{
					cells[i][j][k] = dataInputStream.readShort();
				}
			}
		}
	}

	/**
	 * Writes slots 0..3 of each cell as 16-bit values (648 bytes), then shows dialog 13 on success
	 * or 14 when writeSaveData throws, both with an OK button. Flags up to 0xC00 plus a digit fit
	 * in a short.
	 */
	private void saveState()
	{
		final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
		for (int i = 0; i < 9; ++i)
		{
			for (int j = 0; j < 9; ++j)
			{
				for (int k = 0; k < 4; ++k)
				{
					try
					{
						dataOutputStream.writeShort((short) cells[i][j][k]);
					} catch (final Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		try
		{
			super.writeSaveData(byteArrayOutputStream.toByteArray());
			showMessage((byte) 13, (short) 17);
		} catch (final Exception ex)
		{
			showMessage((byte) 14, (short) 17);
		}
		try
		{
			byteArrayOutputStream.close();
		} catch (final Exception ex2)
		{
		}
	}

	/**
	 * Loads before buildScreen, because building renders the board; loadedGame = true makes play
	 * start at once. A read error propagates before any screen is built.
	 */
	public final void continueGame() throws IOException
	{
		cells = new int[9][9][4];
		loadedGame = true;
		loadState();
		buildScreen();
	}

	/**
	 * Maps a character to a font glyph: a..z to 0..25, digits to 34..43, the listed punctuation to
	 * 27..33, space to 64 (outside the font, left as a gap) and anything else, capitals included,
	 * to glyph 26.
	 */
	private static char charToGlyph(final char c)
	{
		char c2;
		switch (c)
		{
		case '.':
		{
			c2 = 27;
			break;
		}
		case '\'':
		{
			c2 = 28;
			break;
		}
		case '@':
		case '?':
		{
			c2 = 31;
			break;
		}
		case '#':
		{
			c2 = 30;
			break;
		}
		case '*':
		{
			c2 = 29;
			break;
		}
		case '=':
		{
			c2 = 33;
			break;
		}
		case '/':
		{
			c2 = 32;
			break;
		}
		case ' ':
		{
			c2 = 64;
			break;
		}

		default:
		{
			if (c >= 'a' && c <= 'z')
			{
				c2 = (char) (c - 'a');
				break;
			}
			if (c >= '0' && c <= '9')
			{
				c2 = (char) (c - '0' + 34);
				break;
			}
			c2 = 26;
			break;
		}
		}
		return c2;
	}

	/**
	 * Measures as drawText advances: each glyph width minus one, or 5 px for codes outside the
	 * font, so "new" is 7 + 7 + 10 = 24.
	 */
	private static int stringWidth(final String text)
	{
		int width = 0;
		final int length = text.length();
		for (int i = 0; i < length; ++i)
		{
			final char glyph = SudokuScreen2.charToGlyph(text.charAt(i));
			if (glyph < 44)
			{
				width += SudokuScreen2.charMetric[glyph] - 1;
			} else
			{
				width += 5;
			}
		}
		return width;
	}

	/**
	 * Draws one line left to right from x, advancing as stringWidth measures; it does no wrapping
	 * or clipping of its own.
	 */
	private static void drawText(final String text, final Graphics graphics, int x, final int y)
	{
		final int length = text.length();
		for (int i = 0; i < length; ++i)
		{
			final char glyph;
			if ((glyph = SudokuScreen2.charToGlyph(text.charAt(i))) < 44)
			{
				SudokuScreen2.font.setFrame(glyph);
				SudokuScreen2.font.draw(graphics, x, y);
				x += SudokuScreen2.charMetric[glyph] - 1;
			} else
			{
				x += 5;
			}
		}
	}
}
