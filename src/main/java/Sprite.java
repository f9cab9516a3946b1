import javax.microedition.lcdui.Graphics;

public class Sprite
{
  /**
   * State bytes.
   */

  private byte[] stateBytes = new byte[7];

  /**
   * State shorts.
   */
  public short[] lifetimes = new short[3];

  /**
   * Linking
   */
  public Sprite prev;
  public Sprite next;

  public Frame frame;
  public Constraint xBounds;
  public Constraint yBounds;

  private int[] margins = new int[] { 0, 0, 0, 0 };
  public final int[] position = new int[] { 0, 0 };
  private int[] lastPosition = new int[] { 0, 0 };
  public int priority = Integer.MAX_VALUE;
 
  /**
   * Flags bitmask (0x1 visible, 0x40 active, 0x400 stepped by its container).
   */
  short flags = 5441;
  
  public Object tag;
  public ActionListener manager;
  private int[] snapshot = new int[] { 0, 0 };
  private int[] screenBounds = new int[] { 0, 0, 0, 0 };
  private int[] worldBuffer = new int[4];

  /**
   * Creates a sprite with the empty frame at the position 0,0 on screen.
   */
  public Sprite()
  {
    this(0, 0, Frame.EMPTY);
  }

  /**
   * Creates a sprite with the given frame at the position 0,0 on screen.
   */
  public Sprite(Frame frame)
  {
    this(0, 0, frame);
  }

  /**
   * Creates a sprite with the given frame and position on screen.
   */
  public Sprite(int x, int y, Frame frame)
  {
    position[0] = x;
    position[1] = y;
    lastPosition[0] = x;
    lastPosition[1] = y;

    this.frame = frame;

    // no motion constraints
    xBounds = null;
    yBounds = null;

    this.frame.reset();

  }

  public void setFrame(Frame frame)
  {
    this.frame = frame;
  }

  public final void setFlag(int flag, boolean set)
  {
    if (set)
    {
      this.flags |= flag;
    }
    else
    {
      this.flags &= ~flag;
    }
  }

  public final boolean hasFlag(int flag)
  {
    // True if any bit of the given mask is set.
    if ((this.flags & flag) > 0) { return true; }
    return false;
  }

  /**
   * Renders this frame at the current position, offset by the given coordinates.
   * 
   * @param deviceX translated screen x offset
   * @param deviceY translated screen y offset
   * @param g graphics context
   */

  public final boolean paint(int deviceX, int deviceY, Graphics g)
  {
    boolean ok = true;

    // Inactive sprites are not drawn, and their blink counter does not advance.
    if ((this.flags & 0x40) == 0)
    {
      return false;
    }

    // blinking toggles visibility every stateBytes[3] paints
    if (stateBytes[3] > 0)
    {
      stateBytes[2] += 1;
      if (stateBytes[2] % stateBytes[3] == 0)
      {
        if ((flags & 1) > 0)
        {
          flags &= ~1;
        }
        else
        {
          flags |= 1;
        }
      }
    }

    if ((flags & 1) > 0)
    {
      ok = paintFrame(position[0] + deviceX, position[1] + deviceY, g);
    }
    
    // A failed draw detaches the sprite, clearing its manager and constraints and its active flag.
    if (!ok)
    {
      detach(manager);
    }

    return ok;
  }

  protected boolean paintFrame(int deviceX, int deviceY, Graphics g)
  {
    if (!frame.draw(g, deviceX, deviceY))
    {
      return fail();
    }
    return true;
  }

