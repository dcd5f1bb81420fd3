import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for two mini-games, a main mode and a bonus mode; each mode has an update method and a
 * paint method that both switch on gameState.
 */
public class GameCanvas extends Canvas {
    Font defaultFont = Font.getDefaultFont();
    int fontHeight = defaultFont.getHeight();
    /**
     * Worked out once at construction from the canvas height, so it is not recalculated if the
     * height later changes.
     */
    int backY = getHeight() + 23;
    int screenWidth2 = getWidth();

    /**
     * Indexed by cursorIndex / 3, like costValues, so the two arrays must keep the same length and
     * order.
     */
    private static final String regionNames[] = {
        "\u4E9A\u6D32", "\u7F8E\u6D32", "\u6B27\u6D32", "\u6FB3\u6D32"
    };
    GameEngine recordStore;
    ResourceManager resourceLoader;
    private Image background;
    private GameUi layout;
    private static final int initialDelay = 2900;
    private static final byte rallyLimit = 40;
    private static final byte charOne = 49;
    private static final byte columnCount = 4;
    private static final byte levelCount = 2;
    private static final int cellPadding = 15;
    /**
     * Fee for each region, picked by cursorIndex / 3; a cursorIndex of 12 or more indexes past the
     * end and throws.
     */
    private int costValues[] = {
        1500, 3000, 4500, 6000
    };
    private static final int balanceLimit = 6200;
    private static final byte DIR_RIGHT = 1;
    private static final byte DIR_LEFT = 0;
    private static final int maxRounds = 5;
    private Image buttonImage;
    private Image ballSprite;
    private Image kitImage;
    private Image coachPortrait;
    private Image ringImage;
    private Image backImage;
    private Image ballIcon;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int baselineY;
    private int offsetX;
    private int offsetY;
    private boolean ballInPlay;
    private boolean aborted;
    private boolean dialogShown;
    private boolean inRound;
    private int ballPosX;
    private int ballPosY;
    private int selectedIndex;
    private int pressTicks;
    private int pressLimit;
    private byte animFrameA;
    private byte currentSet;
    private int moveStep;
    private int frame;
    private int baseAngle;
    private int animFrame;
    private byte actionCode;
    private byte musicFlag;
    private byte hintFlag;
    private byte animFrameB;
    private int timeLeft;
    private int rankPos;
    private int racketPos;
    private int ballPos;
    private boolean finished = false;
    private boolean isKeyLocked;
    private boolean isOverlayShown;
    private boolean busyFlag;
    private byte cpuFlagType;
    private byte cursorIndex = 0;
    private byte gameState;
    private byte pointIndex;
    private byte targetSide;
    private byte aimDirection;
    private int animFrame2;
    private int boxX;
    private int boxY;
    private int aimAngle;
    private int bonusPoints;
    private int hintIndex;
    private int descWidth;
    private int descHeight;
    private byte ballDir;
    private int flashStep;
    private boolean overflow;
    private int lastKey2;
    private int lineRanges[][] = new int[20][2];
    private Vector lineTexts = new Vector();

