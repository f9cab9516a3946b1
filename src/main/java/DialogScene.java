import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * A scene that keeps its game in the record store and ends by handing the screen back to the main menu.
 */
public abstract class DialogScene extends Scene implements ActionListener {

    protected final MainMenuScreen env;
    protected final int width;
    protected final int height;

    public DialogScene(MainMenuScreen screen) {
        env = screen;
        width = Env.width;
        height = Env.height;
    }

    public void writeSaveData(byte[] data) throws RecordStoreException {
        env.writeSaveData(data);
    }

    public DataInputStream openSaveInput() throws IOException {
        try {
            return env.openSaveData();
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Ends the game; the main menu takes over on the next tick.
     */
    public void reset() {
        env.markSwitchPending();
    }

    public boolean acceptsInput(Sprite sprite, int keyCode, int gameAction) {
        return true;
    }

    public void onStep(Sprite sprite) {
    }

    public void onDetach(Sprite sprite) {
    }
}
