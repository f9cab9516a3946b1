/*
 * Holds child Sprites in a doubly linked list ordered by ascending priority, and passes stepping,
 * activity checks and painting to each child in that order. The bounds come either from the fixed
 * size given to the sized constructor or from the union of the children's bounds, which is
 * refitted as children are added. Painting can clip to a rectangle intersected with the global
 * Env.clipRect; that rectangle replaces Env.clipRect while the children paint and is restored
 * afterwards. Painting can also fill a background colour first, and a countdown can cap how many
 * more paints happen.
 */
import javax.microedition.lcdui.Graphics;

public class Container
        extends Sprite
        implements Paintable {

    /**
     * Head of the child list. The walk goes from here along prev, and next points back toward the
     * head.
     */
    private Sprite children;
    private boolean dirty = false;

    public int countdown = 804001;

    private int[] background = null;

    /**
     * Set only by the sized constructor. While it is null, the bounds follow the children through
     * fitToChildren.
     */
    private int[] baseBounds;
    private int[] childBounds;

    private int[] clipBounds = null;
    private int[] lastClip;
    /**
     * Reused on every paint as the screen-space clip, and Env.clipRect points at it while the
     * children paint.
     */
    private int[] clipScratch = new int[4];

    private int[] bounds = null;

    /**
     * One array shared by every caller that has no bounds, so writing into it would change it for
     * all of them.
     */
    static final int[] EMPTY_BOUNDS = new int[]{0, 0, 0, 0};

    private int offsetX;
    private int offsetY;

    private byte tick;

    public Container() {
    }

    public Container(int x, int y, int w, int h) {
        super(new Frame());
        baseBounds = new int[]{0, 0, w, h};
        bounds = new int[]{0, 0, w, h};
        clipBounds = new int[]{0, 0, w, h};
        initBounds(new int[]{0, 0, w, h});
    }

    private void initBounds(int[] rect) {
        // A frame still equal to Frame.EMPTY is replaced first, so the rectangle is written into
        // this container's own frame.
        if (frame == Frame.EMPTY) {
            setFrame(new Frame());
        }
        frame.setLocal(rect);
        frame.setWorld(rect);
    }

    /**
     * Refreshes x and y from the current position before returning the live array. Width and
     * height stay as last computed.
     */
    public final int[] getBounds() {
        moveBounds(position[0], position[1]);
        return (bounds != null ? bounds : EMPTY_BOUNDS);
    }

    /**
     * Walks from the head to the first child with a higher priority and links the new child just
     * before it, or appends it at the tail. Equal priorities therefore keep their insertion order.
     * For example, inserting priority 3 into 1, 3, 5 places it between the existing 3 and the 5.
     */
    public final void insertChild(Sprite child, int prio) {
        child.priority = prio;
        if (children != null) {
            Sprite sp = children;
            while (sp != null) {
                if (sp.priority > prio) {
                    child.prev = sp;
                    child.next = sp.next;
                    if (child.next != null) {
                        child.next.prev = child;
                    }
                    sp.next = child;
                    if (children == sp) {
                        children = child;
                    }
                    break;
                } else if (sp.prev == null) {
                    sp.prev = child;
                    child.next = sp;
                    child.prev = null;
                    break;
                }
                sp = sp.prev;
            }
        } else {
            children = child;
            child.prev = null;
            child.next = null;
        }

        // Only a container without a fixed size refits, so each insertion grows its bounds to
        // cover the new child.
        if (baseBounds == null) {
            fitToChildren();
        }

        // Bit 2048 marks the child as linked into a container, and removeChild clears it.
        child.flags |= 2048;
    }

    public final void addChild(Sprite child) {
        insertChild(child, child.priority);
    }

    final void detach(ActionListener m) {
        // The next link is saved before removeChild runs, because removeChild nulls both links of
        // the removed child.
        super.detach(m);
        Sprite sp, dp = children;

        while (dp != null) {
            sp = dp.prev;
            dp.detach(dp.manager);
            removeChild(dp);
            dp = sp;
        }
    }

    /**
     * The child must be in this list. If it is the head, the head moves on to the next child along
     * prev.
     */
    public final void removeChild(Sprite child) {
        if (child.next != null) {
            child.next.prev = child.prev;
        }
        if (child.prev != null) {
            child.prev.next = child.next;
        }
        if (children == child) {
            children = child.prev;
        }

        child.prev = null;
        child.next = null;
        child.flags &= -2049;
    }

    public final void setBackground(int[] color) {
        background = color;
    }

    public final int[] getBackground() {
        return background;
    }

    public final boolean isActive(byte pass) {
        Sprite sp = children;
        while (sp != null) {
            if ((sp.flags & 256) > 0 &&
                    (sp.flags & 1024) > 0) {
                sp.isActive(pass);
            }
            sp = sp.prev;
        }
        return super.isActive(pass);
    }

    public final boolean step(byte pass) {
        Sprite sp = children;
        while (sp != null) {
            if ((sp.flags & 1024) > 0) {
                sp.step(pass);
            }

            sp = sp.prev;
        }

        return super.step(pass);
    }

    /**
     * Unlinks every child but leaves their flags, including bit 2048, and detaches no manager.
     */
    public void clear() {
        Sprite sp = children, tp;
        while (sp != null) {
            tp = sp;
            sp = sp.prev;
            tp.next = null;
            tp.prev = null;
        }
        children = null;
    }

    public boolean paintFrame(int x, int y, Graphics g) {
        Sprite sp, tp;

        // Once countdown is 0 nothing is painted. The value 804001 is never decremented, and any
        // other value drops by one per paint, so a countdown of 2 allows two more paints.
        if (countdown == 0) {
            return true;
        }
        if (countdown != 804001) {
            countdown--;
        }

        // Turns coordinates from getBounds, which include position, into screen coordinates offset
        // by x and y.
        offsetX = x - position[0];
        offsetY = y - position[1];
        int[] tempClip = Env.clipRect;

        if (clipBounds != null) {

            // clip rectangle moved to screen coordinates, kept in a reused array
            int[] curClip;
            if (clipBounds == null) {
                curClip = null;
            } else {
                clipScratch[0] = clipBounds[0] + x;
                clipScratch[1] = clipBounds[1] + y;
                clipScratch[2] = clipBounds[2];
                clipScratch[3] = clipBounds[3];
                curClip = clipScratch;
            }
            int[] clr = Env.clipRect;

            // Intersects the shifted clip with the current one and clamps negative results to 0.
            // For example, a clip of (10,10,50,50) at x=y=0 inside a screen clip of (0,0,40,100)
            // becomes (10,10,30,50).
            int ix =
                    (curClip[0] > clr[0] ? curClip[0] : clr[0]);
            int iy =
                    (curClip[1] > clr[1] ? curClip[1] : clr[1]);
            int iw =
                    (curClip[0] + curClip[2] < clr[0] + clr[2] ? curClip[0] +
                            curClip[2] - ix : clr[0] + clr[2] - ix);
            int ih =
                    (curClip[1] + curClip[3] < clr[1] + clr[3] ? curClip[1] +
                            curClip[3] - iy : clr[1] + clr[3] - iy);

            curClip[0] = (ix > 0 ? ix : 0);
            curClip[1] = (iy > 0 ? iy : 0);
            curClip[2] = (iw > 0 ? iw : 0);
            curClip[3] = (ih > 0 ? ih : 0);

            // Nested containers now intersect their own clips with this one. tempClip restores the
            // outer clip after the children paint.
            Env.clipRect = curClip;

            g.setClip(curClip[0], curClip[1], curClip[2], curClip[3]);

            lastClip = null;

            if (background != null) {
                g.setColor(background[0], background[1], background[2]);
                g.fillRect(curClip[0], curClip[1], curClip[2], curClip[3]);
            }

        }

        // Without a clip, the background fills the bounds box, where fb[0]+offsetX works out to
        // baseBounds[0]+x.
        if (background != null && bounds != null && clipBounds == null) {
            int[] fb = getBounds();
            g.setColor(background[0], background[1], background[2]);
            g.fillRect(fb[0] + offsetX, fb[1] + offsetY, fb[2], fb[3]);
        }

        if (frame != Frame.EMPTY) {
            super.paintFrame(x, y, g);
        }

        sp = children;
        // prev is read before paint, so a child that returns false can be unlinked without
        // breaking the walk.
        while (sp != null) {
            tp = sp;
            sp = sp.prev;
            if (!tp.paint(x, y, g)) {
                removeChild(tp);
            }
        }

        if (clipBounds != null) {
            Env.clipRect = tempClip;
            g.setClip(tempClip[0], tempClip[1], tempClip[2], tempClip[3]);
        }

        return true;
    }

    /**
     * The arrays are allocated once. With no children the method returns early, and bounds keeps
     * its earlier values, which are zeros the first time.
     */
    public final void fitToChildren() {
        Sprite sp, tp;
        if (childBounds == null) {
            childBounds = new int[4];
            bounds = new int[4];
        }

        sp = children;
        if (sp == null) {
            return;
        }
        tp = sp;
        // The first child's bounds are copied rather than kept, so the union never writes into
        // that child's own array.
        System.arraycopy(tp.getBounds(), 0, childBounds, 0, 4);
        tp = tp.prev;
        while (tp != null) {
            int[] tb = tp.getBounds();
            childBounds = Env.unionRect(childBounds, tb);
            tp = tp.prev;
        }

        System.arraycopy(childBounds, 0, bounds, 0, 4);
        initBounds(Env.makeRect(childBounds[0], childBounds[1], childBounds[2], childBounds[3]));

        moveBounds(position[0], position[1]);
    }

    public final void setClip(int x, int y, int w, int h) {
        clipBounds = new int[4];
        clipBounds[0] = x;
        clipBounds[1] = y;
        clipBounds[2] = w;
        clipBounds[3] = h;
    }

    public final int[] getClip() {
        return clipBounds;
    }

    /**
     * Only x and y move. A fixed size takes precedence over the children's union.
     */
    private void moveBounds(int x, int y) {
        if (baseBounds != null) {
            bounds[0] = baseBounds[0] + x;
            bounds[1] = baseBounds[1] + y;
            return;
        }
        if (childBounds != null) {
            bounds[0] = childBounds[0] + x;
            bounds[1] = childBounds[1] + y;
        }
    }

    /**
     * Nested containers are flushed first, and then each child's frame is cleared.
     */
    public void flush() {
        Sprite sp = children, tp;
        while (sp != null) {
            if (sp instanceof Container) {
                ((Container) sp).flush();
            }
            tp = sp;
            sp = sp.prev;
            tp.frame.clear();
        }
    }

    public final boolean draw(Graphics g, int x, int y) {
        tick++;
        // super.detach bypasses this class's detach, so the children stay linked.
        super.detach(Env.system.listener);
        return paintFrame(x + position[0], y + position[1],
                g);
    }

}