    // Draws the key help panel; sections that do not fit on the screen are left out
    private void drawBoardPanel(Graphics graphics, int x, int y)
    {
        int drawY = y + 5;
        overflow = false;
        int gridX = x + layout.getGridOffsetX();
        int pad = 2;
        int keyDx = layout.getKeySpacingX();
        int keyDy = layout.getKeySpacingY();
        int arrowDx = layout.getArrowSpacingX();
        int arrowDy = layout.getArrowSpacingY();
        if(descWidth == 0)
        {
            layout.drawSection(graphics, null, x, drawY, 0);
            graphics.drawImage(ringImage, gridX + keyDx, drawY + 5, 20);
            graphics.drawImage(ringImage, gridX + keyDx, (drawY + 5) + keyDy * 2, 20);
            graphics.drawImage(ringImage, gridX, (drawY + 5) + keyDy, 20);
            graphics.drawImage(ringImage, gridX + keyDx * 2, (drawY + 5) + keyDy, 20);
            layout.drawKey(graphics, '2', gridX + keyDx + pad, drawY + 5 + pad);
            layout.drawKey(graphics, '8', gridX + keyDx + pad, (drawY + 5 + pad) + keyDy * 2);
            layout.drawKey(graphics, '4', gridX + pad, (drawY + 5 + pad) + keyDy);
            layout.drawKey(graphics, '6', gridX + keyDx * 2 + pad, (drawY + 7) + keyDy);
            drawArrow(graphics, (gridX - 8) + arrowDx, (drawY + 5) - 8, (byte)3);
            drawArrow(graphics, (gridX - 8) + arrowDx, ((drawY + 5) - 8) + arrowDy * 2, (byte)2);
            drawArrow(graphics, gridX - 8, ((drawY + 5) - 8) + arrowDy, (byte)0);
            drawArrow(graphics, (gridX - 8) + arrowDx * 2, ((drawY + 5) - 8) + arrowDy, (byte)1);
            int rowY = drawY + layout.getSectionHeight(0);
            layout.drawSection(graphics, null, x, rowY, 1);
            graphics.drawImage(ringImage, gridX, (rowY + 5) + keyDy, 20);
            graphics.drawImage(ringImage, gridX + keyDx, (rowY + 5) + keyDy, 20);
            graphics.drawImage(ringImage, gridX + keyDx * 2, (rowY + 5) + keyDy, 20);
            layout.drawKeyRow(graphics, "456", gridX + pad, ((rowY + 5) + keyDy) + pad, 7, false);
            drawY = rowY + layout.getSectionHeight(1);
        }
        lastKey2 = 0;
        descHeight = 0;
        // Section 2 needs a 10-pixel gap above the bottom edge; section 3 only has to fit inside
        // the screen height.
        if(drawY + layout.getSectionHeight(2) < screenHeight - 10 && descWidth < 2)
        {
            layout.drawSection(graphics, null, x, drawY, 2);
            graphics.drawImage(ringImage, gridX + keyDx, drawY, 20);
            layout.drawKey(graphics, '5', gridX + keyDx + pad, drawY + pad);
            drawY += layout.getSectionHeight(2);
            descHeight = lastKey2 + 1;
        } else
        {
            lastKey2 = 1;
        }
        if(drawY + layout.getSectionHeight(3) < screenHeight)
        {
            layout.drawSection(graphics, null, x, drawY, 3);
            graphics.drawImage(ringImage, gridX, drawY + keyDy, 20);
            layout.drawKey(graphics, '1', gridX + pad, drawY + keyDy + pad);
            drawArrow(graphics, gridX - 8, (drawY + keyDy) + 3, (byte)0);
            graphics.drawImage(ringImage, gridX + keyDx * 2, drawY + keyDy, 20);
            layout.drawKey(graphics, '3', gridX + keyDx * 2 + pad, drawY + keyDy + pad);
            drawArrow(graphics, (gridX - 8) + arrowDx * 2, (drawY + keyDy) + 3, (byte)1);
            overflow = true;
            descHeight = lastKey2 + 1;
        } else
        if(lastKey2 != 1)
        {
            lastKey2 = 2;
        }
    }


    /**
     * Main-mode states: 1 sets up a point, 2 waits, 3 aims, 4 is ball flight, 5 shows the result,
     * 6 and 7 show the final failure or success text.
     */
    private void updateMainState(){
        switch(gameState)
        {
        case 1:
            initRandomTable();
            overflow = true;
            isKeyLocked = true;
            busyFlag = false;
            // Picks one of three target positions; aimDirection is later compared with targetSide
            // to decide whether a shot earns the bonus.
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
            // beginRound ends by setting gameState to 2, so state 1 only runs for a single update.
            startRound();
            beginRound((byte)0, (byte)2);
            setAction((byte)5);
            animFrame2 = 0;
            break;

        case 2:
            // Keys stay locked for 16 ticks of animFrame2 before aiming starts.
            if(animFrame2 > 15)
            {
                animFrame2 = 0;
                isKeyLocked = false;
                gameState = 3;
            }
            break;

        case 3:
            advanceFrame();
            break;

        case 4:
            updateBall();
            stepStateMachine();
            // On set 0 the character moves by +moveStep using frames 7/8; on set 1 it moves by
            // -moveStep using frames 9/10, alternating on animFrame2 parity.
            if(currentSet == 0)
            {
                setAnimFrame(7 + animFrame2 % 2);
                baseAngle += moveStep;
            } else
            {
                setAnimFrame(9 + animFrame2 % 2);
                baseAngle -= moveStep;
            }
            // The flag set in state 1 is cleared once the ball is on the aimed side and ballPosY
            // has dropped below 7700.
            if(targetSide == aimDirection)
                if(overflow && ballPosY < 7700)
                    overflow = false;

            // The flight ends when ballPosY leaves the 2500–20000 band or pressLimit runs more
            // than 30 past pressTicks. A shot on the aimed side adds 1500.
            if(ballPosY < 2500 || ballPosY > 20000 || pressLimit > 30 + pressTicks)
            {
                if(targetSide == aimDirection)
                {
                    bonusPoints += 1500;
                    busyFlag = true;
                }
                animFrame2 = 0;
                gameState = 5;
            }
            break;

        case 5:
            if(animFrame2 > 25)
            {
                inRound = true;
                advanceRound();
            }
            break;
        }
    }

