/*
 * Draws a whole number as a fixed count of zero-padded digits taken from a digit sheet frame. The
 * digit count is one less than the decimal length of magnitude, and each digit advances by the
 * frame width plus a gap. When a suffix frame is set, the last digit picks one of four suffix
 * frames, and the suffix is drawn after the digits and shifted by half the height difference.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Draws a number digit by digit from a digit sheet, optionally followed by a suffix frame.
 */
public final class NumberView extends Sprite {

    private int digitCount;

    public int magnitude;

    public int number;
    private int digitAdvance;
    private int gap;
    private int[] bounds;

    private Frame suffix;
    private Sprite suffixContainer;
    public int spare;

    public final void setFrame(Frame newFrame) {
        super.setFrame(newFrame);
        // The frame is reset before its width is read, so the advance is measured from a known
        // sub-frame.
        newFrame.reset();
        digitAdvance = newFrame.getBounds()[2];
        getBounds();
        bounds[2] = digitAdvance * digitCount;
        bounds[3] = newFrame.getBounds()[3];

        bounds = null;

        // The final advance per digit is the frame width plus the gap.
        digitAdvance = frame.getBounds()[2] + gap;

        if (suffix != null) {
            suffixContainer = new Sprite(suffix);
            suffixContainer.setTop(getBounds()[1]);
            bounds[2] = digitAdvance * digitCount + suffix.getBounds()[2];
        }
    }

    public final boolean paintFrame(int px, int py, Graphics g) {
        // Digits fall in the range 0 to 9 only while 0 <= number < magnitude. For example,
        // magnitude 1000 and number 42 give divisors 100, 10 and 1 and draw 0, 4, 2. A magnitude
        // below 10 draws no digits, and digit stays 0.
        int divisor = magnitude / 10, rest = number, digit = 0;

        // most significant digit first
        while (divisor >= 1) {
            rest -= (digit = rest / divisor) * divisor;
            frame.setFrame(digit);
            frame.draw(g, px, py);
            divisor /= 10;
            px += digitAdvance;
        }

        if (suffix != null) {
            suffixContainer.setTop(getBounds()[1]);
            // The last digit drawn selects the suffix: 1, 2 and 3 map to frames 0, 1 and 2, and
            // every other digit maps to frame 3.
            switch (digit) {
                case 1:
                    suffix.setFrame(0);
                    break;
                case 2:
                    suffix.setFrame(1);
                    break;
                case 3:
                    suffix.setFrame(2);
                    break;
                default:
                    suffix.setFrame(3);
            }

            suffix.draw(g, px,
                    py - (frame.getBounds()[3] - suffix.getBounds()[3]) / 2);
        }

        return true;
    }

    public final int[] getBounds() {
        if (bounds == null) {
            bounds = new int[4];
        }
        bounds[0] = position[0] + frame.getBounds()[0];
        bounds[1] = position[1] + frame.getBounds()[1];
        // as many digits as paintFrame draws: one for each power of ten below magnitude
        digitCount = String.valueOf(magnitude).length() - 1;
        // The last digit has no trailing gap. For example, a width of 7 with gap 1 and 3 digits
        // gives 8*3-1 = 23.
        bounds[2] = digitAdvance * digitCount - gap;
        bounds[3] = frame.getBounds()[3];
        return bounds;
    }
}
