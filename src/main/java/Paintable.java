import javax.microedition.lcdui.Graphics;

/**
 * Something that can be drawn at absolute coordinates and report its bounds.
 */
public interface Paintable
{
  /**
     * Method used for rendering this image.
     * 
     * @param g graphics context.
     * @param x this image's absolute x-coordinate.
     * @param y this image's absolute y-coordinate.
     * 
     * @return <code>true</code> if this image was rendered, <code>false</code> otherwise.
     */

  public boolean draw(Graphics g, int x, int y);

  public int[] getBounds();
}
