import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
  private static final int LINE_SPACING = 20;
  private static final String LABEL_COM = "COM";
  private static final String LABEL_SET_GAME = "  盘    局";
  private static final String LABEL_TECH = "TECH";
  private static final String LABEL_POWER = "POWER";
  private static final String gameTitle = "SPEED";
  private static final String LABEL_POINT = "POINT";
  private static final String SEPARATOR = " / ";
  private static final String LABEL_BACK = "返回";
  private static final String HELP_RULES_TITLE = "-游戏方法-";
  private static final String HELP_TOURNAMENT_TITLE = "-大会构成-";
  private static final String TOURNAMENT_TEXT =
      "Continental Cup Open(大陆杯公开赛) 从8强至决赛共分3场比赛来进行(淘汰赛 => 准决赛 => 决赛)"
          + "把世界4个大洲按亚洲, 美洲, 欧洲, 澳州顺序参加大赛.";
  private static final String OVERVIEW_TEXT =
      "从12名选手中选择一个,在训练模式中获得各个大洲参赛费及可提高能力的积分."
          + "然后参加大洲杯公开赛,目标为席卷世界4个大洲";
  private static final String RING_TRAINING_TEXT = "把对方打过来的球打过去,通过对方场地上任意出现的环形目标就可以获得奖金~";
  private static final String RING_KEYS_TEXT = "环形目标在左边时按4号,中间时5号,右边时6号";
  private static final String RING_HINT_TEXT = "左边4号,中央5号,右边6号击球~~ 记住~";
  private static final String FEE_FAILED_TEXT = " 获得参赛费失败.请重新再来.";
  private static final String FEE_TEXT = " 参赛费";
  private static final String YOU_GOT_TEXT = "你获得的 ";
  private static final String PRIZE_TEXT = "奖金是:";
  private static final String BOTTLE_TRAINING_TEXT = "发球把场地上端的饮料瓶给弄倒~ 所获积分可提高自己的能力值.|";
  private static final String BOTTLE_HINT_TEXT = "掌握好对方场地中饮料瓶的位置后,在横向位置打~~@@";
  private static final String BOTTLE_TIP_TEXT = "原来发球时的站位与对方场地的饮料瓶的位置有关系啊~~!!";
  private static final String POINTS_GOT_TEXT = "你获得的积分是 ";
  private static final String POINTS_UNIT = "分";
  /**
   * One intro per regionNames entry, in the same order: Asia, America, Europe, Australia.
   */
  private static final String[] regionIntros = {
    "大洲杯赛的第一个大洲:亚洲|没有基本功的选手绝对不可能通过这个地方… 它将考验之前练就的技术和体力,绝对不可以放松… 到底能否顺利通过呢",
    "超人气大洲:美洲|全世界关注这里, 选手们的士气也非常高涨… 他们能否克制压力征服这个大洲呢?",
    "以温布尔登而闻名的大洲:欧洲|入这网球行业的人谁都梦想过温布尔登,到底能否把做网球冠军的梦想变为现实呢?",
    "网球界当中最想挑战的大洲:澳洲…|竞赛场上聚集了竞相称霸世界第一的超级选手.在这不容半点失误的死亡大洲上究竟谁会笑到最后呢??"
  };
  /**
   * Three rounds in play order, matching the three matches that TOURNAMENT_TEXT describes.
   */
  private static final String[] roundNames = {"四分之一赛", "半决赛", "决赛"};
  private static final String[] pointNames = {"局点", "盘点", "赛点"};
  private static final String[] matchMessages = {
    "1次发球",
    "2次发球",
    "你赢了",
    "你输了",
    "比分",
    "换发球",
    "失误",
    "占先",
    "双误",
    "出界",
    "发球得分",
    "平局",
    "对手得分",
    "选手得分",
    "抢7局"
  };
  /**
   * Twelve names, the same count OVERVIEW_TEXT states; the per-player tables below follow this
   * order.
   */
  private static final String[] playerNames = {
    "ERIC", "GUMP", "MATIN", "JOHN", "JAMES", "YOUNG", "NICK", "ANDY", "DENNY", "JACKSON",
        "HENRY", "HANS"
  };
  /**
   * Four entries, the same count as regionNames.
   */
  private static final String[] courtSurfaces = {"CRAPET", "CLAY", "GRASS", "HARD"};
  private static final String[] regionNames = {"亚洲", "美洲", "欧洲", "澳洲"};
  private static final String[] menuItems = {
    "开始游戏", "继续游戏", "设置游戏", "游戏帮助", "游戏关于", "退出游戏"
  };
  GameEngine recordStore;
  ResourceManager resourceLoader;
  Font defaultFont = Font.getDefaultFont();
  /**
   * Must stay below defaultFont, because initializers run top to bottom and this one reads it.
   */
  int fontHeight = this.defaultFont.getHeight();
  /**
   * Field initializers run before the constructor body. So backY and screenWidth2 read the canvas
   * size from before setFullScreenMode(true). showNotify works from these stored values, not from
   * a fresh getWidth or getHeight.
   */
  int backY = getHeight() + 23;
  int screenWidth2 = getWidth();
  private Graphics graphics;
  private Image background;
  private GameUi layout;
  private Random random = new Random();
  private static final int AMOUNT_4 = 4;
  private static final int AMOUNT_9 = 9;
  private static final int AMOUNT_1500 = 1500;
  private static final int AMOUNT_3500 = 3500;
  private static final int AMOUNT_2900 = 2900;
  private static final int AMOUNT_2400 = 2400;
  private static final int AMOUNT_1800 = 1800;
  private static final int AMOUNT_1400 = 1400;
  private static final int SECOND_AMOUNT_1400 = 1400;
  private static final int AMOUNT_1000 = 1000;
  public static final byte MODE_0 = 0;
  public static final byte MODE_1 = 1;
  public static final byte MODE_2 = 2;
  public static final byte MODE_3 = 3;
  public static final byte MODE_FINAL = 4;
  public static final byte stateMenu = 5;
  public static final byte MODE_6 = 6;
  public static final byte MODE_7 = 7;
  public static final byte MODE_8 = 8;
  private static final byte STATE_20 = 20;
  private static final byte STATE_21 = 21;
  private static final byte STATE_26 = 26;
  private static final byte STATE_27 = 27;
  private static final byte STATE_28 = 28;
  private static final byte STATE_SERVE_WAIT = 29;
  private static final byte STATE_39 = 39;
  private static final byte STATE_40 = 40;
  private static final byte STATE_41 = 41;
  private static final byte STATE_42 = 42;
  private static final byte STATE_43 = 43;
  private static final byte STATE_44 = 44;
  private static final byte stateResult = 45;
  private static final byte STATE_46 = 46;
  private static final byte STATE_47 = 47;
  private static final byte STATE_HINT = 48;
  private static final byte charOne = 49;
  private static final byte STATE_50 = 50;
  private static final byte STATE_51 = 51;
  private static final byte STATE_52 = 52;
  private static final byte STATE_NAME_INPUT = 53;
  private static final byte SCENE_0 = 0;
  private static final byte SCENE_1 = 1;
  private static final byte SCENE_2 = 2;
  private static final byte SCENE_3 = 3;
  private static final byte SCENE_4 = 4;
  private static final byte SCENE_5 = 5;
  private static final byte SCENE_6 = 6;
  private static final byte SCENE_7 = 7;
  private static final byte PAGE_0 = 0;
  private static final byte PAGE_1 = 1;
  private static final byte PAGE_2 = 2;
  private static final byte PAGE_3 = 3;
  private static final byte PAGE_4 = 4;
  private static final byte PAGE_5 = 5;
  private static final byte PAGE_6 = 6;
  private static final byte PAGE_7 = 7;
  private static final byte PAGE_8 = 8;
  private static final byte PAGE_9 = 9;
  private static final byte STAGE_0 = 0;
  private static final byte STAGE_1 = 1;
  private static final byte STAGE_2 = 2;
  private static final byte stateEnd = 3;
  private static final byte RANK_0 = 0;
  private static final byte RANK_1 = 1;
  private static final byte RANK_2 = 2;
  private static final byte RANK_3 = 3;
  private static final int INDEX_0 = 0;
  private static final int INDEX_2 = 2;
  private static final int INDEX_3 = 3;
  private static final int INDEX_4 = 4;
  private static final int INDEX_5 = 5;
  private static final int INDEX_6 = 6;
  private static final int INDEX_7 = 7;
  private static final int INDEX_9 = 9;
  private static final int INDEX_11 = 11;
  private static final int INDEX_13 = 13;
  private static final int INDEX_15 = 15;
  private static final int INDEX_16 = 16;
  private static final int INDEX_17 = 17;
  private static final int INDEX_18 = 18;
  private static final int INDEX_19 = 19;
  private static final int INDEX_20 = 20;
  private static final int INDEX_26 = 26;
  private static final int INDEX_27 = 27;
  private static final int INDEX_21 = 21;
  private static final int INDEX_22 = 22;
  private static final int INDEX_23 = 23;
  private static final int INDEX_24 = 24;
  private static final int INDEX_25 = 25;
  /**
   * These per-player tables, playerCodes and playerNames all hold 12 entries. Index i describes
   * the same player in each, so adding or reordering a player means editing every one of them
   * together.
   */
  private byte[] ageLevels = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9};
  /**
   * Values 0..3, three consecutive players per value. courseGroup uses the same grouping.
   */
  private byte[] skillGroup = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
  private byte[] courseGroup = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
  private int[] ageValues = {21, 18, 23, 19, 24, 22, 20, 19, 18, 23, 21, 23};
  private int[] heights = {180, 177, 183, 176, 179, 181, 184, 176, 178, 185, 183, 178};
  private int[] weights = {70, 68, 77, 69, 72, 80, 84, 75, 68, 83, 78, 68};
  private int[] levelWidths = {54, 56, 59, 60, 62, 65, 66, 68, 71, 72, 74, 77};
  private int[] levelLengths = {65, 67, 70, 72, 74, 77, 79, 81, 84, 86, 88, 91};
  private int[] levelDepths = {52, 53, 55, 56, 57, 59, 60, 61, 63, 64, 65, 67};
  /**
   * regionSettings, costValues and teamPositions each have one row per regionNames entry, in the
   * same order. costValues rises by 1500 per region: 1500, 3000, 4500, 6000.
   */
  private int[][] regionSettings = {{2, 3}, {1, 1}, {1, 3}, {3, 2}};
  private int[] costValues = {1500, 3000, 4500, 6000};
  private int[][] teamPositions = {{86, 21}, {18, 22}, {54, 19}, {90, 47}};
  private static final byte[] playerCodes = {9, 10, 15, 16, 17, 17, 7, 8, 18, 19, 20, 20};
  private static long frameDelay = 30L;
  private static final byte TURN_2 = 2;
  private static final byte TURN_0 = 0;
  private static final byte TURN_1 = 1;
  private static final int COORD_12400 = 12400;
  private static final int COURT_LIMIT = 8800;
  private static final int COORD_8600 = 8600;
  private static final int COORD_4900 = 4900;
  private static final int COORD_8700 = 8700;
  private static final int COORD_4000 = 4000;
  private static final int COORD_13400 = 13400;
  private static final int COORD_8900 = 8900;
  private static final int COORD_20000 = 20000;
  private static final int COORD_2500 = 2500;
  private static final int COORD_6800 = 6800;
  private static final int COORD_8400 = 8400;
  private static final int COORD_14300 = 14300;
  private static final int COORD_16500 = 16500;
  private static final int COORD_11000 = 11000;
  private static final int COORD_650 = 650;
  private static final int COORD_700 = 700;
  private static final int COORD_89 = 89;
  private static final int COORD_50 = 50;
  private static final int COORD_2600 = 2600;
  private static final int COORD_500 = 500;
  private static final int COORD_17100 = 17100;
  private static final int MAX_Y = 9500;
  private static final int COORD_17600 = 17600;
  private static final int COORD_0 = 0;
  private static final int COORD_19800 = 19800;
  private static final int COORD_11600 = 11600;
  private static final int COORD_3400 = 3400;
  private static final int COORD_3500 = 3500;
  private static final int COORD_17300 = 17300;
  private static final int COORD_4500 = 4500;
  private static final int COORD_12800 = 12800;
  private static final int COORD_6200 = 6200;
  private static final int COORD_12000 = 12000;
  private static final int COORD_5600 = 5600;
  private static final byte HIT_0 = 0;
  private static final byte HIT_1 = 1;
  private static final byte HIT_3 = 3;
  private static final byte FLOW_1 = 1;
  private static final byte FLOW_2 = 2;
  private static final byte FLOW_3 = 3;
  private static final byte FLOW_4 = 4;
  private static final byte STATE_SCORE = 5;
  private static final byte FLOW_6 = 6;
  private static final byte GAP_2 = 2;
  private static final byte DIR_LEFT = 0;
  private static final byte DIR_RIGHT = 1;
  private static final byte DIR_DOWN = 2;
  private static final byte DIR_UP = 3;
  private static final byte phaseFive = 5;
  private static final byte phaseSix = 6;
  private static final byte phaseEight = 8;
  private static final byte phaseNine = 9;
  private static final byte phaseTen = 10;
  private static final byte phaseEleven = 11;
  private static final byte phaseTwelve = 12;
  private static final byte phaseThirteen = 13;
  private static final byte phaseFourteen = 14;
  private static final byte phaseTwenty = 20;
  private static final byte phaseTwentyOne = 21;
  private static final byte phaseTwentyTwo = 22;
  private static final byte phaseTwentyThree = 23;
  private static final byte phaseTwentyFour = 24;
  private static final byte phaseThirty = 30;
  private static final byte phaseThirtyOne = 31;
  private static final byte phaseThirtyTwo = 32;
  private static final byte phaseThirtyThree = 33;
  private static final byte phaseThirtyFour = 34;
  private static final byte phaseThirtyFive = 35;
  private static final byte phaseThirtySix = 36;
  private static final byte phaseThirtySeven = 37;
  private static final byte phaseThirtyEight = 38;
  private static final byte phaseThirtyNine = 39;
  private static final byte phaseForty = 40;
  private static final byte phaseFortyOne = 41;
  private static final byte phaseFortyTwo = 42;
  private static final byte phaseFifty = 50;
  private static final byte phaseFiftyOne = 51;
  private static final byte phaseSixty = 60;
  private static final byte phaseNone = -1;
  private static final byte LEFT = 0;
  private static final byte RIGHT = 1;
  private static final byte DOWN = 2;
  private static final byte UP = 3;
  private static final byte CENTER = 4;
  private static final byte sideFlagB = 0;
  private static final byte sideFlagOne = 1;
  private static final byte sideFlagTwo = 2;
  private static final int SLOT_0 = 0;
  private static final int SLOT_1 = 1;
  private static final int SLOT_2 = 2;
  private static final int ENTRY_0 = 0;
  private static final int ENTRY_1 = 1;
  private static final int ENTRY_2 = 2;
  private static final int ENTRY_3 = 3;
  private static final int ENTRY_4 = 4;
  private static final int ENTRY_5 = 5;
  private static final int MAX_STREAK = 6;
  private static final int ENTRY_7 = 7;
  private static final int ENTRY_8 = 8;
  private static final int ENTRY_9 = 9;
  private static final int ENTRY_10 = 10;
  private static final int ENTRY_11 = 11;
  private static final int ENTRY_12 = 12;
  private static final int ENTRY_13 = 13;
  private static final int ENTRY_14 = 14;
  private Image splashImage;
  private Image[] frameImages;
  private Image[] effectImages;
  private Image panelImage;
  private Image headerImage;
  private Image buttonImage;
  private Image ballSprite;
  private Image playerImage;
  private Image kitImage;
  private Image coachImage;
  private Image coachPortrait;
  private Image iconImage;
  private Image arrowImage;
  private Image ringImage;
  private Image barFill;
  private Image backImage;
  private Image barTip;
  private Image dealerIcon;
  private Image digitSheet;
  private Image favoredIcon;
  private Image flagIcon;
  private Image pointerIcon;
  private Image markImage;
  private Image tallyIcon;
  private Image tagImage;
  private Image tallyMark;
  private Image cupImage;
  private Image ballIcon;
  private Image ballImage;
  private Image dotImage;
  private int screenWidth;
  private int screenHeight;
  private int centerX;
  private int baselineY;
  private int offsetX;
  private int offsetY;
  private boolean advanceFlag;
  private boolean ballInPlay;
  private boolean aborted;
  private boolean cpuDone;
  private boolean restartRequested;
  private boolean dialogShown;
  private boolean hintFlag2;
  private boolean bonusPending;
  private boolean inRound;
  private boolean isAiMode;
  private boolean messageFlag;
  private byte aiMode;
  private byte hintTimer;
  private byte stepFlag;
  private byte phaseFlag;
  private int targetCharY;
  private int targetCharX;
  private int charX;
  private int charY;
  private int ballPosX;
  private int ballPosY;
  private int selectedIndex;
  private int hintX;
  private int hintY;
  private int ballVelX;
  private int ballVelY;
  private int opponentPosX;
  private int opponentPosY;
  private int pressTicks;
  private int pressLimit;
  private int delayTicks;
  private int missCount;
  private boolean isLongBall;
  private boolean hasSpin;
  private boolean dropShot;
  private byte animStep2;
  private byte animFrameA;
  private byte opponentSeed;
  private byte opponentStyle;
  private byte currentSet;
  private byte shotSide;
  private byte playerErrors;
  private byte currentIndex;
  private int chosenSpeed;
  private int chosenPower;
  private int chosenTech;
  private int moveStep;
  private int frame;
  private int swingPower;
  private int baseAngle;
  private int animFrame;
  private boolean serving;
  private boolean rallyOver;
  private boolean netHit;
  private boolean faultCalled;
  private boolean swingStarted;
  private boolean moving;
  private boolean keyHeld;
  private byte playerGames;
  private byte opponentGames;
  private byte playerPoints;
  private byte opponentPoints;
  private byte playerSets;
  private byte opponentSets;
  private byte serveCount;
  private byte serverSide;
  private byte swingType;
  private byte swingFrame;
  private byte opponentSwing;
  private byte courtType;
  private byte matchRound;
  private int shadowX;
  private int shadowY;
  private int ballHeight;
  private int ballVelZ;
  private int targetX;
  private int targetY;
  private int playerX;
  private int playerY;
  private int rivalX;
  private int rivalY;
  private int prizeMoney;
  private int trainingPoints;
  private boolean firstRun = true;
  private boolean finished = false;
  private boolean soundOn = true;
  private boolean soundFlag = true;
  private boolean resumeFlag = false;
  private boolean hintShown = false;
  private boolean cpuTurn;
  private boolean autoFlag;
  private boolean bonusFlag;
  private boolean introFlag;
  private boolean isKeyLocked;
  private boolean loadedFlag;
  private boolean isOverlayShown;
  private boolean busyFlag;
  private boolean pendingFlag;
  private boolean swingRightUp;
  private boolean clearScreen;
  private byte menuState = 0;
  private byte gameCount = 0;
  private byte hitState;
  private byte cpuFlagType;
  private byte moveIndex = 0;
  private byte leftGames = 0;
  private byte cursorIndex = 0;
  private byte currentScreen;
  private byte gameState;
  private byte pointIndex;
  private byte targetSide;
  private byte aimDirection;
  private byte activeState;
  private byte cpuCounter = 0;
  private byte difficultyChoice = 0;
  private byte[] countBytes = new byte[3];
  private byte[] opponentSetScores = new byte[3];
  private byte[] nameBuffer = new byte[8];
  private short elapsed;
  private int animFrame2;
  private int animFrame3;
  private int boxX;
  private int boxY;
  private int comboCount = 0;
  private int rallyCount = 0;
  private int aimAngle;
  private int bonusPoints;
  private int frameCount;
  private int bestDistance;
  private int aiDecision;
  private int bestIndex;
  private int lastKey;
  private int menuSelection;
  private int hintIndex;
  private int cameraShiftX;
  private int cameraShiftY;
  private int keyDirection;
  private int descWidth;
  private int descOffset;
  private int descHeight;
  private int maxCameraX;
  private int maxCameraY;
  private int randomIndex = 0;
  private int translateX = 0;
  private int translateY = 0;
  private int allocSpeed;
  private int allocPower;
  private int allocSkill;
  // Pre-drawn random values, each reduced modulo 100.
  private int[] randomTable = new int[50];
  private final int[] levelOffsets = {0, 15, 30, 40, 40, 40};
  private byte ballDir;
  private int flashStep;
  private boolean overflow;
  private int y;
  private int[][] lineRanges = new int[20][2];
  private Vector lineTexts = new Vector();
  private char[] digitBuffer = new char[9];
  boolean dirty;
  // Sine of 0..90 degrees, scaled by 1000.
  private final short[] sineTable = {
    0, 17, 34, 52, 69, 87, 104, 121, 139, 156, 173, 190, 207, 224, 241, 258, 275, 292, 309,
    325, 342, 358, 374, 390, 406, 422, 438, 453, 469, 484, 499, 515, 529, 544, 559, 573, 587, 601, 615, 629,
    642, 656, 669, 681, 694, 707, 719, 731, 743, 754, 766, 777, 788, 798, 809, 819, 829, 838, 848, 857, 866,
    874, 882, 891, 898, 906, 913, 920, 927, 933, 939, 945, 951, 956, 961, 965, 970, 974, 978, 981, 984, 987,
    990, 992, 994, 996, 997, 998, 999, 999, 1000
  };
  private boolean active;

  public GameCanvas(GameEngine engine, ResourceManager loader) {
    // Runs first in the body, after every field initializer has already read the canvas size.
    setFullScreenMode(true);
    this.recordStore = engine;
    this.resourceLoader = loader;
    this.layout = engine.getConfig();
    loader.paintScreen(this);
    this.frameImages = new Image[5];
    this.effectImages = new Image[5];
  }

  /**
   * Bounded draw from the cached table rather than from Random. Before initRandomTable runs, the
   * table is all zeros and every draw returns min.
   */
  int randomInRange(int min, int max) {
    // Takes the next cached value (0..99) and folds it into min..max. With min=1, max=6 and a
    // cached 57, this gives 1 + 57 % 6 = 4. Ranges wider than 100 values never reach their top
    // end. max == min - 1 makes the divisor zero, which throws ArithmeticException. The 50 cached
    // values come back in the same order until initRandomTable refills them.
    return min + this.randomTable[this.randomIndex++ % 50] % (max - min + 1);
  }

  void initRandomTable() {
    // Seeded from the clock, so each refill gives a new sequence. Two refills within the same
    // millisecond give the same one.
    this.random.setSeed(System.currentTimeMillis());
    for (int i = 0; i < this.randomTable.length; i++) {
      this.randomTable[i] = abs(this.random.nextInt()) % 100;
    }
    // Restarts at slot 0 so that draws after a refill read the new values from the start.
    this.randomIndex = 0;
  }

  private int nextRandomOneToFifty() {
    // Table values are 0..99, so this returns 1..100. It advances the same cursor as
    // randomInRange, so each call shifts every later draw from either method.
    return 1 + this.randomTable[this.randomIndex++ % 50];
  }

  /**
   * MIDP calls this each time the canvas becomes visible. The view size, offsets and camera limits
   * are recomputed, and options reloaded, on every return to this screen.
   */
  protected void showNotify() {
    int width = this.screenWidth2;
    int height = this.backY;
    // Caps the view height at the layout height, so the play area never runs past what the layout
    // covers.
    if (height > this.layout.getScreenHeight()) {
      this.screenHeight = this.layout.getScreenHeight();
    } else {
      this.screenHeight = height;
    }
    if (width > this.layout.getScreenHeight()) {
      this.screenWidth = this.layout.getScreenWidth();
    } else {
      this.screenWidth = width;
    }
    // Centres the view on the real screen. A 240-wide screen with a 176-wide view gives translateX
    // 32. The offset is 0 when no capping happened.
    this.translateX = (width - this.screenWidth) / 2;
    this.translateY = (height - this.screenHeight) / 2;
    this.centerX = this.screenWidth / 2;
    // Seven pixels above the vertical middle of the view, so a 208-high view gives 97.
    this.baselineY = this.screenHeight / 2 - 7;
    // How far the camera may scroll before the view passes the layout edge. A 176-wide view over a
    // 240-wide layout gives 64.
    this.maxCameraX = this.layout.getScreenWidth() - this.screenWidth;
    this.maxCameraY = this.layout.getScreenHeight() - this.screenHeight;
    // Must run before the sound check below, which reads soundOn as loaded from saved options.
    // Before loading, soundOn keeps its initial true.
    loadOptions();
    if (!this.soundOn) {
      this.resourceLoader.pause();
    }
    // Runs last, once view size and centring offsets are final.
    this.recordStore.drawFrame(this, this.translateX, this.translateY, this.screenWidth, this.screenHeight);
  }
}