    private void advanceRound()
    {
        // On an aborted point, the increment is undone and the same point is replayed.
        pointIndex++;
        if(aborted)
        {
            gameState = 1;
            pointIndex--;
        } else
        {
            // After five points (pointIndex reaches 5, matching maxRounds), the player's total is
            // compared with the fee. Example: cursorIndex 4 selects fee 3000; timeLeft 1800 plus
            // bonusPoints 1500 gives 3300, which goes to state 7.
            if(pointIndex > 4)
            {
                if(timeLeft + bonusPoints >= costValues[cursorIndex / 3])
                {
                    gameState = 7;
                    timeLeft += bonusPoints;
                    // The text width of 112 fits inside the 120-pixel frame drawn in states 6 and
                    // 7.
                    wrapText(defaultFont, "\u4F60\u83B7\u5F97\u7684 " + bonusPoints + "\u5956\u91D1\u662F:" + regionNames[cursorIndex / 3] + " \u53C2\u8D5B\u8D39", 112);
                } else
                {
                    gameState = 6;
                    wrapText(defaultFont, "\u4F60\u83B7\u5F97\u7684 " + bonusPoints + "\u5956\u91D1\u662F:" + regionNames[cursorIndex / 3] + " \u83B7\u5F97\u53C2\u8D5B\u8D39\u5931\u8D25.\u8BF7\u91CD\u65B0\u518D\u6765.", 112);
                }
                pointIndex = 0;
            } else
            {
                // Between points, the side swaps by toggling currentSet.
                gameState = 1;
                if(currentSet == 0)
                    currentSet = 1;
                else
                    currentSet = 0;
            }
        }
    }


