/*
 * Drives the game in the headless emulator by pressing keys through Phone and reading or setting
 * its private fields, covering the mode and campaign menus, level play, scoring, game over, pause
 * and survival. All tests share one game, started once per class. Before each test the canvas is
 * forced back to the main menu, so a test may end anywhere. The helpers wait on controller and
 * screen state numbers instead of fixed sleeps, and Phone.waitFor fails after twenty seconds.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Ascending names run the jobNN tests in numbered order and the rules tests last, all against the
 * same running game and record store.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Runs once for the class: boots the MIDlet and answers the sound question with sound off, so
     * every test starts from the main menu.
     */
    @BeforeClass
    public static void startGame() {
        Phone.start();
        Phone.toMainMenu();
    }

    @Before
    public void fromMainMenu() {
        // Phone.mainMenu sets GameCanvas.state to 1 with stateStep -1 only when the canvas is
        // elsewhere, then waits for the menu to finish setting up.
        Phone.mainMenu();
    }

    /**
     * Values the tests rely on: 0 while the level title pop-up shows, 1 in play, 2 in the pause
     * menu; Phone.settle sets 3 and waits for 1.
     */
    private static int screenState() {
        return (Integer) Phone.get(GameScreen.class, "state");
    }

    /**
     * The label carries the number, so a timeout message names the state that was never reached.
     */
    private static void waitController(int state) {
        Phone.controller("GameController state " + state, state);
    }

    /** Waits for the title pop-up over a new level. */
    private static void waitTitle() {
        // Controller state 14 is a running level, as in Phone.levelLoaded; a subState other than
        // -1 is read, like stateStep in Phone.canvas, as the pop-up having been set up.
        Phone.waitFor("the title", () -> GameController.state == 14 && screenState() == 0
                && !Phone.get(GameScreen.class, "subState").equals(-1));
    }

    private static Object controller() {
        return Phone.get(SYN_KLAX.screen, "controller");
    }

    private static Bin bin(GameScreen board) {
        return (Bin) Phone.get(board, "bin");
    }

    private static Paddle paddle(GameScreen board) {
        return (Paddle) Phone.get(board, "paddle");
    }

    /**
     * Returns the live vector the game updates, so callers loop over a toArray() copy rather than
     * the vector itself.
     */
    private static Vector<?> tiles(GameScreen board) {
        return (Vector<?>) Phone.get(board, "pieces");
    }

    /** Moves the paddle under a falling tile and holds down until the paddle catches it. */
    private static Sprite catchTile(GameScreen board) {
        Paddle paddle = paddle(board);
        // A one-element array lets the waitFor lambda hand the found sprite back, since a lambda
        // cannot assign a local.
        Sprite[] target = new Sprite[1];
        Phone.waitFor("a tile high up", () -> {
            for (Object o : tiles(board).toArray()) {
                Sprite s = (Sprite) o;
                // Only an idle tile between y 0 and 89 with style below 8 is taken, leaving it
                // high enough to move the paddle under before it arrives.
                if (s.mode == Sprite.MODE_IDLE && s.y >= 0 && s.y < 90 && s.style < 8) {
                    target[0] = s;
                    return true;
                }
            }
            return false;
        });
        // Tile x is 59 + 31 × column and paddle x is 57 + 31 × column; a tile at x 121 gives
        // column (121 − 59) / 31 = 2, so the paddle must reach 119.
        int column = (target[0].x - 59) / 31;
        while (paddle.paddleX != 57 + 31 * column) {
            Phone.press(paddle.paddleX < 57 + 31 * column ? Phone.RIGHT : Phone.LEFT);
        }
        int held = paddle.stackTop;
        // DOWN is held directly instead of through Phone.press, which would release it after 260
        // ms; the tile must have switched to falling 300 ms later.
        SYN_KLAX.screen.keyPressed(Phone.DOWN);
        Phone.sleep(300);
        assertEquals(Sprite.MODE_FALLING, target[0].mode);
        // The tile leaves the vector once the paddle has taken it.
        Phone.waitFor("the catch", () -> !tiles(board).contains(target[0]));
        SYN_KLAX.screen.keyReleased(Phone.DOWN);
        Phone.sleep(260);
        assertTrue(paddle.stackTop > held);
        // The new top of the paddle stack holds the caught tile's style.
        assertEquals(target[0].style, paddle.stack[paddle.stackTop]);
        return target[0];
    }

    @Test
    public void job08_modeChoiceCampaignOrSurvival() {
        // From the mode choice (controller 0), DOWN and fire open state 3, the survival intro;
        // fire alone opens state 1, the campaign menu. The right soft key steps back each time,
        // and a final press reaches the main menu (canvas state 1).
        Phone.openMenuItem(0);
        waitController(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitController(3);
        Phone.press(Phone.RIGHT_SOFT);
        waitController(0);
        Phone.press(Phone.FIRE);
        waitController(1);
        Phone.press(Phone.RIGHT_SOFT);
        waitController(0);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameCanvas.state);
    }

    @Test
    public void job09_campaignMenuContinueLocksAndNewGameOverASave() {
        // Saves stage 1 and level 3 so the campaign menu offers two items.
        Phone.saveProgress(1, 3);
        Phone.openMenuItem(0);
        waitController(0);
        Phone.press(Phone.FIRE);
        waitController(1);
        assertEquals(2, ((String[]) Phone.get(controller(), "menuItems")).length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitController(4);
        // With this save, DOWN then fire in the stage select stays in state 4, while UP then fire
        // opens the level select (state 5).
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(4, GameController.state);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        waitController(5);
        // DOWN then fire in the level select likewise stays in state 5.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, GameController.state);
        Phone.press(Phone.DOWN);
        // The extra DOWN scrolls the list so that its first visible row is the second level.
        assertEquals("Level 2", ((String[]) Phone.get(controller(), "visibleItems"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        waitController(4);
        Phone.press(Phone.RIGHT_SOFT);
        waitController(1);
        // Fire on the first campaign item followed by the right soft key keeps the campaign menu
        // and the saved stage in slot 7.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, GameController.state);
        assertEquals(1, Phone.storedSlot(7));
        // Two fires go on to the story (controller 12), and slots 7 and 1, the stage and level
        // that saveProgress writes, drop to 0.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        waitController(12);
        assertEquals(0, Phone.storedSlot(7));
        assertEquals(0, Phone.storedSlot(1));
    }

    @Test
    public void job10_newGameStoryControlsStageIntroLevelInfoTitle() {
        // With no save, a single fire on the first campaign item reaches the story.
        Phone.saveProgress(0, 0);
        Phone.openMenuItem(0);
        waitController(0);
        Phone.press(Phone.FIRE);
        waitController(1);
        Phone.press(Phone.FIRE);
        waitController(12);
        // storyScrollY falls on DOWN and returns to its start on UP.
        int top = (Integer) Phone.get(controller(), "storyScrollY");
        Phone.press(Phone.DOWN);
        assertTrue((Integer) Phone.get(controller(), "storyScrollY") < top);
        Phone.press(Phone.UP);
        assertEquals(top, Phone.get(controller(), "storyScrollY"));
        // The first left soft press shows the details; the second opens the stage intro (6), and
        // the next opens the level info (7).
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(true, Phone.get(controller(), "showingDetails"));
        Phone.press(Phone.LEFT_SOFT);
        waitController(6);
        Phone.press(Phone.LEFT_SOFT);
        waitController(7);
        assertEquals("Get Combinations runs: 3 ", Phone.get(controller(), "detailText"));
        assertEquals("Speed 1X", Phone.get(controller(), "modeLabel"));
        Phone.press(Phone.FIRE);
        waitTitle();
        // DOWN during the title pop-up leaves the screen at state 0; only fire closes it.
        Phone.press(Phone.DOWN);
        assertEquals(0, screenState());
        Phone.press(Phone.FIRE);
        Phone.levelLoaded();
    }

    @Test
    public void job11_catchDropThrowAndBurn() {
        // Plays stage 0, level 1.
        GameScreen board = Phone.playLevel(0, 1);
        Paddle paddle = paddle(board);
        Sprite tile = catchTile(board);
        // Same column formula as in catchTile, from the paddle side: x 119 gives (119 − 57) / 31 =
        // 2.
        int column = (paddle.paddleX - 57) / 31;
        int held = paddle.stackTop;
        Phone.press(Phone.FIRE);
        // Fire drops the top tile into the bottom row of the bin (row 4, since rows count from the
        // top) under the paddle.
        Phone.waitFor("the tile in the bin", () -> bin(board).cells[4][column] == tile.style);
        assertEquals(held - 1, paddle.stackTop);

        catchTile(board);
        int thrown = paddle.stackTop;
        // UP throws the top tile back, so the stack shrinks and some tile is found rising above y
        // 144.
        Phone.press(Phone.UP);
        assertEquals(thrown - 1, paddle.stackTop);
        boolean rising = false;
        for (Object o : tiles(board).toArray()) {
            Sprite s = (Sprite) o;
            rising |= s.mode == Sprite.MODE_RISING && s.y < 144;
        }
        assertTrue(rising);

        int lives = board.lives;
        // The paddle moves one column, left unless it is already at the leftmost x of 57, and DOWN
        // is held until a life is lost.
        Phone.press(paddle.paddleX > 57 ? Phone.LEFT : Phone.RIGHT);
        SYN_KLAX.screen.keyPressed(Phone.DOWN);
        Phone.waitFor("a tile to burn", () -> board.lives < lives);
        SYN_KLAX.screen.keyReleased(Phone.DOWN);
    }

    @Test
    public void job12a_goalReachedSavesProgressAndBestScore() {
        GameScreen board = Phone.playLevel(0, 1);
        // Three runs of three (000, 222, 111) clear at 100 each, as rules1 shows, for a final
        // score of 300. The pairs left in columns 3 and 4 match nothing.
        Phone.settle(board, ".....", ".....", "00011", "22233", "11144");
        waitController(8);
        assertEquals(300, board.finalScore);
        // Slot 1 now holds the next level, 2, and slots 13 to 16 hold the best score of 300.
        assertEquals(2, Phone.storedSlot(1));
        assertEquals(300, Phone.storedInt(13));
        Phone.press(Phone.FIRE);
        waitController(5);
    }

    @Test
    public void job12b_fifthAndTenthLevelsRewardAndOpenTheNextStage() {
        GameScreen board = Phone.playLevel(0, 4);
        // Setting horizontalMatches to one below goalCount lets the single run 111 reach the goal.
        Phone.set(board, "horizontalMatches", (Integer) Phone.get(board, "goalCount") - 1);
        Phone.settle(board, ".....", ".....", ".....", ".....", "111..");
        waitController(8);
        Phone.press(Phone.FIRE);
        // After the fifth level (index 4), the results lead to the reward screen (15) and then
        // back to the level select.
        waitController(15);
        Phone.press(Phone.FIRE);
        waitController(5);

        board = Phone.playLevel(0, 9);
        Phone.set(board, "horizontalMatches", (Integer) Phone.get(board, "goalCount") - 1);
        Phone.settle(board, ".....", ".....", ".....", ".....", "111..");
        waitController(8);
        Phone.press(Phone.FIRE);
        waitController(15);
        // After the tenth level (index 9), the reward names a prize and leads through state 10 to
        // the stage select. The next stage, 1, is now current and saved in slot 7.
        assertEquals("You won the Silver Bone", Phone.get(controller(), "winLine1"));
        Phone.press(Phone.FIRE);
        waitController(10);
        Phone.press(Phone.FIRE);
        waitController(4);
        assertEquals(1, GameController.stageNo);
        assertEquals(1, Phone.storedSlot(7));
    }

    @Test
    public void job12c_fullBinOrNoLivesEndsInGameOverAndYesRetriesWithTheLivesTheLevelHad() {
        GameScreen board = Phone.playLevel(0, 1);
        // The level is won with 4 lives; the next level must start with those same 4.
        board.lives = 4;
        Phone.settle(board, ".....", ".....", "00011", "22233", "11144");
        waitController(8);
        Phone.press(Phone.FIRE);
        waitController(5);
        Phone.press(Phone.FIRE);
        waitController(7);
        Phone.press(Phone.FIRE);
        board = Phone.levelLoaded();
        assertEquals(4, board.lives);
        // Each row is the one above shifted by two, so cell (r, c) holds (c + 2r) mod 5. Rows,
        // columns and both diagonals never repeat a tile, so nothing clears and the full bin ends
        // in game over (9).
        Phone.settle(board, "01234", "23401", "40123", "12340", "34012");
        waitController(9);
        // Left soft retries through the level info, again with 4 lives; then lives set to 0 force
        // game over, and right soft returns to the main menu.
        Phone.press(Phone.LEFT_SOFT);
        waitController(7);
        Phone.press(Phone.FIRE);
        board = Phone.levelLoaded();
        assertEquals(4, board.lives);
        board.lives = 0;
        waitController(9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.canvas("the main menu", 1);
    }

    @Test
    public void job12d_levelsFromSixOnAreFasterAndEndWhenTheMovesRunOut() {
        // The sixth level (index 5) shows speed 2X with fallStep 2 and a move limit of 60;
        // movesUsed at 61 passes that limit and ends in game over.
        GameScreen board = Phone.playLevel(0, 5);
        assertEquals("Speed 2X", Phone.get(controller(), "modeLabel"));
        assertEquals(2, GameController.fallStep);
        assertEquals(60, Phone.get(board, "moveLimit"));
        Phone.set(board, "movesUsed", 61);
        waitController(9);
    }

    @Test
    public void job13_pauseMenuAndHidingTheMidlet() throws Exception {
        GameScreen board = Phone.playLevel(0, 1);
        // Right soft pauses (screen 2) and fire resumes (1).
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, screenState());
        Phone.press(Phone.FIRE);
        assertEquals(1, screenState());

        Phone.press(Phone.RIGHT_SOFT);
        int volume = SoundPlayer.getVolume();
        // The second pause entry flips the volume between 0 and 100, so 0 becomes 100 − 0 = 100.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(100 - volume, SoundPlayer.getVolume());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(GameCanvas.vibrateOn);
        Phone.press(Phone.FIRE);
        assertFalse(GameCanvas.vibrateOn);
        // The entry below opens a screen that right soft closes back into the pause menu; fire
        // there, then left soft, ends on the main menu.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(2, screenState());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.canvas("the main menu", 1);

        Phone.playLevel(0, 1);
        // as the emulator does when its window is iconified, then restored
        MIDletAccess phone = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
        // After pauseApp and startApp, the game must come back in the pause menu rather than in
        // play.
        phone.pauseApp();
        Phone.sleep(300);
        phone.startApp();
        Phone.waitFor("the pause menu", () -> screenState() == 2 && !Phone.get(GameScreen.class, "pauseStep").equals(-1));
        Phone.press(Phone.FIRE);
        assertEquals(1, screenState());
    }

    /** Survival from the main menu: its intro, then the title pop-up that fire closes. */
    private static GameScreen playSurvival() {
        Phone.openMenuItem(0);
        waitController(0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        waitController(3);
        // Fire leaves the survival intro (controller 3) for the title pop-up.
        Phone.press(Phone.FIRE);
        waitTitle();
        Phone.press(Phone.FIRE);
        return Phone.levelLoaded();
    }

    @Test
    public void job14_survivalFiveLivesUntilGameOverKeepsTheBest() {
        GameScreen board = playSurvival();
        assertEquals(5, board.lives);
        // Survival shows a moveLimit of 0 and fallStep 1, where level 5 of the campaign has 60 and
        // 2.
        assertEquals(0, Phone.get(board, "moveLimit"));
        assertEquals(1, GameController.fallStep);

        board.score = 420;
        // Right soft pauses, and the fourth entry with left soft quits. Lives 5 then sit in slot
        // 12 and score 420 in slots 8 to 11.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        Phone.canvas("the main menu", 1);
        assertEquals(5, Phone.storedSlot(12));
        assertEquals(420, Phone.storedInt(8));

        board = playSurvival();
        board.score = 250;
        board.lives = 0;
        // Game over stores 250 as the survival best in slots 17 to 20, the slots putBestScores
        // uses for survival. Left soft returns to the survival intro.
        waitController(9);
        assertEquals(250, Phone.storedInt(17));
        Phone.press(Phone.LEFT_SOFT);
        waitController(3);
        assertNotNull(GameCanvas.menuBackground);
    }

    @Test
    public void rules1_runsClearAndScoreThenTilesFallIntoTheGaps() {
        GameScreen board = Phone.playLevel(0, 1);
        // A goal of 99 keeps the level running through every settle below.
        Phone.set(board, "goalCount", 99);
        int[][] cells = bin(board).cells;
        int start = board.score;

        // Run 111 scores 100, and the 5 above it falls into column 0, giving the bottom row 5, −1,
        // −1, 2, 2.
        Phone.settle(board, ".....", ".....", ".....", "5....", "11122");
        assertEquals(start + 100, board.score);
        assertArrayEquals(new int[] {5, -1, -1, 2, 2}, cells[4]);

        // Four 2s down column 0 add 1000, moving the score from start + 100 to start + 1100.
        Phone.settle(board, ".....", "2....", "2....", "2....", "21...");
        assertEquals(start + 1100, board.score);
        assertArrayEquals(new int[] {-1, 1, -1, -1, -1}, cells[4]);

        // The 3s at (4,0), (3,1) and (2,2) form a diagonal run worth 500, counted in
        // diagonalScore.
        Phone.settle(board, ".....", ".....", "..3..", ".30..", "304..");
        assertEquals(start + 1600, board.score);
        assertEquals(500, board.diagonalScore);

        // Tile 8 between two 1s clears with them for 100 and empties the row.
        Phone.settle(board, ".....", ".....", ".....", ".....", "181..");
        assertEquals(start + 1700, board.score);
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, cells[4]);

        // Bomb 'a' (value 10 in Character.digit) removes itself and the 1 above it without
        // scoring, so only the 2 stays.
        Phone.settle(board, ".....", ".....", ".....", "...1.", "2..a.");
        assertEquals(start + 1700, board.score);
        assertArrayEquals(new int[] {2, -1, -1, -1, -1}, cells[4]);
        assertEquals(-1, cells[3][3]);
    }

    @Test
    public void rules2_paddleCatchesAnExtraLifeAndHoldsFiveTilesAtMost() {
        GameScreen board = Phone.playLevel(0, 1);
        Paddle paddle = paddle(board);
        @SuppressWarnings("unchecked")
        Vector<Object> tiles = (Vector<Object>) tiles(board);
        // Waits until no tile is below y 150, so the only tile reaching the paddle is the one
        // added next.
        Phone.waitFor("no tile near the fire", () -> {
            for (Object o : tiles.toArray()) {
                if (((Sprite) o).y > 150) {
                    return false;
                }
            }
            return true;
        });
        int lives = board.lives;
        int held = paddle.stackTop;
        // Style 9, placed at paddleX + 2 (a tile's offset over its column), gives a life instead
        // of going onto the stack.
        tiles.addElement(new Sprite(paddle.paddleX + 2, 150, 9, Sprite.MODE_IDLE));
        Phone.waitFor("the extra life", () -> board.lives == lives + 1);
        assertEquals(held, paddle.stackTop);

        // Stack indices 0 to 4 all hold tiles, so stackTop 4 means the stack is full.
        for (int i = 0; i < 5; i++) {
            paddle.stack[i] = 1;
        }
        paddle.stackTop = 4;
        Sprite sixth = new Sprite(paddle.paddleX + 2, 150, 2, Sprite.MODE_IDLE);
        tiles.addElement(sixth);
        Phone.sleep(300);
        // After 300 ms the sixth tile is still in the vector and the stack is unchanged, so a full
        // paddle does not catch it.
        assertEquals(4, paddle.stackTop);
        assertTrue(tiles.contains(sixth));
    }
}
