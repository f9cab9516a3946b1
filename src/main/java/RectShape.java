/*
 * A coloured rectangle, filled or outlined, drawn at its stored bounds plus an offset. Nothing is
 * drawn until bounds have been set or while the colour is null.
 */
import javax.microedition.lcdui.Graphics;

public class RectShape implements Paintable {
    protected int[] color;
    public int[] bounds;

    public boolean filled;
    boolean boundsSet;

    public RectShape(int x, int y, int w, int h) {
        color = Env.DEFAULT_COLOR;
        filled = true;
        bounds = Env.makeRect(x, y, w, h);
        boundsSet = true;
    }

    public RectShape() {
        this(0, 0, 0, 0);
        // A shape created with no arguments stays invisible until setBounds is called.
        boundsSet = false;
    }

    public boolean draw(Graphics g, int dx, int dy) {
        if (!boundsSet || color == null) {
            return true;
        }
        g.setColor(color[0], color[1], color[2]);

        if (filled) {
            g.fillRect(bounds[0] + dx, bounds[1] + dy, bounds[2], bounds[3]);
        } else {
            g.drawRect(bounds[0] + dx, bounds[1] + dy, bounds[2], bounds[3]);
        }

        return true;
    }

    /**
     * Writes into the existing array, so any array already returned by getBounds sees the change.
     */
    public final void setBounds(int x, int y, int w, int h) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = w;
        bounds[3] = h;
        boundsSet = true;
    }

    public int[] getBounds() {
        // Falls back to the shared empty array when the public bounds field has been set to null.
        return (bounds != null ? bounds : Container.EMPTY_BOUNDS);
    }

    public final void setColor(int[] color) {
        this.color = color;
    }
}