    private void paintMain(Graphics graphics) {
        if(gameState == 0)
        {
            graphics.drawImage(background, 0, 0, 20);
            boxX = offsetX + (screenWidth - 120) / 2;
            boxY = offsetY + (screenHeight - 128) / 2;
            drawFrame(graphics, boxX, boxY, 120, 136);
            switch(hintIndex)
            {
            case 0:
                drawTextLines(graphics, defaultFont, "\u628A\u5BF9\u65B9\u6253\u8FC7\u6765\u7684\u7403\u6253\u8FC7\u53BB,\u901A\u8FC7\u5BF9\u65B9\u573A\u5730\u4E0A\u4EFB\u610F\u51FA\u73B0\u7684\u73AF\u5F62\u76EE\u6807\u5C31\u53EF\u4EE5\u83B7\u5F97\u5956\u91D1~", boxX + 3, boxY + 3, 10, 0);
                // Subtracting the current translation places the text at absolute screen
                // coordinates, whatever the translation is. Anchor 33 is HCENTER|BOTTOM.
                graphics.drawString((new StringBuffer()).append("\u53C2\u8D5B\u8D39 - $").append(costValues[cursorIndex / 3]).toString(), (screenWidth2 - graphics.getTranslateX()) / 2, backY - graphics.getTranslateY(), 33);
                break;

            case 1:
                graphics.drawImage(coachPortrait, boxX + 3, boxY + 3, 20);
                drawTextLines(graphics, defaultFont, "\u73AF\u5F62\u76EE\u6807\u5728\u5DE6\u8FB9\u65F6\u63094\u53F7,\u4E2D\u95F4\u65F65\u53F7,\u53F3\u8FB9\u65F66\u53F7", boxX + 3, boxY + 3 + coachPortrait.getHeight(), 10, 0);
                break;

            case 2:
                graphics.drawImage(kitImage, boxX + 3, boxY + 3, 20);
                drawTextLines(graphics, defaultFont, "\u5DE6\u8FB94\u53F7,\u4E2D\u592E5\u53F7,\u53F3\u8FB96\u53F7\u51FB\u7403~~ \u8BB0\u4F4F~", boxX + 3, boxY + 3 + kitImage.getHeight(), 10, 0);
                break;
            }
            return;
        }
        graphics.drawImage(background, 0, 0, 20);
        drawCharAt(graphics, layout.centerXOf(fromFixedPoint(baseAngle) - layout.getCharOffsetX(animFrameA)), layout.centerYOf(scaleDown(animFrame)));
        graphics.drawImage(ballIcon, layout.centerXOf(aimAngle), layout.centerYOf(90), 33);
        drawField(graphics);
        drawGameScore(graphics, layout.centerXOf(racketPos / 100 - layout.getScoreOffsetX(animFrameB)), layout.centerYOf(ballPos / 100 - 35));
        // The header and fee panel are drawn outside the aiming and flight states (3 and 4), and
        // only while keys are locked.
        if((gameState > 4 || gameState < 3) && isKeyLocked)
        {
            drawHeaderBar(graphics);
            drawLabel(graphics, (new StringBuffer()).append(pointIndex + 1).append(" / ").append(5).toString(), offsetX + centerX, offsetY + baselineY + 2, true);
            // The panel sits at the left edge on set 1 and at the right edge otherwise. Example:
            // with fontHeight 16, the box is 58 wide at x = screenWidth - 59.
            boxX = (currentSet == 1 ? 0 : screenWidth - (fontHeight * 4 - 5)) + offsetX;
            boxY = (backY - 0x20 - fontHeight) + offsetY;
            graphics.setColor(0xffb600);
            graphics.fillRect(boxX, boxY, fontHeight * 4 - 6, 0x20 + fontHeight);
            graphics.setColor(0x494955);
            graphics.drawRect(boxX, boxY, fontHeight * 4 - 6, 0x20 + fontHeight);
            graphics.setColor(0xffffff);
            graphics.drawString("\u53C2\u8D5B\u8D39\u7528", boxX + 3, boxY + 1, 20);
            graphics.drawImage(buttonImage, boxX + 3, ((boxY + 2) - 0) + 12 + 3 + 2, 20);
            graphics.drawImage(buttonImage, boxX + 3, ((boxY + 2) - 0) + 12 + 3 + 2 + 12, 20);
            recordStore.drawNumber(graphics, costValues[cursorIndex / 3], (boxX + 3) - 0 + 10, (boxY + 1) - 0 + 12 + 3 + 2 + 2);
            recordStore.drawNumber(graphics, timeLeft + bonusPoints, (boxX + 3) - 0 + 10, (boxY + 1) - 0 + 12 + 3 + 2 + 12 + 2);
        }
        // The result text depends on busyFlag first, then aborted; otherwise the failure text is
        // shown.
        if(gameState == 5)
            if(busyFlag)
                graphics.drawString("\u6210\u529F!", (screenWidth2 + offsetX) / 2, backY / 2 - 15, 17);
            else
            if(aborted)
                graphics.drawString("\u64E6\u7F51!", (screenWidth2 + offsetX) / 2, backY / 2 - 15, 17);
            else
                graphics.drawString("\u5931\u8D25!", (screenWidth2 + offsetX) / 2, backY / 2 - 15, 17);
        if(gameState == 6)
        {
            boxX = offsetX + (screenWidth - 120) / 2;
            boxY = offsetY + (screenHeight - 136) / 2;
            drawFrame(graphics, boxX, boxY, 120, 136);
            drawTextLines(graphics, defaultFont, "\u4F60\u83B7\u5F97\u7684 " + bonusPoints + "\u5956\u91D1\u662F:" + regionNames[cursorIndex / 3] + " \u83B7\u5F97\u53C2\u8D5B\u8D39\u5931\u8D25.\u8BF7\u91CD\u65B0\u518D\u6765.", boxX + 3, boxY + 3, 10, 0);
        } else
        if(gameState == 7)
        {
            boxX = offsetX + (screenWidth - 120) / 2;
            boxY = offsetY + (screenHeight - 136) / 2;
            drawFrame(graphics, boxX, boxY, 120, 136);
            drawTextLines(graphics, defaultFont, "\u4F60\u83B7\u5F97\u7684 " + bonusPoints + "\u5956\u91D1\u662F:" + regionNames[cursorIndex / 3] + " \u53C2\u8D5B\u8D39", boxX + 3, boxY + 3, 10, 0);
            return;
        }
    }

