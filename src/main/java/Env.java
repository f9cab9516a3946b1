import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas the game runs on, and its loop: each tick steps the sprites under the root container, hands on the keys
 * pressed since the last tick, and paints.
 */
public abstract class Env extends Canvas implements Runnable {

    public static int width;
    public static int height;
    public static Env instance;
    public static Env system;

    /**
     * The screen region, and the clip that containers intersect with while they paint.
     */
    public static int[] clip;
    public static int[] clipRect;
    public static Graphics screenGraphics;
    public static boolean forceClipRect = false;
    public static int platform = 0;

    public static final int[] DEFAULT_COLOR = new int[]{255, 255, 255};
    public static int[] borderColor = new int[]{0, 0, 0};
    public static int[] outlineColor = new int[]{255, 255, 255};
    public static int[] insetColor = new int[]{128, 128, 128};

    public static SoundPlayer sound = new SoundPlayer();

    static MIDlet midlet;
    private static Hashtable images = new Hashtable();
    private static Random randomizer = new Random();

    public boolean paused;
    public boolean clipApplied;
    public int[] repaintArea;
    public boolean soundEnabled;
    public ActionListener listener;

    private Container root;
    private Timer timer;
    private Vector keys = new Vector();
    private int heldKey;
    private int heldTicks;
    private byte tick;

    public Env(MIDlet midlet, int w, int h) {
        Env.midlet = midlet;
        instance = this;
        system = this;
        setFullScreenMode(true);
        width = (w == -1 ? getWidth() : w);
        height = (h == -1 ? getHeight() : h);
        clip = makeRect(0, 0, width, height);
        repaintArea = makeRect(0, 0, width, height);
        root = new Container(0, 0, width, height);
    }

    public abstract void initialize();

    public abstract void processPending();

    public abstract void handleKey(int key);

    public abstract void pause();

    public abstract void resume();

    /**
     * The loop: <code>initialize()</code> once, then a tick each time the timer set by <code>setTickRate</code> wakes it.
     */
    public final void run() {
        initialize();
        while (true) {
            synchronized (this) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
            while (!keys.isEmpty()) {
                int key = ((Integer) keys.firstElement()).intValue();
                keys.removeElementAt(0);
                handleKey(key);
            }
            root.step(tick++);
            processPending();
            if (heldKey != 0) {
                heldTicks++;
            }
            serviceEvents();
        }
    }

    public final void setTickRate(int ticksPerSecond) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new NotifyTask(this), 0, 1000 / ticksPerSecond);
    }

    protected void paint(Graphics g) {
        screenGraphics = g;
        if (!clipApplied) {
            clipRect = makeRect(clip[0], clip[1], clip[2], clip[3]);
            clipApplied = true;
        }
        g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        root.paint(0, 0, g);
    }

    /**
     * Paints the screen now; long work on the loop's thread calls it to keep the screen alive.
     */
    public final void serviceEvents() {
        repaint();
        serviceRepaints();
    }

    public final void refresh() {
        repaint(repaintArea[0], repaintArea[1], repaintArea[2], repaintArea[3]);
    }

    public final void suspend() {
        paused = true;
        sound.stopAll();
    }

    public final Container getRoot() {
        return root;
    }

    public final void add(Container c) {
        root.addChild(c);
    }

    public final void remove(Container c) {
        root.removeChild(c);
    }

    public final void setBackgroundColor(int[] color) {
        root.setBackground(color);
    }

    public void keyPressed(int key) {
        heldKey = key;
        heldTicks = 0;
        keys.addElement(new Integer(key));
    }

    protected void keyReleased(int key) {
        heldKey = 0;
    }

    /**
     * Returns whether a key with the given code or game action is held down long enough to repeat.
     */
    public final boolean isKeyDown(int key) {
        return heldKey != 0 && heldTicks >= 8 && heldTicks % 3 == 0
                && (heldKey == key || getGameAction(heldKey) == key);
    }

    /**
     * Returns the game action of a key: 15 for the left soft key, 17 for the right one, and the key code itself for a
     * key with no game action.
     */
    public int getGameAction(int key) {
        if (key == -6) {
            return 15;
        }
        if (key == -7) {
            return 17;
        }
        int action = super.getGameAction(key);
        return (action == 0 ? key : action);
    }

    public static MIDlet getMIDlet() {
        return midlet;
    }

    /**
     * Scales a size laid out for a screen 176 pixels wide to this screen.
     */
    public static int scale(int size) {
        return (width > 0 ? size * width / 176 : size);
    }

    /**
     * Loads an image from the root of the jar, or returns the one loaded before under that name.
     */
    public static Image createImage(String name) throws IOException {
        Image image = (Image) images.get(name);
        if (image == null) {
            image = Image.createImage("/" + name);
            images.put(name, image);
        }
        return image;
    }

    public static Image createImage(int w, int h, int color) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        return image;
    }

    public static void unloadImage(String name) {
        images.remove(name);
    }

    public static int[] makeRect(int x, int y, int w, int h) {
        return new int[]{x, y, w, h};
    }

    public static int[] unionRect(int[] a, int[] b) {
        int x = Math.min(a[0], b[0]);
        int y = Math.min(a[1], b[1]);
        return makeRect(x, y, Math.max(a[0] + a[2], b[0] + b[2]) - x, Math.max(a[1] + a[3], b[1] + b[3]) - y);
    }

    /**
     * Scales each component of a colour by the given factor, 128 leaving it as it is.
     */
    public static int[] adjustColor(int[] color, int[] factor) {
        int[] result = new int[3];
        for (int i = 0; i < 3; i++) {
            result[i] = Math.min(255, color[i] * factor[i] >> 7);
        }
        return result;
    }

    /**
     * Mixes two colours half and half.
     */
    public static int[] blendColor(int[] color, int[] other) {
        int[] result = new int[3];
        for (int i = 0; i < 3; i++) {
            result[i] = (color[i] + other[i]) / 2;
        }
        return result;
    }

    public static int random(int n) {
        return (randomizer.nextInt() >>> 1) % n;
    }
}
