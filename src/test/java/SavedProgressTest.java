/*
 * Checks that campaign progress and the best score survive a restart, using the emulator's file
 * record store. The test points user.home at a new temporary folder, wins level 1 for 300 points
 * and reaches the results. It then starts a second JVM with the same home and class path running
 * main. main prints what high scores and the campaign menu show, and the test matches those lines.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class SavedProgressTest {
    /** The emulator's second run: prints what High scores and the campaign menu show. */
    public static void main(String[] args) {
        // The file record store is used so both processes find the same data under the shared
        // user.home.
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        Phone.openMenuItem(3);
        Phone.canvas("high scores", 8);
        System.out.println("best=" + Phone.get(SYN_KLAX.screen, "campaignBest"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.openMenuItem(0);
        Phone.controller("the mode choice", 0);
        Phone.press(Phone.FIRE);
        Phone.controller("the campaign menu", 1);
        Object campaign = Phone.get(SYN_KLAX.screen, "controller");
        // Prints the number of campaign items, 2 when continuing is offered, and the current level
        // number.
        System.out.println("continue=" + ((String[]) Phone.get(campaign, "menuItems")).length + "," + GameController.levelNo);
        // The parent process asserts exit code 0.
        System.exit(0);
    }

    @Test
    public void job15_progressAndBestScoreLastAfterARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        Phone.start("--rms", "file");
        Phone.toMainMenu();
        GameScreen board = Phone.playLevel(0, 1);
        // Same layout as GameTest job12a: 300 points, with level 2 saved next.
        Phone.settle(board, ".....", ".....", "00011", "22233", "11144");
        Phone.controller("the results", 8);

        Process restart = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "--patch-module", "java.base=src/main/resources", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SavedProgressTest")
                .redirectErrorStream(true).start();
        // Output is read to the end before waitFor; ISO_8859_1 decodes any byte.
        String shown = new String(restart.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        assertEquals(0, restart.waitFor());
        assertTrue(shown, shown.contains("best=300"));
        assertTrue(shown, shown.contains("continue=2,2"));
    }
}
