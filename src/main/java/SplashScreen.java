/*
 * Shows two splash images one after the other, driven by one draw call per frame. drawCurrentState
 * draws for the current state and then increments timer. setState resets timer to 0 just before
 * that increment, so each new state is first seen with timer 1. The first image is drawn for 16
 * calls and the second, on a filled background, for 7. After that STATE_DONE draws nothing, and
 * isFinished reports the end.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen {
   private Image firstImage;
   private Image secondImage;
   public static final byte STATE_FIRST = 0;
   public static final byte STATE_SECOND = 1;
   public static final byte STATE_TRANSITION = 2;
   public static final byte STATE_DONE = 3;
   /**
    * Starts at STATE_FIRST because a byte field defaults to 0.
    */
   private byte state;
   private byte pendingState;
   private boolean ready;
   private int imageX;
   private int imageY;
   private int imageWidth;
   private int imageHeight;
   private int fadeSpeed;
   private int holdTime;
   private int phase;
   private int scrollLimit;
   private int slideOffset;
   private int timer;
   private int delay;
   private int screenWidth;
   private int screenHeight;
   private final int[] stepSizes = new int[]{6, 7, 10};
   private final int[] colors = new int[]{11974314, 9605802, 7171413, 4802901};

   public void setImages(Image first, Image second, int screenWidth, int screenHeight) {
      this.firstImage = first;
      this.secondImage = second;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight;
      this.imageWidth = first.getWidth();
      this.imageHeight = first.getHeight();
      // The shift binds after the subtraction, so this is (screenWidth - imageWidth) / 2 rounded
      // down.
      this.imageX = screenWidth - this.imageWidth >> 1;
      this.imageY = screenHeight - this.imageHeight >> 1;
      this.fadeSpeed = 10;
      this.holdTime = 12;
      this.phase = 0;
      this.pendingState = STATE_FIRST;
      this.scrollLimit = this.imageWidth - 35;
      this.ready = true;
   }

   public void draw(Graphics g) {
      this.drawCurrentState(g);
   }

   public void drawCurrentState(Graphics g) {
      switch(this.state) {
      case STATE_FIRST:
         // Anchor 3 is HCENTER|VCENTER, so the image is centered on the screen midpoint.
         g.drawImage(this.firstImage, this.screenWidth / 2, this.screenHeight / 2, 3);
         if(this.timer == 15) {
            this.setState(STATE_SECOND);
         }
         break;
      case STATE_SECOND:
         g.setColor(16777215);
         g.fillRect(0, 0, this.screenWidth, this.screenHeight);
         g.drawImage(this.secondImage, this.screenWidth / 2, this.screenHeight / 2, 3);
         if(this.timer == 7) {
            this.setState(STATE_DONE);
         }
         break;
      }

      // Runs after any state change in the same call.
      ++this.timer;
   }

   public void skipToEnd(int keyCode) {
      if(this.state == STATE_SECOND || this.state == STATE_TRANSITION) {
         this.setState(STATE_DONE);
      }
   }

   public int getTimer() {
      return this.timer;
   }

   public byte getState() {
      return this.state;
   }

   private void setState(byte s) {
      this.state = s;
      this.timer = 0;
   }

   public boolean isFinished() {
      // True for exactly one timer value. After the switch from STATE_SECOND, timer reads 1, so
      // nine more draws reach 10. After skipToEnd it reads 0, so ten draws are needed. Further
      // draws push timer past 10, and this returns false again.
      return this.state == STATE_DONE && this.timer == 10;
   }

   public void restart() {
      this.ready = true;
   }
}
