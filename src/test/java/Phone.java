import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.jar.JarFile;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the packaged MIDlet in MicroEmulator's headless host, in this JVM, presses its keys and reads its state.
 */
public final class Phone {

    /**
     * Key codes as the emulator takes them: negative codes for arrows, fire and soft keys,
     * character codes for star and pound.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static final int STAR = 42, POUND = 35;

    /**
     * Starts the jar's MIDlet in a new emulator, with the jar's manifest as its attributes.
     */
    public static void launch() throws Exception {
        // The manifest is written to a temporary file, which the emulator reads as the JAD
        // attributes.
        File attributes = File.createTempFile("sudoku", ".jad");
        attributes.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(attributes)) {
            new JarFile(System.getProperty("sudoku.jar")).getManifest().write(out);
        }
        // Cleared so the wait below sees the new MIDlet's instance, not one from an earlier run.
        Env.instance = null;
        // The record stores live in memory, so they persist only while this emulator does.
        // restart() keeps them.
        Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory",
                "--propertiesjad", attributes.getPath(), "Sudoku"});
        // Mode 2 is the splash.
        waitFor("the splash", () -> Env.instance != null && mode() == 2);
    }

    /**
     * Starts the MIDlet and waits for its main menu.
     */
    public static void start() throws Exception {
        launch();
        waitForMenu();
    }

    /**
     * Starts the MIDlet again in the same emulator, with the same record stores.
     */
    public static void restart() throws Exception {
        Env.instance = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor("the splash", () -> Env.instance != null && mode() == 2);
        waitForMenu();
    }

    public static void waitForMenu() throws Exception {
        waitFor("the main menu", () -> mode() == 11);
    }

    public static javax.microedition.midlet.MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static MainMenuScreen screen() {
        return (MainMenuScreen) Env.instance;
    }

    public static int mode() throws Exception {
        // Naming the class reads the field declared there, not a field of the same name found
        // first when walking up from the runtime class.
        return (Integer) get(screen(), MainMenuScreen.class, "mode");
    }

    public static MenuList menu() throws Exception {
        return (MenuList) get(screen(), "menuWidget");
    }

    /**
     * Moves the main menu's highlight up to the item with the id, and chooses it.
     */
    public static void choose(int id) throws Exception {
        // The id must be in the menu, or this never ends. Up wraps, so every item is reached.
        while (menu().getSelectedId() != id) {
            press(UP);
        }
        press(FIRE);
    }

    public static SudokuScreen2 game() {
        return (SudokuScreen2) screen().currentScreen;
    }

    public static int gameMode() throws Exception {
        return (Integer) get(game(), "mode");
    }

    public static int[][][] cells() throws Exception {
        return (int[][][]) get(game(), "cells");
    }

    /**
     * Starts a new game on an empty board, answering no to the random puzzle.
     */
    public static void emptyGame() throws Exception {
        start();
        choose(0);
        press(LEFT_SOFT);
    }

    /**
     * Moves the game's cursor to the cell, and presses the keys there.
     */
    public static void at(int x, int y, int... keys) throws Exception {
        // The cursor array is read live as keys move it. Columns are done first, then rows, always
        // stepping toward the target without wrapping.
        int[] cursor = (int[]) get(game(), "cursorPos");
        while (cursor[0] != x) {
            press(cursor[0] < x ? RIGHT : LEFT);
        }
        while (cursor[1] != y) {
            press(cursor[1] < y ? DOWN : UP);
        }
        press(keys);
    }

    /**
     * Opens the game menu, moves to the item and chooses it.
     */
    public static void gameMenu(int item) throws Exception {
        press(POUND);
        // Down wraps, so any item from 0 to 7 is reached.
        while ((Integer) get(game(), "menuIndex") != item) {
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Presses and lets go of each key, then waits until the loop has handled it.
     */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            send(key);
            // Three ticks give the loop time to handle the key.
            ticks(3);
        }
    }

    /**
     * Holds a key down for the given number of ticks.
     */
    public static void hold(int key, int count) throws Exception {
        MIDletBridge.getMIDletAccess(Env.getMIDlet()).getDisplayAccess().keyPressed(key);
        ticks(count);
        MIDletBridge.getMIDletAccess(Env.getMIDlet()).getDisplayAccess().keyReleased(key);
        ticks(2);
    }

    public static void send(int key) {
        MIDletBridge.getMIDletAccess(Env.getMIDlet()).getDisplayAccess().keyPressed(key);
        // Returns at once, for tests that must see a state before the key's effect settles.
        MIDletBridge.getMIDletAccess(Env.getMIDlet()).getDisplayAccess().keyReleased(key);
    }

    /**
     * Waits until the loop has run the given number of ticks more.
     */
    public static void ticks(int count) throws Exception {
        // The tick counter is a byte that wraps. Summing byte differences counts across the wrap:
        // from 126 to -126 adds (byte) -252, which is 4. Each poll must come within 127 ticks of
        // the last.
        int[] seen = {(Byte) get(screen(), Env.class, "tick"), 0};
        waitFor(count + " ticks", () -> {
            byte now = (Byte) get(screen(), Env.class, "tick");
            seen[1] += (byte) (now - seen[0]);
            seen[0] = now;
            return seen[1] >= count;
        });
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 5 ms and fails after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !condition.holds(); Thread.sleep(5)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    public static Object get(Object owner, String name) throws Exception {
        // Walks up from the runtime class to the first class declaring the field. The lookup in
        // Object throws on to the caller.
        for (Class type = owner.getClass(); ; type = type.getSuperclass()) {
            try {
                return get(owner, type, name);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    public static Object get(Object owner, Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