  boolean step(byte time)
  {
    stateBytes[5] = time;

    // do nothing if not active
    if ((flags & 0x40) == 0)
    {
      return false;
    }

    worldBounds();

    // save the current position
    lastPosition[0] = position[0];
    lastPosition[1] = position[1];

    // timers
    if (this.lifetimes[0] > 0)
    {
      if ((--this.lifetimes[0]) <= 0)
      {
        return fail();
      }
    }
    // The second timer runs only while a manager is set and fires once with the signal from
    // setDuration. After that it stays at zero.
    if (manager!=null && this.lifetimes[1] > 0)
    {
      if ((--this.lifetimes[1]) <= 0)
      {
        manager.onItemEvent(this, stateBytes[6]);
      }
    } 

    // adjust the position of this sprite based on the layout constraints 
    if (xBounds != null)
    {
      // Constraints are applied before onStep, so the manager sees the constrained position.
      xBounds.apply();
    }
    if (yBounds != null)
    {
      yBounds.apply();
    }

    if (manager!=null) 
    {
      manager.onStep(this);
    }
    canUpdate();
    // Only non-persistent frames advance; a frame that reports its end detaches the sprite.
    if (!frame.persistent && !frame.advance(time))
    { return fail(); }

    // movement post-processing against a range that is never set
    int[] limits = null;

    switch (stateBytes[0])
    {
      // wrap around
      case 7:
      if (position[0] < limits[0])
      {
        position[0] = position[0] + (limits[2] - limits[0]);
        lastPosition[0] = lastPosition[0] + (limits[2] - limits[0]);
      }
      else if (position[0] > limits[2])
      {
        position[0] = position[0] - (limits[2] - limits[0]);
        lastPosition[0] = lastPosition[0] - (limits[2] - limits[0]);
      }
      break;

      // clamp
      case 9:
      if (position[0] < limits[0])
      {
        position[0] = limits[0];
      }
      else if (position[0] > limits[2])
      {
        position[0] = limits[2];
      }
      break;

      // remove when outside
      case 19:
      if (position[0] < limits[0] || position[0] > limits[2]) { 
        return fail();
      }
      break;
    }

    switch (stateBytes[1])
    {
      // wrap around
      case 7:
      if (position[1] < limits[1])
      {
        position[1] = position[1] + (limits[3] - limits[1]);
        lastPosition[1] = lastPosition[1] + (limits[3] - limits[1]);
      }
      else if (position[1] > limits[3])
      {
        position[1] = position[1] - (limits[3] - limits[1]);
        lastPosition[1] = lastPosition[1] - (limits[3] - limits[1]);
      }
      break;

      // clamp
      case 9:
      if (position[1] < limits[1])
      {
        position[1] = limits[1];
      }
      else if (position[1] > limits[3])
      {
        position[1] = limits[3];
      }
      break;

      // remove when outside
      case 19:
      if (position[1] < limits[1] || position[1] > limits[3]) {
        return fail();
      }
      break;
    }

    return true;
  }

  /**
   * Detaches and returns false, so callers can end a step or paint in one statement.
   */
  private boolean fail()
  {
    detach(manager);
    return false;
  }

  public boolean canUpdate()
  {
    return true;
  }

  /**
   * Sets the x-axis motion constraints associated with this sprite.
   * 
   * @param xBounds the motion constraints (must be valid), or null to restore free motion.
   * @throws NullPointerException in case <code>xBounds</code> is invalid.
   */
  public final void setXBounds(Constraint xBounds)
  {
    // An invalid constraint is rejected before the current one is released, so the old constraint
    // stays in place.
    if (xBounds != null && !xBounds.isValid())
    {
      throw new NullPointerException();
    }
    if (this.xBounds != null)
    {
      this.xBounds.invalidate();
    }
    this.xBounds = xBounds;
    if (this.xBounds != null)
    {
      // The new constraint is applied immediately, so the position conforms before the next step.
      this.xBounds.apply();
    }

  }

  public final void setLeft(int left)
  {
    // With bounds x 95 at position 100, frameLeft is -5, so setLeft(0) moves the position to 5.
    int frameLeft = getBounds()[0] - position[0];
    position[0] = left - frameLeft;
  }

  public final void setRight(int right)
  {
    // With bounds x 95 and width 10 at position 100, frameRight is 5, so setRight(50) moves the
    // position to 45.
    int frameRight = getBounds()[0] + getBounds()[2] - position[0];
    position[0] = right - frameRight;
  }

  public final void setTop(int top)
  {
    int frameTop = getBounds()[1] - position[1];
    position[1] = top - frameTop;
  }

  public final void setBottom(int bottom)
  {
    int frameBottom = getBounds()[1] + getBounds()[3] - position[1];
    position[1] = bottom - frameBottom;
  }

  /**
   * Computes the margins covered by this sprite within the range of its constraints. Without a constraint on an axis,
   * the sprite's current bounds are used for that axis. The current position is saved.
   * */
  public final void updateBounds()
  {
    int minX = position[0];
    int maxX = position[0];
    if (xBounds != null)
    {
      // Param 1 is used as the minimum and param 0 as the maximum.
      minX = xBounds.getParam(1);
      maxX = xBounds.getParam(0);
    }

    int minY = position[1];
    int maxY = position[1];
    if (yBounds != null)
    {
      minY = yBounds.getParam(1);
      maxY = yBounds.getParam(0);
    }

    int offsetXMin = position[0] - getBounds()[0];
    int offsetYMin = position[1] - getBounds()[1];
    int offsetXMax = getRight() - position[0];
    int offsetYMax = getBottom() - position[1];

    margins[0] = minX - offsetXMin;
    margins[1] = minY - offsetYMin;
    // With position 100, bounds x 95 and width 10, and a range of 0 to 200, margins[0] is -5 and
    // margins[2] is 200 + 5 + 5 = 210.
    margins[2] = maxX + offsetXMax - margins[0];
    margins[3] = maxY + offsetYMax - margins[1];

    // Without a constraint, that axis falls back to the sprite's current bounds.
    if (xBounds == null)
    {
      margins[0] = getBounds()[0];
      margins[2] = getBounds()[2];
    }
    if (yBounds == null)
    {
      margins[1] = getBounds()[1];
      margins[3] = getBounds()[3];
    }

    snapshot[0] = position[0];
    snapshot[1] = position[1];
  }

