import java.io.IOException;

/**
 * A screen of the game that the main menu starts, pauses and ends.
 */
public abstract class Scene extends Container {

    public Scene() {
        super(0, 0, Env.width, Env.height);
    }

    public abstract void continueGame() throws IOException;

    public abstract void startNewGame();

    public abstract void finish();

    public abstract boolean abandon();

    public abstract boolean canPause();

    public abstract void onKey(int key);

    /**
     * Called when the game is paused and resumed; the scene has nothing of its own to stop.
     */
    public void setSuspended(boolean suspended) {
    }
}
