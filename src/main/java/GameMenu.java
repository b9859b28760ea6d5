/*
 * Runs the title flow as a state machine kept in screenState: update reads KeyInput once per frame
 * and moves between cover, main menu, dialog (handed to DialogState), exit confirmation and help
 * pages, while draw paints whichever state is current. Help text is wrapped into listLines by
 * loadList and paged through by listTop in steps of helpLinesPerPage, one help section at a time.
 * Setting reloadPending makes the next update jump straight to stage selection. Cover and
 * background images load lazily on first draw and are dropped by release.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 标题流程（Game.state 2）：封面、主菜单、帮助页，以及标题一侧的对话框
 * （存档 15、关卡选择 19、难度 21，由 DialogState 更新和绘制）。
 * 另存仓库表（SaveManager 的 PUB 存档保存）与 PK 对手数据。
 */
public final class GameMenu {
  // 封面图和菜单背景图（进入存档界面或战斗前释放）
  public static Image coverImage;
  public static Image backImage;
  // 0 新游戏, 1 继续游戏
  public static byte battleStep;
  // true: 再次进入标题流程时直接回到关卡选择（19）
  public static boolean reloadPending = false;
  // 帮助页每页行数
  public static int helpLinesPerPage = 5;
  // 0 封面, 1 主菜单, 2 对话框(DialogState), 3 退出确认, 4 帮助
  public static int screenState = 0;

  // 仓库：物品（按组合码叠放）和装备
  public static Hashtable activeByKey = new Hashtable();
  public static Hashtable registeredByKey = new Hashtable();

  // PK 对手：[0] 名称, [1] 等级, [2] 攻击, [3] 防御, [4] 生命
  public static String[] opponentStats;
  // PK 对手等级比自己低（无奖励）
  public static boolean opponentWeaker;

  private static final String[] menuItems = {"新游戏", "继续游戏", "游戏帮助", "声音", "退出游戏"};
  private static int menuIndex = 0;
  private static int tick = 0;
  private static Vector listLines;
  private static int listTop;
  private static int helpPage;
  private static boolean coverMissing;
  private static boolean backMissing;

  // Game.setState(2) 时调用：回到主菜单（首次进入先显示封面；从暂停菜单进入帮助页时保持帮助页）
  public static void enter() {
    // On the cover the state stays 0, so the first entry shows the cover; help opened from the
    // pause menu is likewise kept on screen.
    if (screenState == 0 || DialogState.fromMenu && screenState == 4) {
      return;
    }
    screenState = 1;
  }

  // 标题一侧打开一个 DialogState 框架（15 存档、19 关卡选择、21 难度）
  public static void showDialog(int frame) {
    screenState = 2;
    DialogState.setFrame(frame);
  }

