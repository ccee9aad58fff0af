/*
 * Checks the main menu and the screens it opens in the headless emulator: wrapping selection, the
 * options toggles and score reset, help tabs, high scores, the scrolling about screen and exit.
 * One game, started once per class, serves every test. Each test returns to the main menu with the
 * right soft key, except the exit test, which ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/**
 * Name order runs job7, which ends the MIDlet, after every other test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.toMainMenu();
    }

    private static void backToMainMenu() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.canvas("the main menu", 1);
    }

    @Test
    public void job2_mainMenuWrapsAndOpensWithFireOrLeftSoftKey() {
        // openMenuItem(0) leaves the selection at 0, so UP wraps to 5, the last of the six items.
        // DOWN three times then goes 0, 1, 2.
        Phone.openMenuItem(0);
        Phone.waitFor("the mode choice", () -> GameCanvas.state == 7);
        backToMainMenu();
        Phone.press(Phone.UP);
        assertEquals(5, Phone.get(GameCanvas.class, "menuIndex"));
        Phone.press(Phone.DOWN, 3);
        assertEquals(2, Phone.get(GameCanvas.class, "menuIndex"));
        // The left soft key opens item 2, help (canvas 3), as fire would.
        Phone.press(Phone.LEFT_SOFT);
        Phone.canvas("help", 3);
        backToMainMenu();
    }

    @Test
    public void job3_optionsToggleSoundAndVibrationAndResetScores() {
        // Nonzero scores are stored first so the reset below can be seen.
        Phone.putBestScores(900, 800);
        Phone.openMenuItem(1);
        // The menu was reached with sound off, so the first fire gives volume 100 and the second
        // 0.
        Phone.press(Phone.FIRE);
        assertEquals(100, SoundPlayer.getVolume());
        Phone.press(Phone.FIRE);
        assertEquals(0, SoundPlayer.getVolume());

        Device device = DeviceFactory.getDevice();
        int[] vibrations = new int[1];
        // A proxy counts vibrate calls and passes every call on to the real device; finally
        // restores the device for later tests.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations[0]++;
                    }
                    return method.invoke(device, args);
                }));
        try {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            assertTrue(GameCanvas.vibrateOn);
            // Turning vibration on vibrates once; turning it off adds no call.
            assertEquals(1, vibrations[0]);
            Phone.press(Phone.FIRE);
            assertFalse(GameCanvas.vibrateOn);
            assertEquals(1, vibrations[0]);
        } finally {
            DeviceFactory.setDevice(device);
        }

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Right soft declines the reset and returns to options (canvas 4). Slot 13 keeps the low
        // byte of 900, which is 900 & 0xFF = 132.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, GameCanvas.state);
        assertEquals(900 & 0xFF, Phone.storedSlot(13) & 0xFF);
        Phone.press(Phone.FIRE);
        // Fire asks again and left soft confirms, so slots 13 to 20 are all 0.
        Phone.press(Phone.LEFT_SOFT);
        for (int slot = 13; slot <= 20; slot++) {
            assertEquals(0, Phone.storedSlot(slot));
        }
        backToMainMenu();
    }

    @Test
    public void job4_helpTabsAndTopics() {
        Phone.openMenuItem(2);
        Phone.canvas("help", 3);
        // LEFT from tab 0 wraps to 2, and RIGHT twice goes 0 then 1; UP from item 0 wraps to 2,
        // and DOWN wraps back to 0.
        Phone.press(Phone.LEFT);
        assertEquals(2, Phone.get(GameCanvas.class, "tabIndex"));
        Phone.press(Phone.RIGHT, 2);
        assertEquals(1, Phone.get(GameCanvas.class, "tabIndex"));
        Phone.press(Phone.UP);
        assertEquals(2, Phone.get(GameCanvas.class, "itemIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get(GameCanvas.class, "itemIndex"));
        backToMainMenu();
    }

    @Test
    public void job5_highScoresFromTheRecordStore() {
        Phone.putBestScores(12345, 678);
        Phone.openMenuItem(3);
        Phone.canvas("high scores", 8);
        assertEquals(12345, Phone.get(SYN_KLAX.screen, "campaignBest"));
        assertEquals(678, Phone.get(SYN_KLAX.screen, "survivalBest"));
        backToMainMenu();
    }

    @Test
    public void job6_aboutShowsTheVersionAndScrolls() {
        Phone.openMenuItem(4);
        Phone.canvas("about", 5);
        // Phone.start hands the manifest to the emulator as the application properties.
        assertEquals("1.0.0", Phone.get(SYN_KLAX.screen, "appVersion"));
        int y = (Integer) Phone.get(SYN_KLAX.screen, "textY");
        // After half a second textY has fallen, so the text scrolls up with no key pressed.
        Phone.sleep(500);
        assertTrue((Integer) Phone.get(SYN_KLAX.screen, "textY") < y);
        backToMainMenu();
    }

    @Test
    public void job7_exitAsksThenEndsTheMidlet() {
        Phone.openMenuItem(5);
        Phone.canvas("the question", 6);
        // Right soft answers no and returns to the main menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameCanvas.state);
        Phone.openMenuItem(5);
        Phone.canvas("the question", 6);
        MIDlet game = SYN_KLAX.instance;
        // Left soft answers yes: the screen reference is cleared and the emulator no longer holds
        // this MIDlet.
        Phone.press(Phone.LEFT_SOFT);
        assertNull(SYN_KLAX.screen);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
