import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void job1_soundQuestionLogosSplashThenMainMenu() {
        Phone.start();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(100, SoundPlayer.getVolume());
        Phone.waitFor("the logos", () -> GameCanvas.state == 10);
        Phone.waitFor("the splash", () -> GameCanvas.state == 0 && GameCanvas.stateStep != -1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> GameCanvas.state == 1 && GameCanvas.stateStep != -1);
        assertEquals(6, ((String[]) Phone.get(GameCanvas.class, "menuItems")).length);
    }
}
