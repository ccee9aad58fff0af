import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void job1_soundQuestionLogosSplashThenMainMenu() {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the logos", () -> GameCanvas.state == 10);
        assertEquals(100, SoundPlayer.getVolume());
        Phone.canvas("the splash", 0);
        Phone.press(Phone.FIRE);
        Phone.canvas("the main menu", 1);
        assertEquals(6, ((String[]) Phone.get(GameCanvas.class, "menuItems")).length);
    }
}