  public static void update() {
    ++tick;
    if (reloadPending) {
      reloadPending = false;
      // Stage and item are read before showDialog and written back after it, so the earlier
      // selection survives whatever setFrame does to them.
      byte stage = DialogState.selectedStage;
      byte item = DialogState.selectedItem;
      showDialog(19);
      DialogState.selectedStage = stage;
      DialogState.selectedItem = item;
      KeyInput.reset();
      return;
    }
    switch (screenState) {
      case 0: {
        if (KeyInput.isAnyPressed()) {
          KeyInput.reset();
          screenState = 1;
        }
        break;
      }
      case 1: {
        if (KeyInput.isPressed(1)) {
          // Wraps around: up from index 0 goes to 4, and down from 4 goes to 0.
          menuIndex = --menuIndex < 0 ? menuItems.length - 1 : menuIndex;
        }
        if (KeyInput.isPressed(2)) {
          menuIndex = ++menuIndex >= menuItems.length ? 0 : menuIndex;
        }
        // On the sound entry, masks 4 or 8 toggle sound as well as the select mask does.
        if (menuIndex == 3 && (KeyInput.isPressed(4) || KeyInput.isPressed(8))) {
          Game.soundEnabled = !Game.soundEnabled;
        }
        // Nothing below runs without mask 327680; reset clears the keys so the next screen does
        // not act on the same press.
        if (!KeyInput.isPressed(327680)) break;
        KeyInput.reset();
        switch (menuIndex) {
          case 0:
          case 1: {
            // The menu index itself becomes saveMode: 0 for a new game, 1 to continue.
            DialogState.saveMode = (byte)menuIndex;
            showDialog(15);
            break;
          }
          case 2: {
            DialogState.fromMenu = false;
            helpLinesPerPage = 5;
            helpPage = 0;
            loadList(Game.helpPages[0]);
            screenState = 4;
            break;
          }
          case 3: {
            Game.soundEnabled = !Game.soundEnabled;
            break;
          }
          case 4: {
            screenState = 3;
            break;
          }
        }
        break;
      }
      case 2: {
        DialogState.update();
        break;
      }
      case 3: {
        if (KeyInput.isPressed(327680)) {
          KeyInput.reset();
          release();
          CMIDlet.instance.destroyApp(true);
          return;
        }
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          screenState = 1;
        }
        break;
      }
      case 4: {
        // Rounds up: 12 lines at 5 per page give (12 + 4) / 5 = 3 pages.
        int pages = listLines == null ? 0 : (listLines.size() + helpLinesPerPage - 1) / helpLinesPerPage;
        if (KeyInput.isPressed(1) || KeyInput.isPressed(4)) {
          // Steps back a page within the section; from its first page it loads the previous
          // section instead.
          if (listTop > 0) {
            listTop -= helpLinesPerPage;
          } else if (helpPage > 0) {
            loadList(Game.helpPages[--helpPage]);
            listTop = (listLines.size() - 1) / helpLinesPerPage * helpLinesPerPage; // the last page of the section before
          }
        }
        if (KeyInput.isPressed(2) || KeyInput.isPressed(8)) {
          // Moves forward while a later page exists; from the last page it loads the next section,
          // and loadList resets listTop to 0.
          if (listTop / helpLinesPerPage + 1 < pages) {
            listTop += helpLinesPerPage;
          } else if (helpPage + 1 < Game.helpPages.length) {
            loadList(Game.helpPages[++helpPage]);
          }
        }
        if (KeyInput.isPressed(131072) || KeyInput.isPressed(327680)) {
          KeyInput.reset();
          listLines = null;
          helpPage = 0;
          // Help reached from the pause menu returns to Game.previousState rather than staying on
          // the title menu.
          if (DialogState.fromMenu) {
            DialogState.fromMenu = false;
            screenState = 1;
            DialogState.setFrame(0);
            Game.setState(Game.previousState);
            return;
          }
          screenState = 1;
        }
        break;
      }
    }
  }

  public static void draw(Graphics g) {
    switch (screenState) {
      case 0:
      case 1:
      case 3: {
        drawTitle(g);
        g.setFont(UiConstants.smallFont);
        if (screenState == 0) {
          // tick >> 3 changes every 8 updates, so the prompt shows for 8 frames and hides for 8.
          if ((tick >> 3) % 2 == 0) {
            drawOutlined(g, "按任意键开始", 88, 170, 0xFFFFFF);
          }
          break;
        }
        int h = UiConstants.lineHeight + 4;
        // Centres the list on y 124: five entries of height h start at 124 - 5h/2.
        int y0 = 124 - menuItems.length * h / 2;
        for (int i = 0; i < menuItems.length; ++i) {
          String s = menuItems[i];
          if (i == 3) {
            s = s + (Game.soundEnabled ? "：开" : "：关");
          }
          drawOutlined(g, s, 88, y0 + i * h, i == menuIndex ? 0xFF658D : 0xFFFFFF);
        }
        if (screenState == 3) {
          MathUtil.drawConfirm(g, "确定退出游戏？", "确定", "返回", 16764023, 0);
        }
        break;
      }
      case 2: {
        DialogState.draw(g);
        break;
      }
      case 4: {
        drawMenuBackground(g);
        int lh = UiConstants.lineHeight + 2;
        // One title row plus helpLinesPerPage text rows plus 28 pixels of margin, centred in the
        // 208-pixel height.
        int boxH = (helpLinesPerPage + 1) * lh + 28;
        int y = (208 - boxH) / 2;
        g.setColor(0x102040);
        g.fillRect(8, y, 160, boxH);
        g.setColor(0xF2FB);
        g.drawRect(8, y, 159, boxH - 1);
        g.setFont(UiConstants.smallFont);
        g.setColor(0xFFFF00);
        g.drawString("帮助", 88, y + 3, 17);
        g.setColor(0xFFFFFF);
        for (int i = 0; listLines != null && i < helpLinesPerPage && listTop + i < listLines.size(); ++i) {
          g.drawString((String)listLines.elementAt(listTop + i), 14, y + 18 + i * lh, 20);
        }
        // Never below 1, so an empty section still reads "1/1".
        int pages = listLines == null ? 1 : Math.max(1, (listLines.size() + helpLinesPerPage - 1) / helpLinesPerPage);
        g.setColor(0xF2FB);
        g.drawString((listTop / helpLinesPerPage + 1) + "/" + pages, 162, y + 3, 24);
        g.drawString("返回", 164, y + boxH - 2, 40);
        break;
      }
    }
  }

  private static void drawOutlined(Graphics g, String s, int x, int y, int color) {
    g.setColor(0);
    // A black copy one pixel down and right goes under the coloured text as an outline; anchor 17
    // is HCENTER | TOP.
    g.drawString(s, x + 1, y + 1, 17);
    g.setColor(color);
    g.drawString(s, x, y, 17);
  }

  private static void drawTitle(Graphics g) {
    // coverMissing stops a failed load from being retried every frame; without the image the
    // gradient is drawn instead.
    if (coverImage == null && !coverMissing) {
      coverImage = MathUtil.loadImage("cover");
      coverMissing = coverImage == null;
    }
    if (coverImage != null) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      g.drawImage(coverImage, 88, 104, 3);
    } else {
      DialogState.drawGradientBackground(g);
    }
  }

  // 菜单和对话框的背景
  public static void drawMenuBackground(Graphics g) {
    if (backImage == null && !backMissing) {
      backImage = MathUtil.loadImage("back");
      backMissing = backImage == null;
    }
    g.setColor(0);
    g.fillRect(0, 0, 176, 208);
    if (backImage != null) {
      g.drawImage(backImage, 88, 104, 3);
    } else {
      DialogState.drawGradientBackground(g);
    }
  }

  // 载入菜单动画（精灵 Game.uiAnimIndex）
  public static void loadAnimations() {
    if (Game.sprites[Game.uiAnimIndex] == null) {
      // The whole pack is read, but only the entry at Game.uiAnimIndex is kept, and only if that
      // slot is empty.
      Game.sprites[Game.uiAnimIndex] = Sprite.loadPack("/bin/sprite.bin", 64)[Game.uiAnimIndex];
    }
  }

  // 释放标题流程的图片和文字
  public static void release() {
    coverImage = null;
    backImage = null;
    listLines = null;
    listTop = 0;
  }

  // 把一段文字（'&' 换行）按屏宽折成行，供帮助页分页显示
  public static void loadList(String text) {
    // listTop returns to 0 so each new section opens on its first page.
    listLines = new Vector();
    listTop = 0;
    if (text == null) {
      return;
    }
    int width = 148;
    StringBuffer line = new StringBuffer();
    for (int i = 0; i < text.length(); ++i) {
      char c = text.charAt(i);
      // '&' or '\n' ends a line even when it is empty; '\r' is skipped.
      if (c == '&' || c == '\n') {
        listLines.addElement(line.toString());
        line.setLength(0);
        continue;
      }
      if (c == '\r') {
        continue;
      }
      // Breaks before the character that would push the line past 148 pixels, so each stored line
      // fits that width.
      if (UiConstants.smallFont.stringWidth(line.toString() + c) > width) {
        listLines.addElement(line.toString());
        line.setLength(0);
      }
      line.append(c);
    }
    if (line.length() > 0) {
      listLines.addElement(line.toString());
    }
  }

  // 仓库存入物品：同一物品叠放数量
  public static void storeItem(Equipment item, short count) {
    // Items are keyed by their code as a string; a second item with the same code only adds its
    // count to the stored one's state[2], and the new object is not kept.
    Equipment old = (Equipment)activeByKey.get("" + item.getCode());
    if (old != null) {
      old.state[2] += count;
      return;
    }
    item.state[2] = count;
    activeByKey.put("" + item.getCode(), item);
  }

  // 仓库存入装备
  public static void storeEquipment(Equipment item) {
    // Equipment with a code already stored replaces the earlier entry rather than stacking.
    registeredByKey.put("" + item.getCode(), item);
  }
}
