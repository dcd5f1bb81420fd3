import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 乒乓球游戏画布：界面绘制、页面切换与对局动作都在这个类里处理。
 *
 * <p>球与拍子的坐标是放大 100 倍的整数定点数，所以代码里常见 {@code * 100} 与 {@code / 100}。
 */
public class GameCanvas extends Canvas {

    Font defaultFont = Font.getDefaultFont();

    int fontHeight = defaultFont.getHeight();

    private static final String gameTitle = "SPEED";

    private static final String[] playerNames = {
        "ERIC", "GUMP", "MATIN", "JOHN", "JAMES", "YOUNG", "NICK", "ANDY", "DENNY", "JACKSON", "HENRY", "HANS"
    };

    /**
     * 游戏引擎引用，用于存档读写、帧间隔设置和数字绘制
     */
    GameEngine engine;

    /**
     * 资源管理器引用，用于加载图像资源
     */
    ResourceManager resources;

    /**
     * 当前图形上下文
     */
    private Graphics graphics;

    /**
     * UI布局工具实例，提供屏幕、面板与图标尺寸以及面板和文字的绘制。
     */
    private GameUi ui;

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

    /**
     * These seven tables and playerNames are parallel arrays indexed by player slot. All must keep
     * 12 entries, or slot lookups go out of bounds.
     */
    private byte[] ageLevels = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 9};
    private byte[] skillGroup = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
    private byte[] courseGroup = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
    private int[] ageValues = {21, 18, 23, 19, 24, 22, 20, 19, 18, 23, 21, 23};
    private int[] levelWidths = {54, 56, 59, 60, 62, 65, 66, 68, 71, 72, 74, 77};
    private int[] levelHeights = {65, 67, 70, 72, 74, 77, 79, 81, 84, 86, 88, 91};
    private int[] levelDepths = {52, 53, 55, 56, 57, 59, 60, 61, 63, 64, 65, 67};

    /** 每个页面进入时交给引擎的帧间隔。 */
    private static long frameDelay = 30;

    private static final int speedLow = 2600;

    private static final int speedHigh = 6200;

    private static final byte modeNone = 0;

    private static final int rowLimit = 4;

    private static final int MAX_STREAK = 6;

    private Image backImage;
    private Image ballIcon;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int baselineY;
    private int offsetX;
    private int offsetY;
    private boolean advanceFlag;
    private boolean ballInPlay;
    private boolean cpuDone;
    private boolean restartRequested;
    private boolean dialogShown;
    private boolean hintFlag2;
    private boolean bonusPending;
    private boolean inRound;
    private boolean isAiMode;
    private boolean messageFlag;
    private byte aiMode;
    private int ballPosX;
    private int ballPosY;
    private int selectedIndex;
    private int ballVelX;
    private int ballVelY;
    private int opponentPosX;
    private int opponentPosY;
    private int pressTicks;
    private int pressLimit;
    private int missCount;
    private byte opponentSeed;
    private byte currentSet;
    private byte currentIndex;
    private int chosenSpeed;
    private int chosenPower;
    private int chosenTech;
    private int frame;
    private boolean pendingFlag;
    private boolean flagOne;
    private boolean blinkFlag;
    private boolean markFlag;
    private boolean iconFlag;
    private boolean resultFlag;
    private byte actionCode;
    private byte actionsLeft;
    private byte cpuMove;
    private byte musicFlag;
    private byte dirFlag;
    private byte cpuChoice;
    private byte hintFlag;
    private byte currentGroup;
    private byte leftCount;
    private byte cursorSlot;
    private int bonusA;
    private int bonusB;
    private int bonusC;
    private int rankPos;
    private int stepSize;
    private int smallStep;
    private int difficultyBias;
    private int racketPos;
    private int ballPos;

    private boolean finished = false;

    /** 音乐开关 */
    private boolean soundOn = true;

    /** 音效开关 */
    private boolean soundFlag = true;

    private boolean cpuTurn;

    private boolean autoFlag;

    private boolean flagThree;

    private boolean introFlag;

    private boolean isKeyLocked;

    private boolean loadedFlag;

    private boolean busyFlag;

    private byte menuState = 0;

    private byte gameCount = 0;

    private byte cpuFlagType;

    private byte moveIndex = 0;

    private byte leftGames = 0;

    private byte cursorIndex = 0;

    private byte currentScreen;

    private byte gameState;

    private byte cpuCounter = 0;

    /**
     * Both per-set score arrays hold three entries, indexed by moveIndex.
     */
    private byte[] countBytes = new byte[sideTwo + 1];

    private byte[] opponentSetScores = new byte[sideTwo + 1];

    private byte[] nameBuffer = new byte[8];

    private int animFrame2;
    private int animStep;
    private int boxX;
    private int boxY;
    private int frameCount;
    private int bestDistance;
    private int aiDecision;
    private int bestIndex;
    private int menuSelection;
    private int hintIndex;
    private int cameraShiftX;
    private int cameraShiftY;
    private int descWidth;
    private int descOffset;
    private int descHeight;
    private int maxCameraX;
    private int maxCameraY;
    private int lastKey2;

    boolean dirty;

    /** 按当前动作码推进一步：移动拍子、播放动画并切换到下一个动作码。 */
    private void stepStateMachine() {
        // Codes 20 to 24, 30 to 42 and 12 to 14 are fixed animation chains. Each tick advances by
        // one code and the chain ends back at code 5, the idle state.
        switch (actionCode) {

        case 0:
            // actionsLeft counts the remaining steps. Once it reaches zero the state drops back to
            // idle code 5.
            if (actionsLeft > 0) {
                actionsLeft--;
                racketPos -= stepSize;
                if (racketPos < 0) {
                    racketPos = 0;
                }
                playAnim(9 + animFrame2 % 2);
            } else {
                setActionCode((byte) 5);
            }

            handleTick();
            break;

        case 1:
            if (actionsLeft > 0) {
                actionsLeft--;
                racketPos += stepSize;
                // 17600 is the fixed-point right limit, which is 176 px.
                if (racketPos > 17600) {
                    racketPos = 17600;
                }
                playAnim(7 + animFrame2 % 2);
            } else {
                setActionCode((byte) 5);
            }

            handleTick();
            break;

        case 2:
            if (actionsLeft > 0) {
                actionsLeft--;
                ballPos -= stepSize;
                // ballPos is kept within 11600..19800 fixed point, which is 116..198 px.
                if (ballPos < 11600) {
                    ballPos = 11600;
                }
                playAnim(13 + animFrame2 % 2);
            } else {
                setActionCode((byte) 5);
            }

            handleTick();
            break;

        case 3:
            if (actionsLeft > 0) {
                actionsLeft--;
                ballPos += stepSize;
                if (ballPos > 19800) {
                    ballPos = 19800;
                }
                playAnim(11 + animFrame2 % 2);
                break;
            }
            setActionCode((byte) 5);
            break;

        case 5:
            playAnim(0 + cpuChoice);
            handleTick();
            break;

        case 12:
        case 13:
            playAnim(6);
            // 12 and 13 play the same frame and advance, so this pose lasts two ticks before code
            // 14 returns to idle.
            actionCode++;
            break;

        case 14:
            setActionCode((byte) 5);
            break;

        case 20:
            actionsLeft = 0;

            if (cpuChoice == 1) {
                playAnim(18);
            } else if (cpuChoice == 0) {
                playAnim(15);
            }

            actionCode++;
            break;

        case 21:
            autoFlag = true;
            cpuDone = false;
            if (!loadedFlag) {
                // A pending restart is consumed once and forces mode 4, skipping the random
                // choice.
                if (restartRequested) {
                    restartRequested = false;
                    aiMode = 4;
                    flagOne = false;
                    bonusPending = true;
                    leftCount = 0;
                } else {
                    int roll = nextRandomOneToFifty();
                    // A larger difficultyBias raises the outer threshold and lowers the two inner
                    // ones, making mode 3 more likely.
                    if (roll < 90 + difficultyBias) {
                        if ((aiMode == 6 || aiMode == 5)
                                && roll > 30 - difficultyBias) {
                            aiMode = 3;
                            iconFlag = true;
                        } else if (ballPos < 12200
                                && roll > 50 - difficultyBias) {
                            aiMode = 3;
                            iconFlag = true;
                        } else {
                            aiMode = 2;
                        }
                    } else {
                        cpuDone = true;
                        aiMode = 2;
                    }
                }
            }

            prepareRound();
            refreshPositions();
            // Velocity is chosen so the ball covers the distance to the opponent's point in
            // exactly pressTicks ticks. The opponent point is in pixels, so it is scaled by 100
            // first. For example, opponentPosX 120 and ballPosX 9000 over 10 ticks gives 300 per
            // tick. pressTicks must be non-zero or the division throws.
            ballVelX = (opponentPosX * 100 - ballPosX) / pressTicks;
            ballVelY = (opponentPosY * 100 - ballPosY) / pressTicks;
            missCount = 0;
            selectedIndex = 3;
            pressLimit = 0;
            isAiMode = false;

            if (cpuChoice == 1) {
                playAnim(19);
            } else if (cpuChoice == 0) {
                playAnim(16);
            }

            actionCode++;
            break;

        case 22:
            if (cpuChoice == 1) {
                playAnim(20);
            } else if (cpuChoice == 0) {
                playAnim(17);
            }

            actionCode++;
            break;

        case 23:
            if (cpuChoice == 1) {
                playAnim(20);
            } else if (cpuChoice == 0) {
                playAnim(17);
            }

            actionCode++;
            break;

        case 24:
            setActionCode((byte) 5);
            break;

        case 30:
            if (dirFlag == 1) {
                playAnim(21);
                racketPos += stepSize;
                if (racketPos > 17600) {
                    racketPos = 17600;
                }
            } else if (dirFlag == 0) {
                playAnim(24);
                racketPos -= stepSize;
                if (racketPos < 0) {
                    racketPos = 0;
                }
            }

            actionCode++;
            break;

        case 31:
            actionsLeft = 0;
            // While pendingFlag is set, the serve setup is skipped and only the racket swing below
            // runs.
            if (!pendingFlag) {
                // advanceFlag is consumed here, so the random mode is rerolled only once per
                // raised flag.
                if (advanceFlag) {
                    advanceFlag = false;
                    int roll = nextRandomOneToFifty();
                    if (loadedFlag) {
                        aiMode = 2;
                        missCount = 0;
                    } else if (roll < 15) {
                        cpuDone = true;
                        aiMode = 1;
                    } else if (roll < 20) {
                        cpuDone = true;
                        aiMode = 2;
                        missCount = 0;
                    } else if (roll < 90) {
                        aiMode = 6;
                        missCount = 0;
                    } else {
                        aiMode = 2;
                        missCount = 0;
                    }
                }

                prepareRound();
                refreshPositions();
                ballVelX = (opponentPosX * 100 - ballPosX) / pressTicks;
                ballVelY = (opponentPosY * 100 - ballPosY) / pressTicks;
                isAiMode = false;
                missCount = 0;
                selectedIndex = 3;
            }

            if (dirFlag == 1) {
                playAnim(21);
                racketPos += stepSize;
                if (racketPos > 17600) {
                    racketPos = 17600;
                }
            } else if (dirFlag == 0) {
                playAnim(24);
                racketPos -= stepSize;
                if (racketPos < 0) {
                    racketPos = 0;
                }
            }

            actionCode++;
            break;

        case 32:
        case 33:
            if (dirFlag == 1) {
                playAnim(22);
                racketPos += stepSize;
                if (racketPos > 17600) {
                    racketPos = 17600;
                }
            } else if (dirFlag == 0) {
                playAnim(25);
                racketPos -= stepSize;
                if (racketPos < 0) {
                    racketPos = 0;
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
            playAnim(23);
            // 只有前两帧还会带着拍子小步移动
            if (actionCode == 34 || actionCode == 35) {
                if (dirFlag == 1) {
                    racketPos += smallStep;
                    if (racketPos > 17600) {
                        racketPos = 17600;
                    }
                } else if (dirFlag == 0) {
                    racketPos -= smallStep;
                    if (racketPos < 0) {
                        racketPos = 0;
                    }
                }
            }
            actionCode++;
            break;

        case 40:
        case 41:
        case 42:
            playAnim(6);
            actionCode++;
            // At 42 the counter passes the chain's end, and the state returns to idle within the
            // same tick.
            if (actionCode > 42) {
                setActionCode((byte) 5);
            }
            break;

        case 50:
            if (actionsLeft > 0) {
                actionsLeft--;
                // 100 in fixed point is one pixel per step. When the steps run out, control passes
                // to the opposite move code: 50 hands over to 1 and 51 to 0.
                racketPos -= 100;
                playAnim(26);
            } else {
                setActionCode((byte) 1);
            }
            handleTick();
            break;

        case 51:
            if (actionsLeft > 0) {
                actionsLeft--;
                racketPos += 100;
                playAnim(27);
            } else {
                setActionCode((byte) 0);
            }
            handleTick();
            break;

        case 60:
            if (!ballInPlay && !cpuDone) {
                // When the tick budget is exactly used up, only the blink marker is raised and the
                // racket does not move.
                if (pressLimit == pressTicks) {
                    blinkFlag = true;
                } else if (pressLimit < pressTicks) {
                    // Each tick closes the remaining gap divided by the ticks left, so the racket
                    // lands on the target exactly when pressLimit reaches pressTicks. For example,
                    // a gap of 3000 with 3 ticks left moves 1000.
                    racketPos += (opponentPosX * 100 - racketPos)
                            / (pressTicks - pressLimit);
                    markFlag = true;
                    if (ballPosX > racketPos) {
                        playAnim(18);
                    } else {
                        playAnim(15);
                    }
                } else if (ballPosY < ballPos) {
                    racketPos += (ballPosX - racketPos) * ballVelY
                            / (ballPos - ballPosY);
                    if (ballPosX > racketPos) {
                        playAnim(7 + animFrame2 % 2);
                    } else {
                        playAnim(9 + animFrame2 % 2);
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

    void toggleFlag() {
        // cpuFlagType picks which flag toggles. Any value other than 0 or 1 leaves both unchanged.
        if (cpuFlagType == 0) {
            if (currentSet == 1) {
                currentSet = 0;
            } else {
                currentSet = 1;
            }
        } else if (cpuFlagType == 1) {
            if (musicFlag == 1) {
                musicFlag = 0;
            } else {
                musicFlag = 1;
            }
        }
    }

    int fixedToInt(int value) {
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
        // Each shifted byte is masked because Java sign-extends negative bytes. Without the masks
        // a byte like 0xFF would smear ones into the higher bits. For example, bytes 00 00 01 2C
        // read as 300.
        return (bytes[offset] << 24 & 0xFF000000) + (bytes[offset + 1] << 16 & 0xFF0000)
            + (bytes[offset + 2] << 8 & 0xFF00) + (bytes[offset + 3] & 0xFF);
    }

    public void writeBoolean(byte[] bytes, int offset, boolean flag) {
        bytes[offset] = flag ? (byte) 1 : 0;
    }

    /** 按大端序写入 4 字节整数。 */
    public void writeInt(byte[] bytes, int offset, int value) {
        // Big-endian order matches readInt, so a value written here reads back unchanged.
        bytes[offset] = (byte) (value >> 24);
        bytes[offset + 1] = (byte) (value >> 16);
        bytes[offset + 2] = (byte) (value >> 8);
        bytes[offset + 3] = (byte) value;
    }

    public void saveProgress(long delay) {
        engine.setFrameDelay(delay);
    }

    public void openStore() {
        engine.allowRepaint();
    }

    public void closeStore() {
        engine.tick();
    }

    int abs(int value) {
        return value < 0 ? -value : value;
    }

    void changeState(byte state) {
        // The state is applied before saving, so the save captures the new state rather than the
        // old one.
        applyState(state);
        engine.saveGame();
    }

    void saveSettings() {
        byte[] bytes = engine.getSaveData();
        // Save layout: byte 1 music, byte 2 sound effects, bytes 3 to 10 the 8-byte name. The save
        // buffer must hold at least 11 bytes.
        writeBoolean(bytes, 1, soundOn);
        writeBoolean(bytes, 2, soundFlag);

        for (int index = 0; index < nameBuffer.length; index++) {
            bytes[3 + index] = nameBuffer[index];
        }

        engine.saveGame();
    }

    /** 让镜头跟随球的位置，并限制在可滚动范围内。 */
    void applyCamera(Graphics graphics) {
        // Positions are fixed point, so /100 gives pixels and /4 gives a quarter-speed scroll. For
        // example, ballPosX 40000 is 400 px, which gives offsetX 100, then clamped to maxCameraX.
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
        // Graphics.translate adds to any earlier translation on the same context, so the caller
        // must start from an untranslated Graphics each frame.
        graphics.translate(cameraShiftX, cameraShiftY);
    }

    /**
     * 切换到指定页面：先绘制页面，再执行该页面进入时的初始化动作。
     */
    public void setState2(byte currentScreen) {
        this.currentScreen = currentScreen;
        // Hint position and animation frame restart on every page switch, including the nested
        // switches below.
        hintIndex = 0;
        animFrame2 = 0;
        // The page is drawn before its entry actions run. Pages that jump to another page below
        // recurse, so the target page's own entry code runs before this case finishes.
        drawScreen(currentScreen);

        switch (this.currentScreen) {

        case 0:
            saveProgress(frameDelay);
            break;

        case 1:
            animStep = 0;
            saveProgress(frameDelay);
            break;

        case 2:
            saveProgress(frameDelay);
            break;

        case 3:
            cursorSlot = 0;
            currentIndex = 0;
            cursorIndex = 0;
            resetRound();
            // Page 3 immediately continues into page 20. The saveProgress after this call then
            // runs a second time with the same delay.
            setState2((byte) 20);
            saveProgress(frameDelay);
            break;

        case 4:
            resetState();
            resetSlots();
            resetBoard();
            loadGameState();
            if (!finished) {
                setState2((byte) 3);
            } else if (this.currentScreen == 48) {
                setState2((byte) 48);
            } else if (this.currentScreen == 49) {
                setState2((byte) 49);
            } else {
                setState2((byte) 40);
            }
            break;

        case 5:
            saveProgress(frameDelay);
            break;

        case 6:
            descWidth = 0;
            descOffset = fontHeight + 1;
            // This is the count of text lines that fit below the header. For example, screenHeight
            // 208 and fontHeight 15 give (208 - 25 - 8 - 16) / 16 = 9 lines.
            descHeight = (screenHeight - 25 - 8 - descOffset) / descOffset;
            updateHint();
            saveProgress(frameDelay);
            break;

        case 7:
            saveProgress(frameDelay);
            break;

        case 20:
            saveProgress(frameDelay);
            break;

        case 21:
            animFrame2 = 0;
            currentGroup = skillGroup[cursorSlot];
            bonusA = levelWidths[cursorSlot];
            bonusB = levelHeights[cursorSlot];
            bonusC = levelDepths[cursorSlot];
            saveProgress(frameDelay);
            break;

        case 26:
            saveProgress(frameDelay);
            break;

        case 27:
            currentGroup = skillGroup[cursorIndex];
            boxX = (screenWidth - ui.getScreenWidth()) / 2;
            boxY = (screenHeight - ui.getScreenHeight()) / 2;
            // One label serves each group of three slots, matching skillGroup. Indexes 0..11 map
            // to labels 0..3.
            wrapText(defaultFont, levelLabels[cursorIndex / 3], screenWidth - 12);
            saveProgress(frameDelay);
            break;

        case 28:
            setupRound();
            resetRound();
            drawVersus();
            saveProgress(frameDelay);
            break;

        case 29:
            saveProgress(frameDelay);
            break;

        case 39:
            saveProgress(frameDelay);
            break;

        case 40:
            loadedFlag = false;
            setState2((byte) 41);
            break;

        case 41:
            resetState();
            resetSlots();
            resetBoard();
            inRound = true;
            hintFlag2 = false;
            saveProgress(frameDelay);
            break;

        case 42:
            openStore();
            pendingFlag = false;
            resultFlag = false;
            hintFlag2 = false;
            messageFlag = false;
            introFlag = true;
            inRound = true;
            isKeyLocked = true;
            frameCount = 0;
            hintFlag = 0;
            cpuCounter = 2;
            bestDistance = -1;
            bestIndex = -1;
            decideMove();
            setAction((byte) 5);
            setActionCode((byte) 5);
            // The random table is rebuilt before the board reset and the saved state change, so
            // the new round starts from fresh values.
            initRandomTable();
            resetState();
            resetSlots();
            resetBoard();
            // changeState applies the state first and then writes the save, so the stored data
            // already reflects page 42.
            changeState((byte) 42);
            System.gc();
            saveProgress(frameDelay);
            break;

        case 43:
            saveProgress(frameDelay);
            break;

        case 44:
            dirty = true;
            saveProgress(frameDelay);
            break;

        case 45:
            saveProgress(frameDelay);
            break;

        case 46:
            saveProgress(frameDelay);
            break;

        case 47:
            toggleSide();
            drawBackground(true, flagThree);
            setState2((byte) 42);
            break;

        case 48:
            gameState = 0;
            loadedFlag = true;
            // The chosen slot's three stats are copied into the round. Page 49 skips this and
            // keeps the previous values.
            chosenSpeed = levelWidths[currentIndex];
            chosenPower = levelHeights[currentIndex];
            chosenTech = levelDepths[currentIndex];
            startRound();
            showServeHint();
            saveProgress(frameDelay);
            break;

        case 49:
            gameState = 0;
            loadedFlag = true;
            startRound();
            showHint();
            saveProgress(frameDelay);
            break;

        case 52:
            resetRound();
            finished = false;
            menuSelection = 0;
            saveProgress(frameDelay);
            break;

        case 53:
            undoLastMove();
            changeState((byte) 41);
            finished = false;
            menuSelection = 0;
            saveProgress(frameDelay);
            break;

        default:
            break;
        }
    }

    /**
     * 根据双方的比分和各局胜负决定 {@link #aiDecision}：-1 不作判断，0 为默认，1/2 由 {@link #setDecision(int)} 给出。
     */
    private void decideMove() {
        // -1 means no decision. It stays -1 when neither player's seed condition below matches.
        aiDecision = 0xFFFFFFFF;
        int wins = 0;
        int losses = 0;

        // Finished sets are counted only once moveIndex is near the last game. A tied set counts
        // toward losses, not wins.
        if (moveIndex + 1 >= leftGames - 1) {
            for (int index = 0; index < moveIndex; index++) {
                if (opponentSetScores[index] > countBytes[index]) {
                    wins++;
                } else {
                    losses++;
                }
            }
        }

        if (cpuTurn) {
            // When the CPU has the turn, a decision is made only if the two seeds differ.
            if (abs(opponentSeed - cpuMove) > 0) {
                if (opponentSeed > 5) {
                    setDecision(losses);
                } else if (cpuMove > 5) {
                    setDecision(wins);
                }
            }
        } else if (opponentSeed > 2 && opponentSeed > cpuMove) {
            aiDecision = 0;
            if (isNearEnd() && isLeftAhead()) {
                setDecision(losses);
            }
        } else if (cpuMove > 2 && cpuMove > opponentSeed) {
            aiDecision = 0;
            if (isNearEnd() && isRightAhead()) {
                setDecision(wins);
            }
        }
    }

    private void setDecision(int count) {
        // leftGames / 2 truncates, so with leftGames 5 a count of 2 is already enough for decision
        // 2.
        if (count >= leftGames / 2) {
            aiDecision = 2;
        } else {
            aiDecision = 1;
        }
    }

    private boolean isRightAhead() {
        // moveIndex indexes arrays of length sideTwo + 1, so it must stay within 0..2.
        return opponentSetScores[moveIndex] > countBytes[moveIndex]
                && opponentSetScores[moveIndex] > gameCount - 2;
    }

    private boolean isLeftAhead() {
        return countBytes[moveIndex] > opponentSetScores[moveIndex]
                && countBytes[moveIndex] > gameCount - 2;
    }

    private boolean isNearEnd() {
        // For example, gameCount 11 makes this true from menuState 10 up.
        return menuState > gameCount - 2;
    }

    private void startRound() {
        setAction((byte) 5);
        prepareSlot(0);
        setActionCode((byte) 5);
        playAnim(0);
    }

    /**
     * 把任意角度折算到 0..90 度后查表，第三、四象限取负值。
     */
    public int sinFromTable(int angle) {
        int quadrant = 0;
        int negate = 0;

        // The angle is folded into 0..90 before indexing, so sinTable needs entries 0 through 90.
        // For example, 200 becomes 20 negated, and 300 becomes 60 negated. 360 falls into the last
        // branch and reads index 0.
        while (angle < 0) {
            angle += 360;
        }

        if (angle > 360) {
            angle %= 360;
        }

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

        int value = sinTable[angle];
        if (negate != 0) {
            value = -value;
        }

        return value;
    }

    void toggleMusic() {
        soundOn = !soundOn;
        if (soundOn) {
            resources.resume();
        } else {
            resources.pause();
        }
    }

    void toggleSound() {
        soundFlag = !soundFlag;
    }

    void drawScoreboard(Graphics graphics) {
        Image scoreboard = null;
        try {
            scoreboard = resources.loadSprite("/scoreboard");
            int x = offsetX + centerX - scoreboard.getWidth() / 2;
            int y = offsetY + baselineY - scoreboard.getHeight() / 2;
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left
            // corner.
            graphics.drawImage(scoreboard, x, y, 20);
            ui.drawScoreTable(graphics, x, y, "COM", nameBuffer, countBytes, opponentSetScores, gameCount);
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
            tile = resources.loadSprite("/tile" + courseGroup[currentIndex]);
            backLine0 = resources.loadSprite("/back_line0");
            backLine1 = resources.loadSprite("/back_line1");
            backLine2 = resources.loadSprite("/back_line2");
            backTile = resources.loadSprite("/back" + courseGroup[currentIndex]);
            judgeRef = resources.loadImage("/judge_ref");
            judge2Ref = resources.loadImage("/judge2_ref");
            // The floor is tiled on a fixed 48 px grid covering the full UI area.
            for (int x = 0; x < ui.getScreenWidth(); x += 48) {
                for (int y = 0; y < ui.getScreenHeight(); y += 48) {
                    graphics.drawImage(tile, x, y, 20);
                }
            }

            graphics.drawImage(backLine0, ui.getLeft(), ui.getTop(), 20);
            graphics.drawImage(backLine1, ui.getLeft() + backLine0.getWidth(), ui.getTop(), 20);
            graphics.drawImage(backLine2, ui.getLeft() + backLine0.getWidth() + backLine1.getWidth(), ui.getTop(), 20);

            for (int x = 0; x < ui.getScreenWidth(); x += backTile.getWidth()) {
                graphics.drawImage(backTile, x, 0, 20);
            }

            if (showJudges) {
                // Mirroring swaps which referee image appears on which side. Each image is drawn
                // as only one half, clipped at the court edge.
                if (mirrored) {
                    resources.drawClipped(graphics, judge2Ref, ui.getLeft() - judge2Ref.getWidth() / 2, ui.padBottom(114) - judge2Ref.getHeight(), 0, 0, judge2Ref.getWidth() / 2, judge2Ref.getHeight());
                    resources.drawClipped(graphics, judgeRef, ui.getLeft() + backLine0.getWidth() + backLine1.getWidth() + backLine2.getWidth(), ui.padBottom(114) - judgeRef.getHeight(), judgeRef.getWidth() / 2, 0, judgeRef.getWidth() / 2, judgeRef.getHeight());
                } else {
                    resources.drawClipped(graphics, judgeRef, ui.getLeft() - judge2Ref.getWidth() / 2, ui.padBottom(114) - judgeRef.getHeight(), 0, 0, judgeRef.getWidth() / 2, judgeRef.getHeight());
                    resources.drawClipped(graphics, judge2Ref, ui.getLeft() + backLine0.getWidth() + backLine1.getWidth() + backLine2.getWidth(), ui.padBottom(114) - judge2Ref.getHeight(), judge2Ref.getWidth() / 2, 0, judge2Ref.getWidth() / 2, judge2Ref.getHeight());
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
        boxY = 25 + (screenHeight - ui.getPanelHeight()) / 2;
        ui.drawMenuFrame(graphics, true, false, false, screenWidth, screenHeight);
        graphics.drawString("\u9009\u624b\u4fe1\u606f", 1, 1, 20);
        drawPopupPanel(graphics, boxX, boxY, ui.getPanelWidth(), ui.getPanelHeight() - 25);

        int nextY = drawNumberIcon(graphics, boxX + 7, boxY + 6, ageLevels[cursorSlot]) + 1;
        int labelX = ui.getIconSize() + 4;
        int labelGapY = ui.getIconSize() / 4;
        int rowStep = ui.getIconSize() + 6;
        int barStep = ui.getRowHeight() * 2;

        // The racket and ball positions are reused here in fixed point as anchors for the panel.
        // Pixel values are scaled by 100.
        racketPos = (boxX + 7 + ui.getIconSize() / 2) * 100;
        ballPos = (boxY + 6 + nextY + 35) * 100;

        drawProgressBar(graphics, boxX + 7, boxY + 6 + nextY, ui.getIconSize(), ui.getIconSize());
        ui.drawSmallText(graphics, playerNames[cursorSlot], false, boxX + 7 + labelX, boxY + 6 + nextY + 1, 0, false);
        // 16777215 is 0xFFFFFF, white. The color is reset to 0, black, before the bars and then
        // set back to white for the back button.
        graphics.setColor(16777215);
        graphics.drawString("\u5e74\u9f84", boxX + 7 + labelX, boxY + 6 + nextY + 1 + labelGapY, 20);
        graphics.drawString(ageValues[cursorSlot] + "", boxX + 7 + labelX + 2 * fontHeight, boxY + 6 + nextY + 1 + labelGapY, 20);

        graphics.drawString("\u901f\u5ea6", boxX + 7, boxY + 6 + nextY + rowStep, 20);
        engine.drawNumber(graphics, levelWidths[cursorSlot], boxX + 7 + labelX, boxY + 6 + nextY + rowStep);
        graphics.drawString("\u529b\u91cf", boxX + 7, boxY + 6 + nextY + rowStep + barStep + 2, 20);
        engine.drawNumber(graphics, levelHeights[cursorSlot], boxX + 7 + labelX, boxY + 6 + nextY + rowStep + barStep + 2);
        graphics.drawString("\u6280\u672f", boxX + 7, boxY + 6 + nextY + rowStep + barStep * 2 + 4, 20);
        engine.drawNumber(graphics, levelDepths[cursorSlot], boxX + 7 + labelX, boxY + 6 + nextY + rowStep + barStep * 2 + 4);
        graphics.setColor(0);

        // The three stat bars share one x and are spaced by barStep. The extra +2 and +4 match the
        // offsets of the labels above.
        drawProgressBar(boxX + 7 + 2 * fontHeight, boxY + 6 + nextY + rowStep + ui.getRowHeight() + 1, 0, levelWidths[cursorSlot]);
        drawProgressBar(boxX + 7 + 2 * fontHeight, boxY + 6 + nextY + rowStep + barStep + ui.getRowHeight() + 1 + 2, 1, levelHeights[cursorSlot]);
        drawProgressBar(boxX + 7 + 2 * fontHeight, boxY + 6 + nextY + rowStep + barStep * 2 + ui.getRowHeight() + 1 + 4, 2, levelDepths[cursorSlot]);
        graphics.setColor(16777215);
        drawBackButton(graphics);
    }
}
