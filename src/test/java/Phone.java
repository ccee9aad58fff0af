import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Runs SYN_KLAX in MicroEmulator's headless phone and presses its keys. */
public class Phone {
    /**
     * These are the key codes passed to the canvas's keyPressed and keyReleased.
     */
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts the MIDlet as the emulator does: 240x320, the MIDlet class from the class path. */
    public static void start(String... extra) {
        // The extra arguments go before the MIDlet class name, and the manifest is passed after
        // it.
        List<String> args = new ArrayList<>(Arrays.asList("--usesystemclassloader", "--resizableDevice", "240", "320"));
        args.addAll(Arrays.asList(extra));
        // the attributes the jar carries, read by getAppProperty
        args.addAll(Arrays.asList("SYN_KLAX", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"));
        Headless.main(args.toArray(new String[0]));
        // The game opens on the sound question (canvas state 9); start returns only once it is
        // shown.
        canvas("the sound question", 9);
    }

    /** Answers the sound question with sound off and waits for the main menu. */
    public static void toMainMenu() {
        press(RIGHT_SOFT);
        canvas("the splash", 0);
        press(FIRE);
        canvas("the main menu", 1);
    }

    /** Moves the main menu's selection down to an item and opens it with fire. */
    public static void openMenuItem(int index) {
        // This only presses DOWN, relying on the menu wrapping to reach any index.
        while ((Integer) get(GameCanvas.class, "menuIndex") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Writes the best campaign and survival scores into record store slots 13 to 20. */
    public static void putBestScores(int campaign, int survival) {
        SaveManager store = new SaveManager();
        store.open();
        store.load();
        byte[] a = SaveManager.intToBytes(campaign);
        byte[] b = SaveManager.intToBytes(survival);
        // The campaign score fills slots 13 to 16 and the survival score fills slots 17 to 20,
        // four bytes each.
        for (int i = 0; i < 4; i++) {
            SaveManager.setSlot((byte) (13 + i), a[i]);
            SaveManager.setSlot((byte) (17 + i), b[i]);
        }
        store.save();
        store.close();
    }

    /** Reads the int kept in record store slots first to first + 3. */
    public static int storedInt(int first) {
        return SaveManager.bytesToInt((byte) storedSlot(first), (byte) storedSlot(first + 1),
                (byte) storedSlot(first + 2), (byte) storedSlot(first + 3));
    }

    /** Reads record store slot n as it is stored now. */
    public static int storedSlot(int n) {
        // A new store is opened and loaded on every call, so each read reflects the record store
        // at that moment.
        SaveManager store = new SaveManager();
        store.open();
        store.load();
        store.close();
        return SaveManager.getSlot((byte) n);
    }

    /** Saves campaign progress as a finished level does: the stage and the next level to play. */
    public static void saveProgress(int stage, int level) {
        SaveManager store = new SaveManager();
        store.open();
        store.load();
        SaveManager.setSlot((byte) 7, (byte) stage);
        SaveManager.setSlot((byte) 1, (byte) level);
        store.save();
        store.close();
    }

    /** Back in the main menu the way the game returns there from a level. */
    public static void mainMenu() {
        // stateStep -1 makes the canvas set up the main menu again, and canvas() waits until that
        // is done.
        if (GameCanvas.state != 1) {
            GameCanvas.stateStep = -1;
            GameCanvas.state = 1;
        }
        canvas("the main menu", 1);
    }

    /** Continues the campaign at a saved stage and level and plays until the level is loaded. */
    public static GameScreen playLevel(int stage, int level) {
        mainMenu();
        saveProgress(stage, level);
        openMenuItem(0);
        controller("the mode choice", 0);
        press(FIRE);
        controller("the campaign menu", 1);
        press(DOWN);
        press(FIRE);
        controller("the stage select", 4);
        press(FIRE);
        controller("the level select", 5);
        press(FIRE);
        // Only the first level of a stage shows the stage intro, which LEFT_SOFT skips.
        if (level == 0) {
            controller("the stage intro", 6);
            press(LEFT_SOFT);
        }
        controller("the level info", 7);
        press(FIRE);
        return levelLoaded();
    }

    public static GameScreen levelLoaded() {
        // Both the level screen's state 1 and a set-up subState are needed before the board
        // accepts input.
        waitFor("the level", () -> GameController.state == 14 && get(GameScreen.class, "state").equals(1)
                && !get(GameScreen.class, "subState").equals(-1));
        return (GameScreen) get(get(SYN_KLAX.screen, "controller"), "board");
    }

    /** Fills the bin, top row first: '.' is empty, a digit a tile, 'a' the bomb; then lets the bin settle. */
    public static void settle(GameScreen board, String... rows) {
        // Character.digit with radix 16 maps 'a' to 10, and '.' becomes -1 for an empty cell.
        for (int r = 0; r < 5; r++) {
            for (int c = 0; c < 5; c++) {
                char ch = rows[r].charAt(c);
                ((Bin) get(board, "bin")).cells[r][c] = ch == '.' ? -1 : Character.digit(ch, 16);
            }
        }
        set(GameScreen.class, "state", 3);
        // The wait also ends if the controller leaves the level state (14), because a settle can
        // finish or lose the level.
        waitFor("the bin to settle", () -> get(GameScreen.class, "state").equals(1) || GameController.state != 14);
    }

    /** Holds a key for two frames, then lets it go for two frames. */
    public static void press(int keyCode) {
        GameCanvas screen = SYN_KLAX.screen;
        screen.keyPressed(keyCode);
        sleep(260);
        screen.keyReleased(keyCode);
        sleep(260);
    }

    public static void press(int keyCode, int times) {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    public static void waitFor(String what, BooleanSupplier done) {
        // Every wait gives up after 20 seconds and polls every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Waits until GameCanvas is in a state and has set it up. */
    public static void canvas(String what, int state) {
        waitFor(what, () -> GameCanvas.state == state && GameCanvas.stateStep != -1);
    }

    /** Waits until GameController is in a state and has set it up. */
    public static void controller(String what, int state) {
        waitFor(what, () -> GameController.state == state && GameController.initStep != -1);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object owner, String name, Object value) {
        try {
            // A Class owner means a static field, which is read or written with a null instance.
            field(owner, name).set(owner instanceof Class ? null : owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field the game keeps to itself. */
    public static Object get(Object owner, String name) {
        try {
            return field(owner, name).get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of an object, or a static field where the owner is a class. */
    private static Field field(Object owner, String name) throws NoSuchFieldException {
        // getDeclaredField finds only fields declared on that exact class, not inherited ones.
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
