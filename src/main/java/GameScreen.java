import java.util.Vector;

import javax.microedition.lcdui.Graphics;

///
/// Game scene: state machine and renderer.
///   States: 0 = title, 1 = play, 2 = pause menu, 3 = drop, 4 = match scan,
///           5 = clear matched cells, 7 = bomb column clear.
///
public final class GameScreen
{
    private static int state = -1;
    private static int subState = -1;

    public static SpriteSheet bgSprite;     // underneath
    private SpriteSheet fireSprite;    // on top
    private byte         gameType;
    private int  level;            // move limit, 0 when there is none
    private int  TIME;             // goal count for the level
    private int  levelsOfStars;
    private String  GAME_NAME;
    private String  subtitleText;
    private Sprite       drop;
    private Sprite       spriteInstance;
    private Sprite       item;
    private Sprite       landedPiece;
    private Paddle       paddle;
    private Bin    bin;
    private String       timeLabel;
    private int[]        box;
    private int[]        selectionRect;
    private int[]        score_at;
    private int[]        pine;
    private int[]        goalBox;
    private int[]        dO;
    public int           ilink;
    private int          fireX;
    private int          hudFrame = -1;
    private int          pourX;
    private int          pourY;
    private Vector       list_spi;
    private boolean      burning;
    private boolean      pours;
    private boolean      bonusFlash;
    private boolean      toShow;
    private boolean      toShow2;
    private boolean      toShow4;
    private boolean      toShow5;

    public static SpriteSheet tileSprite;
    private static SpriteSheet effects_sprite;
    private static SpriteSheet animKeyTest;    // HUD sprites
    private int  lockCol;
    private int     col;
    private int               newPiece_id;
    private int  item_count;
    private int   timer = 0;       // pieces spawned, counted against the move limit
    private static int loading = 0;
    private int   flashTicks = 0;

 // State to return to from the pause menu, and the pause menu's setup flag.
 private static int disMENU;
 private static int MENU;
    private String[]           choices;
 private String  ACT1, ACT2, plist, pauseHint, soundChoice, vibrateChoice;
 private String  music, vibration, add_score, timeps, next, MYPUZZLE;
 private int     nINFO;
 private int     nMENU;
 private int     matchCount;
 int finalScore = 0;
 private int horizontalMatches = 0;
 private int diagonalMatches = 0;
 private int verticalMatches = 0;
 private int totalMatches = 0;
 private int horizontal3 = 0;
 private int horizontal4 = 0;
 private int horizontal5 = 0;
 int horizontalScore = 0;
 private int diagonal3 = 0;
 private int diagonal4 = 0;
 private int diagonal5 = 0;
 int diagonalScore = 0;
 private int vertical3 = 0;
 private int vertical4 = 0;
 private int vertical5 = 0;
 int verticalScore = 0;
 private int horizontalBonus = 0;
 private int verticalBonus = 0;
 private int risingBonus = 0;
 private int fallingBonus = 0;
 private int animTicks;
 int score;
 private SaveManager record;
 private Vector poles;
 private Vector rnd;
 private int tileAnim;
 private int effectAnim;

