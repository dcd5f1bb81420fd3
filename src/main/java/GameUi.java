/*
 * Declares the drawing and layout contract the game uses. It has fixed layout metrics returned as
 * plain ints, index lookups into per-item tables, and draw calls that paint text, buttons, frames
 * and menus onto a supplied Graphics. loadImages has to run before the image-based draw calls,
 * because the implementation keeps the engine and the images loaded there. The three table getters
 * are only reliable until releaseTables is called.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public interface GameUi {
   int[][] getFirePositions();

   int[] getTitleYs();

   int[] getHlineXs();

   int getScreenWidth();

   int getScreenHeight();

   /**
    * Once called, getFirePositions, getTitleYs and getHlineXs may return null in implementations
    * that drop the tables.
    */
   void releaseTables();

   /**
    * Keeps the engine and loads the font, cursor and button images; the image-based draw methods
    * and getFontHalfHeight depend on this having run.
    */
   void loadImages(GameEngine game);

   /**
    * key picks the alternate row of the small font sheet, and centered makes startX the midpoint
    * of the whole run instead of its left edge.
    */
   void drawSmallText(Graphics graphics, String text, boolean key, int startX, int startY, int spacing, boolean centered);

   void drawSmallChar(Graphics graphics, byte ch, int startX, int startY, boolean key);

   void drawLargeText(Graphics graphics, String text, int startX, int startY, int spacing, boolean centered);

   void drawLargeChar(Graphics graphics, char ch, int startX, int startY);

   void drawIntroLines(Graphics graphics, int startY, int endY) throws IOException;

   void drawMenuFrame(Graphics graphics, boolean showSide, boolean showLines, boolean key3, int screenWidth, int screenHeight);

   /**
    * secondRow is read at every index of firstRow, so it must be at least as long as firstRow.
    */
   void drawScoreTable(Graphics graphics, int x, int y, String names, byte[] key, byte[] firstRow, byte[] secondRow, byte winningScore);

   void drawHorizontalButton(Graphics graphics, int centerX, int centerY, boolean pressed, boolean key);

   void drawVerticalButton(Graphics graphics, int centerX, int centerY, boolean pressed, boolean key);

   void drawArrow(Graphics graphics, int centerX, int baseY, boolean hasFilm, int slotIndex);

   void drawPauseMenu(Graphics graphics, int screenWidth, int screenHeight, byte selectedItem, boolean flag);

   /**
    * In GameUiRenderer, padLeft and padRight add 32, padTop and padBottom add 10, and passThrough
    * returns its argument unchanged.
    */
   int padLeft(int value);

   int padTop(int value);

   int padRight(int value);

   int padBottom(int value);

   int passThrough(int value);

   /**
    * The index getters read fixed tables in GameUiRenderer, so an index outside a table's length
    * throws ArrayIndexOutOfBoundsException.
    */
   int getPosition(int index);

   int getGlyphWidth(int index);

   int getHalfWidth(int index);

   int getOffsetAt(int index);

   int getLargeSize(int index);

   int getSmallSize(int index);

   int getRowHeight();

   int getPanelWidth();

   int getMidX();

   int getFieldWidth();

   int getPanelHalf();

   int getFieldHeight();

   int getSlotHeight();

   int getSlotWidth();

   int getSecondRow();

   int getDigitHeight();

   int getDigitWidth();

   int getSmallCharSize();

   int getFontHalfHeight();

   int getNumberWidth();

   int getTextWidth();

   int getPanelOffsetY();

   int getCursorX();

   int getCursorOffset();

   int getCharPadding();

   int getIndent();

   int getMenuTop();

   void drawDifficultyLabel(Graphics graphics, Image image, int baseX, int baseY);

   /**
    * difficulty selects one of three icon crops; any other value draws nothing.
    */
   void drawDifficultyIcon(Graphics graphics, Image image, int baseX, int baseY, int difficulty);

   int getRowGap();

   int getColumnStep(int column);

   int getItemHeight();

   int getBoxWidth();

   int getBarWidth();

   int getTextOffset();

   int getIconOffset();

   /**
    * type selects one of four labels; any other value draws no text.
    */
   void drawHintText(Graphics graphics, Image image, int baseX, int baseY, int type);

   /**
    * GameUiRenderer returns 0 for any menu other than 0 to 3.
    */
   int getMenuOffset(int menu);

   int getHudHeight();

   int getMarginX();

   int getMarginY();

   int getLabelWidth();

   int getLabelHeight();
}
