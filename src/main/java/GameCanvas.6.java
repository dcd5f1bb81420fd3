import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameCanvas - 通过 javax.microedition.lcdui.Canvas 进行游戏渲染。

public class GameCanvas extends Canvas {

    int fontHeight = textFont.getHeight();
    private static final String[] roundNames = {"四分之一赛", "半决赛", "决赛"};
    private static final String[] pointNames = {"局点", "盘点", "赛点"};
    private static final String[] regionNames = {"亚洲", "美洲", "欧洲", "澳洲"};
    GameEngine engine;
    ResourceManager resourceLoader;
    private Image background;
    private GameUi layout;
    private static final byte STATE_HINT = 48;
    private static final byte charOne = 49;
    private static final byte levelCount = 2;
    private static final int COURT_LIMIT = 8800;
    private static final int balanceLimit = 6200;
    private static final byte DIR_RIGHT = 1;
    private static final byte ACTION_IDLE = 5;
    private static final int STEP_LIMIT = 5;
    private Image playerImage;
    private Image kitImage;
    private Image coachPortrait;
    private Image barFill;
    private Image backImage;
    private Image barTip;
    private Image dealerIcon;
    private Image digitSheet;
    private Image favoredIcon;
    private Image flagIcon;
    private Image pointerIcon;
    private Image tallyIcon;
    private Image tallyMark;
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
    private boolean hintFlag2;
    private boolean inRound;
    private boolean isAiMode;
    private boolean messageFlag;
    private byte aiMode;
    private byte hintTimer;
    private int targetCharY;
    private int targetCharX;
    private int ballPosX;
    private int ballPosY;
    private int selectedIndex;
    private int hintX;
    private int ballVelX;
    private int ballVelY;
    private int pressTicks;
    private int pressLimit;
    private int delayTicks;
    private byte animStep2;
    private byte animFrameA;
    private byte opponentSeed;
    private byte leftState;
    private byte currentSet;
    private byte playerErrors;
    private int frame;
    private int baseAngle;
    private int animFrame;
    private boolean pendingFlag;
    private boolean flagOne;
    private boolean blinkFlag;
    private boolean markFlag;
    private boolean tallyFlag;
    private boolean iconFlag;
    private byte actionCode;
    private byte actionsLeft;
    private byte cpuMove;
    private byte opponentStreak;
    private byte sideFlag;
    private byte dirFlag;
    private byte cpuChoice;
    private byte hintFlag;
    private byte animFrameB;
    private byte leftCount;
    private int rankPos;
    private int swingPosRight;
    private int stepSize;
    private int minPos;
    private int racketPos;
    private int ballPos;
    private boolean finished = false;
    private boolean soundFlag = true;
    private boolean hintShown = false;
    private boolean cpuTurn;
    private boolean autoFlag;
    private boolean introFlag;
    private boolean loadedFlag;
    private boolean busyFlag;
    private boolean swingUp;
    private boolean swingRightUp;
    private boolean clearScreen;
    private byte menuState = 0;
    private byte gameCount = 0;
    private byte hitState;
    private byte cpuFlagType;
    private byte leftGames = 0;
    private byte cursorIndex = 0;
    private byte currentScreen;
    private byte gameState;
    private byte activeState;
    private byte[] countBytes = new byte[3];
    private short rallyHits;
    private int animFrame2;
    private int bonusPoints;
    private int frameCount;
    private int bestDistance;
    private int aiDecision;
    private int bestIndex;
    private int keyDirection;
    private char[] digitBuffer = new char[9];

    private void advanceFrame() {
        // cpuFlagType 0 moves through clampPosition over the wide ranges. Any other value uses
        // adjustPosition's tighter ranges and the serve states.
        if (cpuFlagType == 0) {
            if (actionsLeft > 0) {
                actionsLeft--;
                clampPosition();
            } else {
                setAction((byte) 5);
                setPlayerFrame(0 + animFrame2 % 2);
            }
            stepFlashCounter();
            runPhase();
        } else {
            if (actionsLeft > 0) {
                actionsLeft--;
                adjustPosition();
                stepBall();
            } else {
                runServeState();
            }
            stepSwing();
            setAnimStep((byte) 5);
            setFrameIndex(0 + animFrame2 % 2);
        }
        targetCharX = scaleDown(ballPosY);
        targetCharY = fixedToInt(ballPosX);
    }