 GameScreen(int time, int y, int mIndex, int level)
 {

  gameType = GameController.gameMode;  
  if (gameType == 0)
  {
   TIME = time;
   levelsOfStars = level;
   this.level = mIndex;
  } else
  {
   TIME = 0;
   levelsOfStars = 8;
   this.level = 0;
  }

  bgSprite = new SpriteSheet("/bg.png", "/bg.bin");
  bgSprite.load();

  fireSprite = new SpriteSheet("/fire.png", "/fire.bin");
  fireSprite.load();

  // Soft-key label from the string table
  GameUtils.loadText("/STR_ID.bin");
  GAME_NAME = GameUtils.getString(76);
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
   state = 1;
  }
 }

 public GameScreen()
 {
  gameType = GameController.gameMode;  
  TIME = 0;
  levelsOfStars = 8;
  level = 0;
  
  bgSprite = new SpriteSheet("/bg.png", "/bg.bin");
  bgSprite.load();
  
  fireSprite = new SpriteSheet("/fire.png", "/fire.bin");
  fireSprite.load();
  
  // Soft-key label from the string table
  GameUtils.loadText("/STR_ID.bin");
  GAME_NAME = GameUtils.getString(76);
  
  // The string table is not needed any more.
  GameUtils.textData = null;
  
  // The state runs its setup on its first frame.
  subState = -1;
  
  state = 0;
 }

 // Opens the pause menu while a level is running.
 public static void openPauseMenu()
 {
  if (state != -1 && state != 2 && subState != -1 && state != 0)
  {
   MENU = -1;
   state = 2;
  }
 }

 // Pauses the sound and remembers the running state.
 public static void suspend()
 {
  SoundPlayer.pauseSounds();
  if (state != -1 && state != 2 && subState != -1)
  {
   disMENU = state;
  }
 }

 public final boolean update()
 {
  if(state != 0 && state != 2)
  {
   fireSprite.nextFrame(0);
  }

  int tempPlayerX;

  switch (state)
  {
            case 0:      //TITLE
                if (subState == -1)
                {
                    GameUtils.loadText("/STR_ID.bin");

                    GameCanvas.tab1Title = GameUtils.getString(33);

                    subtitleText = GameUtils.getString(86);

                    GameCanvas.soundText = GameUtils.getString(42);

                    // One-time use, clear to save gc
                    GameUtils.textData = null;
                    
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
                        subState = -1;
                        state = 1;
                    }
                }

                break;
    case 1:      //INGAME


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
            tempPlayerX = 45 + (31 * GameUtils.randomInt(5)) + 14;
            
             drop = new Sprite(tempPlayerX, 0, levelsOfStars);
             item_count = 1;
            }
            else if(loading == 2)
            {
             paddle = new Paddle();
             bin = new Bin();
            }
            else if(loading == 3)
            {
             list_spi = new Vector();
             effects_sprite = new SpriteSheet("/effect.png", "/effects.bin");
             effects_sprite.load();
            }
            else if(loading == 4)
            {
             animKeyTest = new SpriteSheet("/hud.png", "/hud.bin");
             animKeyTest.load();
            }
            else if(loading == 5)
            {
             list_spi.addElement(drop);
            }
            else if(loading == 6)
            {
             
             score_at = new int[4];
             pine = new int[4];
             goalBox = new int[4];
            }
            else if(loading == 7)
            {
             score_at = animKeyTest.getFrameBox(0);
             pine = animKeyTest.getFrameBox(2);
            }
            else if(loading == 8)
            {
             score = GameController.totalScore;
             ilink = GameController.comboCount;
             if (level > 0) 
                 dO = animKeyTest.getFrameBox(4);
            }
            else if(loading == 9)
            {
                GameUtils.loadText("/STR_ID.bin");

                // HUD prefix for the goal counter
                timeLabel = GameUtils.getString(64);
             timeLabel = timeLabel + " ";
                GameUtils.textData = null;
            }
            
            loading += 1;
            if (loading == 11)
            {
                SoundPlayer.playSound(0, -1);
                subState++;
                loading = 0;
            }
            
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
                    MENU = -1;
                    disMENU = state;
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
                        
                        newPiece_id = paddle.pop();
                        
                        item = new Sprite(paddle.paddleX, 144, newPiece_id,(byte) 0);
                        
                        list_spi.addElement(item);
                    }
                }
                else if(GameCanvas.isFireHeld(8))
                {
                 for(int i = 0; i < list_spi.size(); i++)
                 {
                  spriteInstance = (Sprite)list_spi.elementAt(i);
                  spriteInstance.mode = Sprite.MODE_FALLING;
                 }
                 if(list_spi.size() == 0)
                 {
                  drop = spawnPiece();
                  list_spi.addElement(drop);

                 }
                }
                else if(GameCanvas.wasFireReleased(8))
                {
                 for(int i = 0; i < list_spi.size(); i++)
                 {
                  spriteInstance = (Sprite)list_spi.elementAt(i);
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
            
            if(paddle!=null)
            {
             paddle.update();
             paddle.buffer = paddle.stackAnim.getFrameBox(0);
             paddle.buffer[0] += paddle.paddleX;
             paddle.buffer[1] += paddle.rowY;
             box = paddle.buffer;
            }
            
             if (list_spi != null)
             {
                 for (int i = 0; i < list_spi.size(); i++)
                 {
                  spriteInstance = (Sprite)list_spi.elementAt(i);
                  spriteInstance.update(spriteInstance.mode);
                 }
                 if(spriteInstance.y >= 80 && spriteInstance.mode == Sprite.MODE_IDLE)
                 {
                  drop = spawnPiece();
                  list_spi.addElement(drop);
                  if(item_count%10 ==0) // every tenth piece also drops a power-up
                  {
                   int tempPowX = 45 + (31 * GameUtils.randomInt(5)) + 14;
                   Sprite powerUp;
                   if(gameType ==0)
                   {
                    int w = GameUtils.randomInt(3);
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
                   list_spi.addElement(drop);
                  }
                 }
                 for (int i = 0; i < list_spi.size(); i++)
                 {
                    spriteInstance = (Sprite)list_spi.elementAt(i);
                    if (spriteInstance.y >= 210)
                    {
                        burning = true;
                        landedPiece = (Sprite)list_spi.elementAt(i);
                        fireX = landedPiece.x;
                        if(fireSprite.advanceFrame(1))
                        {
                        // wait for the fire animation

                        }
                        else
                        {
                        list_spi.removeElementAt(i);
                        i--;
                        burning = false;
                        fireSprite.resetFrame(1);
                        if(!(spriteInstance.style == 8 || spriteInstance.style == 9 || spriteInstance.style == 10))
                        {
                        ilink--;
                        
                        if(GameCanvas.vibrateOn)
                        {
                            GameCanvas.vibrate(100);
                        }
                        }
                        }
                        // No lives left: end the level right away.
                        if (ilink < 1)
                        {
                            GameController.initStep = -1;
                            SoundPlayer.stopSounds();
                            GameController.state = 9;
                            subState = -1;
                        }
                    }
                 }
             }
         for(int i=0; i<list_spi.size(); i++)
         {
            spriteInstance = (Sprite)list_spi.elementAt(i);
            selectionRect = spriteInstance.getBounds();
         
            // paddle box overlaps the piece box
            if (!(box[0] + box[2] < selectionRect[0]
                    || box[1] + box[3] < selectionRect[1]
                    || box[0] > selectionRect[0] + selectionRect[2]
                    || box[1] > selectionRect[1] + selectionRect[3]))
            {
             if (spriteInstance.style == 9)      // extra life
             {
                 bonusFlash = true;
                 toShow4 = true;
                 toShow5 = true;
                 ilink += 1;
                 list_spi.removeElementAt(i);
                 i--;
             }
             else
             {
                 // push the piece onto the paddle's stack (at most 5)
                 boolean retCast;
                 if (paddle.stackTop < 4)
                 {
                     paddle.stack[paddle.stackTop + 1] = spriteInstance.style;
                     paddle.stackTop++;
                     retCast = true;
                 }
                 else
                 {
                     retCast = false;
                 }
                 
                 if(retCast)
                 {
                  list_spi.removeElementAt(i);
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
            if (list_spi.size()==0)
                {
                drop = spawnPiece();
                list_spi.addElement(drop);
                }
                // Move limit used up
                if(level >0 && timer > level)
                {
                    GameCanvas.clearPlayer();
                    GameController.initStep = -1;
                    GameController.state = 9;
                    subState = -1;
                }
             if(ilink < 1)
             {
                GameController.initStep = -1;
                GameController.state = 9;
                subState = -1;
             }

                updateEffects();
            break;
        case 2:      // pause menu
            if(MENU == -1)
            {
                GameUtils.loadText("/STR_ID.bin");
                pauseHint = GameUtils.getString(18);
                ACT1 = GameUtils.getString(1);
                ACT2 = GameUtils.getString(2);
                MYPUZZLE = GameUtils.getString(65);
                plist = GameUtils.getString(30);
                music = GameUtils.getString(47);
                vibration = GameUtils.getString(48);
                add_score = GameUtils.getString(49);
                timeps = GameUtils.getString(50);
                next = GameUtils.getString(21);
                // One-time use, clear to save gc
                GameUtils.textData = null;

                GameCanvas.clearInput();
                nMENU = 0;
                if (SoundPlayer.getVolume() == 100)
                {
                    soundChoice = music;
                }
                else
                {
                    soundChoice = vibration;
                }
                if (GameCanvas.vibrateOn)
                {
                    vibrateChoice = add_score;
                }
                else
                {
                    vibrateChoice = timeps;
                }

                choices = new String[]{plist, soundChoice, vibrateChoice, next};

                if(MENU == -1)
                {
                    GameCanvas.clearPlayer();
                    MENU++;
                }
            }

            if (GameCanvas.isKeyPressed(64))
            {
                // closes the quit confirmation
                if (nMENU == 1)
                {
                    nMENU = 0;
                }
            }
            else if (nMENU == 0 && GameCanvas.isKeyPressed(4))
            {
                // previous item, wraps around
                nINFO--;
                if (nINFO < 0)
                {
                    nINFO = (byte) (choices.length - 1);
                }
            }
            else if (nMENU == 0 && GameCanvas.isKeyPressed(8))
            {
                // next item, wraps around
                nINFO++;
                if (nINFO > (choices.length-1))
                {
                    nINFO = 0;
                }
            }
            else if (GameCanvas.isKeyPressed(16) || GameCanvas.isKeyPressed(32))
            {
                if (nMENU == 1)
                {
                    // Quit confirmed; store lives and score first.
                    if(gameType == 1)
                    {
                  record = new SaveManager();
                  record.open();
                  record.load();
                  SaveManager.setSlot((byte) 12, (byte) ilink);
                  byte[] bs = SaveManager.intToBytes(score);
                  SaveManager.setSlot((byte) 8, bs[0]);
                  SaveManager.setSlot((byte) 9, bs[1]);
                  SaveManager.setSlot((byte) 10, bs[2]);
                  SaveManager.setSlot((byte) 11, bs[3]);
                  record.save();
                  record.close();
                    }

                    resetMenu();
                    release();
                    GameCanvas.state = 1;
                    break;
                }

                // sound toggle
                if (choices[nINFO] == soundChoice)
                {
                    if (SoundPlayer.getVolume() == 0)
                    {
                        SoundPlayer.setVolume(100);
                        soundChoice = music;
                    }
                    else
                    {
                        soundChoice = vibration;
                        SoundPlayer.setVolume(0);
                    }
                    choices[nINFO] = soundChoice;
                }
                // vibration toggle
                else if (choices[nINFO] == vibrateChoice)
                {
                    if (!GameCanvas.vibrateOn)
                    {
                        GameCanvas.vibrateOn = true;
                        vibrateChoice = add_score;
                        GameCanvas.vibrate(100);
                    }
                    else
                    {
                        GameCanvas.vibrateOn = false;
                        vibrateChoice = timeps;
                    }
                    choices[nINFO] = vibrateChoice;
                }
                // resume
                else if (choices[nINFO] == plist)
                {
                    resetMenu();
                    SoundPlayer.resumeSounds();
                    state = disMENU;
                }
                // quit asks for confirmation
                else if (choices[nINFO] == next && nMENU == 0)
                {
                    nMENU = 1;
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

   public final void render(Graphics gm)
  {
    if (state != 2)
    {
     bgSprite.drawFrame(gm, 0, 0, 0);  // frame 0 = background layer
     fireSprite.drawCurrentFrame(gm, 0, 120, 228);
     bgSprite.drawFrame(gm, 1, 0, 0);  // frame 1 = shadow layer
     
     if (state != 0)
     {
      GameCanvas.drawSoftKeys(gm, "", GAME_NAME);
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
            if (MENU == -1)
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
       for(int i = 0; i < list_spi.size(); i++)
       {
        spriteInstance = (Sprite)list_spi.elementAt(i);
        spriteInstance.draw(gm);
       }
       bin.draw(gm);
       paddle.render(gm);
       renderHud(gm);           
            break;
      case 4:
       for(int i = 0; i < list_spi.size(); i++)
       {
        spriteInstance = (Sprite)list_spi.elementAt(i);
        spriteInstance.draw(gm);
       }
       bin.draw(gm);
       paddle.render(gm);
       renderHud(gm);
            break;
      case 5:
       for(int i = 0; i < list_spi.size(); i++)
       {
        spriteInstance = (Sprite)list_spi.elementAt(i);
        spriteInstance.draw(gm);
       }
       bin.draw(gm);
       paddle.render(gm);
       
    for (int i = 0; i < rnd.size(); i++)
    {
     int cell = Integer.parseInt((String)rnd.elementAt(i));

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
       if (subState != -1)
    {
     renderHud(gm);
     for(int i = 0; i < list_spi.size(); i++)
     {
      spriteInstance = (Sprite)list_spi.elementAt(i);
      spriteInstance.draw(gm);
     }
     bin.draw(gm);
     paddle.render(gm);
     
     for (int i = 0; i < rnd.size(); i++)
     {
      int cell = Integer.parseInt((String)rnd.elementAt(i));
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
  GameUtils.fillTiled(gm, GameCanvas.panelRect, GameCanvas.panelImage);
  GameCanvas.menuSprites.drawFrame(gm, 2, 0, 0);
  GameCanvas.whiteFont.selectFrame(1);
  GameCanvas.whiteFont.drawText(gm, GameCanvas.tab1Title, 120,
          GameCanvas.menuSprites.getMinY(2) + (GameCanvas.menuSprites.getHeight(2) >> 1), 3);
  GameCanvas.smallFont.selectFrame(0);
  GameCanvas.smallFont.drawWrapped(gm, GameCanvas.soundText, 120,
          GameCanvas.tabPanelRect[1] + (GameCanvas.tabPanelRect[3] >> 1), 3, GameCanvas.tabPanelRect[2]);
  GameCanvas.drawSoftKeys(gm, subtitleText, GameCanvas.hintRight);
 }

 // Pause menu items and the quit confirmation box
 private void drawPauseUI(Graphics gm)
 {
  GameUtils.fillTiled(gm, GameCanvas.panelRect, GameCanvas.panelImage);
  GameCanvas.whiteFont.selectFrame(1);
  for (int i = 0; i < choices.length; i++)
  {
   GameCanvas.whiteFont.selectFrame(0);
   if (i == nINFO)
   {
    GameCanvas.menuSprites.drawFrame(gm, 1, 120, 116 + i * GameCanvas.menuSprites.getHeight(1));
    GameCanvas.whiteFont.selectFrame(1);
   }
   GameCanvas.whiteFont.drawText(gm, choices[i], 120,
           (GameCanvas.menuSprites.getHeight(1) >> 1) + 116 + i * GameCanvas.menuSprites.getHeight(1), 3);
  }
  if (nMENU == 1)
  {
   gm.setColor(0);
   gm.drawRect(17, 220, 207, 44);
   gm.setColor(255, 255, 255);
   gm.fillRect(18, 221, 206, 43);
   GameCanvas.whiteFont.selectFrame(1);
   GameCanvas.whiteFont.drawWrapped(gm, MYPUZZLE, 121, 242, 3, 206);
   GameCanvas.drawSoftKeys(gm, ACT1, ACT2);
   return;
  }
  GameCanvas.drawSoftKeys(gm, pauseHint, "");
 }

 
 // In-game view, or the loading bar while resources load.
 private void renderGame(Graphics gm)
 {
  if(subState == -1)
  {
   int yWidth = loading;
   
   gm.setColor(255,255,255);
   gm.fillRect(0,0,240,320);                        // Background
   
   gm.drawImage(GameUtils.background, 77, 67, 0);
   
   // Loading bar with one block per loaded step
   gm.setColor(0);
   gm.fillRect(64,223,10 * GameUtils.overlay.getWidth() + 2, GameUtils.overlay.getHeight()+1);

   gm.setColor(124,21,90);
   gm.drawRect(   64,223,10 * GameUtils.overlay.getWidth() + 2, GameUtils.overlay.getHeight()+1);

   for (int i = 0; i < yWidth; i++)
    {
    gm.drawImage(GameUtils.overlay, 65 + i * GameUtils.overlay.getWidth(), 224,0);
    }
   
   return;
  }
  
  bgSprite.drawFrame(gm, 0, 0, 0);
  fireSprite.drawCurrentFrame(gm, 0, 120, 228);
  GameCanvas.whiteFont.selectFrame(1);
  // falling pieces are drawn between background and shadow layer
  for (int i = 0; i < list_spi.size(); i++)
  {
   spriteInstance =(Sprite)list_spi.elementAt(i);
   spriteInstance.draw(gm);
  }
  if(burning)
   {
    fireSprite.drawCurrentFrame(gm, 1, fireX, 228);
   }
  bgSprite.drawFrame(gm, 1, 0, 0);
  if (state != 2)
  {
   GameCanvas.drawSoftKeys(gm, "", GAME_NAME);
  }
  paddle.render(gm);
  if(pours)
   {
   tileSprite.paintCurrentFrame(gm, col+22, pourX, pourY);
   }
  bin.draw(gm);
  renderHud(gm);
 }

 // HUD: bars, counters and flash effects.
 private void renderHud(Graphics gm)
 {
  animKeyTest.drawFrame(gm, 2, 0, 0);
  animKeyTest.drawFrame(gm, 0, 0, 0);
  
       if (bonusFlash)   animKeyTest.paintCurrentFrame(gm, 1, 0, 0);
       if (toShow) animKeyTest.paintCurrentFrame(gm, 0, 0, 0);
       if (toShow2)
       {
           animKeyTest.paintCurrentFrame(gm, hudFrame, 0, 0);     // goal counter
           GameCanvas.whiteFont.selectFrame(0);
           if (GameController.stageNo == 0)
           {
               GameCanvas.whiteFont.drawText(gm, timeLabel + (TIME-totalMatches), goalBox[0]+(goalBox[2]>>1), goalBox[1]+(goalBox[3]>>1), 3);
           }
           else if (GameController.stageNo == 1)
           { 
               GameCanvas.whiteFont.drawText(gm, timeLabel + (TIME-horizontalMatches), goalBox[0]+(goalBox[2]>>1), goalBox[1]+(goalBox[3]>>1), 3);
           }
           else if (GameController.stageNo == 2)
           {
               GameCanvas.whiteFont.drawText(gm, timeLabel + (TIME-diagonalMatches), goalBox[0]+(goalBox[2]>>1), goalBox[1]+(goalBox[3]>>1), 3);
           }
           else if (GameController.stageNo == 3)
           {
               GameCanvas.whiteFont.drawText(gm, timeLabel + (TIME-totalMatches), goalBox[0]+(goalBox[2]>>1), goalBox[1]+(goalBox[3]>>1), 3);
           }
       }
  // score and lives
  GameCanvas.whiteFont.selectFrame(1);
  GameCanvas.whiteFont.drawText(gm, "" +score , score_at[0]+(score_at[2]>>1), score_at[1]+(score_at[3]>>1), 3);
  GameCanvas.whiteFont.drawText(gm, "" +ilink, pine[0]+(pine[2]>>1), pine[1]+(pine[3]>>1), 3);
  if (level > 0)
  {
   animKeyTest.drawFrame(gm, 4, 0, 0);
         GameCanvas.whiteFont.drawText(gm, "" +(level - timer), dO[0]+(dO[2]>>1), dO[1]+(dO[3]>>1), 3);
  }
  if (toShow4)   animKeyTest.paintCurrentFrame(gm, 7, paddle.paddleX, paddle.rowY);
  if (toShow5)
  {
   tileSprite.paintCurrentFrame(gm, 20, paddle.paddleX, paddle.rowY);
   
  }
 }

 // New piece at the top of a random column.
 private Sprite spawnPiece()
    {
        int xPos = 45 + (31 * GameUtils.randomInt(5)) + 14;

        System.out.println("new X"+xPos);
        Sprite result = new Sprite(xPos, 0, levelsOfStars);
        item_count++;
        if (level > 0) timer++;
        return result;
    }

 // Advances and ends the HUD flash animations.
        private void updateEffects()
        {
            if (bonusFlash)
            {
                if (animKeyTest.advanceFrame(1))
                {
                }
                else
                {
                    bonusFlash = false;
                    animKeyTest.resetFrame(1);
                }
            }

            if (toShow)
            {
                if (animKeyTest.advanceFrame(0))
                {
                }
                else
                {
                    toShow = false;
                    animKeyTest.resetFrame(0);
                }
            }

            // goal counter
            if (toShow2)
            {
                if (hudFrame != -1)
                {
                    goalBox = animKeyTest.getCurrentBox(hudFrame);
                }

                if (animKeyTest.advanceFrame(hudFrame))
                {
                }
                else
                {
                    animKeyTest.resetFrame(hudFrame);
                    toShow2 = false;
                }
            }

            // extra-life effect on the paddle
            if (toShow4)
            {
                if (animKeyTest.advanceFrame(7))
                {
                }
                else
                {
                    animKeyTest.resetFrame(7);
                    toShow4 = false;
                }
                if (toShow5)
                {
                    if (tileSprite.advanceFrame(20))
                    {
                    }
                    else
                    {
                        toShow5 = false;
                        tileSprite.resetFrame(20);
                    }
                }
            }
        }

 // Frees the pause menu strings.
 private void resetMenu()
 {
  GameCanvas.clearInput();
  GameCanvas.clearHeld();
  MENU = -1;
  GameCanvas.clearInput();
  plist = null;
  music = null;
  vibration = null;
  add_score = null;
  timeps = null;
  next = null;
  MYPUZZLE = null;
  pauseHint = null;
  choices = null;
 }

 public final void release()
 {

  effects_sprite = null;
  animKeyTest = null;
  paddle = null;
  tileSprite = null;
  fireSprite = null;

 }

   private void findMatches()
  {

    matchCount = 0;
    horizontalBonus = 0;
    verticalBonus = 0;
    risingBonus = 0;
    fallingBonus = 0;
    
    rnd = new Vector();
    
    for(int i = 0; i < 5; i++)
    {
     for(int j = 0; j < 5; j++)
     {
         if(bin.cells[i][j] == 10)  // bomb clears its whole column
         {

             int bombCol = j;
             for(int k = 0; k < 5; k++)
             {
                 if(!containsPiece( rnd, k*5+bombCol))
                 {
                     rnd.addElement( "" + (k*5+bombCol));
                 }
             }
         }
     }
    }
     
    if(rnd.size()>0)
    {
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
            for (int j = 0; j < 5; j++) {

                if (bin.cells[i][j] == -1) {
                    continue;
                }

                poles = new Vector();

                if (containsPiece(rnd, i * 5 + j)) {
                    continue; // already part of a run
                }

                poles.addElement("" + (i * 5 + j));

                checkhoriz();

                if (poles.size() == 5)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
                    }

                    matchCount++;
                    horizontalBonus = 1000;
                    horizontal5++;
                    horizontalMatches++;
                } else if (poles.size() == 4)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
                    }

                    matchCount++;
                    horizontalMatches++;
                    horizontal4++;
                    horizontalBonus = 500;
                } else if (poles.size() == 3)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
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

                if (containsPiece(rnd, i * 5 + j)) {
                    continue; // already part of a run
                }

                poles.addElement("" + (i * 5 + j));

                checkvert();

                if (poles.size() == 5)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
                    }

                    matchCount++;
                    verticalMatches++;
                    vertical5++;
                    verticalBonus = 1500;
                } else if (poles.size() == 4)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
                    }

                    matchCount++;
                    verticalMatches++;
                    vertical4++;
                    verticalBonus = 1000;
                } else if (poles.size() == 3)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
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

                if (containsPiece(rnd, i * 5 + j)) {
                    continue; // already part of a run
                }

                poles.addElement("" + (i * 5 + j));

                checkDiagUp();

                if (poles.size() == 5)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
                    }

                    matchCount++;
                    diagonal5++;
                    diagonalMatches++;
                    risingBonus = 2000;
                } else if (poles.size() == 4)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
                    }

                    diagonalMatches++;
                    diagonal4++;
                    matchCount++;
                    risingBonus = 1000;
                } else if (poles.size() == 3)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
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

                if (containsPiece(rnd, i * 5 + j)) {
                    continue; // already part of a run
                }

                poles.addElement("" + (i * 5 + j));

                checkDiagDown();

                if (poles.size() == 5)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
                    }

                    diagonalMatches++;
                    diagonal5++;
                    matchCount++;
                    fallingBonus = 2000;
                } else if (poles.size() == 4)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
                    }

                    diagonalMatches++;
                    diagonal4++;
                    matchCount++;
                    fallingBonus = 1000;
                } else if (poles.size() == 3)
                {
                    for (int m = 0; m < poles.size(); m++) {
                        int value = Integer.parseInt((String) poles.elementAt(m));
                        rnd.addElement("" + (value));
                    }

                    diagonalMatches++;
                    diagonal3++;
                    matchCount++;
                    fallingBonus = 500;
                }
            }
        }

        if(rnd.size()>0)
    {
     state = 5;
    }
    else
    {
     state = 1;
    }
    
  }
  
  // Is this cell index in floow?
  private static boolean containsPiece(Vector floow, int SpriteCol)
  {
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
    int SpriteCol = Integer.parseInt((String)poles.elementAt(k));
    int row = SpriteCol/5;
    int cellCol = SpriteCol%5;
    
    // wildcard between two equal neighbours
    if (bin.cells[row][cellCol] == 8 && row < 4 && row >0 && bin.cells[row+1][cellCol] != -1 && bin.cells[row+1][cellCol] == bin.cells[row-1][cellCol])
    {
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
   paddle.update();
  
   // pieces fall into empty cells below, four passes
   for(int iterations = 0; iterations < 4; iterations++)
   {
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
   state = 4;
  }

  private void clearMatches()
  {
   tileAnim = -1;
   effectAnim = -1;
   
   for(int i =0; i < rnd.size();i++)
   {
       int cell = Integer.parseInt((String)rnd.elementAt(i));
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
       
       for(int iterations =0;iterations < rnd.size();iterations++)
       {
        int cell = Integer.parseInt((String)rnd.elementAt(iterations));
        bin.cells[cell /5][cell % 5] = -1;   // empty the cell
       }
       score += matchCount * (horizontalBonus + verticalBonus + risingBonus + fallingBonus);
       if(matchCount * (horizontalBonus + verticalBonus + risingBonus + fallingBonus) > 0)
       {
        horizontalScore += matchCount*horizontalBonus;
        verticalScore += matchCount*verticalBonus;
        diagonalScore += matchCount * (risingBonus + fallingBonus);
        toShow = true;   //effects

        matchCount = 0;
        if (gameType == 0) toShow2 = true;
       }

       rnd.removeAllElements();

       totalMatches  = horizontalMatches + diagonalMatches + verticalMatches;

       if (gameType ==0)
       {
           if ((GameController.stageNo == 0))
           {
               hudFrame = 6;
                       if(totalMatches  >= TIME)
                       {
                        SoundPlayer.playOnce(0);
                        GameController.initStep = -1;
                        totalScore();
                        GameController.state = 8;
                       }
           }
           else if ((GameController.stageNo == 1))
           {
               hudFrame = 4;
                       if(horizontalMatches  >= TIME)
                       {
                        SoundPlayer.playOnce(0);
                        totalScore();
                        GameController.initStep = -1;
                        GameController.state = 8;
                       }
           }
           else if ((GameController.stageNo == 2))
           {
               hudFrame = 5;
                       if(diagonalMatches  >= TIME)
                       {
                        SoundPlayer.playOnce(0);
                        totalScore();
                        GameController.initStep = -1;
                        GameController.state = 8;
                       }
           }
           else if ((GameController.stageNo == 3))
           {
               hudFrame = 6;

                       if(totalMatches  >= TIME)
                       {
                        SoundPlayer.playOnce(0);
                        totalScore();
                        GameController.initStep = -1;
                        GameController.state = 8;
                       }
           }
       }
       
       state = 3;
      }

      updateEffects();
      paddle.update();
  }

    private void totalScore()
    {
        finalScore = horizontalScore + verticalScore + diagonalScore;
    }

    // Flashes the bomb's column, then empties it.
    private void flashClear()
    {
 
        if (subState == -1)
        {
         System.out.println("");

        }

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
         for (int i = 0; i < rnd.size(); i++)
         {
          bin.cells[Integer.parseInt((String)rnd.elementAt(i))/5][Integer.parseInt((String)rnd.elementAt(i)) % 5] = -1;
         }
         rnd.removeAllElements();
         state = 3;
        }
    }
  
  
}
