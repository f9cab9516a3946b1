import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A column of items, one of them highlighted. Up and down move the highlight, fire hands the chosen item's id to the
 * owner's <code>onItemEvent</code>. Each item is a cell of the frame (cell <code>style</code>, the highlighted one cell
 * <code>highlight</code>), its icon and its text.
 */
public final class MenuList extends Container implements ActionListener {

    /**
     * Only one list is up at a time: each new list kills the one held here and takes its place.
     */
    private static MenuList active;

    private MainMenuScreen owner;
    private Frame cells;
    private BitmapFont font;
    private Vector texts = new Vector();
    private Vector icons = new Vector();
    private Vector ids = new Vector();
    private int selected;
    private int itemWidth;
    private int itemHeight;
    private int spacing;
    private int margin;
    private int anchor;
    private int style;
    private int highlight;
    private Alignment textAlign = new Alignment(0, 0, 0, Integer.MAX_VALUE);

    public MenuList(MainMenuScreen owner, Frame cells, BitmapFont font) {
        this.owner = owner;
        this.cells = cells;
        this.font = font;
        // Every item has the size of the cell frame's bounds, read once here.
        itemWidth = cells.getBounds()[2];
        itemHeight = cells.getBounds()[3];
        // one list at a time: a new list takes the place of the one up
        if (active != null) {
            active.kill();
        }
        active = this;
    }

    /**
     * Returns whether a menu list is up and not killed.
     */
    public static boolean isActive() {
        return active != null && active.hasFlag(0x40);
    }

    /**
     * Only reserves room in the three vectors; the list still has as many items as were added.
     */
    public void setItemCount(int count) {
        texts.ensureCapacity(count);
        icons.ensureCapacity(count);
        ids.ensureCapacity(count);
    }

    /**
     * Sets the pixels between two items.
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * Sets the anchor bits of the item texts, as an <code>Alignment</code> reads them.
     */
    public void setAlign(int align) {
        textAlign = new Alignment(0, 0, align, Integer.MAX_VALUE);
    }

    /**
     * Sets where the list stands against its x position: 0 its left edge, 1 its right edge, 2 its centre.
     */
    public void setAnchor(int anchor) {
        this.anchor = anchor;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setHighlight(int highlight) {
        this.highlight = highlight;
    }

    /**
     * Sets the colour filled behind the items.
     */
    public void setPalette(int[] palette) {
        setBackground(palette);
    }

    /**
     * Sets the pixels between an item's edge and its icon and text.
     */
    public void setMargin(int margin) {
        this.margin = margin;
    }

    /**
     * The three vectors run in parallel: index i of each is one item. Ids should differ, since
     * lookups by id find the first match.
     */
    public void addItem(String text, Frame icon, int id) {
        texts.addElement(text);
        icons.addElement(icon);
        ids.addElement(new Integer(id));
    }

    /**
     * An id not in the list gives index -1, and setElementAt then throws. A null icon keeps the
     * item's old icon.
     */
    public void setItemText(int id, Frame icon, String text) {
        int index = ids.indexOf(new Integer(id));
        texts.setElementAt(text, index);
        if (icon != null) {
            icons.setElementAt(icon, index);
        }
    }

    /**
     * There is no range check: an index outside the items makes getSelectedId throw.
     */
    public void select(int index) {
        selected = index;
    }

    public int getSelectedId() {
        return ((Integer) ids.elementAt(selected)).intValue();
    }

    /**
     * Places the list: with edge 2 it ends at y, else it starts there.
     */
    public void align(int edge, int y) {
        // The list is items * (height + spacing) minus one spacing tall, since the last item has
        // no gap after it: 5 items of 20 with spacing 4 are 116 tall, so the top is y - 116.
        position[1] = (edge == 2 ? y - texts.size() * (itemHeight + spacing) + spacing : y);
    }

    public void onKey(int key) {
        onItemEvent(this, owner.getGameAction(key));
    }

    /**
     * Takes a game action: up and down (or 2 and 8) move the highlight, wrapping; fire (or 5) chooses the item.
     */
    public void onItemEvent(Sprite item, int action) {
        if (action == Canvas.UP || action == Canvas.KEY_NUM2) {
            // Adding the size before subtracting keeps the result from going negative: with 5
            // items, up from 0 gives (0 + 5 - 1) % 5 = 4. With no items, up or down divides by
            // zero and throws.
            selected = (selected + texts.size() - 1) % texts.size();
        } else if (action == Canvas.DOWN || action == Canvas.KEY_NUM8) {
            selected = (selected + 1) % texts.size();
        } else if (action == Canvas.FIRE || action == Canvas.KEY_NUM5) {
            // The owner gets the item's id, not its index.
            owner.onItemEvent(this, getSelectedId());
        }
    }

    public boolean acceptsInput(Sprite sprite, int keyCode, int gameAction) {
        return true;
    }

    public void onStep(Sprite sprite) {
    }

    public void onDetach(Sprite sprite) {
    }

    public boolean paintFrame(int x, int y, Graphics g) {
        // With anchor 2, itemWidth 100 and x 120, left is 70.
        int left = x - (anchor == 2 ? itemWidth / 2 : anchor == 1 ? itemWidth : 0);
        int[] background = getBackground();
        if (background != null) {
            g.setColor(background[0], background[1], background[2]);
            // The fill covers the items and the gaps between them, but not a gap after the last
            // item.
            g.fillRect(left, y, itemWidth, texts.size() * (itemHeight + spacing) - spacing);
        }
        for (int i = 0; i < texts.size(); i++) {
            int middle = y + i * (itemHeight + spacing) + itemHeight / 2;
            // One frame draws every cell, so its frame is set again before each item.
            cells.setFrame(i == selected ? highlight : style);
            cells.draw(g, left + itemWidth / 2, middle);
            Frame icon = (Frame) icons.elementAt(i);
            // The icon is centred half its width past the margin, so the text starts right where
            // the icon ends.
            int iconWidth = icon.getBounds()[2];
            icon.draw(g, left + margin + iconWidth / 2, middle);
            // Places the text's height centred on the item: with ascent 10 and descent 4, y is
            // middle + 3.
            font.render(g, (String) texts.elementAt(i), left + margin + iconWidth,
                    middle - (font.ascent + font.descent) / 2 + font.ascent, textAlign);
        }
        return true;
    }
}
