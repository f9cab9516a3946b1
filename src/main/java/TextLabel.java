/*
 * A text label whose bounds are computed from a BitmapFont measurement and an Alignment. Padding
 * can grow those bounds into a background rectangle that RectShape draws behind the text. layout()
 * runs after each change of font or width, and draw() offsets the text by the padding on the
 * aligned side.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel
        extends RectShape {
    public String text;
    public BitmapFont font;
    private Alignment align;
    private int[] padding;

    public TextLabel(BitmapFont font, Alignment align, String text,
                     int[] padding) {
        super();
        this.text = text;
        this.align = align;

        // Each label gets its own font copy, because measure() stores textWidth and lines in the
        // font and layout then reads them back.
        this.font = new BitmapFont(font.style, font.ascent, font.descent, font.leading,
                font.color, font.shadow, font.spacing, font.kerning, font.baseline, font.glyphs,
                font.upperCase, font.lowerCase, font.underline);
        this.padding = padding;

        // When upperCase is false the text is lower-cased. Otherwise, when lowerCase is false, it
        // is upper-cased, so at most one conversion applies.
        if (!font.upperCase) {
            this.text = text.toLowerCase();
        } else if (!font.lowerCase) {
            this.text = text.toUpperCase();
        }
        layout();
    }

    /**
     * A label in the phone's own font, centred; <code>setWidth</code> wraps it.
     */
    public TextLabel(String text) {
        super();
        this.text = text;
        // A width of Integer.MAX_VALUE makes layout use a single line height whatever the line
        // count.
        align = new Alignment(0, 0, 2, Integer.MAX_VALUE);
        setFont(Font.getDefaultFont());
    }

    public void setFont(Font systemFont) {
        font = new BitmapFont(systemFont);
        layout();
    }

    public void setWidth(int width) {
        align = new Alignment(0, 0, 2, width);
        layout();
    }

    public void layout() {
        // y is reset first because the steps below only subtract from it.
        bounds[1] = 0;
        int ascent = font.ascent;
        int descent = font.descent;

        font.measure(text, align);
        bounds[2] = font.textWidth;
        font.measure(text, align);
        // A wrapped label with n lines is (n-1)*(lineGap+ascent+descent)+ascent+descent tall. For
        // example, 3 lines with ascent 10, descent 3 and gap 2 give 2*15+13 = 43.
        bounds[3] = (align.width < Integer.MAX_VALUE && font.lines.size() > 1 ?
                Math.max(0, font.lines.size() - 1) * (align.lineGap + font.ascent + font.descent) +
                        font.ascent + font.descent : font.ascent + font.descent);

        // Bounds are relative to the anchor point. Right alignment puts the text entirely to the
        // left of it, and centring puts half on each side.
        switch (align.getHAlign()) {
            case 0: // LEFT
                bounds[0] = 0;
                break;
            case 1: // RIGHT
                bounds[0] = 0 - bounds[2];
                break;
            case 2: // HCENTER
                bounds[0] = 0 - bounds[2] / 2;
                break;
        }
        // A value with no matching case leaves y unchanged.
        switch (align.getTextVAlign()) {
            case 0:
                bounds[1] -= ascent;
                break;
            case 16:
                bounds[1] -= ascent + descent;
                break;
            case 48:
                bounds[1] -= (ascent + descent) / 2;
                break;
        }
        switch (align.getVAlign()) {
            case 4:
                bounds[1] -= bounds[3];
                break;
            case 8:
                bounds[1] -= bounds[3] / 2;
                break;
        }
        // Padding is read as left, top, right, bottom. It is applied only when a colour is set,
        // and boundsSet then lets RectShape.draw paint the background.
        if (padding != null && color != null) {
            bounds[0] = bounds[0] - padding[0];
            bounds[2] = bounds[2] + padding[2] + padding[0];
            bounds[1] = bounds[1] - padding[1];
            bounds[3] = bounds[3] + padding[3] + padding[1];
            boundsSet = true;
        }
    }

    public final boolean draw(Graphics g, int dx, int dy) {
        if (padding != null) {
            // The background is drawn first, so the text is drawn on top of it.
            super.draw(g, dx, dy);

            switch (align.getHAlign()) {
                case 0: // LEFT
                    font.render(g, text, dx + padding[0], dy, align);
                    break;

                case 1: // RIGHT
                    font.render(g, text, dx - padding[2], dy, align);
                    break;

                case 2: // HCENTER
                    font.render(g, text, dx, dy, align);
                    break;
            }
        } else {
            // Without padding, the label colour is set on the Graphics right before rendering.
            g.setColor(color[0], color[1], color[2]);
            font.render(g, text, dx, dy, align);
        }

        return true;
    }

    public final int[] getBounds() {
        // Returns the live array, with no empty-bounds fallback.
        return bounds;
    }
}
