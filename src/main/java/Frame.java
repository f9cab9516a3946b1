import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The cells a sprite shows, one at a time: images, cells cut from a sheet, or any other paintable. Each cell is drawn
 * centred on the point given.
 */
public final class Frame {

    public static final Frame EMPTY = new Frame();

    /**
     * A persistent frame keeps its cell; the others step to the next cell each tick and end after the last one.
     */
    public boolean persistent = true;
    public int[] defaultBounds = new int[]{0, 0, 0, 0};

    private int[] world;
    private Paintable[] items = new Paintable[0];
    private int current;

    private Image sheet;
    private int[] cut;

    public Frame() {
    }

    public Frame(boolean persistent) {
        this.persistent = persistent;
    }

    public Frame(Image image) {
        this(new ImageSprite(image));
    }

    public Frame(Paintable item) {
        add(item);
    }

    /**
     * Cuts a row of <code>count</code> cells of the given size from a sheet.
     */
    public Frame(Image sheet, int x, int y, int w, int h, int count) {
        this(sheet, x, y, w, h, count, 0x0f, 0x7f);
    }

    /**
     * Cuts <code>count</code> cells of the given size from a sheet, along x (0x0f) or down y (0x10).
     *
     * @param flags drawing flags, unused.
     */
    public Frame(Image sheet, int x, int y, int w, int h, int count, int axis, int flags) {
        this.sheet = sheet;
        cut = new int[]{x, y, w, h, axis};
        for (int i = 0; i < count; i++) {
            int[] cell = cellAt(i);
            add(new ImageSprite(0, 0, sheet, new int[]{cell[0], cell[1], w, h}, null));
        }
    }

    private int[] cellAt(int i) {
        if (cut[4] == 0x10) {
            return new int[]{cut[0], cut[1] + i * cut[3]};
        }
        return new int[]{cut[0] + i * cut[2], cut[1]};
    }

    /**
     * Copies each cell cut from a sheet into an image of its own, so that drawing it needs no clip.
     */
    public void prepare() {
        for (int i = 0; i < items.length; i++) {
            int[] cell = cellAt(i);
            items[i] = new ImageSprite(Image.createImage(sheet, cell[0], cell[1], cut[2], cut[3], 0));
        }
    }

    public void add(Paintable item) {
        Paintable[] grown = new Paintable[items.length + 1];
        System.arraycopy(items, 0, grown, 0, items.length);
        grown[items.length] = item;
        items = grown;
    }

    public boolean advance(byte time) {
        return ++current < items.length;
    }

    public boolean draw(Graphics g, int x, int y) {
        if (current >= items.length) {
            return true;
        }
        return items[current].draw(g, x, y);
    }

    public int[] getBounds() {
        int[] bounds = getCurrentBounds();
        return (bounds != null ? bounds : defaultBounds);
    }

    public int[] getCurrentBounds() {
        if (current >= items.length) {
            return world;
        }
        return items[current].getBounds();
    }

    public void setLocal(int[] rect) {
        defaultBounds = rect;
    }

    public void setWorld(int[] rect) {
        world = rect;
    }

    public void setFrame(int index) {
        current = index;
    }

    public int getFrame() {
        return current;
    }

    public void nextFrame() {
        current = (current + 1) % items.length;
    }

    public void reset() {
        current = 0;
    }

    /**
     * Lets go of the cells; the frame draws nothing after.
     */
    public void clear() {
        items = new Paintable[0];
        current = 0;
    }

    public Paintable[] getItems() {
        return items;
    }

    public Paintable getPaintable() {
        return items[current];
    }
}
