/*
 * Loads a bitmap font from a .gfnt resource, or wraps a phone font, and wraps and draws text as an
 * Alignment directs. render first calls measure, which fills the shared fields lines and
 * textWidth. It then moves the top edge by the text's own vertical alignment and then by the
 * block's, and shifts each line left for its horizontal alignment. Wrapping and alignment both go
 * through stringWidth, so lines are placed by the same widths they were wrapped to.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font drawn from glyph bitmaps (a .gfnt resource), or with one of the phone's own fonts. Each glyph is its width
 * followed by one row of bits a pixel row, the lowest bit leftmost.
 */
public final class BitmapFont {

    public int style;
    public int ascent;
    public int descent;
    public int leading;
    public int color;
    public int shadow;
    public int spacing;
    public int kerning;
    public int baseline;
    public int[][] glyphs;
    public boolean upperCase;
    public boolean lowerCase;
    public boolean underline;

    /**
     * Set by <code>measure</code>: the widest line and the lines the text was wrapped into.
     */
    public int textWidth;
    public Vector lines;

    private Font systemFont;

    /**
     * Reads a .gfnt resource: style, ascent, descent, leading, colour, shadow colour (-1 for none), spacing, kerning,
     * baseline, whether it has upper case, lower case and underlines, then the glyph count and each glyph's character,
     * width and ascent + descent rows.
     */
    public BitmapFont(String path) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        style = in.readByte();
        ascent = in.readByte();
        descent = in.readByte();
        leading = in.readByte();
        color = in.readInt();
        shadow = in.readInt();
        spacing = in.readByte();
        kerning = in.readByte();
        baseline = in.readByte();
        upperCase = in.readBoolean();
        lowerCase = in.readBoolean();
        underline = in.readBoolean();
        // Lookups mask each character with 0xff, so the table has one slot for each low byte; a
        // character the file doesn't list stays null and is skipped when measured or drawn.
        glyphs = new int[256][];
        for (int count = in.readUnsignedByte(); count > 0; count--) {
            char c = in.readChar();
            // Slot 0 holds the glyph's width and the remaining ascent + descent ints hold its
            // pixel rows from the top.
            int[] glyph = new int[1 + ascent + descent];
            for (int i = 0; i < glyph.length; i++) {
                glyph[i] = in.readInt();
            }
            glyphs[c] = glyph;
        }
        in.close();
    }

    public BitmapFont(int style, int ascent, int descent, int leading, int color, int shadow, int spacing,
                      int kerning, int baseline, int[][] glyphs, boolean upperCase, boolean lowerCase,
                      boolean underline) {
        this.style = style;
        this.ascent = ascent;
        this.descent = descent;
        this.leading = leading;
        this.color = color;
        this.shadow = shadow;
        this.spacing = spacing;
        this.kerning = kerning;
        this.baseline = baseline;
        this.glyphs = glyphs;
        this.upperCase = upperCase;
        this.lowerCase = lowerCase;
        this.underline = underline;
    }

    /**
     * A font that draws with the phone's font, in the colour the graphics has.
     */
    public BitmapFont(Font systemFont) {
        this.systemFont = systemFont;
        // The baseline position counts as the ascent and the rest of the height as the descent; a
        // font 16 high with its baseline at 12 gets ascent 12 and descent 4.
        ascent = systemFont.getBaselinePosition();
        descent = systemFont.getHeight() - ascent;
        upperCase = true;
        lowerCase = true;
    }

    /**
     * Wraps the text at spaces into lines no wider than the alignment's width, where a word allows.
     */
    public void measure(String text, Alignment align) {
        lines = new Vector();
        textWidth = 0;
        String line = "";
        int from = 0;
        // The test is <= so the word after the last space is still taken: for "ab cd" the passes
        // read "ab" and then "cd", and from becomes 6 and ends the loop. Empty text makes one pass
        // and yields one empty line.
        while (from <= text.length()) {
            int to = text.indexOf(' ', from);
            if (to == -1) {
                to = text.length();
            }
            String word = text.substring(from, to);
            // An empty line takes the next word whatever its width, so a word wider than the limit
            // gets a line of its own instead of looping.
            if (line.length() > 0 && stringWidth(line + " " + word, align) > align.width) {
                addLine(line, align);
                line = word;
            } else {
                line = (line.length() == 0 ? word : line + " " + word);
            }
            from = to + 1;
        }
        addLine(line, align);
    }

    private void addLine(String line, Alignment align) {
        lines.addElement(line);
        textWidth = Math.max(textWidth, stringWidth(line, align));
    }

    /**
     * Each known glyph adds its width, spacing and tracking, the last one included; two glyphs 5
     * wide with spacing 1 and tracking 0 measure 12.
     */
    private int stringWidth(String s, Alignment align) {
        if (systemFont != null) {
            return systemFont.stringWidth(s);
        }
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int[] glyph = glyphs[s.charAt(i) & 0xff];
            if (glyph != null) {
                w += glyph[0] + spacing + align.tracking;
            }
        }
        return w;
    }

    public void render(Graphics g, String text, int x, int y, Alignment align) {
        measure(text, align);
        int lineHeight = ascent + descent + align.lineGap;
        int top = y;
        // Case 0 takes y as the baseline, 16 as the bottom of the first line and 48 as its middle;
        // other values leave y as the top.
        switch (align.getTextVAlign()) {
            case 0:
                top -= ascent;
                break;
            case 16:
                top -= ascent + descent;
                break;
            case 48:
                top -= (ascent + descent) / 2;
                break;
        }
        switch (align.getVAlign()) {
            case 4:
                // The block is one lineHeight a line less the last gap: three lines with ascent
                // 10, descent 3 and gap 2 give 3 * 15 - 2 = 43 pixels above the point.
                top -= lines.size() * lineHeight - align.lineGap;
                break;
            case 8:
                top -= (lines.size() * lineHeight - align.lineGap) / 2;
                break;
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int left = x;
            switch (align.getHAlign()) {
                case 1:
                    left -= stringWidth(line, align);
                    break;
                case 2:
                    left -= stringWidth(line, align) / 2;
                    break;
            }
            // The phone font is drawn in the colour already set on the graphics, while drawGlyph
            // sets the font's own colour.
            if (systemFont != null) {
                g.setFont(systemFont);
                g.drawString(line, left, top, Graphics.TOP | Graphics.LEFT);
            } else {
                drawLine(g, line, left, top, align);
            }
            top += lineHeight;
        }
    }

    private void drawLine(Graphics g, String line, int x, int top, Alignment align) {
        for (int i = 0; i < line.length(); i++) {
            int[] glyph = glyphs[line.charAt(i) & 0xff];
            if (glyph == null) {
                continue;
            }
            drawGlyph(g, glyph, x, top);
            x += glyph[0] + spacing + align.tracking;
        }
    }

    private void drawGlyph(Graphics g, int[] glyph, int x, int top) {
        g.setColor(color);
        for (int row = 1; row < glyph.length; row++) {
            for (int col = 0; col < glyph[0]; col++) {
                if ((glyph[row] >> col & 1) != 0) {
                    // Bit col of a row is column col from the left; row 1 lands at top + ascent -
                    // baseline, so a non-zero baseline moves every glyph up by that many pixels.
                    g.fillRect(x + col, top + ascent - baseline + row - 1, 1, 1);
                }
            }
        }
    }
}
