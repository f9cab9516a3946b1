/**
 * The game's hold on the screen it runs in.
 */
public class GameContext {

    public final MainMenuScreen screen;

    public GameContext(MainMenuScreen screen) {
        this.screen = screen;
    }
}
