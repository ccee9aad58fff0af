/*
 * Checks start-up from the sound question through the logos and splash to a six-item main menu,
 * and that a missing sound or sprite data file does not stop the game.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void job1_soundQuestionLogosSplashThenMainMenu() {
        Phone.start();
        // Left soft answers yes, so the volume is 100 and the logos show (canvas 10).
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the logos", () -> GameCanvas.state == 10);
        assertEquals(100, SoundPlayer.getVolume());
        Phone.canvas("the splash", 0);
        // a frame takes 125 ms, so two seconds of the splash are 16 frames at most
        int frames = (Integer) Phone.get(SYN_KLAX.screen, "frameCounter");
        Phone.sleep(2000);
        frames = (Integer) Phone.get(SYN_KLAX.screen, "frameCounter") - frames;
        // The limit allows three frames over 16 to absorb timing between the two reads.
        assertTrue(frames + " frames", frames <= 19);
        Phone.press(Phone.FIRE);
        Phone.canvas("the main menu", 1);
        assertEquals(6, ((String[]) Phone.get(GameCanvas.class, "menuItems")).length);
    }

    @Test
    public void missingSoundOrSpriteDataIsReportedAndTheGameGoesOn() {
        // Playing an entry whose file is missing must not throw.
        SoundPlayer.initSounds(new String[] {"/intro.mid", "/missing.ogg"}, 100);
        SoundPlayer.playSound(1, -1);
        assertEquals(100, SoundPlayer.getVolume());
        // load returns false when the data file is missing, and true when both files are present.
        assertFalse(new SpriteSheet("/menu.png", "/missing.bin").load());
        assertTrue(new SpriteSheet("/menu.png", "/menu.bin").load());
    }
}
