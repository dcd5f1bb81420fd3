/*
 * Runs a tennis game on a full-screen MIDP canvas, from the menus, player choice and training
 * drills through matches against a computer opponent. keyPressed feeds dispatchKey, which picks a
 * handler by currentScreen. paint switches on the same field and, for play screens, advances the
 * simulation before drawing, so game time moves once per repaint and screenFrame is the shared
 * clock. Screens change through enterScreen, which resets hintIndex and screenFrame, lets
 * drawScreen(byte) load images and draw static parts, then runs per-screen setup, sometimes
 * chaining straight into another screen. During a point, stepStateMachine moves the player,
 * paintGame lets the CPU choose moves, stepRound flies the ball, and updateFrame with resolveRally
 * scores it; saveState, loadGameState, loadOptions and saveSettings copy progress and options to
 * fixed offsets of the engine's save buffer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * GameCanvas - 通过 javax.microedition.lcdui.Canvas 进行游戏渲染。
 *
 * <p>球与拍子的坐标是放大 100 倍的整数定点数，所以代码里常见 {@code * 100} 与 {@code / 100}。
 */
public class GameCanvas extends Canvas {
  private static final int LINE_SPACING = 20;
  /**
   * Passed to ui.drawScoreTable in drawScoreboard as the label for the opponent's row, next to the
   * player's name taken from nameBuffer.
   */
  private static final String LABEL_COM = "COM";
  /**
   * The blank gaps in this label are where drawHeader draws the setCount digit and the gamesPerSet
   * digit as separate large characters, at four digit widths left of center and at center, so the
   * spacing must stay in step with those offsets.
   */
  private static final String LABEL_SET_GAME = "  盘    局";
  private static final String LABEL_TECH = "TECH";
  private static final String LABEL_POWER = "POWER";
  private static final String LABEL_SPEED = "SPEED";
  private static final String LABEL_POINT = "POINT";
  private static final String SEPARATOR = " / ";
  private static final String LABEL_BACK = "返回";
  private static final String HELP_RULES_TITLE = "-游戏方法-";
  private static final String HELP_TOURNAMENT_TITLE = "-大会构成-";
  /**
   * Wrapped by updateHint for help page 2 and drawn by paintHelp through drawTextLines starting at
   * helpFirstLine.
   */
  private static final String TOURNAMENT_TEXT =
      "Continental Cup Open(大陆杯公开赛) 从8强至决赛共分3场比赛来进行(淘汰赛 => 准决赛 => 决赛)"
          + "把世界4个大洲按亚洲, 美洲, 欧洲, 澳州顺序参加大赛.";
  /**
   * Wrapped by updateHint for help page 1; the width passed is screenWidth - 12, so the line count
   * depends on the screen size set in showNotify.
   */
  private static final String OVERVIEW_TEXT =
      "从12名选手中选择一个,在训练模式中获得各个大洲参赛费及可提高能力的积分."
          + "然后参加大洲杯公开赛,目标为席卷世界4个大洲";
  /**
   * These three texts are the ring-drill hint pages 0, 1 and 2. showRingHint wraps them on key
   * presses and paintRingTraining draws the page chosen by hintIndex, so both methods must pick
   * the same text for the same index.
   */
  private static final String RING_TRAINING_TEXT = "把对方打过来的球打过去,通过对方场地上任意出现的环形目标就可以获得奖金~";
  private static final String RING_KEYS_TEXT = "环形目标在左边时按4号,中间时5号,右边时6号";
  private static final String RING_HINT_TEXT = "左边4号,中央5号,右边6号击球~~ 记住~";
  private static final String FEE_FAILED_TEXT = " 获得参赛费失败.请重新再来.";
  private static final String FEE_TEXT = " 参赛费";
  private static final String YOU_GOT_TEXT = "你获得的 ";
  private static final String PRIZE_TEXT = "奖金是:";
  /**
   * The trailing '|' is the forced line break that wrapText recognises, so the page ends with an
   * empty remainder after the break.
   */
  private static final String BOTTLE_TRAINING_TEXT = "发球把场地上端的饮料瓶给弄倒~ 所获积分可提高自己的能力值.|";
  private static final String BOTTLE_HINT_TEXT = "掌握好对方场地中饮料瓶的位置后,在横向位置打~~@@";
  private static final String BOTTLE_TIP_TEXT = "原来发球时的站位与对方场地的饮料瓶的位置有关系啊~~!!";
  /**
   * advanceBonusRound and paintBottleTraining build the same string from this prefix, bonusPoints
   * and POINTS_UNIT; drawTextLines draws the lines that wrapText stored, so the two concatenations
   * must stay identical.
   */
  private static final String POINTS_GOT_TEXT = "你获得的积分是 ";
  private static final String POINTS_UNIT = "分";
  /**
   * Indexed by cursorIndex / 3, one entry per region and in regionNames order. The '|' splits the
   * title from the body when enterScreen(27) wraps it, and paintRegionIntro scrolls the result.
   */
  private static final String[] regionIntros = {
    "大洲杯赛的第一个大洲:亚洲|没有基本功的选手绝对不可能通过这个地方… 它将考验之前练就的技术和体力,绝对不可以放松… 到底能否顺利通过呢",
    "超人气大洲:美洲|全世界关注这里, 选手们的士气也非常高涨… 他们能否克制压力征服这个大洲呢?",
    "以温布尔登而闻名的大洲:欧洲|入这网球行业的人谁都梦想过温布尔登,到底能否把做网球冠军的梦想变为现实呢?",
    "网球界当中最想挑战的大洲:澳洲…|竞赛场上聚集了竞相称霸世界第一的超级选手.在这不容半点失误的死亡大洲上究竟谁会笑到最后呢??"
  };
  /**
   * Indexed by cursorIndex % 3 in drawHeader, the same round number that setupRound uses to choose
   * the set count and games per set.
   */
  private static final String[] roundNames = {"四分之一赛", "半决赛", "决赛"};
  /**
   * Indexed by pointCall, which decidePointCall and setPointCall keep at -1 or 0..2;
   * drawCenterText reads it only when pointCall is not -1.
   */
  private static final String[] pointNames = {"局点", "盘点", "赛点"};
  /**
   * Indexed by the resultMessage and callMessage codes: advanceSet sets 2 or 3 for the match
   * result, resolveRally sets 4 on a won game and 11 on the deuce reset, updateGameOver sets 12,
   * 13, 9 and 10, and drawCenterText shows entry 14 during a tie-break.
   */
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
   * 选手名称
   */
  private static final String[] playerNames = {
    "ERIC", "GUMP", "MATIN", "JOHN", "JAMES", "YOUNG", "NICK", "ANDY", "DENNY", "JACKSON",
        "HENRY", "HANS"
  };
  private static final String[] courtSurfaces = {"CRAPET", "CLAY", "GRASS", "HARD"};
  /**
   * Indexed by region, cursorIndex / 3 during the tournament and cursorSlot / 3 on the selection
   * grid, so its order must match regionIntros and costValues.
   */
  private static final String[] regionNames = {"亚洲", "美洲", "欧洲", "澳洲"};
  /**
   * 主选单内容
   */
  private static final String[] menuItems = {
    "开始游戏", "继续游戏", "设置游戏", "游戏帮助", "游戏关于", "退出游戏"
  };
  /**
   * 游戏引擎引用，用于存档读写、帧间隔设置和数字绘制
   */
  GameEngine engine;
  /**
   * 资源管理器引用，用于加载图像资源
   */
  ResourceManager resourceLoader;
  /**
   * 默认字体
   */
  Font defaultFont = Font.getDefaultFont();
  /**
   * Depends on defaultFont, so it must stay declared after it; field initializers run in source
   * order and a reordering would read a null font.
   */
  int fontHeight = this.defaultFont.getHeight();
  /**
   * Field initializers run before the constructor body. So backY and canvasWidth read the canvas
   * size from before setFullScreenMode(true). showNotify works from these stored values, not from
   * a fresh getWidth or getHeight.
   * Worked out once at construction from the canvas height, so it is not recalculated if the
   * height later changes.
   * Used with anchor 40 (BOTTOM | RIGHT) to place "返回" at the right edge.
   */
  int backY = getHeight() + 23;
  int canvasWidth = getWidth();
  /**
   * 当前图形上下文
   */
  private Graphics graphics;
  /**
   * Set in loadFirstImages to the engine's buffer; most paint methods start by drawing it at 0,0
   * and then draw moving parts on top.
   */
  private Image background;
  /**
   * UI布局工具实例，提供屏幕、面板与图标尺寸以及面板和文字的绘制。
   */
  private GameUi ui;
  /**
   * Seeded only in initRandomTable, where it fills randomTable; game code draws from the table
   * instead of calling this object directly.
   */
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
   * One entry per player index (12 in all, matching playerNames). The last three share level 9.
   * These seven tables and playerNames are parallel arrays indexed by player slot. All must keep
   * 12 entries, or slot lookups go out of bounds.
   */
  private byte[] playerFlags = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9};
  /**
   * Values 0..3, three consecutive players per value. courseGroup uses the same grouping.
   */
  // region of each of the 12 players
  private byte[] skillGroup = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
  /**
   * Picks the "/tileN" and "/backN" sprites in drawBackground from the opponent's index, so the
   * court look follows the opponent's group of three.
   */
  private byte[] courseGroup = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
  /**
   * These four tables are read only by cursorSlot in drawPlayerInfo and enterScreen(21), and by
   * currentIndex when the CPU is set up, so an entry describes one player in both roles.
   */
  private int[] ageValues = {21, 18, 23, 19, 24, 22, 20, 19, 18, 23, 21, 23};
  private int[] heights = {180, 177, 183, 176, 179, 181, 184, 176, 178, 185, 183, 178};
  private int[] weights = {70, 68, 77, 69, 72, 80, 84, 75, 68, 83, 78, 68};
  /**
   * Base rating for each player. enterScreen(21) copies the chosen player's value into
   * playerSpeed, and setupRound adds the round bonus to the opponent's copy and caps it at 100.
   */
  private int[] speedStats = {54, 56, 59, 60, 62, 65, 66, 68, 71, 72, 74, 77};
  private int[] powerStats = {65, 67, 70, 72, 74, 77, 79, 81, 84, 86, 88, 91};
  private int[] techStats = {52, 53, 55, 56, 57, 59, 60, 61, 63, 64, 65, 67};
  private int[][] regionSettings = {{2, 3}, {1, 1}, {1, 3}, {3, 2}};
  /**
   * Indexed by player index / 3, so there is one cost per group of three players.
   * Fee for each region, picked by cursorIndex / 3; a cursorIndex of 12 or more indexes past the
   * end and throws.
   */
  private int[] costValues = {1500, 3000, 4500, 6000};
  /**
   * Map pixel offsets, relative to boxX and boxY, of the four region markers; paintMap indexes it
   * by skillGroup and currentGroup to move the ball icon between regions.
   */
  private int[][] teamPositions = {{86, 21}, {18, 22}, {54, 19}, {90, 47}};
  /**
   * drawAnimFrame reads entries 0 to 5 for one swing side and 6 to 11 for the other, each giving
   * the playerFrame shown in one step of the screen-44 animation.
   */
  private static final byte[] playerCodes = {9, 10, 15, 16, 17, 17, 7, 8, 18, 19, 20, 20};
  /** 每个页面进入时交给引擎的帧间隔。 */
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
  private Image canImage;
  private Image playerImage;
  private Image playerPortrait;
  private Image opponentImage;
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
  private Image ringTargetImage;
  private Image ballImage;
  private Image dotImage;
  private int screenWidth;
  private int screenHeight;
  private int centerX;
  private int baselineY;
  private int offsetX;
  private int offsetY;
  private boolean advanceFlag;
  private boolean ballDead;
  private boolean aborted;
  private boolean cpuDone;
  private boolean restartRequested;
  private boolean markShown;
  private boolean hintFlag2;
  /**
   * While true, drawBall returns at once, so the ball stays hidden; screen entry and the end of
   * serve tosses set it, and the start of a toss clears it.
   */
  private boolean inRound;
  /**
   * Chooses stepBounce over stepFlight in stepRound. Both serve preparations set it, shot launches
   * clear it, and updateGameOver reads it to add callMessage 10.
   */
  private boolean serveFlight;
  private boolean messageFlag;
  /**
   * Shot kind 1 to 6. It sets flight length in computePower, scales landing damping in applyHit
   * and flight height in stepFlight, and a value of 4 makes isBusy block both sides from hitting.
   */
  private byte shotType;
  private byte hintTimer;
  private byte stepFlag;
  private byte phaseFlag;
  private int ballScreenX;
  private int ballScreenY;
  private int charX;
  private int charY;
  private int ballPosX;
  private int ballPosY;
  /**
   * Reused by several phases: the sine argument in stepFlight, the drift counter in stepDecay, and
   * the toss counter in stepFlashCounter and stepSwing. Each phase resets it before use.
   */
  private int flightStep;
  private int hintX;
  private int hintY;
  /**
   * X 轴的速度
   */
  private int ballVelX;
  /**
   * Y 轴的速度
   */
  private int ballVelY;
  private int targetX;
  private int targetY;
  /**
   * Ticks the ball takes to reach its target. Velocities divide the remaining distance by it, so
   * every path that launches a ball must leave it non-zero.
   */
  private int flightTicks;
  private int shotTicks;
  /**
   * Ball height on the same hundredths scale as the positions; drawBall divides it by 100 to lift
   * the sprite, and stepRound treats a value under 100 as touching the ground.
   */
  private int ballHeight;
  /**
   * Landings since the last launch. applyHit raises it, each launch resets it to 0, and
   * updateGameOver ends the point once it passes 3.
   */
  private int bounceCount;
  private boolean isLongBall;
  private boolean opponentSpecialReady;
  private boolean dropShot;
  private byte cpuAction;
  private byte cpuFrame;
  /**
   * Points in the current game. Outside a tie-break, 0 to 3 are shown through levelOffsets and 4
   * means advantage, because resolveRally drops both sides back to 3 when they tie above 3.
   */
  private byte opponentPoints;
  private byte opponentStyle;
  private byte cpuServeSide;
  private byte shotSide;
  /**
   * Counts points the opponent won with any shot but shotType 4. setupCpu arms
   * opponentSpecialReady at 4, and shootBall resets it when the special shot fires.
   */
  private byte opponentSpecialPoints;
  private byte currentIndex;
  private int cpuSpeed;
  private int cpuPower;
  private int cpuTech;
  /**
   * 速度(移动/跑动)
   */
  private int moveStep;
  private int cpuTechOffset;
  private int swingPower;
  private int cpuPosX;
  private int cpuPosY;
  private boolean serving;
  private boolean rallyOver;
  private boolean netHit;
  private boolean faultCalled;
  private boolean swingStarted;
  private boolean moving;
  private boolean keyHeld;
  private byte playerGames;
  private byte opponentGames;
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
  private int playerX;
  private int playerY;
  private int rivalX;
  private int rivalY;
  private int trainingPoints;
  private boolean firstRun = true;
  private boolean finished = false;
  /** 音乐开关 */
  private boolean musicOn = true;
  /** 音效开关 */
  private boolean soundOn = true;
  private boolean resumeFlag = false;
  private boolean hintShown = false;
  private boolean tieBreak;
  private boolean autoFlag;
  private boolean bonusFlag;
  private boolean introFlag;
  private boolean isKeyLocked;
  private boolean training;
  private boolean keyHandled;
  private boolean busyFlag;
  private boolean pendingFlag;
  private boolean swingRightUp;
  private boolean clearScreen;
  private byte gamesInSet = 0;
  private byte gamesPerSet = 0;
  private byte hitState;
  /**
   * 0 when the CPU serves and 1 when the player serves: resetBoard puts the ball at cpuPos for 0
   * and at playerPos otherwise, and advanceFrame runs the matching serve sequence.
   */
  private byte server;
  private byte setIndex = 0;
  private byte setCount = 0;
  private byte cursorIndex = 0;
  /**
   * Screen code that paint and dispatchKey switch on. enterScreen changes it with full setup,
   * setScreen changes it alone, and the pause menu restores it from activeState.
   */
  private byte currentScreen;
  /**
   *	游戏状态
   */
  private byte gameState;
  private byte pointIndex;
  private byte targetSide;
  private byte aimDirection;
  private byte activeState;
  /**
   * 0 gives the point to the opponent, 1 to the player, and 2 means none is pending. updateFrame
   * calls resolveRally whenever it is not 2, and resolveRally sets it back to 2.
   */
  private byte pointWinner = 0;
  private byte pauseChoice = 0;
  /**
   * Games per set for each side, indexed by setIndex, with room for three sets.
   * Both per-set score arrays hold three entries, indexed by setIndex.
   */
  private byte[] opponentSetScores = new byte[3];
  private byte[] playerSetScores = new byte[3];
  /**
   * Eight bytes of the chosen name, zero-padded. drawNameBuffer skips zero bytes, and saveState,
   * saveSettings and loadOptions keep it at save offsets 3 to 10.
   */
  private byte[] nameBuffer = new byte[8];
  private short elapsed;
  private int screenFrame;
  private int animFrame3;
  private int boxX;
  private int boxY;
  private int comboCount = 0;
  private int rallyCount = 0;
  private int aimAngle;
  private int bonusPoints;
  private int frameCount;
  /**
   * -1 for no message, otherwise an index into matchMessages. resolveRally picks the next screen
   * from it, and drawMessageTimer and drawStatusText decide timing and labels from it.
   */
  private int resultMessage;
  /**
   * -1 when there is no call, otherwise an index into pointNames; decidePointCall recomputes it
   * each time screen 42 is entered.
   */
  private int pointCall;
  /**
   * Index into matchMessages for a call shown early in screen 45. It is reset to -1 on screen 42,
   * and updateGameOver sets 9 or 10.
   */
  private int callMessage;
  /**
   * Key code of the key held down, cleared on release; paintGame replays it through dispatchKey
   * while repeatKey is set.
   */
  private int lastKey;
  private int menuSelection;
  /**
   * Shared page or row index for the training hints, help pages and stat rows. enterScreen resets
   * it to 0 on every screen change, and the settings paths force it to 2.
   */
  private int hintIndex;
  private int cameraShiftX;
  private int cameraShiftY;
  /**
   * Hit window for handleTick. A direction or confirm press sets 4 and down sets -1, and
   * handleTick checks for a hit only while it is 0 or more.
   */
  private int keyDirection;
  /**
   * First wrapped line that paintHelp draws; handleHelpKey and enterScreen(6) reset it to 0 when a
   * page changes.
   */
  private int helpFirstLine;
  private int helpLineHeight;
  private int helpLineCount;
  /**
   * How far applyCamera may shift the view, in pixels: the ui screen size minus the visible size
   * from showNotify. It is 0 when the canvas is at least as large.
   */
  private int maxCameraX;
  private int maxCameraY;
  private int randomIndex = 0;
  /**
   * Offset that centers the visible area in the canvas, set in showNotify; paint translates by it
   * first and repaint requests use it as the region origin.
   */
  private int translateX = 0;
  private int translateY = 0;
  /**
   * Points held back in adjustStat for speed until confirm adds them to playerSpeed.
   * paintStatPoints shows them and subtracts all three from bonusPoints to show what is left.
   */
  private int allocSpeed;
  private int allocPower;
  private int allocSkill;
  // Pre-drawn random values, each reduced modulo 100.
  private int[] randomTable = new int[50];
  /**
   * Tennis score for a point count: 0, 15, 30 and 40, then 40 again for counts 4 and 5. Any count
   * above 5 indexes past the end.
   */
  private final int[] levelOffsets = {0, 15, 30, 40, 40, 40};
  private byte ballDir;
  private int flashStep;
  private boolean overflow;
  private int y;
  /**
   * [start, end) character ranges written by wrapText, one row per line. The row after the last
   * line holds -1, which drawTextLines treats as the end, so at most 19 lines fit.
   */
  private int[][] lineRanges = new int[20][2];
  private Vector lineTexts = new Vector();
  /**
   * Nine chars is the longest score string drawStatusText builds: up to three characters for each
   * side and three for the separator between them.
   */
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
  /**
   * When true, paintGame replays lastKey each frame so holding a key keeps moving the player. The
   * key handlers that start a move set it, and keyReleased clears it.
   */
  private boolean repeatKey;
  
    private static final int MAX_POWER = 1500;
    private static final byte LEFT_EDGE = 40;
    private static final byte RALLY_LIMIT = 2;
    private static final byte rowCount = 3;
    private static final byte levelCount = 2;
    private static final int SHOT_DELAY = 16;
    private static final int balanceLimit = 6200;
    private static final int roundCount = 4;
    private static final int PAUSE_TICKS = 10;
    
    private Image tableImage;

    private Image landingMarkImage;
    private Image ballShadowImage;
    private Image leftReserveImage;
    private Image hitButtonImage;
    private Image netImage;
    private Image butGoImage;
    private Image courtLineImage;
    private Image serveButtonImage;
    private Image oppoImage;
    private Image digitSheetImage;
    private Image arImage;
    private Image hpDotImage;
    private Image hpImage;
    private Image racketImage;
    private Image targetCircleImage;
    private Image orgaeziImage;
    private Image powerKnobImage;
    private Image ballInBackImage;
    private Image overlayImage;
    private Image ball1Image;
    private int tickCount;
    private boolean trailShown;
    private byte frameIndex;
    private byte markTimer;
    /**
     * Landing spot in pixels, taken by applyHit from the ball position; drawBall draws the landing
     * mark there while markShown is set.
     */
    private int impactX;
    private int impactY;
    /**
     * Height change per tick during a serve flight. Both serve preparations set it negative, and
     * stepBounce flips its sign when the ball bounces.
     */
    private int ballVelZ;
    /**
     * Set when the CPU fires its special shot; drawOpponent draws the extra effect during swing
     * poses 16 to 20 and clears it on pose 17 or 20.
     */
    private boolean showAnim;
    /**
     * Faults on the current CPU serve, 0 or 1. updateFrame gives the point away on the second
     * fault, and resolveRally clears both fault counters after every point.
     */
    private byte opponentFaults;
    private int cpuPowerOffset;
    /**
     * Arms the player's special shot; setupPlayer sets it once playerSpecialPoints passes 3, and
     * handleTick needs it together with hintShown.
     */
    private boolean playerSpecialReady;
    private boolean tallyFlag;
    private boolean iconFlag;
    private boolean resultFlag;
    private byte actionCode;
    private byte aimCode;
    private byte playerPoints;
    private byte playerFaults;
    private byte playerServeSide;
    private byte currentGroup;
    private byte playerFrame;
    private byte playerSpecialPoints;
    /**
     * Chosen player, 0 to 11. dispatchKey's screen 20 wraps it, and it indexes the per-player
     * tables and picks the "/pNN" and "/mNN" image paths.
     */
    private byte cursorSlot;
    private int playerSpeed;
    private int playerPower;
    private int playerTech;
    /**
     * Money for region fees. advanceRound adds the ring bonus only when the total reaches the fee,
     * and screen 48 subtracts the fee on confirm; saved as a 4-byte integer at offset 52.
     */
    private int prizeMoney;
    /**
     * Serve power meter, 0 to 20 in steps of 2, moved by stepSwing. 20 is full power in
     * preparePlayerServe and drawMaxMarker.
     */
    private int rankPos;
    /**
     * Serve aim meter, 0 to 20 in steps of 1, moved by stepSwing; preparePlayerServe turns it into
     * the serve's targetX.
     */
    private int swingPosRight;
    /**
     * Player movement per step, playerSpeed * 6 as set in setupPlayer; smallStep is half of it.
     */
    private int stepSize;
    private int smallStep;
    private int playerPowerOffset;
    private int playerTechOffset;
    private int playerPosX;
    private int playerPosY;
    private boolean paused;
    private boolean roundOver;
    private byte selectedOption;
    private short rallyHits;
	private static final int initialDelay = 2900;

	private static final int MAX_SET = 9;
	private static final int SIDE_NONE = 2;

	private boolean blinkFlag;
	/**
	 * Movement steps still to run. Each press in a direction adds 2, capped below MAX_STREAK, and
	 * the movement code uses one step per tick.
	 */
	private byte actionsLeft;

	/**
	 * Swapped together with server in toggleSide, saved at offset 42, and passed to drawBackground
	 * to swap the two judge images.
	 */
	private boolean courtMirrored;

    public static final byte STATE_TITLE = 1;

   public static final byte STATE_MENU = 5;

   private static final byte STATE_THREE = 3;

   private static final byte STATE_FOUR = 4;

   private static final int ROW_LIMIT = 17;

   /**
    * Side of the player's near swing set by handleTick: 1 when the ball's next x is right of
    * playerPosX, else 0. It picks the swing frames and the playerCodes half in drawAnimFrame.
    */
   private byte cpuChoice;

   /**
    * Serve meter stage for the player: 0 tossing, 1 power meter running, 2 aim meter running;
    * handleGameKey's confirm advances it, and the press made at 2 starts the serve.
    */
   private byte hintFlag;

   private boolean swingUp;
    private int helpLastLine;
    private static final byte rallyLimit = 40;
    private static final byte columnCount = 4;
    private static final int cellPadding = 15;
    private static final int maxRounds = 5;
    private static final byte ACTION_IDLE = 5;
    private static final int STEP_LIMIT = 5;
    private boolean markFlag;
    /**
     * Direction of a reaching swing, 1 right and 0 left, set by handleTick from the ball's side
     * and read by stepStateMachine for actions 30 to 39.
     */
    private byte dirFlag;

    private static final int fieldLimit = 2900;

    public static final byte modeReady = 1;

    public static final byte modeGame = 5;

    private static final byte limitTicks = 29;

    private static final byte limitFrames = 45;

    private static final byte sideCount = 3;

    private static final byte sideTwo = 2;

    private static final byte limitSmall = 3;

    private static final int limitMid = 9;

    private static final int limitLarge = 15;

    private static final int speedLow = 2600;

    private static final int speedHigh = 6200;

    private static final byte modeNone = 0;

    private static final int rowLimit = 4;
    /**
     * Frame counter for the main-menu arrow wobble; enterScreen(1) resets it and paintMainMenu
     * raises it on each paint.
     */
    private int animStep;
    private static final int BASE_LIMIT = 2900;
    private static final byte TEXT_ANCHOR = 40;
    private static final byte REGION_COUNT = 4;
    private static final byte PLAYERS_PER_REGION = 3;
    private static final int phaseCount = 5;
    private static final int MENU_ITEM_COUNT = 6;
    private int selectedTeam;
    private byte subState;

  /**
   * The field initializers have already read the canvas size before setFullScreenMode, and
   * showNotify later uses those stored values.
   */
  public GameCanvas(GameEngine engine, ResourceManager loader) {
    setFullScreenMode(true);
    this.engine = engine;
    this.resourceLoader = loader;
    this.ui = engine.getUi();
    loader.paintScreen(this);
    // Both arrays hold five slots: loadFirstImages fills frameImages 0 to 4 and drawScreen(40)
    // fills every effectImages slot, so the sizes must match those uses.
    this.frameImages = new Image[5];
    this.effectImages = new Image[5];
  }

  int randomInRange(int min, int max) {
    // Every call uses one table entry, and the index wraps every 50 calls. Table values are 0..99,
    // so min 214 and max 224 (width 11) with value 57 give 214 + 57 % 11 = 216, and
    // randomInRange(-3, 3) with value 12 gives -3 + 5 = 2. A range wider than 100 values yields
    // only its first 100.
    return min + this.randomTable[this.randomIndex++ % 50] % (max - min + 1);
  }

  void initRandomTable() {
    // Seeded from the clock, so each training round and each point starts a new sequence. The
    // caller's next draws use this refill, because randomIndex returns to 0.
    this.random.setSeed(System.currentTimeMillis());
    for (int i = 0; i < this.randomTable.length; i++) {
      this.randomTable[i] = abs(this.random.nextInt()) % 100;
    }
    this.randomIndex = 0;
  }

  private int nextRandomOneToFifty() {
    // The table holds 0..99, so this returns 1 to 100, and callers compare it with thresholds such
    // as 90 + playerTechOffset.
    return 1 + this.randomTable[this.randomIndex++ % 50];
  }

  protected void showNotify() {
    // Clamps the stored canvas size to the ui's screen size and centers what is left. A canvas 240
    // wide with a ui width of 176 gives screenWidth 176, translateX 32 and maxCameraX 0, while a
    // canvas 128 wide gives screenWidth 128, translateX 0 and maxCameraX 48.
    int width = this.canvasWidth;
    int height = this.backY;
    if (height > this.ui.getScreenHeight()) {
      this.screenHeight = this.ui.getScreenHeight();
    } else {
      this.screenHeight = height;
    }
    if (width > this.ui.getScreenWidth()) {
      this.screenWidth = this.ui.getScreenWidth();
    } else {
      this.screenWidth = width;
    }
    this.translateX = (width - this.screenWidth) / 2;
    this.translateY = (height - this.screenHeight) / 2;
    this.centerX = this.screenWidth / 2;
    // baselineY is the vertical anchor, 7 pixels above the middle, for centered labels such as
    // drawHeader's and paintEnd's.
    this.baselineY = this.screenHeight / 2 - 7;
    this.maxCameraX = this.ui.getScreenWidth() - this.screenWidth;
    this.maxCameraY = this.ui.getScreenHeight() - this.screenHeight;
    // Must run before the music check below, which reads musicOn as loaded from saved options.
    // Before loading, musicOn keeps its initial true.
    loadOptions();
    if (!this.musicOn) {
      this.resourceLoader.pause();
    }
    // The view rectangle is handed to the engine last, after every value it depends on has been
    // computed.
    this.engine.setView(this, this.translateX, this.translateY, this.screenWidth, this.screenHeight);
  }

    public void loadFirstImages() {
        // The loading screen is requested before the buffer is created, so the engine's buffer and
        // graphics do not exist until the two calls below.
        showLoading();
        engine.createBuffer();
        background = engine.getBuffer();
        graphics = engine.getGraphics();
        InputStream in = null;
        try { 
            in = getClass().getResourceAsStream("/first.dat");
            // The buffer length is exactly the sum of the 27 slice lengths below, so replacing an
            // image means changing its slice length and this size together; readFully throws if
            // the resource is shorter.
            byte b[] = new byte[4605];
            new DataInputStream(in).readFully(b);
            in.close(); 

            // pos walks through the concatenated images in file order, so the statements below
            // must keep the same order as the data.
            int pos=0;
            ballImage = Image.createImage(b,pos,173);pos+=173;
            favoredIcon = Image.createImage(b,pos,116);pos+=116;
            landingMarkImage = Image.createImage(b,pos,113);pos+=113;

            // frameImages must already hold at least five slots. drawBall picks frames 0 to 4
            // from it.
            frameImages[0] = Image.createImage(b,pos,116);pos+=116;
            frameImages[1] = Image.createImage(b,pos,128);pos+=128;
            frameImages[2] = Image.createImage(b,pos,114);pos+=114;
            frameImages[3] = Image.createImage(b,pos,133);pos+=133;
            frameImages[4] = Image.createImage(b,pos,107);pos+=107;
            ballShadowImage = Image.createImage(b,pos,109);pos+=109;
            buttonImage = Image.createImage(b,pos,162);pos+=162;
            dealerIcon = Image.createImage(b,pos,117);pos+=117;
            backImage = Image.createImage(b,pos,166);pos+=166;
            racketImage = Image.createImage(b,pos,278);pos+=278;
            tallyMark = Image.createImage(b,pos,250);pos+=250;
            arrowImage = Image.createImage(b,pos,149);pos+=149;
            hpDotImage = Image.createImage(b,pos,188);pos+=188;
            tableImage = Image.createImage(b,pos,401);pos+=401;
            tallyIcon = Image.createImage(b,pos,136);pos+=136;
            ringImage = Image.createImage(b,pos,228);pos+=228;
            barFill = Image.createImage(b,pos,103);pos+=103;
            cupImage = Image.createImage(b,pos,300);pos+=300;
            dotImage = Image.createImage(b,pos,84);pos+=84;
            barTip = Image.createImage(b,pos,150);pos+=150;
            digitSheet = Image.createImage(b,pos,205);pos+=205;
            pointerIcon = Image.createImage(b,pos,192);pos+=192;
            leftReserveImage = Image.createImage(b,pos,171);pos+=171;
            orgaeziImage = Image.createImage(b,pos,216);pos+=216;
        } catch(Exception ex) {// load file error
            System.out.println(ex);
        } finally {
            try { if(in!=null) in.close(); } catch(Exception od) {}
        }

        // Screen 1 is the main menu; enterScreen also sets its frame delay.
        enterScreen((byte)1);
    }

    public void releaseResources() {
        // allowRepaint runs before clearImages(0), which frees the per-screen sprites and calls
        // System.gc.
        allowRepaint();
        clearImages((byte)0);
        background=null; graphics=null; arrowImage=null; hpDotImage=null; tallyMark=null;
              racketImage=null; orgaeziImage=null; tableImage=null; digitSheet=null;
        for (int i=0; i<frameImages.length; i++) frameImages[i]=null;
            ballShadowImage=null; landingMarkImage=null; cupImage=null; ballImage=null;
            pointerIcon=null; leftReserveImage=null; backImage=null; dealerIcon=null;
            barFill=null; tallyIcon=null; ringImage=null; buttonImage=null;
            barTip=null; favoredIcon=null; frameImages=null; effectImages=null;
            // engine and resourceLoader are cleared last, so no method that uses them may run
            // after this.
            engine=null; resourceLoader=null; random=null;
    }

    void saveState(byte b) {
        // finished is set and written first, so a later loadOptions or loadGameState sees a saved
        // game. Only the buffer is filled here; saveGame then asks the engine to store it.
        finished=true; byte[] rs=engine.getSaveData();
        writeBoolean(rs, 0, finished); writeBoolean(rs, 1, musicOn); writeBoolean(rs, 2, soundOn);
        // Every offset here has a matching read in loadGameState, and offsets 0 to 10 also in
        // loadOptions; moving a field means changing both places.
        for (int i=0; i<nameBuffer.length; i++) rs[3+i]=nameBuffer[i]; // 3-10
        rs[11]=playerSetScores[0]; rs[12]=playerSetScores[1]; rs[13]=playerSetScores[2]; // 11-13
        rs[16]=opponentSetScores[0]; rs[17]=opponentSetScores[1]; rs[18]=opponentSetScores[2]; // 16-18
        rs[21]=b; rs[22]=cursorIndex; rs[23]= setIndex;
        rs[24]=gamesInSet; rs[25]=setCount; rs[26]=gamesPerSet; rs[27]=server;
        rs[29]=currentIndex; rs[30]=cpuServeSide; rs[31]=opponentFaults; rs[32]=opponentPoints;
        rs[33]= opponentSpecialPoints; rs[34]=cursorSlot; rs[35]= playerServeSide; rs[36]= playerFaults;
        rs[37]= playerPoints; rs[38]= playerSpecialPoints;
        writeBoolean(rs, 39, opponentSpecialReady); writeBoolean(rs, 40, playerSpecialReady);
        writeBoolean(rs, 41, tieBreak); writeBoolean(rs, 42, courtMirrored);
        rs[50]=currentGroup; rs[51]=pointIndex; writeInt(rs,52, prizeMoney);
        writeInt(rs,56, bonusPoints);
        // Ratings go in single bytes. Values capped at 100 fit a signed byte, so loadGameState
        // reads them back unchanged.
        rs[60]=(byte) playerSpeed; rs[61]=(byte) playerPower; rs[62]=(byte) playerTech;
        rs[70]=(byte) cpuSpeed; rs[71]=(byte) cpuPower; rs[72]=(byte) cpuTech;
    }

    void drawBall(Graphics graphics) {
        // The frame picks below choose the ball sprite from height first, then from the depth band
        // of ballPosY: 11400 splits the low frames and 8900 and 14500 split the high ones.
        if (inRound) return;
        // The frame is picked by height (ballHeight) and by depth (ballPosY). Every index set
        // here, 0 to 4, must exist in frameImages.
        if (ballHeight < 2) {
            if (ballPosY < 11400) frameIndex=4;
            else frameIndex=2;
        } else {
            if (ballPosY < 8900)  frameIndex=3;
            else if (ballPosY > 14500)  frameIndex=0;
            else frameIndex=1;
        }
        // ballScreenY comes from ballPosY and is used as the vertical screen coordinate.
        // ballScreenX comes from ballPosX and is used as the horizontal one.
        ballScreenY=ui.padBottom(scaleDown(ballPosY));
        ballScreenX=ui.padRight(fixedToInt(ballPosX));
        if (markShown) graphics.drawImage(landingMarkImage, ui.padRight(impactX), ui.padBottom(impactY), Graphics.HCENTER|Graphics.BOTTOM);
        if (shotType==6 && bounceCount==0 && hitState == 0) {
            // shotTicks counts ticks since the shot, so the racket shows only in the last few
            // ticks before flightTicks. wid picks which third of the sheet is cut.
            int wid = flightTicks-shotTicks-3;
            if (wid < 4) resourceLoader.drawClipped(graphics, racketImage, 
                ballScreenX-racketImage.getWidth()/5, ballScreenY-racketImage.getHeight(), wid*racketImage.getWidth()/3, 0,
                9, racketImage.getHeight());
        }
        if(trailShown) {
            // Spacing of the trailing arrows is a twentieth of the gap between the ball and
            // targetX, so the arrows spread out more the farther the ball is from its target.
            int tempWid = (ballScreenX-targetX)/20;
            int tempHei = ballScreenY-abs(ballHeight/100);
            if (hitState==0) {
                // Extra arrows show while shotTicks is near 3. Values 2 to 4 draw three arrows, 1
                // to 5 draw two, and all others draw one.
                if (abs(shotTicks-3) < 2) ui.drawArrow(graphics, ballScreenX-3+tempWid, tempHei, true, 2);
                if (abs(shotTicks-3) < 3) ui.drawArrow(graphics, ballScreenX-3+tempWid/2, tempHei, true, 1);
                ui.drawArrow(graphics, ballScreenX-3, tempHei, true, 0);
            } else {
                if (abs(shotTicks-3) < 2) ui.drawArrow(graphics, ballScreenX-3+tempWid, tempHei, false, 2);
                if (abs(shotTicks-3) < 3) ui.drawArrow(graphics, ballScreenX-3+tempWid/2, tempHei, false, 1);
                ui.drawArrow(graphics, ballScreenX-3, tempHei, false, 0);
            }
        } else {
            graphics.drawImage(ballShadowImage, ballScreenX, ballScreenY+1, Graphics.HCENTER|Graphics.BOTTOM);
            graphics.drawImage(frameImages[frameIndex], ballScreenX, ballScreenY-ui.passThrough(
                abs(ballHeight/100)), Graphics.HCENTER|Graphics.BOTTOM);
        }
        // autoFlag is a one-frame flash: the swing and serve steps set it and it clears right
        // after it is drawn.
        if (autoFlag) {
            graphics.drawImage(leftReserveImage, ballScreenX, ballScreenY-ballHeight/100, Graphics.HCENTER|Graphics.BOTTOM);
            autoFlag=false;
        }
    }

    void resetBoard() {
        // Puts the ball back on the server and clears flight state before a serve; default
        // shotType 2 makes the next landing use the normal damping.
        flightStep=0; ballHeight =0; ballDead=false; cpuDone=false;
        markShown=false; trailShown=false;
        shotType=2; bounceCount=0; hintTimer =0; markTimer =0;
        // On screen 42 the ball starts 400 to the left of the CPU or 700 to the right of the
        // player instead of at their feet.
        if (server == 0) {
            if (currentScreen==42) { ballPosX=cpuPosX-400; ballPosY=cpuPosY; }
            else { ballPosX=cpuPosX; ballPosY=cpuPosY; }
        } else {
            if (currentScreen==42) { ballPosX=playerPosX+700; ballPosY=playerPosY; }
            else { ballPosX=playerPosX; ballPosY=playerPosY; }
        }
    }

    private void stepRound() {
        // Before the first landing, a ball lower than 650 while within 700 of row 11000 goes to
        // bounceBack and this tick ends. After a landing, a serve (rallyHits 0) still at height 0
        // is checked against the service box.
        if (!ballDead) {
            if (bounceCount==0) {
                if (ballHeight <650 && abs(ballPosY-11000)<700) { bounceBack(); return; }
            }
            else if (ballHeight ==0 && rallyHits ==0) checkBounds();
        }
        shotTicks++;
        // Once bounceBack has set aborted, only stepDecay runs, so the ball drifts without any
        // further landing checks.
        if (aborted) { stepDecay(); return; }
        if (serveFlight) stepBounce();
        else stepFlight();
        // A height under 100 counts as landing. markShown blocks a second landing until the mark
        // timer below clears it, about six ticks later.
        if (ballHeight /100<=0 && !markShown) applyHit();
        if (markShown) {
            // The mark shows for six ticks (markTimer 0 through 5) and then clears, which allows
            // the next landing to register.
            if (markTimer >4) { markShown=false; markTimer=0; }
            else markTimer++;
        }
    }

    private void applyHit() {
        // Called on each landing; applyHit's own comment covers the damping, and the pixel landing
        // spot it records feeds drawBall's mark.
        bounceCount++;
        // Each landing slows the ball by v*shotType/6/(bounceCount+1)/2. With shotType 2, a first
        // landing and v=300, that is 300*2/6/2/2 = 25, leaving 275. The multiply comes first so
        // the divisions do not truncate to zero.
        ballVelX -=ballVelX *shotType /6/(bounceCount+1)/2; ballVelY -=ballVelY *shotType /6/(bounceCount+1)/2;
        ballHeight=0; markShown=true;
        impactX=fixedToInt(ballPosX); impactY=scaleDown(ballPosY);
    }

    private void stepFlight() {
        // The height follows a sine arc whose argument reaches 180 when flightStep equals
        // flightTicks+2. The arc is lower for each earlier landing through bounceCount+1.
        // flightTicks must stay below 45 so that 90-flightTicks*2 is never zero.
        ballHeight =abs(sinFromTable(180*flightStep/(flightTicks+2))*100)*shotType/2/(90-flightTicks*2)/(bounceCount+1);
        flightStep++; ballPosX+=ballVelX; ballPosY+=ballVelY;
    }

    private void stepBounce() {
        // Height climbs by ballVelZ each tick. Landing exactly on 0 restarts at 1 with ballVelZ
        // reversed.
        if (ballHeight == 0) { ballHeight=1; ballVelZ *=-1; hintFlag2=true; }
        else ballHeight +=ballVelZ;
        ballPosX+=ballVelX; ballPosY+=ballVelY; flightStep++;
    }

    private void stepDecay() {
        // bounceBack sets flightStep to 90, so the ball drifts for at most 30 ticks. Its height
        // falls by 200 per tick and stops at 0.
        if (flightStep <120) {
            ballHeight -=200; if (ballHeight <0) ballHeight=0;
            ballPosX+=ballVelX; ballPosY+=ballVelY;
        }
        flightStep++;
    }

    private void checkBounds() {
        // Serve box check at the first landing. A CPU serve (server 0) is out past y 14300, and a
        // player serve is out short of y 8400; the x window depends on the serving side.
        if (server==0) {
            if (ballPosY>14300) markOut();
            else if (cpuServeSide ==1) {
                if (ballPosX<8900 || ballPosX>13400) markOut();
            } else {
                if (ballPosX<4000 || ballPosX>8700) markOut();
            }
        } else {
            if (ballPosY<8400) markOut();
            else if (playerServeSide ==1) {
                if (ballPosX<4900 || ballPosX>8600) markOut();
            } else {
                if (ballPosX<8800 || ballPosX>12400) markOut();
            }
        }
    }

    /**
     * Ends the point: ballDead makes updateFrame judge it, and messageFlag makes drawScreen show a
     * fault label.
     */
    private void markOut() { ballDead =true; messageFlag=true; }

    private void bounceBack() {
        // The ball keeps its sideways direction but its depth direction reverses, both at speed
        // 70, and it moves half a step sideways at once.
        if (ballVelX<0) ballVelX =-70; else ballVelX =70;
        if (ballVelY<0) ballVelY =70; else ballVelY =-70;
        // Only a serve raises messageFlag here; during a rally, updateFrame scores the point
        // against whoever hit last.
        if (rallyHits==0) messageFlag=true;
        ballDead=true;  aborted=true;
        ballPosY=11000; ballPosX+=ballVelX/2; flightStep=90; screenFrame =0;
    }

    void drawOpponent(Graphics graphics, int board, int row) {
        // The effect is drawn only for the swing poses that stepAnimation sets, 16 and 17 on one
        // side and 19 and 20 on the other, and shows for a single swing.
        if (showAnim) {
            if (cpuFrame==16||cpuFrame== 17) resourceLoader.drawClipped(graphics, hpDotImage, board-10, row-20, 0, 0, 30, 15);
            else if (cpuFrame== 19||cpuFrame== 20) resourceLoader.drawClipped(graphics, hpDotImage, board-5, row-20, 30, 0, 30, 15);
        }
        resourceLoader.drawClipped(graphics, opponentImage, board,
            row-opponentImage.getHeight()+4, ui.getOffsetAt(cpuFrame), 0, ui.getLargeSize(cpuFrame), opponentImage.getHeight());
        if (showAnim) {
            switch (cpuFrame) {
                case 16: ui.drawHorizontalButton(graphics, board, row, true, true); break;
                case 17: ui.drawHorizontalButton(graphics, board, row, true, false); showAnim=false; break;
                case 19: ui.drawHorizontalButton(graphics, board, row, false, true); break;
                case 20: ui.drawHorizontalButton(graphics, board, row, false, false); showAnim=false; break;
            }
        }
    }

    void setupCpu() {
        // The CPU stands at x 5600 or 12000 depending on the serve side of whoever serves.
        if (server==0) { if (cpuServeSide ==1) cpuPosX =5600; else cpuPosX =12000; }
        else { if (playerServeSide ==1) cpuPosX =5600; else cpuPosX =12000; }
        cpuPosY =balanceLimit;
        if (opponentSpecialPoints>=4) opponentSpecialReady=true;
        // cpuTechOffset and cpuPowerOffset are 0 at a rating of 50. For example, cpuTech 80 gives
        // (30)*2/5 = 12, and cpuPower 80 gives 6.
        moveStep =cpuSpeed *8/2;
        cpuTechOffset=(cpuTech-50)*2/5;
        cpuPowerOffset=(cpuPower -50)/5;
    }

    void setupPlayer() {
        // Mirrors setupCpu: x 12800 or 4500 by the serving side's side flag, and always at depth
        // 17300.
        if (server==0) { if (cpuServeSide ==1) playerPosX=12800; else playerPosX=4500; }
        else { if (playerServeSide ==1) playerPosX=12800; else playerPosX=4500; }
        playerPosY =17300; hintShown=false;
        // The player arms at 4 or more points (above 3), the same level setupCpu uses for the
        // opponent.
        if (playerSpecialPoints>3) playerSpecialReady=true;
        // stepSize is playerSpeed*6 and smallStep is half of that. playerSpeed 10 gives 60 and 30.
        stepSize =playerSpeed *12/2;
        smallStep =stepSize /2;
        playerTechOffset=(playerTech-50)/5;
        playerPowerOffset =(playerPower-50)/5;
    }

    void prepareCpuServe() {
        // flightTicks is the flight length in ticks. Without training, a higher cpuPowerOffset
        // shortens it.
        if (training) flightTicks =randomInRange(15, 17);
        else { flightTicks =randomInRange(12, 16); flightTicks -=cpuPowerOffset; }
        // hintX is the number drawStreen shows with an "m" after it once the serve bounces.
        hintX=computeLimit();
        // In a match, a roll under 10 - cpuTechOffset chooses the wider target band of rows 138 to
        // 150. cpuTech 80 makes the threshold -2, which no roll passes, so strong opponents always
        // serve into rows 138 to 143.
        if (!training && nextRandomOneToFifty()<10-cpuTechOffset) {
            targetY=randomInRange(138, 150);
            if (targetY<144) {
                if (cpuServeSide ==1) {
                    targetX=randomInRange(135, 140);
                    // The target is pushed outward by half its distance above row 144.
                    // targetY 138 adds 3.
                    targetX+=(144-targetY)/2;
                } else {
                    targetX=randomInRange(30, 37);
                    targetX-=(144-targetY)/2;
                }
            } else {
                if (cpuServeSide ==1) {
                    targetX=randomInRange(80, 140);
                    targetX+=(144-targetY)/2;
                } else {
                    targetX=randomInRange(30, 97);
                    targetX-=(144-targetY)/2;
                }
            }
        } else {
            targetY=randomInRange(138, 143);
            if (cpuServeSide ==1) {
                targetX=randomInRange(89, 130);
                targetX+=(144-targetY)/2;
            } else {
                targetX=randomInRange(45, 87);
                targetX-=(144-targetY)/2;
            }
        }
        // Positions are in hundredths of a pixel and the target is in pixels, so the target is
        // scaled by 100. The result is spread over flightTicks ticks. For example, target 100 from
        // ballPosX 5600 over 15 ticks gives (10000-5600)/15 = 293 per tick.
        ballVelX =(targetX*100-ballPosX)/flightTicks;
        ballVelY =(targetY*100-ballPosY)/flightTicks;
        // The height delta is set so the bounce climbs back out over the same flightTicks ticks.
        ballVelZ =-ballHeight /flightTicks;
        flightStep =10;
        aborted=false; serveFlight=true; hitState=0;
        rallyHits=0; shotTicks=0; bounceCount=0;
    }

    void preparePlayerServe() {
        // One roll decides the serve's depth. At full power (rankPos 20) a roll above 45 -
        // playerTechOffset reaches row 85 and sets resultFlag, which lets shootBall miss the
        // return; below full power that band needs a roll above 95 - playerTechOffset.
        int roll=nextRandomOneToFifty();
        if (rankPos==20) {
            flightTicks =10-playerPowerOffset/2;
            if (roll>45-playerTechOffset) { targetY=85; resultFlag=true; }
            else if (roll>20-playerTechOffset) targetY=86;
            else targetY=randomInRange(75, 83);
        } else {
            // A lower rankPos gives a longer flight. rankPos 0 gives 12+4 = 16 ticks before the
            // playerPowerOffset/2 cut.
            flightTicks =12+(20-rankPos)/5;
            flightTicks -=playerPowerOffset/2;
            if (roll>95-playerTechOffset) { targetY=85; if(flightTicks<10) resultFlag=true; }
            else if (roll>20-playerTechOffset) targetY=94-rankPos/2;
            else targetY=randomInRange(75, 83);
        }
        hintX=computeLimit();
        // The aim meter sweeps the serve's target x: swingPosRight 0 to 20 gives x 50 to 85 on
        // side 1 and 89 to 123 on side 0.
        if (playerServeSide ==1) targetX=50+3500*swingPosRight/2000;
        else targetX=89+3400*swingPosRight/2000;
        ballVelX =(targetX*100-ballPosX)/flightTicks;
        ballVelY =(targetY*100-ballPosY)/flightTicks;
        // The abs makes ballVelZ non-positive whatever the sign of ballHeight.
        ballVelZ =-abs(ballHeight /flightTicks);
        flightStep =10; bounceCount=0; shotTicks=0;rallyHits=0;
        hitState=1; aborted=false; tallyFlag=true; iconFlag=false;
    }

    /**
     * The limit shrinks by two per flight tick. flightTicks 15 gives a value between 184 and 194.
     */
    private int computeLimit() { return randomInRange(214, 224)-flightTicks*2; }

    void updateTarget() {
        if (cpuDone) {
            // The cpuDone branch sets error targets: shotType 1 pushes the x along the ball's
            // motion and sends the y to rows 169 to 200; other shots use aimCode with rows 50 to
            // 86.
            if (shotType==1) {
                targetX+=ballVelX/100; targetY=randomInRange(169, 200);
            } else {
                switch(aimCode) {
                    case 0: targetY=randomInRange(55, 86);
                        if(targetY<66) targetX=randomInRange(55, 75);
                        else targetX=randomInRange(35, 45); break;
                    case 1: targetY=randomInRange(55, 86);
                        if(targetY<66) targetX=randomInRange(95, 115);
                        else targetX=randomInRange(125, 135); break;
                    case 4: targetY=randomInRange(50, 62);
                            targetX=randomInRange(75, 95); break;
                }
            }
        } else {
            switch (shotType) {
                case 1: break;
                // Both branches below end in break, so these modes never fall through into case 4.
                // An aimCode other than 0, 1 or 4 leaves targetX as it was.
                case 2: case 3: case 6:
                    // In training the x targets 60, 110 and 86 match the ring positions
                    // updateRingTraining chooses for aimDirection 0, 1 and 4, and targetSide
                    // records the aim so the drill can compare the two.
                    if(training) {
                        targetSide=aimCode;
                        switch(aimCode) {
                            case 0: targetX=60; break;
                            case 1: targetX=110; break;
                            case 4: targetX=86; break;
                        }
                        targetX+=randomInRange(-3, 3);
                        targetY=78; break;
                    }
                    else {
                        switch (aimCode) {
                            case 0: targetX=randomInRange(55, 68); break;
                            case 1: targetX=randomInRange(102, 115); break;
                            case 4: targetX=randomInRange(68, 102); break;
                        }
                        // In a match, a roll above 10 - playerTechOffset keeps the shot in rows 70
                        // to 80, and the rest go to rows 80 to 96.
                        if((nextRandomOneToFifty()) >10-playerTechOffset)
                            targetY=randomInRange(70, 80);
                        else targetY=randomInRange(80, 96); break;
                    }
                case 4:
                    switch (aimCode) {
                        case 0: targetX=randomInRange(55, 85); break;
                        case 1: targetX=randomInRange(95, 115); break;
                        case 4: targetX=randomInRange(65, 105); break;
                    }
                    targetY=randomInRange(72, 78); break;
            }
        }
    }

    void computePower() {
        // Example: shotType 2 with playerPowerOffset 4 and a roll of 16 gives 12 ticks, and then a
        // playerPosY of 17300 adds 2 for 14.
        switch(shotType) {
            // A shotType not listed here, such as 5, keeps the previous flightTicks.
            case 1: flightTicks =randomInRange(8, 13); break;
            case 2: flightTicks =randomInRange(14, 18); flightTicks -=playerPowerOffset; break;
            case 3: flightTicks =5; break;
            case 4: flightTicks =3; break;
            case 6: flightTicks =randomInRange(18, 20); break;
        }
        // A deeper playerPosY lengthens the flight. playerPosY 17300 adds 7700/3600 = 2 ticks.
        checkServe(); flightTicks +=(playerPosY -9600)/3600;
    }

    void setCpuAction(byte step) { cpuAction =step; }
    void setCpuFrame(int i) { cpuFrame=(byte)i; }
    void setActionCode(byte b) { actionCode=b; }
    void setPlayerFrame(int i) { playerFrame=(byte)i; }
    void setAimCode(byte b) { aimCode=b; }

    void shootBall() {
        // isBusy(0) returns while a point is settled, the ball is dead, the CPU itself hit last
        // (hitState 0) or a shotType 4 shot is in flight, so the CPU can answer each player shot
        // once.
        if (isBusy((byte)0)) return;
        // flag marks an error shot and also sets cpuDone, flag2 a shot that becomes shotType 6,
        // flag3 a shotType 5 shot, flag4 the left half of the court and flag5 a shotType 3 reply
        // to a shotType 6 ball.
        boolean flag=false,flag2=false,flag3=false,flag4=false,flag5=false;
        boolean high = opponentSpecialReady && rallyHits>0;
        cpuDone=false;
        if(high==false) {
            // After a strong player serve (resultFlag) the CPU either returns with an error or, on
            // a roll of 50 - cpuTechOffset or less, does not hit at all.
            if(resultFlag==true) {
                int roll = nextRandomOneToFifty();
                if(roll > 70-cpuTechOffset) flag=true;
                else if(roll > 50-cpuTechOffset) { flag=true; flag2=true; }
                else return;
            }
            else {
                if(cpuAction!=33) {
                    if(shotType==6) {
                        if(nextRandomOneToFifty() > 60-cpuTechOffset) flag5=true;
                    }
                    else {
                        if(playerPosY < 13233) {
                            // The draw's result is discarded, but it still moves randomIndex,
                            // which shifts every later draw from the table.
                            nextRandomOneToFifty();
                            flag2=true;
                        }
                        else if(playerPosY >= 14866) {
                            if(nextRandomOneToFifty() > 95-cpuTechOffset) flag3=true;
                        }
                    }
                }
            }
        }
        int roll = nextRandomOneToFifty();
        if(playerPosX < 8700) {
            if(roll > 85-cpuTechOffset) flag4=true;
        } else { if(roll > 85-cpuTechOffset) flag4=true; }
        if(high==false) {
            // Error chance: a roll above 60 + cpuTechOffset for flag2, flag3 or flag5 shots and
            // above 80 + cpuTechOffset otherwise, so a higher rating makes errors rarer.
            if(flag2 || flag3) { if(nextRandomOneToFifty() > 60+cpuTechOffset){flag=true; cpuDone=true;}}
            else if(flag5) { if(nextRandomOneToFifty() > 60+cpuTechOffset){flag=true; cpuDone=true;}}
            else { if(nextRandomOneToFifty() > 80+cpuTechOffset){flag=true; cpuDone=true;}}
        }
        if(flag2) {
            if(flag) targetY=randomInRange(142, 180);
            else targetY=randomInRange(142, 160);
        }
        else if(flag3) {
            if(flag) targetY=randomInRange(115, 138);
            else targetY=randomInRange(120, 122);
        }
        else {
            if(flag) targetY=randomInRange(125, 180);
            else targetY=randomInRange(125, 160);
        }
        // xRate narrows the side ranges for nearer targets. targetY 125 gives 7-5 = 2, and
        // 166 or more gives 0.
        int xRate=7-(targetY*7/166);
        if(flag4) {
            if(flag) {
                if(targetY>=115 && targetY<=165) targetX=randomInRange(10, 36-xRate);
                else targetX=randomInRange(10, 88);
            }
            else targetX=randomInRange(52-xRate, 88);
        }
        else {
            if(flag) {
                if(targetY >= 115 && targetY <= 165) targetX=randomInRange(134+xRate, 160);
                else targetX=randomInRange(88, 160);
            }
            else targetX=randomInRange(88, 120+xRate);
        }
        // A high shot only fires while cpuAction is under 30. It uses opponentSpecialReady up and
        // resets opponentSpecialPoints.
        if(high==true && cpuAction<30) {
            shotType=4; flightTicks =3; opponentSpecialReady=false; showAnim=true;
            opponentSpecialPoints=0; checkServe();
        } else {
            if(flag5==true) { shotType=3; flightTicks =5; }
            else if(flag2) { shotType=6; flightTicks =randomInRange(18, 20); }
            else if(flag3) { shotType=5; flightTicks =randomInRange(10, 12); }
            else { shotType=2; flightTicks =randomInRange(14, 18); flightTicks -=cpuPowerOffset; }
            // With cpuPosY at balanceLimit 6200 from setupCpu, this adds 4800/3600 = 1 tick.
            checkServe(); flightTicks +=(11000-cpuPosY)/3600;
        }
        // Same velocity rule as the player's shots: the remaining distance in hundredths divided
        // by flightTicks.
        ballVelX =(targetX*100-ballPosX)/flightTicks;
        ballVelY =(targetY*100-ballPosY)/flightTicks;
        // flightStep starts at 3, so the player's arc begins lower than the serve arc, which
        // starts at 10.
        shotTicks=0; bounceCount=0; flightStep=3; hitState=0; serveFlight=false;
        rallyHits++;
    }

	/* ==========================================
	 *
	 *   game logic
	 *
	 ========================================== */

	private void checkServe() {
		if (this.shotType == 4 || this.flightTicks < 8) {
		}
	}

	/**
	 *	动画状态管理
	 */
	void stepAnimation() {
		// cpuAction drives the CPU: 0 to 3 move left, right, up and down, 5 is idle, 20 to 24 are
		// the near swing, 30 to 42 the reaching swing, and 12 the pose after a serve. Swing steps
		// advance one per frame through cpuAction++.
		switch (this.cpuAction) {
			case 0:
				setCpuFrame(9 + screenFrame % 2);
				cpuPosX -= this.moveStep;
				// Horizontal position (cpuPosX) is clamped to 500..17100 and vertical position
				// (cpuPosY) to 2600..9500.
				if (cpuPosX < 500) {
					cpuPosX = 500;
				}
				break;
			case 1:
				cpuPosX += this.moveStep;
				setCpuFrame(7 + screenFrame % 2);
				if (cpuPosX > 17100) {
					cpuPosX = 17100;
				}
				break;
			case 2:
				setCpuFrame(13 + screenFrame % 2);
				cpuPosY -= this.moveStep;
				if (cpuPosY < 2600) {
					cpuPosY = 2600;
				}
				break;
			case 3:
				setCpuFrame(11 + screenFrame % 2);
				cpuPosY += this.moveStep;
				if (cpuPosY > 9500) {
					cpuPosY = 9500;
				}
				break;
			case 5:
				setCpuFrame(0 + this.shotSide);
				break;
			// Near swing: 20 winds up, 21 hits through shootBall, 22 and 23 follow through, and 24
			// returns to idle.
			case 20:
				if (this.shotSide == 0) {
					setCpuFrame(15);
				} else {
					setCpuFrame(18);
				}
				this.cpuAction++;
				break;
			case 21:
				shootBall();
				if (!this.isLongBall) {
					this.autoFlag = true;
				}
				if (this.shotSide == 0) {
					setCpuFrame(15);
				} else {
					setCpuFrame(18);
				}
				this.cpuAction++;
				break;
			case 22:
				this.autoFlag = true;
				if (this.shotSide == 0) {
					setCpuFrame(16);
				} else {
					setCpuFrame(19);
				}
				this.cpuAction++;
				break;
			case 23:
				if (this.shotType == 4) {
					this.trailShown = true;
				}
				if (this.shotSide == 0) {
					setCpuFrame(17);
				} else {
					setCpuFrame(20);
				}
				this.cpuAction++;
				break;
			case 24:
				//改变动作
				setCpuAction((byte) 5);
				break;
			case 12:
				setCpuFrame(6);
				setCpuAction((byte) 5);
				break;
			// Reaching swing: 30 starts a step toward the ball, 31 hits unless isLongBall, and 32
			// to 42 finish the stride and hold pose 23 until idle.
			case 30:
				//改变动作
				setCpuAction((byte) 31);
				if (this.shotSide == 1) {
					cpuPosX += this.moveStep;
				} else {
					cpuPosX -= this.moveStep;
				}
				break;
			case 31:
				// In the reaching swing, long balls skip both autoFlag and shootBall.
				if (this.isLongBall) {
				} else {
					this.autoFlag = true;
					shootBall();
				}
				if (this.shotSide == 1) {
					setCpuFrame(21);
					cpuPosX += this.moveStep;
				} else {
					setCpuFrame(24);
					cpuPosX -= this.moveStep;
				}
				//改变动作
				setCpuAction((byte) 32);
				break;
			case 32:
				if (shotSide == 1) {
					cpuPosX += moveStep;
				} else {
					cpuPosX -= moveStep;
				}
			// Case 32 has no break and falls into 33. On that frame cpuPosX moves twice by
			// moveStep and the pose of step 33 is shown.
			case 33:
				if (shotSide == 1) {
					setCpuFrame(22);
					cpuPosX += moveStep;
				} else {
					setCpuFrame(25);
					cpuPosX -= moveStep;
				}
				cpuAction++;
				break;
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 40:
			case 41:
			case 42:
				//稳定pose
				setCpuFrame(23);
				cpuAction++;
				if (cpuAction > 42) {
					setCpuAction((byte) 5);
				}
				break;
		}
	}

	private void checkBallApproach() {
		int delta = ballPosY + ballVelY - cpuPosY;
		// Reacts only to a ball moving toward the player (ballVelY of 0 or less) whose next y lies
		// 1 to 1399 beyond cpuPosY. The sideways distance picks the response: up to 1000 starts
		// the near swing, up to 1800 the reaching swing, up to 2900 the reaching swing as a long
		// ball. Anything farther only marks a long ball, with no swing.
		if (delta > 0 && delta < 1400 && ballVelY <= 0) {
			int target = ballPosX + ballVelX;
			int dist = abs(target - cpuPosX);
			// A target exactly at cpuPosX counts as DIR_LEFT.
			if (target - cpuPosX > 0) {
				this.shotSide = DIR_RIGHT;
			} else {
				this.shotSide = DIR_LEFT;
			}
			if (dist <= 1000) {
				setCpuAction((byte) 20);
				this.isLongBall = false;
			} else if (dist <= 1800) {
				setCpuAction((byte) 30);
				this.isLongBall = false;
			} else if (dist <= 2900) {
				this.isLongBall = true;
				setCpuAction((byte) 30);
			} else {
				this.isLongBall = true;
			}
		}
	}

	private void chooseShotDirection() {
		// Target coordinates are scaled by 100 into the units of cpuPosX and cpuPosY, plus
		// three frames of ball velocity. Example: targetX 50, ballVelX 100 and cpuPosX 4000
		// give 5000 + 300 - 4000 = 1300, so action 1 raises cpuPosX.
		int target = targetX * 100 + ballVelX * 3 - cpuPosX;
		if (abs(target) < 1000) {
			int diff = targetY * 100 + ballVelY * 3 - cpuPosY;
			if (diff > 1400) {
				setCpuAction((byte) 3);
			} else if (diff < -1400) {
				setCpuAction((byte) 2);
			} else {
				setCpuAction((byte) 5);
			}
		} else if (target > 1000) {
			setCpuAction((byte) 1);
		} else if (target < 1000) {
			setCpuAction((byte) 0);
		}
	}

	void toggleSide() {
		// server and courtMirrored swap together, once per game through enterScreen(47).
		if (this.server == 0) {
			this.server = 1;
		} else {
			this.server = 0;
		}
		this.courtMirrored = !this.courtMirrored;
	}

	private void chooseMenuItem() {
		// Screen 2's paint calls dispatchMenuAction, so the chosen item runs on the next repaint
		// rather than inside this key handler.
		enterScreen((byte) 2);
	}

	private void dispatchMenuAction() {
		// Items 0 to 4 open screens 3, 4, 5, 6 and 7, and item 5 exits through the engine.
		switch (this.menuSelection) {
			case 0:
				enterScreen((byte) 3);
				break;
			case 1:
				enterScreen((byte) 4);
				break;
			case 2:
				enterScreen((byte) 5);
				break;
			case 3:
				enterScreen((byte) 6);
				break;
			case 4:
				enterScreen((byte) 7);
				break;
			case 5:
				this.engine.exit();
		}
	}

	private void drawMenuLabel(Graphics graphics) {
		if (this.playerPosX < COURT_LIMIT) {
			// Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM, so the label moves to the left
			// corner once playerPosX reaches COURT_LIMIT.
			graphics.drawString("＃菜单", offsetX + screenWidth - 1, offsetY + screenHeight - 1, 40);
		} else {
			graphics.drawString("＃菜单", offsetX + 1, offsetY + screenHeight - 1, 36);
		}
	}

	private void drawNameBuffer(Graphics g, int x, int y) {
		// Each slot takes 7 pixels, and a zero byte leaves a gap, so padding after a short name
		// draws nothing.
		for (int idx = 0; idx < this.nameBuffer.length; idx++) {
			if (this.nameBuffer[idx] > 0) {
				this.ui.drawSmallChar(g, this.nameBuffer[idx], x + (idx * 7), y, false);
			}
		}
	}

	private int getLevelOffset(int level) {
		// levelOffsets has six entries, so level must stay within 0 to 5.
		return this.levelOffsets[level];
	}

	private void setupRound() {
		// The round within a region sets the match size: round 0 is one set of two games, round 1
		// best of three sets of four, and round 2 best of three sets of six, each with a growing
		// bonus for the opponent.
		switch (this.cursorIndex % 3) {
			case 0:
				this.setCount = 1;
				this.gamesPerSet = 2;
				this.bonusPoints = randomInRange(2, 5);
				break;
			case 1:
				this.setCount = 3;
				this.gamesPerSet = 4;
				this.bonusPoints = randomInRange(11, 14);
				break;
			case 2:
				this.setCount = 3;
				this.gamesPerSet = 6;
				this.bonusPoints = randomInRange(19, 23);
				break;
		}
		this.cpuSpeed = this.speedStats[this.currentIndex];
		this.cpuPower = this.powerStats[this.currentIndex];
		this.cpuTech = this.techStats[this.currentIndex];
		// The bonus is split evenly first and the rest at random. Bonus 13 adds 4 to each stat and
		// leaves 1, which goes to speed, then power, then tech depending on the draws, so all 13
		// points are used.
		this.cpuSpeed += this.bonusPoints / 3;
		this.cpuPower += this.bonusPoints / 3;
		this.cpuTech += this.bonusPoints / 3;
		this.bonusPoints -= (this.bonusPoints / 3) * 3;
		if (this.bonusPoints > 0) {
			int part = randomInRange(0, this.bonusPoints);
			this.bonusPoints -= part;

			this.cpuSpeed += part;
		}
		if (this.bonusPoints > 0) {
			int part = randomInRange(0, this.bonusPoints);
			this.bonusPoints -= part;

			this.cpuPower += part;
		}
		if (this.bonusPoints > 0) this.cpuTech += this.bonusPoints;

		// Each rating is capped at 100, which also keeps it within the single save byte.
		if (this.cpuSpeed > 100) this.cpuSpeed = 100;
		if (this.cpuPower > 100) this.cpuPower = 100;
		if (this.cpuTech > 100) this.cpuTech = 100;
	}

	private void setScreen(byte screen) {
		// Unlike enterScreen, this changes the screen only: screenFrame and hintIndex keep their
		// values and no image or entry setup runs.
		this.currentScreen = screen;
	}

	private void handleKeyInput(int key) {
		if (isLeftKey(key)) {
			this.keyDirection = 4;
			// actionsLeft counts a run of presses in one direction, rising by 2 while below
			// MAX_STREAK. A different direction resets it to 0 and starts the new action. Left while
			// action 1 runs gives 51, and right while action 0 runs gives 50; confirm gives the
			// same pair.
			if (this.actionsLeft > 0) {
				if (this.actionCode == 1) {
					setActionCode((byte) 51);
				} else if (this.actionCode != 0) {
					this.actionsLeft = 0;
					setActionCode((byte) 0);
				} else if (this.actionsLeft < MAX_STREAK) {
					this.actionsLeft += 2;
				}
			} else {
				this.actionsLeft = (byte) (this.actionsLeft + 2);
				setActionCode((byte) 0);
			}
			setAimCode((byte) 0);
			return;
		}
		if (isRightKey(key)) {
			this.keyDirection = 4;
			if (this.actionsLeft > 0) {
				if (this.actionCode == 0) {
					setActionCode((byte) 50);
				} else if (this.actionCode != 1) {
					this.actionsLeft = 0;
					setActionCode((byte) 1);
				} else if (this.actionsLeft < MAX_STREAK) {
					this.actionsLeft += 2;
				}
			} else {
				setActionCode((byte) 1);
				this.actionsLeft += 2;
			}
			setAimCode((byte) 1);
			return;
		}
		if (isUpKey(key)) {
			this.keyDirection = 4;
			if (this.actionsLeft > 0) {
				if (this.actionCode != 2) {
					this.actionsLeft = 0;
					setActionCode((byte) 2);
				} else if (this.actionsLeft < MAX_STREAK) {
					this.actionsLeft += 2;
				}
			} else {
				setActionCode((byte) 2);
				this.actionsLeft += 2;
			}
			setAimCode((byte) 4);
			return;
		}
		if (isDownKey(key)) {
			this.keyDirection = -1;
			if (this.actionsLeft > 0) {
				if (this.actionCode != 3) {
					this.actionsLeft = 0;
					setActionCode((byte) 3);
				} else if (this.actionsLeft < MAX_STREAK) {
					this.actionsLeft += 2;
				}
			} else {
				setActionCode((byte) 3);
				this.actionsLeft += 2;
			}
			setAimCode((byte) 4);
			return;
		}
		if (isConfirmKey(key)) {
			this.keyDirection = 4;
			if (this.actionsLeft > 0) {
				if (this.actionCode == 0) {
					setActionCode((byte) 50);
				} else if (this.actionCode == 1) {
					setActionCode((byte) 51);
				}
			} else {
				setActionCode((byte) 5);
			}
			setAimCode((byte) 4);
			return;
		}
		// Keys 1 and 3 arm hintShown, which handleTick needs for the special shot, and aim left or
		// right without moving the player.
		if (key == KEY_NUM1) {
			this.hintShown = true;
			this.keyDirection = 4;
			setAimCode((byte) 0);
			return;
		}
		if (key == KEY_NUM3) {
			this.hintShown = true;
			this.keyDirection = 4;
			setAimCode((byte) 1);
			return;
		}
	}

	void resetMatch() {
		// The player serves first (server 1) from side 1, and all scores, faults and special
		// counters start at zero.
		this.setIndex = 0;
		this.gamesInSet = 0;
		this.tieBreak = false;
		this.server = 1;
		this.opponentPoints = 0;
		this.opponentSpecialPoints = 0;
		this.opponentSpecialReady = false;
		this.cpuServeSide = 1;
		this.opponentFaults = 0;
		this.playerPoints = 0;
		this.playerSpecialPoints = 0;
		this.blinkFlag = false;
		this.playerServeSide = 1;
		this.playerFaults = 0;
		for (int i = 0; i < this.opponentSetScores.length; ++i) {
			this.opponentSetScores[i] = 0;
			this.playerSetScores[i] = 0;
		}

	}

	void undoLastGame() {
		// Takes the game back from whichever side leads in the set just played; on a tie the
		// playerSetScores side loses it.
		--this.setIndex;
		if (this.opponentSetScores[this.setIndex] > this.playerSetScores[this.setIndex]) {
			--this.opponentSetScores[this.setIndex];
		} else {
			--this.playerSetScores[this.setIndex];
		}
		// gamesInSet is set to one below gamesPerSet, so the restored game counts as the set's
		// last one.
		this.gamesInSet = (byte) (gamesPerSet - 1);
		this.tieBreak = false;
		this.opponentPoints = 0;
		this.opponentSpecialPoints = 0;
		this.opponentSpecialReady = false;
		this.opponentFaults = 0;
		this.playerPoints = 0;
		this.playerSpecialPoints = 0;
		this.blinkFlag = false;
		this.playerFaults = 0;
	}

	/**
	 * 确定键
	 * 键码 53 或 20
	 */
	private boolean isConfirmKey(int key) {
		return key == KEY_NUM5 || key == 20;
	}

	/**
	 * 键码 52 或 2
	 */
	private boolean isLeftKey(int key) {
		return key == KEY_NUM4 || key == 2;
	}
	/**
	 * 键码 54 或 5
	 */
	private boolean isRightKey(int key) {
		return key == KEY_NUM6 || key == 5;
	}

	/**
	 * 键码 50 或 1
	 */
	private boolean isUpKey(int key) {
		return key == KEY_NUM2 || key == 1;
	}

	/**
	 * 键码 56 或 6
	 */
	private boolean isDownKey(int key) {
		return key == KEY_NUM8 || key == 6;
	}

	private boolean isBackKey(int key) {
		return key == KEY_NUM0 || key == 22;
	}

	private void updateFrame() {
		if (this.ballDead == true) {
			// The serve is judged exactly at frame 18 of a rally with no hits. With server 0,
			// the first failure raises opponentFaults and restarts through state 42, and the second
			// gives the point to pointWinner 1. Otherwise isSecondServe decides.
			if (this.frameCount == 18) {
				if (this.rallyHits == 0) {
					if (this.server == 0) {
						if (this.opponentFaults == 1) {
							this.pointWinner = 1;
						} else {
							++this.opponentFaults;
							enterScreen((byte) 42);
						}
					} else if (isSecondServe() == true) {
						this.pointWinner = 0;
					} else {
						++this.playerFaults;
						enterScreen((byte) 42);
					}
				} else if (this.hitState == 0) {
					this.pointWinner = 1;
				} else {
					this.pointWinner = 0;
				}
			}
			++this.frameCount;
		} else if (this.bounceCount > 0) {
			updateGameOver();
		}
		if (this.pointWinner != 2) {
			resolveRally();
		}
	}

	private void resolveRally() {
		if (this.pointWinner == 0) {
			// shotType 4 points add no special points, so the special shot cannot recharge itself.
			++this.opponentPoints;
			if (this.shotType != 4) ++this.opponentSpecialPoints;
		} else {
			++this.playerPoints;
			if (this.shotType != 4) ++this.playerSpecialPoints;
		}

		int diff;
		// In tie-break mode a game needs more than six points and a two-point lead. Every point
		// that does not settle it flips server and calls toggleServeSide.
		if (this.tieBreak) {
			if (this.opponentPoints > 6 && this.opponentPoints - this.playerPoints > 1) {
				this.resultMessage = 4;
				++this.opponentSetScores[this.setIndex];
				resetCounters();
			} else if (this.playerPoints > 6 && this.playerPoints - this.opponentPoints > 1) {
				this.resultMessage = 4;
				++this.playerSetScores[this.setIndex];
				resetCounters();
			} else {
				if (this.server == 0) {
					this.server = 1;
				} else {
					this.server = 0;
				}

				toggleServeSide();
			}
		} else if (this.opponentPoints > 3 && this.opponentPoints - this.playerPoints > 1) {
			++this.opponentSetScores[this.setIndex];
			this.resultMessage = 4;
			resetCounters();
		} else if (this.playerPoints > 3 && this.playerPoints - this.opponentPoints > 1) {
			++this.playerSetScores[this.setIndex];
			this.resultMessage = 4;
			resetCounters();
		} else if (this.opponentPoints == this.playerPoints && this.opponentPoints > 3) {
			this.resultMessage = 11;
			this.playerPoints = 3;
			this.opponentPoints = 3;
		}

		// When both sides reach gamesPerSet - 1 games, tieBreak switches the set into tie-break mode.
		// Otherwise a set ends one game past gamesPerSet - 1 with a two-game lead, or with a
		// one-game lead once tie-break mode is on. With gamesPerSet 6, 6-4 ends the set and 6-5 does
		// not; 5-5 starts the tie-break, and a following 6-5 ends it.
		if (this.opponentSetScores[this.setIndex] == this.playerSetScores[this.setIndex] && this.opponentSetScores[this.setIndex] == this.gamesPerSet - 1) {
			this.tieBreak = true;
			this.screenFrame = 0;
		} else if (this.opponentSetScores[this.setIndex] > this.gamesPerSet - 1) {
			diff = this.opponentSetScores[this.setIndex] - this.playerSetScores[this.setIndex];
			if (diff > 1 || diff == 1 && this.tieBreak) {
				advanceSet();
			}
		} else if (this.playerSetScores[this.setIndex] > this.gamesPerSet - 1) {
			diff = this.playerSetScores[this.setIndex] - this.opponentSetScores[this.setIndex];
			if (diff > 1 || diff == 1 && this.tieBreak) {
				advanceSet();
			}
		}

		// pointWinner 2 means no point is pending. Resetting it here keeps updateFrame from scoring
		// the same point again on the next frame.
		this.pointWinner = 2;
		this.ballDead = false;
		this.opponentFaults = 0;
		this.playerFaults = 0;
		// State 46 is chosen only while resultMessage is -1. Any value set above, or left over from
		// before, gives state 45.
		if (this.resultMessage == -1) {
			this.enterScreen((byte) 46);
		} else {
			this.enterScreen((byte) 45);
		}

	}

	/**
	 * 前进到下一局
	 */
	private void advanceSet() {
		++this.setIndex;
		this.gamesInSet = 0;
		this.tieBreak = false;
		// The match result is checked only once more than half of setCount sets are played: after
		// the second set with setCount 3, after the first with setCount 1. A drawn set counts
		// toward no.
		if (this.setIndex > this.setCount / 2) {
			int yes = 0;
			int no = 0;
			for (int i = 0; i < this.setIndex; ++i) {
				if (this.playerSetScores[i] > this.opponentSetScores[i]) {
					++yes;
				} else {
					++no;
				}
			}
			// resultMessage becomes 2 when the playerSetScores side wins the majority of sets and
			// 3 when the opponentSetScores side does. Screen 46 in dispatchKey turns these into
			// states 51 and 50.
			if (yes > this.setCount / 2) {
				this.resultMessage = 2;
			} else if (no > this.setCount / 2) {
				this.resultMessage = 3;
			}
		}
	}

	private void resetCounters() {
		// Ends a game: both point counts clear and gamesInSet rises; the set count itself was
		// raised by the caller.
		this.opponentPoints = 0;
		this.playerPoints = 0;
		++this.gamesInSet;
	}

	private void updateGameOver() {
		if (this.cpuDone) {
			// callMessage 9 is shown by drawMessageTimer during the first frames of screen 45.
			this.callMessage = 9;
		}
		// The point ends when ball y leaves 2500..20000 or after more than three misses. cpuDone
		// and hitState pick the winner in pointWinner and set resultMessage to 12 or 13.
		if (this.ballPosY < 2500 || this.ballPosY > 20000 || this.bounceCount > 3) {
			if (this.cpuDone) {
				if (this.hitState == 0) {
					this.pointWinner = 1;
					this.resultMessage = 13;
				} else {
					this.pointWinner = 0;
					this.resultMessage = 12;
				}
			} else if (this.hitState == 0) {
				this.pointWinner = 0;
				if (this.serveFlight) {
					this.callMessage = 10;
					this.resultMessage = 12;
				} else {
					this.resultMessage = 12;
				}
			} else {
				this.pointWinner = 1;
				if (this.serveFlight) {
					this.callMessage = 10;
					this.resultMessage = 13;
				} else {
					this.resultMessage = 13;
				}
			}
		}
	}

	/**
	 * 游戏按键事件
	 */
	protected void dispatchKey(int key) {
		switch (this.currentScreen) {
			case 1:
				handleMainMenuKey(key);
				break;
			case 5:
				handleSettingsKey(key);
				break;
			case 6:
				handleHelpKey(key);
				break;
			case 39:
				handlePauseKey(key);
				break;
			case 42:
				// On screen 42 keys are ignored until screenFrame reaches 2, and any accepted key
				// unlocks isKeyLocked, which hides the center text.
				if (this.screenFrame < 2) {
					return;
				}
				this.isKeyLocked = false;
				handleGameKey(key);
				break;
			case 46:
				// Confirm ends the result screen; only match results 2 and 3 go on, to screens 51
				// and 50, while other codes leave this screen to paint's own timing.
				if (isConfirmKey(key)) {
					tickEngine();
					if (resultMessage != 4 && resultMessage != 14) {
						if (resultMessage == 2) {
							enterScreen((byte) 51);
						} else if (resultMessage == 3) {
							enterScreen((byte) 50);
						}
					}
				}
				break;
			case 43:
				// KEY_POUND is the # key, matching the "＃菜单" label. It saves the current screen in
				// activeState and opens screen 39.
				if (key == KEY_POUND || key == KEY_NUM0) {
					this.activeState = this.currentScreen;
					enterScreen((byte) 39);
				} else if (isPlaying()) {
					handleKeyInput(key);
					setRepeatKey(true);
				}
				break;
			case 48:
				this.isKeyLocked = false;
				handleRingTrainingKey(key);
				break;
			case 49:
				this.isKeyLocked = false;
				handleBottleTrainingKey(key);
				break;
			case 7:
				if (isBackKey(key)) {
					enterScreen((byte) 1);
				}
				break;
			case 53:
				if (isConfirmKey(key)) {
					this.opponentPoints = 0;
					this.playerPoints = 0;
					for (int i = 0; i < this.opponentSetScores.length; ++i) {
						this.opponentSetScores[i] = 0;
						this.playerSetScores[i] = 0;
					}

					enterScreen((byte) 1);
				}
				break;
			case 29:
				adjustStat(key);
				break;
			case 51:
				// Winning moves to the next opponent: cursorIndex 11 is the last, so winning it
				// leads to the cup screen 52. Otherwise the next opponent's ratings load and the
				// bottle drill (49) runs before the next match.
				if (this.cursorIndex >= 11) {
					enterScreen((byte) 52);
				} else {
					++this.cursorIndex;
					this.currentIndex = this.cursorIndex;
					this.cpuSpeed = this.speedStats[this.currentIndex];
					this.cpuPower = this.powerStats[this.currentIndex];
					this.cpuTech = this.techStats[this.currentIndex];
					this.pointIndex = 0;
					this.bonusPoints = 0;
					enterScreen((byte) 49);
				}
				break;
			case 52:
				enterScreen((byte) 1);
				break;
			case 50:
				enterScreen((byte) 53);
				break;
			case 26:
				if (isConfirmKey(key)) {
					// The first round of each region (cursorIndex % 3 == 0) shows the region intro
					// on screen 27; later rounds go straight to the versus screen 28.
					if (this.cursorIndex % 3 == 0) {
						enterScreen((byte) 27);
					} else {
						enterScreen((byte) 28);
					}
				}
				break;
			case 27:
				if (!isRightKey(key) && !isConfirmKey(key) && key != KEY_POUND) {
					if (isUpKey(key)) {
						// paintRegionIntro subtracts screenFrame from the text's y, so up and down
						// scroll the intro by 10 pixels.
						this.screenFrame += 10;
					} else if (isDownKey(key)) {
						this.screenFrame -= 10;
					}
				} else {
					enterScreen((byte) 28);
				}
				break;
			case 28:
				if (isConfirmKey(key)) {
					enterScreen((byte) 40);
				}
				break;
			case 21:
				byte[] tempName;
				if (isConfirmKey(key) || isRightKey(key)) {
					// The name bytes are copied and padded with zeros; names over eight bytes
					// would be cut, and the longest here has seven.
					tempName = playerNames[this.cursorSlot].getBytes();
					for (int i = 0; i < this.nameBuffer.length; ++i) {
						if (i < tempName.length) {
							this.nameBuffer[i] = tempName[i];
						} else {
							this.nameBuffer[i] = 0;
						}
					}
					// The first round of a region starts with the ring drill (48), which earns the
					// fee, and later rounds go to the map (26).
					if (this.cursorIndex % 3 == 0) {
						this.pointIndex = 0;
						this.bonusPoints = 0;
						enterScreen((byte) 48);
					} else {
						enterScreen((byte) 26);
					}
				} else if (isBackKey(key)) {
					enterScreen((byte) 20);
				}
				break;
			case 20:
				if (isConfirmKey(key)) {
					enterScreen((byte) 21);
				} else if (isLeftKey(key)) {
					--this.cursorSlot;
				} else if (isRightKey(key)) {
					++this.cursorSlot;
				} else if (isUpKey(key)) {
					// Up and down move one row in the three-column grid. Any value below 0 becomes
					// 11 and any above 11 becomes 0, so up from slot 1 lands on 11 rather than
					// staying in its column.
					this.cursorSlot -= 3;
				} else if (isDownKey(key)) {
					this.cursorSlot += 3;
				} else if (isBackKey(key)) {
					enterScreen((byte) 1);
				}
				if (this.cursorSlot < 0) {
					this.cursorSlot = 11;
				} else if (this.cursorSlot > 11) {
					this.cursorSlot = 0;
				}
				break;
		}
	}

	private void handleBottleTrainingKey(int key) {
		// # and 0 pause in every drill state; the screen is kept in activeState so the pause menu
		// can return.
		if (key != KEY_POUND && key != KEY_NUM0) {
			if (this.gameState == 0) {
				if (isConfirmKey(key) || isRightKey(key))
					this.hintIndex++;

				// There are three hint pages; the press after the third moves gameState to 1. Keys
				// other than confirm and right only redraw the current page.
				if ( this.hintIndex > 2)
					this.gameState = 1;
				else
					this.showBottleHint();
			}
			else if ( this.gameState == 5 )
			{
				// Confirm only counts while screenFrame is at most 9.
				if (  isConfirmKey(key)==true
						&& this.screenFrame <= 9 )
				{
					this.advanceBonusRound();
				}
			}
			else if ( this.gameState == 7 )
			{
				if ( isConfirmKey(key) == true )
					this.enterScreen((byte) 29);
			}
			else
			{
				// States 1 to 4 and 6 route keys to the serving handler, since the player serves
				// in this drill.
				this.handleGameKey(key);
			}
		}
		else
		{
			this.activeState = this.currentScreen;
			enterScreen((byte) 39);
		}
	}

	private void handleRingTrainingKey(int key) {
		if (key != KEY_POUND && key != KEY_NUM0) {
			if (this.gameState == 0) {
				if (this.isConfirmKey(key) || this.isRightKey(key)) {
					++this.hintIndex;
				}

				if (this.hintIndex > 2) {
					this.gameState = 1;
				} else {
					this.showRingHint();
				}
			} else if (this.gameState != 2) {
				if (this.gameState == 7) {
					if (this.isConfirmKey(key)) {
						this.pointIndex = 0;
						this.bonusPoints = 0;
						// Fee paid only on confirm: the region fee is taken from prizeMoney, which
						// advanceRound raised by bonusPoints just before.
						this.prizeMoney -= costValues[this.cursorIndex / 3];
						this.enterScreen((byte) 26);
					}
				} else if (this.gameState == 5) {
					// Confirm only counts while screenFrame is at most 24.
					if (this.isConfirmKey(key) && this.screenFrame <= 24) {
						this.advanceRound();
					}
				} else if (this.gameState == 6) {
					if (this.isConfirmKey(key)) {
						this.pointIndex = 0;
						this.bonusPoints = 0;
						this.gameState = 1;
					}
				} else if (this.isPlaying()) {
					this.handleKeyInput(key);
					this.setRepeatKey(true);
				}
			} else {
				// Any key during the waiting state 2 skips ahead to aiming state 3.
				this.gameState = 3;
			}
		} else {
			this.activeState = this.currentScreen;
			this.enterScreen((byte) 39);
		}

	}

	private void showBottleHint() {
		switch( this.hintIndex )
		{
		case 0:
			// Width 112 keeps the lines inside the 120-pixel frame that paintBottleTraining draws
			// with a 3-pixel margin.
			this.wrapText(this.defaultFont, BOTTLE_TRAINING_TEXT , 112 );
			return;

		case 1:
			this.wrapText(this.defaultFont, BOTTLE_HINT_TEXT, 112 );
			return;

		case 2:
			this.wrapText(this.defaultFont, BOTTLE_TIP_TEXT, 112 );
			return;

		default:
			break;
		}
	}

	private void showRingHint() {
		switch( this.hintIndex )
		{
		case 0:
			this.wrapText(this.defaultFont, RING_TRAINING_TEXT , 112 );
			return;

		case 1:
			// The keys this text names are codes 52, 53 and 54, which isLeftKey, isConfirmKey and
			// isRightKey accept.
			this.wrapText(this.defaultFont, RING_KEYS_TEXT, 112 );
			return;

		case 2:
			this.wrapText(this.defaultFont, RING_HINT_TEXT, 112 );
			return;

		default:
			break;
		}
	}

    /**
     * Spends the pending bonus points on speed, power and skill. Left removes a point and right
     * adds one. The confirm key commits the pending points and clears both the pending values and the
     * remaining pool.
     */
    private void adjustStat(int key) {
        // Confirm adds the pending points and clears the pool, and the round number then picks the
        // next screen the same way screen 21 does: the ring drill for a region's first round,
        // otherwise the map.
        if (isConfirmKey(key)) {
            playerSpeed += allocSpeed;
            playerPower += allocPower;
            playerTech += allocSkill;
            bonusPoints = 0;
            allocSpeed = 0;
            allocPower = 0;
            allocSkill = 0;
            if (cursorIndex % 3 == 0) {
                pointIndex = 0;
                bonusPoints = 0;
                enterScreen((byte)48);
            } else {
                enterScreen((byte)26);
            }
        } else if (isUpKey(key)) {
            --hintIndex;
            if (hintIndex < 0) {
                hintIndex = 2;
            }

        } else if (isDownKey(key)) {
            ++hintIndex;
            if (hintIndex > 2) {
                hintIndex = 0;
            }

        } else if (isLeftKey(key)) {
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
        } else if (isRightKey(key) && allocSpeed + allocPower + allocSkill < bonusPoints) {
            switch (hintIndex) {
                case 0:
                    ++allocSpeed;
                    if (playerSpeed + allocSpeed > 100) {
                        --allocSpeed;
                    }
                    break;
                case 1:
                    ++allocPower;
                    if (playerPower + allocPower > 100) {
                        --allocPower;
                    }
                    break;
                case 2:
                    ++allocSkill;
                    if (playerTech + allocSkill > 100) {
                        --allocSkill;
                    }
            }
        }

    }

    private boolean isPlaying() {
        // Only the move and idle codes count; during swing codes from 8 up, keys are ignored until
        // stepStateMachine returns to idle.
        return actionCode == 5 || actionCode == 0 || actionCode == 1 || actionCode == 2 || actionCode == 3;
    }

    private void handleGameKey(int key) {
        // KEY_POUND is the # key. The current screen is saved in activeState so the pause menu
        // (39) can return to it.
        if (key == KEY_POUND || key == KEY_NUM0) {
            this.activeState = this.currentScreen;
            this.enterScreen((byte)39);
        } else if (this.isLeftKey(key)) {
            // Left and right work only while idle, moving, or at code 8, the pause between serve
            // tosses, so the server can step sideways between attempts.
            if (this.actionCode == 8 || this.actionCode == 1 || this.actionCode == 0 || this.actionCode == 5) {
                if (this.actionsLeft > 0) {
                    if (this.actionCode != 0) {
                        this.actionsLeft = 0;
                        this.setActionCode((byte)0);
                    } else if (this.actionsLeft < 6) {
                        this.actionsLeft += 2;
                    }
                } else {
                    this.setActionCode((byte)0);
                    this.actionsLeft += 2;
                }
            }

            this.setRepeatKey(true);
        } else if (this.isRightKey(key)) {
            if (this.actionCode == 8 || this.actionCode == 1 || this.actionCode == 0 || this.actionCode == 5) {
                if (this.actionsLeft > 0) {
                    if (this.actionCode != 1) {
                        this.actionsLeft = 0;
                        this.setActionCode((byte)1);
                    } else if (this.actionsLeft < 6) {
                        this.actionsLeft += 2;
                    }
                } else {
                    this.setActionCode((byte)1);
                    this.actionsLeft += 2;
                }
            }

            this.setRepeatKey(true);
        } else if (this.isConfirmKey(key)) {
            this.introFlag = false;
            // Confirm does nothing unless server is nonzero.
            if (this.server != 0) {
                // While flightStep is 1 to 9, each confirm advances hintFlag, and the press
                // made at hintFlag 2 starts action 10. Outside that range the round restarts at
                // action 9 with positions and swing directions reset.
                if (this.actionCode == 9 && this.flightStep > 0 && this.flightStep < 10) {
                    switch(this.hintFlag) {
                        case 2:
                            this.setActionCode((byte)10);
                            break;
                        default:
                            break;
                    }
                    ++this.hintFlag;
                } else if (this.flightStep <= 0 || this.flightStep >= 10) {
                    this.setActionCode((byte)9);
                    this.hintFlag = 0;
                    this.flightStep = 0;
                    this.rankPos = 0;
                    this.swingPosRight = 0;
                    this.inRound = false;
                    this.swingUp = true;
                    this.swingRightUp = true;
                }
            }
        }

    }

    private void handlePauseKey(int key) {
        // ResourceManager.STEP and SHIFT_LIMIT act as the up and down keys of this two-item menu:
        // choice 0 resumes and choice 1 saves and quits to the menu, with keys 1 and 2 as direct
        // shortcuts.
        if (key == ResourceManager.STEP) {
            // pauseChoice stays within 0..1 and does not wrap.
            if (this.pauseChoice > 0) {
                --this.pauseChoice;
            }

            this.repaint(this.translateX, this.translateY, this.screenWidth, this.screenHeight);
        } else if (key == ResourceManager.SHIFT_LIMIT) {
            if (this.pauseChoice < 1) {
                ++this.pauseChoice;
            }

            this.repaint(this.translateX, this.translateY, this.screenWidth, this.screenHeight);
        } else if (this.isConfirmKey(key)) {
            switch(this.pauseChoice) {
                case 0:
                    // Resume restores the saved screen directly, without enterScreen, so
                    // screenFrame and the game state continue where they stopped.
                    this.currentScreen = this.activeState;
                    this.tickEngine();
                    break;
                case 1:
                    this.saveGame(this.activeState);
                    this.enterScreen((byte)1);
            }
        } else if (key == KEY_NUM1) {
            this.currentScreen = this.activeState;
            this.tickEngine();
        } else if (key == KEY_NUM2) {
            this.saveGame(this.activeState);
            this.enterScreen((byte)1);
        }

    }

    private void handleHelpKey(int key) {
        // Left and right page between the three help pages without wrapping, and each change
        // resets helpFirstLine and rewraps the page text.
        if(isLeftKey(key) || key == ResourceManager.MAX_LEVEL) {
            helpFirstLine = 0;
            hintIndex--;
            if(hintIndex < 0) {
                hintIndex = 0;
            }
            // The number of text rows that fit below the 25 + 8 pixel top area. helpLineHeight must
            // be nonzero. For example, a height of 208 with helpLineHeight 15 gives 160 / 15 = 10.
            helpLineCount = (screenHeight - 25 - 8 - helpLineHeight) / helpLineHeight;
            updateHint();
        } else if(isRightKey(key) || key == ResourceManager.MAX_STAGE) {
            helpFirstLine = 0;
            hintIndex++;
            if(hintIndex > 2) {
                hintIndex = 2;
            }
            helpLineCount = (screenHeight - 25 - 8 - helpLineHeight) / helpLineHeight;
            updateHint();
        } else if(isBackKey(key)) {
            enterScreen(STATE_TITLE);
        }
    }

    private void updateHint() {
        // Page 0 draws the key panel in drawBoardPanel and needs no wrapped text.
        switch(hintIndex) {
        case 0:
        default:
            break;

        case 1:
            wrapText(defaultFont, OVERVIEW_TEXT, screenWidth - 12);
            break;

        case 2:
            wrapText(defaultFont, TOURNAMENT_TEXT, screenWidth - 12);
            break;
        }

    }

    private void handleSettingsKey(int key) {
      // hintIndex is set to 2 at the start of every key, so left and right step frameDelay: left
      // 20 → 30 → 40 → 20, right 40 → 30 → 20 → 40.
      hintIndex = 2;
      if(isConfirmKey(key)) {
          saveSettings();
          enterScreen(STATE_TITLE);
      } else if(isLeftKey(key)) {
          if(hintIndex == 0) {
            System.out.println("keySet");
            toggleMusic();
          } else if(hintIndex == 1) {
            toggleSound();
          } else if(hintIndex == 2) {
            // Both confirm and back save the settings and return to the title screen.
            frameDelay += 10L;
            if(frameDelay > 40L) {
              frameDelay = 20L;
            }
          }
      } else if(isRightKey(key)) {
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
      } else if(isBackKey(key)) {
          saveSettings();
          enterScreen(STATE_TITLE);
      }
    }

    private void handleMainMenuKey(int key) {

        if(isConfirmKey(key)) {
          chooseMenuItem();
        } else if(isUpKey(key)) {
          // menuSelection wraps at both ends of the list after up or down.
          menuSelection--;
        } else if(isDownKey(key)) {
          menuSelection++;
        }

        if(menuSelection < 0) {
          menuSelection = menuItems.length - 1;
        } else if(menuSelection >= menuItems.length) {
          menuSelection = 0;
        }

    }

    // Reads the game state from fixed byte offsets of the save record.
    void loadGameState() {
        // engine.loadGame must refresh the save buffer before reading. Bytes 1 to 10, the options
        // and name, are left to loadOptions.
        engine.loadGame();
        byte[] record = this.engine.getSaveData();
        this.finished = readBoolean(record, 0);
        this.playerSetScores[0] = record[11];
        this.playerSetScores[1] = record[12];
        this.playerSetScores[2] = record[13];
        this.opponentSetScores[0] = record[16];
        this.opponentSetScores[1] = record[17];
        this.opponentSetScores[2] = record[18];
        // currentScreen is overwritten from the record, and enterScreen(4) reads this value right
        // after to decide where to resume.
        this.currentScreen = record[21];
        this.cursorIndex = record[22];
        this.setIndex = record[23];
        this.gamesInSet = record[24];
        this.setCount = record[25];
        this.gamesPerSet = record[26];
        this.server = record[27];
        this.currentIndex = record[29];
        this.cpuServeSide = record[30];
        this.opponentFaults = record[31];
        this.opponentPoints = record[32];
        this.opponentSpecialPoints = record[33];
        this.cursorSlot = record[34];
        this.playerServeSide = record[35];
        this.playerFaults = record[36];
        this.playerPoints = record[37];
        this.playerSpecialPoints = record[38];
        this.opponentSpecialReady = readBoolean(record, 39);
        this.playerSpecialReady = readBoolean(record, 40);
        this.tieBreak = readBoolean(record, 41);
        this.courtMirrored = readBoolean(record, 42);
        this.currentGroup = record[50];
        this.pointIndex = record[51];
        this.prizeMoney = readInt(record, 52);
        this.bonusPoints = readInt(record, 56);
        playerSpeed = record[60];
        playerPower = record[61];
        playerTech = record[62];
        this.cpuSpeed = record[70];
        this.cpuPower = record[71];
        this.cpuTech = record[72];
    }

   private void drawScreen(byte state) {
      // showLoading sets currentScreen to 8, so the caller's screen is restored at the end
      // whether or not loading succeeded.
      byte savedScreen = this.currentScreen;
      // Per-screen images are freed before the new screen's images load, so only one screen's
      // sprites are held at a time.
      this.clearImages(state);

      try {
         switch(state) {
         case 6:
            this.ui.drawMenuFrame(this.graphics, false, false, false, this.screenWidth, this.screenHeight);
            break;
         case 7:
            this.ui.drawMenuFrame(this.graphics, true, false, false, this.screenWidth, this.screenHeight);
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
            this.showLoading();
            this.drawBackground(true, this.courtMirrored);
            this.playerImage = this.resourceLoader.loadSprite(this.getPlayerImagePath());
            this.opponentImage = this.resourceLoader.loadSprite(this.getOpponentImagePath());
            this.playerPortrait = this.resourceLoader.loadImage((this.cursorSlot < 10 ? "/m0" : "/m") + this.cursorSlot);
            this.coachPortrait = this.resourceLoader.loadImage((this.currentIndex < 10 ? "/m0" : "/m") + this.currentIndex);

            for(int index = 0; index < this.effectImages.length; ++index) {
               this.effectImages[index] = this.resourceLoader.loadImage("/ani_effect" + index);
            }
            break;
         case 48:
            this.showLoading();
            this.drawBackground(false, this.courtMirrored);
            this.playerImage = this.resourceLoader.loadSprite(this.getPlayerImagePath());
            this.opponentImage = this.resourceLoader.loadSprite(this.getOpponentImagePath());
            this.ringTargetImage = this.resourceLoader.loadImage("/ring");
            this.playerPortrait = this.resourceLoader.loadImage((this.cursorSlot < 10 ? "/m0" : "/m") + this.cursorSlot);
            this.coachPortrait = this.resourceLoader.loadImage("/coach");
            break;
         case 49:
            this.showLoading();
            this.drawBackground(false, this.courtMirrored);
            this.playerImage = this.resourceLoader.loadSprite(this.getPlayerImagePath());
            this.canImage = this.resourceLoader.loadImage("/can");
            this.playerPortrait = this.resourceLoader.loadImage((this.cursorSlot < 10 ? "/m0" : "/m") + this.cursorSlot);
            this.coachPortrait = this.resourceLoader.loadImage("/coach");
            break;
         case 1:
         case 2:
            this.ui.drawMenuFrame(this.graphics, true, true, true, this.screenWidth, this.screenHeight);
            break;
         case 5:
            this.ui.drawMenuFrame(this.graphics, true, false, false, this.screenWidth, this.screenHeight);
            break;
         case 26:
            this.drawMap();
            break;
         case 27:
            this.showLoading();
            this.drawBackground(false, this.courtMirrored);
            break;
         case 28:
            this.showLoading();
            this.playerImage = this.resourceLoader.loadSprite(this.getPlayerImagePath());
            this.opponentImage = this.resourceLoader.loadSprite(this.getOpponentImagePath());
            break;
         case 52:
            this.drawImageAt(this.resourceLoader.loadImage("/cup"), this.ui.getScreenWidth() / 2, this.ui.getScreenHeight() / 2, 3);
            break;
         default:
            break;
         }
      } catch (IOException e) {
          this.allowRepaint();
      }

      this.currentScreen = savedScreen;
   }

   private void clearImages(byte state) {
      // Screens above 40 other than 48 and 49 keep the match sprites, so moving between in-match
      // screens and the pause menu does not reload them.
      if (state > 40 && state != 48 && state != 49 || state == 39) {
         return;
      }

      this.canImage = null;
      this.ringTargetImage = null;
      this.playerImage = null;
      this.opponentImage = null;
      this.playerPortrait = null;
      this.coachPortrait = null;

      for(int index = 0; index < this.effectImages.length; ++index) {
         this.effectImages[index] = null;
      }

      System.gc();
   }

   private void showLoading() {
      this.currentScreen = 8;
      this.screenFrame = 0;

      // Requests repaints with screenFrame running 0 to 7. It is left at 7 afterwards.
      for(int frame = 0; frame < 8; ++frame) {
         this.screenFrame = frame;
         this.repaint(this.translateX, this.translateY, this.screenWidth, this.screenHeight);
      }

   }

   private void drawPlayerCard() {
      // Layout: a 128×120 panel centered below a 23-pixel title band, with a flag, a framed
      // portrait, the name, prize money and three stat bars.
      this.graphics.setColor(3363532);
      this.graphics.fillRect(0, 0, canvasWidth, backY);
      this.ui.drawMenuFrame(this.graphics, true, true, false, this.screenWidth, this.screenHeight);
      this.boxX = (this.screenWidth - 128) / 2;
      this.boxY = 23 + (this.screenHeight - 120 - 23) / 2;
      this.drawPopupPanel(this.graphics, this.boxX, this.boxY, 128, 120);
      this.drawFlag(this.graphics, this.boxX + 6, this.boxY + 6, this.playerFlags[this.cursorSlot]);
      this.drawFrame(this.graphics, this.boxX + 6, this.boxY + 6 + 11, 40, 40);
      this.drawPortrait(this.graphics, this.cursorSlot, this.boxX + 6 + 6, this.boxY + 6 + 11 + 6);
      this.drawNameBuffer(this.graphics, this.boxX + 6 + 44, this.boxY + 6 + 12);
      this.graphics.drawImage(this.buttonImage, this.boxX + 6 + 44, this.boxY + 6 + 12 + 10, 20);
      this.engine.drawNumber(this.graphics, this.prizeMoney, this.boxX + 6 + 54, this.boxY + 6 + 12 + 10 + 2);
      this.graphics.setColor(16777215);
      this.graphics.drawString("加点:", this.boxX + 6 + 44, this.boxY + 6 + 12 + 10 + 14, 20);
      int labelX = this.boxX + 6;
      int labelY = this.boxY + 6 + 11 + 48;
      this.graphics.drawString("速度", labelX, labelY, 20);
      this.graphics.drawString("力量", labelX, labelY + this.fontHeight, 20);
      this.graphics.drawString("技术", labelX, labelY + 2 * this.fontHeight, 20);
      this.graphics.setColor(0);
      // Bars are drawn full (100) here; paintStatPoints later calls fillProgress with each total
      // to cover the part beyond it.
      this.drawProgressBar(labelX + 2 * this.fontHeight, labelY + 8, 0, 100);
      this.drawProgressBar(labelX + 2 * this.fontHeight, labelY + 8 + this.fontHeight, 1, 100);
      this.drawProgressBar(labelX + 2 * this.fontHeight, labelY + 8 + 2 * this.fontHeight, 2, 100);
   }

   private void drawVersus() {
      int panelWidth = this.ui.getPanelWidth();
      int panelHeight = this.ui.getFieldHeight();
      this.boxX = (this.screenWidth - panelWidth) / 2;
      this.boxY = (this.screenHeight - panelHeight) / 2;
      this.ui.drawMenuFrame(this.graphics, true, true, false, this.screenWidth, this.screenHeight);
      this.drawPopupPanel(this.graphics, this.boxX, this.boxY, panelWidth, panelHeight);
      Image vsImage = null;
      int vsHeight = 0;

      try {
         // A missing "/vs" image leaves vsHeight at 0, and the lower slot moves up to the panel
         // middle.
         vsImage = this.resourceLoader.loadImage("/vs");
         vsHeight = vsImage.getHeight();
         this.graphics.drawImage(vsImage, this.boxX + panelWidth / 2, this.boxY + panelHeight / 2, 3);
         vsImage = null;
      } catch (IOException e) {
      }

      int leftX = this.boxX + 5;
      int rightX = this.boxX + panelWidth - this.ui.getSlotWidth() - 1;
      int bottomY = this.boxY + panelHeight / 2 + vsHeight / 2 + 4;
      int topY = this.boxY + 3;
      int slotHeight = this.drawNumberedSlot(this.boxX + 4, topY, this.playerFlags[this.currentIndex]);
      this.drawPortrait(this.graphics, this.currentIndex, leftX, topY + slotHeight - 31);
      this.ui.drawSmallText(this.graphics, playerNames[this.currentIndex], false, this.boxX + this.ui.getSlotWidth() + 6, topY + 3, 0, false);
      // The sprite positions are set in screen pixels times 100, so drawOpponentAnim and
      // drawPlayerAnim can place the animated figures beside the portraits.
      this.cpuPosX = (leftX + 40) * 100;
      this.cpuPosY = (topY + this.ui.getLabelHeight() + 4) * 100;
      slotHeight = this.drawNumberedSlot(this.boxX + panelWidth - this.ui.getSlotWidth() - 2, bottomY, this.playerFlags[this.cursorSlot]);
      this.drawPortrait(this.graphics, this.cursorSlot, rightX, bottomY - 4 + slotHeight - 28);
      this.drawNameBuffer(this.graphics, leftX, bottomY);
      this.playerPosX = (rightX + 40) * 100;
      this.playerPosY = (bottomY + 47) * 100;
   }

   private void drawMap() {
      Image mapImage = null;
      int mapWidth = this.ui.getTextWidth();
      int mapHeight = this.ui.getPanelOffsetY();

      try {
         mapImage = this.resourceLoader.loadSprite("/map");
         this.boxX = (this.screenWidth - mapWidth) / 2;
         // The map is centered vertically together with the fee row below it, then drawn inside a
         // clip so the intro lines stay within the map box.
         this.boxY = (this.screenHeight - mapHeight - this.ui.getRowGap() - this.ui.getMenuTop()) / 2;
         this.graphics.setColor(171);
         this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         this.graphics.setColor(16777215);
         this.graphics.drawLine(0, this.ui.getMenuTop() + 2, this.screenWidth, this.ui.getMenuTop() + 2);
         this.graphics.setClip(this.boxX, this.boxY + 1, mapWidth, mapHeight - 1);
         this.ui.drawIntroLines(this.graphics, this.boxY, this.boxY + mapHeight);
         this.graphics.setClip(0, 0, this.ui.getScreenWidth(), this.ui.getScreenHeight());
         this.graphics.setColor(28159);
         this.graphics.fillRect(0, this.boxY + mapHeight + 3, this.screenWidth, this.screenHeight);
         this.graphics.drawImage(mapImage, (this.screenWidth - mapImage.getWidth()) / 2, this.boxY + 1, 20);
         this.graphics.drawLine(0, this.boxY + mapHeight + 2, this.screenWidth, this.boxY + mapHeight + 2);
         this.boxX -= 5;
         int iconX = this.boxX + (this.ui.getTextWidth() - this.ui.getNumberWidth() - this.cupImage.getWidth() - 10) / 2;
         int rowY = this.boxY + mapHeight + 5;
         int cupX = iconX + (this.ui.getNumberWidth() + 10);
         int levelHeight = this.drawFlag(this.graphics, this.boxX, rowY, this.playerFlags[this.currentIndex]) + 2;
         this.graphics.setColor(16777215);
         this.graphics.drawString("参赛费用", this.boxX - 2 + 20, rowY, 20);
         this.graphics.drawImage(this.buttonImage, this.boxX - 2 + 20 + 4 * this.fontHeight, rowY + 5, 20);
         ++rowY;
         // The fee is costValues for the opponent's region, currentIndex / 3, the same index the
         // ring drill uses through cursorIndex.
         this.engine.drawNumber(this.graphics, this.costValues[this.currentIndex / 3], this.boxX - 2 + 20 + 4 * this.fontHeight + 8, rowY + 5);
         this.graphics.drawRect(this.boxX - 2, this.boxY - 2, mapWidth + 12, mapHeight + this.ui.getRowGap() + 5);
         // boxX is finally set to the map's left edge, which paintMap adds to teamPositions when
         // drawing markers.
         this.boxX = (this.screenWidth - mapImage.getWidth()) / 2;
      } catch (IOException e) {
      }
      mapImage = null;
   }

   private int drawNumberedSlot(int x, int y, byte level) {
      // Returns the flag height plus 2 plus the slot height, which callers use to place the
      // portrait inside the slot.
      int height = this.drawFlag(this.graphics, x, y, level) + 2;
      this.drawFrame(this.graphics, x - 2, y + height, this.ui.getSlotWidth(), this.ui.getSlotHeight());
      return height + this.ui.getSlotHeight();
   }

   private int drawPortrait(Graphics g, int number, int x, int y) {
      int height = 0;
      Image icon = null;

      try {
         // Returns 0 when the image fails to load, so callers' offsets fall back to the slot top.
         icon = this.resourceLoader.loadImage((number < 10 ? "/m0" : "/m") + number);
         height = icon.getHeight();
         g.drawImage(icon, x, y, 20);
      } catch (IOException e) {
      }

      icon = null;
      return height;
   }

   private void drawBallIcon(Graphics g, int x, int y, byte frame) {
      // The ball sheet has 16-pixel cells and the icon is centered on x,y; frame 0 and 1 pick the
      // facing.
      this.resourceLoader.drawClipped(g, this.ballImage, x - 8, y - 8, frame * 16, 0, 16, 15);
   }

   private void drawDot(Graphics g, int x, int y, int frame) {
      this.resourceLoader.drawClipped(g, this.dotImage, x - 3, y - 3, frame * 5, 0, 5, 5);
   }

   private String getPlayerImagePath() {
      // Pads slots under 10 with a zero: slot 3 gives "/p03" and slot 11 gives "/p11";
      // getOpponentImagePath does the same with "/c".
      return (this.cursorSlot < 10 ? "/p0" : "/p") + this.cursorSlot;
   }

   private String getOpponentImagePath() {
      return (this.currentIndex < 10 ? "/c0" : "/c") + this.currentIndex;
   }

    void loadOptions() {
        // Without a save record the option fields keep their current values, true for music and
        // sound at startup.
        if(this.engine.hasSaveRecord()) {
            this.engine.loadGame();
            int pos = 0;
            byte[] data = this.engine.getSaveData();
            this.finished = this.readBoolean(data, pos);
            ++pos;
            this.musicOn = this.readBoolean(data, pos);
            ++pos;
            this.soundOn = this.readBoolean(data, pos);
            ++pos;

            for(int index = 0; index < this.nameBuffer.length; ++index) {
                this.nameBuffer[index] = data[pos];
                ++pos;
            }
        }

        if(this.finished) {
            // With a saved game, the menu opens on item 1, the continue entry, instead of item 0.
            this.menuSelection = 1;
        } else {
            this.menuSelection = 0;
        }

   }

   private void drawAnimFrame(Graphics g) {
      // Integer division maps screenFrame pairs to one step. For example, 5 and 6 give step 2, and
      // 0 gives (-1)/2 = 0. The step must stay below 6 because the cpu half of playerCodes starts at
      // index 6.
      int step = (this.screenFrame - 1) / 2;
      // The first six playerCodes entries are used when cpuChoice is 0 and the last six otherwise.
      if (this.cpuChoice == 0) {
         this.playerFrame = playerCodes[step];
      } else {
         this.playerFrame = playerCodes[step + 6];
      }

      int spriteX = this.ui.padRight(this.playerPosX / 100 - this.ui.getHalfWidth(this.playerFrame));
      int spriteY = this.ui.padBottom(this.playerPosY / 100 - 35);
      if (this.dirty) {
         this.dirty = false;
      }

      g.setColor(0);
      // The fixed 240×228 clear covers the canvas before the background blit, so the effects from
      // the previous frame do not remain.
      g.fillRect(0, 0, 240, 228);
      g.drawImage(this.background, 0, 0, 20);
      switch(step) {
      case 0:
         g.drawImage(this.effectImages[0], spriteX + this.ui.getHalfWidth(this.playerFrame) - 4, spriteY + this.playerImage.getHeight() + 4, 33);
         break;
      case 1:
         g.drawImage(this.effectImages[1], spriteX + this.ui.getHalfWidth(this.playerFrame) - 4, spriteY + this.playerImage.getHeight() + 4, 33);
         break;
      case 2:
         g.drawImage(this.effectImages[0], spriteX + this.ui.getHalfWidth(this.playerFrame) - 2, spriteY + this.playerImage.getHeight() + 4, 33);
         break;
      case 3:
         g.drawImage(this.effectImages[2], spriteX + this.ui.getHalfWidth(this.playerFrame) - 4, spriteY + this.playerImage.getHeight() + 1, 33);
         break;
      case 4:
         g.drawImage(this.effectImages[4], spriteX + this.ui.getHalfWidth(this.playerFrame) + 2, spriteY + this.playerImage.getHeight() + 7, 33);
         break;
      default:
         break;
      }

      this.resourceLoader.drawClipped(g, this.playerImage, spriteX, spriteY, this.ui.getPosition(this.playerFrame), 0, this.ui.getGlyphWidth(this.playerFrame), this.playerImage.getHeight());
      if (step == 3) {
         g.drawImage(this.effectImages[3], spriteX + this.ui.getHalfWidth(this.playerFrame) - 4, spriteY + this.playerImage.getHeight() + 1, 33);
      }

      // The animation ends at step 5, screenFrame 11 or 12, when play moves on to screen 43 and
      // the hit resumes.
      if (step == 5) {
         this.enterScreen((byte)43);
      }

   }

    // Draws the key help panel; sections that do not fit on the screen are left out
    private void drawBoardPanel(Graphics graphics, int x, int y)
    {
        int drawY = y + 5;
        overflow = false;
        int gridX = x + ui.getHudHeight();
        int pad = 2;
        int keyDx = ui.getMarginX();
        int keyDy = ui.getMarginY();
        int arrowDx = ui.getLabelWidth();
        int arrowDy = ui.getLabelHeight();
        if(helpFirstLine == 0)
        {
            ui.drawHintText(graphics, null, x, drawY, 0);
            graphics.drawImage(ringImage, gridX + keyDx, drawY + 5, 20);
            graphics.drawImage(ringImage, gridX + keyDx, (drawY + 5) + keyDy * 2, 20);
            graphics.drawImage(ringImage, gridX, (drawY + 5) + keyDy, 20);
            graphics.drawImage(ringImage, gridX + keyDx * 2, (drawY + 5) + keyDy, 20);
            ui.drawLargeChar(graphics, '2', gridX + keyDx + pad, drawY + 5 + pad);
            ui.drawLargeChar(graphics, '8', gridX + keyDx + pad, (drawY + 5 + pad) + keyDy * 2);
            ui.drawLargeChar(graphics, '4', gridX + pad, (drawY + 5 + pad) + keyDy);
            ui.drawLargeChar(graphics, '6', gridX + keyDx * 2 + pad, (drawY + 7) + keyDy);
            drawArrow(graphics, (gridX - 8) + arrowDx, (drawY + 5) - 8, DIR_UP);
            drawArrow(graphics, (gridX - 8) + arrowDx, ((drawY + 5) - 8) + arrowDy * 2, DIR_DOWN);
            drawArrow(graphics, gridX - 8, ((drawY + 5) - 8) + arrowDy, DIR_LEFT);
            drawArrow(graphics, (gridX - 8) + arrowDx * 2, ((drawY + 5) - 8) + arrowDy, DIR_RIGHT);
            int rowY = drawY + ui.getMenuOffset(0);
            ui.drawHintText(graphics, null, x, rowY, 1);
            graphics.drawImage(ringImage, gridX, (rowY + 5) + keyDy, 20);
            graphics.drawImage(ringImage, gridX + keyDx, (rowY + 5) + keyDy, 20);
            graphics.drawImage(ringImage, gridX + keyDx * 2, (rowY + 5) + keyDy, 20);
            ui.drawLargeText(graphics, "456", gridX + pad, ((rowY + 5) + keyDy) + pad, 7, false);
            drawY = rowY + ui.getMenuOffset(1);
        }
        helpLastLine = 0;
        helpLineCount = 0;
        // The key-5 section is drawn only on the first two help scroll positions and when it fits
        // above the bottom margin; otherwise helpLastLine marks it as skipped.
        if(drawY + ui.getMenuOffset(2) < screenHeight - 10 && helpFirstLine < 2)
        {
            ui.drawHintText(graphics, null, x, drawY, 2);
            graphics.drawImage(ringImage, gridX + keyDx, drawY, 20);
            ui.drawLargeChar(graphics, '5', gridX + keyDx + pad, drawY + pad);
            drawY += ui.getMenuOffset(2);
            helpLineCount = helpLastLine + 1;
        } else
        {
            helpLastLine = 1;
        }
        if(drawY + ui.getMenuOffset(3) < screenHeight)
        {
            ui.drawHintText(graphics, null, x, drawY, 3);
            graphics.drawImage(ringImage, gridX, drawY + keyDy, 20);
            ui.drawLargeChar(graphics, '1', gridX + pad, drawY + keyDy + pad);
            drawArrow(graphics, gridX - 8, (drawY + keyDy) + 3, DIR_LEFT);
            graphics.drawImage(ringImage, gridX + keyDx * 2, drawY + keyDy, 20);
            ui.drawLargeChar(graphics, '3', gridX + keyDx * 2 + pad, drawY + keyDy + pad);
            drawArrow(graphics, (gridX - 8) + arrowDx * 2, (drawY + keyDy) + 3, DIR_RIGHT);
            // overflow and helpLineCount report to the help handling how many sections were drawn.
            overflow = true;
            helpLineCount = helpLastLine + 1;
        } else
        if(helpLastLine != 1)
        {
            helpLastLine = 2;
        }
    }


    /**
     * Canvas for two mini-games, a main mode and a bonus mode; each mode has an update method and a
     * paint method that both switch on gameState.
     *
     * Main-mode states: 1 sets up a point, 2 waits, 3 aims, 4 is ball flight, 5 shows the result,
     * 6 and 7 show the final failure or success text.
     */
    private void updateRingTraining(){
        switch(gameState)
        {
        case 1:
            // Each point refills the random table, then picks one of three ring positions at
            // random. aimAngle is the ring's x and aimDirection the aim code that hits it.
            initRandomTable();
            overflow = true;
            isKeyLocked = true;
            busyFlag = false;
            switch(nextRandomOneToFifty() % 3)
            {
            case 0:
                aimDirection = 0;
                aimAngle = 60;
                break;

            case 1:
                aimDirection = 4;
                aimAngle = 86;
                break;

            case 2:
                aimDirection = 1;
                aimAngle = 110;
                break;
            }
            startRound();
            // server 0 makes the CPU serve, and state 2 waits before the player may act.
            beginRound((byte)0, (byte)2);
            setActionCode((byte)5);
            screenFrame = 0;
            break;

        case 2:
            // Keys stay locked for 16 ticks of screenFrame before aiming starts.
            if(screenFrame > 15)
            {
                screenFrame = 0;
                isKeyLocked = false;
                gameState = 3;
            }
            break;

        case 3:
            advanceFrame();
            break;

        case 4:
            stepRound();
            stepStateMachine();
            // On side 0 the character moves by +moveStep using frames 7/8; on side 1 it moves by
            // -moveStep using frames 9/10, alternating on screenFrame parity.
            if(cpuServeSide == 0)
            {
                // During the flight the CPU figure walks sideways off its side every tick, away
                // from the rally.
                setCpuFrame(7 + screenFrame % 2);
                cpuPosX += moveStep;
            } else
            {
                setCpuFrame(9 + screenFrame % 2);
                cpuPosX -= moveStep;
            }
            if(targetSide == aimDirection)
                if(overflow && ballPosY < 7700)
                    overflow = false;

            // The flight ends when ballPosY leaves the 2500–20000 band or shotTicks runs more
            // than 30 past flightTicks. A shot on the aimed side adds 1500.
            if(ballPosY < 2500 || ballPosY > 20000 || shotTicks > 30 + flightTicks)
            {
                if(targetSide == aimDirection)
                {
                    bonusPoints += 1500;
                    busyFlag = true;
                }
                screenFrame = 0;
                gameState = 5;
            }
            break;

        case 5:
            if(screenFrame > 25)
            {
                inRound = true;
                advanceRound();
            }
            break;
        }
    }

    private void advanceRound()
    {
        pointIndex++;
        // A shot turned back by bounceBack (aborted) replays the point without counting it.
        if(aborted)
        {
            gameState = 1;
            pointIndex--;
        } else
        {
            // After five points (pointIndex reaches 5, matching maxRounds), the player's total is
            // compared with the fee. Example: cursorIndex 4 selects fee 3000; prizeMoney 1800 plus
            // bonusPoints 1500 gives 3300, which goes to state 7.
            if(pointIndex > 4)
            {
                if(prizeMoney + bonusPoints >= costValues[cursorIndex / 3])
                {
                    gameState = 7;
                    prizeMoney += bonusPoints;
                    wrapText(defaultFont, YOU_GOT_TEXT + bonusPoints + PRIZE_TEXT + regionNames[cursorIndex / 3] + FEE_TEXT, 112);
                } else
                {
                    gameState = 6;
                    wrapText(defaultFont, YOU_GOT_TEXT + bonusPoints + PRIZE_TEXT + regionNames[cursorIndex / 3] + FEE_FAILED_TEXT, 112);
                }
                pointIndex = 0;
            } else
            {
                // Between points, the side swaps by toggling cpuServeSide.
                gameState = 1;
                if(cpuServeSide == 0)
                    cpuServeSide = 1;
                else
                    cpuServeSide = 0;
            }
        }
    }


    private void paintRingTraining(Graphics graphics) {
        if(gameState == 0)
        {
            graphics.drawImage(background, 0, 0, 20);
            boxX = offsetX + (screenWidth - 120) / 2;
            boxY = offsetY + (screenHeight - 128) / 2;
            drawFrame(graphics, boxX, boxY, 120, 136);
            switch(hintIndex)
            {
            case 0:
                drawTextLines(graphics, defaultFont, RING_TRAINING_TEXT, boxX + 3, boxY + 3, 10, 0);
                // The fee line is drawn at the canvas bottom center; subtracting the current
                // translation undoes paint's translate so it lands in canvas coordinates.
                graphics.drawString((new StringBuffer()).append("\u53C2\u8D5B\u8D39 - $").append(costValues[cursorIndex / 3]).toString(), canvasWidth / 2 - graphics.getTranslateX(), backY - graphics.getTranslateY(), 33);
                break;

            case 1:
                graphics.drawImage(coachPortrait, boxX + 3, boxY + 3, 20);
                drawTextLines(graphics, defaultFont, RING_KEYS_TEXT, boxX + 3, boxY + 3 + coachPortrait.getHeight(), 10, 0);
                break;

            case 2:
                graphics.drawImage(playerPortrait, boxX + 3, boxY + 3, 20);
                drawTextLines(graphics, defaultFont, RING_HINT_TEXT, boxX + 3, boxY + 3 + playerPortrait.getHeight(), 10, 0);
                break;
            }
            return;
        }
        graphics.drawImage(background, 0, 0, 20);
        drawOpponent(graphics, ui.padRight(fixedToInt(cpuPosX) - ui.getSmallSize(cpuFrame)), ui.padBottom(scaleDown(cpuPosY)));
        graphics.drawImage(ringTargetImage, ui.padRight(aimAngle), ui.padBottom(90), 33);
        drawBall(graphics);
        drawPlayerSprite(graphics, ui.padRight(playerPosX / 100 - ui.getHalfWidth(playerFrame)), ui.padBottom(playerPosY / 100 - 35));
        // The round counter and the fee panel show while keys are locked outside aiming and
        // flight, that is before the player's first key of a point.
        if((gameState > 4 || gameState < 3) && isKeyLocked)
        {
            drawHeaderBar(graphics);
            drawLabel(graphics, (new StringBuffer()).append(pointIndex + 1).append(SEPARATOR).append(5).toString(), offsetX + centerX, offsetY + baselineY + 2, true);
            // The panel sits at the left edge on side 1 and at the right edge otherwise. Example:
            // with fontHeight 16, the box is 58 wide at x = screenWidth - 59.
            boxX = (cpuServeSide == 1 ? 0 : screenWidth - (fontHeight * 4 - 5)) + offsetX;
            boxY = (backY - 0x20 - fontHeight) + offsetY;
            graphics.setColor(0xffb600);
            graphics.fillRect(boxX, boxY, fontHeight * 4 - 6, 0x20 + fontHeight);
            graphics.setColor(0x494955);
            graphics.drawRect(boxX, boxY, fontHeight * 4 - 6, 0x20 + fontHeight);
            graphics.setColor(0xffffff);
            graphics.drawString("\u53C2\u8D5B\u8D39\u7528", boxX + 3, boxY + 1, 20);
            graphics.drawImage(buttonImage, boxX + 3, ((boxY + 2) - 0) + 12 + 3 + 2, 20);
            graphics.drawImage(buttonImage, boxX + 3, ((boxY + 2) - 0) + 12 + 3 + 2 + 12, 20);
            engine.drawNumber(graphics, costValues[cursorIndex / 3], (boxX + 3) - 0 + 10, (boxY + 1) - 0 + 12 + 3 + 2 + 2);
            // The lower number is the money the player would have with this drill's bonus,
            // compared against the fee above it.
            engine.drawNumber(graphics, prizeMoney + bonusPoints, (boxX + 3) - 0 + 10, (boxY + 1) - 0 + 12 + 3 + 2 + 12 + 2);
        }
        // The result text picks among three strings: one when the ring was hit, one when
        // bounceBack aborted the shot, and one otherwise.
        if(gameState == 5)
            if(busyFlag)
                graphics.drawString("\u6210\u529F!", (canvasWidth + offsetX) / 2, backY / 2 - 15, 17);
            else
            if(aborted)
                graphics.drawString("\u64E6\u7F51!", (canvasWidth + offsetX) / 2, backY / 2 - 15, 17);
            else
                graphics.drawString("\u5931\u8D25!", (canvasWidth + offsetX) / 2, backY / 2 - 15, 17);
        if(gameState == 6)
        {
            boxX = offsetX + (screenWidth - 120) / 2;
            boxY = offsetY + (screenHeight - 136) / 2;
            drawFrame(graphics, boxX, boxY, 120, 136);
            drawTextLines(graphics, defaultFont, YOU_GOT_TEXT + bonusPoints + PRIZE_TEXT + regionNames[cursorIndex / 3] + FEE_FAILED_TEXT, boxX + 3, boxY + 3, 10, 0);
        } else
        if(gameState == 7)
        {
            boxX = offsetX + (screenWidth - 120) / 2;
            boxY = offsetY + (screenHeight - 136) / 2;
            drawFrame(graphics, boxX, boxY, 120, 136);
            drawTextLines(graphics, defaultFont, YOU_GOT_TEXT + bonusPoints + PRIZE_TEXT + regionNames[cursorIndex / 3] + FEE_TEXT, boxX + 3, boxY + 3, 10, 0);
            return;
        }
    }

    private void drawHeaderBar(Graphics graphics){
       // A 32-pixel band across the visible area, centered vertically, with 2-pixel lines near its
       // top and bottom.
       graphics.setColor(0x80F8);
       graphics.fillRect(offsetX, offsetY + (screenHeight - 32) / 2, screenWidth, 32);
       graphics.setColor(0xF8F8);
       graphics.fillRect(offsetX, offsetY + (screenHeight - 32) / 2 + 1, screenWidth, 2);
       graphics.fillRect(offsetX, offsetY + (screenHeight - 32) / 2 + 29, screenWidth, 2);
    }

    private void updateBottleTraining() {

        switch(gameState)
        {
        case 1:
            // Each serve refills the random table and places the can at a random x, with a base of
            // 50 or 89 by playerServeSide. The x ranges match where preparePlayerServe can aim for
            // each side.
            initRandomTable();
            busyFlag = false;
            isKeyLocked = true;
            inRound = true;
            hintFlag = 0;
            // The target's x position is shifted by a random amount, with a separate base for each
            // value of playerServeSide, which alternates every round.
            if(playerServeSide == 1)
                aimAngle = 50 + randomInRange(0, 36);
            else
                aimAngle = 89 + randomInRange(0, 36);
            startRound();
            // server 1 makes the player serve, and state 3 starts aiming at once, without the
            // waiting state the ring drill uses.
            beginRound((byte)1, (byte)3);
            break;
        case 2:
        default:
            break;

        case 3:
            advanceFrame();
            break;

        case 4:
            stepRound();
            setPlayerFrame(0 + screenFrame % 2);
            int ballRow = ballPosY / 100;
            // The can counts as hit when the ball passes rows 71 to 83 within 6 pixels of its x;
            // ballDir records which side it was struck from so it falls away from the ball.
            if(!busyFlag && ballRow < 84 && ballRow > 70)
            {
                int dx = ballPosX / 100 - aimAngle;
                if(abs(dx) < 7)
                {
                    busyFlag = true;
                    flashStep = 0;
                    if(dx < 0)
                        ballDir = 0;
                    else
                        ballDir = 1;
                }
                // This break leaves the switch, so the end-of-flight check below is skipped on
                // ticks when the ball is inside that row band.
                break;
            }
            if(ballPosY < 2500 || ballPosY > 20000 || shotTicks > 30 + flightTicks)
            {
                screenFrame = 0;
                gameState = 5;
                if(busyFlag)
                    bonusPoints++;
            }
            break;

        case 5:
            if(screenFrame > 10)
                advanceBonusRound();
            break;
        }
    }

    private void advanceBonusRound()
    {
        pointIndex++;
        if(aborted)
        {
            pointIndex--;
            gameState = 1;
        } else
        {
            // Ten serves per drill: pointIndex above 9 ends with the points summary, and otherwise
            // the serving side alternates.
            if(pointIndex > 9)
            {
                gameState = 7;
                wrapText(defaultFont, POINTS_GOT_TEXT + bonusPoints + POINTS_UNIT, 112);
            } else
            {
                gameState = 1;
                if(playerServeSide == 0)
                    playerServeSide = 1;
                else
                    playerServeSide = 0;
            }
        }
    }

    private void paintBottleTraining(Graphics graphics){

        if(gameState == 0)
        {
            graphics.drawImage(background, 0, 0, 20);
            boxX = offsetX + (screenWidth - 120) / 2;
            boxY = offsetY + (screenHeight - 128) / 2;
            drawFrame(graphics, boxX, boxY, 120, 136);
            switch(hintIndex)
            {
            case 0:
                drawTextLines(graphics, defaultFont, BOTTLE_TRAINING_TEXT, boxX + 3, boxY + 3, 10, 0);
                break;

            case 1:
                graphics.drawImage(coachPortrait, boxX + 3, boxY + 3, 20);
                drawTextLines(graphics, defaultFont, BOTTLE_HINT_TEXT, boxX + 3, boxY + 3 + coachPortrait.getHeight(), 10, 0);
                break;

            case 2:
                graphics.drawImage(playerPortrait, boxX + 3, boxY + 3, 20);
                drawTextLines(graphics, defaultFont, BOTTLE_TIP_TEXT, boxX + 3, boxY + 3 + playerPortrait.getHeight(), 10, 0);
                break;
            }
            return;
        }
        graphics.drawImage(background, 0, 0, 20);
        drawBall(graphics);
        drawPlayerSprite(graphics, ui.padRight(playerPosX / 100 - ui.getHalfWidth(playerFrame)), ui.padBottom(playerPosY / 100 - 35));
        if(busyFlag)
        {
            // The can sheet holds toppling frames on each side of an upright cell at x 32;
            // flashStep goes from 0 to 1 so the fall shows over two frames.
            if(ballDir == 0)
                resourceLoader.drawClipped(graphics, canImage, ui.padRight(aimAngle - 8), ui.padBottom(69), (1 - flashStep) * 16, 0, 16, 16);
            else
                resourceLoader.drawClipped(graphics, canImage, ui.padRight(aimAngle - 8), ui.padBottom(69), 44 + flashStep * 16, 0, 16, 16);
            if(flashStep < 1)
                flashStep++;
        } else
        {
            resourceLoader.drawClipped(graphics, canImage, ui.padRight(aimAngle - 6), ui.padBottom(69), 32, 0, 12, 16);
        }
        // The power and aim meter appear only while the player is in the serve toss (action 9).
        if(server == 1 && actionCode == 9)
            drawMaxMarker(graphics);
        if(gameState < 5)
        {
            if(hintFlag == 0 && isKeyLocked)
            {
                drawHeaderBar(graphics);
                drawLabel(graphics, (new StringBuffer()).append(pointIndex + 1).append(SEPARATOR).append(10).toString(), offsetX + centerX, offsetY + baselineY + 2, true);
                // The points box goes to the left edge when playerServeSide is 1, otherwise to the
                // right edge.
                boxX = (playerServeSide == 1 ? 0 : screenWidth - 67) + offsetX;
                // The points box sits in the bottom corner opposite... no, on the side chosen by
                // playerServeSide, showing bonusPoints earned so far.
                boxY = (screenHeight - 19) + offsetY;
                graphics.setColor(0xffffff);
                graphics.fillRect(boxX, boxY, 66, 18);
                graphics.setColor(0x494955);
                graphics.drawRect(boxX, boxY, 66, 18);
                graphics.setColor(0x6ddb00);
                graphics.fillRect(boxX + 3, boxY + 3, 61, 13);
                graphics.setColor(0x499200);
                graphics.fillRect(boxX + 4, boxY + 4, 59, 11);
                ui.drawSmallText(graphics, LABEL_POINT, false, boxX + 5, boxY + 6, 0, false);
                engine.drawNumber(graphics, bonusPoints, (boxX + 5) - 0 + 40, (boxY + 6) - 0);
            }
        } else
        if(gameState == 5)
            if(busyFlag)
                graphics.drawString("\u6210\u529F!", (canvasWidth + offsetX) / 2, backY / 2 - 15, 17);
            else
            if(aborted)
                graphics.drawString("\u64E6\u7F51!", (canvasWidth + offsetX) / 2, backY / 2 - 15, 17);
            else
                graphics.drawString("\u5931\u8D25!", (canvasWidth + offsetX) / 2, backY / 2 - 15, 17);
        if(gameState == 7)
        {
            boxX = offsetX + (screenWidth - 120) / 2;
            boxY = offsetY + (screenHeight - 136) / 2;
            drawFrame(graphics, boxX, boxY, 120, 136);
            drawTextLines(graphics, defaultFont, POINTS_GOT_TEXT + bonusPoints + POINTS_UNIT, boxX + 3, boxY + 3, 10, 0);
            return;
        }
    }

    // Draws up to maxLines wrapped lines starting at firstLine; returns the y below the last line
    private int drawTextLines(Graphics graphics, Font font, String s, int x, int y, int maxLines, int firstLine)
    {
        int line;
        // The s argument is not read: lines come from lineTexts, so the text drawn is whatever the
        // last wrapText call stored.
        for(line = firstLine; line < firstLine + maxLines; line++)
        {
            if(line >= lineRanges.length - 1)
            {
                overflow = true;
                break;
            }
            if(lineRanges[line][0] == -1)
            {
                overflow = true;
                break;
            }
            overflow = false;
            graphics.drawString((String)lineTexts.elementAt(line), x, y, 20);
            y += font.getHeight() + 1;
        }

        // helpLastLine receives the index of the first line not drawn, which callers can use to
        // continue paging.
        helpLastLine = line;
        return y;
    }



    // Splits the text into lines that fit the width; '|' forces a line break
    private void wrapText(Font font, String s, int width)
    {
        int start = 0;
        int line = 0;
        int lineHeight = fontHeight;
        lineTexts.removeAllElements();
        while(start < s.length()) 
        {
            // The first guess assumes square characters: width 112 with a font height of 16 starts
            // at 7 characters, and the loop then adds characters until the measured width reaches
            // width minus one font height.
            int count = width / lineHeight;
            if(start + count < s.length())
            {
                int maxWidth = width - lineHeight;
                do
                {
                    if(font.stringWidth(s.substring(start, start + count)) >= maxWidth)
                        break;
                    count++;
                } while(start + count < s.length());
            } else
            {
                count = s.length() - start;
            }
            lineRanges[line][0] = start;
            // A '|' inside the candidate line cuts it there, and the next line starts after the
            // bar, so the bar itself is never shown.
            int breakAt = s.substring(start, start + count).indexOf('|');
            if(breakAt < 0)
            {
                lineRanges[line][1] = start + count;
                start = lineRanges[line][1];
            } else
            {
                lineRanges[line][1] = start + breakAt;
                start = lineRanges[line][1] + 1;
            }
            lineTexts.addElement(s.substring(lineRanges[line][0], lineRanges[line][1]).trim());
            line++;
        }
        // The sentinel row needs a slot of its own, so a text must wrap into at most 19 lines.
        lineRanges[line][0] = -1;
        lineRanges[line][1] = -1;
    }

    private void beginRound(byte flagType, byte state)
    {
        // server must be set before setupCpu, setupPlayer and resetBoard, because all three read
        // it to place the figures and the ball.
        server = flagType;
        targetSide = -1;
        setupCpu();
        setupPlayer();
        resetBoard();
        gameState = state;
        setCpuAction((byte)5);
        setActionCode((byte)5);
    }

    private void drawPlayerAnim(Graphics graphics, int tick)
    {
        // 60-tick loop: idle, serve frames 2 to 6, idle, then the right, down, left and up walk
        // frames for ten ticks each, the same frame numbers stepStateMachine uses while moving.
        tick %= 60;
        if(tick < 10)
            playerFrame = (byte)(0 + screenFrame % 2);
        else
        if(tick < 15)
            playerFrame = (byte)(2 + screenFrame % 5);
        else
        if(tick < 20)
            playerFrame = (byte)(0 + screenFrame % 2);
        else
        if(tick < 30)
            playerFrame = (byte)(7 + screenFrame % 2);
        else
        if(tick < 40)
            playerFrame = (byte)(11 + screenFrame % 2);
        else
        if(tick < 50)
            playerFrame = (byte)(9 + screenFrame % 2);
        else
        if(tick < 60)
            playerFrame = (byte)(13 + screenFrame % 2);
        drawPlayerSprite(graphics, playerPosX / 100 - ui.getHalfWidth(playerFrame), playerPosY / 100 - 35);
    }



    private void drawOpponentAnim(Graphics graphics, int tick)
    {
        // Same 60-tick frame schedule as drawPlayerAnim, applied to cpuFrame.
        tick %= 60;
        if(tick < 10)
            cpuFrame = (byte)(0 + screenFrame % 2);
        else
        if(tick < 15)
            cpuFrame = (byte)(2 + screenFrame % 5);
        else
        if(tick < 20)
            cpuFrame = (byte)(0 + screenFrame % 2);
        else
        if(tick < 30)
            cpuFrame = (byte)(7 + screenFrame % 2);
        else
        if(tick < 40)
            cpuFrame = (byte)(11 + screenFrame % 2);
        else
        if(tick < 50)
            cpuFrame = (byte)(9 + screenFrame % 2);
        else
        if(tick < 60)
            cpuFrame = (byte)(13 + screenFrame % 2);
        drawOpponent(graphics, fixedToInt(cpuPosX) - ui.getSmallSize(cpuFrame), scaleDown(cpuPosY));
    }

    private void resetGame()
    {
        // Keeps both figures idle on screen 41 while the header shows.
        setActionCode((byte)5);
        setCpuAction((byte)5);
        setPlayerFrame(0 + screenFrame % 2);
        setCpuFrame(0 + screenFrame % 2);
    }

    private void advanceFrame() {
        // server 0 moves through clampPosition over the wide ranges. Any other value uses
        // adjustPosition's tighter ranges and the serve states.
        if (server == 0) {
            if (actionsLeft > 0) {
                actionsLeft--;
                clampPosition();
            } else {
                setActionCode((byte) 5);
                setPlayerFrame(0 + screenFrame % 2);
            }
            stepFlashCounter();
            runPhase();
        } else {
            if (actionsLeft > 0) {
                actionsLeft--;
                adjustPosition();
                resetBoard();
            } else {
                runServeState();
            }
            stepSwing();
            setCpuAction((byte) 5);
            setCpuFrame(0 + screenFrame % 2);
        }
        ballScreenY = scaleDown(ballPosY);
        ballScreenX = fixedToInt(ballPosX);
    }

    /**
     * Step cycle 5 → 8 → 9 → 10 → 11 → 12 → 5. Step 5 waits for screenFrame above 15, step 9 for
     * flightStep above 7, and the others advance every tick.
     */
    private void runPhase() {
        switch (cpuAction) {
            case 5:
                setCpuFrame(screenFrame % 2);
                if (screenFrame > 15) {
                    ballHeight = 2000;
                    setCpuAction((byte) 8);
                }
                break;
            case 8:
                introFlag = false;
                inRound = false;
                setCpuFrame(2);
                setCpuAction((byte) 9);
                break;
            case 9:
                setCpuFrame(3);
                if (flightStep > 7) {
                    setCpuAction((byte) 10);
                }
                break;
            case 10:
                autoFlag = true;
                setCpuFrame(4);
                setCpuAction((byte) 11);
                break;
            case 11:
                setCpuFrame(5);
                prepareCpuServe();
                setCpuAction((byte) 12);
                serveFlight = true;
                // In a match the serve switches to screen 43 through setScreen, so screenFrame and
                // the fields set on screen 42 are kept; in a drill it moves to flight state 4.
                if (currentScreen == 42) {
                    setScreen((byte) 43);
                } else {
                    gameState = 4;
                }
                checkServe();
                break;
            case 12:
                setCpuFrame(6);
                setCpuAction((byte) 5);
                break;
        }
    }

    private void stepFlashCounter() {
        if (cpuAction > 8 && cpuAction < 12) {
            if (flightStep > 15) {
                flightStep = 0;
            }
            // Toss height: step 5 gives angle 80, sine 984, 984/70 = 14, then |-1400 - 2000| =
            // 3400. At step 12 the angle 192 gives -207, the height 1800 is under 2000, and the
            // toss restarts; so the ball rises and falls over twelve steps.
            ballHeight = abs(-sinFromTable(flightStep * 16) / 70 * 100 - 2000);
            if (ballHeight < 2000) {
                ballHeight = 2000;
                flightStep = 0;
                setCpuAction((byte) 8);
            } else {
                flightStep++;
            }
        }
    }

    private void stepSwing() {
        if (actionCode > 8 && actionCode < 12) {
            if (hintFlag == 0) {
                if (flightStep > 15) {
                    flightStep = 0;
                }
                ballHeight = abs(-sinFromTable(flightStep * 16) / 70 * 100 - 2000);
                if (ballHeight < 2000) {
                    ballHeight = 2000;
                    flightStep = 0;
                    inRound = true;
                    setActionCode((byte) 8);
                } else {
                    flightStep++;
                    // At toss step 7 the power meter starts: hintFlag 1, both meters reset to 0,
                    // and the ball shown again.
                    if (flightStep == 7) {
                        rankPos = 0;
                        swingPosRight = 0;
                        swingUp = true;
                        swingRightUp = true;
                        hintFlag = 1;
                        setActionCode((byte) 9);
                        inRound = false;
                    }
                }
            } else if (hintFlag == 1) {
                // The power meter runs 0 → 20 → 0 in steps of 2. If it returns to 0 without a
                // confirm, hintFlag goes back to 0 and the toss repeats.
                if (rankPos == 0) {
                    swingUp = true;
                } else if (rankPos == 20) {
                    swingUp = false;
                }
                if (swingUp) {
                    rankPos += 2;
                } else {
                    rankPos -= 2;
                }
                if (rankPos == 0 && !swingUp) {
                    hintFlag = 0;
                }
            } else if (hintFlag == 2) {
                // The aim meter runs 0 → 20 → 0 in steps of 1, and likewise falls back to the toss
                // if no confirm arrives.
                if (swingPosRight == 0) {
                    swingRightUp = true;
                } else if (swingPosRight == 20) {
                    swingRightUp = false;
                }
                if (swingRightUp) {
                    swingPosRight++;
                } else {
                    swingPosRight--;
                }
                if (swingPosRight == 0 && !swingRightUp) {
                    hintFlag = 0;
                }
            }
        }
    }

    private void runServeState() {
        switch (actionCode) {
            case 5:
            case 8:
                ballHeight = 2000;
                setPlayerFrame(2);
                break;
            case 9:
                setPlayerFrame(3);
                break;
            case 10:
                autoFlag = true;
                setActionCode((byte) 11);
                setPlayerFrame(4);
                break;
            case 11:
                setPlayerFrame(5);
                // resourceLoader.handleKey(1) is called only for a full-power serve and only while
                // sound is on.
                if (soundOn && rankPos == 20) {
                    resourceLoader.handleKey(1);
                }
                preparePlayerServe();
                setActionCode((byte) 12);
                serveFlight = true;
                // training picks the follow-up state here. runPhase makes the same choice from
                // currentScreen.
                if (training) {
                    gameState = 4;
                } else {
                    setScreen((byte) 43);
                }
                checkServe();
                break;
            case 12:
            case 13:
                // Steps 12 and 13 hold the follow-through pose, then 14 returns to idle.
                resourceLoader.init();
                setPlayerFrame(6);
                actionCode++;
                break;
            case 14:
                setActionCode((byte) 5);
                break;
        }
    }

    private void adjustPosition() {
        if (actionCode == 0) {
            playerPosX -= stepSize;
            // Tighter bounds than clampPosition: 9200–12800 for playerServeSide 1, 4100–8300
            // otherwise.
            // Clamping here leaves actionsLeft untouched.
            if (playerServeSide == 1) {
                if (playerPosX < 9200) {
                    playerPosX = 9200;
                }
                if (playerPosX > 12800) {
                    playerPosX = 12800;
                }
            } else {
                if (playerPosX < 4100) {
                    playerPosX = 4100;
                }
                if (playerPosX > 8300) {
                    playerPosX = 8300;
                }
            }
            setPlayerFrame(9 + screenFrame % 2);
        } else if (actionCode == 1) {
            playerPosX += stepSize;
            if (playerServeSide == 1) {
                if (playerPosX < 9200) {
                    playerPosX = 9200;
                }
                if (playerPosX > 12800) {
                    playerPosX = 12800;
                }
            } else {
                if (playerPosX < 4100) {
                    playerPosX = 4100;
                }
                if (playerPosX > 8300) {
                    playerPosX = 8300;
                }
            }
            setPlayerFrame(7 + screenFrame % 2);
        }
    }

    private void clampPosition() {
        if (actionCode == 0) {
            playerPosX -= stepSize;
            setPlayerFrame(9 + screenFrame % 2);
        } else if (actionCode == 1) {
            playerPosX += stepSize;
            setPlayerFrame(7 + screenFrame % 2);
        } else if (actionCode == 5) {
            setPlayerFrame(0 + screenFrame % 2);
        }
        if (cpuServeSide == 1) {
            // The two ranges are 9200–17600 (cpuServeSide 1) and 1500–8300. Running into a bound
            // also ends the move by clearing actionsLeft and going idle.
            if (playerPosX < 9200) {
                playerPosX = 9200;
                actionsLeft = 0;
                setActionCode((byte) 5);
                setPlayerFrame(0 + screenFrame % 2);
            } else if (playerPosX > 17600) {
                playerPosX = 17600;
                actionsLeft = 0;
                setActionCode((byte) 5);
                setPlayerFrame(0 + screenFrame % 2);
            }
        } else if (playerPosX > 8300) {
            playerPosX = 8300;
            actionsLeft = 0;
            setActionCode((byte) 5);
            setPlayerFrame(0 + screenFrame % 2);
        } else if (playerPosX < 1500) {
            playerPosX = 1500;
            actionsLeft = 0;
            setActionCode((byte) 5);
            setPlayerFrame(0 + screenFrame % 2);
        }
    }

    private void drawScreen(Graphics graphics) {
        graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The three tally icons use their second half once the point is settled or the screen is
        // 42 or 46, and the first half during live play.
        int tallyFrame = !cpuDone && !ballDead && currentScreen != 42 && currentScreen != 46 ? 0 : 1;
        resourceLoader.drawClipped(graphics, tallyIcon, ui.padRight(50), ui.padBottom(18), tallyFrame * tallyIcon.getWidth() / 2, 0, tallyIcon.getWidth() / 2, tallyIcon.getHeight());
        resourceLoader.drawClipped(graphics, tallyIcon, ui.padRight(83), ui.padBottom(18), tallyFrame * tallyIcon.getWidth() / 2, 0, tallyIcon.getWidth() / 2, tallyIcon.getHeight());
        resourceLoader.drawClipped(graphics, tallyIcon, ui.padRight(116), ui.padBottom(18), tallyFrame * tallyIcon.getWidth() / 2, 0, tallyIcon.getWidth() / 2, tallyIcon.getHeight());
        drawOpponent(graphics, ui.padRight(fixedToInt(cpuPosX) - ui.getSmallSize(cpuFrame)), ui.padBottom(scaleDown(cpuPosY)));
        drawBall(graphics);
        drawPlayerSprite(graphics, ui.padRight(playerPosX / 100 - ui.getHalfWidth(playerFrame)), ui.padBottom(playerPosY / 100 - 35));
        if (server == 1 && actionCode == 9) {
            drawMaxMarker(graphics);
        }
        // messageFlag shows a fault label, entry 6 for a first fault and entry 8 for a second,
        // until frameCount reaches 15.
        if (messageFlag) {
            if (server == 0) {
                if (opponentFaults == 0) {
                    drawLabel(graphics, matchMessages[6], offsetX + centerX, ui.padBottom(102), true);
                } else if (opponentFaults == 1) {
                    drawLabel(graphics, matchMessages[8], offsetX + centerX, ui.padBottom(102), true);
                }
            } else if (playerFaults == 0) {
                drawLabel(graphics, matchMessages[6], offsetX + centerX, ui.padBottom(102), true);
            } else if (isSecondServe()) {
                drawLabel(graphics, matchMessages[8], offsetX + centerX, ui.padBottom(102), true);
            }
            if (frameCount == 15) {
                messageFlag = false;
            }
        } else if (hintFlag2) {
            engine.drawNumber(graphics, hintX, offsetX + centerX - 20, ui.padBottom(102) + 5 + (engine.getDigitHeight() - 10) / 2);
            graphics.setColor(16777215);
            graphics.drawString("m", offsetX + centerX - 20 + engine.getDigitWidth() * 4, ui.padBottom(102), Graphics.LEFT | Graphics.TOP);
            hintTimer++;
            if (hintTimer > 4) {
                hintFlag2 = false;
            }
        }
    }

    private void drawMaxMarker(Graphics graphics) {
        if (hintFlag > 0) {
            int markerWidth = backImage.getWidth();
            int markerHeight = backImage.getHeight();
            int fillWidth = barFill.getWidth();
            int fillHeight = barFill.getHeight();
            int tipWidth = barTip.getWidth();
            int tipHeight = barTip.getHeight();
            // The meter goes on the side of the player away from the court edge: right of the
            // player when playerPosX is below 8900, left of it otherwise.
            int markerX = ui.padRight(playerPosX < 8900 ? playerPosX / 100 + markerWidth * 2 : playerPosX / 100 - markerWidth * 2);
            int markerY = ui.padBottom(playerPosY / 100 - playerImage.getHeight());
            int tipX = markerX - (tipWidth - markerWidth) / 2;
            int tipY = markerY + (markerHeight - tipHeight) / 2;
            graphics.drawImage(backImage, markerX, markerY, Graphics.LEFT | Graphics.TOP);
            // The fill is clipped from its full height down as rankPos rises, so the bar shows how
            // much power is left to gain.
            resourceLoader.drawClipped(graphics, barFill, markerX + markerWidth / 3, markerY + markerHeight / 12, 0, 0, fillWidth, fillHeight - (markerHeight - fillHeight) / 2 - rankPos * fillHeight / 20);
            if (hintFlag > 1) {
                resourceLoader.drawClipped(graphics, barTip, tipX, tipY, 0, 0, tipWidth - tipWidth / 13, tipHeight);
                // The aim marker moves across eleven thirteenths of the tip bar as swingPosRight
                // goes from 0 to 20.
                resourceLoader.drawClipped(graphics, barTip, tipX + swingPosRight * (tipWidth * 11 / 13) / 20, tipY, tipWidth - tipWidth / 13, 0, tipWidth / 13, tipHeight);
            }
            if (rankPos == 20) {
                graphics.drawString("\u6700\u5927", markerX + 3, markerY - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    private void drawStatusText(Graphics graphics) {
        // screenFrame triggers: codes 2 and 3 allow a repaint at frame 4, code 6 moves to state 42
        // at frame 17, and other codes except 4 do so at frame 8.
        if (resultMessage == 2 || resultMessage == 3) {
            if (screenFrame == 4) {
                allowRepaint();
            }
        } else if (resultMessage == 6) {
            if (screenFrame == 17) {
                toggleServeSide();
                enterScreen((byte) 42);
            }
        } else if (resultMessage != 4 && screenFrame == 8) {
            toggleServeSide();
            enterScreen((byte) 42);
        }
        // Code 4 shows the scoreboard for frames 0–1 and matchMessages[5] for frames 2–11, then moves to
        // state 47.
        if (resultMessage == 4) {
            if (screenFrame < 2) {
                allowRepaint();
                drawScoreboard(graphics);
            } else if (screenFrame < 12) {
                drawLabel(graphics, matchMessages[5], offsetX + centerX, ui.padBottom(102), true);
            } else {
                enterScreen((byte) 47);
            }
        } else {
            int length;
            if (resultMessage != 2 && resultMessage != 3) {
                if (screenFrame == 2) {
                }
                // Outside a tie-break each side's count goes through getLevelOffset, so 2 shows
                // 30; a count of 4 shows a three-letter marker instead. In a tie-break the raw
                // counts are shown.
                length = 0;
                if (tieBreak) {
                    int next = writeDigits(engine.digitCount(playerPoints), playerPoints, length);
                    digitBuffer[next++] = 32;
                    digitBuffer[next++] = 45;
                    digitBuffer[next++] = 32;
                    length = writeDigits(engine.digitCount(opponentPoints), opponentPoints, next);
                } else {
                    if (playerPoints == 4) {
                        digitBuffer[length++] = 65;
                        digitBuffer[length++] = 68;
                        digitBuffer[length++] = 86;
                    } else {
                        length = writeDigits(engine.digitCount(getLevelOffset(playerPoints)), getLevelOffset(playerPoints), length);
                    }
                    digitBuffer[length++] = 32;
                    digitBuffer[length++] = 45;
                    digitBuffer[length++] = 32;
                    if (opponentPoints == 4) {
                        digitBuffer[length++] = 65;
                        digitBuffer[length++] = 68;
                        digitBuffer[length++] = 86;
                    } else {
                        length = writeDigits(engine.digitCount(getLevelOffset(opponentPoints)), getLevelOffset(opponentPoints), length);
                    }
                }
                // The string is centered by counting characters times the large digit width.
                int startX = offsetX + centerX - length * ui.getDigitWidth() / 2;
                for (int index = 0; index < length; ++index) {
                    ui.drawLargeChar(graphics, digitBuffer[index], startX + index * ui.getDigitWidth(), ui.padBottom(102));
                }
                return;
            }
            if (screenFrame < 2 || clearScreen) {
                clearScreen = false;
                allowRepaint();
                drawScoreboard(graphics);
            }
        }
    }

    // Writes the decimal digits of value into digitBuffer from pos on and returns the next free position.
    private int writeDigits(int digits, int value, int pos) {
        // digits is the highest place written: digits 1 with value 15 writes '1' then '5', and
        // digits 2 writes '0', '1', '5'.
        for (int place = 2; place >= 0; --place) {
            if (place <= digits) {
                digitBuffer[pos++] = (char) (48 + value / engine.powerOf10(place) % 10);
            }
        }
        return pos;
    }

    private void drawMessageTimer(Graphics graphics) {
        // Timeline: without a call, frameCount jumps to 99; otherwise frames 0 to 11 show the
        // call. Frames 102 to 111 then show the result label, and the screen moves to 46 at 111
        // for codes 11, 2 and 3, or at 102 for codes 4, 12, 13 and 14.
        if (callMessage == -1 && frameCount < 99) {
            frameCount = 99;
        } else if (frameCount >= 0 && frameCount < 12) {
            if (frameCount == 11) {
                frameCount = 99;
            }
            switch (callMessage) {
                case 6:
                case 9:
                case 10:
                    drawLabel(graphics, matchMessages[callMessage], offsetX + centerX, ui.padBottom(102), true);
            }
        }
        if (frameCount > 101 && frameCount < 112) {
            if (resultMessage != 4 && resultMessage != 12 && resultMessage != 13 && resultMessage != 14) {
                drawLabel(graphics, matchMessages[resultMessage], offsetX + centerX, ui.padBottom(102), true);
                if (frameCount == 111 && (resultMessage == 11 || resultMessage == 2 || resultMessage == 3)) {
                    enterScreen((byte) 46);
                }
            } else if (frameCount == 102) {
                enterScreen((byte) 46);
            }
        }
        frameCount++;
    }

    private void drawCenterText(Graphics graphics) {
        if (introFlag) {
            // introFlag is set when screen 42 is entered, and a key press on that screen clears
            // it.
            drawScoreBoard(graphics);
        }
        if (pointCall != -1) {
            if (screenFrame < 13) {
                // pointCall is -1 or an index into pointNames (0–2). The point label shows for
                // frames 0–12 and the win label for 13–22.
                drawLabel(graphics, pointNames[pointCall], offsetX + centerX, ui.padBottom(102), true);
            } else if (screenFrame < 23) {
                drawServeLabel(graphics);
            }
        } else if (tieBreak) {
            if (screenFrame < 13) {
                drawLabel(graphics, matchMessages[14], offsetX + centerX, ui.padBottom(102), true);
            } else if (screenFrame < 23) {
                drawServeLabel(graphics);
            }
        } else if (screenFrame < 10) {
            drawServeLabel(graphics);
        }
    }

    private void drawServeLabel(Graphics graphics) {
        if (isSecondServe()) {
            drawLabel(graphics, matchMessages[1], offsetX + centerX, ui.padBottom(102), true);
        } else {
            drawLabel(graphics, matchMessages[0], offsetX + centerX, ui.padBottom(102), true);
        }
    }

    private boolean isSecondServe() {
        // Any server other than 0 or 1 gives false.
        return server == 0 && opponentFaults == 1 || server == 1 && playerFaults == 1;
    }

    private void drawScoreBoard(Graphics graphics) {
        // digitSheet holds ten equal cells, 0 to 9; a score of 30 draws cell 3 then cell 0.
        int digitWidth = digitSheet.getWidth() / 10;
        int digitHeight = digitSheet.getHeight();
        int x = screenWidth + offsetX - digitWidth * 3 / 2 - dealerIcon.getWidth();
        int baseY = screenHeight + offsetY;
        int spare1 = 0;
        int spare2 = 0;
        // 8900 lies between 8300 and 9200, the edges of the two position ranges, so it tells which
        // range playerPosX is in. The scoreboard flips sides with it.
        if (playerPosX > 8900) {
            x = offsetX + 2;
        }
        resourceLoader.drawClipped(graphics, digitSheet, x, baseY - digitHeight * 2 - 2, digitWidth, 0, digitWidth, digitHeight);
        graphics.drawImage(dealerIcon, x + digitWidth, baseY - digitHeight * 2 - 1, Graphics.LEFT | Graphics.TOP);
        // A count of 4 or more outside a tie-break is shown as text instead of a score.
        if (!tieBreak) {
            if (playerPoints < 4) {
                int digitValue = getLevelOffset(playerPoints);
                resourceLoader.drawClipped(graphics, digitSheet, x, baseY - digitHeight, (digitValue / 10) * digitWidth, 0, digitWidth, digitHeight);
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth, baseY - digitHeight, (digitValue % 10) * digitWidth, 0, digitWidth, digitHeight);
            } else {
                graphics.drawString("占先", x, baseY - digitHeight, Graphics.LEFT | Graphics.TOP);
            }
            if (opponentPoints < 4) {
                int digitValue = getLevelOffset(opponentPoints);
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth * 3, baseY - digitHeight, (digitValue / 10) * digitWidth, 0, digitWidth, digitHeight);
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth * 4, baseY - digitHeight, (digitValue % 10) * digitWidth, 0, digitWidth, digitHeight);
            } else {
                graphics.drawString("占先", x + digitWidth * 3, baseY - digitHeight, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // Tie-break counts under 10 use one digit shifted 4 pixels right, and larger counts
            // use two cells.
            if (playerPoints < 10) {
                resourceLoader.drawClipped(graphics, digitSheet, x + 4, baseY - digitHeight, playerPoints * digitWidth, 0, digitWidth, digitHeight);
            } else {
                resourceLoader.drawClipped(graphics, digitSheet, x, baseY - digitHeight, (playerPoints / 10) * digitWidth, 0, digitWidth, digitHeight);
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth, baseY - digitHeight, (playerPoints % 10) * digitWidth, 0, digitWidth, digitHeight);
            }
            if (opponentPoints < 10) {
                resourceLoader.drawClipped(graphics, digitSheet, x + 4 + digitWidth * 3, baseY - digitHeight, opponentPoints * digitWidth, 0, digitWidth, digitHeight);
            } else {
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth * 3, baseY - digitHeight, (opponentPoints / 10) * digitWidth, 0, digitWidth, digitHeight);
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth * 4, baseY - digitHeight, (opponentPoints % 10) * digitWidth, 0, digitWidth, digitHeight);
            }
        }
        // Each special tally column has four slots; filled slots use the right half of tallyMark.
        // Both columns swap sides with the scoreboard based on playerPosX.
        int rowH = tallyMark.getHeight() + 1;
        int rowY = screenHeight + offsetY - rowH * 5 / 2;
        int plateY = rowY - 2;
        int col1X;
        int plateX;
        if (playerPosX > 8900) {
            col1X = offsetX + 4;
            plateX = col1X + 10;
        } else {
            col1X = screenWidth + offsetX - 12;
            plateX = col1X - 5 - playerPortrait.getWidth();
        }
        graphics.drawImage(playerPortrait, plateX, plateY, Graphics.LEFT | Graphics.BOTTOM);
        // Four slots: slots up to playerSpecialPoints use the right half of tallyMark, the rest the
        // left half. This column grows upward from rowY, while the opponentSpecialPoints column
        // grows downward from topY.
        for (int slot = 1; slot <= 4; ++slot) {
            if (slot > playerSpecialPoints) {
                resourceLoader.drawClipped(graphics, tallyMark, col1X, rowY - slot * rowH, 0, 0, tallyMark.getWidth() / 2, tallyMark.getHeight());
            } else {
                resourceLoader.drawClipped(graphics, tallyMark, col1X, rowY - slot * rowH, tallyMark.getWidth() / 2, 0, tallyMark.getWidth() / 2, tallyMark.getHeight());
            }
        }
        int topY = offsetY + rowH * 5 / 4;
        int dealerY = topY + 40 - 2;
        int col2X;
        int dealerX;
        if (playerPosX > 8900) {
            col2X = screenWidth + offsetX - 12;
            dealerX = col2X - 5 - coachPortrait.getWidth();
        } else {
            col2X = offsetX + 4;
            dealerX = col2X + 10;
        }
        graphics.drawImage(coachPortrait, dealerX, dealerY, Graphics.LEFT | Graphics.BOTTOM);
        for (int slot2 = 1; slot2 <= 4; ++slot2) {
            if (slot2 > opponentSpecialPoints) {
                resourceLoader.drawClipped(graphics, tallyMark, col2X, topY + slot2 * rowH, 0, 0, tallyMark.getWidth() / 2, tallyMark.getHeight());
            } else {
                resourceLoader.drawClipped(graphics, tallyMark, col2X, topY + slot2 * rowH, tallyMark.getWidth() / 2, 0, tallyMark.getWidth() / 2, tallyMark.getHeight());
            }
        }
    }

    private void drawHeader(Graphics graphics) {
        drawHeaderBar(graphics);
        drawMenuLabel(graphics);
        // Frames 0 to 14 show the round name, frames 15 to 29 the set and game format, and frame
        // 30 starts the first point on screen 42.
        if (screenFrame < 15) {
            drawLabel(graphics, roundNames[cursorIndex % 3], offsetX + centerX, offsetY + baselineY + 2, true);
        } else if (screenFrame == 30) {
            enterScreen((byte) 42);
        } else {
            drawLabel(graphics, LABEL_SET_GAME, offsetX + centerX, offsetY + baselineY + 2, true);
            ui.drawLargeChar(graphics, (char) (48 + setCount), offsetX + centerX - 4 * ui.getDigitWidth(), offsetY + baselineY + 2 + 2);
            ui.drawLargeChar(graphics, (char) (48 + gamesPerSet), offsetX + centerX, offsetY + baselineY + 2 + 2);
        }
    }

    void drawPlayerSprite(Graphics graphics, int x, int y) {
        if (tallyFlag) {
            // tallyFlag survives only while playerFrame is 5 or 6 and clears itself on any other
            // frame.
            if (playerFrame != 5 && playerFrame != 6) {
                tallyFlag = false;
            } else {
                graphics.drawImage(favoredIcon, x + 10, y + 10, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (iconFlag) {
            if (playerFrame != 16 && playerFrame != 17) {
                if (playerFrame != 19 && playerFrame != 20) {
                    iconFlag = false;
                } else {
                    // hpDotImage has 30×15 cells: the second is used for frames 19–20, the first for
                    // 16–17.
                    resourceLoader.drawClipped(graphics, hpDotImage, x - 5, y + 15, 30, 0, 30, 15);
                }
            } else {
                resourceLoader.drawClipped(graphics, hpDotImage, x - 5, y + 15, 0, 0, 30, 15);
            }
        }
        resourceLoader.drawClipped(graphics, playerImage, x, y, ui.getPosition(playerFrame), 0, ui.getGlyphWidth(playerFrame), playerImage.getHeight());
        // markFlag is set on every tick of the special move and drawn once here, on the racket
        // side given by pose 15 or the other.
        if (markFlag) {
            if (playerFrame == 15) {
                resourceLoader.drawClipped(graphics, pointerIcon, x + ui.getGlyphWidth(playerFrame), y + pointerIcon.getHeight() * 5 / 3, pointerIcon.getWidth() / 2, 0, pointerIcon.getWidth() / 2, pointerIcon.getHeight());
            } else {
                resourceLoader.drawClipped(graphics, pointerIcon, x - pointerIcon.getWidth() / 2, y + pointerIcon.getHeight() * 5 / 3, 0, 0, pointerIcon.getWidth() / 2, pointerIcon.getHeight());
            }
            markFlag = false;
        }
        // blinkFlag is set when the special move reaches the ball; the effect follows swing poses
        // 16 and 17 or 19 and 20 and clears at 17 or 20.
        if (blinkFlag) {
            switch (playerFrame) {
                case 16:
                    ui.drawVerticalButton(graphics, x, y, true, true);
                    break;
                case 17:
                    ui.drawVerticalButton(graphics, x, y, true, false);
                    blinkFlag = false;
                    break;
                case 19:
                    ui.drawVerticalButton(graphics, x, y, false, true);
                    break;
                case 20:
                    ui.drawVerticalButton(graphics, x, y, false, false);
                    blinkFlag = false;
            }
        }
    }

    void handleTick() {
        // isBusy(1) returns while the point is settled or the player hit last, so the player
        // cannot hit the same ball twice.
        if (isBusy((byte) 1)) {
            return;
        }
        if (actionCode != 60) {
            if (actionCode >= 8 && actionCode <= 42) {
                keyDirection--;
            }
        }
        // A press sets keyDirection to 4 and each pass through here takes one off, so one press
        // gives five ticks of hit checks; pressing down sets -1 and gives none.
        if (actionCode == 60 || keyDirection >= 0) {
            // 1 only when playerSpecialReady and hintShown are set and at least one rally hit has
            // happened.
            int bonusFlag = playerSpecialReady && hintShown ? (rallyHits > 0 ? 1 : 0) : 0;
            // Vertical gap to the ball's next position (current plus velocity). A hit is tried
            // only for 0 < gap < 1400 and ballHeight of 2500 or less.
            int gap = playerPosY - (ballPosY + ballVelY);
            // With the bonus armed and the press held past shotTicks, this tick switches to
            // action 60 instead of checking for a hit.
            if (bonusFlag != 0 && hintShown && actionCode != 60 && hitState == 0 && flightTicks > shotTicks) {
                setActionCode((byte) 60);
            } else if (ballHeight <= 2500 && gap > 0 && gap < 1400) {
                // Horizontal offset from the racket to the ball's next x, in the same ×100 units
                // as playerPosX. Up to 1400 is action 20. Up to 2400 is action 30 with advanceFlag
                // and a counted rally hit. Up to 3500 is action 30 with pendingFlag, with no rally
                // hit and hitState unchanged. Beyond that nothing happens. Example: playerPosX 6000
                // and next x 7800 give diff 1800, the second tier, with dirFlag 1.
                int diff = ballPosX + ballVelX - playerPosX;
                int dist = abs(diff);
                if (dist <= 1400) {
                    if (diff > 0) {
                        cpuChoice = 1;
                    } else {
                        cpuChoice = 0;
                    }
                    rallyHits++;
                    hitState = 1;
                    setActionCode((byte) 20);
                    if (bonusFlag != 0) {
                        restartRequested = true;
                        enterScreen((byte) 44);
                    }
                } else if (dist <= 2400) {
                    if (diff > 0) {
                        dirFlag = 1;
                    } else {
                        dirFlag = 0;
                    }
                    advanceFlag = true;
                    rallyHits++;
                    hitState = 1;
                    setActionCode((byte) 30);
                } else if (dist <= 3500) {
                    if (diff > 0) {
                        dirFlag = 1;
                    } else {
                        dirFlag = 0;
                    }
                    pendingFlag = true;
                    setActionCode((byte) 30);
                }
            }
            keyDirection--;
        }
    }

    private boolean isBusy(byte state) {
        // The byte names which side hit last: the CPU checks 0 and the player checks 1. A shotType
        // 4 ball blocks both.
        return cpuDone || ballDead || hitState == state || shotType == 4;
    }

    /** 按当前动作码推进一步：移动拍子、播放动画并切换到下一个动作码。 */
    private void stepStateMachine() {
        // Each call runs one step: 0 to 3 move the player, 5 is idle, 20 to 24 the near swing, 30
        // to 42 the reaching swing, 50 and 51 short side steps, and 60 the special move.
        switch (actionCode) {

        case 0:
            if (actionsLeft > 0) {
                actionsLeft--;
                playerPosX -= stepSize;
                if (playerPosX < 0) {
                    playerPosX = 0;
                }
                setPlayerFrame(9 + screenFrame % 2);
            } else {
                setActionCode((byte) 5);
            }

            handleTick();
            break;

        case 1:
            if (actionsLeft > 0) {
                actionsLeft--;
                playerPosX += stepSize;
                if (playerPosX > 17600) {
                    playerPosX = 17600;
                }
                setPlayerFrame(7 + screenFrame % 2);
            } else {
                setActionCode((byte) 5);
            }

            handleTick();
            break;

        case 2:
            if (actionsLeft > 0) {
                actionsLeft--;
                playerPosY -= stepSize;
                // playerPosY is kept within 11600..19800 fixed point, which is 116..198 px.
                if (playerPosY < 11600) {
                    playerPosY = 11600;
                }
                setPlayerFrame(13 + screenFrame % 2);
            } else {
                setActionCode((byte) 5);
            }

            handleTick();
            break;

        // Stepping back (code 3) does not call handleTick, so no hit check happens while the
        // player moves toward the baseline.
        case 3:
            if (actionsLeft > 0) {
                actionsLeft--;
                playerPosY += stepSize;
                if (playerPosY > 19800) {
                    playerPosY = 19800;
                }
                setPlayerFrame(11 + screenFrame % 2);
                break;
            }
            setActionCode((byte) 5);
            break;

        case 5:
            setPlayerFrame(0 + cpuChoice);
            handleTick();
            break;

        case 12:
        case 13:
            setPlayerFrame(6);
            actionCode++;
            break;

        case 14:
            setActionCode((byte) 5);
            break;

        case 20:
            // The near swing cancels any remaining movement and picks pose 18 or 15 by the ball's
            // side.
            actionsLeft = 0;

            if (cpuChoice == 1) {
                setPlayerFrame(18);
            } else if (cpuChoice == 0) {
                setPlayerFrame(15);
            }

            actionCode++;
            break;

        case 21:
            // Step 21 launches the player's shot: it sets autoFlag and clears cpuDone before
            // choosing the shot type.
            autoFlag = true;
            cpuDone = false;
            if (!training) {
                if (restartRequested) {
                    restartRequested = false;
                    shotType = 4;
                    playerSpecialReady = false;
                    trailShown = true;
                    playerSpecialPoints = 0;
                } else {
                    int roll = nextRandomOneToFifty();
                    // A larger playerTechOffset raises the outer threshold and lowers the two inner
                    // ones, making mode 3 more likely.
                    if (roll < 90 + playerTechOffset) {
                        if ((shotType == 6 || shotType == 5)
                                && roll > 30 - playerTechOffset) {
                            shotType = 3;
                            iconFlag = true;
                        } else if (playerPosY < 12200
                                && roll > 50 - playerTechOffset) {
                            shotType = 3;
                            iconFlag = true;
                        } else {
                            shotType = 2;
                        }
                    } else {
                        cpuDone = true;
                        shotType = 2;
                    }
                }
            }

            computePower();
            updateTarget();
            // Velocity is chosen so the ball covers the distance to the opponent's point in
            // exactly flightTicks ticks. The target is in pixels, so it is scaled by 100
            // first. For example, targetX 120 and ballPosX 9000 over 10 ticks gives 300 per
            // tick. flightTicks must be non-zero or the division throws.
            ballVelX = (targetX * 100 - ballPosX) / flightTicks;
            ballVelY = (targetY * 100 - ballPosY) / flightTicks;
            bounceCount = 0;
            flightStep = 3;
            shotTicks = 0;
            serveFlight = false;

            if (cpuChoice == 1) {
                setPlayerFrame(19);
            } else if (cpuChoice == 0) {
                setPlayerFrame(16);
            }

            actionCode++;
            break;

        case 22:
            if (cpuChoice == 1) {
                setPlayerFrame(20);
            } else if (cpuChoice == 0) {
                setPlayerFrame(17);
            }

            actionCode++;
            break;

        case 23:
            if (cpuChoice == 1) {
                setPlayerFrame(20);
            } else if (cpuChoice == 0) {
                setPlayerFrame(17);
            }

            actionCode++;
            break;

        case 24:
            setActionCode((byte) 5);
            break;

        case 30:
            if (dirFlag == 1) {
                setPlayerFrame(21);
                playerPosX += stepSize;
                if (playerPosX > 17600) {
                    playerPosX = 17600;
                }
            } else if (dirFlag == 0) {
                setPlayerFrame(24);
                playerPosX -= stepSize;
                if (playerPosX < 0) {
                    playerPosX = 0;
                }
            }

            actionCode++;
            break;

        case 31:
            actionsLeft = 0;
            // pendingFlag marks a reach that was too far (tier 3 in handleTick): the swing
            // animates but no velocity is set, so the ball flies on.
            if (!pendingFlag) {
                if (advanceFlag) {
                    advanceFlag = false;
                    int roll = nextRandomOneToFifty();
                    // In a drill the reach always gives a normal shotType 2; in a match a roll
                    // under 20 makes an error, a roll under 90 gives shotType 6 and the rest
                    // shotType 2.
                    if (training) {
                        shotType = 2;
                        bounceCount = 0;
                    } else if (roll < 15) {
                        cpuDone = true;
                        shotType = 1;
                    } else if (roll < 20) {
                        cpuDone = true;
                        shotType = 2;
                        bounceCount = 0;
                    } else if (roll < 90) {
                        shotType = 6;
                        bounceCount = 0;
                    } else {
                        shotType = 2;
                        bounceCount = 0;
                    }
                }

                computePower();
                updateTarget();
                ballVelX = (targetX * 100 - ballPosX) / flightTicks;
                ballVelY = (targetY * 100 - ballPosY) / flightTicks;
                serveFlight = false;
                bounceCount = 0;
                flightStep = 3;
            }

            if (dirFlag == 1) {
                setPlayerFrame(21);
                playerPosX += stepSize;
                if (playerPosX > 17600) {
                    playerPosX = 17600;
                }
            } else if (dirFlag == 0) {
                setPlayerFrame(24);
                playerPosX -= stepSize;
                if (playerPosX < 0) {
                    playerPosX = 0;
                }
            }

            actionCode++;
            break;

        case 32:
        case 33:
            if (dirFlag == 1) {
                setPlayerFrame(22);
                playerPosX += stepSize;
                if (playerPosX > 17600) {
                    playerPosX = 17600;
                }
            } else if (dirFlag == 0) {
                setPlayerFrame(25);
                playerPosX -= stepSize;
                if (playerPosX < 0) {
                    playerPosX = 0;
                }
            }

            actionCode++;
            break;

        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
            setPlayerFrame(23);
            // 只有前两帧还会带着拍子小步移动
            if (actionCode == 34 || actionCode == 35) {
                if (dirFlag == 1) {
                    playerPosX += smallStep;
                    if (playerPosX > 17600) {
                        playerPosX = 17600;
                    }
                } else if (dirFlag == 0) {
                    playerPosX -= smallStep;
                    if (playerPosX < 0) {
                        playerPosX = 0;
                    }
                }
            }
            actionCode++;
            break;

        case 40:
        case 41:
        case 42:
            setPlayerFrame(6);
            actionCode++;
            if (actionCode > 42) {
                setActionCode((byte) 5);
            }
            break;

        case 50:
            // The side step moves 100 per tick with its own pose, then hands over to the plain
            // move code given here.
            if (actionsLeft > 0) {
                actionsLeft--;
                playerPosX -= 100;
                setPlayerFrame(26);
            } else {
                setActionCode((byte) 1);
            }
            handleTick();
            break;

        case 51:
            if (actionsLeft > 0) {
                actionsLeft--;
                playerPosX += 100;
                setPlayerFrame(27);
            } else {
                setActionCode((byte) 0);
            }
            handleTick();
            break;

        case 60:
            if (!ballDead && !cpuDone) {
                if (shotTicks == flightTicks) {
                    blinkFlag = true;
                } else if (shotTicks < flightTicks) {
                    // Each tick closes the remaining gap divided by the ticks left, so the racket
                    // lands on the target exactly when shotTicks reaches flightTicks. For example,
                    // a gap of 3000 with 3 ticks left moves 1000.
                    playerPosX += (targetX * 100 - playerPosX)
                            / (flightTicks - shotTicks);
                    markFlag = true;
                    if (ballPosX > playerPosX) {
                        setPlayerFrame(18);
                    } else {
                        setPlayerFrame(15);
                    }
                } else if (ballPosY < playerPosY) {
                    playerPosX += (ballPosX - playerPosX) * ballVelY
                            / (playerPosY - ballPosY);
                    if (ballPosX > playerPosX) {
                        setPlayerFrame(7 + screenFrame % 2);
                    } else {
                        setPlayerFrame(9 + screenFrame % 2);
                    }
                }
            } else {
                setActionCode((byte) 5);
            }
            handleTick();
            break;

        default:
            break;
        }
    }

    void toggleServeSide() {
        // server picks which side toggles. Any value other than 0 or 1 leaves both unchanged.
        if (server == 0) {
            if (cpuServeSide == 1) {
                cpuServeSide = 0;
            } else {
                cpuServeSide = 1;
            }
        } else if (server == 1) {
            if (playerServeSide == 1) {
                playerServeSide = 0;
            } else {
                playerServeSide = 1;
            }
        }
    }

    int fixedToInt(int value) {
        // Integer division truncates toward zero, so -150 gives -1 and 199 gives 1; scaleDown does
        // the same.
        return value / 100;
    }

    int scaleDown(int value) {
        return value / 100;
    }

    public boolean readBoolean(byte[] bytes, int offset) {
        return bytes[offset] != 0;
    }

    /** 按大端序读取 4 字节整数。 */
    public int readInt(byte[] bytes, int offset) {
        // The masks keep sign extension out: a byte of -1 at offset + 3 adds 255, not -1. Bytes 0,
        // 0, 1, 44 read as 300.
        return (bytes[offset] << 24 & 0xFF000000) + (bytes[offset + 1] << 16 & 0xFF0000)
            + (bytes[offset + 2] << 8 & 0xFF00) + (bytes[offset + 3] & 0xFF);
    }

    public void writeBoolean(byte[] bytes, int offset, boolean flag) {
        bytes[offset] = flag ? (byte) 1 : 0;
    }

    /** 按大端序写入 4 字节整数。 */
    public void writeInt(byte[] bytes, int offset, int value) {
        // Matches readInt: 300 is written as 0, 0, 1, 44.
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }

    public void setFrameDelay(long delay) {
        engine.setFrameDelay(delay);
    }

    public void allowRepaint() {
        engine.allowRepaint();
    }

    public void tickEngine() {
        engine.tick();
    }

    int abs(int value) {
        return value < 0 ? -value : value;
    }

    void saveGame(byte state) {
        // saveState fills the buffer and marks the game as finished in progress; engine.saveGame
        // then stores it.
        saveState(state);
        engine.saveGame();
    }

    void saveSettings() {
        // Only bytes 1 to 10, the two options and the name, are written; byte 0 and the saved game
        // stay as they are.
        byte[] bytes = engine.getSaveData();
        writeBoolean(bytes, 1, musicOn);
        writeBoolean(bytes, 2, soundOn);

        for (int index = 0; index < nameBuffer.length; index++) {
            bytes[3 + index] = nameBuffer[index];
        }

        engine.saveGame();
    }

    /** 让镜头跟随球的位置，并限制在可滚动范围内。 */
    void applyCamera(Graphics graphics) {
        // The view follows the ball at a quarter of its pixel position. ballPosX 8000 gives 20;
        // ballPosY 12000 with maxCameraY 40 gives (120 + 10) / 4 = 32; both are then clamped to
        // the scroll range.
        offsetX = ballPosX / 100 / 4;
        offsetY = (ballPosY / 100 + maxCameraY / 4) / 4;

        if (offsetX < 0) {
            offsetX = 0;
        } else if (offsetX > maxCameraX) {
            offsetX = maxCameraX;
        }

        if (offsetY < 0) {
            offsetY = 0;
        } else if (offsetY > maxCameraY) {
            offsetY = maxCameraY;
        }

        cameraShiftX = -offsetX;
        cameraShiftY = -offsetY;
        // The translation adds to paint's translate, so everything drawn after this is in court
        // coordinates shifted by the camera.
        graphics.translate(cameraShiftX, cameraShiftY);
    }

    /**
     * 切换到指定页面：先绘制页面，再执行该页面进入时的初始化动作。
     */
    public void enterScreen(byte currentScreen) {
        this.currentScreen = currentScreen;
        hintIndex = 0;
        screenFrame = 0;
        // drawScreen runs before the setup below, so the setup code sees the images it loaded, and
        // chained enterScreen calls draw their own screens in turn.
        drawScreen(currentScreen);

        switch (this.currentScreen) {

        case 0:
            setFrameDelay(frameDelay);
            break;

        case 1:
            animStep = 0;
            setFrameDelay(frameDelay);
            break;

        case 2:
            setFrameDelay(frameDelay);
            break;

        case 3:
            cursorSlot = 0;
            currentIndex = 0;
            cursorIndex = 0;
            resetMatch();
            // Page 3 immediately continues into page 20. The setFrameDelay after this call then
            // runs a second time with the same delay.
            enterScreen((byte) 20);
            setFrameDelay(frameDelay);
            break;

        case 4:
            setupCpu();
            setupPlayer();
            resetBoard();
            // loadGameState overwrites currentScreen with the saved screen, so the checks below
            // resume the saved drill (48 or 49) or otherwise the match through screen 40. Without
            // a saved game it starts fresh through screen 3.
            loadGameState();
            if (!finished) {
                enterScreen((byte) 3);
            } else if (this.currentScreen == 48) {
                enterScreen((byte) 48);
            } else if (this.currentScreen == 49) {
                enterScreen((byte) 49);
            } else {
                enterScreen((byte) 40);
            }
            break;

        case 5:
            setFrameDelay(frameDelay);
            break;

        case 6:
            helpFirstLine = 0;
            helpLineHeight = fontHeight + 1;
            helpLineCount = (screenHeight - 25 - 8 - helpLineHeight) / helpLineHeight;
            updateHint();
            setFrameDelay(frameDelay);
            break;

        case 7:
            setFrameDelay(frameDelay);
            break;

        case 20:
            setFrameDelay(frameDelay);
            break;

        case 21:
            screenFrame = 0;
            // The chosen player's base ratings become the player's stats, and currentGroup records
            // the player's region as the starting point of the map animation.
            currentGroup = skillGroup[cursorSlot];
            playerSpeed = speedStats[cursorSlot];
            playerPower = powerStats[cursorSlot];
            playerTech = techStats[cursorSlot];
            setFrameDelay(frameDelay);
            break;

        case 26:
            setFrameDelay(frameDelay);
            break;

        case 27:
            currentGroup = skillGroup[cursorIndex];
            boxX = (screenWidth - ui.getScreenWidth()) / 2;
            boxY = (screenHeight - ui.getScreenHeight()) / 2;
            wrapText(defaultFont, regionIntros[cursorIndex / 3], screenWidth - 12);
            setFrameDelay(frameDelay);
            break;

        case 28:
            // setupRound sets the opponent's bonus ratings and the match size, resetMatch clears
            // the scores, and drawVersus places the two figures for paintVersus.
            setupRound();
            resetMatch();
            drawVersus();
            setFrameDelay(frameDelay);
            break;

        case 29:
            setFrameDelay(frameDelay);
            break;

        case 39:
            setFrameDelay(frameDelay);
            break;

        case 40:
            // Screen 40 loads the match images in drawScreen and then switches to the header
            // screen 41 at once.
            training = false;
            enterScreen((byte) 41);
            break;

        case 41:
            setupCpu();
            setupPlayer();
            resetBoard();
            inRound = true;
            hintFlag2 = false;
            setFrameDelay(frameDelay);
            break;

        case 42:
            // Entry to a point: clears every per-point message and flag, sets pointWinner 2 and
            // resultMessage -1 for updateFrame and resolveRally, computes the point call, and
            // places the figures and ball for the serve.
            allowRepaint();
            pendingFlag = false;
            resultFlag = false;
            hintFlag2 = false;
            messageFlag = false;
            introFlag = true;
            inRound = true;
            isKeyLocked = true;
            frameCount = 0;
            hintFlag = 0;
            pointWinner = 2;
            resultMessage = -1;
            callMessage = -1;
            decidePointCall();
            setCpuAction((byte) 5);
            setActionCode((byte) 5);
            initRandomTable();
            setupCpu();
            setupPlayer();
            resetBoard();
            // saveGame applies the state first and then writes the save, so the stored data
            // already reflects page 42.
            saveGame((byte) 42);
            System.gc();
            setFrameDelay(frameDelay);
            break;

        case 43:
            setFrameDelay(frameDelay);
            break;

        case 44:
            dirty = true;
            setFrameDelay(frameDelay);
            break;

        case 45:
            setFrameDelay(frameDelay);
            break;

        case 46:
            setFrameDelay(frameDelay);
            break;

        case 47:
            // Between games, the server and court side swap and the background is redrawn before
            // the next point starts.
            toggleSide();
            drawBackground(true, courtMirrored);
            enterScreen((byte) 42);
            break;

        case 48:
            gameState = 0;
            training = true;
            // The drill uses the opponent's base ratings, without the round bonus that setupRound
            // adds.
            cpuSpeed = speedStats[currentIndex];
            cpuPower = powerStats[currentIndex];
            cpuTech = techStats[currentIndex];
            startRound();
            showRingHint();
            setFrameDelay(frameDelay);
            break;

        case 49:
            gameState = 0;
            training = true;
            startRound();
            showBottleHint();
            setFrameDelay(frameDelay);
            break;

        case 52:
            resetMatch();
            finished = false;
            menuSelection = 0;
            setFrameDelay(frameDelay);
            break;

        case 53:
            undoLastGame();
            // The record stores screen 41 and finished as 1; on continue, screen 4 finds neither
            // 48 nor 49 and restarts the match through screen 40.
            saveGame((byte) 41);
            finished = false;
            menuSelection = 0;
            setFrameDelay(frameDelay);
            break;

        default:
            break;
        }
    }

    /**
     * 根据双方的比分和各局胜负决定 {@link #pointCall}：-1 不作判断，0 为默认，1/2 由 {@link #setPointCall(int)} 给出。
     */
    private void decidePointCall() {
        // -1 means no call. It stays -1 when neither side's point condition below matches.
        pointCall = -1;
        int wins = 0;
        int losses = 0;

        // Finished sets are counted only once setIndex is near the last game. A tied set counts
        // toward losses, not wins.
        if (setIndex + 1 >= setCount - 1) {
            for (int index = 0; index < setIndex; index++) {
                if (playerSetScores[index] > opponentSetScores[index]) {
                    wins++;
                } else {
                    losses++;
                }
            }
        }

        if (tieBreak) {
            // In a tie-break, a call is made only if the two point counts differ.
            if (abs(opponentPoints - playerPoints) > 0) {
                if (opponentPoints > 5) {
                    setPointCall(losses);
                } else if (playerPoints > 5) {
                    setPointCall(wins);
                }
            }
        } else if (opponentPoints > 2 && opponentPoints > playerPoints) {
            pointCall = 0;
            if (isNearEnd() && isOpponentAhead()) {
                setPointCall(losses);
            }
        } else if (playerPoints > 2 && playerPoints > opponentPoints) {
            pointCall = 0;
            if (isNearEnd() && isPlayerAhead()) {
                setPointCall(wins);
            }
        }
    }

    private void setPointCall(int count) {
        // setCount / 2 truncates, so with setCount 5 a count of 2 is already enough for call
        // 2.
        if (count >= setCount / 2) {
            // Only set counts of 1 and 3 come from setupRound: with 3, one set already won makes
            // call 2, and with 1, any count does.
            pointCall = 2;
        } else {
            pointCall = 1;
        }
    }

    private boolean isPlayerAhead() {
        // setIndex indexes arrays of length sideTwo + 1, so it must stay within 0..2.
        return playerSetScores[setIndex] > opponentSetScores[setIndex]
                && playerSetScores[setIndex] > gamesPerSet - 2;
    }

    private boolean isOpponentAhead() {
        return opponentSetScores[setIndex] > playerSetScores[setIndex]
                && opponentSetScores[setIndex] > gamesPerSet - 2;
    }

    private boolean isNearEnd() {
        // For example, gamesPerSet 11 makes this true from gamesInSet 10 up.
        return gamesInSet > gamesPerSet - 2;
    }

    private void startRound() {
        // Both figures go idle on their first frames, the state every drill point starts from.
        setCpuAction((byte) 5);
        setCpuFrame(0);
        setActionCode((byte) 5);
        setPlayerFrame(0);
    }

    /**
     * 把任意角度折算到 0..90 度后查表，第三、四象限取负值。
     */
    public int sinFromTable(int angle) {
        int quadrant = 0;
        int negate = 0;

        // The angle is folded into 0..90 before indexing, so sineTable needs entries 0 through 90.
        // For example, 200 becomes 20 negated, and 300 becomes 60 negated. 360 falls into the last
        // branch and reads index 0.
        while (angle < 0) {
            angle += 360;
        }

        if (angle > 360) {
            angle %= 360;
        }

        // 90 reads the last entry, 1000, and 180 folds to 0.
        if (angle >= 91) {
            if (angle < 181) {
                angle = 180 - angle;
            } else if (angle < 271) {
                negate = (negate == 0) ? 1 : 0;
                angle -= 180;
            } else {
                negate = (negate == 0) ? 1 : 0;
                angle = 360 - angle;
            }
        }

        int value = sineTable[angle];
        if (negate != 0) {
            value = -value;
        }

        return value;
    }

    void toggleMusic() {
        musicOn = !musicOn;
        // The loader is resumed or paused to match the new setting at once; showNotify also
        // applies the saved setting.
        if (musicOn) {
            resourceLoader.resume();
        } else {
            resourceLoader.pause();
        }
    }

    void toggleSound() {
        soundOn = !soundOn;
    }

    void drawScoreboard(Graphics graphics) {
        Image scoreboard = null;
        try {
            // The sprite is loaded on every call and dropped afterwards; a failed load draws
            // nothing.
            scoreboard = resourceLoader.loadSprite("/scoreboard");
            int x = offsetX + centerX - scoreboard.getWidth() / 2;
            int y = offsetY + baselineY - scoreboard.getHeight() / 2;
            graphics.drawImage(scoreboard, x, y, 20);
            ui.drawScoreTable(graphics, x, y, LABEL_COM, nameBuffer, opponentSetScores, playerSetScores, gamesPerSet);
        } catch (IOException ex) {
        }
        scoreboard = null;
    }

    public void drawBackground(boolean showJudges, boolean mirrored) {
        Image tile = null;
        Image backLine0 = null;
        Image backLine1 = null;
        Image backLine2 = null;
        Image backTile = null;
        Image judgeRef = null;
        Image judge2Ref = null;
        try {
            tile = resourceLoader.loadSprite("/tile" + courseGroup[currentIndex]);
            backLine0 = resourceLoader.loadSprite("/back_line0");
            backLine1 = resourceLoader.loadSprite("/back_line1");
            backLine2 = resourceLoader.loadSprite("/back_line2");
            backTile = resourceLoader.loadSprite("/back" + courseGroup[currentIndex]);
            judgeRef = resourceLoader.loadImage("/judge_ref");
            judge2Ref = resourceLoader.loadImage("/judge2_ref");
            // The surface tile repeats on a 48-pixel grid over the full ui screen, and the back
            // tiles then repeat along the top.
            for (int x = 0; x < ui.getScreenWidth(); x += 48) {
                for (int y = 0; y < ui.getScreenHeight(); y += 48) {
                    graphics.drawImage(tile, x, y, 20);
                }
            }

            graphics.drawImage(backLine0, ui.getCursorX(), ui.getCursorOffset(), 20);
            graphics.drawImage(backLine1, ui.getCursorX() + backLine0.getWidth(), ui.getCursorOffset(), 20);
            graphics.drawImage(backLine2, ui.getCursorX() + backLine0.getWidth() + backLine1.getWidth(), ui.getCursorOffset(), 20);

            for (int x = 0; x < ui.getScreenWidth(); x += backTile.getWidth()) {
                graphics.drawImage(backTile, x, 0, 20);
            }

            if (showJudges) {
                // Judges use half of each image; mirrored swaps which image stands on the left so
                // they follow the court side.
                if (mirrored) {
                    resourceLoader.drawClipped(graphics, judge2Ref, ui.getCursorX() - judge2Ref.getWidth() / 2, ui.padBottom(114) - judge2Ref.getHeight(), 0, 0, judge2Ref.getWidth() / 2, judge2Ref.getHeight());
                    resourceLoader.drawClipped(graphics, judgeRef, ui.getCursorX() + backLine0.getWidth() + backLine1.getWidth() + backLine2.getWidth(), ui.padBottom(114) - judgeRef.getHeight(), judgeRef.getWidth() / 2, 0, judgeRef.getWidth() / 2, judgeRef.getHeight());
                } else {
                    resourceLoader.drawClipped(graphics, judgeRef, ui.getCursorX() - judgeRef.getWidth() / 2, ui.padBottom(114) - judgeRef.getHeight(), 0, 0, judgeRef.getWidth() / 2, judgeRef.getHeight());
                    resourceLoader.drawClipped(graphics, judge2Ref, ui.getCursorX() + backLine0.getWidth() + backLine1.getWidth() + backLine2.getWidth(), ui.padBottom(114) - judge2Ref.getHeight(), judge2Ref.getWidth() / 2, 0, judge2Ref.getWidth() / 2, judge2Ref.getHeight());
                }
            }
        } catch (IOException ex) {
        }

        tile = null;
        backLine0 = null;
        backLine1 = null;
        backLine2 = null;
        backTile = null;
        judgeRef = null;
        judge2Ref = null;
    }

    public void drawPlayerInfo() {
        boxX = (screenWidth - ui.getPanelWidth()) / 2;
        boxY = 25 + (screenHeight - ui.getFieldHeight()) / 2;
        ui.drawMenuFrame(graphics, true, false, false, screenWidth, screenHeight);
        graphics.drawString("\u9009\u624b\u4fe1\u606f", 1, 1, 20);
        drawPopupPanel(graphics, boxX, boxY, ui.getPanelWidth(), ui.getFieldHeight() - 25);

        int nextY = drawFlag(graphics, boxX + 7, boxY + 6, playerFlags[cursorSlot]) + 1;
        int labelX = ui.getSlotWidth() + 4;
        int labelGapY = ui.getSlotWidth() / 4;
        int rowStep = ui.getSlotWidth() + 6;
        int barStep = ui.getRowHeight() * 2;

        // Positions are set so drawPlayerAnim, called by paintPlayerInfo, draws the figure inside
        // the frame at 100 times the pixel position.
        playerPosX = (boxX + 7 + ui.getSlotWidth() / 2) * 100;
        playerPosY = (boxY + 6 + nextY + 35) * 100;

        drawFrame(graphics, boxX + 7, boxY + 6 + nextY, ui.getSlotWidth(), ui.getSlotWidth());
        ui.drawSmallText(graphics, playerNames[cursorSlot], false, boxX + 7 + labelX, boxY + 6 + nextY + 1, 0, false);
        graphics.setColor(16777215);
        graphics.drawString("\u5e74\u9f84", boxX + 7 + labelX, boxY + 6 + nextY + 1 + labelGapY, 20);
        graphics.drawString(ageValues[cursorSlot] + "", boxX + 7 + labelX + 2 * fontHeight, boxY + 6 + nextY + 1 + labelGapY, 20);

        graphics.drawString("\u901f\u5ea6", boxX + 7, boxY + 6 + nextY + rowStep, 20);
        engine.drawNumber(graphics, speedStats[cursorSlot], boxX + 7 + labelX, boxY + 6 + nextY + rowStep);
        graphics.drawString("\u529b\u91cf", boxX + 7, boxY + 6 + nextY + rowStep + barStep + 2, 20);
        engine.drawNumber(graphics, powerStats[cursorSlot], boxX + 7 + labelX, boxY + 6 + nextY + rowStep + barStep + 2);
        graphics.drawString("\u6280\u672f", boxX + 7, boxY + 6 + nextY + rowStep + barStep * 2 + 4, 20);
        engine.drawNumber(graphics, techStats[cursorSlot], boxX + 7 + labelX, boxY + 6 + nextY + rowStep + barStep * 2 + 4);
        graphics.setColor(0);

        drawProgressBar(boxX + 7 + 2 * fontHeight, boxY + 6 + nextY + rowStep + ui.getRowHeight() + 1, 0, speedStats[cursorSlot]);
        drawProgressBar(boxX + 7 + 2 * fontHeight, boxY + 6 + nextY + rowStep + barStep + ui.getRowHeight() + 1 + 2, 1, powerStats[cursorSlot]);
        drawProgressBar(boxX + 7 + 2 * fontHeight, boxY + 6 + nextY + rowStep + barStep * 2 + ui.getRowHeight() + 1 + 4, 2, techStats[cursorSlot]);
        graphics.setColor(16777215);
        drawBackButton(graphics);
    }

    public void showPlayerSelect() {
        boxX = (screenWidth - 90) / 2;
        boxY = (screenHeight - 120) / 2;
        if (boxY < 26) boxY = 26;
        
        ui.drawMenuFrame(graphics, true, false, false, screenWidth, screenHeight);
        
        graphics.drawString("选择选手", 1, 1, 20);
        drawBackButton(graphics);
        graphics.setColor(0xffffff);
        graphics.fillRect(boxX - 2, boxY - 2, 92, 121);
        
        try {
            int[] colors = {0xff9255, 0x9292ab, 0x009255, 0x4992ff};
            // Twelve 28-pixel cells on a 29-pixel pitch, three per row, colored by region; a
            // failed portrait load stops the remaining cells.
            for (int i = 0; i < 12; i++) {
                graphics.setColor(colors[i / 3]);
                graphics.fillRect(boxX + (i % 3) * 29 + 1, boxY + (i / 3) * 29 + 1, 28, 28);
                Image playerImg = resourceLoader.loadImage((i < 10 ? "/m0" : "/m") + i);
                graphics.drawImage(playerImg, boxX + (i % 3) * 29 + 1, boxY + (i / 3) * 29 + 1, Graphics.TOP | Graphics.LEFT);
            }
        } catch (IOException e) {}
    }

    private void drawBackButton(Graphics g) {
        // Uses the canvas width and stored height rather than the visible size, with anchor
        // TEXT_ANCHOR.
        g.drawString(LABEL_BACK, canvasWidth, backY, TEXT_ANCHOR);
    }

    public void drawFrame(Graphics g, int x, int y, int w, int h) {
        // The dark shadow is drawn 2 pixels beyond the right and bottom edges, outside the w by h
        // area.
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0x48b6ff);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(0x2491ff);
        g.drawLine(x + 2, y + 2, w + x - 3, y + 2);
        g.drawLine(x + 2, y + 2, x + 2, h + y - 3);
        g.setColor(0);
        g.fillRect(x + 1, y + h, w + 1, 2);
        g.fillRect(x + w, y + 1, 2, h + 1);
    }

    public void drawPopupPanel(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        // The clip is saved and restored so the tiled fill cannot change what callers draw next.
        int[] clip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        g.setClip(x + 2, y + 2, w - 4, h - 4);
        try {
            Image popupImg = resourceLoader.loadImage("/popup_tile");
            int tw = popupImg.getWidth();
            int th = popupImg.getHeight();
            for (int tx = 0; tx < w - 4; tx += tw) {
                for (int ty = 0; ty < h - 4; ty += th) {
                    g.drawImage(popupImg, x + tx + 2, y + ty + 2, 20);
                }
            }
        } catch (IOException e) {}
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    public void drawImageAt(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    void drawLabel(Graphics g, String text, int x, int y, boolean center) {
        g.setColor(0xffffff);
        g.drawString(text, x, y, center ? (Graphics.HCENTER | Graphics.TOP) : (Graphics.TOP | Graphics.LEFT));
    }

    private void drawProgressBar(int x, int y, int index, int percent) {
        // cupImage is a sheet of three bars, one per stat row; the background rectangle uses the
        // caller's current color.
        graphics.fillRect(x, y, cupImage.getWidth() + 2, cupImage.getHeight() / 3 + 2);
        resourceLoader.drawClipped(graphics, cupImage, x + 1, y + 1, 0, index * cupImage.getHeight() / 3, cupImage.getWidth(), cupImage.getHeight() / 3);
        fillProgress(graphics, x, y, percent);
    }

    private void fillProgress(Graphics g, int x, int y, int percent) {
        // Covers the bar from the percent mark to the end in the current color: width 50 and
        // percent 60 cover from 30 pixels in for 20.
        g.fillRect(x + 1 + percent * cupImage.getWidth() / 100, y + 1, cupImage.getWidth() - percent * cupImage.getWidth() / 100, cupImage.getHeight() / 3);
    }

    private int drawFlag(Graphics g, int x, int y, byte teamIndex) {
        Image flagImg = null;
        int h = 0;
        try {
            flagImg = resourceLoader.loadImage("/flags");
            h = flagImg.getHeight();
            // The flags sheet holds ten equal cells; playerFlags values 0 to 9 select them, and a
            // failed load returns 0.
            resourceLoader.drawClipped(g, flagImg, x, y, teamIndex * flagImg.getWidth() / 10, 0, flagImg.getWidth() / 10, h);
        } catch (IOException e) {}
        return h;
    }

    public void drawArrow(Graphics g, int x, int y, byte direction) {
        // The arrow sheet has 7-pixel cells in DIR_LEFT, DIR_RIGHT, DIR_DOWN, DIR_UP order.
        resourceLoader.drawClipped(g, arrowImage, x, y, 7 * direction, 0, 7, 7);
    }

    public void drawArrowLabel(Graphics g, int x, int y, byte direction, String text) {
        switch (direction) {
            case DIR_LEFT:
                resourceLoader.drawClipped(g, arrowImage, x, y, 7 * direction, 0, 7, 7);
                g.drawString(text, x + 2 + 7, y - (fontHeight - 7) / 2, 20);
                break;
            case DIR_RIGHT:
                resourceLoader.drawClipped(g, arrowImage, x, y, 7 * direction, 0, 7, 7);
                // Text is placed to the left of the arrow, its width estimated as length times
                // ui.getSmallCharSize().
                g.drawString(text, x - text.length() * ui.getSmallCharSize() - 2, y - (ui.getFontHalfHeight() - 7) / 2, 20);
                break;
            default:
                return;
        }
    }

    public void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void setRepeatKey(boolean repeatKey) { 
        this.repeatKey = repeatKey;
    }

    // ------------------------------------------
    // 游戏渲染主循环
    // ------------------------------------------
    protected void paint(Graphics graphics) {
        // Every screen draws relative to the centered visible area; the play screens then add
        // applyCamera's shift.
        graphics.translate(translateX, translateY);
        switch (currentScreen) {
            case 0: paintBlank(graphics); break;
            case 1: paintMainMenu(graphics); break;
            case 2: paintMenuChoice(graphics); break;
            case 5: paintDifficulty(graphics); break;
            case 6: paintHelp(graphics); break;
            case 7: paintAbout(graphics); break;
            case 8: paintLoading(graphics); break;
            case 20: paintPlayerSelect(graphics); break;
            case 21: paintPlayerInfo(graphics); break;
            case 26: paintMap(graphics); break;
            case 27: paintRegionIntro(graphics); break;
            case 28: paintVersus(graphics); break;
            case 29: paintStatPoints(graphics); break;
            case 39:
                if (clearScreen) {
                    clearScreen = false;
                    paintPausedScreen(graphics);
                }
                paintPause(graphics);
                break;
            case 41:
                // Screens 41 to 49 step game logic inside paint, before drawing, so the game runs
                // at the repaint rate set by setFrameDelay.
                applyCamera(graphics); resetGame(); drawScreen(graphics); drawHeader(graphics); break;
            case 42:
                applyCamera(graphics); advanceFrame(); drawScreen(graphics); if (isKeyLocked) drawCenterText(graphics); break;
            case 43:
                applyCamera(graphics); paintGame(graphics); break;
            case 44:
                applyCamera(graphics); drawAnimFrame(graphics); break;
            case 45:
                applyCamera(graphics); drawScreen(graphics); drawMessageTimer(graphics); break;
            case 46:
                applyCamera(graphics); drawScreen(graphics); drawStatusText(graphics); break;
            case 48:
                applyCamera(graphics); updateRingTraining(); paintRingTraining(graphics); break;
            case 49:
                applyCamera(graphics); updateBottleTraining(); paintBottleTraining(graphics); break;
            case 52:
                applyCamera(graphics); graphics.drawImage(background, 0, 0, 20); break;
            case 53:
                applyCamera(graphics); paintEnd(graphics); break;
        }
        // screenFrame is the shared frame counter behind every blink, scroll and wipe. It advances
        // once per paint, whatever screen is shown.
        screenFrame++;
    }

    protected void paintPausedScreen(Graphics graphics) {
        switch (activeState) {
            case 0: paintBlank(graphics); break;
            case 1: paintMainMenu(graphics); break;
            case 2: paintMenuChoice(graphics); break;
            case 5: paintDifficulty(graphics); break;
            case 6: paintHelp(graphics); break;
            case 7: paintAbout(graphics); break;
            case 8: paintLoading(graphics); break;
            case 20: paintPlayerSelect(graphics); break;
            case 21: paintPlayerInfo(graphics); break;
            case 26: paintMap(graphics); break;
            case 27: paintRegionIntro(graphics); break;
            case 28: paintVersus(graphics); break;
            case 29: paintStatPoints(graphics); break;
            case 39: paintPause(graphics); break;
            case 41:
                applyCamera(graphics); drawScreen(graphics); drawHeader(graphics); break;
            case 42:
                applyCamera(graphics); drawScreen(graphics); if (isKeyLocked) drawCenterText(graphics); break;
            case 43:
                applyCamera(graphics); drawScreen(graphics); break;
            case 44:
                applyCamera(graphics); drawAnimFrame(graphics); break;
            case 45:
                applyCamera(graphics); drawScreen(graphics); drawMessageTimer(graphics); break;
            case 46:
                applyCamera(graphics); drawScreen(graphics); drawStatusText(graphics); break;
            // Unlike paint, none of these cases call resetGame, advanceFrame, updateRingTraining
            // or updateBottleTraining. Redrawing the screen under an overlay therefore never steps
            // game logic a second time.
            case 48:
                applyCamera(graphics); paintRingTraining(graphics); break;
            case 49:
                applyCamera(graphics); paintBottleTraining(graphics); break;
            case 52:
                applyCamera(graphics); graphics.drawImage(background, 0, 0, 20); break;
            case 53:
                applyCamera(graphics); paintEnd(graphics); break;
        }
        // Moves the translation by the camera offset again, leaving the graphics for paintPause.
        graphics.translate(offsetX, offsetY);
    }

    // ------------------------------------------
    // UI 场景绘制
    // ------------------------------------------
    private void paintPlayerInfo(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        drawPlayerAnim(g, screenFrame);
    }

    private void paintPlayerSelect(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        // Cell position from the slot: slot 4 gives 116 % 87 = 29 (column 1) and 116 / 87 = 1 (row
        // 1).
        int selX = boxX + (cursorSlot * 29) % 87;
        int selY = boxY + (cursorSlot * 29) / 87 * 29;
        g.setColor(0);
        g.drawRect(selX, selY, 29, 29);
        g.drawRect(selX + 1, selY + 1, 27, 27);
        g.setColor(0xff0000);
        g.drawRect(selX + 2, selY + 2, 25, 25);
        g.setColor(0);
        g.drawRect(selX + 3, selY + 3, 23, 23);
        g.drawRect(selX + 4, selY + 4, 21, 21);
        g.setColor(0xffffff);
        // The region name sits beside the cursor: right of the first column, below the middle
        // column (above it on the last row) and left of the last column.
        if (cursorSlot % 3 == 0) {
            g.drawString(regionNames[cursorSlot / 3], selX + 30, selY, 20);
        } else if (cursorSlot % 3 == 1) {
            if (cursorSlot / 3 == 3) {
                g.drawString(regionNames[cursorSlot / 3], selX + 15, selY - 8, 20);
            } else {
                g.drawString(regionNames[cursorSlot / 3], selX + 15, selY + 30, 20);
            }
        } else {
            g.drawString(regionNames[cursorSlot / 3], selX - regionNames[cursorSlot / 3].length() * 7 - 1, selY, 20);
        }
    }

    private void paintAbout(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        g.setColor(0xffffff);
        g.drawString("示例工作室", 6, 35, 20);
        g.drawString("客服:8000000000", 6, 40 + fontHeight, 20);
        g.drawString("e_mail:", 6, 40 + fontHeight * 2, 20);
        g.drawString("help@studio.example", 6, 40 + fontHeight * 3, 20);
        g.drawString("www.studio.example", 6, 40 + fontHeight * 4, 20);
        drawBackButton(g);
    }

    private void paintHelp(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        g.setColor(0xffffff);
        // Page 0 draws the key panel, and pages 1 and 2 draw the wrapped text from helpFirstLine.
        switch (hintIndex) {
            case 0:
                drawBoardPanel(g, 6, ui.getMenuTop());
                g.drawString("-按键控制-", 6, 1, 20);
                break;
            case 1:
                g.drawString(HELP_RULES_TITLE, 6, 1, 20);
                drawTextLines(g, defaultFont, OVERVIEW_TEXT, 6, ui.getMenuTop() + helpLineHeight, helpLineCount, helpFirstLine);
                break;
            case 2:
                g.drawString(HELP_TOURNAMENT_TITLE, 6, 1, 20);
                drawTextLines(g, defaultFont, TOURNAMENT_TEXT, 6, ui.getMenuTop() + helpLineHeight - 6, helpLineCount, helpFirstLine);
                g.drawString("0键返回", canvasWidth, backY, TEXT_ANCHOR);
                break;
        }
        if (hintIndex > 0) {
            drawArrow(g, 1, screenHeight - 8, DIR_LEFT);
        }
        if (hintIndex < 2) {
            drawArrow(g, screenWidth - 8, screenHeight - 8, DIR_RIGHT);
        }
    }

    private void paintDifficulty(Graphics g) {
        // Forcing hintIndex to 2 keeps the arrows on the frame-delay row, the one
        // handleSettingsKey changes.
        hintIndex = 2;
        int temp = screenFrame - 1;
        int startX = (screenWidth - ui.getBoxWidth()) / 2;
        int startY = (screenHeight - ui.getBarWidth()) / 2;
        int rowH = ui.getBarWidth() / 3;
        
        ui.drawDifficultyLabel(graphics, null, startX, startY);
        
        g.drawImage(background, 0, 0, 20);
        g.setColor(0xffffff);
        
        if (frameDelay == 20L) {
            g.drawString("地狱级", startX + ui.getTextOffset(), startY + rowH * 2 - 6 - 20, 20);
        } else if (frameDelay == 30L) {
            g.drawString("恶梦级", startX + ui.getTextOffset(), startY + rowH * 2 - 6 - 20, 20);
        } else if (frameDelay == 40L) {
            g.drawString("正常级", startX + ui.getTextOffset(), startY + rowH * 2 - 6 - 20, 20);
        }
        
        // The arrows blink, two frames on and two off, from the frame counter.
        if ((temp / 2) % 2 == 0) {
            drawArrow(g, startX + ui.getIconOffset(), startY + ui.getColumnStep(hintIndex) - 20, DIR_LEFT);
            drawArrow(g, startX + ui.getIconOffset() + 3 * ui.getItemHeight() / 2 + 6, startY + ui.getColumnStep(hintIndex) - 20, DIR_RIGHT);
        }
        
        drawBackButton(g);
    }

    private void paintMenuChoice(Graphics g) {
        dispatchMenuAction();
    }

    private void paintMainMenu(Graphics g) {
        int temp = animStep;
        int startX = (screenWidth - 72) / 2;
        int startY = (screenHeight - 18 * (menuItems.length - 1)) / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(background, 0, 0, 20);
        g.setColor(0xffffff);
        for (int i = 0; i < 6; i++) {
            g.drawString(menuItems[i], startX, startY + i * 18, 20);
        }
        // The arrow shifts between 10 and 12 pixels left of the items every two paints.
        if ((temp / 2) % 2 == 0) {
            drawArrow(g, startX - 10, startY + menuSelection * 18 + 5, DIR_RIGHT);
        } else {
            drawArrow(g, startX - 12, startY + menuSelection * 18 + 5, DIR_RIGHT);
        }
        animStep++;
    }

    private void paintBlank(Graphics g) {
        g.setColor(0);
        g.fillRect(-translateX, -translateY, canvasWidth, backY);
        // The first blank paint asks the engine to schedule its update once.
        if (firstRun) {
            firstRun = false;
            engine.scheduleUpdate();
        }
    }

    private void paintPause(Graphics graphics) {
        allowRepaint();
        ui.drawPauseMenu(graphics, screenWidth, screenHeight, pauseChoice, musicOn);
    }

    private void paintLoading(Graphics g) {
        // Only the first three frames draw, which covers the showLoading calls made before
        // loading.
        if (screenFrame < 3) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            engine.drawLoading(g, screenFrame, centerX, baselineY);
        }
    }

    private void paintVersus(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        drawOpponentAnim(g, screenFrame);
        drawPlayerAnim(g, screenFrame + 30);
    }

    private void paintRegionIntro(Graphics g) {
        int textY = 32 + boxY;
        g.translate(boxX, boxY);
        g.drawImage(background, 0, 0, 20);
        g.translate(-boxX, -boxY);
        g.setColor(0xffffff);
        g.drawString("确定", screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        setClipRect(g, 0, textY, screenWidth, screenHeight - textY - 10 - 10);
        g.setColor(0);
        // The text starts at the bottom and rises one pixel per paint as screenFrame grows.
        drawTextLines(g, defaultFont, regionIntros[cursorIndex / 3], 6, screenHeight - textY - screenFrame, 100, 0);
    }

    private void paintMap(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        if ((screenFrame / 2) % 2 == 0) {
            drawDot(g, boxX + teamPositions[skillGroup[currentIndex]][0], boxY + teamPositions[skillGroup[currentIndex]][1], 1);
        }
        // dir picks the ball icon's facing: 0 when the target region lies left of the start.
        int dir = 1;
        if (currentGroup != skillGroup[currentIndex] && teamPositions[skillGroup[currentIndex]][0] < teamPositions[currentGroup][0]) {
            dir = 0;
        }
        int deltaX = teamPositions[skillGroup[currentIndex]][0] - teamPositions[currentGroup][0];
        int deltaY = teamPositions[skillGroup[currentIndex]][1] - teamPositions[currentGroup][1];
        // The move lasts half the larger axis distance in frames: from (86, 21) to (18, 22) gives
        // 68 / 2 = 34, and the icon travels from screenFrame 11 to 44.
        int duration = abs((abs(deltaX) > abs(deltaY)) ? deltaX : deltaY) / 2;
        if (screenFrame < 11) {
            drawBallIcon(g, boxX + teamPositions[currentGroup][0], boxY + teamPositions[currentGroup][1] - 10, (byte) dir);
        } else if (screenFrame > duration + 10) {
            drawBallIcon(g, boxX + teamPositions[skillGroup[currentIndex]][0], boxY + teamPositions[skillGroup[currentIndex]][1] - 10, (byte) dir);
        } else if (currentGroup == skillGroup[currentIndex]) {
            drawBallIcon(g, boxX + teamPositions[skillGroup[currentIndex]][0], boxY + teamPositions[skillGroup[currentIndex]][1] - 10, (byte) dir);
        } else {
            int startX = boxX + teamPositions[skillGroup[currentIndex]][0];
            int startY = boxY + teamPositions[skillGroup[currentIndex]][1] - 10;
            int t = duration + 10 - screenFrame;
            drawBallIcon(g, startX - deltaX * t / duration, startY - deltaY * t / duration, (byte) dir);
            if (screenFrame == 11);
        }
    }

    private void paintStatPoints(Graphics g) {
        int x = boxX + 6;
        int y = boxY + 6 + 11 + 48;
        int speedTotal = playerSpeed + allocSpeed;
        int powerTotal = playerPower + allocPower;
        int skillTotal = playerTech + allocSkill;
        // Points left are the pool minus all pending points; the numbers and covered bars use the
        // pending totals.
        int remainingPoints = bonusPoints - allocSpeed - allocPower - allocSkill;
        g.drawImage(background, 0, 0, 20);
        engine.drawNumber(g, remainingPoints, boxX + 6 + 44 + 40, boxY + 6 + 12 + 10 + 14 + 3);
        engine.drawNumber(g, speedTotal, x + 40, y);
        engine.drawNumber(g, powerTotal, x + 40, y + 16);
        engine.drawNumber(g, skillTotal, x + 40, y + 32);
        fillProgress(g, x + 2 * fontHeight, y + 8, speedTotal);
        fillProgress(g, x + 2 * fontHeight, y + 8 + fontHeight, powerTotal);
        fillProgress(g, x + 2 * fontHeight, y + 8 + fontHeight * 2, skillTotal);
        engine.drawNumber(g, allocSpeed, x + 70, y);
        engine.drawNumber(g, allocPower, x + 70, y + 16);
        engine.drawNumber(g, allocSkill, x + 70, y + 32);
        int labelOffsetX = x + 80;
        switch (hintIndex) {
            case 0: labelOffsetX += allocSpeed / 10 * 7; break;
            case 1: labelOffsetX += allocPower / 10 * 7; break;
            case 2: labelOffsetX += allocSkill / 10 * 7; break;
        }
        if ((screenFrame / 2) % 2 == 0) {
            drawArrow(g, x + 60, y + 16 * hintIndex, DIR_LEFT);
            drawArrow(g, labelOffsetX, y + 16 * hintIndex, DIR_RIGHT);
        }
    }

    private void paintEnd(Graphics g) {
        g.setColor(0);
        if (clearScreen) {
            clearScreen = false;
            g.fillRect(offsetX, offsetY, screenWidth, screenHeight);
        } else if ((screenFrame - 1) * 3 <= baselineY + 12) {
            g.fillRect(offsetX, offsetY + (screenFrame - 1) * 3, screenWidth, 3);
            g.fillRect(offsetX, offsetY + screenHeight + 3 - (screenFrame - 1) * 3, screenWidth, 3);
        }
        g.setColor(0xffffff);
        g.drawString("游戏结束！", offsetX + centerX, offsetY + baselineY + 2, Graphics.TOP | Graphics.HCENTER);
    }

    private void paintGame(Graphics g) {
        // A held key is replayed here, except on the frame right after keyPressed, which already
        // handled it.
        if (repeatKey) {
            if (keyHandled) {
                keyHandled = false;
            } else {
                dispatchKey(lastKey);
            }
        }
        // Order per frame: the player steps first, then the CPU picks a move if idle, animates,
        // the ball flies, the point is judged, and the screen is drawn.
        stepStateMachine();
        if (cpuAction <= 5) {
            // The CPU chases only while the player hit last (hitState 1); otherwise it idles.
            if (hitState == 1) {
                chooseShotDirection();
                if (!cpuDone) {
                    checkBallApproach();
                }
            } else {
                setCpuAction((byte) phaseCount);
            }
        }
        stepAnimation();
        stepRound();
        updateFrame();
        drawScreen(g);
    }

    // ------------------------------------------
    // 事件监听
    // ------------------------------------------
    protected void keyPressed(int keyCode) {
        // keyHandled stops paintGame from replaying the same press in the next frame.
        lastKey = keyCode;
        keyHandled = true;
        dispatchKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Clearing repeatKey stops the replay of held keys in paintGame.
        lastKey = 0;
        setRepeatKey(false);
    }

    public void requestRepaint() {
        // Screens 50 and 51 move on with any key, so a simulated press with
        // ResourceManager.TILE_SIZE advances them.
        clearScreen = true;
        if (currentScreen == 39) {
            repaint();
        } else if (currentScreen == 46) {
            repaint();
        } else if (currentScreen == 51 || currentScreen == 50) {
            keyPressed(ResourceManager.TILE_SIZE);
        }
    }
}
