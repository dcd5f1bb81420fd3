import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    Font defaultFont = Font.getDefaultFont();	
    int fontHeight = defaultFont.getHeight();
    
    int backY = getHeight() + 23;

    int screenWidth2 = getWidth();

    /**
     * 选手名称
     */
    private static final String[] playerNames = {"ERIC","GUMP","MATIN","JOHN","JAMES","YOUNG","NICK","ANDY","DENNY","JACKSON","HENRY","HANS"};

    /**
     * 主选单内容
     */
   private static final String[] menuItems =
    {
        "开始游戏",
        "继续游戏",
        "设置游戏",
        "游戏帮助",
        "游戏关于",
        "退出游戏"
    };

   GameRecord recordStore;

   ResourceLoader resourceLoader;
    
    private Graphics graphics;

    private Image background;

    private Layout layout;

    public static final byte STATE_TITLE = 1;

   public static final byte STATE_MENU = 5;

   private static final byte STATE_NAME_INPUT = 53;

   private static final byte STATE_THREE = 3;

   private static final byte STATE_FOUR = 4;

   private static final byte levelCount = 2;

   private static final int ROW_LIMIT = 17;

   
    /**
     * One entry per player index (12 in all, matching playerNames). The last three share level 9.
     */
    private byte[] ageLevels = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9};
    
    /**
     * Indexed by player index / 3, so there is one cost per group of three players.
     */
    private int[] costValues = {1500, 3000, 4500, 6000};

   /**
    * Animation frame ids. The first six are used when cpuChoice is 0 and the last six otherwise.
    */
   private static final byte[] statIcons = {9, 10, 15,16,17,17,7,8,18,19,20,20};

   private static long frameDelay = 30L;

   private static final int COURT_LIMIT = 8800;

   private static final byte STATE_SCORE = 5;

   private static final byte DIR_RIGHT = 1;

   private static final byte phaseFive = 5;

   private static final int MAX_STREAK = 6;

   private Image[] effectImages;
   private Image buttonImage;
   private Image ballSprite;
   private Image playerImage;
   private Image kitImage;
   private Image coachImage;
   private Image coachPortrait;
   private Image cupImage;
   private Image ballIcon;
   private Image ballImage;
   private Image dotImage;

   private int screenWidth;
   private int screenHeight;
   private boolean ballInPlay;
   private boolean inRound;
   private int selectedIndex;
   private int missCount;
   private boolean hasSpin;
   private byte opponentSeed;
   private byte leftState;
   private byte currentSet;
   private byte playerErrors;
   private byte currentIndex;
   private int chosenSpeed;
   private int chosenPower;
   private int chosenTech;
   private int baseAngle;
   private int animFrame;


   private boolean flagOne;

   private boolean iconFlag;

   private boolean resultFlag;

   private byte actionCode;

   private byte actionsLeft;

   private byte cpuMove;

   private byte opponentStreak;

   private byte musicFlag;

   private byte cpuChoice;

   private byte hintFlag;

   private byte currentGroup;

   private byte animFrameB;

   private byte leftCount;

   private byte cursorSlot;

   private int bonusA;

   private int bonusB;

   private int bonusC;

   private int timeLeft;

   private int rankPos;

   private int swingPosRight;

   private int racketPos;

   private int ballPos;

   private boolean firstRun = true;

   private boolean finished = false;

   private boolean soundOn = true;

   private boolean soundFlag = true;

   private boolean cpuTurn;

   private boolean flagThree;

   private boolean introFlag;

   private boolean busyFlag;

   private boolean swingUp;

   private boolean swingRightUp;

   private byte menuState = 0;

   private byte gameCount = 0;

   private byte cpuFlagType;

   private byte moveIndex = 0;

   private byte leftGames = 0;

   private byte cursorIndex = 0;

   private byte currentScreen;

   private byte pointIndex;

   private byte activeState;

   private byte difficultyChoice = 0;

   private byte[] countBytes = new byte[3];

   private byte[] opponentSetScores = new byte[3];

   private byte[] nameBuffer = new byte[8];

   private int animFrame2;

   private int boxX;

   private int boxY;

   private int bonusPoints;

   private int menuSelection;

   private int hintIndex;

   private int descWidth;

   private int descOffset;

   private int descHeight;

    private int translateX = 0;
    private int translateY = 0;
    private int allocSpeed;
    private int allocPower;
    private int allocSkill;
    private int lastKey2;
    boolean dirty;

    /**
     * Spends the pending bonus points on speed, power and skill. Up removes a point and down adds
     * one. The confirm key commits the pending points and clears both the pending values and the
     * remaining pool.
     */
    private void adjustStat(int key) {
        if (isConfirmKey(key)) {
            bonusA += allocSpeed;
            bonusB += allocPower;
            bonusC += allocSkill;
            bonusPoints = 0;
            allocSpeed = 0;
            allocPower = 0;
            allocSkill = 0;
            // cursorIndex values divisible by 3 lead to state 48, all others to the map (26).
            if (cursorIndex % 3 == 0) {
                pointIndex = 0;
                bonusPoints = 0;
                setState2((byte)48);
            } else {
                setState2((byte)26);
            }
        } else if (isLeftKey(key)) {
            --hintIndex;
            if (hintIndex < 0) {
                hintIndex = 2;
            }

        } else if (isRightKey(key)) {
            ++hintIndex;
            if (hintIndex > 2) {
                hintIndex = 0;
            }

        } else if (isUpKey(key)) {
            switch (hintIndex) {
                case 0:
                    --allocSpeed;
                    if (allocSpeed < 0) {
                        allocSpeed = 0;
                    }
                    break;
                case 1:
                    --allocPower;
                    if (allocPower < 0) {
                        allocPower = 0;
                    }
                    break;
                case 2:
                    --allocSkill;
                    if (allocSkill < 0) {
                        allocSkill = 0;
                    }
            }
        } else if (isDownKey(key) && allocSpeed + allocPower + allocSkill < bonusPoints) {
            switch (hintIndex) {
                case 0:
                    ++allocSpeed;
                    if (bonusA + allocSpeed > 100) {
                        --allocSpeed;
                    }
                    break;
                case 1:
                    ++allocPower;
                    if (bonusB + allocPower > 100) {
                        --allocPower;
                    }
                    break;
                case 2:
                    ++allocSkill;
                    if (bonusC + allocSkill > 100) {
                        --allocSkill;
                    }
            }
        }

    }

    /**
     * True for action codes 0, 1, 2, 3 and 5.
     */
    private boolean isPlaying() {
        return actionCode == 5 || actionCode == 0 || actionCode == 1 || actionCode == 2 || actionCode == 3;
    }

    private void handleGameKey(int key) {
        // 35 is the MIDP key code for '#'. The current screen is saved in activeState so the pause
        // menu (39) can return to it.
        if (key == 35 || key == ResourceLoader.BASE_SPEED) {
            this.activeState = this.currentScreen;
            this.setState2((byte)39);
        } else if (this.isUpKey(key)) {
            // Pressing the other direction resets actionsLeft to 0 and switches the action.
            // Repeating the same direction adds 2, up to a ceiling of 6.
            if (this.actionCode == 8 || this.actionCode == 1 || this.actionCode == 0 || this.actionCode == 5) {
                if (this.actionsLeft > 0) {
                    if (this.actionCode != 0) {
                        this.actionsLeft = 0;
                        this.setAction((byte)0);
                    } else if (this.actionsLeft < 6) {
                        this.actionsLeft += 2;
                    }
                } else {
                    this.setAction((byte)0);
                    this.actionsLeft += 2;
                }
            }

            this.setActive(true);
        } else if (this.isDownKey(key)) {
            if (this.actionCode == 8 || this.actionCode == 1 || this.actionCode == 0 || this.actionCode == 5) {
                if (this.actionsLeft > 0) {
                    if (this.actionCode != 1) {
                        this.actionsLeft = 0;
                        this.setAction((byte)1);
                    } else if (this.actionsLeft < 6) {
                        this.actionsLeft += 2;
                    }
                } else {
                    this.setAction((byte)1);
                    this.actionsLeft += 2;
                }
            }

            this.setActive(true);
        } else if (this.isConfirmKey(key)) {
            this.introFlag = false;
            // Confirm does nothing unless cpuFlagType is nonzero.
            if (this.cpuFlagType != 0) {
                // While selectedIndex is 1 to 9, each confirm advances hintFlag, and the press
                // made at hintFlag 2 starts action 10. Outside that range the round restarts at
                // action 9 with positions and swing directions reset.
                if (this.actionCode == 9 && this.selectedIndex > 0 && this.selectedIndex < 10) {
                    switch(this.hintFlag) {
                        case 2:
                            this.setAction((byte)10);
                            break;
                        default:
                            break;
                    }
                    ++this.hintFlag;
                } else if (this.selectedIndex <= 0 || this.selectedIndex >= 10) {
                    this.setAction((byte)9);
                    this.hintFlag = 0;
                    this.selectedIndex = 0;
                    this.rankPos = 0;
                    this.swingPosRight = 0;
                    this.inRound = false;
                    this.swingUp = true;
                    this.swingRightUp = true;
                }
            }
        }

    }

    private void handleMenuKey(int key) {
        if (key == ResourceLoader.STEP) {
            // difficultyChoice stays within 0..1 and does not wrap.
            if (this.difficultyChoice > 0) {
                --this.difficultyChoice;
            }

            this.repaint(this.translateX, this.translateY, this.screenWidth, this.screenHeight);
        } else if (key == ResourceLoader.SHIFT_LIMIT) {
            if (this.difficultyChoice < 1) {
                ++this.difficultyChoice;
            }

            this.repaint(this.translateX, this.translateY, this.screenWidth, this.screenHeight);
        } else if (this.isConfirmKey(key)) {
            // Choice 0 returns to the saved screen. Choice 1 applies the saved state and goes to
            // the title.
            switch(this.difficultyChoice) {
                case 0:
                    this.currentScreen = this.activeState;
                    this.closeStore();
                    break;
                case 1:
                    this.changeState(this.activeState);
                    this.setState2((byte)1);
            }
        } else if (key == 49) {
            this.currentScreen = this.activeState;
            this.closeStore();
        } else if (key == 50) {
            this.changeState(this.activeState);
            this.setState2((byte)1);
        }

    }

    private void handleSelectKey(int key) {
        if(isUpKey(key) || key == ResourceLoader.MAX_LEVEL) {
            descWidth = 0;
            hintIndex--;
            // hintIndex is clamped to 0..2 and does not wrap.
            if(hintIndex < 0) {
                hintIndex = 0;
            }
            // The number of text rows that fit below the 25 + 8 pixel top area. descOffset must be
            // nonzero. For example, a height of 208 with descOffset 15 gives 160 / 15 = 10.
            descHeight = (screenHeight - 25 - 8 - descOffset) / descOffset;
            updateHint();
        } else if(isDownKey(key) || key == ResourceLoader.MAX_STAGE) {
            descWidth = 0;
            hintIndex++;
            if(hintIndex > 2) {
                hintIndex = 2;
            }
            descHeight = (screenHeight - 25 - 8 - descOffset) / descOffset;
            updateHint();
        } else if(isSelectKey(key)) {
            setState2(STATE_TITLE);
        }
    }

    private void updateHint() {
        switch(hintIndex) {
        case 0:
        default:
            break;

        case 1:
            wrapText(defaultFont, "从12名选手中选择一个,在训练模式中获得各个大洲参赛费及可提高能力的积分.然后参加大洲杯公开赛,目标为席卷世界4个大洲", screenWidth - 12);
            break;

        case 2:
            wrapText(defaultFont, "Continental Cup Open(大陆杯公开赛) 从8强至决赛共分3场比赛来进行(淘汰赛 => 准决赛 => 决赛)把世界4个大洲按亚洲, 美洲, 欧洲, 澳州顺序参加大赛.", screenWidth - 12);
            break;
        }

    }

    private void handleTrainKey(int key) {
      hintIndex = 2;
      // Both confirm and select save the settings before leaving for the title.
      if(isConfirmKey(key)) {
          saveSettings();
          setState2(STATE_TITLE);
      } else if(isUpKey(key)) {
          if(hintIndex == 0) {
            System.out.println("keySet");
            toggleMusic();
          } else if(hintIndex == 1) {
            toggleSound();
          } else if(hintIndex == 2) {
            // frameDelay steps by 10 through 20, 30 and 40, wrapping at either end. Up from 40
            // gives 20, and down from 20 gives 40. It is static, so every instance shares it.
            frameDelay += 10L;
            if(frameDelay > 40L) {
              frameDelay = 20L;
            }
          }
      } else if(isDownKey(key)) {
          if(hintIndex == 0) {
            toggleMusic();
          } else if(hintIndex == 1) {
            toggleSound();
          } else if(hintIndex == 2) {
            frameDelay -= 10L;
            if(frameDelay < 20L) {
              frameDelay = 40L;
            }
          }
      } else if(isSelectKey(key)) {
          saveSettings();
          setState2(STATE_TITLE);
      }
    }

    private void handleMainMenuKey(int key) {

        if(isConfirmKey(key)) {
          beginServe();
        } else if(isLeftKey(key)) {
          menuSelection--;
        } else if(isRightKey(key)) {
          menuSelection++;
        }

        // The wrap runs after every key, so menuSelection is always a valid index into the six
        // menuItems.
        if(menuSelection < 0) {
          menuSelection = menuItems.length - 1;
        } else if(menuSelection >= menuItems.length) {
          menuSelection = 0;
        }

    }

    // Reads the game state from fixed byte offsets of the save record.
    void loadGameState() {
        recordStore.loadGame();
        byte[] record = this.recordStore.getSaveData();
        this.finished = readBoolean(record, 0);
        this.opponentSetScores[0] = record[11];
        this.opponentSetScores[1] = record[12];
        this.opponentSetScores[2] = record[13];
        this.countBytes[0] = record[16];
        this.countBytes[1] = record[17];
        this.countBytes[2] = record[18];
        this.currentScreen = record[21];
        this.cursorIndex = record[22];
        this.moveIndex = record[23];
        this.menuState = record[24];
        this.leftGames = record[25];
        this.gameCount = record[26];
        this.cpuFlagType = record[27];
        this.currentIndex = record[29];
        this.currentSet = record[30];
        this.leftState = record[31];
        this.opponentSeed = record[32];
        this.playerErrors = record[33];
        this.cursorSlot = record[34];
        this.musicFlag = record[35];
        this.opponentStreak = record[36];
        this.cpuMove = record[37];
        this.leftCount = record[38];
        this.hasSpin = readBoolean(record, 39);
        this.flagOne = readBoolean(record, 40);
        this.cpuTurn = readBoolean(record, 41);
        this.flagThree = readBoolean(record, 42);
        this.currentGroup = record[50];
        this.pointIndex = record[51];
        // The ints at 52 and 56 each get four bytes (52 to 55 and 56 to 59) before the single-byte
        // stats at 60.
        this.timeLeft = readInt(record, 52);
        this.bonusPoints = readInt(record, 56);
        // Each stat is one signed byte. The 100 cap enforced in adjustStat keeps it inside the
        // byte range.
        bonusA = record[60];
        bonusB = record[61];
        bonusC = record[62];
        this.chosenSpeed = record[70];
        this.chosenPower = record[71];
        this.chosenTech = record[72];
    }

   private void drawScreen(byte state) {
      // animateIntro sets currentScreen to 8, so the caller's screen is restored at the end
      // whether or not loading succeeded.
      byte savedScreen = this.currentScreen;
      // Images from the previous screen are released before the new ones load.
      this.clearImages(state);

      try {
         switch(state) {
         case 6:
            this.layout.drawScreenBackground(this.graphics, false, false, false, this.screenWidth, this.screenHeight);
            break;
         case 7:
            this.layout.drawScreenBackground(this.graphics, true, false, false, this.screenWidth, this.screenHeight);
            break;
         case 20:
            this.showPlayerSelect();
            break;
         case 21:
            this.drawPlayerInfo();
            this.playerImage = this.resourceLoader.loadSprite(this.getPlayerImagePath());
            break;
         case 29:
            this.drawPlayerCard();
            break;
         case 40:
            this.animateIntro();
            this.drawBackground(true, this.flagThree);
            this.playerImage = this.resourceLoader.loadSprite(this.getPlayerImagePath());
            this.coachImage = this.resourceLoader.loadSprite(this.getFlagPath());
            this.kitImage = this.resourceLoader.loadImage((this.cursorSlot < 10 ? "/m0" : "/m") + this.cursorSlot);
            this.coachPortrait = this.resourceLoader.loadImage((this.currentIndex < 10 ? "/m0" : "/m") + this.currentIndex);

            for(int index = 0; index < this.effectImages.length; ++index) {
               this.effectImages[index] = this.resourceLoader.loadImage("/ani_effect" + index);
            }
            break;
         case 48:
            this.animateIntro();
            this.drawBackground(false, this.flagThree);
            this.playerImage = this.resourceLoader.loadSprite(this.getPlayerImagePath());
            this.coachImage = this.resourceLoader.loadSprite(this.getFlagPath());
            this.ballIcon = this.resourceLoader.loadImage("/ring");
            this.kitImage = this.resourceLoader.loadImage((this.cursorSlot < 10 ? "/m0" : "/m") + this.cursorSlot);
            this.coachPortrait = this.resourceLoader.loadImage("/coach");
            break;
         case 49:
            this.animateIntro();
            this.drawBackground(false, this.flagThree);
            this.playerImage = this.resourceLoader.loadSprite(this.getPlayerImagePath());
            this.ballSprite = this.resourceLoader.loadImage("/can");
            this.kitImage = this.resourceLoader.loadImage((this.cursorSlot < 10 ? "/m0" : "/m") + this.cursorSlot);
            this.coachPortrait = this.resourceLoader.loadImage("/coach");
            break;
         case 1:
         case 2:
            this.layout.drawScreenBackground(this.graphics, true, true, true, this.screenWidth, this.screenHeight);
            break;
         case 5:
            this.layout.drawScreenBackground(this.graphics, true, false, false, this.screenWidth, this.screenHeight);
            break;
         case 26:
            this.drawMap();
            break;
         case 27: {
            this.animateIntro();
            this.drawBackground(false, this.flagThree);
            int iconX = this.screenWidth + (this.layout.getScreenWidth() - this.screenWidth) / 2 - 40;
            int iconY = this.screenHeight + (this.layout.getScreenHeight() - this.screenHeight) / 2 - 8;
            break;
         }
         case 28:
            this.animateIntro();
            this.playerImage = this.resourceLoader.loadSprite(this.getPlayerImagePath());
            this.coachImage = this.resourceLoader.loadSprite(this.getFlagPath());
            break;
         case 52:
            this.drawImageAt(this.resourceLoader.loadImage("/cup"), this.layout.getScreenWidth() / 2, this.layout.getScreenHeight() / 2, 3);
            break;
         default:
            break;
         }
      } catch (IOException e) {
          this.openStore();
      }

      this.currentScreen = savedScreen;
   }

   private void clearImages(byte state) {
      // States above 40 other than 48 and 49, and the pause state 39, keep their images, so
      // returning from the pause menu does not reload them.
      if (state > 40 && state != 48 && state != 49 || state == 39) {
         return;
      }

      this.ballSprite = null;
      this.ballIcon = null;
      this.playerImage = null;
      this.coachImage = null;
      this.kitImage = null;
      this.coachPortrait = null;

      for(int index = 0; index < this.effectImages.length; ++index) {
         this.effectImages[index] = null;
      }

      System.gc();
   }

   private void animateIntro() {
      this.currentScreen = 8;
      this.animFrame2 = 0;

      // Requests repaints with animFrame2 running 0 to 7. It is left at 7 afterwards.
      for(int frame = 0; frame < 8; ++frame) {
         this.animFrame2 = frame;
         this.repaint(this.translateX, this.translateY, this.screenWidth, this.screenHeight);
      }

   }

   private void drawPlayerCard() {
      this.graphics.setColor(3363532);
      this.graphics.fillRect(0, 0, screenWidth2, backY);
      this.layout.drawScreenBackground(this.graphics, true, true, false, this.screenWidth, this.screenHeight);
      // A 128x120 panel centred horizontally and centred vertically below the 23-pixel header. For
      // example, 176x208 gives boxX 24 and boxY 23 + 65/2 = 55.
      this.boxX = (this.screenWidth - 128) / 2;
      this.boxY = 23 + (this.screenHeight - 120 - 23) / 2;
      this.drawPopupPanel(this.graphics, this.boxX, this.boxY, 128, 120);
      this.drawFlag(this.graphics, this.boxX + 6, this.boxY + 6, this.ageLevels[this.cursorSlot]);
      this.drawFrame(this.graphics, this.boxX + 6, this.boxY + 6 + 11, 40, 40);
      this.drawNumberIcon(this.graphics, this.cursorSlot, this.boxX + 6 + 6, this.boxY + 6 + 11 + 6);
      this.drawNameBuffer(this.graphics, this.boxX + 6 + 44, this.boxY + 6 + 12);
      // Anchor 20 is TOP|LEFT, 3 is HCENTER|VCENTER, and 33 is BOTTOM|HCENTER in MIDP Graphics.
      this.graphics.drawImage(this.buttonImage, this.boxX + 6 + 44, this.boxY + 6 + 12 + 10, 20);
      this.recordStore.drawNumber(this.graphics, this.timeLeft, this.boxX + 6 + 54, this.boxY + 6 + 12 + 10 + 2);
      this.graphics.setColor(16777215);
      this.graphics.drawString("加点:", this.boxX + 6 + 44, this.boxY + 6 + 12 + 10 + 14, 20);
      int labelX = this.boxX + 6;
      int labelY = this.boxY + 6 + 11 + 48;
      this.graphics.drawString("速度", labelX, labelY, 20);
      this.graphics.drawString("力量", labelX, labelY + this.fontHeight, 20);
      this.graphics.drawString("技术", labelX, labelY + 2 * this.fontHeight, 20);
      this.graphics.setColor(0);
      this.drawProgressBar(labelX + 2 * this.fontHeight, labelY + 8, 0, 100);
      this.drawProgressBar(labelX + 2 * this.fontHeight, labelY + 8 + this.fontHeight, 1, 100);
      this.drawProgressBar(labelX + 2 * this.fontHeight, labelY + 8 + 2 * this.fontHeight, 2, 100);
   }

   private void drawVersus() {
      int panelWidth = this.layout.getPanelWidth();
      int panelHeight = this.layout.getPanelHeight();
      this.boxX = (this.screenWidth - panelWidth) / 2;
      this.boxY = (this.screenHeight - panelHeight) / 2;
      this.layout.drawScreenBackground(this.graphics, true, true, false, this.screenWidth, this.screenHeight);
      this.drawPopupPanel(this.graphics, this.boxX, this.boxY, panelWidth, panelHeight);
      Image vsImage = null;
      int vsHeight = 0;

      try {
         vsImage = this.resourceLoader.loadImage("/vs");
         vsHeight = vsImage.getHeight();
         this.graphics.drawImage(vsImage, this.boxX + panelWidth / 2, this.boxY + panelHeight / 2, 3);
         vsImage = null;
      } catch (IOException e) {
      }

      int leftX = this.boxX + 5;
      int rightX = this.boxX + panelWidth - this.layout.getSlotWidth() - 1;
      int bottomY = this.boxY + panelHeight / 2 + vsHeight / 2 + 4;
      int topY = this.boxY + 3;
      int slotHeight = this.drawNumberedSlot(this.boxX + 4, topY, this.ageLevels[this.currentIndex]);
      this.drawNumberIcon(this.graphics, this.currentIndex, leftX, topY + slotHeight - 31);
      this.layout.drawLabel(this.graphics, playerNames[this.currentIndex], false, this.boxX + this.layout.getSlotWidth() + 6, topY + 3, 0, false);
      // Positions are kept in hundredths of a pixel. A leftX of 10 gives (10 + 40) * 100 = 5000,
      // and drawAnimFrame divides by 100 to get back to 50.
      this.baseAngle = (leftX + 40) * 100;
      this.animFrame = (topY + this.layout.getLabelHeight() + 4) * 100;
      slotHeight = this.drawNumberedSlot(this.boxX + panelWidth - this.layout.getSlotWidth() - 2, bottomY, this.ageLevels[this.cursorSlot]);
      this.drawNumberIcon(this.graphics, this.cursorSlot, rightX, bottomY - 4 + slotHeight - 28);
      this.drawNameBuffer(this.graphics, leftX, bottomY);
      this.racketPos = (rightX + 40) * 100;
      this.ballPos = (bottomY + 47) * 100;
   }

   private void drawMap() {
      Image mapImage = null;
      int mapWidth = this.layout.getMapWidth();
      int mapHeight = this.layout.getMapHeight();

      try {
         mapImage = this.resourceLoader.loadSprite("/map");
         this.boxX = (this.screenWidth - mapWidth) / 2;
         this.boxY = (this.screenHeight - mapHeight - this.layout.getFooterHeight() - this.layout.getHeaderHeight()) / 2;
         this.graphics.setColor(171);
         this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.graphics.setColor(16777215);
         this.graphics.drawLine(0, this.layout.getHeaderHeight() + 2, this.screenWidth, this.layout.getHeaderHeight() + 2);
         // Map drawing is clipped to the map box, then the clip is reset to the full layout screen
         // for the footer.
         this.graphics.setClip(this.boxX, this.boxY + 1, mapWidth, mapHeight - 1);
         this.layout.drawMapArea(this.graphics, this.boxY, this.boxY + mapHeight);
         this.graphics.setClip(0, 0, this.layout.getScreenWidth(), this.layout.getScreenHeight());
         this.graphics.setColor(28159);
         this.graphics.fillRect(0, this.boxY + mapHeight + 3, this.screenWidth, this.screenHeight);
         this.graphics.drawImage(mapImage, (this.screenWidth - mapImage.getWidth()) / 2, this.boxY + 1, 20);
         this.graphics.drawLine(0, this.boxY + mapHeight + 2, this.screenWidth, this.boxY + mapHeight + 2);
         // The footer row starts 5 pixels left of the map box. boxX is reset to the map image's
         // left edge at the end.
         this.boxX -= 5;
         int iconX = this.boxX + (this.layout.getMapWidth() - this.layout.getIconWidth() - this.cupImage.getWidth() - 10) / 2;
         int rowY = this.boxY + mapHeight + 5;
         int cupX = iconX + (this.layout.getIconWidth() + 10);
         int levelHeight = this.drawFlag(this.graphics, this.boxX, rowY, this.ageLevels[this.currentIndex]) + 2;
         this.graphics.setColor(16777215);
         this.graphics.drawString("参赛费用", this.boxX - 2 + 20, rowY, 20);
         this.graphics.drawImage(this.buttonImage, this.boxX - 2 + 20 + 4 * this.fontHeight, rowY + 5, 20);
         // The cost figure sits one pixel lower than its label.
         ++rowY;
         // One cost per group of three indices. For example, currentIndex 7 gives 7 / 3 = 2, which
         // is 4500.
         this.recordStore.drawNumber(this.graphics, this.costValues[this.currentIndex / 3], this.boxX - 2 + 20 + 4 * this.fontHeight + 8, rowY + 5);
         this.graphics.drawRect(this.boxX - 2, this.boxY - 2, mapWidth + 12, mapHeight + this.layout.getFooterHeight() + 5);
         this.boxX = (this.screenWidth - mapImage.getWidth()) / 2;
      } catch (IOException e) {
      }
      mapImage = null;
   }

   private int drawNumberedSlot(int x, int y, byte level) {
      int height = this.drawFlag(this.graphics, x, y, level) + 2;
      this.drawFrame(this.graphics, x - 2, y + height, this.layout.getSlotWidth(), this.layout.getSlotHeight());
      return height + this.layout.getSlotHeight();
   }

   private int drawNumberIcon(Graphics g, int number, int x, int y) {
      int height = 0;
      Image icon = null;

      try {
         // Numbers below 10 are zero-padded, so 7 loads "/m07" and 12 loads "/m12". The method
         // returns 0 if loading fails.
         icon = this.resourceLoader.loadImage((number < 10 ? "/m0" : "/m") + number);
         height = icon.getHeight();
         g.drawImage(icon, x, y, 20);
      } catch (IOException e) {
      }

      icon = null;
      return height;
   }

   private void drawBallIcon(Graphics g, int x, int y, byte frame) {
      // Frames are 16x15 cells laid side by side in one strip. The -8 offsets centre the cell on
      // (x, y).
      this.resourceLoader.drawClipped(g, this.ballImage, x - 8, y - 8, frame * 16, 0, 16, 15);
   }

   private void drawDot(Graphics g, int x, int y, int frame) {
      // Frames are 5x5 cells. The -3 offsets centre the cell on (x, y).
      this.resourceLoader.drawClipped(g, this.dotImage, x - 3, y - 3, frame * 5, 0, 5, 5);
   }

   private String getPlayerImagePath() {
      // Same zero padding as the number icons. Slot 3 gives "/p03".
      return (this.cursorSlot < 10 ? "/p0" : "/p") + this.cursorSlot;
   }

   private String getFlagPath() {
      return (this.currentIndex < 10 ? "/c0" : "/c") + this.currentIndex;
   }

    void loadOptions() {
        // Options come from the first 11 bytes of the save record: three flags, then the 8-byte
        // name.
        if(this.recordStore.hasSaveRecord()) {
            this.recordStore.loadGame();
            int pos = 0;
            byte[] data = this.recordStore.getSaveData();
            this.finished = this.readBoolean(data, pos);
            ++pos;
            this.soundOn = this.readBoolean(data, pos);
            ++pos;
            this.soundFlag = this.readBoolean(data, pos);
            ++pos;

            for(int index = 0; index < this.nameBuffer.length; ++index) {
                this.nameBuffer[index] = data[pos];
                ++pos;
            }
        }

        // When the saved flag is set, the cursor starts on the second item (continue); otherwise
        // it starts on the first.
        if(this.finished) {
            this.menuSelection = 1;
        } else {
            this.menuSelection = 0;
        }

   }

   private void drawAnimFrame(Graphics g) {
      // Integer division maps animFrame2 pairs to one step. For example, 5 and 6 give step 2, and
      // 0 gives (-1)/2 = 0. The step must stay below 6 because the cpu half of statIcons starts at
      // index 6.
      int step = (this.animFrame2 - 1) / 2;
      // The first six statIcons entries are used when cpuChoice is 0 and the last six otherwise.
      if (this.cpuChoice == 0) {
         this.animFrameB = statIcons[step];
      } else {
         this.animFrameB = statIcons[step + 6];
      }

      int spriteX = this.layout.toViewX(this.racketPos / 100 - this.layout.getFrameAnchor(this.animFrameB));
      int spriteY = this.layout.toViewY(this.ballPos / 100 - 35);
      if (this.dirty) {
         this.dirty = false;
      }

      g.drawImage(this.background, 0, 0, 20);
      g.setColor(0);
      g.fillRect(0, 0, 240, 228);
      switch(step) {
      case 0:
         g.drawImage(this.effectImages[0], spriteX + this.layout.getFrameAnchor(this.animFrameB) - 4, spriteY + this.playerImage.getHeight() + 4, 33);
         break;
      case 1:
         g.drawImage(this.effectImages[1], spriteX + this.layout.getFrameAnchor(this.animFrameB) - 4, spriteY + this.playerImage.getHeight() + 4, 33);
         break;
      case 2:
         g.drawImage(this.effectImages[0], spriteX + this.layout.getFrameAnchor(this.animFrameB) - 2, spriteY + this.playerImage.getHeight() + 4, 33);
         break;
      case 3:
         g.drawImage(this.effectImages[2], spriteX + this.layout.getFrameAnchor(this.animFrameB) - 4, spriteY + this.playerImage.getHeight() + 1, 33);
         break;
      case 4:
         g.drawImage(this.effectImages[4], spriteX + this.layout.getFrameAnchor(this.animFrameB) + 2, spriteY + this.playerImage.getHeight() + 7, 33);
         break;
      default:
         break;
      }

      // The player frame is drawn after the step effects, so they sit behind it, except the step-3
      // overlay below, which is drawn on top.
      this.resourceLoader.drawClipped(g, this.playerImage, spriteX, spriteY, this.layout.getFrameX(this.animFrameB), 0, this.layout.getFrameWidth(this.animFrameB), this.playerImage.getHeight());
      if (step == 3) {
         g.drawImage(this.effectImages[3], spriteX + this.layout.getFrameAnchor(this.animFrameB) - 4, spriteY + this.playerImage.getHeight() + 1, 33);
      }

      // Step 5 ends the animation by moving to state 43.
      if (step == 5) {
         this.setState2((byte)43);
      }

   }
   
}
