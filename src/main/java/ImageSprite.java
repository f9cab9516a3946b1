import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image drawn with absolute coordinates on the screen.
 * @see Scene
 */
public final class ImageSprite extends RectShape
{
  public static boolean enabled = false;
  private int offsetX;
  private int offsetY;
  private int[] frameOffset;
  private int scrollX;
  private int scrollY;
  private boolean clipped;

  private Image image;

  /**
     * Constructor with bounds that match the whole image, centered at zero.
     * 
     * @param image the image to be displayed.
     */
  public ImageSprite(Image image)
  {
    this(0, 0, image);
  }

  /**
     * Constructor with bounds that match the whole image. The coordinates are ignored; the image is centered at zero.
     * 
     * @param x     ignored.
     * @param y     ignored.
     * @param image the image to be displayed.
     */
  private ImageSprite(int x, int y, Image image)
  {
    this(0, 0, image, null, null);
  }

  /**
     * Constructor with an optional visible portion.
     * 
     * @param x x-coordinate of the center.
     * @param y y-coordinate of the center.
     * @param image the image to be displayed. Only the portion defined by <code>clip</code> will be drawn.
     * @param clip the visible portion of this image. Must have 4 elements or be null.
     * @param frameOffset ignored.
     * 
     * @see RectShape#RectShape(int, int, int, int)
     */
  public ImageSprite(int x, int y, Image image, int[] clip, int[] frameOffset)
  {
    // Bounds start as the whole image; a non-null clip replaces them below.
    super(x, y, image.getWidth(), image.getHeight());

    this.image = image;

    if (clip != null)
    {
      clipped = true;
      setBounds(clip[0], clip[1], clip[2], clip[3]);
      // Shifts the image so the clip's center lands on the draw point. For clip {16, 0, 8, 8},
      // offsetX = -16 - 4 = -20, so image pixel 16 is drawn at x - 4.
      offsetX = -clip[0] - clip[2] / 2;
      offsetY = -clip[1] - clip[3] / 2;
    }
    else
    {
      clipped = false;
    }

    // center the bounds on x and y
    this.bounds[0] = x - this.bounds[2] / 2;
    // Integer division truncates: a 10x6 box at 0,0 starts at -5,-3, and a width of 5 starts at
    // -2.
    this.bounds[1] = y - this.bounds[3] / 2;

  }

  public final boolean draw(Graphics g, int x, int y)
  {
    if (!clipped)
    {
      g.drawImage(image, x + bounds[0], y + bounds[1], Graphics.TOP | Graphics.LEFT);
    }
    else if (frameOffset == null)
    {
      // on platform 37 the clip is replaced instead of intersected, except for the screen graphics or when forced
      boolean directClip = Env.platform == 37;
      // The current clip is saved so it can be restored after drawing; otherwise later drawing
      // would stay limited to this sprite's rectangle.
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      if (!directClip || g == Env.screenGraphics || Env.forceClipRect)
      {
        // The clip rectangle and the image both include the scroll, so they move together.
        g.clipRect(x + bounds[0] + scrollX, y + bounds[1] + scrollY, bounds[2], bounds[3]);
      }
      else
      {
        g.setClip(x + bounds[0] + scrollX, y + bounds[1] + scrollY, bounds[2], bounds[3]);
      }
      g.drawImage(image, x + offsetX + scrollX, y + offsetY + scrollY, Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    else
    {
      g.drawImage(image, x + frameOffset[0], y + frameOffset[1], Graphics.TOP | Graphics.LEFT);
    }
    // Always reports success, so a Sprite holding this frame is never detached for a failed draw.
    return true;
  }

  // only the horizontal offset is applied
  public final void move(int dx, int dy)
  {
    // An unclipped image moves its bounds; a clipped one keeps its bounds and adds to the scroll
    // applied when drawing.
    if (!clipped)
    {
      bounds[0] += dx;
    }
    else
    {
      scrollX += dx;
    }
  }
}
