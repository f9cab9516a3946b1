/**
 * How a text is laid out: the extra pixels between glyphs, the gap between lines, the anchor bits and the width lines
 * are wrapped to. The anchor holds the horizontal alignment in bits 0-1 (0 left, 1 right, 2 centre), the block's
 * vertical alignment in bits 2-3 (4 bottom, 8 centre) and the text's own in bits 4-5 (0 baseline, 16 bottom, 48
 * centre).
 */
public final class Alignment {

    public final int tracking;
    public final int lineGap;
    public final int width;
    private final int anchor;

    public Alignment(int tracking, int lineGap, int anchor, int width) {
        this.tracking = tracking;
        this.lineGap = lineGap;
        this.anchor = anchor;
        this.width = width;
    }

    public int getHAlign() {
        return anchor & 3;
    }

    public int getVAlign() {
        return anchor & 12;
    }

    public int getTextVAlign() {
        return anchor & 48;
    }
}
