/*
 * Runs the game's whole front end on one background thread: each tick of run() finds the keys
 * newly pressed since the last tick, advances the current screen, repaints and then sleeps to keep
 * roughly 125 ms per frame. The static state and stateStep fields are shared by the update switch
 * in run() and the draw switch in paint(). Each screen loads its text and images on its first
 * tick, while stateStep is STEP_START, and most screens draw nothing until that has happened.
 * Leaving a screen resets stateStep so that the next screen loads its own resources. Platform key
 * events become action bits through keyToAction, and the game screen hands both updating and
 * drawing to a GameController.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Screen codes held in state; run() and paint() both switch on them, and any value that
     * matches no case does nothing in either.
     */
    private static final int STATE_SPLASH = 0;
    private static final int STATE_MAIN_MENU = 1;
    private static final int STATE_HELP = 3;
    private static final int STATE_OPTIONS = 4;
    private static final int STATE_ABOUT = 5;
    private static final int STATE_EXIT_CONFIRM = 6;
    private static final int STATE_PLAYING = 7;
    private static final int STATE_SCORES = 8;
    private static final int STATE_STARTUP = 9;
    private static final int STATE_BRAND_SPLASH = 10;
    // Marks a state whose resources have not been loaded yet
    private static final int STEP_START = -1;

    private Thread thread;
    /**
     * Loaded once in the constructor and used only by drawSoftKeys to draw the corner soft key
     * icons.
     */
    private static SpriteSheet softKeySprites;
    public static BitmapFont whiteFont;
    public static BitmapFont smallFont;
    /**
     * Starts at -1, which matches no case, so any tick that runs before start() sets STATE_STARTUP
     * only repaints and sleeps.
     */
    public static int state = -1;
    /**
     * Sub-step of the current screen: STEP_START means its resources are not loaded, and each
     * screen adds one after loading, which moves it to 0.
     */
    public static int stateStep = STEP_START;
    /**
     * Set by hideNotify and cleared by showNotify; while true the loop skips all state updates and
     * paint draws nothing.
     */
    private boolean hidden;
    private static boolean stopped = false;
    /**
     * Holds the time the previous sleep was planned to end, so the next sleep is measured from
     * there rather than from the start of the tick.
     */
    private static long lastFrameTime = System.currentTimeMillis();
    /**
     * Set every tick when the canvas width is not 240, the only width the fixed 240x320 layout is
     * drawn for.
     */
    private boolean tooNarrow = false;
    /**
     * Action bits held on the previous tick, which run() compares with keys to find new presses.
     */
    private static int prevKeys;
    /**
     * Action bits held right now; the key callbacks set and clear bits here, possibly on another
     * thread from the loop.
     */
    private static int keys;
    /**
     * Mask of the most recently released key only; each release overwrites it.
     */
    private static int releasedKeys;
    /**
     * Bits that turned on since the previous tick, recomputed once at the top of each tick so
     * every check within that tick sees the same value.
     */
    private static int pressedKeys;
    /**
     * Counts splash screen ticks, and paint uses it to blink the prompt.
     */
    private int frameCounter = 0;
    private String soundQuestion;
    private Image splashImage;
    private String splashPrompt;
    private static String hintLeft;
    static String hintRight;
    public static boolean vibrateOn;
    private static String[] menuItems;
    private String playLabel;
    private String optionsLabel;
    private String helpLabel;
    private String aboutLabel;
    private String exitLabel;
    private String scoresLabel;
    public static Image menuBackground;
    public static Image panelImage;
    public static SpriteSheet menuSprites;
    public static int[] panelRect;
    private GameController controller;
    /**
     * Static and never reset, so the menu reopens on the row that was last chosen.
     */
    private static int menuIndex = 0;
    private static String[] tabNames;
    private static String[] tabItemsA;
    private static String[] tabItemsB;
    /**
     * Help screen tab (0 to 2) and the page within tab 1; both are reset to 0 each time the help
     * screen loads.
     */
    private static int tabIndex;
    private static int itemIndex;
    private static String itemLabelB;
    private static String itemLabelA;
    private static String itemLabelC;
    private static String tab2Title;
    public static String tab1Title;
    private static String itemLabelE;
    private static String itemLabelD;
    private static String itemLabelF;
    public static String howToPlayText;
    public static String creditsText;
    public static String tab3Title;
    public static String keyLabelA;
    public static String keyLabelB;
    public static String keyLabelC;
    /**
     * Frame boxes from menuSprites, which paint reads as x, y, width and height at indices 0 to 3.
     */
    private static int[] tabSubRect;
    static int[] tabPanelRect;
    public static int[] creditsRect;
    public static int[] labelRectA;
    public static int[] labelRectB;
    public static int[] labelRectC;
    /**
     * Highlighted row on the options screen, from 0 to optionRowLabels.length - 1.
     */
    private int optionIndex;
    /**
     * 0 while browsing the options and 1 while the reset prompt is shown; the exit screen reuses
     * it, with 1 meaning its prompt is shown.
     */
    private int optionsMode;
    private String soundOnLabel;
    private String soundOffLabel;
    private String vibrateOnLabel;
    private String vibrateOffLabel;
    private String backLabel;
    private String confirmText;
    private String footerLeft;
    private String footerRight;
    private String soundValueLabel;
    private String vibrateValueLabel;
    private String[] optionRowLabels;
    private String aboutTitle;
    private String aboutBody;
    private String appVersion;
    /**
     * Vertical position of the current line in drawScrollingText, and textScrollOffset is how many
     * pixels the text has moved up so far.
     */
    private int textY = 320;
    private int textScrollOffset = 0;
    private String exitText;
    /**
     * Eight bytes read from save slots 13 to 20, split into two four-byte ints for the two best
     * scores.
     */
    private byte[] bestScoreBytes;
    private int campaignBest;
    private int survivalBest;
    private String scoreLabelB;
    private String scoreLabelA;
    private SaveManager profile;
    private Image synLogo;
    private Image fidoLogo;
    /**
     * Ticks left on the logo screen; paint chooses which logo to show from it.
     */
    private int logoTimer;
    private Image soundIcon;
    private static Player player;
    private static int playerState;
    private static int playerTrack;

    static {
        Font.getDefaultFont();
        player = null;
        playerState = -1;
        playerTrack = 0;
    }

    /**
     * Loads the soft key sprites and both bitmap fonts before anything can paint, because paint,
     * drawSoftKeys and drawButton use them statically. The remapPalette results are only printed
     * to the console. Full screen mode gives the canvas the whole display, which the fixed 240x320
     * coordinates rely on. The shared GameUtils random generator and loading images are also set
     * up here.
     */
    public GameCanvas() {
        softKeySprites = new SpriteSheet("/softkey.png", "/softKey.bin");
        softKeySprites.load();
        whiteFont = new BitmapFont("/whitefont.png", "/whitefont.bin", (byte) 5, (byte) 3, (byte) 3);
        System.out.println("LoadFont:"
                + whiteFont.remapPalette(new int[]{-3559585, -138348}, new int[]{-6649281, -16777216}));
        smallFont = new BitmapFont("/smallFont.png", "/smallFont.bin", (byte) 3, (byte) 2, (byte) -1);
        System.out.println("Load Small Font:"
                + smallFont.remapPalette(new int[]{-2}, new int[]{-16777216}));
        this.setFullScreenMode(true);
        GameUtils.random = new Random();
        GameUtils.loadingImage = BitmapFont.loadImage("/fidoload.png");
        GameUtils.loadingBar = BitmapFont.loadImage("/loadingbar.png");
    }

    /**
     * Starts the loop thread and selects the startup screen, which asks whether sound should be
     * on.
     */
    public final void start() {
        this.thread = new Thread(this);
        this.thread.start();
        stopped = false;
        state = STATE_STARTUP;

    }

    /**
     * Only raises the flag; the loop exits when it next checks it, which can be after a sleep of
     * up to 125 ms, because the thread is not interrupted.
     */
    public final void stop() {
        stopped = true;
        this.thread = null;
    }

    /**
     * On return to the game screen the controller restores its saved state; on any other screen
     * paused sounds resume. Clearing hidden lets the loop update again.
     */
    public final void showNotify() {
        if (state == STATE_PLAYING) {
            GameController.restoreState();
        } else {
            SoundPlayer.resumeSounds();
        }

        this.hidden = false;
    }

    /**
     * hidden is set before anything else so that the loop stops updating at once; the game screen
     * saves controller state, other screens pause their sounds.
     */
    public final void hideNotify() {
        this.hidden = true;
        if (state == STATE_PLAYING) {
            GameController.saveState();
        } else {
            SoundPlayer.pauseSounds();
        }

    }

    public final void run() {
        while (!stopped) {
            // A bit counts as pressed only if it is held now and was not held last tick, e.g.
            // prevKeys 8 and keys 24 give 16. A key pressed and released between two ticks is
            // never seen.
            pressedKeys = ~prevKeys & keys;
            prevKeys = keys;
            // While hidden or at the wrong width, the loop only repaints (paint then shows the
            // rotate message or nothing), checks the width again and sleeps, so no screen
            // advances.
            if (this.hidden || tooNarrow) {
                repaint();
                serviceRepaints();

                if (this.getWidth() != 240) {
                    this.tooNarrow = true;
                } else {
                    this.tooNarrow = false;
                }

                try {
                    long now = System.currentTimeMillis();
                    // Pacing: sleep for what is left of 125 ms since the planned end of the last
                    // sleep, but never less than 10 ms. With lastFrameTime 1000 and now 1040 it
                    // sleeps 85 ms and records 1125; with now 1200 the sum is -75, so it sleeps 10
                    // ms and records 1210.
                    long sleepTime = 125L - (now - lastFrameTime);
                    if (sleepTime < 10L) {
                        sleepTime = 10L;
                    }
                    lastFrameTime = now + sleepTime;

                    Thread.sleep(sleepTime);
                } catch (Exception ignored) {
                }
                continue;
            }

            switch (state) {
                case STATE_SPLASH:
                    // Like the other screens, it loads the text table, copies out the strings it
                    // needs and then drops GameUtils.textData so the table does not stay in
                    // memory.
                    if (stateStep == STEP_START) {
                        this.splashImage = BitmapFont.loadImage("/splash.png");
                        panelImage = BitmapFont.loadImage("/000000_Menu_70pc.png");
                        GameUtils.loadText("/STR_ID.bin");
                        this.splashPrompt = GameUtils.getString(3);
                        GameUtils.textData = null;
                        ++stateStep;
                    }

                    // Mask 16 is the fire key (code -5, keypad 5 or G/g); the splash image and
                    // prompt are released before the menu loads its own resources.
                    if (isKeyPressed(16)) {
                        stateStep = STEP_START;
                        this.splashPrompt = null;
                        this.splashImage = null;
                        state = STATE_MAIN_MENU;
                    }

                    // paint shows the prompt while frameCounter % 12 < 6, so it is on for 6 ticks
                    // and off for 6, about 1.5 seconds a cycle at 125 ms per tick.
                    ++this.frameCounter;
                    break;
                case STATE_MAIN_MENU:
                    // Frame 0 of the menu sheet gives panelRect, the area drawMenuBackground tiles
                    // with panelImage. The menu sprites, background and panel stay loaded after
                    // the menu closes, because the help, options, about, scores and exit screens
                    // draw with them.
                    if (stateStep == STEP_START) {
                        GameUtils.loadText("/STR_ID.bin");
                        this.playLabel = GameUtils.getString(12);
                        this.optionsLabel = GameUtils.getString(35);
                        this.helpLabel = GameUtils.getString(13);
                        this.scoresLabel = GameUtils.getString(44);
                        this.aboutLabel = GameUtils.getString(16);
                        this.exitLabel = GameUtils.getString(17);
                        GameUtils.textData = null;
                        menuItems = new String[]{this.playLabel, this.optionsLabel, this.helpLabel, this.scoresLabel, this.aboutLabel, this.exitLabel};
                        menuBackground = BitmapFont.loadImage("/menubg.png");
                        menuSprites = new SpriteSheet("/menu.png", "/menu.bin");
                        menuSprites.load();
                        panelImage = BitmapFont.loadImage("/000000_Menu_70pc.png");
                        panelRect = menuSprites.getFrameBox(0);
                        ++stateStep;
                        SoundPlayer.playSound(0, -1);
                    }

                    // Adding the length before subtracting keeps the remainder positive, so with
                    // six items, moving up from row 0 gives (0 + 6 - 1) % 6 = 5.
                    if (isKeyPressed(4)) {
                        menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
                    } else if (isKeyPressed(8)) {
                        menuIndex = (menuIndex + 1) % menuItems.length;
                    } else if (isKeyPressed(32) || isKeyPressed(16)) {
                        // The match is by identity (==) against the label fields, so menuItems
                        // must be built from those very String objects. Each branch picks the next
                        // screen; play and exit also stop the menu music first.
                        if (menuItems[menuIndex] == this.playLabel) {
                            SoundPlayer.stopSound(0);
                            state = STATE_PLAYING;
                            this.controller = new GameController();
                        } else if (menuItems[menuIndex] == this.helpLabel) {
                            state = STATE_HELP;
                        } else if (menuItems[menuIndex] == this.optionsLabel) {
                            state = STATE_OPTIONS;
                        } else if (menuItems[menuIndex] == this.aboutLabel) {
                            state = STATE_ABOUT;
                        } else if (menuItems[menuIndex] == this.scoresLabel) {
                            state = STATE_SCORES;
                        } else if (menuItems[menuIndex] == this.exitLabel) {
                            SoundPlayer.stopSound(0);
                            state = STATE_EXIT_CONFIRM;
                        }
                    }

                    // Any choice that leaves the menu drops the labels and resets stateStep, so
                    // the next screen loads on its first tick and the menu reloads when it
                    // returns.
                    if (state != STATE_MAIN_MENU) {
                        this.playLabel = null;
                        this.optionsLabel = null;
                        this.helpLabel = null;
                        this.aboutLabel = null;
                        this.exitLabel = null;
                        menuItems = null;
                        stateStep = STEP_START;
                    }
                    break;
                case STATE_PLAYING:
                    // update() returning false ends the game; state and the controller are changed
                    // together, so paint never renders a null controller.
                    if (!this.controller.update()) {
                        this.controller = null;
                        stateStep = STEP_START;
                        state = STATE_MAIN_MENU;
                    }
                    break;
                case STATE_HELP:
                    // The frame boxes come from menuSprites, which exists only because the main
                    // menu loaded it, and help is reached only from there. tabItemsA and tabItemsB
                    // pair each page title with its text by itemIndex, so both arrays must keep
                    // the same length.
                    if (stateStep == STEP_START) {
                        tabIndex = 0;
                        itemIndex = 0;
                        GameUtils.loadText("/STR_ID.bin");
                        tab1Title = GameUtils.getString(33);
                        tab2Title = GameUtils.getString(36);
                        tab3Title = GameUtils.getString(83);
                        itemLabelB = GameUtils.getString(38);
                        itemLabelA = GameUtils.getString(37);
                        itemLabelC = GameUtils.getString(39);
                        howToPlayText = GameUtils.getString(42);
                        itemLabelE = GameUtils.getString(40);
                        itemLabelD = GameUtils.getString(43);
                        itemLabelF = GameUtils.getString(41);
                        creditsText = GameUtils.getString(84);
                        keyLabelA = GameUtils.getString(80);
                        keyLabelB = GameUtils.getString(81);
                        keyLabelC = GameUtils.getString(82);
                        GameUtils.textData = null;
                        tabSubRect = menuSprites.getFrameBox(3);
                        tabPanelRect = menuSprites.getFrameBox(2);
                        creditsRect = menuSprites.getFrameBox(21);
                        labelRectA = menuSprites.getFrameBox(18);
                        labelRectB = menuSprites.getFrameBox(19);
                        labelRectC = menuSprites.getFrameBox(20);
                        tabNames = new String[]{tab1Title, tab2Title, tab3Title};
                        tabItemsA = new String[]{itemLabelA, itemLabelB, itemLabelC};
                        tabItemsB = new String[]{itemLabelD, itemLabelE, itemLabelF};
                        ++stateStep;
                    }

                    // Up and down (masks 4 and 8, keypad 2 and 8) turn pages only on tab 1; left
                    // and right (masks 1 and 2, keypad 4 and 6) change tab with wrap, e.g. left
                    // from tab 0 gives (0 + 3 - 1) % 3 = 2.
                    if (isKeyPressed(4)) {
                        if (tabIndex == 1) {
                            itemIndex = (itemIndex + tabItemsA.length - 1) % tabItemsA.length;
                        }
                    } else if (isKeyPressed(8)) {
                        if (tabIndex == 1) {
                            itemIndex = (itemIndex + 1) % tabItemsA.length;
                        }
                    } else if (isKeyPressed(1)) {
                        tabIndex = (tabIndex + tabNames.length - 1) % tabNames.length;
                    } else if (isKeyPressed(2)) {
                        tabIndex = (tabIndex + 1) % tabNames.length;
                    } else if (isKeyPressed(64)) {
                        stateStep = STEP_START;
                        itemLabelB = null;
                        itemLabelA = null;
                        itemLabelC = null;
                        tab2Title = null;
                        tab1Title = null;
                        itemLabelE = null;
                        itemLabelD = null;
                        itemLabelF = null;
                        howToPlayText = null;
                        tab3Title = null;
                        keyLabelA = null;
                        keyLabelB = null;
                        keyLabelC = null;
                        labelRectA = null;
                        labelRectB = null;
                        labelRectC = null;
                        state = STATE_MAIN_MENU;
                    }
                    break;
                case STATE_OPTIONS:
                    // The sound row reads on only when the volume is exactly 100, and every other
                    // volume reads off. Each row label is the same String object as its value
                    // field, which the identity checks further down rely on.
                    if (stateStep == STEP_START) {
                        this.optionIndex = 0;
                        this.optionsMode = 0;
                        this.profile = new SaveManager();
                        GameUtils.loadText("/STR_ID.bin");
                        this.soundOnLabel = GameUtils.getString(47);
                        this.soundOffLabel = GameUtils.getString(48);
                        this.vibrateOnLabel = GameUtils.getString(49);
                        this.vibrateOffLabel = GameUtils.getString(50);
                        this.backLabel = GameUtils.getString(51);
                        this.confirmText = GameUtils.getString(52);
                        this.footerLeft = GameUtils.getString(1);
                        this.footerRight = GameUtils.getString(2);
                        GameUtils.textData = null;
                        if (SoundPlayer.getVolume() == 100) {
                            this.soundValueLabel = this.soundOnLabel;
                        } else {
                            this.soundValueLabel = this.soundOffLabel;
                        }

                        if (vibrateOn) {
                            this.vibrateValueLabel = this.vibrateOnLabel;
                        } else {
                            this.vibrateValueLabel = this.vibrateOffLabel;
                        }

                        this.optionRowLabels = new String[]{this.soundValueLabel, this.vibrateValueLabel, this.backLabel};
                        ++stateStep;
                    }

                    // Back first closes the reset prompt if it is open; only a second back returns
                    // to the menu.
                    if (isKeyPressed(64)) {
                        if (this.optionsMode == 1) {
                            this.optionsMode = 0;
                        } else {
                            stateStep = STEP_START;
                            state = STATE_MAIN_MENU;
                        }
                    } else if (this.optionsMode == 0 && isKeyPressed(4)) {
                        --this.optionIndex;
                        if (this.optionIndex < 0) {
                            this.optionIndex = this.optionRowLabels.length - 1;
                        }
                    } else if (this.optionsMode == 0 && isKeyPressed(8)) {
                        ++this.optionIndex;
                        if (this.optionIndex > this.optionRowLabels.length - 1) {
                            this.optionIndex = 0;
                        }
                    } else if (isKeyPressed(32) || isKeyPressed(16)) {
                        // Confirming loads the stored slots before zeroing slots 13 to 20, the
                        // same eight bytes the scores screen reads as the two best scores, and
                        // then saves and closes.
                        if (this.optionsMode == 1) {
                            this.profile.open();
                            this.profile.load();
                            SaveManager.setSlot((byte) 13, (byte) 0);
                            SaveManager.setSlot((byte) 14, (byte) 0);
                            SaveManager.setSlot((byte) 15, (byte) 0);
                            SaveManager.setSlot((byte) 16, (byte) 0);
                            SaveManager.setSlot((byte) 17, (byte) 0);
                            SaveManager.setSlot((byte) 18, (byte) 0);
                            SaveManager.setSlot((byte) 19, (byte) 0);
                            SaveManager.setSlot((byte) 20, (byte) 0);
                            this.profile.save();
                            this.profile.close();
                            this.optionsMode = 0;
                        } else if (this.optionRowLabels[this.optionIndex] == this.soundValueLabel) {
                            if (SoundPlayer.getVolume() == 0) {
                                SoundPlayer.setVolume(100);
                                this.soundValueLabel = this.soundOnLabel;
                            } else {
                                SoundPlayer.setVolume(0);
                                this.soundValueLabel = this.soundOffLabel;
                            }

                            this.optionRowLabels[this.optionIndex] = this.soundValueLabel;
                        } else if (this.optionRowLabels[this.optionIndex] == this.vibrateValueLabel) {
                            // Turning vibration on vibrates once at once as feedback; turning it
                            // off only changes the flag and label.
                            if (!vibrateOn) {
                                vibrateOn = true;
                                this.vibrateValueLabel = this.vibrateOnLabel;
                                vibrate(100);
                            } else {
                                vibrateOn = false;
                                this.vibrateValueLabel = this.vibrateOffLabel;
                            }

                            this.optionRowLabels[this.optionIndex] = this.vibrateValueLabel;
                        } else if (this.optionRowLabels[this.optionIndex] == this.backLabel && this.optionsMode == 0) {
                            this.optionsMode = 1;
                        }
                    }
                    break;
                case STATE_ABOUT:
                    // loadAboutInfo moves stateStep on by itself.
                    if (stateStep == STEP_START) {
                        this.loadAboutInfo();
                    }

                    // The scroll position is reset on leaving, so the next visit starts the text
                    // again from the bottom.
                    if (isKeyPressed(64)) {
                        stateStep = STEP_START;
                        this.aboutTitle = null;
                        this.aboutBody = null;
                        this.appVersion = null;
                        this.textY = 320;
                        this.textScrollOffset = 0;
                        state = STATE_MAIN_MENU;
                    }
                    break;
                case STATE_SCORES:
                    // Slot numbers are i + 1 + 12, so bytes 0 to 7 come from slots 13 to 20. Bytes
                    // 0 to 3 form campaignBest and 4 to 7 form survivalBest, in the byte order
                    // bytesToInt defines.
                    if (stateStep == STEP_START) {
                        this.profile = new SaveManager();
                        this.profile.open();
                        this.profile.load();
                        this.bestScoreBytes = new byte[8];

                        for (int i = 0; i < this.bestScoreBytes.length; ++i) {
                            this.bestScoreBytes[i] = SaveManager.getSlot((byte) (i + 1 + 12));
                        }

                        this.campaignBest = SaveManager.bytesToInt(this.bestScoreBytes[0], this.bestScoreBytes[1], this.bestScoreBytes[2], this.bestScoreBytes[3]);
                        this.survivalBest = SaveManager.bytesToInt(this.bestScoreBytes[4], this.bestScoreBytes[5], this.bestScoreBytes[6], this.bestScoreBytes[7]);
                        this.profile.close();
                        GameUtils.loadText("/STR_ID.bin");
                        this.scoreLabelA = GameUtils.getString(46);
                        this.scoreLabelB = GameUtils.getString(45);
                        this.scoresLabel = GameUtils.getString(44);
                        GameUtils.textData = null;
                        ++stateStep;
                    }

                    if (isKeyPressed(64)) {
                        stateStep = STEP_START;
                        this.scoreLabelA = null;
                        this.scoreLabelB = null;
                        state = STATE_MAIN_MENU;
                    }
                    break;
                case STATE_EXIT_CONFIRM:
                    // optionsMode is forced to 1 so paint shows the question; the footer labels
                    // decide which soft key icons drawSoftKeys shows.
                    if (stateStep == STEP_START) {
                        GameUtils.loadText("/STR_ID.bin");
                        this.exitText = GameUtils.getString(52);
                        this.footerLeft = GameUtils.getString(1);
                        this.footerRight = GameUtils.getString(2);
                        GameUtils.textData = null;
                        this.optionsMode = 1;
                        ++stateStep;
                    }

                    // The left soft key (mask 32) confirms and destroys the application.
                    if (isKeyPressed(32) && this.optionsMode == 1) {
                        this.clearEndMessage();
                        SYN_KLAX.instance.destroyApp(true);
                    }

                    if (isKeyPressed(64)) {
                        this.optionsMode = 0;
                        this.clearEndMessage();
                        state = STATE_MAIN_MENU;
                    }
                    break;
                case STATE_STARTUP:
                    // hintLeft and hintRight are static and are loaded only here, yet the menu,
                    // help, options, scores and about screens later pass them to drawSoftKeys, so
                    // this screen must come first.
                    if (stateStep == STEP_START) {
                        GameUtils.loadText("/STR_ID.bin");
                        this.soundQuestion = GameUtils.getString(5);
                        this.footerLeft = GameUtils.getString(1);
                        this.footerRight = GameUtils.getString(2);
                        hintLeft = GameUtils.getString(18);
                        hintRight = GameUtils.getString(19);
                        GameUtils.textData = null;
                        this.soundIcon = BitmapFont.loadImage("/sound_Icon.png");
                        ++stateStep;
                    }

                    // The left soft key starts the intro music at volume 100 and the right one at
                    // volume 0; both go on to the logo screen.
                    if (isKeyPressed(32)) {
                        SoundPlayer.initSounds(new String[]{"/intro.mid"}, 100);
                        this.clearIntroAssets();
                        state = STATE_BRAND_SPLASH;
                    } else if (isKeyPressed(64)) {
                        SoundPlayer.initSounds(new String[]{"/intro.mid"}, 0);
                        this.clearIntroAssets();
                        state = STATE_BRAND_SPLASH;
                    }
                    break;
                case STATE_BRAND_SPLASH:
                    // The timer starts at 64 and is decremented on the same tick it is set, so it
                    // drops below zero on the 65th tick, about 8 seconds, before the splash screen
                    // loads.
                    if (stateStep == STEP_START) {
                        this.synLogo = BitmapFont.loadImage("/synLogo.png");
                        this.fidoLogo = BitmapFont.loadImage("/FidoLogo.png");
                        this.logoTimer = 64;
                        ++stateStep;
                    }

                    --this.logoTimer;
                    if (this.logoTimer < 0) {
                        this.synLogo = null;
                        this.fidoLogo = null;
                        stateStep = STEP_START;
                        state = STATE_SPLASH;
                    }
            }

            // serviceRepaints blocks until paint has finished, so updating and drawing never
            // overlap within a tick.
            repaint();
            serviceRepaints();

            if (this.getWidth() != 240) {
                this.tooNarrow = true;
            } else {
                this.tooNarrow = false;
            }

            try {
                long now = System.currentTimeMillis();
                long sleepTime = 125L - (now - lastFrameTime);
                if (sleepTime < 10L) {
                    sleepTime = 10L;
                }
                lastFrameTime = now + sleepTime;

                Thread.sleep(sleepTime);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Unmapped keys give 0, which leaves keys unchanged.
     */
    public final void keyPressed(int keyCode) {
        keys |= keyToAction(keyCode);
    }

    /**
     * Repeats only keep the bit set; since pressedKeys records only bits that turn on, holding a
     * key never produces a second press.
     */
    public final void keyRepeated(int keyCode) {
        keys |= keyToAction(keyCode);
    }

    /**
     * Stores the released key's bits, replacing any earlier release, and clears them from the held
     * set.
     */
    public final void keyReleased(int keyCode) {
        releasedKeys = keyToAction(keyCode);
        keys &= ~keyToAction(keyCode);
    }

    /**
     * Maps a key code to one action bit: masks 4 and 8 move up and down the menus, 1 and 2 change
     * help tabs, 16 is fire, and 32 and 64 are the left and right soft keys. Keypad 1, 3, 7, 9, 0,
     * * and # get the bits 128 to 8192, and letter keys (either case) repeat the keypad mapping,
     * so T and B give 4 and 8, F and H give 1 and 2, and G gives 16. Unknown codes return 0.
     */
    private static int keyToAction(int keyCode) {
        int action;
        switch (keyCode) {
            case -7:
                action = 64;
                break;
            case -6:
                action = 32;
                break;
            case -5:
            case 53:
                action = 16;
                break;
            case -4:
            case 54:
                action = 2;
                break;
            case -3:
            case 52:
                action = 1;
                break;
            case -2:
            case 56:
                action = 8;
                break;
            case -1:
            case 50:
                action = 4;
                break;
            case '#':
                action = 8192;
                break;
            case '*':
                action = 4096;
                break;
            case 48:
                action = 2048;
                break;
            case 49:
                action = 128;
                break;
            case 51:
                action = 256;
                break;
            case 55:
                action = 512;
                break;
            case 57:
                action = 1024;
                break;
            case 66:
            case 98:
                action = 8;
                break;
            case 70:
            case 102:
                action = 1;
                break;
            case 71:
            case 103:
                action = 16;
                break;
            case 72:
            case 104:
                action = 2;
                break;
            case 77:
            case 109:
                action = 2048;
                break;
            case 78:
            case 110:
                action = 1024;
                break;
            case 82:
            case 114:
                action = 128;
                break;
            case 84:
            case 116:
                action = 4;
                break;
            case 86:
            case 118:
                action = 512;
                break;
            case 89:
            case 121:
                action = 256;
                break;
            default:
                action = 0;
        }

        // Fallback for unmapped codes, using the platform key name: a name with SOFT and 1 or L
        // gives 32, one with 2 or R gives 64. The second test runs after the first, so a name that
        // matches both ends as 64.
        if (action == 0 && SYN_KLAX.screen.getKeyName(keyCode).toUpperCase().indexOf("SOFT") >= 0) {
            if (SYN_KLAX.screen.getKeyName(keyCode).toUpperCase().indexOf("1") >= 0) {
                action = 32;
            } else if (SYN_KLAX.screen.getKeyName(keyCode).toUpperCase().indexOf("L") >= 0) {
                action = 32;
            }

            if (SYN_KLAX.screen.getKeyName(keyCode).toUpperCase().indexOf("2") >= 0) {
                action = 64;
            } else if (SYN_KLAX.screen.getKeyName(keyCode).toUpperCase().indexOf("R") >= 0) {
                action = 64;
            }
        }

        return action;
    }

    /**
     * Needs every bit of the mask to be newly pressed this tick, so a mask of several bits works
     * as a chord.
     */
    public static boolean isKeyPressed(int mask) {
        if ((pressedKeys & mask) == mask) {
            return true;
        }
        return false;
    }

    public static boolean isDownHeld() {
        if ((keys & 8) == 8) {
            return true;
        }

        return false;
    }

    /**
     * Reports a down release once and then clears releasedKeys; a release of any other key
     * overwrites the value anyway.
     */
    public static boolean wasDownReleased() {
        if ((releasedKeys & 8) == 8) {
            releasedKeys = 0;
            return true;
        }

        return false;
    }

    /**
     * Drops both new presses and held bits; prevKeys is kept, so the next tick's pressedKeys is
     * worked out against it.
     */
    public static void clearInput() {
        pressedKeys = 0;
        keys = 0;
    }

    public static void clearHeld() {
        keys = 0;
    }

    /**
     * Most screens draw only once stateStep is no longer STEP_START, which keeps paint away from
     * images and labels that are not loaded yet. The rotate message is drawn at x 160 because the
     * width is not 240 in that case.
     */
    public final void paint(Graphics g) {
        if (!this.hidden) {
            if (this.tooNarrow) {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                whiteFont.selectFrame(0);
                whiteFont.drawText(g, "Please rotate phone", 160, 30, 3);
            } else {
                switch (state) {
                    case STATE_SPLASH:
                        if (stateStep != STEP_START) {
                            g.drawImage(this.splashImage, 120, 160, 3);
                            whiteFont.selectFrame(0);
                            // Blinks the prompt using the tick count from run().
                            if (this.frameCounter % 12 < 6) {
                                drawButton(g, this.splashPrompt, panelImage);
                            }
                        }
                        break;
                    case STATE_PLAYING:
                        this.controller.render(g);
                        break;
                    case STATE_MAIN_MENU:
                        if (stateStep != STEP_START) {
                            drawMenuBackground(g);
                            whiteFont.selectFrame(0);

                            // Row i sits at y = 80 + i times the height of menu frame 1; for a 30
                            // pixel frame, row 2 starts at 140 with its text at 148. The selected
                            // row gets the highlight frame behind it and font frame 1.
                            for (int i = 0; i < menuItems.length; ++i) {
                                whiteFont.selectFrame(0);
                                if (i == menuIndex) {
                                    menuSprites.drawFrame(g, 1, 120, 80 + i * menuSprites.getHeight(1));
                                    whiteFont.selectFrame(1);
                                }

                                whiteFont.drawText(g, menuItems[i], 120, 80 + 8 + i * menuSprites.getHeight(1), 17);
                            }

                            drawSoftKeys(g, hintLeft, "");
                        }
                        break;
                    case STATE_HELP:
                        if (stateStep != STEP_START) {
                            drawMenuBackground(g);
                            menuSprites.drawFrame(g, 2, 0, 0);
                            whiteFont.selectFrame(1);
                            // The tab title is centred vertically in the box of menu frame 2.
                            whiteFont.drawText(g, tabNames[tabIndex], 120, menuSprites.getMinY(2) + (menuSprites.getHeight(2) >> 1), 3);
                            // Tab 0 shows the wrapped how-to-play text, tab 2 shows the three key
                            // labels beside frames 18 to 20 and the credits, and tab 1 shows the
                            // current page, using frame 3 + itemIndex (frames 3 to 5), with the
                            // title drawn again on top of it.
                            if (tabIndex == 0) {
                                smallFont.selectFrame(0);
                                smallFont.drawWrapped(g, howToPlayText, 120, tabPanelRect[1] + (tabPanelRect[3] >> 1), 3, tabPanelRect[2]);
                            } else if (tabIndex == 2) {
                                smallFont.selectFrame(0);
                                menuSprites.drawFrame(g, 18, 0, 0);
                                smallFont.drawWrapped(g, keyLabelA, labelRectA[0], labelRectA[1], 0, labelRectA[2]);
                                menuSprites.drawFrame(g, 19, 0, 0);
                                smallFont.drawWrapped(g, keyLabelB, labelRectB[0], labelRectB[1], 0, labelRectB[2]);
                                menuSprites.drawFrame(g, 20, 0, 0);
                                smallFont.drawWrapped(g, keyLabelC, labelRectC[0], labelRectC[1], 0, labelRectC[2]);
                                smallFont.drawWrapped(g, creditsText, creditsRect[0] + (creditsRect[2] >> 1), creditsRect[1] + (creditsRect[3] >> 1), 3, creditsRect[2]);
                            } else {
                                whiteFont.selectFrame(0);
                                whiteFont.drawText(g, tabItemsA[itemIndex], 120, 8 + 142, 3);
                                smallFont.selectFrame(0);
                                smallFont.drawWrapped(g, tabItemsB[itemIndex], tabSubRect[0] + (tabSubRect[2] >> 1), tabSubRect[1] + (tabSubRect[3] >> 1), 3, tabSubRect[2]);
                                menuSprites.drawFrame(g, 3 + itemIndex, 0, 0);
                                whiteFont.selectFrame(1);
                                whiteFont.drawText(g, tabNames[tabIndex], 120, menuSprites.getMinY(2) + (menuSprites.getHeight(2) >> 1), 3);
                                menuSprites.drawFrame(g, 10, 0, 0);
                            }

                            menuSprites.drawFrame(g, 11, 0, 0);
                            menuSprites.drawFrame(g, 12, 0, 0);
                            drawSoftKeys(g, "", hintRight);
                        }
                        break;
                    case STATE_OPTIONS:
                        if (stateStep != STEP_START) {
                            drawMenuBackground(g);
                            whiteFont.selectFrame(1);

                            // Rows start at y 116, with each label centred in its row height.
                            for (int i = 0; i < this.optionRowLabels.length; ++i) {
                                whiteFont.selectFrame(0);
                                if (i == this.optionIndex) {
                                    menuSprites.drawFrame(g, 1, 120, 116 + i * menuSprites.getHeight(1));
                                    whiteFont.selectFrame(1);
                                }

                                whiteFont.drawText(g, this.optionRowLabels[i], 120, 116 + (menuSprites.getHeight(1) >> 1) + i * menuSprites.getHeight(1), 3);
                            }

                            // The prompt is a white 206x43 box with a black outline, and the
                            // confirm text is wrapped to the box width.
                            if (this.optionsMode == 1) {
                                g.setColor(0);
                                g.drawRect(17, 220, 207, 44);
                                g.setColor(255, 255, 255);
                                g.fillRect(18, 221, 206, 43);
                                whiteFont.selectFrame(1);
                                whiteFont.drawWrapped(g, this.confirmText, 121, 242, 3, 206);
                                drawSoftKeys(g, this.footerLeft, this.footerRight);
                            } else {
                                drawSoftKeys(g, hintLeft, hintRight);
                            }
                        }
                        break;
                    case STATE_ABOUT:
                        if (stateStep != STEP_START) {
                            drawMenuBackground(g);
                            // Builds the markup drawScrollingText reads: a heading with the title,
                            // a line break, then the version followed directly by the body.
                            this.drawScrollingText(g, "\\h" + this.aboutTitle + "\\n" + this.appVersion + this.aboutBody);
                        }
                        break;
                    case STATE_SCORES:
                        if (stateStep != STEP_START) {
                            drawMenuBackground(g);
                            menuSprites.drawFrame(g, 2, 0, 0);
                            whiteFont.selectFrame(1);
                            whiteFont.drawText(g, this.scoresLabel, 120, menuSprites.getMinY(2) + (menuSprites.getHeight(2) >> 1), 3);
                            whiteFont.selectFrame(0);
                            whiteFont.drawText(g, this.scoreLabelA + " : " + this.campaignBest, 120, 180, 3);
                            // The second score line sits two glyph heights below the first.
                            whiteFont.drawText(g, this.scoreLabelB + " : " + this.survivalBest, 120, 180 + 2 * whiteFont.getGlyphHeight(), 3);
                            drawSoftKeys(g, "", hintRight);
                        }
                        break;
                    case STATE_EXIT_CONFIRM:
                        if (stateStep != STEP_START) {
                            drawMenuBackground(g);
                            if (this.optionsMode == 1) {
                                whiteFont.selectFrame(0);
                                whiteFont.drawText(g, this.exitText, 120, 160, 3);
                                drawSoftKeys(g, this.footerLeft, this.footerRight);
                            }
                        }
                        break;
                    case STATE_STARTUP:
                        if (stateStep != STEP_START) {
                            g.setColor(255, 255, 255);
                            g.fillRect(0, 0, 240, 320);
                            whiteFont.selectFrame(1);
                            g.setColor(240, 223, 133);
                            // A band two glyph heights tall is centred on y 160, behind the
                            // question.
                            g.fillRect(0, 160 - whiteFont.getGlyphHeight(), 240, 2 * whiteFont.getGlyphHeight());
                            g.drawImage(this.soundIcon, 120, 10, 17);
                            whiteFont.drawText(g, this.soundQuestion, 120, 160, 3);
                            drawSoftKeys(g, this.footerLeft, this.footerRight);
                        }
                        break;
                    case STATE_BRAND_SPLASH:
                        if (stateStep != STEP_START) {
                            g.setColor(245, 255, 255);
                            g.fillRect(0, 0, 240, 320);
                            // fidoLogo shows while the timer is 32 or more and synLogo for the
                            // last ticks; both are centred at (120, 160) using HCENTER | VCENTER
                            // (3).
                            if (this.logoTimer < 32) {
                                g.drawImage(this.synLogo, 120, 160, 3);
                            } else {
                                g.drawImage(this.fidoLogo, 120, 160, 3);
                            }
                        }
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Needs panelRect, panelImage and menuBackground from the main menu, so it works only after
     * the menu has loaded once.
     */
    public static void drawMenuBackground(Graphics g) {
        g.drawImage(menuBackground, 120, 160, 3);
        GameUtils.fillTiled(g, panelRect, panelImage);
    }

    /**
     * Picks icons by comparing the labels, ignoring case, with fixed English words, so a label in
     * any other wording gets no icon. The left side checks YES or SELECT, then NEXT, and only then
     * a right label of PAUSE; the right side checks NO, then BACK. Neither argument may be null,
     * which is why callers pass "" for an empty side.
     */
    public static void drawSoftKeys(Graphics g, String left, String right) {
        if (!left.toUpperCase().equals("YES") && !left.toUpperCase().equals("SELECT")) {
            if (left.toUpperCase().equals("NEXT")) {
                softKeySprites.drawFrame(g, 2, 0, 320);
            } else if (right.toUpperCase().equals("PAUSE")) {
                softKeySprites.drawFrame(g, 0, 240, 320);
            }
        } else {
            softKeySprites.drawFrame(g, 3, 0, 320);
        }

        if (right.toUpperCase().equals("NO")) {
            softKeySprites.drawFrame(g, 4, 240, 320);
        } else if (right.toUpperCase().equals("BACK")) {
            softKeySprites.drawFrame(g, 1, 240, 320);
        }

    }

    public static void drawButton(Graphics g, String text, Image buttonImage) {
        // The box is the text width plus 2 wide and the glyph height plus 3 tall, centred near
        // (120, 300). For text 60 wide and glyphs 10 tall it spans x 88 to 150 and y 295 to 308.
        int[] buttonRect = new int[]{120 - (whiteFont.measureWidth(text) >> 1) - 2, 300 - (whiteFont.getGlyphHeight() >> 1), 2 + whiteFont.measureWidth(text), 3 + whiteFont.getGlyphHeight()};
        GameUtils.fillTiled(g, buttonRect, buttonImage);
        whiteFont.selectFrame(0);
        whiteFont.drawText(g, text, 120, 300, 3);
    }

    /**
     * Called on the first tick of the about screen; moving stateStep on here is what lets paint
     * start drawing it.
     */
    private void loadAboutInfo() {
        GameUtils.loadText("/STR_ID.bin");
        this.aboutTitle = GameUtils.getString(0);
        this.aboutBody = GameUtils.getString(27);
        GameUtils.textData = null;

        try {
            // If reading the MIDlet-Version property throws, "100" is used as the version instead.
            this.appVersion = SYN_KLAX.instance.getAppProperty("MIDlet-Version");
        } catch (Exception ignored) {
            this.appVersion = "100";
        }

        this.textY = 320;
        ++stateStep;
    }

    // Scrolls text upwards; "\h" starts a heading line, "\n" moves down one line
    private void drawScrollingText(Graphics graphics, String message) {
        drawSoftKeys(graphics, "", hintRight);
        // Text is clipped to the band from y 100 to 260. Each call starts the first line at 240
        // minus the offset, so the whole block moves up one pixel a frame.
        graphics.setClip(0, 100, 240, 160);
        this.textY = 240 - this.textScrollOffset;
        int tokenLen = 0;
        int isEscaped = 0;
        int i = 0;

        // At the end of the message the offset grows by one; once the last line's y is above the
        // clip top at 100, the offset goes back to 0 and the text restarts from y 240. The
        // full-screen clip is then restored for later drawing.
        while (true) {
            if (i >= message.length()) {
                ++this.textScrollOffset;
                if (this.textY < 100) {
                    this.textScrollOffset = 0;
                }

                graphics.setClip(0, 0, 240, 320);
                return;
            }

            smallFont.selectFrame(0);
            String token = "";
            char current = message.charAt(i);

            // tokenLen counts a backslash and a following n, and isEscaped counts a backslash and
            // a following h. When either count reaches 2 the escape is complete: a line break adds
            // one glyph height to textY, and a heading skips the h and draws the text after it.
            if (current == '\\') {
                ++tokenLen;
                ++isEscaped;
            } else {
                if (current == 'n') {
                    ++tokenLen;
                } else if (current == 'h') {
                    ++isEscaped;
                }

                if (tokenLen == 2) {
                    tokenLen = 0;
                    isEscaped = 0;
                    this.textY += whiteFont.getGlyphHeight();
                } else {
                    if (isEscaped == 2) {
                        tokenLen = 0;
                        isEscaped = 0;
                        whiteFont.selectFrame(0);
                        ++i;
                    }

                    // Collects characters from i up to the next backslash or the end and draws
                    // them centred at textY; i is stepped back one so the outer increment lands on
                    // that backslash.
                    while (true) {
                        if (i >= message.length() || message.charAt(i) == '\\') {
                            whiteFont.drawText(graphics, token, 120, this.textY, 17);
                            --i;
                            break;
                        }

                        token = token + message.charAt(i);
                        ++i;
                    }
                }
            }

            ++i;
        }
    }

    /**
     * Used both when quitting and when going back, so the next screen finds stateStep at
     * STEP_START.
     */
    private void clearEndMessage() {
        this.exitText = null;
        stateStep = STEP_START;
    }

    /**
     * Drops the startup screen's question, footers and icon, and resets stateStep for the logo
     * screen.
     */
    private void clearIntroAssets() {
        this.soundQuestion = null;
        this.footerLeft = null;
        this.footerRight = null;
        this.soundIcon = null;
        stateStep = STEP_START;
    }

    public static void clearPlayer() {
        player = null;
    }

    /**
     * Logs a line and asks the display to vibrate for 100 ms; it does not check vibrateOn, so
     * callers decide whether it should run.
     */
    public static void vibrate(int millies) {
        System.out.println("Vibrating................");
        SYN_KLAX.display.vibrate(100);
    }
}
