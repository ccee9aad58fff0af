/*
 * Runs one level of a falling-piece matching game as a per-frame state machine: update() advances
 * the current state and render() draws it, and both dispatch on the shared static state and
 * subState fields. During play, pieces spawn in random columns and fall. A piece is caught on the
 * paddle's stack when its box overlaps the paddle's box, and pieces are poured from the stack into
 * the top row of a 5x5 bin. A finished pour runs drop (3), then scan (4), then either the
 * bomb-column flash (7) or run clearing (5), which leads back to drop until a scan finds nothing
 * and play (1) resumes. Bin cells hold piece styles with -1 as empty, and match lists hold cell
 * indices row*5+col as strings. The level ends by writing GameController.state: 9 on failure, 8
 * when the goal is reached.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

///
/// Game scene: state machine and renderer.
///   States: 0 = title, 1 = play, 2 = pause menu, 3 = drop, 4 = match scan,
///           5 = clear matched cells, 7 = bomb column clear.
///
public final class GameScreen
{
    /**
     * Static and -1 until a constructor sets it, so openPauseMenu and suspend act on whichever
     * screen was built last.
     */
    private static int state = -1;
    /**
     * -1 means the current state has not yet run its one-time setup; in play it stays -1 through
     * all loading steps, and renderGame draws the loading bar while it does.
     */
    private static int subState = -1;

    /**
     * Frame 0 is drawn before the falling pieces and frame 1 after them, so pieces appear between
     * the two layers.
     */
    public static SpriteSheet bgSprite;     // underneath
    /**
     * Sequence 0 advances every frame outside title and pause; sequence 1 plays once where a piece
     * reaches the floor.
     */
    private SpriteSheet fireSprite;    // on top
    /**
     * Read from GameController.gameMode; mode 0 takes the constructor's goal settings and shows
     * the goal counter, and only mode 1 saves lives and score when quitting.
     */
    private byte         gameType;
    /**
     * When positive, the HUD shows moves left and the level ends once movesUsed goes past it.
     */
    private int  moveLimit;        // 0 when there is none
    /**
     * Runs needed to finish a mode-0 level; which run counter is compared depends on
     * GameController.stageNo.
     */
    private int  goalCount;
    /**
     * Passed to every Sprite made by spawnPiece and loading step 1; fixed at 8 outside mode 0.
     */
    private int  tileKinds;
    private String  pauseLabel;
    private String  pressFireText;
    /**
     * Most recently spawned piece; each one is also appended to pieces, which is what gets updated
     * and drawn.
     */
    private Sprite       drop;
    /**
     * Scratch reference reused by the loops in update and render; after the first update loop it
     * is left on the last element of pieces.
     */
    private Sprite       spriteInstance;
    private Paddle       paddle;
    private Bin    bin;
    private String       timeLabel;
    /**
     * Paddle catch box in screen coordinates as x, y, width, height, rebuilt every play frame.
     */
    private int[]        box;
    private int[]        selectionRect;
    /**
     * HUD boxes are x, y, width, height arrays; text is centred at x + width/2, y + height/2.
     */
    private int[]        scoreBox;
    private int[]        livesBox;
    private int[]        goalBox;
    private int[]        movesBox;
    public int           lives;
    /**
     * X of the floor fire drawn while burning is set; one value, taken from the last piece that
     * reached the floor.
     */
    private int          fireX;
    /**
     * HUD sequence used for the goal counter; -1 until clearMatches first sets it to 6, 4 or 5 by
     * stage.
     */
    private int          hudFrame = -1;
    /**
     * Screen position where the pour animation is drawn, copied from the paddle when the pour
     * starts.
     */
    private int          pourX;
    private int          pourY;
    /**
     * Sprites in flight; a piece leaves it when caught, thrown back as a new sprite, or removed
     * after the floor fire ends.
     */
    private Vector       pieces;
    /**
     * Set while a piece on the floor waits for fire sequence 1 to finish; renderGame then draws
     * that sequence at fireX.
     */
    private boolean      burning;
    /**
     * True while the pour animation plays; it blocks another pour, and when it ends col is written
     * into the bin.
     */
    private boolean      pours;
    /**
     * Each flash flag is cleared by updateEffects once its sequence reports no more frames.
     */
    private boolean      bonusFlash;
    private boolean      scoreFlash;
    private boolean      goalFlash;
    private boolean      lifeFlash;
    private boolean      lifeTileFlash;

    /**
     * Static; sequences 11 to 21 are clear animations at style + 11 (20 is the extra-life flash)
     * and pour animations sit at style + 22.
     */
    public static SpriteSheet tileSprite;
    /**
     * Sequence index equals the piece style in every clear effect drawn here.
     */
    private static SpriteSheet effects_sprite;
    private static SpriteSheet hudSprite;    // HUD sprites
    /**
     * Bin column under the paddle when a pour starts; the pour writes into row 0 of this column.
     */
    private int  lockCol;
    /**
     * Style popped from the paddle's stack for the current pour.
     */
    private int     col;
    /**
     * Spawned-piece counter starting at 1 for the first piece; each multiple of 10 after a spawn
     * adds a power-up.
     */
    private int  item_count;
    /**
     * Counted only in spawnPiece and only when moveLimit is positive, so the first piece made
     * during loading is free.
     */
    private int   movesUsed = 0;       // pieces spawned, counted against the move limit
    /**
     * Staged-load step 0 to 10, advanced once per play frame while subState is -1; static and
     * reset to 0 when loading ends.
     */
    private static int loading = 0;
    /**
     * Frames played in the bomb flash; eight advancing frames, then the column is cleared.
     */
    private int   flashTicks = 0;

 // State to return to from the pause menu, and the pause menu's setup flag.
 private static int resumeState;
 /**
  * -1 makes the pause state load its strings and rebuild choices on its next frame.
  */
 private static int pauseStep;
    /**
     * The four pause items; the toggles replace their entry with the new label so identity
     * comparisons keep matching.
     */
    private String[]           choices;
 private String  yesLabel, noLabel, resumeLabel, selectLabel, soundChoice, vibrateChoice;
 private String  soundOnLabel, soundOffLabel, vibrateOnLabel, vibrateOffLabel, quitLabel, quitQuestion;
 /**
  * Selected pause item; resetMenu leaves it unchanged, so the menu reopens on the last selection.
  */
 private int     pauseIndex;
 /**
  * 0 while browsing the list, 1 while the quit confirmation is shown.
  */
 private int     pauseMode;
 /**
  * Runs found in the current scan; clearMatches multiplies the summed bonuses by it.
  */
 private int     matchCount;
 /**
  * Set only by sumLevelScore, from the three per-direction score totals.
  */
 int finalScore = 0;
 /**
  * Run counters accumulate over the whole level; totalMatches is refreshed from the other three
  * after each clear.
  */
 private int horizontalMatches = 0;
 private int diagonalMatches = 0;
 private int verticalMatches = 0;
 private int totalMatches = 0;
 private int horizontal3 = 0;
 private int horizontal4 = 0;
 private int horizontal5 = 0;
 /**
  * Per-direction score totals; each clear adds matchCount times that direction's bonus.
  */
 int horizontalScore = 0;
 private int diagonal3 = 0;
 private int diagonal4 = 0;
 private int diagonal5 = 0;
 int diagonalScore = 0;
 private int vertical3 = 0;
 private int vertical4 = 0;
 private int vertical5 = 0;
 int verticalScore = 0;
 /**
  * Each bonus holds the value for the last run of that direction found in a scan, not a sum;
  * findMatches zeroes them.
  */
 private int horizontalBonus = 0;
 private int verticalBonus = 0;
 private int risingBonus = 0;
 private int fallingBonus = 0;
 /**
  * Frames the current clear animation has played, counted across calls to clearMatches.
  */
 private int animTicks;
 int score;
 private SaveManager record;
 /**
  * Run being grown by the check methods, which scan it while appending to it.
  */
 private Vector poles;
 /**
  * Cells to clear for the current scan, as index strings row*5+col; rebuilt by findMatches and
  * emptied after each clear.
  */
 private Vector matched;
 /**
  * Tile and effect sequences chosen by clearMatches; -1 when no matched cell picked one.
  */
 private int tileAnim;
 private int effectAnim;

 /**
  * Level parameters are used only in mode 0; other modes get no goal, no move limit and 8 tile
  * kinds.
  */
 GameScreen(int goalCount, int goalType, int moveLimit, int tileKinds)
 {

  gameType = GameController.gameMode;  
  if (gameType == 0)
  {
   this.goalCount = goalCount;
   this.tileKinds = tileKinds;
   this.moveLimit = moveLimit;
  } else
  {
   this.goalCount = 0;
   this.tileKinds = 8;
   this.moveLimit = 0;
  }

  // Background and fire sheets are loaded at construction; the gameplay sheets wait for the staged
  // loading in state 1.
  bgSprite = new SpriteSheet("/bg.png", "/bg.bin");
  bgSprite.load();

  fireSprite = new SpriteSheet("/fire.png", "/fire.bin");
  fireSprite.load();

  // Soft-key label from the string table
  GameUtils.loadText("/STR_ID.bin");
  // The string table is loaded, one label is read, and the table is dropped; every later read
  // reloads it.
  pauseLabel = GameUtils.getString(76);
  // The string table is not needed any more.
  GameUtils.textData = null;

  // The state runs its setup on its first frame.
  subState = -1;

  if(GameController.stageNo == 0 && GameController.levelNo == 0) // title screen only on the very first level
  {
   state = 0;
  }
  else
  {
   // Later levels skip the title and go straight into play, starting with the loading steps.
   state = 1;
  }
 }

 /**
  * Uses the same fixed settings as the non-zero mode branch above, whatever gameMode is, and
  * always starts on the title.
  */
 public GameScreen()
 {
  gameType = GameController.gameMode;  
  goalCount = 0;
  tileKinds = 8;
  moveLimit = 0;
  
  bgSprite = new SpriteSheet("/bg.png", "/bg.bin");
  bgSprite.load();
  
  fireSprite = new SpriteSheet("/fire.png", "/fire.bin");
  fireSprite.load();
  
  // Soft-key label from the string table
  GameUtils.loadText("/STR_ID.bin");
  pauseLabel = GameUtils.getString(76);
  
  // The string table is not needed any more.
  GameUtils.textData = null;
  
  // The state runs its setup on its first frame.
  subState = -1;
  
  state = 0;
 }

 // Opens the pause menu while a level is running.
 public static void openPauseMenu()
 {
  // Ignored before any state is set, on the title, when already paused, or during setup; it does
  // not record resumeState, which the resume item restores, so that has to be set beforehand, for
  // example by suspend.
  if (state != -1 && state != 2 && subState != -1 && state != 0)
  {
   pauseStep = -1;
   state = 2;
  }
 }

 // Pauses the sound and remembers the running state.
 public static void suspend()
 {
  SoundPlayer.pauseSounds();
  // Records the running state for later resume, except while paused so the stored state is never
  // the pause menu itself.
  if (state != -1 && state != 2 && subState != -1)
  {
   resumeState = state;
  }
 }

 /**
  * Always returns true; the level's end is signalled through GameController.state instead.
  */
 public final boolean update()
 {
  // The background fire keeps animating in every state except title and pause.
  if(state != 0 && state != 2)
  {
   fireSprite.nextFrame(0);
  }

  int tempPlayerX;

  switch (state)
  {
            case 0:      //TITLE
                // One-time title setup: load the strings the popup needs and get the panel box
                // that positions its text.
                if (subState == -1)
                {
                    GameUtils.loadText("/STR_ID.bin");

                    GameCanvas.tab1Title = GameUtils.getString(33);

                    pressFireText = GameUtils.getString(86);

                    GameCanvas.howToPlayText = GameUtils.getString(42);

                    // One-time use, clear to save gc
                    GameUtils.textData = null;
                    
                    // drawTitlePopup centres the help text inside this box; leaving the title sets
                    // it back to null.
                    GameCanvas.tabPanelRect = GameCanvas.menuSprites.getFrameBox(2);
                    
                    subState++;
                }

                // Only key 16, pressed alone, starts the game

                if (!GameCanvas.isKeyPressed(64)
                        && !GameCanvas.isKeyPressed(32)
                        && !GameCanvas.isKeyPressed(1)
                        && !GameCanvas.isKeyPressed(2)
                        && !GameCanvas.isKeyPressed(8)
                        && !GameCanvas.isKeyPressed(4))
                {
                    if (GameCanvas.isKeyPressed(16))
                    {
                        // Close the panel and go to gameplay
                        GameCanvas.tabPanelRect = null;
                        // Returning subState to -1 makes the play state start its staged loading
                        // on the next frame.
                        subState = -1;
                        state = 1;
                    }
                }

                break;
    case 1:      //INGAME


        // Each frame performs one load step, and renderGame draws one bar block per completed
        // step.
        if(subState == -1)
        {
            // Resources are loaded one step per frame.
            if(loading == 0)
            {
                tileSprite = new SpriteSheet("/tiles.png", "/tiles.bin");
                tileSprite.load();
            }
            else if(loading == 1)
            {
            // The spawn x is 59 + 31 * r for a random column r; for r = 2 it gives 121.
            tempPlayerX = 45 + (31 * GameUtils.randomInt(5)) + 14;
            
             drop = new Sprite(tempPlayerX, 0, tileKinds);
             // The first piece counts as item 1, so the power-up check in play fires after spawns
             // 10, 20 and so on.
             item_count = 1;
            }
            else if(loading == 2)
            {
             paddle = new Paddle();
             bin = new Bin();
            }
            else if(loading == 3)
            {
             pieces = new Vector();
             effects_sprite = new SpriteSheet("/effect.png", "/effects.bin");
             effects_sprite.load();
            }
            else if(loading == 4)
            {
             hudSprite = new SpriteSheet("/hud.png", "/hud.bin");
             hudSprite.load();
            }
            else if(loading == 5)
            {
             // The first piece joins pieces only now, since the vector is created at step 3.
             pieces.addElement(drop);
            }
            else if(loading == 6)
            {
             
             scoreBox = new int[4];
             livesBox = new int[4];
             // goalBox keeps zeros until updateEffects reads the goal sequence's current box
             // during a goal flash.
             goalBox = new int[4];
            }
            else if(loading == 7)
            {
             scoreBox = hudSprite.getFrameBox(0);
             livesBox = hudSprite.getFrameBox(2);
            }
            else if(loading == 8)
            {
             // Score and lives carry over from GameController between levels.
             score = GameController.totalScore;
             lives = GameController.lives;
             // movesBox is fetched only with a move limit, matching the guard in renderHud that
             // reads it.
             if (moveLimit > 0) 
                 movesBox = hudSprite.getFrameBox(4);
            }
            else if(loading == 9)
            {
                GameUtils.loadText("/STR_ID.bin");

                // HUD prefix for the goal counter
                timeLabel = GameUtils.getString(64);
             // The trailing space separates the label from the count appended in renderHud.
             timeLabel = timeLabel + " ";
                GameUtils.textData = null;
            }
            
            loading += 1;
            // Step 10 has no work, so the bar shows all ten blocks for one frame before play
            // starts; resetting loading to 0 lets the next level load from the first step.
            if (loading == 11)
            {
                SoundPlayer.playSound(0, -1);
                subState++;
                loading = 0;
            }
            
            // Nothing below runs until loading has finished.
            break;
        }
          // No room left in the bin, level failed.
             if(!bin.hasEmptySlot())
             {
                GameController.initStep = -1;
                SoundPlayer.stopSounds();
                GameController.state = 9;
                subState = -1;
             }

             // input handling
                if (GameCanvas.isKeyPressed(64))
                {
                    // Open the pause menu
                    SoundPlayer.pauseSounds();
                    // Setting pauseStep to -1 makes the pause state load its labels, and
                    // resumeState lets resume come back to play.
                    pauseStep = -1;
                    resumeState = state;
                    state = 2;
                }
                else if (GameCanvas.isKeyPressed(32))
                {
                    // Key 32 does nothing during play.
                }
                else if (GameCanvas.isKeyPressed(1))
                {
                    paddle.handleKey(1);
                }
                else if( GameCanvas.isKeyPressed(2))
                {
                    paddle.handleKey(2);
                }
                else if(GameCanvas.isKeyPressed(4))
                {
                    // Throw the top piece of the stack back up
                    if (paddle.stackTop >= 0
                            && paddle.paddleX >= 57
                            && paddle.paddleX <= 181)
                    {
                        paddle.handleKey(3);
                        
                        pieces.addElement(new Sprite(paddle.paddleX, 144, paddle.pop(), Sprite.MODE_RISING));
                    }
                }
                else if(GameCanvas.isDownHeld())
                {
                 // Holding down switches every piece in flight to the falling mode, and spawns one
                 // if none is in flight.
                 for(int i = 0; i < pieces.size(); i++)
                 {
                  spriteInstance = (Sprite)pieces.elementAt(i);
                  spriteInstance.mode = Sprite.MODE_FALLING;
                 }
                 if(pieces.size() == 0)
                 {
                  drop = spawnPiece();
                  pieces.addElement(drop);

                 }
                }
                else if(GameCanvas.wasDownReleased())
                {
                 // Releasing down sets every piece back to idle mode, which the spawn check below
                 // looks for.
                 for(int i = 0; i < pieces.size(); i++)
                 {
                  spriteInstance = (Sprite)pieces.elementAt(i);
                  spriteInstance.mode = Sprite.MODE_IDLE;
                 }
                }
                else if(GameCanvas.isKeyPressed(16) && !pours)
                {
                    // Pour the top piece of the stack into the bin column below
                    lockCol = (paddle.paddleX - 58) / 30;
                    if(bin.cells[0][lockCol] == -1 && paddle.stackTop>=0)
                    {
                     paddle.handleKey(3);
                     col = paddle.pop();
                     pours = true;
                     pourX = paddle.paddleX;
                     pourY = paddle.rowY;
                    }
                }
            
            // The catch box is stackAnim frame 0's box shifted by the paddle position, so it
            // follows the paddle every frame.
            if(paddle!=null)
            {
             paddle.update();
             paddle.buffer = paddle.stackAnim.getFrameBox(0);
             paddle.buffer[0] += paddle.paddleX;
             paddle.buffer[1] += paddle.rowY;
             box = paddle.buffer;
            }
            
             if (pieces != null)
             {
                 // Each piece moves according to its own mode.
                 for (int i = 0; i < pieces.size(); i++)
                 {
                  spriteInstance = (Sprite)pieces.elementAt(i);
                  spriteInstance.update(spriteInstance.mode);
                 }
                 // The test reads the last piece in the vector, the newest one; once it has fallen
                 // to y 80 in idle mode, the next piece spawns.
                 if(spriteInstance.y >= 80 && spriteInstance.mode == Sprite.MODE_IDLE)
                 {
                  drop = spawnPiece();
                  pieces.addElement(drop);
                  // Power-up styles are 8 to 10 in mode 0; otherwise w 0 gives 8 and w 1 becomes
                  // 2, giving 10, so style 9 never drops outside mode 0.
                  if(item_count%10 ==0) // every tenth piece also drops a power-up
                  {
                   int tempPowX = 45 + (31 * GameUtils.randomInt(5)) + 14;
                   Sprite powerUp;
                   if(gameType ==0)
                   {
                    int w = GameUtils.randomInt(3);
                    // Power-ups start at y -20, above the top edge where normal pieces start.
                    powerUp = new Sprite(tempPowX, -20, w+8,Sprite.MODE_IDLE);
                   }
                   else
                   {
                    int w = GameUtils.randomInt(2);
                    if(w ==1)
                    {
                     w++;
                    }
                    powerUp = new Sprite(tempPowX, -20, w+8,Sprite.MODE_IDLE);
                   }
                   drop = powerUp;
                   pieces.addElement(drop);
                  }
                 }
                 for (int i = 0; i < pieces.size(); i++)
                 {
                    spriteInstance = (Sprite)pieces.elementAt(i);
                    // A piece at y 210 or below stays in place until fire sequence 1 finishes, and
                    // only then is removed; styles 8, 9 and 10 cost no life.
                    if (spriteInstance.y >= 210)
                    {
                        burning = true;
                        fireX = spriteInstance.x;
                        if(fireSprite.advanceFrame(1))
                        {
                        // wait for the fire animation

                        }
                        else
                        {
                        pieces.removeElementAt(i);
                        // Stepping i back keeps the element that shifted into slot i from being
                        // skipped.
                        i--;
                        burning = false;
                        fireSprite.resetFrame(1);
                        if(!(spriteInstance.style == 8 || spriteInstance.style == 9 || spriteInstance.style == 10))
                        {
                        lives--;
                        
                        if(GameCanvas.vibrateOn)
                        {
                            GameCanvas.vibrate(100);
                        }
                        }
                        }
                        // No lives left: end the level right away.
                        if (lives < 1)
                        {
                            GameController.initStep = -1;
                            SoundPlayer.stopSounds();
                            GameController.state = 9;
                            subState = -1;
                        }
                    }
                 }
             }
         // Touching edges count as contact: with box x 10 and width 20 against a piece at x 30, 10
         // + 20 < 30 is false, so they overlap.
         for(int i=0; i<pieces.size(); i++)
         {
            spriteInstance = (Sprite)pieces.elementAt(i);
            selectionRect = spriteInstance.getBounds();
         
            // paddle box overlaps the piece box
            if (!(box[0] + box[2] < selectionRect[0]
                    || box[1] + box[3] < selectionRect[1]
                    || box[0] > selectionRect[0] + selectionRect[2]
                    || box[1] > selectionRect[1] + selectionRect[3]))
            {
             // Style 9 is used up on contact: one life is added and the bonus, life and tile
             // flashes start.
             if (spriteInstance.style == 9)      // extra life
             {
                 bonusFlash = true;
                 lifeFlash = true;
                 lifeTileFlash = true;
                 lives += 1;
                 pieces.removeElementAt(i);
                 i--;
             }
             else
             {
                 // push the piece onto the paddle's stack (at most 5)
                 boolean pushed;
                 // stackTop is -1 when empty and goes up to 4, so the stack holds at most five
                 // styles; when it is full the piece stays in flight.
                 if (paddle.stackTop < 4)
                 {
                     paddle.stack[paddle.stackTop + 1] = spriteInstance.style;
                     paddle.stackTop++;
                     pushed = true;
                 }
                 else
                 {
                     pushed = false;
                 }
                 
                 if(pushed)
                 {
                  pieces.removeElementAt(i);
                  i--;
                 }
                 else
                 {
                  System.out.println("Satck is full now.");
                 }
              
             }
            }
         }
         if(pours)
         {
         // The pour sequence for the poured style plays one frame per update; when it ends the
         // style lands in row 0 and state 3 lets it fall.
         if(tileSprite.advanceFrame(col+22))
         {
         }
         else
         {
         bin.cells[0][lockCol] = col;
         pours = false;
         tileSprite.resetFrame(col+22);
         state = 3;
         }
         }
            // Keeps at least one piece in flight at all times.
            if (pieces.size()==0)
                {
                drop = spawnPiece();
                pieces.addElement(drop);
                }
                // Move limit used up
                if(moveLimit >0 && movesUsed > moveLimit)
                {
                    GameCanvas.clearPlayer();
                    GameController.initStep = -1;
                    GameController.state = 9;
                    subState = -1;
                }
             if(lives < 1)
             {
                GameController.initStep = -1;
                GameController.state = 9;
                subState = -1;
             }

                // Flash effects advance once per play frame, and also from the bin states.
                updateEffects();
            break;
        case 2:      // pause menu
            // Pause setup: labels start from the current volume (100 counts as on) and the
            // vibration flag.
            if(pauseStep == -1)
            {
                GameUtils.loadText("/STR_ID.bin");
                selectLabel = GameUtils.getString(18);
                yesLabel = GameUtils.getString(1);
                noLabel = GameUtils.getString(2);
                quitQuestion = GameUtils.getString(65);
                resumeLabel = GameUtils.getString(30);
                soundOnLabel = GameUtils.getString(47);
                soundOffLabel = GameUtils.getString(48);
                vibrateOnLabel = GameUtils.getString(49);
                vibrateOffLabel = GameUtils.getString(50);
                quitLabel = GameUtils.getString(21);
                // One-time use, clear to save gc
                GameUtils.textData = null;

                GameCanvas.clearInput();
                pauseMode = 0;
                if (SoundPlayer.getVolume() == 100)
                {
                    soundChoice = soundOnLabel;
                }
                else
                {
                    soundChoice = soundOffLabel;
                }
                if (GameCanvas.vibrateOn)
                {
                    vibrateChoice = vibrateOnLabel;
                }
                else
                {
                    vibrateChoice = vibrateOffLabel;
                }

                // choices holds the label references themselves; the select handler compares with
                // ==, so entries must be these exact objects.
                choices = new String[]{resumeLabel, soundChoice, vibrateChoice, quitLabel};

                GameCanvas.clearPlayer();
                pauseStep++;
            }

            // This key only closes the quit confirmation; in list mode it does nothing.
            if (GameCanvas.isKeyPressed(64))
            {
                // closes the quit confirmation
                if (pauseMode == 1)
                {
                    pauseMode = 0;
                }
            }
            else if (pauseMode == 0 && GameCanvas.isKeyPressed(4))
            {
                // previous item, wraps around
                pauseIndex--;
                if (pauseIndex < 0)
                {
                    pauseIndex = choices.length - 1;
                }
            }
            else if (pauseMode == 0 && GameCanvas.isKeyPressed(8))
            {
                // next item, wraps around
                pauseIndex++;
                if (pauseIndex > (choices.length-1))
                {
                    pauseIndex = 0;
                }
            }
            else if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(32))
            {
                // In confirmation mode either select key confirms the quit.
                if (pauseMode == 1)
                {
                    // Quit confirmed; store lives and score first.
                    if(gameType == 1)
                    {
                  record = new SaveManager();
                  record.open();
                  record.load();
                  SaveManager.setSlot((byte) 12, (byte) lives);
                  byte[] bs = SaveManager.intToBytes(score);
                  SaveManager.setSlot((byte) 8, bs[0]);
                  SaveManager.setSlot((byte) 9, bs[1]);
                  SaveManager.setSlot((byte) 10, bs[2]);
                  SaveManager.setSlot((byte) 11, bs[3]);
                  record.save();
                  record.close();
                    }

                    // Quitting frees the menu strings and sprites and hands control to GameCanvas
                    // state 1; the break skips the toggles below.
                    resetMenu();
                    release();
                    GameCanvas.state = 1;
                    break;
                }

                // sound toggle
                if (choices[pauseIndex] == soundChoice)
                {
                    // Volume is treated as on or off: 0 switches to 100, anything else switches to
                    // 0.
                    if (SoundPlayer.getVolume() == 0)
                    {
                        SoundPlayer.setVolume(100);
                        soundChoice = soundOnLabel;
                    }
                    else
                    {
                        soundChoice = soundOffLabel;
                        SoundPlayer.setVolume(0);
                    }
                    // The new label goes back into choices so the next press still matches
                    // soundChoice.
                    choices[pauseIndex] = soundChoice;
                }
                // vibration toggle
                else if (choices[pauseIndex] == vibrateChoice)
                {
                    if (!GameCanvas.vibrateOn)
                    {
                        GameCanvas.vibrateOn = true;
                        vibrateChoice = vibrateOnLabel;
                        // A short vibration confirms that vibration has been turned on.
                        GameCanvas.vibrate(100);
                    }
                    else
                    {
                        GameCanvas.vibrateOn = false;
                        vibrateChoice = vibrateOffLabel;
                    }
                    choices[pauseIndex] = vibrateChoice;
                }
                // resume
                else if (choices[pauseIndex] == resumeLabel)
                {
                    // Clearing pauseStep makes the next pause reload its labels; play continues in
                    // the state recorded when pausing.
                    resetMenu();
                    SoundPlayer.resumeSounds();
                    state = resumeState;
                }
                // quit asks for confirmation
                else if (choices[pauseIndex] == quitLabel && pauseMode == 0)
                {
                    // The first confirmation press only shows the question; the quit happens on
                    // the next select press, handled above.
                    pauseMode = 1;
                }
            }

            break;
        case 3:      // drop pieces into gaps
            dropPieces();
            break;
        case 4:
            findMatches();
            
            break;
        case 5:      // clear matched cells
            clearMatches();
            break;

        case 7:
            flashClear();
            break;

  }
  return true;
 }

   /**
    * Outside pause, every state gets background, fire and shadow first; the pause state draws the
    * game itself through renderGame.
    */
   public final void render(Graphics gm)
  {
    if (state != 2)
    {
     bgSprite.drawFrame(gm, 0, 0, 0);  // frame 0 = background layer
     fireSprite.drawCurrentFrame(gm, 0, 120, 228);
     bgSprite.drawFrame(gm, 1, 0, 0);  // frame 1 = shadow layer
     
     if (state != 0)
     {
      GameCanvas.drawSoftKeys(gm, "", pauseLabel);
     }
    }

    switch (state)
    {
        case 0:// title pop-up
            if (subState != -1) drawTitlePopup(gm);
            break;
        case 1:// play
            renderGame(gm);
            break;
        case 2:// pause menu over the game screen
            // Until setup has run, choices is not built, so the pause frame draws nothing.
            if (pauseStep == -1)
            {
                // nothing until the menu is set up
            }
            else
            {
                renderGame(gm);
                drawPauseUI(gm);
            }
            break;
      case 3:
       // Drop and scan frames draw the scene without the pour or floor fire, since neither can be
       // active here.
       for(int i = 0; i < pieces.size(); i++)
       {
        spriteInstance = (Sprite)pieces.elementAt(i);
        spriteInstance.draw(gm);
       }
       bin.draw(gm);
       paddle.render(gm);
       renderHud(gm);           
            break;
      case 4:
       for(int i = 0; i < pieces.size(); i++)
       {
        spriteInstance = (Sprite)pieces.elementAt(i);
        spriteInstance.draw(gm);
       }
       bin.draw(gm);
       paddle.render(gm);
       renderHud(gm);
            break;
      case 5:
       for(int i = 0; i < pieces.size(); i++)
       {
        spriteInstance = (Sprite)pieces.elementAt(i);
        spriteInstance.draw(gm);
       }
       bin.draw(gm);
       paddle.render(gm);
       
    // Each matched cell gets its style's clear tile and effect at x = 58 + 31*col, y = 248 +
    // 12*row; cell 13 gives row 2, column 3, x 151, y 272. Only the sequence chosen in
    // clearMatches advances, and style 9 has no branch here.
    for (int i = 0; i < matched.size(); i++)
    {
     int cell = Integer.parseInt((String)matched.elementAt(i));

     int row = cell / 5;
     int cellCol = cell % 5;
     int x = 44 + cellCol * 31 + 14;
     int y = 238 + row * 12 + 10;

     if(bin.cells[row][cellCol]!=-1)
     {
      if(bin.cells[row][cellCol] == 0)
      {
          tileSprite.drawCurrentFrame(gm, 11, x, y);
          effects_sprite.drawCurrentFrame(gm, 0, x, y);
      }
      else if(bin.cells[row][cellCol] == 1)
      {
          tileSprite.drawCurrentFrame(gm, 12, x, y);
          effects_sprite.drawCurrentFrame(gm, 1, x, y);
      }
      else if(bin.cells[row][cellCol] == 2)
      {
          tileSprite.drawCurrentFrame(gm, 13, x, y);
          effects_sprite.drawCurrentFrame(gm, 2, x, y);
      }
      else if(bin.cells[row][cellCol] == 3)
      {
          tileSprite.drawCurrentFrame(gm, 14, x, y);
          effects_sprite.drawCurrentFrame(gm, 3, x, y);
      }
      else if(bin.cells[row][cellCol] == 4)
      {
          tileSprite.drawCurrentFrame(gm, 15, x, y);
          effects_sprite.drawCurrentFrame(gm, 4, x, y);
      }
      else if(bin.cells[row][cellCol] == 5)
      {
          tileSprite.drawCurrentFrame(gm, 16, x, y);
          effects_sprite.drawCurrentFrame(gm, 5, x, y);
      }
      else if(bin.cells[row][cellCol] == 6)
      {
          tileSprite.drawCurrentFrame(gm, 17, x, y);
          effects_sprite.drawCurrentFrame(gm, 6, x, y);
      }
      else if(bin.cells[row][cellCol] == 7)
      {
          tileSprite.drawCurrentFrame(gm, 18, x, y);
          effects_sprite.drawCurrentFrame(gm, 7, x, y);
      }
      else if(bin.cells[row][cellCol] == 8)
      {
       tileSprite.drawCurrentFrame(gm, 19, x, y);
       effects_sprite.drawCurrentFrame(gm, 8, x, y);
      }
      else if(bin.cells[row][cellCol] == 10)
      {
          tileSprite.drawCurrentFrame(gm, 21, x, y);
          effects_sprite.drawCurrentFrame(gm, 10, x, y);
      }
     }
    }         
       renderHud(gm);
            break;
   case 7:            
       // Every bomb-column cell that is still filled is drawn with tile sequence 12 and effect 10,
       // whatever its style.
       if (subState != -1)
    {
     renderHud(gm);
     for(int i = 0; i < pieces.size(); i++)
     {
      spriteInstance = (Sprite)pieces.elementAt(i);
      spriteInstance.draw(gm);
     }
     bin.draw(gm);
     paddle.render(gm);
     
     for (int i = 0; i < matched.size(); i++)
     {
      int cell = Integer.parseInt((String)matched.elementAt(i));
      int row = cell / 5;
      int cellCol = cell % 5;

      if (bin.cells[row][cellCol] == -1) continue; // already cleared

      tileSprite.drawCurrentFrame(gm, 12, 44 + cellCol * 31 + 14, 238 + row * 12 + 10);
      effects_sprite.drawCurrentFrame(gm, 10, 44 + cellCol * 31 + 14, 238 + row * 12 + 10);
     }
    }
       break;
    }
  }

 // Title pop-up panel
 private void drawTitlePopup(Graphics gm)
 {
  // Title popup: tiled panel, menu frame 2, the title centred in that frame, and the help text
  // wrapped to the panel width.
  GameUtils.fillTiled(gm, GameCanvas.panelRect, GameCanvas.panelImage);
  GameCanvas.menuSprites.drawFrame(gm, 2, 0, 0);
  GameCanvas.whiteFont.selectFrame(1);
  GameCanvas.whiteFont.drawText(gm, GameCanvas.tab1Title, 120,
          GameCanvas.menuSprites.getMinY(2) + (GameCanvas.menuSprites.getHeight(2) >> 1), 3);
  GameCanvas.smallFont.selectFrame(0);
  GameCanvas.smallFont.drawWrapped(gm, GameCanvas.howToPlayText, 120,
          GameCanvas.tabPanelRect[1] + (GameCanvas.tabPanelRect[3] >> 1), 3, GameCanvas.tabPanelRect[2]);
  GameCanvas.drawSoftKeys(gm, pressFireText, GameCanvas.hintRight);
 }

 // Pause menu items and the quit confirmation box
 private void drawPauseUI(Graphics gm)
 {
  // Item i sits at y = 116 + i * h, with h the height of menu frame 1; the selected row gets that
  // frame behind it and the other font frame.
  GameUtils.fillTiled(gm, GameCanvas.panelRect, GameCanvas.panelImage);
  GameCanvas.whiteFont.selectFrame(1);
  for (int i = 0; i < choices.length; i++)
  {
   GameCanvas.whiteFont.selectFrame(0);
   if (i == pauseIndex)
   {
    GameCanvas.menuSprites.drawFrame(gm, 1, 120, 116 + i * GameCanvas.menuSprites.getHeight(1));
    GameCanvas.whiteFont.selectFrame(1);
   }
   GameCanvas.whiteFont.drawText(gm, choices[i], 120,
           (GameCanvas.menuSprites.getHeight(1) >> 1) + 116 + i * GameCanvas.menuSprites.getHeight(1), 3);
  }
  // The quit question is drawn as a white box over the list with yes and no soft keys; returning
  // skips the select label.
  if (pauseMode == 1)
  {
   gm.setColor(0);
   gm.drawRect(17, 220, 207, 44);
   gm.setColor(255, 255, 255);
   gm.fillRect(18, 221, 206, 43);
   GameCanvas.whiteFont.selectFrame(1);
   GameCanvas.whiteFont.drawWrapped(gm, quitQuestion, 121, 242, 3, 206);
   GameCanvas.drawSoftKeys(gm, yesLabel, noLabel);
   return;
  }
  GameCanvas.drawSoftKeys(gm, selectLabel, "");
 }

 
 // In-game view, or the loading bar while resources load.
 private void renderGame(Graphics gm)
 {
  // While loading, a white screen shows the loading image and a bar with room for ten blocks,
  // filled with one block per completed step.
  if(subState == -1)
  {
   gm.setColor(255,255,255);
   gm.fillRect(0,0,240,320);                        // Background
   
   gm.drawImage(GameUtils.loadingImage, 77, 67, 0);
   
   // Loading bar with one block per loaded step
   gm.setColor(0);
   gm.fillRect(64,223,10 * GameUtils.loadingBar.getWidth() + 2, GameUtils.loadingBar.getHeight()+1);

   gm.setColor(124,21,90);
   gm.drawRect(   64,223,10 * GameUtils.loadingBar.getWidth() + 2, GameUtils.loadingBar.getHeight()+1);

   for (int i = 0; i < loading; i++)
    {
    gm.drawImage(GameUtils.loadingBar, 65 + i * GameUtils.loadingBar.getWidth(), 224,0);
    }
   
   return;
  }
  
  // Draw order: background, fire loop, falling pieces, floor fire, shadow layer, soft key, paddle,
  // pour, bin, HUD.
  bgSprite.drawFrame(gm, 0, 0, 0);
  fireSprite.drawCurrentFrame(gm, 0, 120, 228);
  GameCanvas.whiteFont.selectFrame(1);
  // falling pieces are drawn between background and shadow layer
  for (int i = 0; i < pieces.size(); i++)
  {
   spriteInstance =(Sprite)pieces.elementAt(i);
   spriteInstance.draw(gm);
  }
  if(burning)
   {
    fireSprite.drawCurrentFrame(gm, 1, fireX, 228);
   }
  bgSprite.drawFrame(gm, 1, 0, 0);
  if (state != 2)
  {
   GameCanvas.drawSoftKeys(gm, "", pauseLabel);
  }
  paddle.render(gm);
  if(pours)
   {
   // The pour is drawn at the position recorded when it started, not at the paddle's current
   // position.
   tileSprite.paintCurrentFrame(gm, col+22, pourX, pourY);
   }
  bin.draw(gm);
  renderHud(gm);
 }

 // HUD: bars, counters and flash effects.
 private void renderHud(Graphics gm)
 {
  // HUD frames 2 and 0 are drawn every frame; the flash frames and the goal counter are drawn over
  // them only while their flags are set.
  hudSprite.drawFrame(gm, 2, 0, 0);
  hudSprite.drawFrame(gm, 0, 0, 0);
  
       if (bonusFlash)   hudSprite.paintCurrentFrame(gm, 1, 0, 0);
       if (scoreFlash) hudSprite.paintCurrentFrame(gm, 0, 0, 0);
       // The goal counter shows goalCount minus the stage's counter: stages 0 and 3 use
       // totalMatches, stage 1 horizontal and stage 2 diagonal. With a goal of 10 and 3 horizontal
       // runs in stage 1, it shows the label and 7.
       if (goalFlash)
       {
           hudSprite.paintCurrentFrame(gm, hudFrame, 0, 0);     // goal counter
           GameCanvas.whiteFont.selectFrame(0);
           if (GameController.stageNo == 0)
           {
               GameCanvas.whiteFont.drawText(gm, timeLabel + (goalCount-totalMatches), goalBox[0]+(goalBox[2]>>1), goalBox[1]+(goalBox[3]>>1), 3);
           }
           else if (GameController.stageNo == 1)
           { 
               GameCanvas.whiteFont.drawText(gm, timeLabel + (goalCount-horizontalMatches), goalBox[0]+(goalBox[2]>>1), goalBox[1]+(goalBox[3]>>1), 3);
           }
           else if (GameController.stageNo == 2)
           {
               GameCanvas.whiteFont.drawText(gm, timeLabel + (goalCount-diagonalMatches), goalBox[0]+(goalBox[2]>>1), goalBox[1]+(goalBox[3]>>1), 3);
           }
           else if (GameController.stageNo == 3)
           {
               GameCanvas.whiteFont.drawText(gm, timeLabel + (goalCount-totalMatches), goalBox[0]+(goalBox[2]>>1), goalBox[1]+(goalBox[3]>>1), 3);
           }
       }
  // score and lives
  GameCanvas.whiteFont.selectFrame(1);
  GameCanvas.whiteFont.drawText(gm, "" +score , scoreBox[0]+(scoreBox[2]>>1), scoreBox[1]+(scoreBox[3]>>1), 3);
  GameCanvas.whiteFont.drawText(gm, "" +lives, livesBox[0]+(livesBox[2]>>1), livesBox[1]+(livesBox[3]>>1), 3);
  if (moveLimit > 0)
  {
   hudSprite.drawFrame(gm, 4, 0, 0);
         // Moves left can show -1 on the frame the limit is passed.
         GameCanvas.whiteFont.drawText(gm, "" +(moveLimit - movesUsed), movesBox[0]+(movesBox[2]>>1), movesBox[1]+(movesBox[3]>>1), 3);
  }
  // The extra-life flashes are drawn at the paddle's position, from the HUD and tile sheets.
  if (lifeFlash)   hudSprite.paintCurrentFrame(gm, 7, paddle.paddleX, paddle.rowY);
  if (lifeTileFlash)
  {
   tileSprite.paintCurrentFrame(gm, 20, paddle.paddleX, paddle.rowY);
   
  }
 }

 // New piece at the top of a random column.
 private Sprite spawnPiece()
    {
        // A new piece at y 0 in a random column (x = 59 + 31 * r); each call counts toward
        // item_count, and toward movesUsed only under a move limit.
        int xPos = 45 + (31 * GameUtils.randomInt(5)) + 14;

        System.out.println("new X"+xPos);
        Sprite result = new Sprite(xPos, 0, tileKinds);
        item_count++;
        if (moveLimit > 0) movesUsed++;
        return result;
    }

 // Advances and ends the HUD flash animations.
        private void updateEffects()
        {
            // Each active flash advances one frame per call; when its sequence ends, the flash is
            // reset and its flag cleared. Several states call this, so flashes keep playing during
            // drop, scan and clear.
            if (bonusFlash)
            {
                if (hudSprite.advanceFrame(1))
                {
                }
                else
                {
                    bonusFlash = false;
                    hudSprite.resetFrame(1);
                }
            }

            if (scoreFlash)
            {
                if (hudSprite.advanceFrame(0))
                {
                }
                else
                {
                    scoreFlash = false;
                    hudSprite.resetFrame(0);
                }
            }

            // goal counter
            if (goalFlash)
            {
                if (hudFrame != -1)
                {
                    // The goal box is read from the sequence's current frame before advancing, so
                    // the counter text follows the animated box.
                    goalBox = hudSprite.getCurrentBox(hudFrame);
                }

                if (hudSprite.advanceFrame(hudFrame))
                {
                }
                else
                {
                    hudSprite.resetFrame(hudFrame);
                    goalFlash = false;
                }
            }

            // extra-life effect on the paddle
            if (lifeFlash)
            {
                if (hudSprite.advanceFrame(7))
                {
                }
                else
                {
                    hudSprite.resetFrame(7);
                    lifeFlash = false;
                }
                // The tile flash advances only while lifeFlash is still set.
                if (lifeTileFlash)
                {
                    if (tileSprite.advanceFrame(20))
                    {
                    }
                    else
                    {
                        lifeTileFlash = false;
                        tileSprite.resetFrame(20);
                    }
                }
            }
        }

 // Frees the pause menu strings.
 private void resetMenu()
 {
  // Drops the pause labels and choices and sets pauseStep to -1, so the next pause rebuilds them
  // from the string table.
  GameCanvas.clearInput();
  GameCanvas.clearHeld();
  pauseStep = -1;
  GameCanvas.clearInput();
  resumeLabel = null;
  soundOnLabel = null;
  soundOffLabel = null;
  vibrateOnLabel = null;
  vibrateOffLabel = null;
  quitLabel = null;
  quitQuestion = null;
  selectLabel = null;
  choices = null;
 }

 public final void release()
 {

  // The gameplay sheets are static, so dropping them here means the next level's loading steps
  // create them again.
  effects_sprite = null;
  hudSprite = null;
  paddle = null;
  tileSprite = null;
  fireSprite = null;

 }

   private void findMatches()
  {

    // Per-scan values are reset here; the run counters and score totals keep accumulating across
    // scans.
    matchCount = 0;
    horizontalBonus = 0;
    verticalBonus = 0;
    risingBonus = 0;
    fallingBonus = 0;
    
    matched = new Vector();
    
    for(int i = 0; i < 5; i++)
    {
     for(int j = 0; j < 5; j++)
     {
         // Any style 10 cell adds its whole column without duplicates: a bomb at row 3, column 1
         // adds cells 1, 6, 11, 16 and 21.
         if(bin.cells[i][j] == 10)  // bomb clears its whole column
         {

             int bombCol = j;
             for(int k = 0; k < 5; k++)
             {
                 if(!containsPiece( matched, k*5+bombCol))
                 {
                     matched.addElement( "" + (k*5+bombCol));
                 }
             }
         }
     }
    }
     
    if(matched.size()>0)
    {
     // Bombs take priority: runs are not scanned in this pass, and after the flash the drop state
     // leads to a fresh scan.
     state = 7;
    }
    else
    {
     collectRuns();
    }
    updateEffects();
  }

        // Collects runs of 3 to 5 in all four directions.
        private void collectRuns() {

        // Horizontal

        for (int i = 0; i < 5; i++) {
            // Each pass grows a run from every filled cell not already in matched, and records it
            // only at size 3, 4 or 5, so lines of one or two cells are ignored.
            for (int j = 0; j < 5; j++) {

                if (bin.cells[i][j] == -1) {
                    continue;
                }

                // A fresh vector for each seed, so runs from different seeds never mix.
                poles = new Vector();

                if (containsPiece(matched, i * 5 + j)) {
                    continue; // already part of a run
                }

                poles.addElement("" + (i * 5 + j));

                checkhoriz();

                if (poles.size() == 5)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    matchCount++;
                    // Horizontal bonuses are 100, 500 and 1000 for runs of 3, 4 and 5.
                    horizontalBonus = 1000;
                    horizontal5++;
                    horizontalMatches++;
                } else if (poles.size() == 4)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    matchCount++;
                    horizontalMatches++;
                    horizontal4++;
                    horizontalBonus = 500;
                } else if (poles.size() == 3)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    horizontalMatches++;
                    horizontal3++;
                    matchCount++;
                    horizontalBonus = 100;
                }
            }
        }

        // Vertical
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {

                if (bin.cells[i][j] == -1) {
                    continue;
                }

                poles = new Vector();

                if (containsPiece(matched, i * 5 + j)) {
                    continue; // already part of a run
                }

                poles.addElement("" + (i * 5 + j));

                checkvert();

                if (poles.size() == 5)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    matchCount++;
                    verticalMatches++;
                    vertical5++;
                    // Vertical bonuses are 50, 1000 and 1500 for runs of 3, 4 and 5.
                    verticalBonus = 1500;
                } else if (poles.size() == 4)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    matchCount++;
                    verticalMatches++;
                    vertical4++;
                    verticalBonus = 1000;
                } else if (poles.size() == 3)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    verticalMatches++;
                    matchCount++;
                    vertical3++;
                    verticalBonus = 50;
                }
            }
        }

        // Diagonal, bottom-left to top-right
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {

                if (bin.cells[i][j] == -1) {
                    continue;
                }

                poles = new Vector();

                if (containsPiece(matched, i * 5 + j)) {
                    continue; // already part of a run
                }

                poles.addElement("" + (i * 5 + j));

                checkDiagUp();

                if (poles.size() == 5)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    matchCount++;
                    diagonal5++;
                    diagonalMatches++;
                    // Each diagonal direction sets its own bonus (500, 1000, 2000), and both add
                    // to diagonalMatches.
                    risingBonus = 2000;
                } else if (poles.size() == 4)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    diagonalMatches++;
                    diagonal4++;
                    matchCount++;
                    risingBonus = 1000;
                } else if (poles.size() == 3)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    diagonalMatches++;
                    diagonal3++;
                    matchCount++;
                    risingBonus = 500;
                }
            }
        }

        // Diagonal, top-left to bottom-right

        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {

                if (bin.cells[i][j] == -1) {
                    continue;
                }

                poles = new Vector();

                if (containsPiece(matched, i * 5 + j)) {
                    continue; // already part of a run
                }

                poles.addElement("" + (i * 5 + j));

                checkDiagDown();

                if (poles.size() == 5)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    diagonalMatches++;
                    diagonal5++;
                    matchCount++;
                    fallingBonus = 2000;
                } else if (poles.size() == 4)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    diagonalMatches++;
                    diagonal4++;
                    matchCount++;
                    fallingBonus = 1000;
                } else if (poles.size() == 3)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        matched.addElement("" + (value));
                    }

                    diagonalMatches++;
                    diagonal3++;
                    matchCount++;
                    fallingBonus = 500;
                }
            }
        }

        // Any run sends the screen to clearing; with none, play resumes.
        if(matched.size()>0)
    {
     state = 5;
    }
    else
    {
     state = 1;
    }
    
  }
  
  // Is this SpriteCol index in floow?
  private static boolean containsPiece(Vector floow, int SpriteCol)
  {
   // Linear scan that parses each stored string back to an index; both poles and matched use this
   // string form.
   for (int t = 0; t < floow.size(); t++)
   {
    if( SpriteCol == (Integer.parseInt((String)floow.elementAt(t))))
    {
     return true;
    }
   }
   return false;
  }
  
  // vertical; 8 is a wildcard
  private void checkvert()
  {
   // poles grows while it is scanned
   for (int k = 0; k < poles.size(); k++)
   {
    // A neighbour joins when it has the current cell's style or is style 8; empty cells never
    // join, since a current cell is never empty and the in-between rule needs a filled pair.
    int SpriteCol = Integer.parseInt((String)poles.elementAt(k));
    int row = SpriteCol/5;
    int cellCol = SpriteCol%5;
    
    // wildcard between two equal neighbours
    if (bin.cells[row][cellCol] == 8 && row < 4 && row >0 && bin.cells[row+1][cellCol] != -1 && bin.cells[row+1][cellCol] == bin.cells[row-1][cellCol])
    {
     // A wildcard joins both its vertical neighbours when they share the same style, which links
     // them through it.
     if (!containsPiece(poles, (row+1)*5+cellCol))  poles.addElement("" + ( (row+1)*5+cellCol));
     if (!containsPiece(poles, (row-1)*5+cellCol) )  poles.addElement("" + ( (row-1)*5+cellCol));
    }
    
    // row below
    if ((row < 4  && bin.cells[row+1][cellCol]  == bin.cells[row][cellCol] ) || (row < 4  && bin.cells[row+1][cellCol]  == 8))
    {
     if (!containsPiece(poles, (row+1)*5+cellCol) ) poles.addElement("" + ((row+1)*5+cellCol));
    }
    
    // row above
    if ((row > 0  && bin.cells[row-1][cellCol]  == bin.cells[row][cellCol] ) || (row > 0  && bin.cells[row-1][cellCol]  == 8))
    {
     if (!containsPiece(poles, (row-1)*5+cellCol) )  poles.addElement("" + ( (row-1)*5+cellCol));
    }
    
   }   
  }
  
  // horizontal; 8 is a wildcard
  private void checkhoriz()
  {
   // Example row [2,2,8,2,-1] seeded at column 0: column 1 matches, column 2 is a wildcard, and
   // from it column 3 joins because columns 1 and 3 are both 2, giving a run of 4.
   for (int k = 0; k < poles.size(); k++)
   {
    int SpriteCol = Integer.parseInt((String)poles.elementAt(k));
    int row = SpriteCol/5;
    int cellCol = SpriteCol%5;
    
    // wildcard between two equal neighbours
    if (bin.cells[row][cellCol] == 8 && cellCol < 4 && cellCol > 0 && bin.cells[row][cellCol+1] != -1 && bin.cells[row][cellCol+1] == bin.cells[row][cellCol-1])
    {
     if (!containsPiece(poles, row*5+cellCol-1))  poles.addElement("" + ((row*5+cellCol-1)));
     if (!containsPiece(poles, row*5+cellCol+1) )  poles.addElement("" + ((row*5+cellCol+1)));
    }
    
    // right neighbour
    if ((cellCol < 4 && bin.cells[row][cellCol+1] == bin.cells[row][cellCol]) || (cellCol < 4 && bin.cells[row][cellCol+1] == 8))
    {
     // From a wildcard seed the right neighbour joins only if it is also 8 or the in-between rule
     // applies, so [8,2,2] seeded at column 0 stays at 1, while seeding at column 1 finds all
     // three.
     if (!containsPiece(poles, row*5+cellCol+1) )  poles.addElement("" + ((row*5+cellCol+1)));
    }
    // left neighbour
    if ((cellCol > 0 && bin.cells[row][cellCol-1] == bin.cells[row][cellCol]) || (cellCol > 0 && bin.cells[row][cellCol-1] == 8))
    {
     if (!containsPiece(poles, row*5+cellCol-1) )  poles.addElement("" + ((row*5+cellCol-1)));
    }
    
   }   
  }
  
  // diagonal from bottom-left to top-right
  private void checkDiagUp()
  {
   // poles grows while it is scanned
   for (int k = 0; k < poles.size(); k++)
   {
    // Moves up-right with row - 1, col + 1 and down-left with row + 1, col - 1; the bounds checks
    // keep both steps inside the 5x5 bin.
    int SpriteCol = Integer.parseInt((String)poles.elementAt(k));
    int row = SpriteCol/5;
    int cellCol = SpriteCol%5;
    
    // wildcard between two equal neighbours
    if (bin.cells[row][cellCol] == 8 && cellCol < 4 && row >0 && cellCol >0 && row < 4 && bin.cells[row-1][cellCol+1] != -1 && bin.cells[row-1][cellCol+1] == bin.cells[row+1][cellCol-1])
    {
     if (!containsPiece(poles, (row-1)*5+cellCol+1))  poles.addElement("" + (  (row-1)*5+cellCol+1));
     if (!containsPiece(poles, (row+1)*5+cellCol-1) )  poles.addElement("" + (  (row+1)*5+cellCol-1));
    }
    
    // upper-right neighbour
    if ((cellCol < 4 && row > 0 && bin.cells[row-1][cellCol+1] == bin.cells[row][cellCol]) || (cellCol < 4 && row > 0 && bin.cells[row-1][cellCol+1] == 8))
    {
     if (!containsPiece(poles, (row-1)*5+cellCol+1) )  poles.addElement("" + (  (row-1)*5+cellCol+1));
    }
    // lower-left neighbour
    if ((cellCol > 0 && row < 4 && bin.cells[row+1][cellCol-1] == bin.cells[row][cellCol]) || (cellCol > 0 && row < 4 && bin.cells[row+1][cellCol-1] == 8))
    {
     if (!containsPiece(poles, (row+1)*5+cellCol-1) )  poles.addElement("" + (  (row+1)*5+cellCol-1));
    }
    
   }
  }
  
  // diagonal from top-left to bottom-right
  private void checkDiagDown()
  {
   // poles grows while it is scanned
   for (int k = 0; k < poles.size(); k++)
   {
    // Moves down-right with row + 1, col + 1 and up-left with row - 1, col - 1, using the same
    // joining rules as the other directions.
    int SpriteCol = Integer.parseInt((String)poles.elementAt(k));
    int row = SpriteCol/5;
    int cellCol = SpriteCol%5;
    
    // wildcard between two equal neighbours
    if (bin.cells[row][cellCol] == 8 && cellCol < 4 && row < 4 && cellCol > 0 && row >0 && bin.cells[row-1][cellCol-1] != -1 && bin.cells[row-1][cellCol-1] == bin.cells[row+1][cellCol+1])
    {
     if (!containsPiece(poles, (row-1)*5+cellCol-1))  poles.addElement("" + (((row-1)*5+cellCol-1) ));
     if (!containsPiece(poles, (row+1)*5+cellCol+1) )  poles.addElement("" + (((row+1)*5+cellCol+1) ));
    }
    
    // lower-right neighbour
    if ((cellCol < 4 && row < 4  && bin.cells[row+1][cellCol+1] == bin.cells[row][cellCol] ) || (cellCol < 4 && row < 4 && bin.cells[row+1][cellCol+1] == 8))
    {
     if (!containsPiece(poles, (row+1)*5+cellCol+1) ) poles.addElement("" + ( (row+1)*5+cellCol+1));
    }
    // upper-left neighbour
    if ((cellCol > 0 && row > 0 && bin.cells[row-1][cellCol-1] == bin.cells[row][cellCol]) || (cellCol > 0 && row > 0 && bin.cells[row-1][cellCol-1] == 8))
    {
     if (!containsPiece(poles, (row-1)*5+cellCol-1) ) poles.addElement("" + ( (row-1)*5+cellCol-1));
    }
    
   }
  }

  private void dropPieces()
  {
   // The paddle keeps moving while the bin settles.
   paddle.update();
  
   // pieces fall into empty cells below, four passes
   for(int iterations = 0; iterations < 4; iterations++)
   {
    // Each pass moves a piece down one row into an empty cell below it, working from the bottom
    // up; four passes let a piece in row 0 reach row 4. A column [5,-1,-1,-1,-1] read top to
    // bottom ends as [-1,-1,-1,-1,5].
    for(int i = 4; i > 0; i--)
   {
     for(int j = 4; j >=0; j--)
    {
     if(bin.cells[i][j]== -1)
     {
     bin.cells[i][j] = bin.cells[i-1][j];
     bin.cells[i-1][j] = -1;
     }
    }
   }
   }
   updateEffects();
   // After every drop the bin is scanned for matches.
   state = 4;
  }

  private void clearMatches()
  {
   tileAnim = -1;
   effectAnim = -1;
   
   // The animation is chosen from the last filled cell in list order that has a listed style;
   // style 9 picks nothing.
   for(int i =0; i < matched.size();i++)
   {
       int cell = Integer.parseInt((String)matched.elementAt(i));
       int row = cell / 5;
       int cellCol = cell % 5;
       
    if (bin.cells[cell /5][cell % 5]!= -1)
    { 
     // pick the clear animation for the piece type
     if(bin.cells[row][cellCol]==0)
     {
         tileAnim = 11;
         effectAnim = 0;
     }
     else if(bin.cells[row][cellCol]==1)
     {
            tileAnim = 12;
         effectAnim = 1;
     }
        else if(bin.cells[row][cellCol]==2)
     {
            tileAnim = 13;
         effectAnim = 2;
     }
        else if(bin.cells[row][cellCol]==3)
     {
            tileAnim = 14;
         effectAnim = 3;
     }
        else if(bin.cells[row][cellCol]==4)
     {
            tileAnim = 15;
         effectAnim = 4;
     }
        else if(bin.cells[row][cellCol]==5)
     {
         tileAnim = 16;
         effectAnim = 5;
     }
        else if(bin.cells[row][cellCol]==6)
     {
         tileAnim = 17;
         effectAnim = 6;
     }
        else if( bin.cells[row][cellCol]==7)
     {
         tileAnim = 18;
         effectAnim = 7;
     }
        else if(bin.cells[row][cellCol]==8)
     {
         tileAnim = 19;
         effectAnim = 8;
     }
        else if(bin.cells[row][cellCol]==10)
     {
         tileAnim = 21;
         effectAnim = 10;
     }
    }
   }
   
   // Runs one frame per call until the chosen tile sequence's length is reached; only then are the
   // cells cleared.
   if (animTicks < tileSprite.getSequenceLength(tileAnim))
      {
       animTicks++;
       if (tileAnim != -1)
       {
        tileSprite.nextFrame(tileAnim);     //update animation
        effects_sprite.nextFrame( effectAnim);    //update effects
       }
      }
      else
      {
       effects_sprite.resetAllFrames();
       tileSprite.resetAllFrames();

       tileAnim =-1;
       animTicks = 0;
       
       for(int iterations =0;iterations < matched.size();iterations++)
       {
        int cell = Integer.parseInt((String)matched.elementAt(iterations));
        // All matched cells are emptied together, after the animation.
        bin.cells[cell /5][cell % 5] = -1;   // empty the cell
       }
       // Score gain is matchCount times the summed bonuses: one horizontal run of 3 and one
       // vertical run of 4 give 2 * (100 + 1000) = 2200.
       score += matchCount * (horizontalBonus + verticalBonus + risingBonus + fallingBonus);
       if(matchCount * (horizontalBonus + verticalBonus + risingBonus + fallingBonus) > 0)
       {
        horizontalScore += matchCount*horizontalBonus;
        verticalScore += matchCount*verticalBonus;
        diagonalScore += matchCount * (risingBonus + fallingBonus);
        scoreFlash = true;   //effects

        matchCount = 0;
        if (gameType == 0) goalFlash = true;
       }

       matched.removeAllElements();

       // Recomputed after every clear, so the stage 0 and 3 goal checks use the latest counts.
       totalMatches  = horizontalMatches + diagonalMatches + verticalMatches;

       // Only mode 0 has a goal: stages 0 and 3 compare all runs, stage 1 horizontal runs and
       // stage 2 diagonal runs against goalCount, and meeting it sets GameController.state to 8.
       if (gameType ==0)
       {
           if ((GameController.stageNo == 0))
           {
               hudFrame = 6;
                       if(totalMatches  >= goalCount)
                       {
                        SoundPlayer.playOnce(0);
                        GameController.initStep = -1;
                        sumLevelScore();
                        GameController.state = 8;
                       }
           }
           else if ((GameController.stageNo == 1))
           {
               hudFrame = 4;
                       if(horizontalMatches  >= goalCount)
                       {
                        SoundPlayer.playOnce(0);
                        sumLevelScore();
                        GameController.initStep = -1;
                        GameController.state = 8;
                       }
           }
           else if ((GameController.stageNo == 2))
           {
               hudFrame = 5;
                       if(diagonalMatches  >= goalCount)
                       {
                        SoundPlayer.playOnce(0);
                        sumLevelScore();
                        GameController.initStep = -1;
                        GameController.state = 8;
                       }
           }
           else if ((GameController.stageNo == 3))
           {
               hudFrame = 6;

                       if(totalMatches  >= goalCount)
                       {
                        SoundPlayer.playOnce(0);
                        sumLevelScore();
                        GameController.initStep = -1;
                        GameController.state = 8;
                       }
           }
       }
       
       // Back to drop so pieces fall into the cleared cells and get scanned again.
       state = 3;
      }

      updateEffects();
      paddle.update();
  }

    private void sumLevelScore()
    {
        // Only bonuses earned in this level count; the score carried over from earlier levels is
        // not included.
        finalScore = horizontalScore + verticalScore + diagonalScore;
    }

    // Flashes the bomb's column, then empties it.
    private void flashClear()
    {
 
        if (subState == -1)
        {
         System.out.println("");

        }

        // Calls with flashTicks 0 to 7 advance the flash, eight frames in all; the ninth call
        // empties the column's cells and returns to drop.
        if (flashTicks <= 7)
        {
        flashTicks++;
             tileSprite.nextFrame(12);
        effects_sprite.nextFrame(10);

        }
        else if (flashTicks >= 8)
        {
        flashTicks = 0;
         tileSprite.resetFrame(12);
          effects_sprite.resetFrame(10);
         for (int i = 0; i < matched.size(); i++)
         {
          bin.cells[Integer.parseInt((String)matched.elementAt(i))/5][Integer.parseInt((String)matched.elementAt(i)) % 5] = -1;
         }
         matched.removeAllElements();
         state = 3;
        }
    }
  
  
}
