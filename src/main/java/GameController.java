/*
 * Runs the game's menu screens and level-to-level flow around a GameScreen board as a state
 * machine keyed by the static state field. Each frame, update() reads key presses, runs one-time
 * setup for the current state while initStep is -1, and moves to another state. render(g) then
 * draws that same state, and it does so only once that setup has run. Progress lives in numbered
 * SaveManager slots: the campaign and survival menus read them, and saveClearedLevel and
 * saveGameOver write them. Strings come from a text table that is loaded, read and released again
 * each time, by setting GameUtils.textData to null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController {
	
   /**
    * Current screen: 0 mode choice, 1 campaign menu, 3 survival intro, 4 stage list, 5 level list,
    * 6 stage intro, 7 level info, 8 level complete, 9 game over, 10 stage won, 11 end screen, 12
    * story, 13 survival start, 14 play, 15 reward. Every transition made in this class also sets
    * initStep to -1 so the next state runs its setup.
    */
   public static int state;
   /**
    * -1 means the current state still has to load its resources; the setup blocks raise it to 0.
    * render draws nothing while it is -1, so it never reads fields that setup has not yet filled.
    */
   public static int initStep = -1;
   /**
    * Screen remembered by saveState and put back by restoreState.
    */
   private static int savedState;
   private GameScreen board = null;
   
   private String nextLabel;
   private String actionText;
   private String backLabel;
   private String selectLabel;
   private String markerText;
   private String firstOption;
   private String secondOption;
   private String hintTop;
   private String hintBottom;
   private String messageText;
   private String[] menuItems;
   
   /**
    * Highlighted row in the mode, campaign and stage menus; in the level list it is the absolute
    * level index 0 to 9, not the row on screen.
    */
   private int selection = 0;
   /**
    * Copy of save slots 1 to 12, where index i holds slot i+1: [0] level, [1..4] campaign score
    * bytes, [5] lives, [6] stage, [7..10] survival score bytes, [11] survival lives.
    */
   private byte[] rmsBuffer;
   /**
    * Zero-based level inside the current stage; screens show levelNo + 1.
    */
   public static int levelNo = 1;
   public static int stageNo;
   public static int lives = 0;
   public static int totalScore;
   private boolean canContinue;
   /**
    * 1 while the "overwrite saved game" confirmation is shown on the campaign menu, 0 otherwise.
    */
   private static int confirmPending;
   /**
    * Set by a campaign retry after game over so that state 7 puts lives back to their value at the
    * start of the level.
    */
   private boolean restoreLives;
   /**
    * Level number just cleared, taken before levelNo is advanced; states 8 and 15 use it to choose
    * the reward and stage-won screens.
    */
   private int lastLevel;
   /**
    * Lives held when the current level was entered; the value that restoreLives restores.
    */
   private static int levelStartLives = 0;
   private SaveManager store;
   
   private Image bgImage;
   private SpriteSheet levelLoader;
   /**
    * The layout arrays are frame boxes read as x, y, width, height; centres are computed as x +
    * width/2 and y + height/2.
    */
   private int[] bgLayout;
   private int[] textLayout;
   private int[] scoreLayout;
   private int[] textRect;
   
   private String levelTitle;
   private String[] allItems;
   private String[] visibleItems;
   private int survivalLives;
   /**
    * Row of the highlight inside the five visible rows of the level list.
    */
   private int listCursor = 0;
   /**
    * Number of levels per stage in the level list; the last index is maxListSize - 1 = 9.
    */
   private static int maxListSize = 10;
   private Image lockIcon;
   
   private String storyText;
   /**
    * Y at which the top of the story text is drawn; it starts at the top of storyArea and goes
    * down in steps of one glyph height as the text scrolls.
    */
   private int storyScrollY;
   private int storyTextHeight;
   private int[] storyArea;
   private String survivalTitle;
   private String survivalText;
   /**
    * Menu sprite frame drawn as the scroll indicator, or -1 for none.
    */
   private int scrollHint;
   
   private String winLine1;
   private String winLine2;
   private Image glowImage;
   /**
    * Reward number from the count of levels played, used both as a string offset and as a sprite
    * frame offset on the reward screen.
    */
   private int glowIndex;
   private String detailText;
   private String shapeName;
   private String modeLabel;
   private String prefixText;
   private String suffixText;
   private String levelHeading;
   private String levelRow[];
   /**
    * Speed values set for each level in state 7 (1 and 4 for levels 1 to 5, 2 and 6 after that)
    * and reset to 1 and 4 for survival in createBoard.
    */
   public static int fallStep;
   public static int fastFallStep;
   /**
    * False shows the scrolling story; true shows the second page with key guide and credits.
    */
   private boolean showingDetails;
   private String winText;

   /**
    * Level parameters parsed from the level data row in state 7 and passed to the campaign
    * GameScreen constructor.
    */
   private static int tileKinds;
   private static int goalCount;
   private static int goalType;
   private static int moveLimit;
   
   private String modeCampaignLabel;
   private String modeSurvivalLabel;
   private String[] modeOptions;
   /**
    * 0 for campaign, 1 for survival; chooses the board constructor, the retry path after game over
    * and which best-score slots are compared.
    */
   public static byte gameMode;
   
   private String stageTitle;
   private String stageLabel;
   private String[] stageOptions;
   /**
    * Saved stage from slot 7; stages above it show a lock and cannot be chosen.
    */
   private int lastPlayedStage;
   /**
    * Highest level index that may be chosen in the current stage's level list.
    */
   private int unlockedLevel;

   /**
    * Loads the labels shared by several screens, then starts on the mode menu with setup pending.
    */
   public GameController() {
      GameUtils.loadText("/STR_ID.bin");
      nextLabel = GameUtils.getString(25);
      actionText = GameUtils.getString(86);
      backLabel = GameUtils.getString(19);
      selectLabel = GameUtils.getString(18);
      hintTop = GameUtils.getString(1);
      hintBottom = GameUtils.getString(2);
      // Drops the loaded text table once the needed strings are copied out; every text load in
      // this class follows the same load, read, release order.
      GameUtils.textData = null;
      initStep = -1;
      state = 0;
   }

   /**
    * Records the screen before a suspend; during play (state 14) it also calls
    * GameScreen.suspend().
    */
   public static void saveState() {
      savedState = state;
      if (state == 14)
         GameScreen.suspend();
   }

   public static void restoreState() {
      // Assigns and tests in one step: the saved screen comes back, and if it is play the pause
      // menu is opened on the board.
      if ((state = savedState) == 14)
         GameScreen.openPauseMenu();
   }

   /**
    * Advances the current screen by one frame. Returns false when the menus are left (back on the
    * mode menu, back on game over, back on the end screen) and true otherwise.
    */
   public final boolean update() {
      // key bits used below: 64 goes back, 16 and 32 confirm,
      // 8 and 4 move the selection down and up
      switch (state) {
         case 0: { // campaign or survival choice
            // One-time setup for the mode menu: builds the two option labels and raises initStep
            // so render starts drawing.
            if (initStep == -1) {
               GameUtils.loadText("/STR_ID.bin");
               modeCampaignLabel = GameUtils.getString(46);
               modeSurvivalLabel = GameUtils.getString(45);
               GameUtils.textData = null;
               modeOptions = new String[] { modeCampaignLabel,
                     modeSurvivalLabel, };
               initStep++;
            }
            // Back leaves the menus; initStep is reset so the mode menu sets itself up again on
            // the next entry.
            if (GameCanvas.isKeyPressed(64)) {
               initStep = -1;
               System.out.println("return false");
               return false;
            }
            if (GameCanvas.isKeyPressed(32)
                  || GameCanvas.isKeyPressed(16)) {
               // Row 0 starts campaign at the new/continue menu; row 1 starts survival through
               // state 13, which loads its save and skips the campaign menus.
               if (selection == 0) {
                  gameMode = 0;
                  initStep = -1;
                  System.out.println("User Selects Campaign Mode");
                  state = 1;
               } else {
                  gameMode = 1;
                  initStep = -1;
                  System.out.println("User Selects Survival Mode");
                  state = 13;
               }
            } else if (!GameCanvas.isKeyPressed(1)
                  && !GameCanvas.isKeyPressed(2)) {
               if (GameCanvas.isKeyPressed(8)) {
                  // Moving down wraps: with two options, row 1 goes back to row 0.
                  selection = (selection + 1) % modeOptions.length;
               } else if (GameCanvas.isKeyPressed(4)) {
                  // Adding the length before subtracting keeps the left side non-negative, so row
                  // 0 wraps to the last row: (0 + 2 - 1) % 2 = 1.
                  selection = (selection + modeOptions.length - 1)
                        % modeOptions.length;
               }
            }
            return true;
         }
         case 1: { // campaign menu: new game or continue
            // Campaign menu setup: loads the labels and the confirmation message, then reads the
            // save to decide whether "continue" is offered.
            if (initStep == -1) {
               GameUtils.loadText("/STR_ID.bin");
               firstOption = GameUtils.getString(31);
               secondOption = GameUtils.getString(30);
               messageText = GameUtils.getString(65);
               GameUtils.textData = null;
               selection = 0;
               rmsBuffer = new byte[12];
               store = new SaveManager();
               store.open();
               store.load();
               // Slot numbers start at 1, so rmsBuffer[idx] receives slot idx + 1.
               for (int idx = 0; idx < rmsBuffer.length; idx++) {
                  rmsBuffer[idx] = SaveManager.getSlot((byte) (idx + 1));
               }
               // Stage, level and lives come from single slots; lives are also kept as
               // levelStartLives so a later retry can restore them.
               stageNo = rmsBuffer[6];
               levelNo = rmsBuffer[0];
               lives = rmsBuffer[5];
               levelStartLives = lives;
               // Four bytes from slots 2 to 5 are rebuilt into one int score.
               totalScore = SaveManager.bytesToInt(rmsBuffer[1],
                     rmsBuffer[2], rmsBuffer[3], rmsBuffer[4]);
               store.close();
               // A game can be continued if a level past the first of any stage or the first level
               // of a later stage was reached. Stage 0 and level 0 give only the new-game row;
               // stage 0 and level 3 match the first test; stage 2 and level 0 match the second.
               if (stageNo >= 0 && levelNo >= 1) {
                  canContinue = true;
                  menuItems = new String[] { firstOption,
                        secondOption };
               } else if (stageNo > 0 && levelNo >= 0) {
                  canContinue = true;
                  menuItems = new String[] { firstOption,
                        secondOption };
               } else {
                  canContinue = false;
                  menuItems = new String[] { firstOption };
               }
               initStep++;
            }
            // Back first closes a shown confirmation; only a second back returns to the mode menu.
            if (GameCanvas.isKeyPressed(64)) {
               if (confirmPending == 1) {
                  confirmPending = 0;
               } else {
                  initStep = -1;
                  confirmPending = 0;
                  state = 0;
               }
            } else if (GameCanvas.isKeyPressed(8)) {
               // Same wrap-around movement as the mode menu, over one or two rows.
               selection = (selection + 1) % menuItems.length;
            } else if (GameCanvas.isKeyPressed(4)) {
               selection = (selection + menuItems.length - 1)
                     % menuItems.length;
            } else if (GameCanvas.isKeyPressed(16)
                  || GameCanvas.isKeyPressed(32)) {
               System.out.println("in side with fire");
               // Reference comparison works here because menuItems holds the very String objects
               // stored in firstOption and secondOption.
               if (menuItems[selection] == firstOption) {
                  if (canContinue) {
                     // a saved game exists: the first press asks, the second clears the save
                     if (confirmPending == 1) {
                        // Confirmed new game over a save: level, score and stage slots are zeroed
                        // and lives set to 10, the save is written, and the in-memory progress is
                        // reset to match.
                        store.open();
                        store.load();
                        SaveManager.setSlot((byte) 2, (byte) 0);
                        SaveManager.setSlot((byte) 3, (byte) 0);
                        SaveManager.setSlot((byte) 4, (byte) 0);
                        SaveManager.setSlot((byte) 5, (byte) 0);
                        SaveManager.setSlot((byte) 6, (byte) 10);
                        SaveManager.setSlot((byte) 7, (byte) 0);
                        SaveManager.setSlot((byte) 1, (byte) 0);
                        store.save();
                        store.close();
                        canContinue = false;
                        confirmPending = 0;
                        stageNo = 0;
                        levelNo = 0;
                        totalScore = 0;
                        lives = 10;
                        initStep = -1;
                        // A new campaign shows the story screen before the first stage intro.
                        state = 12;
                     } else {
                        confirmPending = 1;
                     }
                  } else {
                     // With no save to protect, a new game only resets progress in memory; the
                     // slots are first written when a level is cleared.
                     stageNo = 0;
                     levelNo = 0;
                     totalScore = 0;
                     lives = 10;
                     confirmPending = 0;
                     canContinue = false;
                     initStep = -1;
                     state = 12;
                  }
               } else {
                  // The second row continues by opening the stage list at the saved stage.
                  initStep = -1;
                  state = 4;
               }
            }
            return true;
         }
         case 13: { // survival start
            if (initStep == -1) {
               // Loads the survival save slots into rmsBuffer and survivalLives once per entry.
               loadSurvivalSave();
            }
            // Whatever was loaded, a survival run starts with 5 lives and a score of 0; setup is
            // reset so the intro screen runs its own.
            lives = 5;
            totalScore = 0;
            initStep = -1;
            state = 3;
            return true;
         }
         case 3: { // survival intro
            if (initStep == -1) {
               // The menu background is loaded only if no other screen holds it, and is dropped
               // when play starts.
               if (GameCanvas.menuBackground == null) {
                  GameCanvas.menuBackground = BitmapFont
                        .loadImage("/menubg.png");
               }
               GameUtils.loadText("/STR_ID.bin");
               survivalTitle = GameUtils.getString(85);
               survivalText = GameUtils.getString(77);
               GameUtils.textData = null;
               // The story box frame is reused to place the survival intro text.
               storyArea = GameCanvas.menuSprites.getFrameBox(13);
               initStep++;
            }
            if (GameCanvas.isKeyPressed(64)) {
               initStep = -1;
               state = 0;
               break;
            }
            // Play starts only on a confirm key (16 or 32) pressed with no direction key and
            // neither key 1 nor key 2.
            if (!GameCanvas.isKeyPressed(1)
                  && !GameCanvas.isKeyPressed(2)
                  && !GameCanvas.isKeyPressed(8)
                  && !GameCanvas.isKeyPressed(4)
                  && (GameCanvas.isKeyPressed(16) || GameCanvas
                        .isKeyPressed(32))) {
               initStep = -1;
               GameCanvas.menuBackground = null;
               // The board must exist before state 14, whose update and render call it straight
               // away.
               createBoard();
               state = 14;
            }
            break;
         }
         case 4: { // stage selection
            if (initStep == -1) {
               GameUtils.loadText("/STR_ID.bin");
               stageLabel = GameUtils.getString(54);
               GameUtils.textData = null;
               // Builds four labels from one prefix string, numbered 1 to 4.
               stageOptions = new String[4];
               for (int idx = 0; idx < 4; idx++) {
                  stageOptions[idx] = "" + stageLabel + " " + (idx + 1);
               }
               // The highlight starts on the stage currently in memory.
               selection = stageNo;
               store = new SaveManager();
               store.open();
               store.load();
               // Reuses the rmsBuffer allocated by the campaign menu or the survival setup,
               // filling it again from the save.
               for (int idx = 0; idx < rmsBuffer.length; idx++) {
                  rmsBuffer[idx] = SaveManager.getSlot((byte) (idx + 1));
                  System.out.println("bRMSInfo[" + idx + "]:" + rmsBuffer[idx]);
               }
               lastPlayedStage = rmsBuffer[6];
               unlockedLevel = rmsBuffer[0];
               store.close();
               // Lock icon drawn next to a highlighted stage that is not yet open.
               lockIcon = BitmapFont.loadImage("/lock.png");
               System.out.println("curSelection =" + selection + "iStageno ="
                     + stageNo);
               initStep++;
            }
            if (GameCanvas.isKeyPressed(64)) {
               initStep = -1;
               state = 1;
               return true;
            } else if (!GameCanvas.isKeyPressed(2)) {
               if (GameCanvas.isKeyPressed(8)) {
                  // Unlike the mode menus, the stage list stops at its ends instead of wrapping.
                  if (selection < 3) {
                     selection++;
                  }
               } else if (GameCanvas.isKeyPressed(4)) {
                  if (selection > 0) {
                     selection--;
                  }
               } else if (GameCanvas.isKeyPressed(16)
                     || GameCanvas.isKeyPressed(32)) {
                  // A stage can be chosen only up to the saved stage; a confirm on a locked stage
                  // does nothing.
                  if (lastPlayedStage >= selection) {
                     stageNo = selection;
                     System.out.println("user Select stage no" + stageNo
                           + "last played" + lastPlayedStage);
                     initStep = -1;
                     state = 5;
                  }
               }
            }
            return true;
         }
         case 5: { // level selection
            // The level list has its own method because of the scrolling window.
            return updateLevelSelect();

         }
         case 6: { // stage intro text
            if (initStep == -1) {
               GameUtils.loadText("/STR_ID.bin");
               // Titles for the four stages are the consecutive strings 56 to 59.
               if (stageNo == 0) {
                  stageTitle = GameUtils.getString(56);

               } else if (stageNo == 1) {
                  stageTitle = GameUtils.getString(57);

               } else if (stageNo == 2) {
                  stageTitle = GameUtils.getString(58);
               } else if (stageNo == 3) {
                  stageTitle = GameUtils.getString(59);
               }
               GameUtils.textData = null;
               // Frame 2 marks the title bar, and its box holds the wrapped stage title.
               textRect = GameCanvas.menuSprites.getFrameBox(2);
               initStep++;
            }
            // Back from the first stage intro goes to the story; from the other stage intros it
            // goes to the stage list.
            if (GameCanvas.isKeyPressed(64)) {
               initStep = -1;
               if (stageNo == 0) {
                  state = 12;
               } else {
                  state = 4;
               }
               break;
            }
            // Only key 32 moves on to the level info here; key 16 is ignored.
            if (GameCanvas.isKeyPressed(32)) {
               initStep = -1;
               state = 7;
               break;
            }
            break;
         }
         case 7: { // level info before play
            if (initStep == -1) {
               // Any board left from an earlier level or retry is released before the next one is
               // built.
               if (board != null) {
                  board.release();
               }
               if (GameCanvas.menuBackground == null) {
                  GameCanvas.menuBackground = BitmapFont
                        .loadImage("/menubg.png");
               }
               GameUtils.loadLevelData("/LEVELDATA.bin");
               // Row 0 is never used: stage 1, level index 3 gives 1 * 10 + 4 = 14, and stage 0,
               // level index 0 gives 1.
               int index = (stageNo * 10) + (levelNo + 1);
               levelRow = GameUtils.parseGrid(GameUtils.levelData)[index];
               // Columns 1 to 4 of the row hold goal count, goal type, move limit and tile kinds;
               // column 0 is not read.
               goalCount = Integer.parseInt(levelRow[1]);
               goalType = Integer.parseInt(levelRow[2]);
               moveLimit = Integer.parseInt(levelRow[3]);
               tileKinds = Integer.parseInt(levelRow[4]);
               // Goal types 0, 1 and 2 get a name; any other value leaves the previous shapeName
               // in place.
               if (goalType == 0) {
                  shapeName = "Combinations";
               } else if (goalType == 1) {
                  shapeName = "Horizontal";
               } else if (goalType == 2) {
                  shapeName = "Diagonal";
               }
               GameUtils.levelData = null;
               GameUtils.loadText("/STR_ID.bin");
               levelHeading = GameUtils.getString(63);
               prefixText = GameUtils.getString(61);
               suffixText = GameUtils.getString(62);
               modeLabel = GameUtils.getString(60);
               // Levels 6 to 10 of a stage (index above 4) use the faster pair 2 and 6 and the "
               // 2X" label; the others use 1 and 4 with " 1X".
               if (levelNo > 4) {
                  fallStep = 2;
                  modeLabel = modeLabel + " 2X";
                  fastFallStep = 6;
               } else {
                  fallStep = 1;
                  modeLabel = modeLabel + " 1X";
                  fastFallStep = 4;
               }
               GameUtils.textData = null;
               textRect = GameCanvas.menuSprites.getFrameBox(21);
               // Detail line built as prefix, goal name, suffix and goal count, separated by
               // spaces.
               detailText = prefixText + " " + shapeName + " " + suffixText
                     + " " + goalCount + " ";
               // After a campaign retry, the lives lost in the failed attempt are given back
               // before the new attempt's starting count is recorded.
               if (restoreLives) {
                  lives = levelStartLives;
                  restoreLives = false;
               }
               // Records the lives held on entering this level, for a later retry.
               levelStartLives = lives;
               // Stages 0 and 3 show all three key guides; stage 1 shows only the first and stage
               // 2 only the third, each in its own frame.
               if (stageNo == 0) {
                  GameCanvas.labelRectA = GameCanvas.menuSprites
                        .getFrameBox(18);
                  GameCanvas.labelRectB = GameCanvas.menuSprites
                        .getFrameBox(19);
                  GameCanvas.labelRectC = GameCanvas.menuSprites
                        .getFrameBox(20);
                  GameUtils.loadText("/STR_ID.bin");
                  GameCanvas.keyLabelA = GameUtils.getString(80);
                  GameCanvas.keyLabelB = GameUtils.getString(81);
                  GameCanvas.keyLabelC = GameUtils.getString(82);
                  GameUtils.textData = null;
               } else if (stageNo == 1) {
                  GameCanvas.labelRectA = GameCanvas.menuSprites
                        .getFrameBox(26);
                  GameUtils.loadText("/STR_ID.bin");
                  GameCanvas.keyLabelA = GameUtils.getString(80);
                  GameUtils.textData = null;
               } else if (stageNo == 2) {
                  GameCanvas.labelRectC = GameCanvas.menuSprites
                        .getFrameBox(27);
                  GameUtils.loadText("/STR_ID.bin");
                  GameCanvas.keyLabelC = GameUtils.getString(82);
                  GameUtils.textData = null;
               } else if (stageNo == 3) {
                  GameCanvas.labelRectA = GameCanvas.menuSprites
                        .getFrameBox(18);
                  GameCanvas.labelRectB = GameCanvas.menuSprites
                        .getFrameBox(19);
                  GameCanvas.labelRectC = GameCanvas.menuSprites
                        .getFrameBox(20);
                  GameUtils.loadText("/STR_ID.bin");
                  GameCanvas.keyLabelA = GameUtils.getString(80);
                  GameCanvas.keyLabelB = GameUtils.getString(81);
                  GameCanvas.keyLabelC = GameUtils.getString(82);
                  GameUtils.textData = null;
               }
               initStep++;
            }
            // Back from the first level returns to the stage intro; from other levels it returns
            // to the level list.
            if (GameCanvas.isKeyPressed(64)) {
               initStep = -1;
               if (levelNo == 0) {
                  state = 6;
               } else {
                  state = 5;
               }
            } else if (!GameCanvas.isKeyPressed(32)
                  && !GameCanvas.isKeyPressed(1)
                  && !GameCanvas.isKeyPressed(2)
                  && !GameCanvas.isKeyPressed(8)
                  && !GameCanvas.isKeyPressed(4)
                  && GameCanvas.isKeyPressed(16)) {
               // Only key 16 with no other key starts play; the background is dropped, the board
               // is built and play begins.
               initStep = -1;
               GameCanvas.menuBackground = null;
               createBoard();
               state = 14;
            }
            break;
         }
         case 14: { // running game
            // While playing, all input and logic go to the board.
            board.update();
            break;
         }
         case 8: { // level complete
            if (initStep == -1) {
               // Saving runs once on entry, and it also raises initStep.
               saveClearedLevel();
            }
            if (GameCanvas.isKeyPressed(64)
                  || GameCanvas.isKeyPressed(32)
                  || GameCanvas.isKeyPressed(1)
                  || GameCanvas.isKeyPressed(2)
                  || GameCanvas.isKeyPressed(8)
                  || GameCanvas.isKeyPressed(4)) {
               // only key 16 on its own continues
            } else if (GameCanvas.isKeyPressed(16)) {
               // Clearing level index 4 or 9 (the fifth or tenth level) shows the reward screen
               // first; other levels go back to the level list.
               if (lastLevel == 9) {
                  initStep = -1;
                  state = 15;
               } else if (lastLevel == 4) {
                  initStep = -1;
                  state = 15;
               } else {
                  initStep = -1;
                  state = 5;
               }
            }
            break;
         }
         case 9: { // game over
            if (initStep == -1) {
               // Best score is recorded and the game-over assets are loaded once on entry.
               saveGameOver();
            }
            if (GameCanvas.isKeyPressed(64)) {
               // Back leaves the menus by setting the canvas state to 1, with its setup pending.
               GameCanvas.stateStep = -1;
               GameCanvas.state = 1;
               return false;
            } else if (GameCanvas.isKeyPressed(32)) {
               // Campaign retry replays the same level with lives restored; survival restarts from
               // state 13 with fresh lives and score.
               if (gameMode == 0) {
                  initStep = -1;
                  restoreLives = true;
                  state = 7;
               } else {
                  initStep = -1;
                  state = 13;
               }
            }
            break;
         }
         case 10: { // stage won
            if (initStep == -1) {
               GameUtils.loadText("/STR_ID.bin");
               winText = GameUtils.getString(79);
               GameUtils.textData = null;
               // These boxes come from the levelLoader sheet that saveClearedLevel loaded.
               textLayout = levelLoader.getFrameBox(6);
               bgLayout = levelLoader.getFrameBox(0);
               initStep++;
            }
            if (GameCanvas.isKeyPressed(64)
                  || GameCanvas.isKeyPressed(32)
                  || GameCanvas.isKeyPressed(1)
                  || GameCanvas.isKeyPressed(2)
                  || GameCanvas.isKeyPressed(8)
                  || GameCanvas.isKeyPressed(4)) {
               // only key 16 on its own continues
            } else if (GameCanvas.isKeyPressed(16)) {
               System.out.println("Win ...ilevelno" + levelNo + "iStageno"
                     + stageNo);
               // After the last level the saved position is held at stage index 3 and level index
               // 9, which selects the end screen.
               if (stageNo == 3 && levelNo == 9) {
                  System.out.println("in side Game win loop");
                  initStep = -1;
                  winText = null;
                  state = 11;
               } else {
                  // Otherwise the stage list opens at level 0, moving on one stage only if levelNo
                  // still holds 9.
                  if (levelNo == 9) {
                     stageNo += 1;
                  }
                  levelNo = 0;
                  initStep = -1;
                  winText = null;
                  state = 4;
               }
            }
            break;
         }
         case 11: { // end screen after the last stage
            if (initStep == -1) {
               // The end screen loads its own sheet and background because it can be reached after
               // those were set up elsewhere.
               levelLoader = new SpriteSheet("/level.png", "/level.bin");
               levelLoader.load();
               bgImage = BitmapFont.loadImage("/072e2d_level_75pc.png");
               bgLayout = levelLoader.getFrameBox(0);
               textLayout = levelLoader.getFrameBox(6);
               initStep++;
            }
            if (GameCanvas.isKeyPressed(64)) {
               // Leaving the end screen drops the shared background sprite and the sheet before
               // returning false.
               GameScreen.bgSprite = null;
               levelLoader = null;
               GameCanvas.state = 1;
               return false;
            }
            break;
         }
         case 12: { // story and key guide
            if (initStep == -1) {
               // Story setup: loads the story text and the strings for the second page, then
               // measures the wrapped story height for scrolling.
               storyArea = GameCanvas.menuSprites.getFrameBox(13);
               GameUtils.loadText("/STR_ID.bin");
               storyText = GameUtils.getString(55);
               GameCanvas.keyLabelA = GameUtils.getString(80);
               GameCanvas.keyLabelB = GameUtils.getString(81);
               GameCanvas.keyLabelC = GameUtils.getString(82);
               GameCanvas.creditsText = GameUtils.getString(84);
               GameCanvas.tab3Title = GameUtils.getString(83);
               GameUtils.textData = null;
               // Height of the story wrapped to the width of the story area, used as the scroll
               // limit.
               storyTextHeight = GameCanvas.smallFont.measureWrappedHeight(
                     storyText, storyArea[2]);
               System.out.println("iTextH" + storyTextHeight);
               System.out.println(" StoryTextArea_x=" + storyArea[0]
                     + " StoryTextArea_y" + storyArea[1] + " StoryTextArea_W"
                     + storyArea[2] + " StoryTextArea_H" + storyArea[3]);
               // The text starts aligned with the top of the area, with no scroll indicator until
               // the first check below.
               storyScrollY = storyArea[1];
               showingDetails = false;
               GameCanvas.labelRectA = GameCanvas.menuSprites.getFrameBox(18);
               GameCanvas.labelRectB = GameCanvas.menuSprites.getFrameBox(19);
               GameCanvas.labelRectC = GameCanvas.menuSprites.getFrameBox(20);
               GameCanvas.creditsRect = GameCanvas.menuSprites.getFrameBox(21);
               scrollHint = -1;
               initStep++;
            }
            // Back on the second page returns to the story; back on the story clears its strings
            // and returns to the campaign menu.
            if (GameCanvas.isKeyPressed(64)) {
               if (showingDetails) {
                  showingDetails = false;
               } else {
                  initStep = -1;
                  clearStoryText();
                  state = 1;
               }
            } else if (GameCanvas.isKeyPressed(32)) {
               // Key 32 first opens the second page, and a second press goes to the first stage
               // intro.
               if (showingDetails) {
                  showingDetails = false;
                  initStep = -1;
                  clearStoryText();
                  state = 6;
               } else {
                  showingDetails = true;
               }
            } else if (!GameCanvas.isKeyPressed(1)
                  && !GameCanvas.isKeyPressed(2)) {
               if (GameCanvas.isKeyPressed(8)) {
                  // Scrolls down while the text still reaches the bottom of the area. For example,
                  // with area y 100, height 150 and text height 300, the first press moves y from
                  // 100 to 100 minus one glyph height, because 400 >= 250.
                  if (storyScrollY + storyTextHeight >= storyArea[1]
                        + storyArea[3]) {
                     storyScrollY -= GameCanvas.smallFont.getGlyphHeight();
                  }
               } else if (GameCanvas.isKeyPressed(4)) {
                  // Scrolls back up only while the text top is above the area top, so it never
                  // moves below its starting position.
                  if (storyScrollY < storyArea[1]) {
                     storyScrollY += GameCanvas.smallFont.getGlyphHeight();
                  }
               }
            }
            // Picks the indicator frame after every frame's input: 10 while more text lies below,
            // 14 once the end is visible but the text is scrolled up. In no other case does it
            // change.
            if (storyScrollY + storyTextHeight >= storyArea[1] + storyArea[3]) {
               scrollHint = 10;
            } else if (storyScrollY < storyArea[1]) {
               scrollHint = 14;
            }
            break;
         }
         case 15: { // reward after every fifth level
            if (initStep == -1) {
               // Counts the levels played, using levelNo after saveClearedLevel has advanced it.
               // Clearing stage 0 level index 4 leaves levelNo 5, giving (0 + 6) / 5 = 1; clearing
               // stage 0 level index 9 moves to stage 1 level 0, giving (10 + 1) / 5 = 2.
               glowIndex = (stageNo * 10 + (levelNo + 1)) / 5;
               GameUtils.loadText("/STR_ID.bin");
               winLine1 = GameUtils.getString(66);
               // The second line is string 66 + glowIndex, so reward 1 reads string 67 after the
               // heading string 66.
               winLine2 = GameUtils.getString(66 + glowIndex);
               winLine1 = winLine1 + " " + winLine2;
               glowImage = BitmapFont.loadImage("/glow.png");
               GameUtils.textData = null;
               // Uses the levelLoader sheet loaded by saveClearedLevel when the level ended.
               textLayout = levelLoader.getFrameBox(6);
               bgLayout = levelLoader.getFrameBox(0);
               initStep++;
            }
            if (GameCanvas.isKeyPressed(64)
                  || GameCanvas.isKeyPressed(32)
                  || GameCanvas.isKeyPressed(1)
                  || GameCanvas.isKeyPressed(2)
                  || GameCanvas.isKeyPressed(8)
                  || GameCanvas.isKeyPressed(4)) {
               // only key 16 on its own continues
            } else if (GameCanvas.isKeyPressed(16)) {
               // After the tenth level the stage-won screen follows; after the fifth the level
               // list opens again.
               if (lastLevel == 9) {
                  initStep = -1;
                  state = 10;
               } else {
                  initStep = -1;
                  state = 5;
               }
            }
            break;
         }
      }
      return true;
   }

   /**
    * Draws the current screen; each case mirrors the matching case in update.
    */
   public final void render(Graphics g) {
      switch (state) {
         case 0: {
            // Nothing is drawn until update has run this state's setup.
            if (initStep != -1) {
               GameCanvas.drawMenuBackground(g);
               GameCanvas.whiteFont.selectFrame(1);
               for (int idx = 0; idx < modeOptions.length; idx++) {
                  GameCanvas.whiteFont.selectFrame(0);
                  if (idx == selection) {
                     // The highlighted row gets the bar of frame 1, and the text font switches to
                     // frame 1 for that row only.
                     GameCanvas.menuSprites.drawFrame(g, 1, 120,
                           148 + idx * GameCanvas.menuSprites.getHeight(1));
                     GameCanvas.whiteFont.selectFrame(1);
                  }
                  // Rows start at y 148 and are one bar height apart; each label sits at the
                  // middle of its row.
                  GameCanvas.whiteFont.drawText(g, modeOptions[idx], 120,
                        148 + (GameCanvas.menuSprites.getHeight(1) >> 1)
                              + idx * GameCanvas.menuSprites.getHeight(1), 3);
               }
               GameCanvas.drawSoftKeys(g, selectLabel, backLabel);
            }
            break;
         }
         case 1: {
            if (initStep != -1) {
               GameCanvas.drawMenuBackground(g);
               for (int idx = 0; idx < menuItems.length; idx++) {
                  GameCanvas.whiteFont.selectFrame(0);
                  if (idx == selection) {
                     GameCanvas.menuSprites.drawFrame(g, 1, 120,
                           148 + idx * GameCanvas.menuSprites.getHeight(1));
                     GameCanvas.whiteFont.selectFrame(1);
                  }
                  GameCanvas.whiteFont.drawText(g, menuItems[idx], 120,
                        148 + (GameCanvas.menuSprites.getHeight(1) >> 1)
                              + idx * GameCanvas.menuSprites.getHeight(1), 3);
               }
               // While confirmation is pending, a box 207 by 44 pixels with a black outline and a
               // white inside holds the wrapped message, and the soft keys switch to the two hint
               // labels.
               if (confirmPending == 1) {
                  g.setColor(0);
                  g.drawRect(17, 220, 207, 44);
                  g.setColor(255, 255, 255);
                  g.fillRect(18, 221, 206, 43);
                  GameCanvas.whiteFont.selectFrame(1);
                  GameCanvas.whiteFont.drawWrapped(g, messageText, 121, 242,
                        3, 206);
                  GameCanvas.drawSoftKeys(g, hintTop, hintBottom);
               } else {
                  GameCanvas.drawSoftKeys(g, selectLabel, backLabel);
               }
            }
            break;
         }
         case 4: {
            if (initStep != -1) {
               GameCanvas.drawMenuBackground(g);
               GameCanvas.whiteFont.selectFrame(1);
               for (int idx = 0; idx < stageOptions.length; idx++) {
                  GameCanvas.whiteFont.selectFrame(0);
                  if (idx == selection) {
                     GameCanvas.menuSprites.drawFrame(g, 1, 120,
                           116 + idx * GameCanvas.menuSprites.getHeight(1));
                     GameCanvas.whiteFont.selectFrame(1);
                     // The lock is drawn only for the highlighted stage, and only if that stage is
                     // above the saved one.
                     if (lastPlayedStage < selection) {
                        g.drawImage(lockIcon, 62,
                              116 + (GameCanvas.menuSprites.getHeight(1) >> 1)
                                    + idx * GameCanvas.menuSprites.getHeight(1),
                              3);
                     }
                  }
                  GameCanvas.whiteFont.drawText(g, stageOptions[idx], 120,
                        116 + (GameCanvas.menuSprites.getHeight(1) >> 1)
                              + idx * GameCanvas.menuSprites.getHeight(1), 3);
               }
               GameCanvas.drawSoftKeys(g, selectLabel, backLabel);
            }
            break;
         }
         case 5: {
            if (initStep != -1) {
               GameCanvas.drawMenuBackground(g);
               GameCanvas.whiteFont.selectFrame(1);
               // The level list uses fixed 28-pixel rows starting at y 103, not the bar height.
               for (int idx = 0; idx < visibleItems.length; idx++) {
                  GameCanvas.whiteFont.selectFrame(0);
                  if (idx == listCursor) {
                     GameCanvas.menuSprites.drawFrame(g, 1, 120,
                           103 + (idx) * 28);
                     GameCanvas.whiteFont.selectFrame(1);
                     // The lock test uses the absolute selection, not the row, because
                     // unlockedLevel is an absolute level index.
                     if (selection > unlockedLevel) {
                        g.drawImage(lockIcon, 62,
                              103 + ((GameCanvas.menuSprites.getHeight(1)) >> 1)
                                    + (idx) * 28, 3);
                     }
                  }
                  GameCanvas.whiteFont.drawText(g, visibleItems[idx], 120,
                        103 + ((GameCanvas.menuSprites.getHeight(1)) >> 1)
                              + (idx) * 28, 3);
               }
               // arrows show that the list scrolls further
               if (selection <= visibleItems.length - 1) {
                  // Selection 0 to 4 draws only frame 16, selection 5 to 8 draws frames 16 and 15,
                  // and selection 9 draws only frame 15.
                  GameCanvas.menuSprites.drawFrame(g, 16, 0, 0);
               } else if (selection >= visibleItems.length
                     && selection < maxListSize - 1) {
                  GameCanvas.menuSprites.drawFrame(g, 16, 0, 0);
                  GameCanvas.menuSprites.drawFrame(g, 15, 0, 0);
               } else if (selection == maxListSize - 1) {
                  GameCanvas.menuSprites.drawFrame(g, 15, 0, 0);
               }
               GameCanvas.drawSoftKeys(g, "SELECT", backLabel);
            }
            break;
         }
         case 6: {
            if (initStep != -1) {
               GameCanvas.drawMenuBackground(g);
               GameCanvas.whiteFont.selectFrame(1);
               // The stage number is drawn at the vertical centre of the frame 2 title bar.
               GameCanvas.menuSprites.drawFrame(g, 2, 0, 0);
               GameCanvas.whiteFont.drawText(g, "Stage : " + (stageNo + 1),
                     120,
                     GameCanvas.menuSprites.getMinY(2)
                           + (GameCanvas.menuSprites.getHeight(2) >> 1), 3);
               GameCanvas.whiteFont.selectFrame(0);
               GameCanvas.whiteFont.drawWrapped(g, stageTitle, textRect[0]
                     + (textRect[2] >> 1), textRect[1]
                     + (textRect[3] >> 1), 3, textRect[2]);
               GameCanvas.drawSoftKeys(g, "NEXT", backLabel);
            }
            break;
         }
         case 7: {
            if (initStep != -1) {
               GameCanvas.drawMenuBackground(g);
               GameCanvas.menuSprites.drawFrame(g, 2, 0, 0);
               GameCanvas.whiteFont.selectFrame(1);
               // The heading shows the level as levelNo + 1.
               GameCanvas.whiteFont.drawText(g, levelHeading + ": " + (levelNo + 1),
                     120,
                     GameCanvas.menuSprites.getMinY(2)
                           + (GameCanvas.menuSprites.getHeight(2) >> 1), 3);
               GameCanvas.whiteFont.selectFrame(0);
               GameCanvas.smallFont.drawWrapped(g, detailText, textRect[0]
                     + (textRect[2] >> 1), textRect[1]
                     + (textRect[3] >> 1), 3, textRect[2]);
               // The speed label is drawn one glyph height below the detail line, centred in the
               // same box.
               GameCanvas.smallFont.drawWrapped(g, modeLabel, textRect[0]
                     + (textRect[2] >> 1), textRect[1]
                     + (textRect[3] >> 1)
                     + GameCanvas.smallFont.getGlyphHeight(), 3, textRect[2]);
               GameCanvas.whiteFont.selectFrame(0);
               // The guide frames drawn here follow the same stage split as the labels loaded in
               // state 7.
               if (stageNo == 0 || stageNo == 3) {
                  GameCanvas.smallFont.selectFrame(0);
                  GameCanvas.menuSprites.drawFrame(g, 18, 0, 0);
                  GameCanvas.smallFont.drawWrapped(g, GameCanvas.keyLabelA,
                        GameCanvas.labelRectA[0], GameCanvas.labelRectA[1],
                        0, GameCanvas.labelRectA[2]);
                  GameCanvas.menuSprites.drawFrame(g, 19, 0, 0);
                  GameCanvas.smallFont.drawWrapped(g, GameCanvas.keyLabelB,
                        GameCanvas.labelRectB[0], GameCanvas.labelRectB[1],
                        0, GameCanvas.labelRectB[2]);
                  GameCanvas.menuSprites.drawFrame(g, 20, 0, 0);
                  GameCanvas.smallFont.drawWrapped(g, GameCanvas.keyLabelC,
                        GameCanvas.labelRectC[0], GameCanvas.labelRectC[1],
                        0, GameCanvas.labelRectC[2]);
               } else if (stageNo == 1) {
                  GameCanvas.smallFont.selectFrame(0);
                  GameCanvas.menuSprites.drawFrame(g, 26, 0, 0);
                  GameCanvas.smallFont.drawWrapped(g, GameCanvas.keyLabelA,
                        120, GameCanvas.labelRectA[1], 17,
                        GameCanvas.labelRectA[2]);
               } else if (stageNo == 2) {
                  GameCanvas.smallFont.selectFrame(0);
                  GameCanvas.menuSprites.drawFrame(g, 27, 0, 0);
                  GameCanvas.smallFont.drawWrapped(g, GameCanvas.keyLabelC,
                        120, GameCanvas.labelRectC[1], 17,
                        GameCanvas.labelRectC[2]);
               }
               // Confirm button drawn over the panel image, with only a back label on the soft
               // keys.
               GameCanvas.drawButton(g, actionText, GameCanvas.panelImage);
               GameCanvas.drawSoftKeys(g, "", backLabel);
            }
            break;
         }
         case 14: {
            // Play is drawn entirely by the board.
            board.render(g);
            break;
         }
         case 8: {
            if (initStep != -1) {
               // The results screen draws the board's two background frames, tiles bgImage into
               // bgLayout, then lays the score boxes from the level sheet on top.
               GameScreen.bgSprite.drawFrame(g, 0, 0, 0);
               GameScreen.bgSprite.drawFrame(g, 1, 0, 0);
               GameUtils.fillTiled(g, bgLayout, bgImage);
               levelLoader.drawFrame(g, 2, 0, 0);
               levelLoader.drawFrame(g, 19, 0, 0);
               GameCanvas.smallFont.selectFrame(0);
               levelLoader.drawFrame(g, 16, 0, 0);
               // Both row labels are centred in frame 16, at the fixed y values 133 and 158.
               GameCanvas.smallFont.drawText(g, "Cmb.",
                     (levelLoader.getMinX(16) + (levelLoader.getWidth(16) >> 1)),
                     133, 3);
               GameCanvas.smallFont.drawText(g, "Total",
                     (levelLoader.getMinX(16) + (levelLoader.getWidth(16) >> 1)),
                     158, 3);
               levelLoader.drawFrame(g, 17, 0, 0);
               // line score
               GameCanvas.smallFont.drawText(g, (("" + (board.horizontalScore))),
                     levelLoader.getMinX(17) + (levelLoader.getWidth(17) >> 1),
                     158, 3);
               levelLoader.drawFrame(g, 18, 0, 0);
               // extra score
               GameCanvas.smallFont.drawText(g, ("" + (board.verticalScore)),
                     levelLoader.getMinX(18) + (levelLoader.getWidth(18) >> 1),
                     158, 3);
               levelLoader.drawFrame(g, 19, 0, 0);
               // diagonal score
               GameCanvas.smallFont.drawText(g, ("" + (board.diagonalScore)),
                     levelLoader.getMinX(19) + (levelLoader.getWidth(19) >> 1),
                     158, 3);
               levelLoader.drawFrame(g, 14, 0, 0);
               // The level score is wrapped and centred in textLayout (frame 14 of the sheet).
               GameCanvas.whiteFont.drawWrapped(g, ("Level Score " + board.finalScore),
                     (textLayout[0] + (textLayout[2] >> 1)),
                     (textLayout[1] + (textLayout[3] >> 1)),
                     3, textLayout[2]);
               levelLoader.drawFrame(g, 20, 0, 0);
               GameCanvas.whiteFont.selectFrame(0);
               // The running total is centred vertically in scoreLayout (frame 20).
               GameCanvas.whiteFont.drawText(g, ("Total Score " + totalScore),
                     120, (scoreLayout[1] + (scoreLayout[3] >> 1)), 3);
               GameCanvas.drawButton(g, actionText, bgImage);
            }
            break;
         }
         case 9: {
            if (initStep != -1) {
               GameScreen.bgSprite.drawFrame(g, 0, 0, 0);
               GameScreen.bgSprite.drawFrame(g, 1, 0, 0);
               GameUtils.fillTiled(g, bgLayout, bgImage);
               levelLoader.drawFrame(g, 3, 0, 0);
               GameCanvas.whiteFont.selectFrame(1);
               // The game-over message is centred in textLayout over frame 3 of the level sheet.
               GameCanvas.whiteFont.drawWrapped(g, markerText, (textLayout[0] + (textLayout[2] >> 1)),
                     (textLayout[1] + (textLayout[3] >> 1)),
                     3, textLayout[2]);
               GameCanvas.drawSoftKeys(g, hintTop, hintBottom);
            }
            break;
         }
         case 10: {
            if (initStep != -1) {
               GameScreen.bgSprite.drawFrame(g, 0, 0, 0);
               GameScreen.bgSprite.drawFrame(g, 1, 0, 0);
               GameUtils.fillTiled(g, bgLayout, bgImage);
               levelLoader.drawFrame(g, 1, 0, 0);
               GameCanvas.whiteFont.selectFrame(1);
               GameCanvas.whiteFont.drawWrapped(g, winText, (textLayout[0] + (textLayout[2] >> 1)),
                     (textLayout[1] + (textLayout[3] >> 1)),
                     3, textLayout[2]);
               GameCanvas.whiteFont.selectFrame(0);
               GameCanvas.drawButton(g, actionText, bgImage);
            }
            break;
         }
         case 11: {
            if (initStep != -1) {
               GameScreen.bgSprite.drawFrame(g, 0, 0, 0);
               GameScreen.bgSprite.drawFrame(g, 1, 0, 0);
               GameUtils.fillTiled(g, bgLayout, bgImage);
               // The end screen shows frame 4 of the level sheet with only a back soft key.
               levelLoader.drawFrame(g, 4, 0, 0);
               GameCanvas.whiteFont.selectFrame(0);
               GameCanvas.drawSoftKeys(g, "", backLabel);
            }
            break;
         }
         case 12: {
            if (initStep != -1) {
               GameCanvas.drawMenuBackground(g);
               if (showingDetails) {
                  GameCanvas.menuSprites.drawFrame(g, 2, 0, 0);
                  GameCanvas.whiteFont.drawText(g, GameCanvas.tab3Title, 120,
                        GameCanvas.menuSprites.getMinY(2)
                              + (GameCanvas.menuSprites.getHeight(2) >> 1), 3);
                  GameCanvas.smallFont.selectFrame(0);
                  GameCanvas.menuSprites.drawFrame(g, 18, 0, 0);
                  GameCanvas.smallFont.drawWrapped(g, GameCanvas.keyLabelA,
                        GameCanvas.labelRectA[0], GameCanvas.labelRectA[1],
                        0, GameCanvas.labelRectA[2]);
                  GameCanvas.menuSprites.drawFrame(g, 19, 0, 0);
                  GameCanvas.smallFont.drawWrapped(g, GameCanvas.keyLabelB,
                        GameCanvas.labelRectB[0], GameCanvas.labelRectB[1],
                        0, GameCanvas.labelRectB[2]);
                  GameCanvas.menuSprites.drawFrame(g, 20, 0, 0);
                  GameCanvas.smallFont.drawWrapped(g, GameCanvas.keyLabelC,
                        GameCanvas.labelRectC[0], GameCanvas.labelRectC[1],
                        0, GameCanvas.labelRectC[2]);
                  GameCanvas.smallFont.drawWrapped(
                        g,
                        GameCanvas.creditsText,
                        (GameCanvas.creditsRect[0] + (GameCanvas.creditsRect[2] >> 1)),
                        (GameCanvas.creditsRect[1] + (GameCanvas.creditsRect[3] >> 1)),
                        3, GameCanvas.creditsRect[2]);
               } else {
                  GameCanvas.whiteFont.selectFrame(1);
                  GameCanvas.menuSprites.drawFrame(g, 13, 0, 0);
                  GameCanvas.whiteFont.drawText(g, "STORY", 120,
                        GameCanvas.menuSprites.getMinY(13)
                              + (GameCanvas.menuSprites.getHeight(13) >> 1), 3);
                  if (scrollHint != -1) {
                     GameCanvas.menuSprites.drawFrame(g, scrollHint, 0, 0);
                  }
                  GameCanvas.smallFont.selectFrame(0);
                  // Clipping to the story box hides the lines scrolled outside it.
                  g.setClip(storyArea[0], storyArea[1], storyArea[2],
                        storyArea[3]);
                  GameCanvas.smallFont.drawWrapped(g, storyText, (storyArea[0] + (storyArea[2] >> 1)),
                        storyScrollY, 17, storyArea[2]);
                  // The clip is reset to a full 240 by 320 rectangle so later drawing is not cut
                  // off.
                  g.setClip(0, 0, 240, 320);
               }
               GameCanvas.drawSoftKeys(g, "NEXT", backLabel);
            }
            break;
         }
         case 13: {
            break;
         }
         case 3: {
            if (initStep != -1) {
               GameCanvas.drawMenuBackground(g);
               GameCanvas.whiteFont.selectFrame(1);
               GameCanvas.menuSprites.drawFrame(g, 13, 0, 0);
               GameCanvas.whiteFont.drawText(g, survivalTitle, 120,
                     GameCanvas.menuSprites.getMinY(13)
                           + (GameCanvas.menuSprites.getHeight(13) >> 1), 3);
               GameCanvas.smallFont.selectFrame(0);
               GameCanvas.smallFont.drawWrapped(g, survivalText, storyArea[0]
                     + (storyArea[2] >> 1), storyArea[1]
                     + (storyArea[3] >> 1), 17, storyArea[2]);
               GameCanvas.drawSoftKeys(g, nextLabel, backLabel);
               GameCanvas.whiteFont.selectFrame(1);
            }
            break;
         }
         case 15: {
            if (initStep != -1) {
               GameScreen.bgSprite.drawFrame(g, 0, 0, 0);
               GameScreen.bgSprite.drawFrame(g, 1, 0, 0);
               GameUtils.fillTiled(g, bgLayout, bgImage);
               // The glow image is centred at 60, 173 (anchor 3 is HCENTER | VCENTER) under the
               // reward frame.
               g.drawImage(glowImage, 60, 173, 3);
               // The reward artwork is frame 5 + glowIndex of the level sheet.
               levelLoader.drawFrame(g, 5 + glowIndex, 0, 0);
               GameCanvas.whiteFont.selectFrame(1);
               GameCanvas.whiteFont.drawWrapped(g, winLine1, (textLayout[0] + (textLayout[2] >> 1)),
                     (textLayout[1] + (textLayout[3] >> 1)),
                     3, textLayout[2]);
               GameCanvas.whiteFont.selectFrame(0);
               GameCanvas.drawButton(g, actionText, bgImage);
            }
            break;
         }
      }
   }

   /**
    * Runs the level list: on entry it works out which levels are open and builds a five-row window
    * over ten labels, then it moves the window with the keys and starts the chosen level.
    */
   private boolean updateLevelSelect() {
      if (initStep == -1) {
         GameUtils.loadText("/STR_ID.bin");
         lockIcon = BitmapFont.loadImage("/lock.png");
         store = new SaveManager();
         store.open();
         store.load();
         for (int index = 0; index < rmsBuffer.length; index++) {
            rmsBuffer[index] = SaveManager.getSlot((byte) (index + 1));
         }
         // If the saved stage is 1 and the saved level is 6, stage 0 opens levels 0 to 9, stage 1
         // opens 0 to 6, and stage 2 opens only 0.
         lastPlayedStage = rmsBuffer[6];
         // earlier stages are fully open, the current one up to the saved level
         if (stageNo < lastPlayedStage) {
            unlockedLevel = 9;
         } else if (stageNo == lastPlayedStage) {
            unlockedLevel = rmsBuffer[0];
         } else {
            unlockedLevel = 0;
         }
         store.close();
         levelTitle = GameUtils.getString(53);
         GameUtils.textData = null;
         // Five rows are visible out of maxListSize labels; visibleItems is refilled from allItems
         // whenever the selection moves.
         visibleItems = new String[5];
         allItems = new String[maxListSize];
         for (int i = 0; i < allItems.length; ++i) {
            allItems[i] = levelTitle + " " + (i + 1);
         }
         for (int i = 0; i < visibleItems.length; ++i) {
            visibleItems[i] = levelTitle + " " + (i + 1);
         }
         // The list opens on the level currently in memory; for the first five, the row equals the
         // level index.
         listCursor = selection = levelNo;
         if (selection >= visibleItems.length) {
            for (int i = 0; i < visibleItems.length; i++) {
               // For selection 5 and above, the window ends at the selection: selection 7 shows
               // allItems[3] to allItems[7], and the highlight sits on the last row.
               int index = (selection - (visibleItems.length - 1) + i);
               visibleItems[i] = allItems[index];
            }
            listCursor = visibleItems.length - 1;
         }
         // Starts with the "more below" indicator frame used by the story screen.
         scrollHint = 10;
         initStep++;
      }
      if (GameCanvas.isKeyPressed(64)) {
         initStep = -1;
         state = 4;
      } else if (!GameCanvas.isKeyPressed(1)
            && !GameCanvas.isKeyPressed(2)) {
         if (GameCanvas.isKeyPressed(8)) {
            // Down stops at index 9; the window is rebuilt even when the selection did not change.
            if (selection < 9) {
               scrollHint = 10;
               selection++;
            }
            // The window scrolls only once the selection passes the fifth row; below that it stays
            // at levels 1 to 5 and the row follows the selection.
            if (selection >= visibleItems.length) {
               for (int i = 0; i < visibleItems.length; i++) {
                  int index = (selection - (visibleItems.length - 1) + i);
                  visibleItems[i] = allItems[index];
               }
               listCursor = visibleItems.length - 1;
            } else {
               for (int i = 0; i < visibleItems.length; i++) {
                  visibleItems[i] = allItems[i];
               }
               listCursor = selection;
            }
         } else if (GameCanvas.isKeyPressed(4)) {
            // Up stops at index 0 and uses the same window rule as moving down.
            if (selection > 0) {
               scrollHint = 10;
               selection--;
            }
            if (selection >= visibleItems.length) {
               for (int i = 0; i < visibleItems.length; i++) {
                  int index = (selection - (visibleItems.length - 1) + i);
                  visibleItems[i] = allItems[index];
               }
               listCursor = visibleItems.length - 1;
            } else {
               for (int i = 0; i < visibleItems.length; i++) {
                  visibleItems[i] = allItems[i];
               }
               listCursor = selection;
            }
         } else if (GameCanvas.isKeyPressed(16)
               || GameCanvas.isKeyPressed(32)) {
            // Only open levels start; level 0 goes through the stage intro first, and other levels
            // go straight to the level info.
            if (unlockedLevel >= selection) {
               levelNo = selection;
               initStep = -1;
               if (levelNo == 0) {
                  state = 6;
               } else {
                  state = 7;
               }
            }
         }
      }
      return true;
   }

   /**
    * Called once on entering the level-complete screen, before anything that state draws.
    */
   private void saveClearedLevel() { // saves progress after a cleared level and loads the result screen
      // The menu background is reloaded here if play had dropped it.
      if (GameCanvas.menuBackground == null) {
         GameCanvas.menuBackground = BitmapFont.loadImage("/menubg.png");
      }
      store = new SaveManager();
      store.open();
      store.load();
      // Lives and score are read from the board before it is released at the end of this method.
      lives = board.lives;
      totalScore = board.score;
      lastLevel = levelNo;
      // Advances to the next level, moving into the next stage after index 9: stage 1 level 9
      // becomes stage 2 level 0.
      levelNo = levelNo + 1;
      if (levelNo > 9) {
         stageNo++;
         levelNo = 0;
      }

      // The saved level is updated only when the player is on the saved stage or ahead of it;
      // replays of earlier stages leave slots 1 and 7 as they are.
      if (SaveManager.getSlot((byte) 7) == stageNo) {
         // Moving past the last stage makes stageNo 4, which is held at stage 3 level 9 so the
         // stage-won screen sees the final position.
         if (stageNo == 4) {
            stageNo = 3;
            levelNo = 9;
         }
         SaveManager.setSlot((byte) 7, (byte) stageNo);
         System.out.println("Lvl no inside RMS "
               + SaveManager.getSlot((byte) 1)
               + "game Lvl no " + levelNo);
         // On the saved stage, the saved level never moves backwards.
         if (SaveManager.getSlot((byte) 1) <= levelNo) {
            SaveManager.setSlot((byte) 1, (byte) levelNo);
         }
      } else if (SaveManager.getSlot((byte) 7) < stageNo) {
         if (stageNo == 4) {
            stageNo = 3;
            levelNo = 9;
         }
         SaveManager.setSlot((byte) 7, (byte) stageNo);
         SaveManager.setSlot((byte) 1, (byte) levelNo);
      }
      // Lives are saved after every cleared level, replays included.
      SaveManager.setSlot((byte) 6, (byte) lives);

      // slots 13 to 20 hold the best campaign and survival scores
      byte[] bSavedinRMS = new byte[8];
      for (int i = 0; i < bSavedinRMS.length; i++) {
         bSavedinRMS[i] = SaveManager.getSlot((byte) (i + 1 + 12));
      }
      // Best campaign score is rebuilt from slots 13 to 16, and replaced only by a strictly higher
      // total.
      int totalFromRMS = SaveManager.bytesToInt(bSavedinRMS[0], bSavedinRMS[1],
            bSavedinRMS[2], bSavedinRMS[3]);
      if (totalScore > totalFromRMS) {
         byte[] byte1 = SaveManager.intToBytes(totalScore);
         SaveManager.setSlot((byte) 13, byte1[0]);
         SaveManager.setSlot((byte) 14, byte1[1]);
         SaveManager.setSlot((byte) 15, byte1[2]);
         SaveManager.setSlot((byte) 16, byte1[3]);
      }
      // The running campaign score in slots 2 to 5 is always overwritten with the current total.
      byte[] byte2 = SaveManager.intToBytes(totalScore);
      SaveManager.setSlot((byte) 2, byte2[0]);
      SaveManager.setSlot((byte) 3, byte2[1]);
      SaveManager.setSlot((byte) 4, byte2[2]);
      SaveManager.setSlot((byte) 5, byte2[3]);

      // Every slot change above reaches storage only through this save, done before the store is
      // closed.
      store.save();
      store.close();
      // Loads the level sheet and tiled background used by the results, reward and stage-won
      // screens.
      levelLoader = new SpriteSheet("/level.png", "/level.bin");
      levelLoader.load();
      bgImage = BitmapFont.loadImage("/072e2d_level_75pc.png");
      bgLayout = levelLoader.getFrameBox(15);
      textLayout = levelLoader.getFrameBox(14);
      scoreLayout = levelLoader.getFrameBox(20);
      // The board is released once its scores have been read; the results screen still reads its
      // score fields while drawing.
      if (board != null) {
         board.release();
      }
      initStep++;
   }

   /**
    * Builds the board for the selected mode: campaign passes the parameters parsed in state 7,
    * while survival resets lives and speeds and uses the constructor with no arguments.
    */
   private void createBoard() {
      if (gameMode == 0) {
         board = new GameScreen(goalCount, goalType, moveLimit, tileKinds);
      } else {
         lives = 5;
         fallStep = 1;
         fastFallStep = 4;
         board = new GameScreen();
      }
   }

   /**
    * Reads the survival slots into rmsBuffer and the continue menu fields, then raises initStep.
    */
   private void loadSurvivalSave() {
      GameUtils.loadText("/STR_ID.bin");
      firstOption = GameUtils.getString(31);
      secondOption = GameUtils.getString(30);
      messageText = GameUtils.getString(65);
      GameUtils.textData = null;
      rmsBuffer = new byte[12];
      store = new SaveManager();
      store.open();
      store.load();
      for (int index = 0; index < rmsBuffer.length; index++) {
         rmsBuffer[index] = SaveManager.getSlot((byte) (index + 1));
      }
      // Survival lives come from slot 12 and the survival score from slots 8 to 11.
      survivalLives = rmsBuffer[11];
      lives = survivalLives;
      totalScore = SaveManager.bytesToInt(rmsBuffer[7], rmsBuffer[8],
            rmsBuffer[9], rmsBuffer[10]);
      // The store is saved and closed without any slot having been changed here.
      store.save();
      store.close();
      // A survival save counts as resumable when it holds at least one life.
      if (survivalLives >= 1) {
         canContinue = true;
         menuItems = new String[] { firstOption, secondOption };
      } else {
         menuItems = new String[] { firstOption };
      }
      selection = 0;
      confirmPending = 0;
      initStep++;
   }

   /**
    * Records a best score for the mode just played, loads the game-over text and assets, and
    * releases the board; it runs once per game over.
    */
   private void saveGameOver() {
      totalScore = board.score;
      rmsBuffer = new byte[12];
      store = new SaveManager();
      store.open();
      store.load();
      byte[] bSavedinRMS = new byte[8];
      for (int i = 0; i < bSavedinRMS.length; i++) {
         bSavedinRMS[i] = SaveManager.getSlot((byte) (i + 1 + 12));
      }
      // Campaign compares against slots 13 to 16 and survival against slots 17 to 20; either is
      // replaced only by a higher score.
      if (gameMode == 0) {
         int totalFromRMS = SaveManager.bytesToInt(bSavedinRMS[0],
               bSavedinRMS[1], bSavedinRMS[2], bSavedinRMS[3]);
         if (totalScore > totalFromRMS) {
            byte[] bytesOfInt = SaveManager.intToBytes(totalScore);
            SaveManager.setSlot((byte) 13, bytesOfInt[0]);
            SaveManager.setSlot((byte) 14, bytesOfInt[1]);
            SaveManager.setSlot((byte) 15, bytesOfInt[2]);
            SaveManager.setSlot((byte) 16, bytesOfInt[3]);
         }
      } else {
         int totalFromRMS = SaveManager.bytesToInt(bSavedinRMS[4],
               bSavedinRMS[5], bSavedinRMS[6], bSavedinRMS[7]);
         if (totalScore > totalFromRMS) {
            byte[] bytesOfInt = SaveManager.intToBytes(totalScore);
            SaveManager.setSlot((byte) 17, bytesOfInt[0]);
            SaveManager.setSlot((byte) 18, bytesOfInt[1]);
            SaveManager.setSlot((byte) 19, bytesOfInt[2]);
            SaveManager.setSlot((byte) 20, bytesOfInt[3]);
         }
      }
      store.save();
      store.close();
      // The soft key hints are reloaded because the game-over screen draws them.
      GameUtils.loadText("/STR_ID.bin");
      markerText = GameUtils.getString(75);
      hintTop = GameUtils.getString(1);
      hintBottom = GameUtils.getString(2);
      GameUtils.textData = null;
      // The game-over screen tiles the background into frame 0 of the sheet and centres its text
      // in frame 6.
      levelLoader = new SpriteSheet("/level.png", "/level.bin");
      levelLoader.load();
      bgImage = BitmapFont.loadImage("/072e2d_level_75pc.png");
      bgLayout = levelLoader.getFrameBox(0);
      textLayout = levelLoader.getFrameBox(6);
      if (board != null) {
         board.release();
      }
      initStep++;
   }

   /**
    * Releases the strings loaded for the story screen when leaving it; state 7 loads again the key
    * labels it needs.
    */
   private void clearStoryText() {
      storyText = null;
      GameCanvas.keyLabelA = null;
      GameCanvas.keyLabelB = null;
      GameCanvas.keyLabelC = null;
      GameCanvas.creditsText = null;
      GameCanvas.tab3Title = null;
   }
}
