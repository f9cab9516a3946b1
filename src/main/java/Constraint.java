/**
 * Keeps a min/max range, speed, mode and state for one owning Sprite, set and read through integer
 * parameter indices, while subclasses supply apply(). Kinds 0x0f and 0x10 start with both limits
 * at the owner's x or y position, and other kinds start with a wide default range. Changing either
 * limit makes the owner recompute its bounds. invalidate() drops the owner, and isValid() then
 * reports false.
 */
public abstract class Constraint {
    protected Sprite owner;
    protected int speed;
    protected int minValue;
    protected int maxValue;
    private int state = 0x12;
    protected int mode;

    protected int kind = 0x11;

    /**
     * The owner must be non-null here for kinds 0x0f and 0x10, because their starting limits are
     * read from owner.position.
     */
    public Constraint(Sprite spr, int type) {
        owner = spr;
        kind = type;
        switch (type) {
            case 0x0f:
                setParam(0x1, owner.position[0]);
                setParam(0x0, owner.position[0]);
                break;

            case 0x10:
                setParam(0x1, owner.position[1]);
                setParam(0x0, owner.position[1]);
                break;

            default:
                setParam(0x1, Integer.MIN_VALUE / 2);
                setParam(0x0, Integer.MAX_VALUE);
        }
    }

    /**
     * Index 0 sets max, 1 min, 2 state, 3 speed and 4 mode. Any other index, including 5, changes
     * nothing and returns false, so kind can only change through the constructor or attach.
     */
    public boolean setParam(int type, int p) {
        switch (type) {
            case 0:
                maxValue = p;
                if (owner != null) {
                    owner.updateBounds();
                }
                return true;

            case 1:
                minValue = p;
                if (owner != null) {
                    owner.updateBounds();
                }
                return true;

            case 2:
                state = p;
                return true;

            case 3:
                speed = p;
                return true;

            case 4:
                mode = p;
                return true;
        }
        return false;
    }

    /**
     * An unknown index returns -1, which looks the same as a stored value of -1.
     */
    public int getParam(int type) {
        switch (type) {
            case 0:
                return maxValue;
            case 1:
                return minValue;
            case 2:
                return state;
            case 3:
                return speed;
            case 4:
                return mode;
            case 5:
                return kind;
            default:
                return -1;
        }
    }

    public abstract void apply();

    /**
     * With no manager the event is accepted. Otherwise the manager decides for this owner and
     * kind, so owner must still be set.
     */
    protected final boolean notifyListener(int event) {
        if (owner.manager != null) {
            return owner.manager.acceptsInput(owner, kind, event);
        }
        return true;
    }

    public final void invalidate() {
        owner = null;
    }

    public final boolean isValid() {
        if (owner != null) {
            return true;
        }
        return false;
    }

    /**
     * Only state goes back to its starting value. The limits, speed and mode keep their current
     * values.
     */
    public void attach(Sprite spr, int type) {
        owner = spr;
        kind = type;
        state = 0x12;
    }

}