    /**
     * Draws a 32-pixel band centred vertically, with 2-pixel stripes at offsets 1 and 29 inside
     * it.
     */
    private void drawHeaderBar(Graphics graphics){
       graphics.setColor(0x80F8);
       graphics.fillRect(offsetX, offsetY + (screenHeight - 32) / 2, screenWidth, 32);
       graphics.setColor(0xF8F8);
       graphics.fillRect(offsetX, offsetY + (screenHeight - 32) / 2 + 1, screenWidth, 2);
       graphics.fillRect(offsetX, offsetY + (screenHeight - 32) / 2 + 29, screenWidth, 2);
    }

    /**
     * Bonus mode has the same state numbering, but beginRound jumps straight to state 3, so state
     * 2 is never waited on.
     */
    private void updateBonusState() {

        switch(gameState)
        {
        case 1:
            initRandomTable();
            busyFlag = false;
            isKeyLocked = true;
            inRound = true;
            hintFlag = 0;
            // The target's x position is shifted by a random amount, with a separate base for each
            // value of musicFlag, which alternates every round.
            if(musicFlag == 1)
                aimAngle = 50 + randomInRange(0, 36);
            else
                aimAngle = 89 + randomInRange(0, 36);
            startRound();
            beginRound((byte)1, (byte)3);
            break;
        case 2:
        default:
            break;

        case 3:
            advanceFrame();
            break;

        case 4:
            updateBall();
            setPhase(0 + animFrame2 % 2);
            int ballRow = ballPosY / 100;
            // A hit counts only once per round, while the ball row is between 71 and 83 and within
            // 6 pixels horizontally of the target; the sign of dx picks the fall direction.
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
                // Every tick inside the hit band leaves here, hit or not, so the end-of-flight
                // check waits until the ball has left the band.
                break;
            }
            if(ballPosY < 2500 || ballPosY > 20000 || pressLimit > 30 + pressTicks)
            {
                animFrame2 = 0;
                gameState = 5;
                if(busyFlag)
                    bonusPoints++;
            }
            break;

        case 5:
            if(animFrame2 > 10)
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
            // Ten rounds end the bonus mode; there is no fee check, only the point total.
            if(pointIndex > 9)
            {
                gameState = 7;
                wrapText(defaultFont, "\u4F60\u83B7\u5F97\u7684\u79EF\u5206\u662F " + bonusPoints + "\u5206", 112);
            } else
            {
                gameState = 1;
                if(musicFlag == 0)
                    musicFlag = 1;
                else
                    musicFlag = 0;
            }
        }
    }

    private void paintBonus(Graphics graphics){

        if(gameState == 0)
        {
            graphics.drawImage(background, 0, 0, 20);
            boxX = offsetX + (screenWidth - 120) / 2;
            boxY = offsetY + (screenHeight - 128) / 2;
            drawFrame(graphics, boxX, boxY, 120, 136);
            switch(hintIndex)
            {
            case 0:
                drawTextLines(graphics, defaultFont, "\u53D1\u7403\u628A\u573A\u5730\u4E0A\u7AEF\u7684\u996E\u6599\u74F6\u7ED9\u5F04\u5012~ \u6240\u83B7\u79EF\u5206\u53EF\u63D0\u9AD8\u81EA\u5DF1\u7684\u80FD\u529B\u503C.|", boxX + 3, boxY + 3, 10, 0);
                break;

            case 1:
                graphics.drawImage(coachPortrait, boxX + 3, boxY + 3, 20);
                drawTextLines(graphics, defaultFont, "\u638C\u63E1\u597D\u5BF9\u65B9\u573A\u5730\u4E2D\u996E\u6599\u74F6\u7684\u4F4D\u7F6E\u540E,\u5728\u6A2A\u5411\u4F4D\u7F6E\u6253~~@@", boxX + 3, boxY + 3 + coachPortrait.getHeight(), 10, 0);
                break;

            case 2:
                graphics.drawImage(kitImage, boxX + 3, boxY + 3, 20);
                drawTextLines(graphics, defaultFont, "\u539F\u6765\u53D1\u7403\u65F6\u7684\u7AD9\u4F4D\u4E0E\u5BF9\u65B9\u573A\u5730\u7684\u996E\u6599\u74F6\u7684\u4F4D\u7F6E\u6709\u5173\u7CFB\u554A~~!!", boxX + 3, boxY + 3 + kitImage.getHeight(), 10, 0);
                break;
            }
            return;
        }
        graphics.drawImage(background, 0, 0, 20);
        drawField(graphics);
        drawGameScore(graphics, layout.centerXOf(racketPos / 100 - layout.getScoreOffsetX(animFrameB)), layout.centerYOf(ballPos / 100 - 35));
        if(busyFlag)
        {
            // A hit shows a 16x16 frame from the sprite strip: x 16 then 0 for a left fall, or x
            // 44 then 60 for a right fall. flashStep stops at 1 and holds the last frame. Before a
            // hit, the 12-wide frame at x 32 is shown.
            if(ballDir == 0)
                resourceLoader.drawClipped(graphics, ballSprite, layout.centerXOf(aimAngle - 8), layout.centerYOf(69), (1 - flashStep) * 16, 0, 16, 16);
            else
                resourceLoader.drawClipped(graphics, ballSprite, layout.centerXOf(aimAngle - 8), layout.centerYOf(69), 44 + flashStep * 16, 0, 16, 16);
            if(flashStep < 1)
                flashStep++;
        } else
        {
            resourceLoader.drawClipped(graphics, ballSprite, layout.centerXOf(aimAngle - 6), layout.centerYOf(69), 32, 0, 12, 16);
        }
        if(cpuFlagType == 1 && actionCode == 9)
            drawMaxMarker(graphics);
        if(gameState < 5)
        {
            if(hintFlag == 0 && isKeyLocked)
            {
                drawHeaderBar(graphics);
                drawLabel(graphics, (new StringBuffer()).append(pointIndex + 1).append(" / ").append(10).toString(), offsetX + centerX, offsetY + baselineY + 2, true);
                // The points box goes to the left edge when musicFlag is 1, otherwise to the right
                // edge.
                boxX = (musicFlag == 1 ? 0 : screenWidth - 67) + offsetX;
                boxY = (screenHeight - 19) + offsetY;
                graphics.setColor(0xffffff);
                graphics.fillRect(boxX, boxY, 66, 18);
                graphics.setColor(0x494955);
                graphics.drawRect(boxX, boxY, 66, 18);
                graphics.setColor(0x6ddb00);
                graphics.fillRect(boxX + 3, boxY + 3, 61, 13);
                graphics.setColor(0x499200);
                graphics.fillRect(boxX + 4, boxY + 4, 59, 11);
                layout.drawTag(graphics, "POINT", false, boxX + 5, boxY + 6, 0, false);
                recordStore.drawNumber(graphics, bonusPoints, (boxX + 5) - 0 + 40, (boxY + 6) - 0);
            }
        } else
        if(gameState == 5)
            if(busyFlag)
                graphics.drawString("\u6210\u529F!", (screenWidth2 + offsetX) / 2, backY / 2 - 15, 17);
            else
            if(aborted)
                graphics.drawString("\u64E6\u7F51!", (screenWidth2 + offsetX) / 2, backY / 2 - 15, 17);
            else
                graphics.drawString("\u5931\u8D25!", (screenWidth2 + offsetX) / 2, backY / 2 - 15, 17);
        if(gameState == 7)
        {
            boxX = offsetX + (screenWidth - 120) / 2;
            boxY = offsetY + (screenHeight - 136) / 2;
            drawFrame(graphics, boxX, boxY, 120, 136);
            drawTextLines(graphics, defaultFont, "\u4F60\u83B7\u5F97\u7684\u79EF\u5206\u662F " + bonusPoints + "\u5206", boxX + 3, boxY + 3, 10, 0);
            return;
        }
    }

    // Draws up to maxLines wrapped lines starting at firstLine; returns the y below the last line
    private int drawTextLines(Graphics graphics, Font font, String s, int x, int y, int maxLines, int firstLine)
    {
        int line;
        for(line = firstLine; line < firstLine + maxLines; line++)
        {
            // The last row of lineRanges is kept for the -1 end marker, so at most 19 lines can be
            // drawn.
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

        lastKey2 = line;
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
            // The first guess is width / lineHeight characters, grown one at a time until the
            // piece measures at least width - lineHeight. Example: width 112 and height 16 start
            // at 7 characters and stop once the piece reaches 96 pixels.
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
            int breakAt = s.substring(start, start + count).indexOf('|');
            if(breakAt < 0)
            {
                lineRanges[line][1] = start + count;
                start = lineRanges[line][1];
            } else
            {
                // The line ends just before the '|', and the '|' itself is skipped.
                lineRanges[line][1] = start + breakAt;
                start = lineRanges[line][1] + 1;
            }
            lineTexts.addElement(s.substring(lineRanges[line][0], lineRanges[line][1]).trim());
            line++;
        }
        lineRanges[line][0] = -1;
        lineRanges[line][1] = -1;
    }

    /**
     * Counters and state are reset before gameState is set; targetSide -1 matches no aim direction
     * until a shot sets it.
     */
    private void beginRound(byte flagType, byte state)
    {
        cpuFlagType = flagType;
        targetSide = -1;
        resetCounters();
        clearState();
        clearRound();
        gameState = state;
        resetSpeed((byte)5);
        setAction((byte)5);
    }

    private void drawPlayerAnim(Graphics graphics, int tick)
    {
        // Over a 60-tick cycle the frames run 0/1, then 2–6, 0/1, 7/8, 11/12, 9/10 and 13/14, in
        // bands of 10, 5, 5, 10, 10, 10 and 10 ticks.
        tick %= 60;
        if(tick < 10)
            animFrameB = (byte)(0 + animFrame2 % 2);
        else
        if(tick < 15)
            animFrameB = (byte)(2 + animFrame2 % 5);
        else
        if(tick < 20)
            animFrameB = (byte)(0 + animFrame2 % 2);
        else
        if(tick < 30)
            animFrameB = (byte)(7 + animFrame2 % 2);
        else
        if(tick < 40)
            animFrameB = (byte)(11 + animFrame2 % 2);
        else
        if(tick < 50)
            animFrameB = (byte)(9 + animFrame2 % 2);
        else
        if(tick < 60)
            animFrameB = (byte)(13 + animFrame2 % 2);
        drawGameScore(graphics, racketPos / 100 - layout.getScoreOffsetX(animFrameB), ballPos / 100 - 35);
    }



    private void updateBallDraw(Graphics graphics, int tick)
    {
        // Same 60-tick frame schedule as drawPlayerAnim, applied to animFrameA.
        tick %= 60;
        if(tick < 10)
            animFrameA = (byte)(0 + animFrame2 % 2);
        else
        if(tick < 15)
            animFrameA = (byte)(2 + animFrame2 % 5);
        else
        if(tick < 20)
            animFrameA = (byte)(0 + animFrame2 % 2);
        else
        if(tick < 30)
            animFrameA = (byte)(7 + animFrame2 % 2);
        else
        if(tick < 40)
            animFrameA = (byte)(11 + animFrame2 % 2);
        else
        if(tick < 50)
            animFrameA = (byte)(9 + animFrame2 % 2);
        else
        if(tick < 60)
            animFrameA = (byte)(13 + animFrame2 % 2);
        drawCharAt(graphics, fromFixedPoint(baseAngle) - layout.getCharOffsetX(animFrameA), scaleDown(animFrame));
    }

    /**
     * Puts the action, speed, phase and frame back to their idle values.
     */
    private void resetGame()
    {
        setAction((byte)5);
        resetSpeed((byte)5);
        setPhase(0 + animFrame2 % 2);
        setAnimFrame(0 + animFrame2 % 2);
    }


}
