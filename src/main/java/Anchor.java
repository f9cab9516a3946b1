/**
 * A panel that opens over the main menu and takes its keys while it is open.
 */
public class Anchor extends Container {

    /**
     * Paints between two blinks of a blinking sprite.
     */
    public static final int BLINK = 12;

    public void open() {
        show();
    }

    public void handleInput(int key) {
        hide();
    }
}
