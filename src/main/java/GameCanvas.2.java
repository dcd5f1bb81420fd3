import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

   private Random random = new Random();
  
    private static final int MAX_POWER = 1500;
    private static final byte LEFT_EDGE = 40;
    private static final byte charOne = 49;
    private static final byte RALLY_LIMIT = 2;
    private static final byte rowCount = 3;
    private static final byte levelCount = 2;
    private static final byte stateEnd = 3;
    private static final int SHOT_DELAY = 16;
    private static final int balanceLimit = 6200;
    private static final byte phaseFive = 5;
    private static final byte sideFlagB = 0;
    private static final int roundCount = 4;
    private static final int PAUSE_TICKS = 10;
    
    private Image tableImage;

    int fontHeight = defaultFont.getHeight();
    private static final String BOARD_TITLE = "  盘    局";
    private static final String gameTitle = "SPEED";
    private static final String LEFT_HINT = "左边4号,中央5号,右边6号击球~~ 记住~";
    private static final String RESULT_MSG = " 获得参赛费失败.请重新再来.";
    private static final String[] regionNames = {"亚洲", "美洲", "欧洲", "澳洲"};

    GameEngine recordStore;
    ResourceManager resourceLoader;
    private Graphics graphics;
    private Image background;



    private GameUi layout;

    private Image[] ballFrameImages;
    private Image[] spareFrameImages;
    private Image landingMarkImage;
    private Image ballShadowImage;
    private Image panelImage;
    private Image daliImage;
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
    private Image ballImage;
    private int tickCount;
    private boolean ballInPlay;
    private boolean aborted;
    private boolean cpuDone;
    private boolean dialogShown;
    private boolean hintFlag2;
    private boolean trailShown;
    private boolean inRound;
    private boolean isAiMode;
    private boolean messageFlag;
    private byte aiMode;
    private byte hintTimer;
    private byte frameIndex;
    private byte charTimer;
    private int targetCharY;
    private int targetCharX;
    private int impactX;
    private int impactY;
    private int ballPosX;
    private int ballPosY;
    private int selectedIndex;
    private int hintX;
    private int bounceVel;
    private int ballVelX;
    private int ballVelY;
    private int opponentPosX;
    private int opponentPosY;
    private int pressTicks;
    private int pressLimit;
    private int delayTicks;
    private int missCount;
    private boolean hasSpin;
    private boolean showAnim;
    private byte animStep2;
    private byte animFrameA;
    private byte opponentSeed;
    private byte leftState;
    private byte currentSet;
    private byte playerErrors;
    private byte currentIndex;
    private int chosenSpeed;
    private int chosenPower;
    private int chosenTech;
    private int moveStep;
    private int frame;
    private int skillOffset;
    private int baseAngle;
    private int animFrame;
    private boolean flagOne;
    private boolean tallyFlag;
    private boolean iconFlag;
    private boolean resultFlag;
    private byte actionCode;
    private byte aimCode;
    private byte cpuMove;
    private byte opponentStreak;
    private byte musicFlag;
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
    private int stepSize;
    private int smallStep;
    private int minPos;
    private int difficultyBias;
    private int racketPos;
    private int ballPos;
    private boolean finished = false;
    private boolean soundOn = true;
    private boolean soundFlag = true;
    private boolean hintShown = false;
    private boolean cpuTurn;
    private boolean autoFlag;
    private boolean bonusPending;
    private boolean loadedFlag;
    private boolean paused;
    private boolean roundOver;
    private byte menuState = 0;
    private byte gameCount = 0;
    private byte hitState;
    private byte cpuFlagType;
    private byte moveIndex = 0;
    private byte leftGames = 0;
    private byte cursorIndex = 0;
    private byte currentScreen;
    private byte selectedOption;
    private byte pointIndex;
    private byte targetSide;
    private byte[] countBytes = new byte[3];
    private byte[] opponentSetScores = new byte[3];
    private byte[] nameBuffer = new byte[8];
    private short rallyHits;
    private int animFrame2;
    private int bonusPoints;

    public void loadFirstImages() {
        prepareScreen();
        recordStore.createBuffer();
        background = recordStore.getBufferImage();
        graphics = recordStore.getBufferGraphics();
        InputStream in = null;
        try { 
            in = getClass().getResourceAsStream("/first.dat");
            // The slice lengths below add up to exactly 4605, so this buffer holds the whole file.
            // Changing any length without resizing the buffer breaks every image after it.
            byte b[] = new byte[4605];
            in.read(b);
            in.close(); 

            // The images are packed back to back. Each one is cut at pos with its own length, and
            // pos then moves on by that length. The order of these calls must match the file,
            // because moving or resizing one entry shifts every image that follows.
            int pos=0;
            ballImage = Image.createImage(b,pos,173);pos+=173;
            ballInBackImage = Image.createImage(b,pos,116);pos+=116;
            landingMarkImage = Image.createImage(b,pos,113);pos+=113;

            // ballFrameImages must already hold at least five slots. drawBall picks frames 0 to 4
            // from it.
            ballFrameImages[0] = Image.createImage(b,pos,116);pos+=116;
            ballFrameImages[1] = Image.createImage(b,pos,128);pos+=128;
            ballFrameImages[2] = Image.createImage(b,pos,114);pos+=114;
            ballFrameImages[3] = Image.createImage(b,pos,133);pos+=133;
            ballFrameImages[4] = Image.createImage(b,pos,107);pos+=107;
            ballShadowImage = Image.createImage(b,pos,109);pos+=109;
            hitButtonImage = Image.createImage(b,pos,162);pos+=162;
            serveButtonImage = Image.createImage(b,pos,117);pos+=117;
            panelImage = Image.createImage(b,pos,166);pos+=166;
            racketImage = Image.createImage(b,pos,278);pos+=278;
            hpImage = Image.createImage(b,pos,250);pos+=250;
            arImage = Image.createImage(b,pos,149);pos+=149;
            hpDotImage = Image.createImage(b,pos,188);pos+=188;
            tableImage = Image.createImage(b,pos,401);pos+=401;
            netImage = Image.createImage(b,pos,136);pos+=136;
            targetCircleImage = Image.createImage(b,pos,228);pos+=228;
            courtLineImage = Image.createImage(b,pos,103);pos+=103;
            ball1Image = Image.createImage(b,pos,300);pos+=300;
            butGoImage = Image.createImage(b,pos,84);pos+=84;
            powerKnobImage = Image.createImage(b,pos,150);pos+=150;
            digitSheetImage = Image.createImage(b,pos,205);pos+=205;
            oppoImage = Image.createImage(b,pos,192);pos+=192;
            leftReserveImage = Image.createImage(b,pos,171);pos+=171;
            orgaeziImage = Image.createImage(b,pos,216);pos+=216;
        } catch(Exception ex) {// load file error
            System.out.println(ex);
        } finally {
            // On the success path the stream was already closed above. Closing it again here is
            // caught and ignored.
            try { if(in!=null) in.close(); } catch(Exception od) {}
        }

        setState2((byte)1);
    }

    public void releaseResources() {
        openStore();
        clearImages((byte)0);
        background=null; graphics=null; arImage=null; hpDotImage=null; hpImage=null;
              racketImage=null; orgaeziImage=null; tableImage=null; digitSheetImage=null;
        for (int i=0; i<ballFrameImages.length; i++) ballFrameImages[i]=null;
            ballShadowImage=null; landingMarkImage=null; ball1Image=null; ballImage=null;
            oppoImage=null; leftReserveImage=null; panelImage=null; serveButtonImage=null;
            courtLineImage=null; netImage=null; targetCircleImage=null; hitButtonImage=null;
            powerKnobImage=null; ballInBackImage=null; ballFrameImages=null; spareFrameImages=null;
            recordStore=null; resourceLoader=null; random=null;
    }

    void saveState(byte b) {
        finished=true; byte[] rs=recordStore.getSaveData();
        // finished is set just above, so byte 0 is always written as true.
        writeBoolean(rs, 0, finished); writeBoolean(rs, 1, soundOn); writeBoolean(rs, 2, soundFlag);
        for (int i=0; i<nameBuffer.length; i++) rs[3+i]=nameBuffer[i]; // 3-10
        rs[11]=opponentSetScores[0]; rs[12]=opponentSetScores[1]; rs[13]=opponentSetScores[2]; // 11-13
        rs[16]=countBytes[0]; rs[17]=countBytes[1]; rs[18]=countBytes[2]; // 16-18
        rs[21]=b; rs[22]=cursorIndex; rs[23]= moveIndex;
        rs[24]=menuState; rs[25]=leftGames; rs[26]=gameCount; rs[27]=cpuFlagType;
        rs[29]=currentIndex; rs[30]=currentSet; rs[31]=leftState; rs[32]=opponentSeed;
        rs[33]= playerErrors; rs[34]=cursorSlot; rs[35]= musicFlag; rs[36]= opponentStreak;
        rs[37]= cpuMove; rs[38]= leftCount;
        writeBoolean(rs, 39, hasSpin); writeBoolean(rs, 40, flagOne);
        writeBoolean(rs, 41, cpuTurn); writeBoolean(rs, 42, bonusPending);
        // The two writeInt calls are placed four bytes apart, at 52 and 56.
        rs[50]=currentGroup; rs[51]=pointIndex; writeInt(rs,52, timeLeft);
        writeInt(rs,56, bonusPoints);
        // These ints are cast to byte, so only their low 8 bits are stored. A value above 127
        // reads back negative as a signed byte.
        rs[60]=(byte) bonusA; rs[61]=(byte) bonusB; rs[62]=(byte) bonusC;
        rs[70]=(byte) chosenSpeed; rs[71]=(byte) chosenPower; rs[72]=(byte) chosenTech;
    }

    void drawBall(Graphics graphics) {
        if (inRound) return;
        // The frame is picked by height (delayTicks) and by depth (ballPosY). Every index set
        // here, 0 to 4, must exist in ballFrameImages.
        if (delayTicks < 2) {
            if (ballPosY < 11400) frameIndex=4;
            else frameIndex=2;
        } else {
            if (ballPosY < 8900)  frameIndex=3;
            else if (ballPosY > 14500)  frameIndex=0;
            else frameIndex=1;
        }
        // targetCharX comes from ballPosY and is used as the vertical screen coordinate.
        // targetCharY comes from ballPosX and is used as the horizontal one.
        targetCharX=layout.padBottom(scaleDown(ballPosY));
        targetCharY=layout.padRight(fixedToInt(ballPosX));
        if (dialogShown) graphics.drawImage(landingMarkImage, layout.padRight(impactX), layout.padBottom(impactY), Graphics.HCENTER|Graphics.BOTTOM);
        if (aiMode==6 && missCount==0 && hitState == 0) {
            // pressLimit counts ticks since the shot, so the racket shows only in the last few
            // ticks before pressTicks. wid picks which third of the sheet is cut.
            int wid = pressTicks-pressLimit-3;
            if (wid < 4) resourceLoader.drawClipped(graphics, racketImage, 
                targetCharY-racketImage.getWidth()/5, targetCharX-racketImage.getHeight(), wid*racketImage.getWidth()/3, 0,
                9, racketImage.getHeight());
        }
        if(trailShown) {
            int tempWid = (targetCharY-opponentPosX)/20;
            int tempHei = targetCharX-abs(delayTicks/100);
            if (hitState==0) {
                // Extra arrows show while pressLimit is near 3. Values 2 to 4 draw three arrows, 1
                // to 5 draw two, and all others draw one.
                if (abs(pressLimit-3) < 2) layout.drawArrow(graphics, targetCharY-3+tempWid, tempHei, true, 2);
                if (abs(pressLimit-3) < 3) layout.drawArrow(graphics, targetCharY-3+tempWid/2, tempHei, true, 1);
                layout.drawArrow(graphics, targetCharY-3, tempHei, true, 0);
            } else {
                if (abs(pressLimit-3) < 2) layout.drawArrow(graphics, targetCharY-3+tempWid, tempHei, false, 2);
                if (abs(pressLimit-3) < 3) layout.drawArrow(graphics, targetCharY-3+tempWid/2, tempHei, false, 1);
                layout.drawArrow(graphics, targetCharY-3, tempHei, false, 0);
            }
        } else {
            graphics.drawImage(ballShadowImage, targetCharY, targetCharX+1, Graphics.HCENTER|Graphics.BOTTOM);
            graphics.drawImage(ballFrameImages[frameIndex], targetCharY, targetCharX-layout.passThrough(
                abs(delayTicks/100)), Graphics.HCENTER|Graphics.BOTTOM);
        }
        if (autoFlag) {
            graphics.drawImage(leftReserveImage, targetCharY, targetCharX-delayTicks/100, Graphics.HCENTER|Graphics.BOTTOM);
            // This overlay is one-shot. It is drawn once and then cleared.
            autoFlag=false;
        }
    }

    void resetRound() {
        selectedIndex=0; delayTicks =0; ballInPlay=false; cpuDone=false;
        dialogShown=false; trailShown=false;
        aiMode=2; missCount=0; hintTimer =0; charTimer =0;
        if (cpuFlagType == 0) {
            if (currentScreen==42) { ballPosX=baseAngle-400; ballPosY=animFrame; }
            else { ballPosX=baseAngle; ballPosY=animFrame; }
        } else {
            if (currentScreen==42) { ballPosX=racketPos+700; ballPosY=ballPos; }
            else { ballPosX=racketPos; ballPosY=ballPos; }
        }
    }

    private void stepRound() {
        if (!ballInPlay) {
            if (missCount==0) {
                // On the first flight, a ball still low (height under 650) within 700 of row 11000
                // is sent back by bounceBack. The return skips the rest of this tick.
                if (delayTicks <650 && abs(ballPosY-11000)<700) { bounceBack(); return; }
            }
            else if (delayTicks ==0 && rallyHits ==0) checkBounds();
        }
        pressLimit++;
        if (aborted) { stepDecay(); return; }
        if (isAiMode) stepBounce();
        else stepFlight();
        // A height under 100 counts as landing. dialogShown blocks a second landing until the mark
        // timer below clears it, about six ticks later.
        if (delayTicks /100<=0 && !dialogShown) applyHit();
        if (dialogShown) {
            if (charTimer >4) { dialogShown=false; charTimer=0; }
            else charTimer++;
        }
    }

    private void applyHit() {
        missCount++;
        // Each landing slows the ball by v*aiMode/6/(missCount+1)/2. With aiMode 2, a first
        // landing and v=300, that is 300*2/6/2/2 = 25, leaving 275. The multiply comes first so
        // the divisions do not truncate to zero.
        ballVelX -=ballVelX *aiMode /6/(missCount+1)/2; ballVelY -=ballVelY *aiMode /6/(missCount+1)/2;
        delayTicks=0; dialogShown=true;
        impactX=fixedToInt(ballPosX); impactY=scaleDown(ballPosY);
    }

    private void stepFlight() {
        // The height follows a sine arc whose argument reaches 180 when selectedIndex equals
        // pressTicks+2. The arc is lower for each earlier landing through missCount+1. pressTicks
        // must stay below 45 so that 90-pressTicks*2 is never zero.
        delayTicks =abs(sinFromTable(180*selectedIndex/(pressTicks+2))*100)*aiMode/2/(90-pressTicks*2)/(missCount+1);
        selectedIndex++; ballPosX+=ballVelX; ballPosY+=ballVelY;
    }

    private void stepBounce() {
        // Height climbs by bounceVel each tick. Landing exactly on 0 restarts at 1 with bounceVel
        // reversed.
        if (delayTicks == 0) { delayTicks=1; bounceVel *=-1; hintFlag2=true; }
        else delayTicks +=bounceVel;
        ballPosX+=ballVelX; ballPosY+=ballVelY; selectedIndex++;
    }

    private void stepDecay() {
        // bounceBack sets selectedIndex to 90, so the ball drifts for at most 30 ticks. Its height
        // falls by 200 per tick and stops at 0.
        if (selectedIndex <120) {
            delayTicks -=200; if (delayTicks <0) delayTicks=0;
            ballPosX+=ballVelX; ballPosY+=ballVelY;
        }
        selectedIndex++;
    }

    private void checkBounds() {
        if (cpuFlagType==0) {
            if (ballPosY>14300) markOut();
            else if (currentSet ==1) {
                if (ballPosX<8900 || ballPosX>13400) markOut();
            } else {
                if (ballPosX<4000 || ballPosX>8700) markOut();
            }
        } else {
            if (ballPosY<8400) markOut();
            else if (musicFlag ==1) {
                if (ballPosX<4900 || ballPosX>8600) markOut();
            } else {
                if (ballPosX<8800 || ballPosX>12400) markOut();
            }
        }
    }

    private void markOut() { ballInPlay =true; messageFlag=true; }

    private void bounceBack() {
        // The rebound uses a fixed speed of 70. It keeps the horizontal direction and reverses the
        // depth direction.
        if (ballVelX<0) ballVelX =-70; else ballVelX =70;
        if (ballVelY<0) ballVelY =70; else ballVelY =-70;
        if (rallyHits==0) messageFlag=true;
        ballInPlay=true;  aborted=true;
        // ballPosY is snapped back to row 11000, the same row the bounceBack trigger in stepRound
        // tests against.
        ballPosY=11000; ballPosX+=ballVelX/2; selectedIndex=90; animFrame2 =0;
    }

    void drawPlayer(Graphics graphics, int board, int row) {
        if (showAnim) {
            if (animFrameA==16||animFrameA== 17) resourceLoader.drawClipped(graphics, hpDotImage, board-10, row-20, 0, 0, 30, 15);
            else if (animFrameA== 19||animFrameA== 20) resourceLoader.drawClipped(graphics, hpDotImage, board-5, row-20, 30, 0, 30, 15);
        }
        resourceLoader.drawClipped(graphics, daliImage, board,
            row-daliImage.getHeight()+4, layout.getOffsetAt(animFrameA), 0, layout.getLargeSize(animFrameA), daliImage.getHeight());
        if (showAnim) {
            switch (animFrameA) {
                case 16: layout.drawHorizontalButton(graphics, board, row, true, true); break;
                // Frames 17 and 20 are the last of each sequence, so the button animation switches
                // itself off there.
                case 17: layout.drawHorizontalButton(graphics, board, row, true, false); showAnim=false; break;
                case 19: layout.drawHorizontalButton(graphics, board, row, false, true); break;
                case 20: layout.drawHorizontalButton(graphics, board, row, false, false); showAnim=false; break;
            }
        }
    }

    void setupSpeed() {
        if (cpuFlagType==0) { if (currentSet ==1) baseAngle =5600; else baseAngle =12000; }
        else { if (musicFlag ==1) baseAngle =5600; else baseAngle =12000; }
        animFrame =balanceLimit;
        if (playerErrors>=4) hasSpin=true;
        // frame and skillOffset are 0 at a rating of 50. For example, chosenTech 80 gives (30)*2/5
        // = 12, and chosenPower 80 gives 6.
        moveStep =chosenSpeed *8/2;
        frame=(chosenTech-50)*2/5;
        skillOffset=(chosenPower -50)/5;
    }

    void setupPower() {
        if (cpuFlagType==0) { if (currentSet ==1) racketPos=12800; else racketPos=4500; }
        else { if (musicFlag ==1) racketPos=12800; else racketPos=4500; }
        ballPos =17300; hintShown=false;
        if (leftCount>3) flagOne=true;
        // stepSize is bonusA*6 and smallStep is half of that. bonusA 10 gives 60 and 30.
        stepSize =bonusA *12/2;
        smallStep =stepSize /2;
        difficultyBias=(bonusC-50)/5;
        minPos =(bonusB-50)/5;
    }

    void prepareShot() {
        // pressTicks is the flight length in ticks. Without loadedFlag, a higher skillOffset
        // shortens it.
        if (loadedFlag) pressTicks =randomBetween(15, 17);
        else { pressTicks =randomBetween(12, 16); pressTicks -=skillOffset; }
        hintX=computeLimit();
        if (!loadedFlag && nextRandomOneToFifty()<10-frame) {
            opponentPosY=randomBetween(138, 150);
            if (opponentPosY<144) {
                if (currentSet ==1) {
                    opponentPosX=randomBetween(135, 140);
                    // The target is pushed outward by half its distance above row 144.
                    // opponentPosY 138 adds 3.
                    opponentPosX+=(144-opponentPosY)/2;
                } else {
                    opponentPosX=randomBetween(30, 37);
                    opponentPosX-=(144-opponentPosY)/2;
                }
            } else {
                if (currentSet ==1) {
                    opponentPosX=randomBetween(80, 140);
                    opponentPosX+=(144-opponentPosY)/2;
                } else {
                    opponentPosX=randomBetween(30, 97);
                    opponentPosX-=(144-opponentPosY)/2;
                }
            }
        } else {
            opponentPosY=randomBetween(138, 143);
            if (currentSet ==1) {
                opponentPosX=randomBetween(89, 130);
                opponentPosX+=(144-opponentPosY)/2;
            } else {
                opponentPosX=randomBetween(45, 87);
                opponentPosX-=(144-opponentPosY)/2;
            }
        }
        // Positions are in hundredths of a pixel and the target is in pixels, so the target is
        // scaled by 100. The result is spread over pressTicks ticks. For example, target 100 from
        // ballPosX 5600 over 15 ticks gives (10000-5600)/15 = 293 per tick.
        ballVelX =(opponentPosX*100-ballPosX)/pressTicks;
        ballVelY =(opponentPosY*100-ballPosY)/pressTicks;
        // The height delta is set so the bounce climbs back out over the same pressTicks ticks.
        bounceVel =-delayTicks /pressTicks;
        // The arc starts at index 10, partway up, rather than from the ground.
        selectedIndex =10;
        aborted=false; isAiMode=true; hitState=0;
        rallyHits=0; pressLimit=0; missCount=0;
    }

    void prepareCpuShot() {
        int rSetVal=nextRandomOneToFifty();
        if (rankPos==20) {
            pressTicks =10-minPos/2;
            if (rSetVal>45-difficultyBias) { opponentPosY=85; resultFlag=true; }
            else if (rSetVal>20-difficultyBias) opponentPosY=86;
            else opponentPosY=randomBetween(75, 83);
        } else {
            // A lower rankPos gives a longer flight. rankPos 0 gives 12+4 = 16 ticks before the
            // minPos/2 cut.
            pressTicks =12+(20-rankPos)/5;
            pressTicks -=minPos/2;
            if (rSetVal>95-difficultyBias) { opponentPosY=85; if(pressTicks<10) resultFlag=true; }
            else if (rSetVal>20-difficultyBias) opponentPosY=94-rankPos/2;
            else opponentPosY=randomBetween(75, 83);
        }
        hintX=computeLimit();
        if (musicFlag ==1) opponentPosX=50+3500*swingPosRight/2000;
        else opponentPosX=89+3400*swingPosRight/2000;
        ballVelX =(opponentPosX*100-ballPosX)/pressTicks;
        ballVelY =(opponentPosY*100-ballPosY)/pressTicks;
        // The abs makes bounceVel non-positive whatever the sign of delayTicks.
        bounceVel =-abs(delayTicks /pressTicks);
        selectedIndex =10; missCount=0; pressLimit=0;rallyHits=0;
        hitState=1; aborted=false; tallyFlag=true; iconFlag=false;
    }

    /**
     * The limit shrinks by two per flight tick. pressTicks 15 gives a value between 184 and 194.
     */
    private int computeLimit() { return randomBetween(214, 224)-pressTicks*2; }

    void updateTarget() {
        if (cpuDone) {
            if (aiMode==1) {
                opponentPosX+=ballVelX/100; opponentPosY=randomBetween(169, 200);
            } else {
                switch(aimCode) {
                    case 0: opponentPosY=randomBetween(55, 86);
                        if(opponentPosY<66) opponentPosX=randomBetween(55, 75);
                        else opponentPosX=randomBetween(35, 45); break;
                    case 1: opponentPosY=randomBetween(55, 86);
                        if(opponentPosY<66) opponentPosX=randomBetween(95, 115);
                        else opponentPosX=randomBetween(125, 135); break;
                    case 4: opponentPosY=randomBetween(50, 62);
                            opponentPosX=randomBetween(75, 95); break;
                }
            }
        } else {
            switch (aiMode) {
                case 1: break;
                // Both branches below end in break, so these modes never fall through into case 4.
                // An aimCode other than 0, 1 or 4 leaves opponentPosX as it was.
                case 2: case 3: case 6:
                    if(loadedFlag) {
                        targetSide=aimCode;
                        switch(aimCode) {
                            case 0: opponentPosX=60; break;
                            case 1: opponentPosX=110; break;
                            case 4: opponentPosX=86; break;
                        }
                        opponentPosX+=randomBetween(-3, 3);
                        opponentPosY=78; break;
                    }
                    else {
                        switch (aimCode) {
                            case 0: opponentPosX=randomBetween(55, 68); break;
                            case 1: opponentPosX=randomBetween(102, 115); break;
                            case 4: opponentPosX=randomBetween(68, 102); break;
                        }
                        if((nextRandomOneToFifty()) >10-difficultyBias)
                            opponentPosY=randomBetween(70, 80);
                        else opponentPosY=randomBetween(80, 96); break;
                    }
                case 4:
                    switch (aimCode) {
                        case 0: opponentPosX=randomBetween(55, 85); break;
                        case 1: opponentPosX=randomBetween(95, 115); break;
                        case 4: opponentPosX=randomBetween(65, 105); break;
                    }
                    opponentPosY=randomBetween(72, 78); break;
            }
        }
    }

    void computePower() {
        switch(aiMode) {
            // An aiMode not listed here, such as 5, keeps the previous pressTicks.
            case 1: pressTicks =randomBetween(8, 13); break;
            case 2: pressTicks =randomBetween(14, 18); pressTicks -=minPos; break;
            case 3: pressTicks =5; break;
            case 4: pressTicks =3; break;
            case 6: pressTicks =randomBetween(18, 20); break;
        }
        // A deeper ballPos lengthens the flight. ballPos 17300 adds 7700/3600 = 2 ticks.
        checkServe(); pressTicks +=(ballPos -9600)/3600;
    }

    void setAnimStep(byte step) { animStep2 =step; }
    void setAnimFrameA(int i) { animFrameA=(byte)i; }
    void setActionCode(byte b) { actionCode=b; }
    void setAnimFrameB(int i) { animFrameB=(byte)i; }
    void setTarget(byte b) { aimCode=b; }

    void shootBall() {
        if (isBusy((byte)0)) return;
        boolean flag=false,flag2=false,flag3=false,flag4=false,flag5=false;
        // rallyHits is raised only at the end of this method, so the first shot of a rally is
        // never high.
        boolean high = hasSpin && rallyHits>0;
        cpuDone=false;
        if(high==false) {
            if(resultFlag==true) {
                // the drawn number is discarded; a fixed roll of 1 is compared
                nextRandomOneToFifty();
                int roll = 1;
                if(roll > 70-frame) flag=true;
                else if(roll > 50-frame) { flag=true; flag2=true; }
                else return;
            }
            else {
                if(animStep2!=33) {
                    if(aiMode==6) {
                        if(nextRandomOneToFifty() > 60-frame) flag5=true;
                    }
                    else {
                        if(ballPos < 13233) {
                            nextRandomOneToFifty();
                            flag2=true;
                        }
                        else if(ballPos >= 14866) {
                            if(nextRandomOneToFifty() > 95-frame) flag3=true;
                        }
                    }
                }
            }
        }
        int rSetVal = nextRandomOneToFifty();
        if(racketPos < 8700) {
            if(rSetVal > 85-frame) flag4=true;
        } else { if(rSetVal > 85-frame) flag4=true; }
        if(high==false) {
            if(flag2 || flag3) { if(nextRandomOneToFifty() > 60+frame){flag=true; cpuDone=true;}}
            else if(flag5) { if(nextRandomOneToFifty() > 60+frame){flag=true; cpuDone=true;}}
            else { if(nextRandomOneToFifty() > 80+frame){flag=true; cpuDone=true;}}
        }
        if(flag2) {
            if(flag) opponentPosY=randomBetween(142, 180);
            else opponentPosY=randomBetween(142, 160);
        }
        else if(flag3) {
            if(flag) opponentPosY=randomBetween(115, 138);
            else opponentPosY=randomBetween(120, 122);
        }
        else {
            if(flag) opponentPosY=randomBetween(125, 180);
            else opponentPosY=randomBetween(125, 160);
        }
        // xRate narrows the side ranges for nearer targets. opponentPosY 125 gives 7-5 = 2, and
        // 166 or more gives 0.
        int xRate=7-(opponentPosY*7/166);
        if(flag4) {
            if(flag) {
                if(opponentPosY>=115 && opponentPosY<=165) opponentPosX=randomBetween(10, 36-xRate);
                else opponentPosX=randomBetween(10, 88);
            }
            else opponentPosX=randomBetween(52-xRate, 88);
        }
        else {
            if(flag) {
                if(opponentPosY >= 115 && opponentPosY <= 165) opponentPosX=randomBetween(134+xRate, 160);
                else opponentPosX=randomBetween(88, 160);
            }
            else opponentPosX=randomBetween(88, 120+xRate);
        }
        // A high shot only fires while animStep2 is under 30. It uses hasSpin up and resets
        // playerErrors.
        if(high==true && animStep2<30) {
            aiMode=4; pressTicks =3; hasSpin=false; showAnim=true;
            playerErrors=0; checkServe();
        } else {
            if(flag5==true) { aiMode=3; pressTicks =5; }
            else if(flag2) { aiMode=6; pressTicks =randomBetween(18, 20); }
            else if(flag3) { aiMode=phaseFive; pressTicks =randomBetween(10, 12); }
            else { aiMode=2; pressTicks =randomBetween(14, 18); pressTicks -=skillOffset; }
            // With animFrame at balanceLimit 6200 from setupSpeed, this adds 4800/3600 = 1 tick.
            checkServe(); pressTicks +=(11000-animFrame)/3600;
        }
        ballVelX =(opponentPosX*100-ballPosX)/pressTicks;
        ballVelY =(opponentPosY*100-ballPosY)/pressTicks;
        // selectedIndex starts at 3, so the player's arc begins lower than the serve arc, which
        // starts at 10.
        pressLimit=0; missCount=0; selectedIndex=3; hitState=0; isAiMode=false;
        rallyHits++;
    }
}
