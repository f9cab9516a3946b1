/*
 * Paints a NumberView from a generated sheet of ten 10-pixel cells, each with a red level of 20
 * times its digit, and reads the digits back from the red on screen row 10.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NumberViewIT {

    @Test
    public void drawsEachDigitFromItsCell() throws Exception {
        Phone.start();
        Image sheet = Image.createImage(100, 10);
        Graphics g = sheet.getGraphics();
        for (int digit = 0; digit < 10; digit++) {
            g.setColor(digit * 20, 0, 0);
            g.fillRect(digit * 10, 0, 10, 10);
        }
        NumberView view = new NumberView();
        view.setFrame(new Frame(sheet, 0, 0, 10, 10, 10));
        view.magnitude = 1000;
        view.number = 407;
        view.position[0] = 15;
        view.position[1] = 10;
        Image screen = Image.createImage(50, 20);
        view.paint(0, 0, screen.getGraphics());
        int[] rgb = new int[50];
        screen.getRGB(rgb, 0, 50, 0, 10, 50, 1);
        // Red 80, 0 and 140 at x 15, 25 and 35 read 4, 0 and 7, and a width of 30 is three cells.
        assertEquals(4 * 20, rgb[15] >> 16 & 0xff);
        assertEquals(0, rgb[25] >> 16 & 0xff);
        assertEquals(7 * 20, rgb[35] >> 16 & 0xff);
        assertEquals(30, view.getBounds()[2]);
    }
}
