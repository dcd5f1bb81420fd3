/*
 * Draws the game's interface for a 240 by 228 screen from sprite sheets and system-font text, and
 * answers layout queries with fixed constants and lookup tables. loadImages runs first. It keeps
 * the engine and its ResourceManager, cuts the large font and the cursor sheet out of one resource
 * blob, and loads the small font and the button sheet. The glyph, button, arrow and icon draws
 * crop a cell out of a sheet through ResourceManager.drawClipped, and drawScoreTable hands number
 * drawing back to the engine. drawMenuFrame ends by resetting the clip to the full screen, so
 * drawing that follows it is not cut off.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUiRenderer implements GameUi {
   /**
    * Set by loadImages and used by drawScoreTable to draw numbers.
    */
   GameEngine game;
   /**
    * Taken from the engine in loadImages; it loads images and performs every clipped blit in this
    * class.
    */
   ResourceManager sprites;
   /**
    * Small font sheet of 7 px cells: the normal row is at y 0 and the key row at y 7.
    */
   Image smallFont;
   Image largeFont;
   /**
    * Button sheet: unpressed crops start at x 0 and pressed crops at x 19; the key row is at y 0
    * and 11 px tall, the other row is at y 11 and 9 px tall.
    */
   Image effectBreak;
   /**
    * Cursor sheet whose 5 px wide column at x 0 holds the arrow crops used by drawArrow.
    */
   Image cursorImage;
   private static final int menuTop = 25;
   private static final int rowOffset = 38;
   /**
    * Two parallel rows of 11 values, returned by getFirePositions until releaseTables clears them.
    */
   int[][] firePositions = new int[][]{{47, 32, 19, 6, 6, 6, 6, 6, 6, 6, 6}, {70, 84, 98, 114, 114, 114, 114, 110, 108, 106, 100}};
   int[] titleYs = new int[]{90, 90, 90, 86, 84, 82, 76};
   int[] hlineXs = new int[]{118, 53, 8, 0};
   /**
    * Running sums of glyphWidths: positions[i + 1] equals positions[i] + glyphWidths[i]. For
    * example, 30 + 22 = 52 at index 2, and 545 + 18 = 563 at the end.
    */
   private short[] positions = new short[]{0, 15, 30, 52, 68, 84, 98, 113, 136, 157, 176, 191, 206, 221, 236, 251, 268, 293, 315, 331, 357, 379, 415, 456, 471, 505, 545, 563};
   private byte[] glyphWidths = new byte[]{15, 15, 22, 16, 16, 14, 15, 23, 21, 19, 15, 15, 15, 15, 15, 17, 25, 22, 16, 26, 22, 36, 41, 15, 34, 40, 18, 15};
   /**
    * Each entry is the matching glyphWidths value halved and rounded up: 15 gives 8, 22 gives 11,
    * and 41 gives 21.
    */
   private byte[] halfWidths = new byte[]{8, 8, 11, 8, 8, 7, 8, 12, 11, 10, 8, 8, 8, 8, 8, 9, 13, 11, 8, 13, 11, 18, 21, 8, 17, 20, 9, 8};
   private final int[] smallSizes = new int[]{6, 6, 8, 8, 9, 7, 8, 9, 9, 7, 9, 6, 6, 6, 6, 8, 11, 11, 7, 11, 10, 14, 16, 5, 14, 16, 7, 6};
   /**
    * 56 entries in which indexes 28 to 55 repeat indexes 0 to 27, so i and i + 28 return the same
    * size.
    */
   private final int[] largeSizes = new int[]{11, 11, 15, 15, 17, 13, 15, 18, 17, 14, 17, 11, 11, 12, 12, 15, 21, 22, 13, 22, 20, 28, 31, 10, 28, 32, 13, 11, 11, 11, 15, 15, 17, 13, 15, 18, 17, 14, 17, 11, 11, 12, 12, 15, 21, 22, 13, 22, 20, 28, 31, 10, 28, 32, 13, 11};
   private final int[] offsetTable = new int[]{0, 11, 23, 38, 53, 70, 83, 98, 116, 133, 147, 164, 175, 186, 198, 210, 225, 246, 268, 281, 303, 323, 351, 382, 392, 420, 452, 465};

   public void loadImages(GameEngine game) {
      this.game = game;
      this.sprites = game.getResources();
      InputStream stream = null;

      try {
         stream = this.getClass().getResourceAsStream("/first.dat");
         // readFully blocks until all 4605 bytes arrive and throws an IOException if the stream
         // ends first.
         byte[] data = new byte[4605];
         new DataInputStream(stream).readFully(data);
         stream.close();
         // first.dat holds two embedded images: the large font and the cursor sprites
         this.largeFont = Image.createImage(data, 2419, 401);
         // The cursor slice runs from byte 4389 for 216 bytes and ends exactly at the buffer's end
         // (4389 + 216 = 4605). The font slice above covers bytes 2419 to 2819.
         this.cursorImage = Image.createImage(data, 4389, 216);
         // These two sheets come through the resource manager rather than from the blob.
         this.smallFont = this.sprites.loadImage("/mfont");
         this.effectBreak = this.sprites.loadImage("/effect_break");
      } catch (IOException ignored) {
         ;
      } finally {
         // Runs on every path; any exception from closing is ignored.
         try {
            if(stream != null) {
               stream.close();
            }
         } catch (Exception ignored) {
            ;
         }

      }

   }

   /**
    * Centers an 88 by 67 box, so on a 240 by 228 screen x is 76 and y is 80. Only the top 48 px
    * (67 - 19) are filled and outlined.
    */
   public void drawPauseMenu(Graphics graphics, int screenWidth, int screenHeight, byte selectedItem, boolean flag) {
      int width = 88;
      int height = 67;
      int x = (screenWidth - width) / 2;
      int y = (screenHeight - height) / 2;
      graphics.setColor(10027008);
      graphics.fillRect(x, y, width, height - 19);
      graphics.setColor(16776960);
      graphics.drawRect(x + 2, y + 2, width - 4, height - 4 - 19);
      // Items are system-font strings 20 px apart, anchored at TOP|LEFT (16 + 4 = 20).
      graphics.drawString("1.\u7ee7\u7eed", x + 6, y + 4, 20);
      graphics.drawString("2.\u4e3b\u83dc\u5355", x + 6, y + 4 + 20, 20);

      graphics.setColor(16777215);
      // The selection outline moves 20 px per selectedItem to match the item spacing, so item 1 is
      // outlined from y + 24.
      graphics.drawRect(x + 5, y + 4 + selectedItem * 20, width - 10, 18);
   }

   /**
    * slotIndex picks a crop from the cursor sheet's column at x 0. Slot 0 uses the same crop and
    * offset in both branches. With hasFilm, slots 1 and 2 draw above baseY (at -8 and -12);
    * without it they use lower crops drawn below (at +2 and +6). Other slot values draw nothing.
    */
   public void drawArrow(Graphics graphics, int centerX, int baseY, boolean hasFilm, int slotIndex) {
      if(hasFilm) {
         switch(slotIndex) {
         case 0:
            this.sprites.drawClipped(graphics, this.cursorImage, centerX, baseY - 4, 0, 19, 5, 8);
            break;
         case 1:
            this.sprites.drawClipped(graphics, this.cursorImage, centerX, baseY - 8, 0, 12, 5, 8);
            break;
         case 2:
            this.sprites.drawClipped(graphics, this.cursorImage, centerX, baseY - 12, 0, 0, 5, 11);
         }
      } else {
         switch(slotIndex) {
         case 0:
            this.sprites.drawClipped(graphics, this.cursorImage, centerX, baseY - 4, 0, 19, 5, 8);
            break;
         case 1:
            this.sprites.drawClipped(graphics, this.cursorImage, centerX, baseY + 2, 0, 27, 5, 8);
            break;
         case 2:
            this.sprites.drawClipped(graphics, this.cursorImage, centerX, baseY + 6, 0, 35, 5, 11);
         }
      }

   }

   /**
    * pressed chooses the crop at sheet x 19, drawn 20 px right of centerX; otherwise the crop at x
    * 0 is drawn 20 px left. key chooses the 11 px top row over the 9 px row at y 11. Both sit 18
    * px above centerY.
    */
   public void drawHorizontalButton(Graphics graphics, int centerX, int centerY, boolean pressed, boolean key) {
      if(pressed) {
         if(key) {
            this.sprites.drawClipped(graphics, this.effectBreak, centerX + 20, centerY - 18, 19, 0, 19, 11);
         } else {
            this.sprites.drawClipped(graphics, this.effectBreak, centerX + 20, centerY - 18, 19, 11, 19, 9);
         }
      } else if(key) {
         this.sprites.drawClipped(graphics, this.effectBreak, centerX - 20, centerY - 18, 0, 0, 19, 11);
      } else {
         this.sprites.drawClipped(graphics, this.effectBreak, centerX - 20, centerY - 18, 0, 11, 19, 9);
      }

   }

   /**
    * Uses the same crop choice as drawHorizontalButton, but draws 20 px below centerY: 18 px right
    * when pressed, 16 px left when not.
    */
   public void drawVerticalButton(Graphics graphics, int centerX, int centerY, boolean pressed, boolean key) {
      if(pressed) {
         if(key) {
            this.sprites.drawClipped(graphics, this.effectBreak, centerX + 18, centerY + 20, 19, 0, 19, 11);
         } else {
            this.sprites.drawClipped(graphics, this.effectBreak, centerX + 18, centerY + 20, 19, 11, 19, 9);
         }
      } else if(key) {
         this.sprites.drawClipped(graphics, this.effectBreak, centerX - 16, centerY + 20, 0, 0, 19, 11);
      } else {
         this.sprites.drawClipped(graphics, this.effectBreak, centerX - 16, centerY + 20, 0, 11, 19, 9);
      }

   }

   public void drawScoreTable(Graphics graphics, int centerX, int centerY, String names, byte[] key, byte[] firstRow, byte[] secondRow, byte winningScore) {
      // The names row is at centerY + 25 and the key row at centerY + 38, which is the same value
      // getSecondRow returns.
      this.drawSmallText(graphics, names, false, centerX + 6, centerY + 25, 0, false);

      // Only positive bytes are drawn, each in its own 7 px column, so a zero leaves that cell
      // blank but keeps the later ones in place.
      for(int i = 0; i < key.length; ++i) {
         if(key[i] > 0) {
            this.drawSmallChar(graphics, key[i], centerX + 6 + i * 7, centerY + 38, false);
         }
      }

      byte wins1 = 0;
      byte wins2 = 0;

      for(int i = 0; i < firstRow.length; ++i) {
         // A column appears only if either row scored there. Numbers go in 13 px columns starting
         // at centerX + 72, because 15 + 48 - 2 + 11 = 72.
         if(firstRow[i] != 0 || secondRow[i] != 0) {
            this.game.drawNumber(graphics, firstRow[i], centerX + 15 + 48 + 13 * i - 2 + 11, centerY + 25 + 1);
            this.game.drawNumber(graphics, secondRow[i], centerX + 15 + 48 + 13 * i - 2 + 11, centerY + 38 + 1);
            // The higher row wins the column only if it reached winningScore. Equal scores fall to
            // the second-row test. With winningScore 11, 11-9 counts for row one, while both 9-11
            // and 11-11 count for row two.
            if(firstRow[i] > secondRow[i]) {
               if(firstRow[i] > winningScore - 1) {
                  ++wins1;
               }
            } else if(secondRow[i] > winningScore - 1) {
               ++wins2;
            }
         }
      }

      // Totals of 10 or more start 3 px further left (centerX + 110 instead of + 113) to make room
      // for the second digit.
      if(wins1 < 10) {
         this.game.drawNumber(graphics, wins1, centerX + 15 + 108 - 10, centerY + 26);
      } else {
         this.game.drawNumber(graphics, wins1, centerX + 15 + 108 - 13, centerY + 26);
      }

      if(wins2 < 10) {
         this.game.drawNumber(graphics, wins2, centerX + 15 + 108 - 10, centerY + 38 + 1);
      } else {
         this.game.drawNumber(graphics, wins2, centerX + 15 + 108 - 13, centerY + 38 + 1);
      }

   }

   /**
    * left is the left edge and advance the distance drawn so far. Each glyph is a 7x7 cell; key
    * selects sheet row 7 instead of 0.
    */
   public void drawSmallText(Graphics graphics, String text, boolean key, int startX, int startY, int spacing, boolean centered) {
      int advance = 0;
      int left = startX;
      int sourceY = key?7:0;
      if(centered) {
         // The centering shift counts spaces too. For example, 4 characters with spacing 1 shift
         // by 4 * 8 / 2 = 16 px.
         left -= text.length() * (7 + spacing) / 2;
      }

      for(int i = 0; i < text.length(); ++i) {
         // The cast keeps only the low 8 bits of the char. Codes 65 to 91 map to sheet x (ch - 65)
         // * 7, so 'A' is at x 0 and 'Z' at x 175.
         byte ch = (byte)text.charAt(i);
         if(ch == 32) {
            advance += 7 + spacing;
         } else {
            // '-' uses the cell at x 182. Any other code, such as a digit, draws nothing but still
            // advances the pen.
            if(ch == 45) {
               this.sprites.drawClipped(graphics, this.smallFont, left + advance, startY, 182, sourceY, 7, 7);
            } else if(ch >= 65 && ch < 92) {
               this.sprites.drawClipped(graphics, this.smallFont, left + advance, startY, (ch - 65) * 7, sourceY, 7, 7);
            }

            advance += 7 + spacing;
         }
      }

   }

   /**
    * Uses drawSmallText's mapping for a single glyph with no advance, so the caller places each
    * character, as drawScoreTable does with its 7 px columns.
    */
   public void drawSmallChar(Graphics graphics, byte ch, int startX, int startY, boolean key) {
      int sourceY = key?7:0;
      if(ch == 32) {
         ;
      } else {
         if(ch == 45) {
            this.sprites.drawClipped(graphics, this.smallFont, startX, startY, 182, sourceY, 7, 7);
         } else if(ch >= 65 && ch < 92) {
            this.sprites.drawClipped(graphics, this.smallFont, startX, startY, (ch - 65) * 7, sourceY, 7, 7);
         }

      }
   }

   /**
    * spacing is the extra space between 9 px cells, and advance the distance drawn so far.
    */
   public void drawLargeText(Graphics graphics, String text, int startX, int startY, int spacing, boolean centered) {
      int advance = 0;
      int left = startX;
      if(centered) {
         // Integer division rounds the shift down: with spacing 0, "ABC" shifts by 3 * 9 / 2 = 13
         // px.
         left -= text.length() * (9 + spacing) / 2;
      }

      for(int i = 0; i < text.length(); ++i) {
         byte ch = (byte)text.charAt(i);
         if(ch == 32) {
            advance += 9 + spacing;
         } else {
            if(ch == 45) {
               this.sprites.drawClipped(graphics, this.largeFont, left + advance, startY, 324, 0, 9, 9);
            } else if(ch >= 48 && ch < 59) {
               this.sprites.drawClipped(graphics, this.largeFont, left + advance, startY, 234 + (ch - 48) * 9, 0, 9, 9);
            } else if(ch >= 65 && ch < 92) {
               this.sprites.drawClipped(graphics, this.largeFont, left + advance, startY, (ch - 65) * 9, 0, 9, 9);
            }

            advance += 9 + spacing;
         }
      }

   }

   /**
    * Uses drawLargeText's mapping for one glyph; the char is compared directly, with no byte cast.
    */
   public void drawLargeChar(Graphics graphics, char ch, int startX, int startY) {
      if(ch == 32) {
         ;
      } else {
         if(ch == 45) {
            this.sprites.drawClipped(graphics, this.largeFont, startX, startY, 324, 0, 9, 9);
         } else if(ch >= 48 && ch < 59) {
            this.sprites.drawClipped(graphics, this.largeFont, startX, startY, 234 + (ch - 48) * 9, 0, 9, 9);
         } else if(ch >= 65 && ch < 92) {
            this.sprites.drawClipped(graphics, this.largeFont, startX, startY, (ch - 65) * 9, 0, 9, 9);
         }

      }
   }

   /**
    * The image is tiled down at x 0 every 16 px from startY while above endY. It is loaded again
    * on every call.
    */
   public void drawIntroLines(Graphics graphics, int startY, int endY) throws IOException {
      Image line = this.sprites.loadImage("/intro_hline");

      // With startY 25 and endY 220, copies land at 25, 41 and so on up to 217, which makes
      // thirteen copies.
      for(int y = startY; y < endY; y += 16) {
         graphics.drawImage(line, 0, y, 20);
      }
   }

   /**
    * Paints in a fixed order: a full-screen fill, the title at y 10, white rules at y 10 and y 27
    * with a filled bar right of x 126 between them, the clipped side art and intro lines, then a
    * rule 20 px above the bottom edge.
    */
   public void drawMenuFrame(Graphics graphics, boolean showSide, boolean showLines, boolean key3, int screenWidth, int screenHeight) {
      // Starting from a full-screen clip keeps the background fill from being limited by a clip
      // the caller left behind.
      graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
      Image title = null;
      Image left = null;

      try {
         title = this.sprites.loadImage("/menu_title");
         left = this.sprites.loadSprite("/menu_left");
         graphics.setColor(173);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         int lineY = 10;
         graphics.drawImage(title, 0, lineY, 20);
         int startX = 126;
         graphics.setColor(16777215);
         graphics.drawLine(startX, lineY, screenWidth, lineY);
         lineY += 17;
         graphics.drawLine(0, lineY, screenWidth, lineY);
         graphics.setColor(28159);
         graphics.fillRect(startX, 11, screenWidth - startX, 16);
         // The side art and intro lines are clipped to the band from y 28 down to screenHeight -
         // 20, so they stay between the title bar and the bottom rule. At height 228 the band is
         // 180 px tall.
         graphics.setClip(0, 28, screenWidth, screenHeight - 28 - 20);
         if(showSide) {
            graphics.drawImage(left, 0, 25, 20);
         }

         if(showLines) {
            // The first copy at y 25 starts above the clip top at 28, so its top 3 px are hidden.
            this.drawIntroLines(graphics, 25, screenHeight - 8);
         }

         graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
         graphics.setColor(16777215);
         graphics.drawLine(0, screenHeight - 20, this.getScreenWidth(), screenHeight - 20);
      } catch (IOException ignored) {
         ;
      }

      left = null;
      title = null;
      // The clip is reset on both success and failure.
      graphics.setClip(0, 0, this.getScreenWidth(), this.getScreenHeight());
   }

   public int[][] getFirePositions() {
      return this.firePositions;
   }

   public int[] getTitleYs() {
      return this.titleYs;
   }

   public int[] getHlineXs() {
      return this.hlineXs;
   }

   /**
    * After this call the three getters above return null, so callers must finish reading the
    * tables first.
    */
   public void releaseTables() {
      this.firePositions = null;
      this.titleYs = null;
      this.hlineXs = null;
   }

   public int getScreenWidth() {
      return 240;
   }

   public int getScreenHeight() {
      return 228;
   }

   /**
    * Left and right padding is 32 px; top and bottom padding in padTop and padBottom is 10 px.
    */
   public int padLeft(int value) {
      return value + 32;
   }

   public int padTop(int value) {
      return value + 10;
   }

   public int padRight(int value) {
      return value + 32;
   }

   public int padBottom(int value) {
      return value + 10;
   }

   public int passThrough(int value) {
      return value;
   }

   public int getRowHeight() {
      return 8;
   }

   public int getPanelWidth() {
      return 77;
   }

   public int getMidX() {
      return 128;
   }

   public int getFieldWidth() {
      return 144;
   }

   public int getPanelHalf() {
      return 128;
   }

   public int getFieldHeight() {
      return 144;
   }

   public int getSlotHeight() {
      return 56;
   }

   public int getSlotWidth() {
      return 40;
   }

   public int getSecondRow() {
      return 38;
   }

   public int getDigitHeight() {
      return 9;
   }

   public int getDigitWidth() {
      return 9;
   }

   public int getSmallCharSize() {
      return 7;
   }

   /**
    * This is the only metric read from an image, so it throws NullPointerException if smallFont
    * has not been loaded.
    */
   public int getFontHalfHeight() {
      return this.smallFont.getHeight() / 2;
   }

   public int getNumberWidth() {
      return 50;
   }

   public int getTextWidth() {
      return 120;
   }

   public int getPanelOffsetY() {
      return 62;
   }

   public int getCursorX() {
      return 46;
   }

   public int getCursorOffset() {
      return 35;
   }

   public int getCharPadding() {
      return 7;
   }

   public int getIndent() {
      return 11;
   }

   public int getMenuTop() {
      return menuTop;
   }

   /**
    * Draws a system-font label at (baseX - 12, baseY + 35), since -5 + 60 - 20 = 35, anchored
    * top-left.
    */
   public void drawDifficultyLabel(Graphics graphics, Image image, int baseX, int baseY) {
      int offsetY = 60;
      graphics.drawString("\u96be\u5ea6:", baseX - 12, baseY - 5 + offsetY - 20, 20);
   }

   /**
    * Every icon sits 60 px below baseY. The 31 and 30 px crops for levels 0 and 2 start at baseX +
    * 31, and the narrower 18 px crop for level 1 starts at baseX + 37.
    */
   public void drawDifficultyIcon(Graphics graphics, Image image, int baseX, int baseY, int difficulty) {
      byte offsetY = 60;
      switch(difficulty) {
      case 0:
         this.sprites.drawClipped(graphics, image, baseX + 40 - 9, baseY + offsetY, 134, 0, 31, 9);
         break;
      case 1:
         this.sprites.drawClipped(graphics, image, baseX + 40 - 3, baseY + offsetY, 115, 0, 18, 13);
         break;
      case 2:
         this.sprites.drawClipped(graphics, image, baseX + 40 - 9, baseY + offsetY, 86, 0, 30, 13);
      }

   }

   public int getRowGap() {
      return 23;
   }

   /**
    * Columns are 30 px apart, so column 3 starts at 90.
    */
   public int getColumnStep(int column) {
      return column * 30;
   }

   public int getItemHeight() {
      return 40;
   }

   public int getBoxWidth() {
      return 80;
   }

   public int getBarWidth() {
      return 90;
   }

   public int getTextOffset() {
      return 36;
   }

   public int getIconOffset() {
      return 26;
   }

   /**
    * White is set first, so even an unknown type leaves the color changed.
    */
   public void drawHintText(Graphics graphics, Image image, int baseX, int baseY, int type) {
      graphics.setColor(16777215);
      switch(type) {
      case 0:
         graphics.drawString("\u79fb\u52a8\u9009\u624b", baseX, baseY, 20);
         break;
      case 1:
         graphics.drawString("\u51fb\u7403\u65b9\u5411", baseX, baseY, 20);
         break;
      case 2:
         graphics.drawString("\u6295\u7403", baseX, baseY, 20);
         break;
      case 3:
         graphics.drawString("\u5fc5\u6740\u6280", baseX, baseY, 20);
         break;
      }

   }

   /**
    * Menus 0 to 3 give 60, 45, 20 and 40; any other value gives 0.
    */
   public int getMenuOffset(int menu) {
      short offset = 0;
      switch(menu) {
      case 0:
         offset = 60;
         break;
      case 1:
         offset = 45;
         break;
      case 2:
         offset = 20;
         break;
      case 3:
         offset = 40;
      }

      return offset;
   }

   public int getHudHeight() {
      return 56;
   }

   public int getMarginX() {
      return 16;
   }

   public int getMarginY() {
      return 15;
   }

   public int getLabelWidth() {
      return 27;
   }

   public int getLabelHeight() {
      return 26;
   }

   public int getPosition(int index) {
      return this.positions[index];
   }

   public int getGlyphWidth(int index) {
      return this.glyphWidths[index];
   }

   public int getHalfWidth(int index) {
      return this.halfWidths[index];
   }

   public int getSmallSize(int index) {
      return this.smallSizes[index];
   }

   public int getLargeSize(int index) {
      return this.largeSizes[index];
   }

   /**
    * 28 ascending entries, from 0 to 465.
    */
   public int getOffsetAt(int index) {
      return this.offsetTable[index];
   }
}