    /**
     * Step cycle 5 → 8 → 9 → 10 → 11 → 12 → 5. Step 5 waits for animFrame2 above 15, step 9 for
     * selectedIndex above 7, and the others advance every tick.
     */
    private void runPhase() {
        switch (animStep2) {
            case 5:
                setFrameIndex(animFrame2 % 2);
                if (animFrame2 > 15) {
                    delayTicks = 2000;
                    setAnimStep((byte) 8);
                }
                break;
            case 8:
                introFlag = false;
                inRound = false;
                setFrameIndex(2);
                setAnimStep((byte) 9);
                break;
            case 9:
                setFrameIndex(3);
                if (selectedIndex > 7) {
                    setAnimStep((byte) 10);
                }
                break;
            case 10:
                autoFlag = true;
                setFrameIndex(4);
                setAnimStep((byte) 11);
                break;
            case 11:
                setFrameIndex(5);
                prepareServe();
                setAnimStep((byte) 12);
                isAiMode = true;
                if (currentScreen == 42) {
                    setState((byte) 43);
                } else {
                    gameState = 4;
                }
                checkServe();
                break;
            case 12:
                setFrameIndex(6);
                setAnimStep((byte) 5);
                break;
        }
    }

    private void stepFlashCounter() {
        if (animStep2 > 8 && animStep2 < 12) {
            // The table is walked in 16 steps, arguments 0 to 240, and the index wraps to 0 after
            // 15.
            if (selectedIndex > 15) {
                selectedIndex = 0;
            }
            // The unary minus applies first, then integer division truncates before scaling, so
            // the sine term moves only in steps of 100. The result stays at 2000 or more unless
            // sinFromTable returns -70 or less (with the scaled term under 4000). Example: a table
            // value of -140 gives |200 - 2000| = 1800, which falls back to step 8.
            delayTicks = abs(-sinFromTable(selectedIndex * 16) / 70 * 100 - 2000);
            if (delayTicks < 2000) {
                delayTicks = 2000;
                selectedIndex = 0;
                setAnimStep((byte) 8);
            } else {
                selectedIndex++;
            }
        }
    }

