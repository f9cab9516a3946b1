import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's screen and starts its loop, and hands pauses and resumes on to it.
 */
public class Sudoku extends MIDlet {

    private SudokuScreen screen;

    protected void startApp() {
        if (screen == null) {
            Env.midlet = this;
            screen = new SudokuScreen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            screen.resume();
        }
    }

    protected void pauseApp() {
        screen.pause();
    }

    protected void destroyApp(boolean unconditional) {
    }
}
