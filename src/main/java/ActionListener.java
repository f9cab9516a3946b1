/**
 * Told by a sprite what happens to it: its timer ends, it steps, it dies, or an item of it is chosen.
 */
public interface ActionListener {

    public boolean acceptsInput(Sprite sprite, int keyCode, int gameAction);

    public void onItemEvent(Sprite item, int action);

    public void onStep(Sprite sprite);

    public void onDetach(Sprite sprite);
}
