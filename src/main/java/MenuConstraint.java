/**
 * Moves its sprite to and fro between param 1 and param 0, by param 3 pixels a tick.
 */
public final class MenuConstraint extends Constraint {

    private int direction = 1;

    public MenuConstraint(Sprite owner, int kind) {
        super(owner, kind);
    }

    public void apply() {
        int x = owner.position[0] + direction * getParam(3);
        if (x <= getParam(1) || x >= getParam(0)) {
            direction = -direction;
        }
        owner.position[0] = Math.max(getParam(1), Math.min(getParam(0), x));
    }
}