    private void stepSwing() {
        if (actionCode > 8 && actionCode < 12) {
            if (hintFlag == 0) {
                if (selectedIndex > 15) {
                    selectedIndex = 0;
                }
                // Same delay formula as stepFlashCounter. Dropping below 2000 here also sets
                // inRound before returning to action 8.
                delayTicks = abs(-sinFromTable(selectedIndex * 16) / 70 * 100 - 2000);
                if (delayTicks < 2000) {
                    delayTicks = 2000;
                    selectedIndex = 0;
                    inRound = true;
                    setAction((byte) 8);
                } else {
                    selectedIndex++;
                    // Reaching 7 starts the sweep: both positions restart at 0 and hintFlag 1
                    // takes over until the sweep ends.
                    if (selectedIndex == 7) {
                        rankPos = 0;
                        swingPosRight = 0;
                        swingUp = true;
                        swingRightUp = true;
                        hintFlag = 1;
                        setAction((byte) 9);
                        inRound = false;
                    }
                }
            } else if (hintFlag == 1) {
                // rankPos moves by 2 between 0 and 20 and must stay even, or it would skip the
                // turn-around checks. One sweep takes 20 ticks (10 up, 10 down), then hintFlag
                // returns to 0.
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
                // Same sweep in steps of 1, so one pass takes 40 ticks.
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
                delayTicks = 2000;
                setPlayerFrame(2);
                break;
            case 9:
                setPlayerFrame(3);
                break;
            case 10:
                autoFlag = true;
                setAction((byte) 11);
                setPlayerFrame(4);
                break;
            case 11:
                setPlayerFrame(5);
                if (soundFlag && rankPos == 20) {
                    resourceLoader.handleKey(1);
                }
                resetRally();
                setAction((byte) 12);
                isAiMode = true;
                // loadedFlag picks the follow-up state here. runPhase makes the same choice from
                // currentScreen.
                if (loadedFlag) {
                    gameState = 4;
                } else {
                    setState((byte) 43);
                }
                checkServe();
                break;
            // 12 and 13 each increment actionCode directly, so init and frame 6 run on two
            // consecutive ticks before 14 returns to action 5.
            case 12:
            case 13:
                resourceLoader.init();
                setPlayerFrame(6);
                actionCode++;
                break;
            case 14:
                setAction((byte) 5);
                break;
        }
    }

    private void adjustPosition() {
        if (actionCode == 0) {
            racketPos -= stepSize;
            // Tighter bounds than clampPosition: 9200–12800 for sideFlag 1, 4100–8300 otherwise.
            // Clamping here leaves actionsLeft untouched.
            if (sideFlag == 1) {
                if (racketPos < 9200) {
                    racketPos = 9200;
                }
                if (racketPos > 12800) {
                    racketPos = 12800;
                }
            } else {
                if (racketPos < 4100) {
                    racketPos = 4100;
                }
                if (racketPos > 8300) {
                    racketPos = 8300;
                }
            }
            setPlayerFrame(9 + animFrame2 % 2);
        } else if (actionCode == 1) {
            racketPos += stepSize;
            if (sideFlag == 1) {
                if (racketPos < 9200) {
                    racketPos = 9200;
                }
                if (racketPos > 12800) {
                    racketPos = 12800;
                }
            } else {
                if (racketPos < 4100) {
                    racketPos = 4100;
                }
                if (racketPos > 8300) {
                    racketPos = 8300;
                }
            }
            setPlayerFrame(7 + animFrame2 % 2);
        }
    }

    private void clampPosition() {
        if (actionCode == 0) {
            racketPos -= stepSize;
            setPlayerFrame(9 + animFrame2 % 2);
        } else if (actionCode == 1) {
            racketPos += stepSize;
            setPlayerFrame(7 + animFrame2 % 2);
        } else if (actionCode == 5) {
            setPlayerFrame(0 + animFrame2 % 2);
        }
        if (currentSet == 1) {
            // The two ranges are 9200–17600 (currentSet 1) and 1500–8300. Running into a bound
            // also ends the move by clearing actionsLeft and going idle.
            if (racketPos < 9200) {
                racketPos = 9200;
                actionsLeft = 0;
                setAction((byte) 5);
                setPlayerFrame(0 + animFrame2 % 2);
            } else if (racketPos > 17600) {
                racketPos = 17600;
                actionsLeft = 0;
                setAction((byte) 5);
                setPlayerFrame(0 + animFrame2 % 2);
            }
        } else if (racketPos > 8300) {
            racketPos = 8300;
            actionsLeft = 0;
            setAction((byte) 5);
            setPlayerFrame(0 + animFrame2 % 2);
        } else if (racketPos < 1500) {
            racketPos = 1500;
            actionsLeft = 0;
            setAction((byte) 5);
            setPlayerFrame(0 + animFrame2 % 2);
        }
    }

    private void drawScreen(Graphics graphics) {
        graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        // Frame 0 or 1 selects the left or right half of tallyIcon. The three copies sit 33 layout
        // units apart.
        int tallyFrame = !cpuDone && !ballInPlay && currentScreen != 42 && currentScreen != 46 ? 0 : 1;
        resourceLoader.drawClipped(graphics, tallyIcon, layout.toScreenX(50), layout.toScreenY(18), tallyFrame * tallyIcon.getWidth() / 2, 0, tallyIcon.getWidth() / 2, tallyIcon.getHeight());
        resourceLoader.drawClipped(graphics, tallyIcon, layout.toScreenX(83), layout.toScreenY(18), tallyFrame * tallyIcon.getWidth() / 2, 0, tallyIcon.getWidth() / 2, tallyIcon.getHeight());
        resourceLoader.drawClipped(graphics, tallyIcon, layout.toScreenX(116), layout.toScreenY(18), tallyFrame * tallyIcon.getWidth() / 2, 0, tallyIcon.getWidth() / 2, tallyIcon.getHeight());
        drawRacket(graphics, layout.toScreenX(fixedToInt(baseAngle) - layout.getFrameWidth(animFrameA)), layout.toScreenY(scaleDown(animFrame)));
        drawBall(graphics);
        drawGameScore(graphics, layout.toScreenX(racketPos / 100 - layout.getCellOffset(animFrameB)), layout.toScreenY(ballPos / 100 - 35));
        if (cpuFlagType == 1 && actionCode == 9) {
            drawMaxMarker(graphics);
        }
        if (messageFlag) {
            if (cpuFlagType == 0) {
                if (leftState == 0) {
                    drawLabel(graphics, labels[6], offsetX + centerX, layout.toScreenY(102), true);
                } else if (leftState == 1) {
                    drawLabel(graphics, labels[8], offsetX + centerX, layout.toScreenY(102), true);
                }
            } else if (opponentStreak == 0) {
                drawLabel(graphics, labels[6], offsetX + centerX, layout.toScreenY(102), true);
            } else if (isFavored()) {
                drawLabel(graphics, labels[8], offsetX + centerX, layout.toScreenY(102), true);
            }
            // frameCount is shared with drawMessageTimer. The message is dropped only when it
            // equals exactly 15.
            if (frameCount == 15) {
                messageFlag = false;
            }
        } else if (hintFlag2) {
            engine.drawNumber(graphics, hintX, offsetX + centerX - 20, layout.toScreenY(102) + 5 + (engine.getDigitHeight() - 10) / 2);
            graphics.setColor(16777215);
            graphics.drawString("m", offsetX + centerX - 20 + engine.getDigitWidth() * 4, layout.toScreenY(102), Graphics.LEFT | Graphics.TOP);
            hintTimer++;
            // hintTimer is not reset here. Starting from 0, the distance shows for five frames.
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
            // Places the marker two marker widths to one side of the player, flipping at the same
            // 8900 split.
            int markerX = layout.toScreenX(racketPos < 8900 ? racketPos / 100 + markerWidth * 2 : racketPos / 100 - markerWidth * 2);
            int markerY = layout.toScreenY(ballPos / 100 - playerImage.getHeight());
            int tipX = markerX - (tipWidth - markerWidth) / 2;
            int tipY = markerY + (markerHeight - tipHeight) / 2;
            graphics.drawImage(backImage, markerX, markerY, Graphics.LEFT | Graphics.TOP);
            // Fill height shrinks as rankPos rises. Example: with fillHeight 40 and markerHeight
            // 50, rankPos 0 gives 35 rows and rankPos 10 gives 15.
            resourceLoader.drawClipped(graphics, barFill, markerX + markerWidth / 3, markerY + markerHeight / 12, 0, 0, fillWidth, fillHeight - (markerHeight - fillHeight) / 2 - rankPos * fillHeight / 20);
            if (hintFlag > 1) {
                // The tip is drawn without its last 1/13, then that slice is drawn alone, shifted
                // right by up to 11/13 of the width as swingPosRight goes from 0 to 20. Example:
                // tipWidth 26 gives a 2-pixel slice shifted up to 22 pixels.
                resourceLoader.drawClipped(graphics, barTip, tipX, tipY, 0, 0, tipWidth - tipWidth / 13, tipHeight);
                resourceLoader.drawClipped(graphics, barTip, tipX + swingPosRight * (tipWidth * 11 / 13) / 20, tipY, tipWidth - tipWidth / 13, 0, tipWidth / 13, tipHeight);
            }
            // Shown only at the top of the sweep. runServeState plays its sound under the same
            // rankPos 20 condition.
            if (rankPos == 20) {
                graphics.drawString("\u6700\u5927", markerX + 3, markerY - 1, Graphics.BOTTOM | Graphics.HCENTER);
            }
        }
    }

    private void drawStatusText(Graphics graphics) {
        // animFrame2 triggers: codes 2 and 3 open the store at frame 4, code 6 moves to state 42
        // at frame 17, and other codes except 4 do so at frame 8.
        if (bestDistance == 2 || bestDistance == 3) {
            if (animFrame2 == 4) {
                openStore();
            }
        } else if (bestDistance == 6) {
            if (animFrame2 == 17) {
                toggleFlag();
                setState2((byte) 42);
            }
        } else if (bestDistance != 4 && animFrame2 == 8) {
            toggleFlag();
            setState2((byte) 42);
        }
        // Code 4 shows the scoreboard for frames 0–1 and labels[5] for frames 2–11, then moves to
        // state 47.
        if (bestDistance == 4) {
            if (animFrame2 < 2) {
                openStore();
                drawScoreboard(graphics);
            } else if (animFrame2 < 12) {
                drawLabel(graphics, labels[5], offsetX + centerX, layout.toScreenY(102), true);
            } else {
                setState2((byte) 47);
            }
        } else {
            int length;
            // Score text for every code except 2, 3 and 4. The return skips the scoreboard branch
            // below.
            if (bestDistance != 2 && bestDistance != 3) {
                if (animFrame2 == 2) {
                }
                length = 0;
                if (cpuTurn) {
                    // 32, 45, 32 form " - ". Two three-digit values give 9 characters, exactly the
                    // size of digitBuffer.
                    int next = writeDigits(engine.digitCount(cpuMove), cpuMove, length);
                    digitBuffer[next++] = 32;
                    digitBuffer[next++] = 45;
                    digitBuffer[next++] = 32;
                    length = writeDigits(engine.digitCount(opponentSeed), opponentSeed, next);
                } else {
                    // 65, 68, 86 spell "ADV", written for a value of 4 instead of a number.
                    if (cpuMove == 4) {
                        digitBuffer[length++] = 65;
                        digitBuffer[length++] = 68;
                        digitBuffer[length++] = 86;
                    } else {
                        length = writeDigits(engine.digitCount(getLevelOffset(cpuMove)), getLevelOffset(cpuMove), length);
                    }
                    digitBuffer[length++] = 32;
                    digitBuffer[length++] = 45;
                    digitBuffer[length++] = 32;
                    if (opponentSeed == 4) {
                        digitBuffer[length++] = 65;
                        digitBuffer[length++] = 68;
                        digitBuffer[length++] = 86;
                    } else {
                        length = writeDigits(engine.digitCount(getLevelOffset(opponentSeed)), getLevelOffset(opponentSeed), length);
                    }
                }
                int startX = offsetX + centerX - length * layout.getCharWidth() / 2;
                for (int index = 0; index < length; ++index) {
                    layout.drawChar(graphics, digitBuffer[index], startX + index * layout.getCharWidth(), layout.toScreenY(102));
                }
                return;
            }
            // Codes 2 and 3 draw the scoreboard in the first two frames, or once more whenever
            // clearScreen is set. The flag is consumed here.
            if (animFrame2 < 2 || clearScreen) {
                clearScreen = false;
                openStore();
                drawScoreboard(graphics);
            }
        }
    }

    // Writes the decimal digits of value into digitBuffer from pos on and returns the next free position.
    private int writeDigits(int digits, int value, int pos) {
        // Only places 2, 1 and 0 exist, so at most three characters are written, and a place above
        // digits is skipped. 48 is the character code of '0'.
        for (int place = 2; place >= 0; --place) {
            if (place <= digits) {
                digitBuffer[pos++] = (char) (48 + value / engine.powerOf10(place) % 10);
            }
        }
        return pos;
    }

    private void drawMessageTimer(Graphics graphics) {
        // Without a label index the first phase is skipped.
        if (bestIndex == -1 && frameCount < 99) {
            frameCount = 99;
        } else if (frameCount >= 0 && frameCount < 12) {
            if (frameCount == 11) {
                frameCount = 99;
            }
            switch (bestIndex) {
                case 6:
                case 9:
                case 10:
                    drawLabel(graphics, labels[bestIndex], offsetX + centerX, layout.toScreenY(102), true);
            }
        }
        if (frameCount > 101 && frameCount < 112) {
            // Codes 4, 12, 13 and 14 show no label and move to state 46 at frame 102. Codes 11, 2
            // and 3 show theirs for frames 102–111, then move on. The rest just stop showing at
            // 112.
            if (bestDistance != 4 && bestDistance != 12 && bestDistance != 13 && bestDistance != 14) {
                drawLabel(graphics, labels[bestDistance], offsetX + centerX, layout.toScreenY(102), true);
                if (frameCount == 111 && (bestDistance == 11 || bestDistance == 2 || bestDistance == 3)) {
                    setState2((byte) 46);
                }
            } else if (frameCount == 102) {
                setState2((byte) 46);
            }
        }
        frameCount++;
    }

    private void drawCenterText(Graphics graphics) {
        if (introFlag) {
            drawScoreBoard(graphics);
        }
        if (aiDecision != -1) {
            if (animFrame2 < 13) {
                // aiDecision is -1 or an index into pointNames (0–2). The point label shows for
                // frames 0–12 and the win label for 13–22.
                drawLabel(graphics, pointNames[aiDecision], offsetX + centerX, layout.toScreenY(102), true);
            } else if (animFrame2 < 23) {
                drawWinLabel(graphics);
            }
        } else if (cpuTurn) {
            if (animFrame2 < 13) {
                drawLabel(graphics, labels[14], offsetX + centerX, layout.toScreenY(102), true);
            } else if (animFrame2 < 23) {
                drawWinLabel(graphics);
            }
        } else if (animFrame2 < 10) {
            drawWinLabel(graphics);
        }
    }

    private void drawWinLabel(Graphics graphics) {
        if (isFavored()) {
            drawLabel(graphics, labels[1], offsetX + centerX, layout.toScreenY(102), true);
        } else {
            drawLabel(graphics, labels[0], offsetX + centerX, layout.toScreenY(102), true);
        }
    }

    private boolean isFavored() {
        // Any cpuFlagType other than 0 or 1 gives false.
        return cpuFlagType == 0 && leftState == 1 || cpuFlagType == 1 && opponentStreak == 1;
    }

    private void drawScoreBoard(Graphics graphics) {
        // digitSheet holds ten equal glyphs in a row, and glyph n starts at n × digitWidth.
        int digitWidth = digitSheet.getWidth() / 10;
        int digitHeight = digitSheet.getHeight();
        int x = screenWidth + offsetX - digitWidth * 3 / 2 - dealerIcon.getWidth();
        int baseY = screenHeight + offsetY;
        int spare1 = 0;
        int spare2 = 0;
        // 8900 lies between 8300 and 9200, the edges of the two position ranges, so it tells which
        // range racketPos is in. The scoreboard flips sides with it.
        if (racketPos > 8900) {
            x = offsetX + 2;
        }
        resourceLoader.drawClipped(graphics, digitSheet, x, baseY - digitHeight * 2 - 2, digitWidth, 0, digitWidth, digitHeight);
        graphics.drawImage(dealerIcon, x + digitWidth, baseY - digitHeight * 2 - 1, Graphics.LEFT | Graphics.TOP);
        if (!cpuTurn) {
            // Values below 4 are mapped through getLevelOffset and drawn as tens and units, so the
            // mapped value must be 0–99. 4 and above shows the text instead.
            if (cpuMove < 4) {
                int digitValue = getLevelOffset(cpuMove);
                resourceLoader.drawClipped(graphics, digitSheet, x, baseY - digitHeight, (digitValue / 10) * digitWidth, 0, digitWidth, digitHeight);
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth, baseY - digitHeight, (digitValue % 10) * digitWidth, 0, digitWidth, digitHeight);
            } else {
                graphics.drawString("占先", x, baseY - digitHeight, Graphics.LEFT | Graphics.TOP);
            }
            if (opponentSeed < 4) {
                int digitValue = getLevelOffset(opponentSeed);
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth * 3, baseY - digitHeight, (digitValue / 10) * digitWidth, 0, digitWidth, digitHeight);
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth * 4, baseY - digitHeight, (digitValue % 10) * digitWidth, 0, digitWidth, digitHeight);
            } else {
                graphics.drawString("占先", x + digitWidth * 3, baseY - digitHeight, Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // Raw counts below 10 take one glyph nudged 4 pixels right. From 10 on they take tens
            // and units.
            if (cpuMove < 10) {
                resourceLoader.drawClipped(graphics, digitSheet, x + 4, baseY - digitHeight, cpuMove * digitWidth, 0, digitWidth, digitHeight);
            } else {
                resourceLoader.drawClipped(graphics, digitSheet, x, baseY - digitHeight, (cpuMove / 10) * digitWidth, 0, digitWidth, digitHeight);
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth, baseY - digitHeight, (cpuMove % 10) * digitWidth, 0, digitWidth, digitHeight);
            }
            if (opponentSeed < 10) {
                resourceLoader.drawClipped(graphics, digitSheet, x + 4 + digitWidth * 3, baseY - digitHeight, opponentSeed * digitWidth, 0, digitWidth, digitHeight);
            } else {
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth * 3, baseY - digitHeight, (opponentSeed / 10) * digitWidth, 0, digitWidth, digitHeight);
                resourceLoader.drawClipped(graphics, digitSheet, x + digitWidth * 4, baseY - digitHeight, (opponentSeed % 10) * digitWidth, 0, digitWidth, digitHeight);
            }
        }
        int rowH = tallyMark.getHeight() + 1;
        int rowY = screenHeight + offsetY - rowH * 5 / 2;
        int plateY = rowY - 2;
        int col1X;
        int plateX;
        if (racketPos > 8900) {
            col1X = offsetX + 4;
            plateX = col1X + 10;
        } else {
            col1X = screenWidth + offsetX - 12;
            plateX = col1X - 5 - kitImage.getWidth();
        }
        graphics.drawImage(kitImage, plateX, plateY, Graphics.LEFT | Graphics.BOTTOM);
        // Four slots: slots up to leftCount use the right half of tallyMark, the rest the left
        // half. This column grows upward from rowY, while the playerErrors column grows downward
        // from topY.
        for (int slot = 1; slot <= 4; ++slot) {
            if (slot > leftCount) {
                resourceLoader.drawClipped(graphics, tallyMark, col1X, rowY - slot * rowH, 0, 0, tallyMark.getWidth() / 2, tallyMark.getHeight());
            } else {
                resourceLoader.drawClipped(graphics, tallyMark, col1X, rowY - slot * rowH, tallyMark.getWidth() / 2, 0, tallyMark.getWidth() / 2, tallyMark.getHeight());
            }
        }
        int topY = offsetY + rowH * 5 / 4;
        int dealerY = topY + 40 - 2;
        int col2X;
        int dealerX;
        if (racketPos > 8900) {
            col2X = screenWidth + offsetX - 12;
            dealerX = col2X - 5 - coachPortrait.getWidth();
        } else {
            col2X = offsetX + 4;
            dealerX = col2X + 10;
        }
        graphics.drawImage(coachPortrait, dealerX, dealerY, Graphics.LEFT | Graphics.BOTTOM);
        for (int slot2 = 1; slot2 <= 4; ++slot2) {
            if (slot2 > playerErrors) {
                resourceLoader.drawClipped(graphics, tallyMark, col2X, topY + slot2 * rowH, 0, 0, tallyMark.getWidth() / 2, tallyMark.getHeight());
            } else {
                resourceLoader.drawClipped(graphics, tallyMark, col2X, topY + slot2 * rowH, tallyMark.getWidth() / 2, 0, tallyMark.getWidth() / 2, tallyMark.getHeight());
            }
        }
    }

    private void drawHeader(Graphics graphics) {
        drawHeaderBar(graphics);
        drawMenuLabel(graphics);
        if (animFrame2 < 15) {
            // % 3 keeps the index inside roundNames while cursorIndex is not negative. Frames 0–14
            // show the round, 15–29 the counts, and frame 30 moves to state 42.
            drawLabel(graphics, roundNames[cursorIndex % 3], offsetX + centerX, offsetY + baselineY + 2, true);
        } else if (animFrame2 == 30) {
            setState2((byte) 42);
        } else {
            drawLabel(graphics, "  盘    局", offsetX + centerX, offsetY + baselineY + 2, true);
            // 48 + value yields a digit character only for values 0–9.
            layout.drawChar(graphics, (char) (48 + leftGames), offsetX + centerX - 4 * layout.getCharWidth(), offsetY + baselineY + 2 + 2);
            layout.drawChar(graphics, (char) (48 + gameCount), offsetX + centerX, offsetY + baselineY + 2 + 2);
        }
    }

    void drawGameScore(Graphics graphics, int x, int y) {
        if (tallyFlag) {
            // tallyFlag survives only while animFrameB is 5 or 6 and clears itself on any other
            // frame.
            if (animFrameB != 5 && animFrameB != 6) {
                tallyFlag = false;
            } else {
                graphics.drawImage(favoredIcon, x + 10, y + 10, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (iconFlag) {
            if (animFrameB != 16 && animFrameB != 17) {
                if (animFrameB != 19 && animFrameB != 20) {
                    iconFlag = false;
                } else {
                    // flagIcon has 30×15 cells: the second is used for frames 19–20, the first for
                    // 16–17.
                    resourceLoader.drawClipped(graphics, flagIcon, x - 5, y + 15, 30, 0, 30, 15);
                }
            } else {
                resourceLoader.drawClipped(graphics, flagIcon, x - 5, y + 15, 0, 0, 30, 15);
            }
        }
        resourceLoader.drawClipped(graphics, playerImage, x, y, layout.getCellX(animFrameB), 0, layout.getCellWidth(animFrameB), playerImage.getHeight());
        // One-shot: the pointer is drawn for a single frame, right of the player on frame 15 and
        // left otherwise.
        if (markFlag) {
            if (animFrameB == 15) {
                resourceLoader.drawClipped(graphics, pointerIcon, x + layout.getCellWidth(animFrameB), y + pointerIcon.getHeight() * 5 / 3, pointerIcon.getWidth() / 2, 0, pointerIcon.getWidth() / 2, pointerIcon.getHeight());
            } else {
                resourceLoader.drawClipped(graphics, pointerIcon, x - pointerIcon.getWidth() / 2, y + pointerIcon.getHeight() * 5 / 3, 0, 0, pointerIcon.getWidth() / 2, pointerIcon.getHeight());
            }
            markFlag = false;
        }
        if (blinkFlag) {
            // The second frame of each pair (17 or 20) clears blinkFlag.
            switch (animFrameB) {
                case 16:
                    layout.drawButton(graphics, x, y, true, true);
                    break;
                case 17:
                    layout.drawButton(graphics, x, y, true, false);
                    blinkFlag = false;
                    break;
                case 19:
                    layout.drawButton(graphics, x, y, false, true);
                    break;
                case 20:
                    layout.drawButton(graphics, x, y, false, false);
                    blinkFlag = false;
            }
        }
    }

    void handleTick() {
        // Returns while a hit is registered (hitState 1), so at most one hit lands per swing until
        // hitState is cleared elsewhere.
        if (isBusy((byte) 1)) {
            return;
        }
        if (actionCode != 60) {
            if (actionCode >= 8 && actionCode <= 42) {
                keyDirection--;
            }
        }
        // Action 60 bypasses the window. Otherwise a hit is checked only while keyDirection is
        // still non-negative. In actions 8 to 42 keyDirection drops by two per tick, once above
        // and once at the end of this block.
        if (actionCode == 60 || keyDirection >= 0) {
            // 1 only when flagOne and hintShown are set and at least one rally hit has happened.
            int bonusFlag = flagOne && hintShown ? (rallyHits > 0 ? 1 : 0) : 0;
            // Vertical gap to the ball's next position (current plus velocity). A hit is tried
            // only for 0 < gap < 1400 and delayTicks of 2500 or less.
            int gap = ballPos - (ballPosY + ballVelY);
            // With the bonus armed and the press held past pressLimit, this tick switches to
            // action 60 instead of checking for a hit.
            if (bonusFlag != 0 && hintShown && actionCode != 60 && hitState == 0 && pressTicks > pressLimit) {
                setAction((byte) 60);
            } else if (delayTicks <= 2500 && gap > 0 && gap < 1400) {
                // Horizontal offset from the racket to the ball's next x, in the same ×100 units
                // as racketPos. Up to 1400 is action 20. Up to 2400 is action 30 with advanceFlag
                // and a counted rally hit. Up to 3500 is action 30 with pendingFlag, with no rally
                // hit and hitState unchanged. Beyond that nothing happens. Example: racketPos 6000
                // and next x 7800 give diff 1800, the second tier, with dirFlag 1.
                int diff = ballPosX + ballVelX - racketPos;
                int dist = abs(diff);
                if (dist <= 1400) {
                    if (diff > 0) {
                        cpuChoice = 1;
                    } else {
                        cpuChoice = 0;
                    }
                    rallyHits++;
                    hitState = 1;
                    setAction((byte) 20);
                    if (bonusFlag != 0) {
                        restartRequested = true;
                        setState2((byte) 44);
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
                    setAction((byte) 30);
                } else if (dist <= 3500) {
                    if (diff > 0) {
                        dirFlag = 1;
                    } else {
                        dirFlag = 0;
                    }
                    pendingFlag = true;
                    setAction((byte) 30);
                }
            }
            keyDirection--;
        }
    }

    private boolean isBusy(byte state) {
        return cpuDone || ballInPlay || hitState == state || aiMode == 4;
    }
}
