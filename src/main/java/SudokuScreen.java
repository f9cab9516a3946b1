/**
 * Main menu screen that writes shared menu settings on construction and opens with a SudokuScreen2
 * scene, which gets first claim on key presses. Each time it is shown, it adds a horizontally
 * centered menu image, and onUpdate releases that image.
 */
public class SudokuScreen extends MainMenuScreen
{
  private Frame menuImage;

  public SudokuScreen()
  {
    super(Env.getMIDlet(), -1, -1);

    MainMenuScreen.lastSelection = 3;
    MainMenuScreen.aboutEnabled = true;
    MainMenuScreen.volume = 50;
    MainMenuScreen.menuStyle = 2;
    MainMenuScreen.mirrorFrame = false;
    MainMenuScreen.palette = new int[] { 0x20, 0x20, 0x20 };
  }

  public final void initialize()
  {
    super.initialize();
  }

  public final Scene createInitialScreen()
  {
    return new SudokuScreen2(this);
  }

  public void keyPressed(int key)
  {
    // The base menu handles a key unless the current scene is a SudokuScreen2 that accepts it.
    if (!(currentScreen instanceof SudokuScreen2) || !((SudokuScreen2) currentScreen).acceptFirstKey(key))
    {
      super.keyPressed(key);
    }
  }

  protected final void onShow()
  {
    currentScreen.setBackground(new int[] { 0, 0, 0 });
    try
    {
      // A load failure is ignored, so menuImage stays null and onUpdate skips clearing it.
      menuImage = new Frame(Env.createImage("menu.png"));

      Sprite sp = new Sprite(menuImage);
      sp.position[0] = Env.width / 2;
      // setTop moves the sprite so that its frame's top edge sits at y zero.
      sp.setTop(0);
      currentScreen.addChild(sp);
    }
    catch (Exception e)
    {
    }
  }

  public final void onUpdate()
  {
    System.out.println("Flushing menu image");
    if (menuImage != null)
    {
      menuImage.clear();
      menuImage = null;
    }
  }

  public final String getSaveKey()
  {
    return "Sudoku";
  }
}
