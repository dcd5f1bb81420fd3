import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
    Font defaultFont = Font.getDefaultFont();
    int fontHeight = defaultFont.getHeight();
    /**
     * Used with anchor 40 (BOTTOM | RIGHT) to place "返回" at the right edge.
     */
    int backY = getHeight() + 23;
    int screenWidth2 = getWidth();
    private static final String[] pointLabels = {"局点", "盘点", "赛点"};
    private static final String[] regionNames = {"亚洲", "美洲", "欧洲", "澳洲"};
    private static final String[] menuItems = {"开始游戏", "继续游戏", "设置游戏", "游戏帮助", "游戏关于", "退出游戏"};
    GameEngine recordStore;
    ResourceManager resourceLoader;
    private Graphics graphics;
    private Image background;
    private GameUi layout;
    private static final int BASE_LIMIT = 2900;
    public static final byte MODE_FINAL = 4;
    private static final byte TEXT_ANCHOR = 40;
    private static final byte REGION_COUNT = 4;
    private static final byte PLAYERS_PER_REGION = 3;
    private static final int cellPadding = 15;
    // region of each of the 12 players
    private byte[] skillGroup = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
    /**
     * One position per region, indexed by the values in skillGroup. Offsets are relative to
     * boxX/boxY.
     */
    private int[][] teamPositions = {
        {86, 21}, {18, 22}, {54, 19}, {90, 47}
    };
    private static long frameDelay = 30L;
    private static final int COURT_LIMIT = 8800;
    private static final int MAX_Y = 9500;
    private static final byte DIR_RIGHT = 1;
    private static final byte sideFlagB = 0;
    private static final int phaseCount = 5;
    private static final int MENU_ITEM_COUNT = 6;

    private Image arrowImage;
    private Image backImage;
    private Image cupImage;
    private Image ballIcon;

    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int baselineY;
    private int offsetX;
    private int offsetY;

    private boolean busyFlag;
    private boolean cpuDone;
    private int rankPos;
    private byte animStep2;
    private byte currentIndex;
    private int selectedIndex;
    private int chosenTech;
    private int selectedTeam;
    private byte currentGroup;
    private byte subState;
    private byte cursorSlot;
    private int bonusA;
    private int bonusB;
    private int bonusC;
    private int tickCount;

    private boolean firstRun = true;
    private boolean finished = false;
    private boolean soundOn = true;
    private boolean isKeyLocked;
    private boolean isOverlayShown;
    private boolean ballInPlay;
    private boolean clearScreen;

    private byte menuState = 0;
    private byte hitState;
    private byte cursorIndex = 0;
    private byte currentScreen;
    private byte activeState;
    private byte difficultyChoice = 0;

    private int animFrame2;
    private int animStep;
    private int boxX;
    private int boxY;
    private int bonusPoints;
    private int lastKey;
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

    private boolean active;

    public void showPlayerSelect() {
        boxX = (screenWidth - 90) / 2;
        boxY = (screenHeight - 120) / 2;
        // Keeps the grid below the title line at the top.
        if (boxY < 26) boxY = 26;
        
        layout.drawBackground(graphics, true, false, false, screenWidth, screenHeight);
        
        graphics.drawString("选择选手", 1, 1, 20);
        drawBackButton(graphics);
        graphics.setColor(0xffffff);
        graphics.fillRect(boxX - 2, boxY - 2, 92, 121);
        
        try {
            int[] colors = {0xff9255, 0x9292ab, 0x009255, 0x4992ff};
            // The grid is 12 cells in 4 rows of 3 with a 29 px pitch, each row coloured by region
            // (i / 3).
            for (int i = 0; i < 12; i++) {
                graphics.setColor(colors[i / 3]);
                graphics.fillRect(boxX + (i % 3) * 29 + 1, boxY + (i / 3) * 29 + 1, 28, 28);
                // The names are zero-padded below 10: "/m00" to "/m09", then "/m10" and "/m11". A
                // failed load stops drawing the remaining cells.
                Image playerImg = resourceLoader.loadImage((i < 10 ? "/m0" : "/m") + i);
                graphics.drawImage(playerImg, boxX + (i % 3) * 29 + 1, boxY + (i / 3) * 29 + 1, Graphics.TOP | Graphics.LEFT);
            }
        } catch (IOException e) {}
    }

    private void drawBackButton(Graphics g) {
        g.drawString("返回", screenWidth2, backY, TEXT_ANCHOR);
    }

    public void drawFrame(Graphics g, int x, int y, int w, int h) {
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
        // The caller's clip is saved here and restored after tiling. Tiles start 2 px in, so the
        // white border stays visible.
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
        graphics.fillRect(x, y, cupImage.getWidth() + 2, cupImage.getHeight() / 3 + 2);
        // cupImage holds three equal horizontal strips, and index picks one. The bar backdrop is
        // filled first in the current colour.
        resourceLoader.drawClipped(graphics, cupImage, x + 1, y + 1, 0, index * cupImage.getHeight() / 3, cupImage.getWidth(), cupImage.getHeight() / 3);
        fillProgress(graphics, x, y, percent);
    }

    private void fillProgress(Graphics g, int x, int y, int percent) {
        // Covers the part of the bar beyond percent in the current colour. With a 60 px wide image
        // and percent 25, the cover starts 15 px in and is 45 px wide.
        g.fillRect(x + 1 + percent * cupImage.getWidth() / 100, y + 1, cupImage.getWidth() - percent * cupImage.getWidth() / 100, cupImage.getHeight() / 3);
    }

    private int drawFlag(Graphics g, int x, int y, byte teamIndex) {
        Image flagImg = null;
        int h = 0;
        try {
            flagImg = resourceLoader.loadImage("/flags");
            h = flagImg.getHeight();
            // The flag sheet is 10 equal frames side by side, chosen by teamIndex. Returns 0 if
            // the sheet fails to load.
            resourceLoader.drawClipped(g, flagImg, x, y, teamIndex * flagImg.getWidth() / 10, 0, flagImg.getWidth() / 10, h);
        } catch (IOException e) {}
        return h;
    }

    public void drawArrow(Graphics g, int x, int y, byte direction) {
        // The arrow sheet is a row of 7x7 frames, and direction picks the frame.
        resourceLoader.drawClipped(g, arrowImage, x, y, 7 * direction, 0, 7, 7);
    }

    public void drawArrowLabel(Graphics g, int x, int y, byte direction, String text) {
        switch (direction) {
            case sideFlagB:
                resourceLoader.drawClipped(g, arrowImage, x, y, 7 * direction, 0, 7, 7);
                // Centres the text line vertically on the 7 px arrow.
                g.drawString(text, x + 2 + 7, y - (fontHeight - 7) / 2, 20);
                break;
            case DIR_RIGHT:
                resourceLoader.drawClipped(g, arrowImage, x, y, 7 * direction, 0, 7, 7);
                // Text is placed to the left of the arrow, its width estimated as length times
                // layout.charWidth().
                g.drawString(text, x - text.length() * layout.charWidth() - 2, y - (layout.lineHeight() - 7) / 2, 20);
                break;
            default:
                return;
        }
    }

    public void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void setActive(boolean active) { 
        this.active = active;
    }

    // ------------------------------------------
    // 游戏渲染主循环
    // ------------------------------------------
    protected void paint(Graphics graphics) {
        graphics.translate(translateX, translateY);
        switch (currentScreen) {
            case 0: paintBlank(graphics); break;
            case 1: paintMainMenu(graphics); break;
            case 2: paintTick(graphics); break;
            case 5: paintDifficulty(graphics); break;
            case 6: paintRules(graphics); break;
            case 7: paintContact(graphics); break;
            case 8: paintFade(graphics); break;
            case 20: paintTeamGrid(graphics); break;
            case 21: paintIntro(graphics); break;
            case 26: paintMoveAnimation(graphics); break;
            case 27: paintConfirm(graphics); break;
            case 28: paintScores(graphics); break;
            case 29: paintSettings(graphics); break;
            case 39:
                // requestRepaint sets clearScreen, so the screen stored in activeState is redrawn
                // once beneath the status overlay. Later frames repaint only the overlay.
                if (clearScreen) {
                    clearScreen = false;
                    paintWithOffset(graphics);
                }
                paintStatus(graphics);
                break;
            case 41:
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
                applyCamera(graphics); updateMainState(); paintMain(graphics); break;
            case 49:
                applyCamera(graphics); updateBonusState(); paintBonus(graphics); break;
            case 52:
                applyCamera(graphics); graphics.drawImage(background, 0, 0, 20); break;
            case 53:
                applyCamera(graphics); paintEnd(graphics); break;
        }
        // animFrame2 is the shared frame counter behind every blink, scroll and wipe. It advances
        // once per paint, whatever screen is shown.
        animFrame2++;
    }

    protected void paintWithOffset(Graphics graphics) {
        switch (activeState) {
            case 0: paintBlank(graphics); break;
            case 1: paintMainMenu(graphics); break;
            case 2: paintTick(graphics); break;
            case 5: paintDifficulty(graphics); break;
            case 6: paintRules(graphics); break;
            case 7: paintContact(graphics); break;
            case 8: paintFade(graphics); break;
            case 20: paintTeamGrid(graphics); break;
            case 21: paintIntro(graphics); break;
            case 26: paintMoveAnimation(graphics); break;
            case 27: paintConfirm(graphics); break;
            case 28: paintScores(graphics); break;
            case 29: paintSettings(graphics); break;
            case 39: paintStatus(graphics); break;
            case 41:
                applyCamera(graphics); drawScreen(graphics); drawHeader(graphics); break;
            case 42:
                applyCamera(graphics); drawScreen(graphics); if (isKeyLocked) drawCenterText(graphics); break;
            case 43:
                applyCamera(graphics); paintGame(graphics); break;
            case 44:
                applyCamera(graphics); drawAnimFrame(graphics); break;
            case 45:
                applyCamera(graphics); drawScreen(graphics); drawMessageTimer(graphics); break;
            case 46:
                applyCamera(graphics); drawScreen(graphics); drawStatusText(graphics); break;
            // Unlike paint, none of these cases call resetGame, advanceFrame, updateMainState or
            // updateBonusState. Redrawing the screen under an overlay therefore never steps game
            // logic a second time.
            case 48:
                applyCamera(graphics); paintMain(graphics); break;
            case 49:
                applyCamera(graphics); paintBonus(graphics); break;
            case 52:
                applyCamera(graphics); graphics.drawImage(background, 0, 0, 20); break;
            case 53:
                applyCamera(graphics); paintEnd(graphics); break;
        }
        graphics.translate(offsetX, offsetY);
    }

    // ------------------------------------------
    // UI 场景绘制
    // ------------------------------------------
    private void paintIntro(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        drawPlayerAnim(g, animFrame2);
    }

    private void paintTeamGrid(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        // 87 is three 29 px cells. Slot 5 gives 145 % 87 = 58 (column 2) and 145 / 87 = 1, so y is
        // 29 (row 1).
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
        // The region name goes right of a left-column cell, left of a right-column cell and below
        // a middle cell. In the last row it goes above instead. Text width is estimated at 7 px
        // per character.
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

    private void paintContact(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        g.setColor(0xffffff);
        g.drawString("示例工作室", 6, 35, 20);
        g.drawString("客服:8000000000", 6, 40 + fontHeight, 20);
        g.drawString("e_mail:", 6, 40 + fontHeight * 2, 20);
        g.drawString("help@studio.example", 6, 40 + fontHeight * 3, 20);
        g.drawString("www.studio.example", 6, 40 + fontHeight * 4, 20);
        drawBackButton(g);
    }

    private void paintRules(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        g.setColor(0xffffff);
        switch (hintIndex) {
            case 0:
                drawBoardPanel(g, 6, layout.headerHeight());
                g.drawString("-按键控制-", 6, 1, 20);
                break;
            case 1:
                g.drawString("-游戏方法-", 6, 1, 20);
                drawTextLines(g, defaultFont, "从12名选手中选择一个,在训练模式中获得各个大洲参赛费及可提高能力的积分.然后参加大洲杯公开赛,目标为席卷世界4个大洲", 6, layout.headerHeight() + descOffset, descHeight, descWidth);
                break;
            case 2:
                g.drawString("-大会构成-", 6, 1, 20);
                drawTextLines(g, defaultFont, "Continental Cup Open(大陆杯公开赛) 从8强至决赛共分3场比赛来进行(淘汰赛 => 准决赛 => 决赛)把世界4个大洲按亚洲, 美洲, 欧洲, 澳州顺序参加大赛.", 6, layout.headerHeight() + descOffset - 6, descHeight, descWidth);
                g.drawString("0键返回", screenWidth2, backY, TEXT_ANCHOR);
                break;
        }
        if (hintIndex > 0) {
            drawArrow(g, 1, screenHeight - 8, sideFlagB);
        }
        if (hintIndex < 2) {
            drawArrow(g, screenWidth - 8, screenHeight - 8, DIR_RIGHT);
        }
    }

    private void paintDifficulty(Graphics g) {
        // Forces the arrows onto the third row.
        hintIndex = 2;
        int temp = animFrame2 - 1;
        int startX = (screenWidth - layout.panelWidth()) / 2;
        int startY = (screenHeight - layout.panelHeight()) / 2;
        int rowH = layout.panelHeight() / 3;
        
        layout.drawPanel(graphics, null, startX, startY);
        
        g.drawImage(background, 0, 0, 20);
        g.setColor(0xffffff);
        
        // Only delays of 20, 30 and 40 ms have labels. Any other frameDelay shows no label.
        if (frameDelay == 20L) {
            g.drawString("地狱级", startX + layout.labelX(), startY + rowH * 2 - 6 - 20, 20);
        } else if (frameDelay == 30L) {
            g.drawString("恶梦级", startX + layout.labelX(), startY + rowH * 2 - 6 - 20, 20);
        } else if (frameDelay == 40L) {
            g.drawString("正常级", startX + layout.labelX(), startY + rowH * 2 - 6 - 20, 20);
        }
        
        // Arrows blink, shown on two frames and hidden on the next two.
        if ((temp / 2) % 2 == 0) {
            drawArrow(g, startX + layout.arrowX(), startY + layout.rowY(hintIndex) - 20, sideFlagB);
            drawArrow(g, startX + layout.arrowX() + 3 * layout.itemWidth() / 2 + 6, startY + layout.rowY(hintIndex) - 20, DIR_RIGHT);
        }
        
        drawBackButton(g);
    }

    private void paintTick(Graphics g) {
        dispatchMenuAction();
    }

    private void paintMainMenu(Graphics g) {
        int temp = animStep;
        int startX = (screenWidth - 72) / 2;
        // Centres six rows spaced 18 px apart, spanning 5 * 18 px between the first and last
        // baseline.
        int startY = (screenHeight - 18 * (menuItems.length - 1)) / 2;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(background, 0, 0, 20);
        g.setColor(0xffffff);
        for (int i = 0; i < 6; i++) {
            g.drawString(menuItems[i], startX, startY + i * 18, 20);
        }
        // The arrow shifts 2 px every two frames to give a nudging effect.
        if ((temp / 2) % 2 == 0) {
            drawArrow(g, startX - 10, startY + menuSelection * 18 + 5, DIR_RIGHT);
        } else {
            drawArrow(g, startX - 12, startY + menuSelection * 18 + 5, DIR_RIGHT);
        }
        animStep++;
    }

    private void paintBlank(Graphics g) {
        g.setColor(0);
        // Fills from -translateX/-translateY so the whole canvas is blanked whatever translation
        // paint applied.
        g.fillRect(-translateX, -translateY, screenWidth2, backY);
        // scheduleUpdate runs only on the first blank frame.
        if (firstRun) {
            firstRun = false;
            recordStore.scheduleUpdate();
        }
    }

    private void paintStatus(Graphics graphics) {
        openStore();
        layout.drawStatus(graphics, screenWidth, screenHeight, difficultyChoice, soundOn);
    }

    private void paintFade(Graphics g) {
        // Draws only during frames 0..2.
        if (animFrame2 < 3) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            recordStore.drawLoading(g, animFrame2, centerX, baselineY);
        }
    }

    private void paintScores(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        updateBallDraw(g, animFrame2);
        drawPlayerAnim(g, animFrame2 + 30);
    }

    private void paintConfirm(Graphics g) {
        int textY = 32 + boxY;
        g.translate(boxX, boxY);
        g.drawImage(background, 0, 0, 20);
        g.translate(-boxX, -boxY);
        g.setColor(0xffffff);
        g.drawString("确定", screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
        // Text is clipped to the band below textY, leaving 20 px at the bottom for the "确定" label.
        setClipRect(g, 0, textY, screenWidth, screenHeight - textY - 10 - 10);
        g.setColor(0);
        // The text starts at the bottom and scrolls up one pixel per frame.
        drawTextLines(g, defaultFont, regionTexts[cursorIndex / 3], 6, screenHeight - textY - animFrame2, 100, 0);
    }

    private void paintMoveAnimation(Graphics g) {
        g.drawImage(background, 0, 0, 20);
        if ((animFrame2 / 2) % 2 == 0) {
            drawDot(g, boxX + teamPositions[skillGroup[currentIndex]][0], boxY + teamPositions[skillGroup[currentIndex]][1], 1);
        }
        int dir = 1;
        // Frame 0 of the ball icon is used only when the target region lies left of the current
        // one.
        if (currentGroup != skillGroup[currentIndex] && teamPositions[skillGroup[currentIndex]][0] < teamPositions[currentGroup][0]) {
            dir = 0;
        }
        int deltaX = teamPositions[skillGroup[currentIndex]][0] - teamPositions[currentGroup][0];
        int deltaY = teamPositions[skillGroup[currentIndex]][1] - teamPositions[currentGroup][1];
        // Travel time is half the larger axis distance in pixels. For example, from region 1
        // (18,22) to region 0 (86,21), deltaX is 68, so duration is 34 frames.
        int duration = abs((abs(deltaX) > abs(deltaY)) ? deltaX : deltaY) / 2;
        if (animFrame2 < 11) {
            drawBallIcon(g, boxX + teamPositions[currentGroup][0], boxY + teamPositions[currentGroup][1] - 10, (byte) dir);
        } else if (animFrame2 > duration + 10) {
            drawBallIcon(g, boxX + teamPositions[skillGroup[currentIndex]][0], boxY + teamPositions[skillGroup[currentIndex]][1] - 10, (byte) dir);
        } else if (currentGroup == skillGroup[currentIndex]) {
            drawBallIcon(g, boxX + teamPositions[skillGroup[currentIndex]][0], boxY + teamPositions[skillGroup[currentIndex]][1] - 10, (byte) dir);
        } else {
            int startX = boxX + teamPositions[skillGroup[currentIndex]][0];
            int startY = boxY + teamPositions[skillGroup[currentIndex]][1] - 10;
            // t counts down from duration-1 to 0. In the 34-frame example at frame 11, x = 86 -
            // 68*33/34 = 20, just right of the start at 18.
            int t = duration + 10 - animFrame2;
            drawBallIcon(g, startX - deltaX * t / duration, startY - deltaY * t / duration, (byte) dir);
            if (animFrame2 == 11);
        }
    }

    private void paintSettings(Graphics g) {
        int x = boxX + 6;
        int y = boxY + 6 + 11 + 48;
        int speedTotal = bonusA + allocSpeed;
        int powerTotal = bonusB + allocPower;
        int skillTotal = bonusC + allocSkill;
        // Points not yet spent on speed, power or skill.
        int remainingPoints = bonusPoints - allocSpeed - allocPower - allocSkill;
        g.drawImage(background, 0, 0, 20);
        recordStore.drawNumber(g, remainingPoints, boxX + 6 + 44 + 40, boxY + 6 + 12 + 10 + 14 + 3);
        recordStore.drawNumber(g, speedTotal, x + 40, y);
        recordStore.drawNumber(g, powerTotal, x + 40, y + 16);
        recordStore.drawNumber(g, skillTotal, x + 40, y + 32);
        fillProgress(g, x + 2 * fontHeight, y + 8, speedTotal);
        fillProgress(g, x + 2 * fontHeight, y + 8 + fontHeight, powerTotal);
        fillProgress(g, x + 2 * fontHeight, y + 8 + fontHeight * 2, skillTotal);
        recordStore.drawNumber(g, allocSpeed, x + 70, y);
        recordStore.drawNumber(g, allocPower, x + 70, y + 16);
        recordStore.drawNumber(g, allocSkill, x + 70, y + 32);
        int labelOffsetX = x + 80;
        switch (hintIndex) {
            // The right arrow steps 7 px for each ten points allocated, so 25 points moves it 14
            // px.
            case 0: labelOffsetX += allocSpeed / 10 * 7; break;
            case 1: labelOffsetX += allocPower / 10 * 7; break;
            case 2: labelOffsetX += allocSkill / 10 * 7; break;
        }
        if ((animFrame2 / 2) % 2 == 0) {
            drawArrow(g, x + 60, y + 16 * hintIndex, sideFlagB);
            drawArrow(g, labelOffsetX, y + 16 * hintIndex, DIR_RIGHT);
        }
    }

    private void paintEnd(Graphics g) {
        g.setColor(0);
        // The first frame after requestRepaint blanks the whole screen.
        if (clearScreen) {
            clearScreen = false;
            g.fillRect(offsetX, offsetY, screenWidth, screenHeight);
        } else if ((animFrame2 - 1) * 3 <= baselineY + 12) {
            // Two 3 px bars close from the top and bottom at 3 px per frame. They are never
            // erased, so together they wipe the screen until they pass the text baseline.
            g.fillRect(offsetX, offsetY + (animFrame2 - 1) * 3, screenWidth, 3);
            g.fillRect(offsetX, offsetY + screenHeight + 3 - (animFrame2 - 1) * 3, screenWidth, 3);
        }
        g.setColor(0xffffff);
        g.drawString("游戏结束！", offsetX + centerX, offsetY + baselineY + 2, Graphics.TOP | Graphics.HCENTER);
    }

    private void paintGame(Graphics g) {
        if (active) {
            if (isOverlayShown) {
                isOverlayShown = false;
            } else {
                keyPressed2(lastKey);
            }
        }
        // Input comes first, then logic, AI, animation, rally end and frame update. drawScreen
        // runs last so the frame shows the updated state.
        stepStateMachine();
        if (animStep2 <= 5) {
            if (hitState == 1) {
                chooseShotDirection();
                if (!cpuDone) {
                    checkBallApproach();
                }
            } else {
                advanceState((byte) phaseCount);
            }
        }
        stepAnimation();
        endRally();
        updateFrame();
        drawScreen(g);
    }

    // ------------------------------------------
    // 事件监听
    // ------------------------------------------
    protected void keyPressed(int keyCode) {
        lastKey = keyCode;
        // Marks the key as already handled this frame, so paintGame does not replay it.
        isOverlayShown = true;
        keyPressed2(keyCode);
    }

    protected void keyReleased(int keyCode) {
        // Ends key repeat in paintGame.
        lastKey = 0;
        setActive(false);
    }

    public void requestRepaint() {
        clearScreen = true;
        if (currentScreen == 39) {
            repaint();
        } else if (currentScreen == 46) {
            repaint();
        } else if (currentScreen == 51 || currentScreen == 50) {
            // Screens 50 and 51 are not repainted here. They receive a key press with
            // ResourceManager.TILE_SIZE as the key code instead.
            keyPressed(ResourceManager.TILE_SIZE);
        }
    }
}
