import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class SavedProgressTest {
    /** The emulator's second run: prints what High scores and the campaign menu show. */
    public static void main(String[] args) {
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        Phone.openMenuItem(3);
        Phone.waitFor("high scores", () -> GameCanvas.state == 8 && GameCanvas.stateStep != -1);
        System.out.println("best=" + Phone.get(SYN_KLAX.screen, "scoreA"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.openMenuItem(0);
        Phone.waitFor("the mode choice", () -> GameController.state == 0 && GameController.initStep != -1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the campaign menu", () -> GameController.state == 1 && GameController.initStep != -1);
        Object campaign = Phone.get(SYN_KLAX.screen, "gameScreen");
        System.out.println("continue=" + ((String[]) Phone.get(campaign, "menuItems")).length + "," + GameController.levelNo);
        System.exit(0);
    }

    @Test
    public void job15_progressAndBestScoreLastAfterARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        GameScreen board = Phone.playLevel(0, 1);
        Phone.settle(board, ".....", ".....", "00011", "22233", "11144");
        Phone.waitFor("the results", () -> GameController.state == 8 && GameController.initStep != -1);

        Process restart = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--patch-module", "java.base=src/main/resources", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SavedProgressTest")
                .redirectErrorStream(true).start();
        String shown = new String(restart.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertEquals(0, restart.waitFor());
        assertTrue(shown, shown.contains("best=300"));
        assertTrue(shown, shown.contains("continue=2,2"));
    }
}
