/*
 * Checks that a sprite whose frame holds a container paints that container's child, and still
 * paints it on a second pass.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ContainerIT {

    @Test
    public void drawnThroughAFrameItKeepsAndDrawsItsChildren() throws Exception {
        Phone.start();
        RectShape box = new RectShape(0, 0, 4, 4);
        box.setColor(new int[]{255, 0, 0});
        Container group = new Container();
        group.addChild(new Sprite(new Frame(box)));
        Sprite sprite = new Sprite(3, 3, new Frame(group));
        // With the sprite at 3,3 and the box 4 pixels wide, pixel 4,4 falls inside the red box on
        // each pass.
        for (int i = 0; i < 2; i++) {
            Image screen = Image.createImage(10, 10);
            sprite.paint(0, 0, screen.getGraphics());
            int[] rgb = new int[1];
            screen.getRGB(rgb, 0, 1, 4, 4, 1, 1);
            assertEquals(0xff0000, rgb[0] & 0xffffff);
        }
    }
}
