/*
 * Draws HUD and menu elements into UiLayout cells, each located by getRect(panel, cell) and
 * shifted by UiLayout.origin. Numbers come from 7-pixel digit sheets, with a red or green sheet
 * when a signed stat preview is shown. The popup banner, sliding panel and scrolling text are
 * animations that keep their progress in static fields between calls: reset() restarts the popup,
 * panelReady rearms the slide, and a change of text restarts the scroll. regionRect is shared
 * scratch space that each drawing method overwrites.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer {
  static Sprite iconSprite;
  // sprite of the item, equipment and skill icons (action = icon id)
  static final int ICON_SPRITE = 9;
  private static short[] regionRect = new short[4];
  static Image greenDigits, redDigits;
  static Image[] icons = new Image[4];
  private static short panelShrink = 20, popupHeight = 20;
  public static boolean popupDone = false;
  private static short diffValue;
  public static int[] slotX = new int[4], slotY = new int[4];
  private static int panelX = 0, panelY = 0, panelOffset = 0, panelVelocityA = 0, panelVelocityB = 0, panelVelocityC = 0;
  private static int panelSpeedA = 10, panelSpeedB = 10;
  private static boolean panelReady = true;

  /**
   * The yellow highlight (icon 144) is drawn first when state[7] is nonzero, and the quality icon
   * is drawn over it, always in panel 2.
   */
  public static void drawCounter(Graphics g, int column, int cell, int itemId) {
    if(itemId == -1) {
      return;
    } 
    Equipment eq = (Equipment)Game.player.equipment.get(String.valueOf(itemId));
    if(eq.state[7] != 0) {
      drawIcon(g, 2, cell, 144);
    }

    drawIcon(g, 2, cell, eq.getQuality());
  }

  public static void drawIcon(Graphics g, int panel, int cell, int icon) {
    if(icon == -1) {
      return;
    } 
    regionRect = UiLayout.getRect(panel, cell);
    // Icons are drawn centred in the cell; the 144 sentinel instead fills a 16x15 box at the
    // cell's top-left corner plus one.
    int x = regionRect[0] + regionRect[2] / 2 - UiLayout.originX, y = regionRect[1] + regionRect[3] / 2 - UiLayout.originY;
    if(icon == 144) {
      g.setColor(0xFFFF00);
      g.fillRect(regionRect[0] + 1 - UiLayout.originX, regionRect[1] + 1 - UiLayout.originY, 16, 15);
      return;
    }
    iconSprite = Game.sprites[ICON_SPRITE];
    iconSprite.drawFrame(g, icon, 0, x, y, false);
  }

  /**
   * Setting popupHeight back to 20 makes the next drawPopup rewrap its label.
   */
  public static void reset() {
    popupDone = false;
    panelShrink = 20;
    popupHeight = 20;
    Game.popupLines = null;
  }

  /**
   * Each call cuts panelShrink by 5 (20, 15, 10, 5, 0), opening the band about y 104 over four
   * calls; the text is drawn only once it is fully open.
   */
  public static void drawPopup(Graphics g, String label) {
    if(label == null) {
      Game.popupActive = false; return;
    } 
    if((HudRenderer.panelShrink -= 5) <= 0) {
      HudRenderer.panelShrink = 0;
      popupDone = true;
    } 
    if(popupHeight == 20) {
      Game.popupLines = MathUtil.wrapText(label, 81);
      // Each wrapped line after the first adds the small font height minus 9 to the half-height.
      popupHeight = (short)(20 + (UiConstants.smallFont.getHeight() - 1 - 8) * (Game.popupLines.length - 1));
    } 
    // The band spans from 104 - popupHeight + shrink with height 2 * (popupHeight - shrink); with
    // popupHeight 20 and shrink 10 it covers y 94 to 114.
    MathUtil.fillAlphaRect(g, 0, 104 - popupHeight + HudRenderer.panelShrink, 176, (popupHeight << 1) - (HudRenderer.panelShrink << 1), -802610135);g.setColor(0xABE53C);
    g.drawLine(0, 104 - popupHeight + HudRenderer.panelShrink, 176, 104 - popupHeight + HudRenderer.panelShrink);
    g.drawLine(0, 104 - popupHeight - 1 + HudRenderer.panelShrink, 176, 104 - popupHeight - 1 + HudRenderer.panelShrink);
    g.drawLine(0, 104 + popupHeight - 1 - HudRenderer.panelShrink, 176, 104 + popupHeight - 1 - HudRenderer.panelShrink);
    g.drawLine(0, 104 + popupHeight - HudRenderer.panelShrink, 176, 104 + popupHeight - HudRenderer.panelShrink);
    if(HudRenderer.panelShrink == 0) {
      for(int i = 0; i < Game.popupLines.length; i++) {
        g.setColor(0xFFCC77);
        // Anchor 17 is HCENTER|TOP, so the lines are centred on x 88.
        g.drawString(Game.popupLines[i], 88, (104 - popupHeight) + 3 + i * (UiConstants.smallFont.getHeight() - 1), 17);
      } 
   } 
  } 

  /**
   * Each of the stats at indices 1, 3 to 7 that differs between the new item and the slot's
   * current item shows a signed preview, red for a loss and green for a gain; the others show the
   * current value.
   */
  public static void drawStatDiff(Graphics g, Equipment newItem, int slotIndex, int rel, boolean forceZero, int slotOffset) {
    boolean lifeUnchanged = true, rageUnchanged = true, luckUnchanged = true, attackUnchanged = true, defenseUnchanged = true, critUnchanged = true;
    if(newItem != null && !forceZero) {
      Game.player.getSlotStats(slotOffset);
      short[] newStats = newItem.getStats();
      short[] oldStats2 = Game.player.getSlotStats(slotOffset);
      // Defense adds bonusStats[7] percent of base plus item defense: item 10, base 90 and bonus
      // 10 give 10 + 100 * 10 / 100 = 20.
      short boosted = (short)(newStats[5] + (Game.player.baseStats[7] + newStats[5]) * PlayerHero.bonusStats[7] / 100);
      diffValue = (short)(newStats[7] - oldStats2[7]);
      for(int i = 0; i < oldStats2.length; i++) {
        if((i != 1 && i != 3 && i != 4 && i != 5 && i != 6 && i != 7) || newStats[i] == oldStats2[i]) {
          continue;
        } 
        switch(i) {
        case 1:
          lifeUnchanged = false;
          // The leading sign picks the colour in drawSignedNumber; the number shown is the current
          // stat plus the difference.
          drawSignedNumber(g, new StringBuffer().append(newStats[i] < oldStats2[i] ? "-" : "+").append(String.valueOf(Game.player.stats[3] + (newStats[i] - oldStats2[i]))).toString(), 22, 8);
          break; 
        case 3:
          rageUnchanged = false;
          drawSignedNumber(g, new StringBuffer().append(newStats[i] < oldStats2[i] ? "-" : "+").append(String.valueOf(Game.player.stats[5] + (newStats[i] - oldStats2[i]))).toString(), 22, 9);
          break; 
        case 4:
          attackUnchanged = false;
          drawSignedNumber(g, new StringBuffer().append(newStats[i] < oldStats2[i] ? "-" : "+").append(String.valueOf(Game.player.stats[6] + (newStats[i] - oldStats2[i]))).toString(), 22, 11);
          break; 
        case 5:
          defenseUnchanged = false;
          drawSignedNumber(g, new StringBuffer().append(boosted < oldStats2[i] ? "-" : "+").append(String.valueOf(Game.player.stats[7] + (boosted - oldStats2[i]))).toString(), 22, 12);
          break; 
        case 6:
          critUnchanged = false;
          drawSignedNumber(g, new StringBuffer().append(newStats[i] < oldStats2[i] ? "-" : "+").append(String.valueOf(Game.player.stats[8] + (newStats[i] - oldStats2[i]))).toString(), 22, 13);
          break; 
        case 7:
          luckUnchanged = false;
          drawSignedNumber(g, new StringBuffer().append(newStats[i] < oldStats2[i] ? "-" : "+").append(String.valueOf(Game.player.stats[32] + (newStats[i] - oldStats2[i]))).toString(), 22, 10);
        } 
      } 
    } 
    // Cells 8 to 13 show life, rage, luck, attack, defense and crit.
    if(lifeUnchanged) {
      drawDigits(g, Game.player.stats[3], 22, 8);
    } 
    if(rageUnchanged) {
      drawDigits(g, Game.player.stats[5], 22, 9);
    } 
    if(luckUnchanged) {
      drawNumberAt(g, Game.player.stats[32], 22, 10, true);
    } 
    if(attackUnchanged) {
      drawNumberAt(g, Game.player.stats[6], 22, 11, true);
    } 
    if(defenseUnchanged) {
      drawNumberAt(g, Game.player.stats[7], 22, 12, true);
    } 
    if(critUnchanged) {
      drawNumberAt(g, Game.player.stats[8], 22, 13, true);
    } 
  } 
  /**
   * The thumb is rect[3] / pageCount high and offset by (rect[3] - 2) * page / pageCount: height
   * 62, page 1 of 3 gives offset 20 and height 20. pageCount must be nonzero.
   */
  public static void drawScrollBar(Graphics g, int panel, int cell, int page, int pageCount) {
    short[] rect = UiLayout.getRect(panel, cell);
    int extraOffset = (rect[3] - 2) * page / pageCount;
    g.setColor(16777215);
    g.fillRect(rect[0] - UiLayout.originX, rect[1] - UiLayout.originY + extraOffset, rect[2], rect[3] / pageCount);
  } 
  /**
   * Always draws in cell (5, 70) as a 125-pixel white frame; a fill above 2 is cut by 2 to fit
   * inside, so 125 gives 123 filled pixels and none empty.
   */
  public static void drawProgressBar(Graphics g, int pos, int id, int barIndex, int fillWidth, int totalWidth, int fillColor, int emptyColor, boolean showLabel) {
    regionRect = UiLayout.getRect(5, 70);
    int xx = regionRect[0] + 3 - UiLayout.originX, yy = regionRect[1] + 6 - UiLayout.originY;
    int barFill = fillWidth > 2 ? fillWidth - 2 : fillWidth;
    g.setColor(16777215);
    g.fillRect(xx, yy, 125, 5);
    g.setColor(1572608);
    g.fillRect(xx + 1, yy + 1, barFill, 3);
    g.setColor(937480);
    g.fillRect(xx + 1 + barFill, yy + 1, 125 - barFill - 2, 3);
  } 
  private static void drawDigits(Graphics g, int num, int panel, int cell) {
    drawNumberAt(g, num, panel, cell, false);
  } 
  /**
   * The sign glyph is at x 70 on the sheet, after the ten digits; each digit is taken at (char -
   * '0') * 7.
   */
  private static void drawSignedNumber(Graphics g, String message, int panel, int cell) {
    if(HudRenderer.redDigits == null) {
      HudRenderer.redDigits = MathUtil.loadImage("UI_shuzired");
    } 
    if(greenDigits == null) {
      greenDigits = MathUtil.loadImage("UI_shuzigreen");
    } 
    regionRect = UiLayout.getRect(panel, cell);
    int xx = regionRect[0] + 3 - UiLayout.originX, yy = regionRect[1] + 4 - UiLayout.originY;
    Image barFill = message.charAt(0) == '-' ? HudRenderer.redDigits : greenDigits;
    g.drawRegion(barFill, 70, 0, 7, 7, 0, xx, yy, 20);
    for(int i = 1; i < message.length(); i++) {
      g.drawRegion(barFill, (message.charAt(i) - 48) * 7, 0, 7, 7, 0, xx + i * 7, yy, 20);
    } 
  } 
  public static void drawText(Graphics g, String label, int panel, int cell) {
    regionRect = UiLayout.getRect(panel, cell);
    drawDigitString(g, label, regionRect[0] - UiLayout.originX, regionRect[1] - UiLayout.originY);
  } 
  public static void drawDigitString(Graphics g, String message, int xPos, int yPos) {
    for(int offset = 0; offset < message.length(); offset++) {
      // A space is not drawn but still takes its 7-pixel step.
      if(message.charAt(offset) != ' ') {
        if(Game.digitSheet == null) {
          Game.digitSheet = MathUtil.loadImageCached("UI_shuzi", Game.digitSheet);
        } 
        // '/' sits after the ten digits and is narrower
        int srcX = message.charAt(offset) == '/' ? 70 : (message.charAt(offset) - 48) * 7;
        g.drawRegion(Game.digitSheet, srcX, 0, message.charAt(offset) == '/' ? 5 : 7,  7, 0, xPos + offset * 7, yPos, 20);
      } 
    } 
  } 
  /**
   * inset moves the number 3 pixels right and 4 down inside the cell.
   */
  public static void drawNumberAt(Graphics g, int num, int panel, int cell, boolean inset) {
    regionRect = UiLayout.getRect(panel, cell);
    drawNumber(g, num, (inset ? regionRect[0] + 3 : regionRect[0]) - UiLayout.originX, (inset ? regionRect[1] + 4 : regionRect[1]) - UiLayout.originY);
  } 
  public static void drawNumber(Graphics g, int num, int startX, int startY) {
    if(Game.digitSheet == null) {
      Game.digitSheet = MathUtil.loadImageCached("UI_shuzi", Game.digitSheet);
    } 
    // Negative values are clamped to 0 so a '-' never reaches the digit lookup.
    if(num < 0) {
      num = 0;
    } 
    String scoreString = String.valueOf(num);
    for(int i = 0; i < scoreString.length(); i++) {
      g.drawRegion(Game.digitSheet, (scoreString.charAt(i) - 48) * 7, 0, 7, 7, 0, startX + i * 7, startY, 20);
    }
  }

  /**
   * The first call starts the panel above the screen; each call adds the velocity and then 14
   * more. From y -100 it goes to -100, -86, -58, -16 and then 40, shaking when the next step
   * reaches 0. It returns false while y is negative, and true once y is 0 or more, which also
   * rearms the start.
   */
  public static boolean slidePanel(Graphics g, int x, int y, int width, int height, int speed) {
    short[] rect = UiLayout.getRect(15, 1);
    if(panelReady) {
      panelX = rect[2] / 2 - 176;
      panelY = rect[3] / 2 - 208;
      panelOffset = 0;
      panelVelocityA = 0;
      panelReady = false;
      panelVelocityB = 0;
      panelSpeedA = 0;
      panelVelocityC = 0;
      panelSpeedB = 14;
    }

    DialogState.drawFrameAt(g, 15, 88, panelY);
    if(panelY < 0) {
      panelY += panelVelocityC;
      panelVelocityC += panelSpeedB;
      if(panelY + panelVelocityC >= 0) {
        Game.shake(3, 400);
      }

      if(panelY > 0) {
        if(panelY < 4) {
          panelY = 0;
        }

        // After passing 0 the panel is given an upward velocity of 12; a position under 4 is
        // snapped to 0.
        panelVelocityC = -12;
      }

      return false;
    } else {
      panelReady = true;
      return true;
    }
  }

  public static void drawFadedRect(Graphics g, int mode, int x, int y, int width, int height, int alpha) {
    // alpha is a percentage mapped to the top byte over black: 50 gives 0x7F000000.
    int argb = (alpha * 255 / 100) << 24;
    DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
    directGraphics.fillPolygon(new int[]{x, x + width, x + width, x}, 0, new int[]{y, y, y + height, y + height}, 0, 4, argb);
  }

  // scroll position storage
  private static int scrollOffset;
  /**
   * The last text shown; a different text resets the offset and the 1.5 s wait.
   */
  private static String scrollText = "";
  private static long scrollStartTime;

  /**
   * Always draws in cell (16, 3). After 1.5 s, text estimated wider than the cell moves 3 pixels
   * left per call; once the offset passes the text width it restarts at minus the cell width, so
   * the text re-enters from the right. The clip set here stays on g after return.
   */
  public static void drawScrollText(Graphics g, String text, int col, int row, int color, int rectId) {
    short[] rect = UiLayout.getRect(16, 3);
    Rect clipRect = new Rect(rect[0] - UiLayout.originX, rect[1] - UiLayout.originY, rect[2], rect[3]);

    if(text != null && text != "") {
      if(!scrollText.equals(text)) {
        scrollOffset = 0;
        scrollText = text;
        scrollStartTime = System.currentTimeMillis();
      }
      boolean scroll = System.currentTimeMillis() - scrollStartTime >= 1500L && text.length() * UiConstants.wideCharWidth > clipRect.width;
      int scrollPos = scroll ? scrollOffset : 0;
      g.setClip(clipRect.x, clipRect.y, clipRect.width - 3, clipRect.height);
      int anchor = 20;
      TextRenderer.drawText(g, text, clipRect.x - scrollPos, clipRect.y, anchor, color, -1);
      if(scroll) {
        scrollOffset += 3;
        if(scrollOffset > TextRenderer.stringWidth(text)) {
          scrollOffset = (short)(-clipRect.width);
        }
      }
    }
  }
}