  /**
   * Returns whether this sprite is active.
   * 
   * @param time sequencer time.
   * @return <code>true</code> if this sprite is active.
   */
  boolean isActive(byte time)
  {
    if ((flags & 0x40) == 0) { return false; }
    return true;
  }

  void detach(ActionListener manager)
  {
    // The field is cleared, but the argument still holds the old listener, so it gets onDetach. A
    // second detach(manager) passes null, so no repeat onDetach occurs.
    this.manager=null;
    if (xBounds != null)
    {
      xBounds.invalidate();
    }
    if (yBounds != null)
    {
      yBounds.invalidate();
    }

    xBounds = null;
    yBounds = null;

    flags &= ~0x40;

    if (manager != null)
    {
      manager.onDetach(this);
    }
  }

  // rendering

  /**
   * Returns this sprite's bounding box on screen.
   * 
   * @return x, y, width and height of the bounding box.
   */
  public int[] getBounds()
  {
    int[] bounds;
    // Falls back to the frame's default bounds. Both paths return a shared buffer that the next
    // call overwrites.
    if ((bounds = frame.getCurrentBounds()) == null) { return worldBounds(); }
    screenBounds[0] = bounds[0] + position[0];
    screenBounds[1] = bounds[1] + position[1];
    screenBounds[2] = bounds[2];
    screenBounds[3] = bounds[3];
    return screenBounds;
  }

  /**
   * Returns the right-most position of this sprite.
   * 
   * @return the x pixel coordinate immediately to the right of this sprite's bounding box.
   */
  public final int getRight()
  {
    return getBounds()[0] + getBounds()[2];
  }

  /**
   * Returns the bottom-most position of this sprite.
   * 
   * @return the y pixel coordinate immediately below this sprite's bounding box.
   */
  public final int getBottom()
  {
    return getBounds()[1] + getBounds()[3];
  }

  private int[] worldBounds()
  {
    int[] worldOffset = frame.defaultBounds;
    worldBuffer[0] = worldOffset[0] + position[0];
    worldBuffer[1] = worldOffset[1] + position[1];
    worldBuffer[2] = worldOffset[2];
    worldBuffer[3] = worldOffset[3];
    return worldBuffer;
  }

  /**
   * 
   * Sets this sprite to be visible. If the sprite has been blinking, calling this method turns off the blinking.
   * 
   * @see #blink(int)
   */
  public final void show()
  {
    flags |= 1;
    stateBytes[3] = 0;
    // The 0x1000 bit follows visibility; hide clears it.
    flags |= 0x1000;
  }

  /**
   * Makes this sprite blink, toggling its visibility every <code>rate</code> paints. The counter is reset to zero.
   * 
   * @param rate number of paints between visibility changes.
   * @see #show()
   * @see #hide()
   */
  public final void blink(int rate)
  {
    stateBytes[2] = 0;
    // The rate is cast to byte; zero or a negative value disables blinking in paint.
    stateBytes[3] = (byte) rate;
    flags |= 1;
  }

  /**
   * Makes this sprite invisible. If the sprite was blinking previously, calling <code>hide</code> turns off the blinking.
   * 
   * @see #blink(int)
   */
  public final void hide()
  {
    flags &= ~1;
    stateBytes[3] = 0;
    flags &= ~0x1000;
  }

  // end rendering

  public void kill()
  {
    detach(manager);
    // 0x400 is set after detaching, so the sprite stays inactive.
    flags |= 0x400;
  }
  
  public void onEvent(int eventId)
  {
  }
  
  public final void setLifetime(short ticks)
  {
    if (ticks == 0)
    {
      // Zero is stored as 1, so the sprite expires on the next step instead of never.
      lifetimes[0] = 1;
    }
    else
    {
      lifetimes[0] = ticks;   
    }
  }
  
  public final void setDuration(int ticks, byte signal)
  {
    // Ticks are truncated to a short.
    lifetimes[1] = (short)ticks;
    stateBytes[6] = signal;
  }
}
