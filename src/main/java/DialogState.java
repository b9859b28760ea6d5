/*
 * Runs every in-game dialog screen from static state: currentFrame picks which branch of update()
 * reads keys and which branch of draw() paints, and setFrame moves between frames by calling
 * leaveFrame on the old frame and initFrame on the new one. Each screen keeps its own cursor and
 * phase bytes in static fields that both update and draw read. Several draw routines also write
 * values that the next update tick acts on, such as tradeItem, bagSelected, selectedItemId and the
 * gacha and chest rolls. The character tabs 1, 2, 3, 24 and 7 form a ring switched by the side
 * keys. A separate popup queue shows task and title notices over gameplay.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogState {
  /**
   * Frame that was current before the last setFrame call; leaveFrame runs on it only when it
   * differs from the new frame.
   */
  private static int previousFrame;
  /**
   * 0 while drawSaveScreen slides the slot panel in, 1 once the slide reports done;
   * updateSaveScreen only reads keys in state 1.
   */
  private static byte slotState;
  /**
   * Zero-based save slot under the cursor; updateSaveScreen turns it into SaveManager.currentSlot
   * by adding one, so slot 0 is store index 1.
   */
  private static byte selectedSlot;
  /**
   * 0 makes the save screen a new-game picker that can also delete slots; any other value makes
   * confirm continue the highlighted slot instead.
   */
  public static byte saveMode;
  /**
   * Stage group shown on the stage-select screen, wrapped to 0..7 by left and right; it is the
   * first index into UiConstants.levelNames.
   */
  public static byte selectedStage;
  /**
   * Row inside the selected group, wrapped to that group's entry count and reset to 0 whenever the
   * group changes.
   */
  public static byte selectedItem;
  /**
   * Cleared flags for the five levels of selectedStage, rebuilt by loadStageFlags each time the
   * group changes or stage select opens.
   */
  private static boolean[] stageCleared;
  static int menuTick = 0;
  static boolean specialUnlocked = false;
  /**
   * Set on entering stage select when the slot's record in store 8 loads and its stats[0] is at
   * least 60; it decides the status of entries whose code is 0A.
   */
  public static boolean bonusUnlocked = false;
  private static Image stageImage;
  /**
   * When true, drawStageSelect reloads stageImage for the current group before drawing; stage
   * changes and leaving frames 19 and 21 set it again.
   */
  private static boolean reloadStageImage = true;
  /**
   * Right and left arrows for stage select; the second is built from the first with transform 2,
   * the MIDP mirror, so both come from one image file.
   */
  private static Image[] arrowImages = new Image[2];
  /**
   * Arrow bounce offset, stepped by one each drawn frame between -2 and 1; arrowMovingBack picks
   * the direction of the next step.
   */
  private static short arrowOffset = 0;
  private static boolean arrowMovingBack = false;
  /**
   * One flag per stage group: the first level of a group reads the entry of the group before it,
   * and loadStageFlags stores whether the fifth level of the selected group is cleared.
   */
  private static boolean[] unlockedStages = new boolean[UiConstants.levelNames.length];
  /**
   * Cursor in the difficulty picker, 0..2 with wrap in both directions, copied to Game.difficulty
   * on confirm and reset to 0 afterwards.
   */
  private static byte difficultyIndex = 0;
  /**
   * Choice in the level-end dialog (frame 29): 0 restarts the selected level, 1 starts the
   * following stage, 2 ends the session; initFrame and leaveFrame both put it back on 1.
   */
  private static short dialogOption = 0;
  /**
   * Stage group and position 0..4 of the current stage, derived in initFrame(29) and used by draw
   * to name the next level.
   */
  private static short levelGroup;
  private static short levelInGroup;
  /**
   * Row in the shop menu, 0..5 with wrap, matching shopMenuItems.
   */
  private static int subMenuIndex = 0;
  /**
   * 0 shows the shop list; 1 and 2 show a purchase prompt for the locked exchange or warehouse
   * feature, and confirm then buys product 2 or product 1.
   */
  private static byte shopPhase = 0;
  /**
   * Row in the purchase list, wrapped over purchaseNames; leaving frame 20 resets it to 0.
   */
  private static byte purchaseIndex = 0;
  /**
   * Frame the purchase screen returns to on back; -1 makes it set game state 4 instead. The shop
   * menu sets 28 and the global shortcut in update sets 1.
   */
  static int returnFrame;
  private static Image cursorImage;
  private static Image starImage;
  private static final String[] difficultyNames = {"简单", "普通", "困难"};
  private static final String[] shopMenuItems = {"购买物品", "出售物品", "素材兑换", "仓库存入", "仓库取出", "游戏辅助"};
  /**
   * Purchase rows in list order; rows 0..5 pass their own index as the product number to
   * DownloadManager.purchase, and the last row opens gift-pack claiming.
   */
  private static String[] purchaseNames = {"宠物辅助", "开启仓库", "开启素材兑换", "购买宝箱之石", "购买等级", "突破等级上限", "免费礼包"};
  /**
   * Gift-pack contents, one text per tier, shown with claimOption as the index.
   */
  private static String[] purchaseDescs = {
      "一级免费礼包太极宝箱*5，小止血散*10，小活络散*10，金钱3000",
      "二级免费宝石大礼包攻击石*10，防御石*10，暴击石*5，幸运石*5",
      "三级免费顶级药品礼包固神丹*5，固仙丹*5，白虎翼*5，秘甲丸*5，宝箱之石*5"
  };
  /**
   * Claimed flags for the three gift-pack tiers; claiming a tier sets its flag and then saves, so
   * the flag is stored together with the granted items.
   */
  public static boolean[] packClaimed = new boolean[3];
  /**
   * Shared yes/no overlay flag: on stage select confirm buys product 6, on the purchase list it
   * buys product 5; update and draw test it before anything else on those screens.
   */
  public static boolean showConfirm = false;
  /**
   * Purchase screen phase: 0 the list, 1 the gift-pack view for claimOption, 2 a single offer for
   * product 2 whose back key goes to the shop menu.
   */
  private static byte purchaseState = 0;
  /**
   * Gift-pack tier picked when the last purchase row is confirmed, or -1 when no tier qualifies.
   */
  private static byte claimOption;
  /**
   * Frame counter mod 100 whose parity makes the gift-pack row alternate red and white while some
   * tier can be claimed.
   */
  private static int blinkTick = 0;
  /**
   * Button labels picked by index: 0 confirm, 1 back, 2 claim.
   */
  private static String[] dialogButtons = {"确定", "返回", "领取"};
  /**
   * Text of the delete confirmation; set and cleared together with confirmDelete.
   */
  private static String dialogMessage = null;
  /**
   * True while the save screen asks to delete the highlighted slot; it blocks slot movement and
   * changes what confirm and back do.
   */
  private static boolean confirmDelete;

  // 援护技能
  private static byte skillMode;
  /**
   * 0 while browsing the pet-ability grid, 1 while a popup for skillIndex is open.
   */
  private static byte skillPhase;
  /**
   * Popup content, set to 1 plus skillColumn on confirm: 0 the column menu, 1 ability detail, 2
   * unlock, 3 lock.
   */
  private static byte skillFocus;
  /**
   * Pet ability under the cursor, 0..21, or -1 when the grid has no focus; it indexes
   * GameData.skillInfo and skillTexts from row 40 and the pet's unlocked flags.
   */
  private static byte skillIndex = -1;
  /**
   * Highlighted column of the popup menu, 0..2 with wrap.
   */
  private static byte skillColumn = -1;
  /**
   * Animation state for the preview drawn by Minion.drawIcon; replacing it with a new array
   * restarts the preview when the cursor moves.
   */
  private static short[] previewPos = new short[2];

  // 交易
  private static byte tradeState;
  private static boolean tradeBusy;
  /**
   * Trade mode, also the index into tradeVerbs: 0 buy from a shop, 1 sell, 2 deposit into the
   * warehouse, 3 withdraw from it.
   */
  private static byte tradeType;
  private static final String[] tradeVerbs = {"买入", "卖出", "存入", "取出"};
  /**
   * Active list tab, 0..2 with wrap: 0 ordinary items, 1 equipment of type 0, 2 equipment of types
   * 1 to 4.
   */
  private static int tradeSide;
  /**
   * Absolute index into the active list, or -1 while the tabs have focus; the grid is 7 cells wide
   * and 14 cells per page, so the page is cursor / 14 and the cell is cursor % 14.
   */
  private static int tradeCursor = -1;
  /**
   * Entry under the cursor, resolved by drawTrade every frame; updateTrade acts on whatever the
   * last draw resolved.
   */
  private static Equipment tradeItem = null;
  /**
   * Quantity in the confirm dialog; it starts at 1 and only the items tab lets the player change
   * it.
   */
  private static short tradeCount;
  /**
   * Six code lists built by buildTradeLists: [0] ordinary items, [1] equipment type 0, [2] types 1
   * to 4 joined, [3] to [5] types 2, 3 and 4 alone; only [0] to [2] are reached through tradeSide.
   */
  private static short[][] tradeLists = new short[6][];
  /**
   * Row of the GameData shop tables used when buying and building the shop lists; the shop menu
   * sets 6.
   */
  public static byte currentMap;
  /**
   * Shop price as a percentage of the base price: shopInfo[map][0] times 10, so a shopInfo value
   * of 12 gives 120 and a 200-gold item then costs 240.
   */
  private static short priceFactor;

  /**
   * Row 0 or 1 in the two-choice menu, wrapped by up and down.
   */
  private static byte menuChoice;
  /**
   * 1 turns the two-choice menu into its warehouse form: layout 23 instead of 22, and the chosen
   * trade type is shifted by 2.
   */
  public static byte variant;
  /**
   * Cleared by drawPanelSlot on each call.
   */
  public static boolean drawActive = true;

  // 奖励确认
  private static byte confirmStep;
  private static boolean toggleFlag = false;
  /**
   * Reward picked in the reward panel: 0 the coins, 1 the item; either side key toggles it.
   */
  private static byte choiceIndex;
  private static Equipment rewardItem = null;
  /**
   * Item id for the reward, or -1 for none; it is checked before rewardEquipId, so an item wins
   * when both are set.
   */
  public static short rewardItemId;
  public static short rewardEquipId;
  /**
   * Gold granted when the coin option is taken.
   */
  public static short rewardCoins;

  // 主菜单
  private static boolean confirmBack;
  /**
   * Set when help is opened from the pause menu.
   */
  public static boolean fromMenu;
  private static String[] mainMenuItems = {"继续游戏", "帮助", "返回主菜单"};
  /**
   * Row in the pause menu, wrapped over mainMenuItems; initFrame(0) resets it.
   */
  private static int mainMenuIndex;

  // 角色装备
  private static short[] heroPose = new short[2];
  /**
   * 0 while the hero column has focus, 1 while the tab list does; buildBagLists resets it to 0, so
   * callers that stay in the list set it back to 1.
   */
  private static byte bagState;
  /**
   * Depth inside the bag: 0 picking a tab, 1 moving in the grid, 2 an action popup for
   * bagSelected, 3 the equip comparison.
   */
  private static byte bagMode;
  /**
   * Popup opened from the action menu: 0 the menu itself, 1 upgrade confirm, 2 item detail, 3
   * chest opening, 4 discard confirm.
   */
  private static byte bagAction;
  /**
   * Equipment slot for an equip action; 22 plus this value indexes the worn ids in player stats
   * and is the slot passed to Game.player.equip.
   */
  private static byte actionSlot;
  private static byte actionSub;
  /**
   * Bag tab 0..3, or -1 when no tab has focus; tabs 0, 2 and 3 read bagIds of the same index and
   * tab 1 joins bagIds[1] and bagIds[4].
   */
  private static int bagTab = -1;
  /**
   * Absolute cell index in the bag grid, or -1 when the grid has no focus; paging is the same 7 by
   * 14 layout as the trade grid.
   */
  private static int bagCursor = -1;
  /**
   * Action picked in the popup: 0 from up, 1 from left, 2 or 3 from down and right depending on
   * the selected entry's state[0].
   */
  private static int bagChoice = -1;
  /**
   * Entry under the bag cursor, written by drawEquipment while it paints the grid and cleared
   * while the hero column has focus.
   */
  private static Equipment bagSelected;
  /**
   * Chest result, re-rolled each drawn frame until craftProgress fills the progress bar.
   */
  private static Equipment craftResult;
  /**
   * Chest opening progress in pixels, one per drawn frame up to the progress bar width; update
   * grants only at exactly that width.
   */
  private static int craftProgress;
  /**
   * Bag key lists built by buildBagLists: [0] subtype 0 items, [1] equipment with worn pieces
   * first and the rest by id, [2] subtype 4 items, [3] subtype 1 items, [4] subtype 2 items.
   */
  private static int[][] bagIds = new int[5][];
  /**
   * Page count of the list being shown, computed by the draw routines; the trade grid's down key
   * also reads it.
   */
  private static int bagPageCount;
  /**
   * Current 14-cell page, shared by the bag and trade grids and reset when either frame is left.
   */
  private static int bagPage;
  /**
   * Prompts that offer product 4 (needUpgrade) or product 3 (needChest); while either is set, the
   * bag tab handles only confirm and back.
   */
  private static boolean needUpgrade = false;
  private static boolean needChest = false;
  /**
   * Set to 20 before buying product 4 from the purchase list and to 2 when the bag prompt buys.
   */
  public static short buyCooldown = 0;

  // 技能树
  public static boolean levelUpPending = false;
  /**
   * Second half of the passive level-up animation; while this or levelUpPending is set, the skill
   * tab ignores keys.
   */
  private static boolean levelUpShown = false;
  /**
   * Animation state shared by every passive skill icon that plays the level-up animation.
   */
  private static short[] levelUpAnim = new short[2];
  /**
   * Skill tab depth: 0 tab focus, 1 choosing the active or passive page, 2 active skills in slots
   * 0..3, 3 passive skills in slots 4..11.
   */
  private static byte skillViewState;
  /**
   * -1 while moving between skill slots, 0 while the command popup is open.
   */
  private static byte skillCommand;
  /**
   * Overlay inside the command popup: 0 none, 3 confirm a level reset, 4 offer product 8.
   */
  private static byte skillDialog;
  /**
   * Selected skill, an index into Game.player.skills.
   */
  private static byte skillSlot = -1;
  /**
   * -1 command menu, 0 detail view, 2 a reset dialog is open.
   */
  private static byte skillAction = -1;
  /**
   * Page on the skill tab: 0 active, 1 passive; it also indexes skillHelpTexts.
   */
  private static byte skillPage = -1;
  public static boolean showNotice;
  /**
   * Last text passed to Game.showMessage by many branches; stage select draws it as a popup while
   * showNotice is set.
   */
  public static String lastMessage = "";
  private static short[] skillTreePose = new short[2];
  private static String[] skillHelpTexts = {"可以主动施放的绝招，按5键进入。", "通过潜能激发出的被动能力，按5键进入。"};

  // 系统菜单
  private static byte menuState;
  /**
   * Sub-dialog of the system menu: 0 the list, 1 music, 2 pet assistance, 3 combo switch, 4 return
   * to main menu, 5 task list, 6 detail text.
   */
  private static byte menuSub;
  /**
   * Highlighted menuSlots index; -1 means no row is highlighted, which lets left and right switch
   * tabs.
   */
  private static byte menuCursor = -1;
  private static byte[] menuSlots = {10, 11, 12, 13, 14, -15, -16, 17};  // 负值的菜单项被光标跳过

  // 素材兑换
  private static Equipment[] itemList;
  private static String exchangeOk = "兑换成功";
  private static String exchangeFail = "兑换失败，素材不够";
  /**
   * Gold paid for ten units of the material on each exchange row; ten rows against eight visible,
   * so listScroll can reach 2.
   */
  private static final short[] exchangeGold = {300, 300, 600, 400, 400, 800, 800, 500, 500, 500};

  // 列表相关
  private static int listRow = 0;
  /**
   * First visible row of a scrolling list; listRow is the highlighted row inside the window, so
   * the entry is listScroll + listRow.
   */
  private static int listScroll = 0;
  /**
   * Rows visible in the exchange grid.
   */
  private static int visibleRows = 8;
  /**
   * Code of the material on the highlighted exchange row, written by drawShopGrid and read when
   * confirm is pressed.
   */
  private static int selectedItemId;
  /**
   * Extra counter kept in 0..2 as the achievement cursor moves.
   */
  private static int tabScroll = 0;
  /**
   * Rows visible in the achievement and task lists.
   */
  private static int visibleCount = 3;

  // 弹窗
  private static byte activePopup = -1;
  /**
   * Pending task-completion popups, -1 for an empty slot; queuePopup fills the first empty slot
   * and drawPopupQueue takes the lowest filled one.
   */
  private static byte[] popupQueue = {-1, -1, -1, -1, -1};
  /**
   * Task popup on screen, or -1; tickPopup clears it on confirm.
   */
  private static byte popupIndex = -1;
  /**
   * Makes the next popup draw go at a 100-pixel upward offset with a screen shake; normal drawing
   * follows from the frame after.
   */
  private static boolean popupFirstFrame = false;
  /**
   * Scratch text for the detail dialog and the list draws.
   */
  private static String detailText;

  // 宝箱开启
  public static byte shopCategory;
  /**
   * Gacha bar progress in pixels, advanced by draw until it reaches the progress bar width.
   */
  private static int gachaProgress;
  private static Equipment[] gachaPool;
  private static Equipment gachaReward;

  /**
   * Logo strip height, -1 until drawGradientBackground measures logoRight; stored as a byte like
   * the width and repeat count.
   */
  private static byte logoHeight = -1;
  private static byte logoWidth = -1;
  /**
   * Tiles needed to span the 176-pixel width.
   */
  private static byte logoRepeat = -1;
  private static Image logoLeft;
  private static Image logoRight;
  /**
   * Packed 0xRRGGBB start and end colours interpolated by drawGradientBackground.
   */
  private static int gradientTop = 26245;
  private static int gradientBottom = 141382;
  /**
   * Frame ids setFrame knows; an id not listed still becomes current, but a warning is printed
   * first.
   */
  private static int[] frameIds = {29, 0, 1, 2, 3, 5, 24, 7, 22, 11, 13, 15, 27, 11, 31, 23, 20, 50, 60, 18, 19, 21, 28, 30, 31};

  /**
   * Frame update() and draw() dispatch on.
   */
  private static int currentFrame = 1;

  /**
   * Runs initFrame for frame 1 without touching previousFrame or calling leaveFrame.
   */
  public DialogState() {
    initFrame(1);
  }

  /**
   * Per-frame setup run by setFrame after leaveFrame; frames without a case, or with an empty one,
   * need no setup.
   */
  private static void initFrame(int frame) {
    switch (frame) {
      case 18:
        break;

      case 29:
      { // 关卡对话框初始化
        // Stage ids count from 1 in groups of five, so the group is (id-1)/5 and the slot
        // (id-1)%5, written here with a special case for multiples of 5: id 10 gives group 1 slot
        // 4, id 7 gives group 1 slot 1.
        int currentLevel = Game.toStageId(Game.stageIndex);
        levelGroup = (short)((currentLevel % 5 == 0) ? currentLevel / 5 - 1 : currentLevel / 5);
        levelInGroup = (short)((currentLevel % 5 == 0) ? 4 : currentLevel % 5 - 1);
        dialogOption = 1;
      }
        break;
      case 24:
      { // 成就界面初始化
        tabScroll = 0;
        detailText = null;
        listRow = listScroll = 0;
      }
        break;
      case 0:
      { // 主菜单对话框初始化
        mainMenuIndex = 0;
        // Puts every HUD icon slot at the same point, 69 by 78.
        for (int j = 0; j < HudRenderer.icons.length; ++j) {
          HudRenderer.slotX[j] = 69;
          HudRenderer.slotY[j] = 78;
        }
      }
        break;
      case 20:
      {
        cursorImage = MathUtil.loadImage("qqSelect");
      }
      break;
      case 21:
      {
        starImage = MathUtil.loadImage("star");
      }
      break;
      case 15:
        resetSaveScreen();
        break;
      case 2:
        // Builds the bag lists, which also puts focus back on the hero column.
        buildBagLists();
        break;
      case 3:
        levelUpPending = false;
        levelUpShown = false;
        skillViewState = 0;
        skillCommand = 0;
        skillDialog = 0;
        skillSlot = -1;
        skillPage = -1;
        break;
      case 5:
        break;
      case 7:
        menuState = 0;
        menuSub = 0;
        menuCursor = 0;
        menuCursor = -1;
        // The menu opens with the list active but no row highlighted, so the first down enters row
        // 0, up returns focus to the tab and left or right still switch tabs.
        menuState = 1;
        break;

      case 11:
        buildTradeLists();
        break;
      case 13:
        confirmStep = 0;
        // Raised here and lowered again by leaveFrame(13).
        RewardView.shown = true;
        break;
      case 27:
        itemList = null;
        // Material set drawn by drawShopGrid, which reads rows listScroll..listScroll+7; with
        // listScroll up to 2 the set must hold at least ten entries.
        itemList = Equipment.createSet((byte)7);
        listRow = listScroll = 0;
        break;
      case 22:
        menuChoice = 0;
        break;
      case 28:
        break;
      case 23:
        break;
      case 30:
        break;
      case 60:
        gachaPool = Equipment.createSet(shopCategory);
        break;
      case 19:
        // 关卡选择初始化
        menuTick = 0;
        reloadStageImage = true;
        bonusUnlocked = false;
        specialUnlocked = false;
        GameMenu.loadAnimations();

        // bonusUnlocked needs the record in store 8 of the per-slot store to load and the slot's
        // stats[0] to be at least 60; && skips the slots lookup when the load fails.
        if (SaveManager.load(SaveManager.eachStoreName, 8) && SaveManager.slots[SaveManager.currentSlot - 1].stats[0] >= 60) {
          bonusUnlocked = true;
        }
        // Loads the active store, stage progress and the slot's role and public stores before
        // loadStageFlags, which then loads battle records one by one.
        SaveManager.load(SaveManager.activeStoreName, 1);
        Game.loadStageProgress();
        SaveManager.load("RMS_SJL_ROL_NSG", SaveManager.currentSlot);
        SaveManager.load("RMS_SJL_PUB_NSG", SaveManager.currentSlot);
        stageCleared = loadStageFlags(selectedStage);
        Game.setMusicClip(3);
        break;
    }
  }

  /**
   * Paints the stage-select screen: layout 19, the group picture, bouncing arrows, a name and
   * status for each level of the group, then the activation prompt and the notice popup when their
   * flags are set.
   */
  private static void drawStageSelect(Graphics g) {
    GameMenu.drawMenuBackground(g);
    // Arrows load once per visit; leaving frame 19 and reloadFrame clear them so the next visit
    // loads them again.
    if (arrowImages[0] == null) {
      arrowImages[0] = MathUtil.loadImage("battle/jiantou");
      arrowImages[1] = Image.createImage(arrowImages[0], 0, 0, arrowImages[0].getWidth(), arrowImages[0].getHeight(), 2);
    }
    drawFrame(g, 19);
    short[] coords = UiLayout.getRect(19, 6);
    int i = 0;
    if (reloadStageImage) { // 加载关卡图标
      // Groups 0..3 use pictures battle1 to battle4 and every later group shares battle5, so group
      // 6 loads battle5.
      switch (selectedStage) {
        case 0:
        case 1:
        case 2:
        case 3:
          i = selectedStage + 1;
          break;
        default:
          i = 5;
      }
      stageImage = MathUtil.loadImage("battle/battle" + String.valueOf(i));
      reloadStageImage = false;
    }
    g.drawImage(stageImage, coords[0] - 32, coords[1] - 55, 20);
    // 左右箭头的往复动画
    if (arrowMovingBack) {
      ++arrowOffset;
    }
    if (!arrowMovingBack) {
      --arrowOffset;
    }
    if (arrowOffset == 1) {
      arrowMovingBack = false;
    }
    if (arrowOffset == -2) {
      arrowMovingBack = true;
    }
    // The right arrow adds the offset and the left one subtracts it, so they move apart and
    // together in step; anchors 20 and 24 are TOP|LEFT and TOP|RIGHT.
    g.drawImage(arrowImages[0], coords[0] + coords[2] + arrowOffset - 32, coords[1] + (coords[3] >> 1) - 4 - 55, 20);
    g.drawImage(arrowImages[1], coords[0] - arrowOffset - 32, coords[1] + (coords[3] >> 1) - 4 - 55, 24);

    // A group may hold fewer than five levels. The first two characters of each name are a status
    // code and the rest is the text shown.
    for (int j = 0; j < 5; ++j) {
      if (j >= UiConstants.levelNames[selectedStage].length) continue;
      String status = UiConstants.levelNames[selectedStage][j].substring(0, 2);
      int color = 0xEAFF;
      if (j == selectedItem) {
        color = 0xFF658D;
      }
      UiLayout.drawScrollingText(g, UiConstants.levelNames[selectedStage][j].substring(2, UiConstants.levelNames[selectedStage][j].length()), 19, j + 8, 20, color, -1, 0);
      // Status by code: 00 shows completed or opened from the slot's activation, 0A follows
      // bonusUnlocked, QQ and ST follow activation, 01 follows the unlock rules below; any other
      // code shows cleared, else opened or locked.
      if (status.equals("00")) {
        UiLayout.drawScrollingText(g, Game.slotActivated[SaveManager.currentSlot - 1] ? "已完成" : "已开启", 19, j + 13, 20, 0xF2FB, -1, 0);
      } else if (status.equals("0A")) {
        UiLayout.drawScrollingText(g, bonusUnlocked ? "已开启" : "未开启", 19, j + 13, 20, bonusUnlocked ? 0xFFFF00 : 0xFF0000, -1, 0);
      } else if (status.equals("QQ") || status.equals("ST")) {
        UiLayout.drawScrollingText(g, Game.slotActivated[SaveManager.currentSlot - 1] ? "已开启" : "未开启", 19, j + 13, 20, Game.slotActivated[SaveManager.currentSlot - 1] ? 0xFFFF00 : 0xFF0000, -1, 0);
      } else if (status.equals("01")) {
        // Group 4's first 01 entry follows specialUnlocked.
        if (selectedStage == 4 && j == 0) {
          UiLayout.drawScrollingText(g, specialUnlocked ? "已开启" : "未开启", 19, j + 13, 20, specialUnlocked ? 0xFFFF00 : 0xFF0000, -1, 0);
        } else if (j == 0) {
          // Copies the second level's cleared flag into the previous group's unlock entry while
          // that entry is still false; once true it stays true.
          if (!unlockedStages[selectedStage - 1]) {
            unlockedStages[selectedStage - 1] = stageCleared[1];
          }
          UiLayout.drawScrollingText(g, unlockedStages[selectedStage - 1] ? "已开启" : "未开启", 19, j + 13, 20, unlockedStages[selectedStage - 1] ? 0xFFFF00 : 0xFF0000, -1, 0);
        } else {
          UiLayout.drawScrollingText(g, stageCleared[j - 1] ? "已开启" : "未开启", 19, j + 13, 20, stageCleared[j - 1] ? 0xFFFF00 : 0xFF0000, -1, 0);
        }
      } else if (selectedStage == 0 && j == 0) {
        // Level 0 of group 0 opens with slot activation, level 0 of a later group opens when the
        // group before is unlocked, and every later level opens when the level before it is
        // cleared.
        UiLayout.drawScrollingText(g, stageCleared[j] ? "已通关" : (Game.slotActivated[SaveManager.currentSlot - 1] ? "已开启" : "未开启"), 19, j + 13, 20, stageCleared[j] ? 0xF2FB : (Game.slotActivated[SaveManager.currentSlot - 1] ? 0xFFFF00 : 0xFF0000), -1, 0);
      } else if (selectedStage != 0 && j == 0) {
        UiLayout.drawScrollingText(g, stageCleared[j] ? "已通关" : (unlockedStages[selectedStage - 1] ? "已开启" : "未开启"), 19, j + 13, 20, stageCleared[j] ? 0xF2FB : (unlockedStages[selectedStage - 1] ? 0xFFFF00 : 0xFF0000), -1, 0);
      } else {
        UiLayout.drawScrollingText(g, stageCleared[j] ? "已通关" : (stageCleared[j - 1] ? "已开启" : "未开启"), 19, j + 13, 20, stageCleared[j] ? 0xF2FB : (stageCleared[j - 1] ? 0xFFFF00 : 0xFF0000), -1, 0);
      }
    }
    // Overlays are drawn last so they sit above the level list.
    if (showConfirm) {
      drawFrame(g, 23);
      UiLayout.drawScrollingText(g, "游戏尚未激活，是否购买激活正版游戏？", 23, 4, 17, 0xF2FB, -1, 0);
    }
    if (showNotice) {
      HudRenderer.drawPopup(g, lastMessage);
    }
  }

  // 加载关卡通关标记
  private static boolean[] loadStageFlags(int stage) {
    // Battle records are numbered from 1, five per group, so group 2 reads records 11..15 into
    // flags 0..4; a level counts as cleared if any of its three saved flags is set.
    boolean[] flags = new boolean[5];
    for (int i = stage * 5; i < (stage + 1) * 5; ++i) {
      // Fresh flags before each load, so a record that sets nothing cannot inherit the previous
      // level's flags.
      Game.savedFlags = new boolean[3];
      SaveManager.load(SaveManager.battleStoreName, i + 1);
      for (int j = 0; j < Game.savedFlags.length; ++j) {
        if (!Game.savedFlags[j]) continue;
        flags[i % 5] = true;
      }
    }
    // Uses selectedStage rather than the parameter; each of the three callers passes
    // selectedStage, so the two match.
    unlockedStages[selectedStage] = flags[4];
    return flags;
  }

  /**
   * Input for the purchase screen by purchaseState. In the list, confirm sends rows 0..5 to
   * DownloadManager.purchase with the matching product code, after refusing one-time products
   * already bought; the last row works out claimOption and opens the gift-pack view, where confirm
   * grants the tier's items and saves.
   */
  private static void updatePurchase() {
    switch (purchaseState) {
      case 0: {
        // While the yes/no overlay shows, only its two keys are read: confirm buys product 5, back
        // closes it.
        if (showConfirm) {
          if (KeyInput.isPressed(131072)) {
            KeyInput.reset();
            showConfirm = false;
          }
          if (KeyInput.isPressed(327680)) {
            KeyInput.reset();
            showConfirm = false;
            DownloadManager.purchase((byte)5, DownloadManager.productCodes[5]);
          }
          return;
        }
        // Up and down wrap: up from row 0 goes to the last row, down from the last row goes to 0.
        if (KeyInput.isPressed(1) && --purchaseIndex < 0) {
          purchaseIndex = (byte)(purchaseNames.length - 1);
        }
        if (KeyInput.isPressed(2) && ++purchaseIndex > purchaseNames.length - 1) {
          purchaseIndex = 0;
        }
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          if (returnFrame != -1) {
            setFrame(returnFrame);
          } else {
            Game.setState((byte)4);
          }
        }
        if (!KeyInput.isPressed(327680)) break;
        KeyInput.reset();
        switch (purchaseIndex) {
          case -6: {
            DownloadManager.purchase((byte)-6, DownloadManager.productCodes[-6]);
            return;
          }
          case 0: {
            // Product 0 is tracked per role through Game.currentRole - 1; products 1, 2 and 5 use
            // the shared purchased flags.
            if (DownloadManager.rolePurchased[Game.currentRole - 1][0]) {
              Game.showMessage("你已经购买过了");
              return;
            }
            DownloadManager.purchase((byte)0, DownloadManager.productCodes[0]);
            return;
          }
          case 1: {
            if (DownloadManager.purchased[1]) {
              Game.showMessage("你已经购买过了");
              return;
            }
            DownloadManager.purchase((byte)1, DownloadManager.productCodes[1]);
            return;
          }
          case 2: {
            if (!DownloadManager.purchased[2]) {
              DownloadManager.purchase((byte)2, DownloadManager.productCodes[2]);
              return;
            }
            Game.showMessage("你已经购买过了");
            return;
          }
          case 3: {
            DownloadManager.purchase((byte)3, DownloadManager.productCodes[3]);
            return;
          }
          case 4: {
            // Buying levels is allowed while ten more levels fit under PlayerHero.maxLevel or
            // product 5 has been bought; at level 52 with a cap of 60 neither holds unless product
            // 5 is owned, and the cap-break offer is shown instead.
            if (Game.player.stats[0] + 10 <= PlayerHero.maxLevel || DownloadManager.purchased[5]) {
              buyCooldown = (short)20;
              DownloadManager.purchase((byte)4, DownloadManager.productCodes[4]);
              return;
            }
            showConfirm = true;
            return;
          }
          case 5: {
            if (DownloadManager.purchased[5]) {
              Game.showMessage("你已经购买过了");
              return;
            }
            DownloadManager.purchase((byte)5, DownloadManager.productCodes[5]);
            return;
          }
          case 6: {
            // claimOption: 0 when product 6 is bought and tier 0 unclaimed; else 1 when tier 1 is
            // unclaimed and tier 0 is claimed or totalSpent reached spendBase[6]+6; else 2 when
            // tier 2 is unclaimed and tier 1 is claimed or spending reached spendBase[6]+16; else
            // -1. Nothing claimed, product 6 not bought, spending at base+8 gives 1.
            claimOption = (byte)-1;
            if (DownloadManager.purchased[6] && !packClaimed[0]) {
              claimOption = 0;
            } else if (!packClaimed[0] && DownloadManager.totalSpent < DownloadManager.spendBase[6] + 6 || packClaimed[1]) {
              if (!packClaimed[1] && DownloadManager.totalSpent < DownloadManager.spendBase[6] + 16 || packClaimed[2]) {
                if (packClaimed[0] && packClaimed[1] && packClaimed[2]) {
                  claimOption = (byte)-1;
                }
              } else {
                claimOption = 2;
              }
            } else {
              claimOption = 1;
            }
            purchaseState = 1;
          }
        }
        return;
      }

      case 1: {
        switch (claimOption) {
          // No tier is available: only back is read, returning to the list.
          case -1: {
            if (KeyInput.isPressed(131072)) {
              purchaseState = 0;
            }
            break;
          }

          case 0: {
            // Tier 0 grants its items and 3000 gold on confirm; the claimed flag is set and
            // saveAll runs before the message, so items and flag are stored together.
            if (packClaimed[0] || DownloadManager.purchased[6]) {
              if (KeyInput.isPressed(131072)) {
                KeyInput.reset();
                purchaseState = 0;
              }
              if (!KeyInput.isPressed(327680)) break;
              KeyInput.reset();
              Equipment e = Equipment.create((short)1, (short)24);
              Game.player.addItems(e, 5, false);
              e = Equipment.create((short)1, (short)0);
              Game.player.addItems(e, 10, false);
              e = Equipment.create((short)1, (short)4);
              Game.player.addItems(e, 10, false);
              Game.player.addMoney(3000);
              packClaimed[0] = true;
              Game.saveAll();
              Game.showMessage("礼包领取成功！");
              purchaseState = 0;
              return;
            }
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              purchaseState = 0;
              return;
            }
            break;
          }

          case 1: {
            // Tier 1 opens once total spending reaches spendBase[6]+6, or stays listed once
            // claimed.
            if (packClaimed[1] || DownloadManager.totalSpent >= DownloadManager.spendBase[6] + 6) {
              if (KeyInput.isPressed(131072)) {
                KeyInput.reset();
                purchaseState = 0;
              }
              if (!KeyInput.isPressed(327680)) break;
              KeyInput.reset();
              Equipment e = Equipment.create((short)1, (short)21);
              Game.player.addItems(e, 10, false);
              e = Equipment.create((short)1, (short)22);
              Game.player.addItems(e, 10, false);
              e = Equipment.create((short)1, (short)23);
              Game.player.addItems(e, 5, false);
              e = Equipment.create((short)1, (short)36);
              Game.player.addItems(e, 5, false);
              packClaimed[1] = true;
              Game.saveAll();
              Game.showMessage("礼包领取成功！");
              purchaseState = 0;
              return;
            }
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              purchaseState = 0;
              return;
            }
            break;
          }

          case 2: {
            // Tier 2 opens once total spending reaches spendBase[6]+16; the claim itself runs only
            // while the tier is still unclaimed.
            if (packClaimed[2] || DownloadManager.totalSpent >= DownloadManager.spendBase[6] + 16) {
              if (!packClaimed[2]) {
                if (KeyInput.isPressed(131072)) {
                  KeyInput.reset();
                  purchaseState = 0;
                }
                if (!KeyInput.isPressed(327680)) break;
                KeyInput.reset();
                Equipment e = Equipment.create((short)1, (short)30);
                Game.player.addItems(e, 5, false);
                e = Equipment.create((short)1, (short)31);
                Game.player.addItems(e, 5, false);
                e = Equipment.create((short)1, (short)32);
                Game.player.addItems(e, 5, false);
                e = Equipment.create((short)1, (short)33);
                Game.player.addItems(e, 5, false);
                e = Equipment.create((short)1, (short)34);
                Game.player.addItems(e, 5, false);
                packClaimed[2] = true;
                Game.saveAll();
                Game.showMessage("礼包领取成功！");
                purchaseState = 0;
              }
              break;
            }
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              purchaseState = 0;
              return;
            }
            break;
          }

        }
        break;
      }

      case 2: {
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          setFrame(28);
        }
        if (!KeyInput.isPressed(327680)) break;
        KeyInput.reset();
        DownloadManager.purchase((byte)2, DownloadManager.productCodes[2]);
      }
    }
  }

  /**
   * Draws the purchase screen for the same phases as updatePurchase; the cursor image loads on
   * first use and leaveFrame(20) drops it.
   */
  private static void drawPurchase(Graphics g) {
    if (cursorImage == null) {
      cursorImage = MathUtil.loadImage("qqSelect");
    }
    drawFrame(g, 20);
    switch (purchaseState) {
      case 0: {
        // The last row blinks while any tier meets the same conditions claiming checks; it
        // alternates colour every frame by the parity of blinkTick.
        blinkTick = ++blinkTick % 100;
        short[] coords = UiLayout.getRect(20, 3);
        for (int i = 0; i < purchaseNames.length; ++i) {
          if (i == purchaseNames.length - 1) {
            int color = 0x808080;
            if (DownloadManager.purchased[6] && !packClaimed[0] || !packClaimed[1] && DownloadManager.totalSpent >= DownloadManager.spendBase[6] + 6 || !packClaimed[2] && DownloadManager.totalSpent >= DownloadManager.spendBase[6] + 16) {
              color = (blinkTick % 2 == 0) ? 0xFF0000 : 0xFFFFFF;
            }
            TextRenderer.drawText(g, purchaseNames[i], coords[0] + (coords[2] >> 1) - 32, coords[1] + i * UiConstants.lineHeight - 55, 17, color);
            continue;
          }
          TextRenderer.drawText(g, purchaseNames[i], coords[0] + (coords[2] >> 1) - 32, coords[1] + i * UiConstants.lineHeight - 55, 17, 0xF2FB);
        }
        // The selected row is drawn again in red over its normal text, with the cursor image on
        // both sides (anchors TOP|RIGHT and TOP|LEFT).
        TextRenderer.drawText(g, purchaseNames[purchaseIndex], coords[0] + (coords[2] >> 1) - 32, coords[1] + purchaseIndex * UiConstants.lineHeight - 55, 17, 0xFF0000);
        g.drawImage(cursorImage, coords[0] + coords[2] - 32, coords[1] + purchaseIndex * UiConstants.lineHeight - 55, 24);
        g.drawImage(cursorImage, coords[0] - 32, coords[1] + purchaseIndex * UiConstants.lineHeight - 55, 20);
        UiLayout.drawScrollingText(g, "游戏辅助", 20, 2, 17, 0xF2FB, -1, 0);
        UiLayout.drawScrollingText(g, dialogButtons[0], 20, 4, 17, 0xF2FB, -1, 0);
        UiLayout.drawScrollingText(g, dialogButtons[1], 20, 5, 17, 0xF2FB, -1, 0);
        if (showConfirm) {
          drawFrame(g, 23);
          UiLayout.drawScrollingText(g, "你还没有购买突破等级上限的特殊道具，是否购买？", 23, 4, 17, 0xF2FB, -1, 0);
        }
        return;
      }
      case 1: {
        UiLayout.drawScrollingText(g, "领取礼包", 20, 2, 17, 0xF2FB, -1, 0);
        switch (claimOption) {
          case -1: {
            UiLayout.drawScrollingText(g, "你已经领取了所有礼包！", 20, 3, 17, 0xF2FB, -1, 0);
            UiLayout.drawScrollingText(g, dialogButtons[1], 20, 5, 17, 0xF2FB, -1, 0);
            break;
          }
          case 0: {
            if (packClaimed[0] || DownloadManager.purchased[6]) {
              // Claimable tiers show the claim button; otherwise tier 0 asks for activation and
              // tiers 1 and 2 show the spend still needed, so with spending at spendBase[6]+2,
              // tier 1 reports 4.
              UiLayout.drawScrollingText(g, "点击即可领取&" + purchaseDescs[0], 20, 3, 17, 0xF2FB, -1, 0);
              UiLayout.drawScrollingText(g, dialogButtons[2], 20, 4, 17, 0xF2FB, -1, 0);
              UiLayout.drawScrollingText(g, dialogButtons[1], 20, 5, 17, 0xF2FB, -1, 0);
              break;
            }
            UiLayout.drawScrollingText(g, "激活正版游戏&" + purchaseDescs[0], 20, 3, 17, 0xF2FB, -1, 0);
            UiLayout.drawScrollingText(g, dialogButtons[1], 20, 5, 17, 0xF2FB, -1, 0);
            break;
          }
          case 1: {
            if (packClaimed[1] || DownloadManager.totalSpent >= DownloadManager.spendBase[6] + 6) {
              UiLayout.drawScrollingText(g, "点击即可领取&" + purchaseDescs[1], 20, 3, 17, 0xF2FB, -1, 0);
              UiLayout.drawScrollingText(g, dialogButtons[2], 20, 4, 17, 0xF2FB, -1, 0);
              UiLayout.drawScrollingText(g, dialogButtons[1], 20, 5, 17, 0xF2FB, -1, 0);
              break;
            }
            UiLayout.drawScrollingText(g, "还需消费" + (DownloadManager.spendBase[6] + 6 - DownloadManager.totalSpent) + "元即可免费获得" + purchaseDescs[1], 20, 3, 17, 0xF2FB, -1, 0);
            UiLayout.drawScrollingText(g, dialogButtons[1], 20, 5, 17, 0xF2FB, -1, 0);
            break;
          }
          case 2: {
            if (packClaimed[2] || DownloadManager.totalSpent >= DownloadManager.spendBase[6] + 16) {
              if (!packClaimed[2]) {
                UiLayout.drawScrollingText(g, "点击即可领取&" + purchaseDescs[2], 20, 3, 17, 0xF2FB, -1, 0);
                UiLayout.drawScrollingText(g, dialogButtons[2], 20, 4, 17, 0xF2FB, -1, 0);
                UiLayout.drawScrollingText(g, dialogButtons[1], 20, 5, 17, 0xF2FB, -1, 0);
              }
              break;
            }
            UiLayout.drawScrollingText(g, "还需消费" + (DownloadManager.spendBase[6] + 16 - DownloadManager.totalSpent) + "元即可免费获得" + purchaseDescs[2], 20, 3, 17, 0xF2FB, -1, 0);
            UiLayout.drawScrollingText(g, dialogButtons[1], 20, 5, 17, 0xF2FB, -1, 0);
            break;
          }
        }
      }
    }
  }

  /**
   * Prepares the save screen: forgets GameMenu's cover and back images, selects slot 0, restarts
   * the slide-in and refreshes slot data; animations load only when sprite 42 is missing.
   */
  public static void resetSaveScreen() {
    GameMenu.coverImage = null;
    GameMenu.backImage = null;
    selectedSlot = 0;
    slotState = 0;
    SaveManager.refreshSlots();
    if (Game.sprites[42] == null) {
      GameMenu.loadAnimations();
    }
  }

  /**
   * Input for the save screen. The slot number and per-slot store names are rebuilt from
   * selectedSlot before any key is read, so a delete, load or new game in this call acts on the
   * highlighted slot: selectedSlot 2 gives slot 3 and store RMS_SJL_EACH_NSG3.
   */
  public static void updateSaveScreen() {
    SaveManager.currentSlot = (byte)(selectedSlot + 1);
    SaveManager.eachStoreName = "RMS_SJL_EACH_NSG" + String.valueOf(SaveManager.currentSlot);
    SaveManager.battleStoreName = "RMS_SJL_BATTLE_NSG" + String.valueOf(SaveManager.currentSlot);
    switch (slotState) {
      case 1: {
        if (KeyInput.isPressed(4) && !confirmDelete) {
          // Adding 2 mod 3 steps back with wrap, 0 to 2 and 1 to 0; the next branch steps forward.
          // Both are blocked while a delete is being confirmed.
          selectedSlot = (byte)((selectedSlot += 2) % 3);
          return;
        }
        if (KeyInput.isPressed(8) && !confirmDelete) {
          selectedSlot = (byte)(++selectedSlot % 3);
          return;
        }
        if (KeyInput.isPressed(16)) {
          // Delete is offered only in new-game mode and only for a slot with a summary; break
          // leaves without acting.
          if (saveMode != 0 || SaveManager.slots[SaveManager.currentSlot - 1] == null) break;
          dialogMessage = "确认删除该存档?";
          confirmDelete = true;
          return;
        }
        if (KeyInput.isPressed(327680)) {
          if (saveMode == 0) {
            if (confirmDelete) {
              // Confirmed delete clears the slot's six stores, summary and achievements, resets
              // the per-difficulty tallies, hero flags, gold, play time and activation, then
              // writes the public store back with those reset values.
              SaveManager.clearSlot("RMS_SJL_ROL_NSG", SaveManager.currentSlot);
              SaveManager.clearSlot(SaveManager.eachStoreName, SaveManager.currentSlot);
              SaveManager.clearSlot(SaveManager.battleStoreName, SaveManager.currentSlot);
              SaveManager.clearSlot(SaveManager.activeStoreName, SaveManager.currentSlot);
              SaveManager.clearSlot("RMS_SJL_PUB_NSG", SaveManager.currentSlot);
              SaveManager.clearSlot("RMS_SJL_SEN_NSG", SaveManager.currentSlot);
              SaveManager.slots[SaveManager.currentSlot - 1] = null;
              GameData.achievementsUnlocked[SaveManager.currentSlot - 1] = new boolean[22];
              Game.slotMarks[SaveManager.currentSlot - 1] = false;
              int i = 0;
              while (i < 3) {
                Game.difficultyScores[i] = 0;
                Game.difficultyFlags[i] = false;
                Game.difficultyCounts[i] = 0;
                ++i;
              }
              SaveManager.heroFlags = new boolean[5];
              Game.gold = 0;
              SaveManager.playTimes[SaveManager.currentSlot - 1] = 0;
              Game.slotActivated[SaveManager.currentSlot - 1] = false;
              dialogMessage = null;
              confirmDelete = false;
              SaveManager.save("RMS_SJL_PUB_NSG", SaveManager.currentSlot);
              return;
            }
            // A new game starts only when the slot's role store does not load; a slot with a role
            // record reports that it is in use. startDelay is set to 30 before the new game
            // begins.
            if (!SaveManager.load("RMS_SJL_ROL_NSG", SaveManager.currentSlot)) {
              Game.difficultyScores[Game.difficulty] = 0;
              Game.enterBattle(0);
              GameMenu.release();
              Game.stageIndex = 0;
              GameMenu.battleStep = 0;
              Game.gold = 0;
              GameData.achievementsUnlocked[SaveManager.currentSlot - 1] = new boolean[22];
              SaveManager.load("RMS_SJL_PUB_NSG", SaveManager.currentSlot);
              Game.startDelay = 30L;
              return;
            }
            Game.showMessage("此存档已经使用！");
            return;
          }
          // Continue needs either a slot summary or an activated slot; otherwise it reports an
          // empty slot.
          if (SaveManager.slots[SaveManager.currentSlot - 1] == null && !Game.slotActivated[SaveManager.currentSlot - 1]) {
            Game.showMessage("当前存档为空！");
            return;
          }
          GameMenu.release();
          GameMenu.battleStep = 1;
          Game.difficultyScores[Game.difficulty] = 0;
          Game.continueGame(Game.stageIndex);
          return;
        }
        if (!KeyInput.isPressed(131072)) break;
        KeyInput.reset();
        // Back in new-game mode first cancels a pending delete; with none pending it leaves to
        // game state 2, as continue mode does at once.
        if (saveMode == 0) {
          if (confirmDelete) {
            dialogMessage = null;
            confirmDelete = false;
            return;
          }
          GameMenu.reloadPending = false;
          GameMenu.release();
          Game.setState((byte)2);
          return;
        }
        GameMenu.release();
        GameMenu.reloadPending = false;
        Game.setState((byte)2);
        break;
      }
    }
  }

  /**
   * Paints the save screen: state 0 lets HudRenderer slide panel 15 in and moves to state 1 once
   * the slide returns true; state 1 shows the slot's level or status text and its picture, and in
   * new-game mode the delete hint and confirmation.
   */
  public static void drawSaveScreen(Graphics g) {
    GameMenu.drawMenuBackground(g);
    switch (slotState) {
      case 0: {
        if (HudRenderer.slidePanel(g, 15, 0, 0, 0, 14)) {
          slotState = 1;
        }
        break;
      }
      case 1: {
        drawFrame(g, 15);
        if (SaveManager.slots[selectedSlot] != null) {
          UiLayout.drawScrollingText(g, "等级:" + SaveManager.slots[selectedSlot].stats[0], 15, 10, 17, 0xF2FB, -1, 0);
        } else {
          UiLayout.drawScrollingText(g, SaveManager.slotStatus[selectedSlot], 15, 10, 17, 0xF2FB, -1, 0);
        }
        short[] coords = UiLayout.getRect(15, 9);
        // Layout rects are in layout space; subtracting the origin gives the screen point
        // drawViewAt expects.
        coords[0] = (short)(coords[0] - UiLayout.originX);
        coords[1] = (short)(coords[1] - UiLayout.originY);
        // Views 17, 18 and 19 of layout 0 are the pictures for slots 0, 1 and 2.
        UiLayout.drawViewAt(g, 0, 17 + selectedSlot, coords[0], coords[1]);
        if (saveMode != 0) break;
        UiLayout.drawLabel(g, "0键删除存档", 15, 11, 17, 0xFF0000, -1);
        if (!confirmDelete) break;
        drawFrame(g, 23);
        UiLayout.drawScrollingText(g, dialogMessage, 23, 4, 17, 0xF2FB, -1, 0);
      }
    }
  }

  /**
   * Paints the pet-ability tab: gold, the 22 ability icons from skillInfo rows 40..61 with a lock
   * on each one the pet has not unlocked (all of them when there is no pet), the pet's stats, the
   * selected ability's preview and text, and the popup chosen by skillFocus.
   */
  private static void drawPetSkills(Graphics g) {
    short[] coords;
    int n;
    drawFrame(g, 5);
    drawFrame(g, 0);
    HudRenderer.drawNumberAt(g, Game.gold, 5, 71, true);
    UiLayout.drawCached(g, 5, 17 + skillIndex);
    for (n = 0; n < 22; ++n) {
      HudRenderer.drawIcon(g, 5, n + 17, GameData.skillInfo[n + 40][0]);
      if (Game.player.pet != null && Game.player.pet.unlocked[n]) continue;
      coords = UiLayout.getRect(5, n + 17);
      g.drawImage(Game.lockIcon, coords[0] + coords[2] / 2 - UiLayout.originX, coords[1] + coords[3] / 2 - UiLayout.originY, 3);
    }
    if (Game.player.pet != null) {
      HudRenderer.drawNumberAt(g, Game.player.pet.stats[0], 5, 64, true);
      HudRenderer.drawNumberAt(g, Game.player.stats[33], 5, 65, true);
      HudRenderer.drawNumberAt(g, Game.player.pet.stats[6], 5, 66, true);
      HudRenderer.drawNumberAt(g, Game.player.pet.stats[7], 5, 68, true);
      // The bar scales stats[15] over stats[16] to 125 pixels: 30 of 120 gives 31 pixels.
      HudRenderer.drawProgressBar(g, 5, 70, 125, Game.player.pet.stats[15] * 125 / Game.player.pet.stats[16], 1572608, 937480, 5, true);
      HudRenderer.drawText(g, "" + Game.player.pet.stats[15] + "/" + Game.player.pet.stats[16], 5, 69);
    }
    if (skillIndex != -1) {
      // Preview animation: indexes 6, 7, 14 and 15 use 11 + index % 6, giving 11, 12, 13 and 14;
      // indexes 0 and 1 use 6 and 7; all others use 0.
      if (skillIndex == 6 || skillIndex == 7 || skillIndex == 14 || skillIndex == 15) {
        Minion.drawIcon(g, 11 + skillIndex % 6, previewPos, 5, 62);
      } else if (skillIndex == 0 || skillIndex == 1) {
        Minion.drawIcon(g, 6 + skillIndex, previewPos, 5, 62);
      } else {
        Minion.drawIcon(g, 0, previewPos, 5, 62);
      }
      StringBuffer info = new StringBuffer();
      info.append(GameData.skillTexts[40 + skillIndex][0]);
      info.append("&");
      // The unlock cost from skillInfo column 6 is listed only while the ability is locked,
      // between the name and the description.
      if (Game.player.pet == null || !Game.player.pet.unlocked[skillIndex]) {
        info.append("开启消耗");
        info.append(GameData.skillInfo[40 + skillIndex][6]);
        info.append("点技能点&");
      }
      info.append(GameData.skillTexts[40 + skillIndex][1]);
      UiLayout.drawScrollingText(g, info.toString(), 5, 63, 20, 0xF2FB, -1, 0);
    }
    switch (skillMode) {
      case 1: {
        switch (skillPhase) {
          case 0: {
            return;
          }
          case 1: {
            switch (skillFocus) {
              case 0: {
                // The popup is anchored at layout component 18 + index, except indexes 5, 13 and
                // 21, which use 39 + index: index 13 anchors at 52.
                if (skillIndex == 5 || skillIndex == 13 || skillIndex == 21) {
                  n = 41 + skillIndex - 2;
                } else {
                  n = 18 + skillIndex;
                }
                UiLayout.initViews();
                short[] sc = UiLayout.getRect(5, n);
                drawFrameAt(g, 13, sc[0], sc[1]);
                UiLayout.drawValueAt(g, 13, 2 + skillColumn, 5, skillIndex != 5 && skillIndex != 13 && skillIndex != 21 ? 18 + skillIndex : 41 + skillIndex - 2);
                return;
              }
              case 1: {
                drawFrame(g, 21);
                HudRenderer.drawIcon(g, 21, 3, GameData.skillInfo[40 + skillIndex][0]);
                UiLayout.drawScrollingText(g, GameData.skillTexts[40 + skillIndex][0], 21, 4, 17, 0xF2FB, -1, 0);
                UiLayout.drawScrollingText(g, GameData.skillTexts[40 + skillIndex][1], 21, 5, 20, 0xF2FB, -1, 0);
                return;
              }
            }
          }
        }
        return;
      }
    }
  }

  /**
   * Rebuilds tradeLists for tradeType as codes that drawTrade and updateTrade use as keys. Shop
   * lists come from GameData for currentMap and also set priceFactor; sell and deposit read the
   * player's items and equipment; withdraw reads the warehouse tables. Equipment is split by its
   * equipInfo column 3 type, 0..4, then types 1 to 4 are joined into list 2.
   */
  private static void buildTradeLists() {
    tradeLists = new short[6][];

    switch (tradeType) {
      case 0: {
        tradeLists[0] = GameData.shopItems[currentMap];
        priceFactor = (short)(GameData.shopInfo[currentMap][0] * 10);
        // Each group is sized for the whole source so any split fits; typeCount records how many
        // slots of each group were filled.
        short[][] typeGroups = new short[5][GameData.shopEquipment[currentMap].length];
        short[] typeCount = new short[5];
        for (int j = 0; j < typeGroups[0].length; ++j) {
          short itemId = GameData.shopEquipment[currentMap][j];
          short equipType = GameData.equipInfo[itemId][3];
          typeGroups[equipType][typeCount[equipType]++] = itemId;
        }
        for (int j = 0; j < 5; ++j) {
          if (j == 1) {
            // 装备类型 1~4 合并到同一栏
            tradeLists[j + 1] = new short[typeCount[1] + typeCount[2] + typeCount[3] + typeCount[4]];
            // Offsets are running sums: counts 2, 1, 0 and 3 for types 1 to 4 start at 0, 2, 3 and
            // 3, six entries in all.
            System.arraycopy(typeGroups[1], 0, tradeLists[j + 1], 0, typeCount[1]);
            System.arraycopy(typeGroups[2], 0, tradeLists[j + 1], typeCount[1], typeCount[2]);
            System.arraycopy(typeGroups[3], 0, tradeLists[j + 1], typeCount[1] + typeCount[2], typeCount[3]);
            System.arraycopy(typeGroups[4], 0, tradeLists[j + 1], typeCount[1] + typeCount[2] + typeCount[3], typeCount[4]);
            continue;
          }
          tradeLists[j + 1] = new short[typeCount[j]];
          System.arraycopy(typeGroups[j], 0, tradeLists[j + 1], 0, typeCount[j]);
        }
        return;
      }

      case 3: {
        int pos = 0;
        tradeLists[0] = new short[GameMenu.activeByKey.size()];

        // Only subtype 0 warehouse items are written into list 0.
        Enumeration items = GameMenu.activeByKey.elements();
        while (items.hasMoreElements()) {
          Equipment eqp = (Equipment)items.nextElement();
          if (eqp.getSubType() != 0) continue;
          tradeLists[0][pos++] = eqp.getCode();
        }

        short[][] typeGroups = new short[5][GameMenu.registeredByKey.size()];
        short[] typeCount = new short[5];
        Enumeration equips = GameMenu.registeredByKey.elements();
        while (equips.hasMoreElements()) {
          Equipment eqp = (Equipment)equips.nextElement();
          short equipType = GameData.equipInfo[eqp.getId()][3];
          typeGroups[equipType][typeCount[equipType]++] = eqp.getCode();
        }
        for (int j = 0; j < 5; ++j) {
          if (j == 1) {
            tradeLists[j + 1] = new short[typeCount[1] + typeCount[2] + typeCount[3] + typeCount[4]];
            System.arraycopy(typeGroups[1], 0, tradeLists[j + 1], 0, typeCount[1]);
            System.arraycopy(typeGroups[2], 0, tradeLists[j + 1], typeCount[1], typeCount[2]);
            System.arraycopy(typeGroups[3], 0, tradeLists[j + 1], typeCount[1] + typeCount[2], typeCount[3]);
            System.arraycopy(typeGroups[4], 0, tradeLists[j + 1], typeCount[1] + typeCount[2] + typeCount[3], typeCount[4]);
          } else {
            tradeLists[j + 1] = new short[typeCount[j]];
            System.arraycopy(typeGroups[j], 0, tradeLists[j + 1], 0, typeCount[j]);
          }
        }
        return;
      }

      case 1:
      case 2: {
        int pos0 = 0;
        tradeLists[0] = new short[Game.player.items.size()];

        Enumeration items = Game.player.items.elements();
        while (items.hasMoreElements()) {
          Equipment eqp = (Equipment)items.nextElement();
          if (eqp.getSubType() != 0) continue;
          tradeLists[0][pos0++] = eqp.getCode();
        }
        // List 0 is cut down to the ordinary items actually found, so its length is the count the
        // grid pages over.
        short[] ordinary = new short[pos0];
        System.arraycopy(tradeLists[0], 0, ordinary, 0, pos0);
        tradeLists[0] = ordinary;

        short[][] typeGroups = new short[5][Game.player.equipment.size()];
        short[] typeCount = new short[5];
        Enumeration equips = Game.player.equipment.elements();
        while (equips.hasMoreElements()) {
          Equipment eqp = (Equipment)equips.nextElement();
          short equipType = GameData.equipInfo[eqp.getId()][3];
          typeGroups[equipType][typeCount[equipType]++] = eqp.getCode();
        }
        for (int j = 0; j < 5; ++j) {
          if (j == 1) {
            tradeLists[j + 1] = new short[typeCount[1] + typeCount[2] + typeCount[3] + typeCount[4]];
            System.arraycopy(typeGroups[1], 0, tradeLists[j + 1], 0, typeCount[1]);
            System.arraycopy(typeGroups[2], 0, tradeLists[j + 1], typeCount[1], typeCount[2]);
            System.arraycopy(typeGroups[3], 0, tradeLists[j + 1], typeCount[1] + typeCount[2], typeCount[3]);
            System.arraycopy(typeGroups[4], 0, tradeLists[j + 1], typeCount[1] + typeCount[2] + typeCount[3], typeCount[4]);
          } else {
            tradeLists[j + 1] = new short[typeCount[j]];
            System.arraycopy(typeGroups[j], 0, tradeLists[j + 1], 0, typeCount[j]);
          }
        }
        return;
      }
    }
  }

  /**
   * Input for the trade screen by tradeState: 0 tab focus, 1 grid, 2 confirm dialog, 3 a message
   * waiting for back. A confirmed trade changes gold or stock and then rebuilds the lists;
   * tradeItem comes from the last drawTrade call.
   */
  private static void updateTrade() {
    int price;
    tradeBusy = false;
    switch (tradeState) {
      case 0: { // 分栏切换
        // Entering the grid starts at cell 0 of page 0.
        if (KeyInput.isPressed(2) || KeyInput.isPressed(327680)) {
          bagPage = 0;
          tradeState = 1;
          tradeCursor = 0;
          return;
        }
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          setFrame(28);
          return;
        }
        if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
          // (side + 2) % 3 steps back with wrap and ++side % 3 steps forward, over the three tabs.
          tradeSide = (tradeSide += 2) % 3;
          return;
        }
        if (!KeyInput.isPressed(8) && !KeyInput.isPressed(128)) break;
        tradeSide = ++tradeSide % 3;
        return;
      }
      case 1: { // 物品选择中
        // The side keys switch tabs from inside the grid too, handing focus back to the tabs.
        if (KeyInput.isPressed(32)) {
          tradeSide = (tradeSide += 2) % 3;
          tradeState = 0;
          tradeCursor = -1;
          return;
        }
        if (KeyInput.isPressed(128)) {
          tradeSide = ++tradeSide % 3;
          tradeState = 0;
          tradeCursor = -1;
          return;
        }
        // Left stops at 0 and turns the page back once the cursor drops below the page: cursor 14
        // on page 1 becomes 13 on page 0.
        if (KeyInput.isPressed(4)) {
          if (tradeCursor > 0) {
            --tradeCursor;
          }
          if (tradeCursor >= bagPage * 14 || bagPage <= 0) break;
          --bagPage;
          return;
        }
        if (KeyInput.isPressed(8)) {
          // Right stops at the last entry and turns the page when the cursor reaches the next
          // page's first cell.
          if (tradeCursor < tradeLists[tradeSide].length - 1) {
            ++tradeCursor;
          }
          if (tradeCursor < (bagPage + 1) * 14) break;
          ++bagPage;
          return;
        }
        if (KeyInput.isPressed(1)) {
          // Up from the top row (cursor below 7) returns to the tabs; otherwise it moves one row
          // of 7 and pages back when needed.
          if (tradeCursor < 7) {
            tradeState = 0;
            tradeCursor = -1;
            return;
          }
          if ((tradeCursor -= 7) >= bagPage * 14 || bagPage <= 0) break;
          --bagPage;
          return;
        }
        if (KeyInput.isPressed(2)) {
          int rowIndex = tradeCursor / 14 + 1;
          if (rowIndex * 14 + 1 <= tradeLists[tradeSide].length || tradeCursor % 14 < 14) {
            // Down moves one row of 7 and is undone when it would pass the list end: with 10
            // entries, cursor 5 would reach 12 and stays at 5.
            tradeCursor += 7;
          }
          if (tradeCursor >= tradeLists[tradeSide].length) {
            tradeCursor -= 7;
            return;
          }
          if (tradeCursor >= (bagPage + 1) * 14 && bagPage < bagPageCount) {
            ++bagPage;
          }
          return;
        }
        if (KeyInput.isPressed(327680)) {
          // Confirm needs a cursor inside the list and an entry resolved by the last draw.
          if (tradeCursor >= tradeLists[tradeSide].length || tradeItem == null) break;
          tradeState = 2;
          tradeCount = 1;
          return;
        }
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          tradeState = 0;
          tradeCursor = -1;
          bagPage = 0;
          return;
        }
        break;
      }
      case 2: { // 交易确认
        if (KeyInput.isPressed(327680)) {
          switch (tradeType) {
            case 0: {
              // Buying: unit price is base price times priceFactor / 100, checked against gold for
              // the whole quantity; 3 of a 200-gold item at factor 120 cost 720.
              price = tradeItem.getPrice() * priceFactor / 100;
              if (Game.gold >= price * tradeCount) {
                for (int j = 0; j < tradeCount; ++j) {
                  if (tradeSide == 0) {
                    // Items are created fresh from the id in state[1], one per unit; on the
                    // equipment tab tradeItem itself is added.
                    Equipment e = Equipment.create((short)1, tradeItem.state[1]);
                    Game.player.addItem(e, false);
                  } else {
                    Game.player.addEquipment(tradeItem, false);
                  }
                }

                Game.player.addMoney(-price * tradeCount);
                Game.showMessage(lastMessage = tradeVerbs[tradeType] + "成功!");
                tradeState = 1;
                break;
              }

              Game.showMessage("对不起,你的金币不足!");
              tradeState = 1;
              break;
            }
            case 1: {
              // Selling needs the quantity in stock; equipment removal returns false for worn
              // pieces, and then nothing is paid.
              if (tradeItem.state[2] >= tradeCount) {
                if (tradeSide == 0) {
                  Game.player.removeItems(tradeItem, tradeCount);
                } else if (!Game.player.removeEquipment(tradeItem, tradeCount)) {
                  Game.showMessage("不能出售正在使用的装备！");
                  return;
                }

                // A sale pays a quarter of the base value: 3 of a 200-gold item give 600 >> 2 =
                // 150.
                Game.player.addMoney(tradeItem.getPrice() * tradeCount >> 2);
                Game.showMessage(tradeVerbs[tradeType] + "成功!");
                tradeState = 1;
                break;
              }

              Game.showMessage("对不起,数量不足！");
              break;
            }

            case 2: {
              // Deposit removes from the bag and stores a new item of the same id with the
              // quantity, or the equipment object itself.
              if (tradeItem.state[2] >= tradeCount) {
                if (tradeSide == 0) {
                  Game.player.removeItems(tradeItem, tradeCount);
                  Equipment e = Equipment.create((short)1, tradeItem.state[1]);
                  GameMenu.storeItem(e, tradeCount);
                } else {
                  if (!Game.player.removeEquipment(tradeItem, tradeCount)) {
                    Game.showMessage("不能存入正在使用的装备！");
                    return;
                  }
                  GameMenu.storeEquipment(tradeItem);
                }

                Game.showMessage(tradeVerbs[tradeType] + "成功!");
                tradeState = 1;
                break;
              }

              Game.showMessage("对不起,你的装备数量不足！");
              break;
            }

            case 3: {
              if (tradeItem.state[2] >= tradeCount) {
                if (tradeSide == 0) {
                  // Withdraw lowers the warehouse stack, drops its key at zero, then adds that
                  // many new items to the bag; equipment moves as the same object.
                  tradeItem.state[2] -= tradeCount;
                  if (tradeItem.state[2] <= 0) {
                    GameMenu.activeByKey.remove("" + tradeItem.getCode());
                  }

                  Equipment e = Equipment.create((short)1, tradeItem.state[1]);

                  for (int j = 0; j < tradeCount; ++j) {
                    Game.player.addItem(e, false);
                  }
                } else {
                  GameMenu.registeredByKey.remove("" + tradeItem.getCode());
                  Game.player.addEquipment(tradeItem, false);
                }

                Game.showMessage(tradeVerbs[tradeType] + "成功!");
                tradeState = 1;
              }
              break;
            }
          }

          // Lists are rebuilt after every confirm so codes and counts match the changed stock.
          buildTradeLists();
          return;
        }
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          tradeState = 1;
          return;
        }
        if (tradeSide == 0 && KeyInput.isPressed(4)) {
          // Quantity goes down to 1 at least; on the items tab it rises without limit when buying
          // and up to the stack size state[2] otherwise.
          tradeCount = tradeCount > 1 ? --tradeCount : tradeCount;
          return;
        }
        if (tradeSide != 0 || !KeyInput.isPressed(8)) break;

        if (tradeType != 0) {
          short max = tradeItem.state[2];
          tradeCount = tradeCount < max ? ++tradeCount : tradeCount;
        } else {
          ++tradeCount;
        }
        return;
      }

      case 3: {
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          tradeState = 0;
        }
        break;
      }
    }
  }

  /**
   * Paints the trade screen and resolves tradeItem from the cursor every frame. Shop entries are
   * built from ids each time, while bag and warehouse entries are looked up by code; then it draws
   * one 14-cell page of the active list and any confirm dialog.
   */
  private static void drawTrade(Graphics g) {
    drawFrame(g, 11);
    HudRenderer.drawNumberAt(g, Game.gold, 11, 10, true);
    if (tradeSide != -1) {
      UiLayout.drawCached(g, 11, 12 + tradeSide);
      if (tradeCursor != -1) {
        UiLayout.drawCached(g, 11, 15 + tradeCursor % 14);
        if (tradeCursor < tradeLists[tradeSide].length) {
          if (tradeType == 0) {
            // 商店
            tradeItem = Equipment.create(tradeSide == 0 ? (short)1 : (short)0, tradeLists[tradeSide][tradeCursor]);
          } else if (tradeType == 1 || tradeType == 2) {
            tradeItem = (Equipment) (tradeSide == 0 ?
                Game.player.items.get(tradeLists[tradeSide][tradeCursor] + "") :
                  Game.player.equipment.get(tradeLists[tradeSide][tradeCursor] + ""));
          } else if (tradeType == 3) {
            // 仓库取出
            tradeItem = (Equipment) (tradeSide == 0 ?
                GameMenu.activeByKey.get(tradeLists[tradeSide][tradeCursor] + "") :
                  GameMenu.registeredByKey.get(tradeLists[tradeSide][tradeCursor] + ""));
          }

          if (tradeItem != null) {
            int price;
            switch (tradeType) {
              case 0: {
                // The shown price follows the trade: shop price scaled by priceFactor, a quarter
                // of base when selling, base otherwise.
                price = tradeItem.getPrice() * priceFactor / 100;
                break;
              }
              case 1: {
                price = tradeItem.getPrice() >> 2;
                break;
              }
              default: {
                price = tradeItem.getPrice();
              }
            }
            HudRenderer.drawNumberAt(g, price, 11, 8, true);
            // Shop map 7 shows only the name; elsewhere the description, with the name in front on
            // equipment tabs.
            if (tradeType == 0 && currentMap == 7) {
              UiLayout.drawScrollingText(g, tradeItem.getName(), 11, 9, 20, 0xF2FB, -1, 0);
            } else {
              UiLayout.drawScrollingText(g, new StringBuffer().append(tradeSide != 0 ? new StringBuffer().append(" ").append(tradeItem.getName()).append("&").toString() : "").append(tradeItem.getInfo(true)).toString(), 11, 9, 20, 0xF2FB, -1, 0);
            }
          }
        }
      }
      // Page count rounds up: 15 entries make 2 pages, 14 make 1.
      bagPageCount = tradeLists[tradeSide].length % 14 == 0 ?
          tradeLists[tradeSide].length / 14 : tradeLists[tradeSide].length / 14 + 1;
      for (int j = bagPage * 14; j < tradeLists[tradeSide].length && j < (bagPage + 1) * 14; ++j) {
        Equipment eqp = null;
        short code = -1;
        // Shop cells have no object, so their icon comes from column 0 of the item or equipment
        // table; the other modes draw the object's quality icon, with its stack count on the items
        // tab.
        if (tradeType == 0) {
          // 商店
          code = tradeSide == 0 ? GameData.itemInfo[tradeLists[tradeSide][j]][0] : GameData.equipInfo[tradeLists[tradeSide][j]][0];
        } else if (tradeType == 3) {
          // 仓库取出
          eqp = (Equipment) (tradeSide == 0 ? GameMenu.activeByKey.get(tradeLists[tradeSide][j] + "") :
          GameMenu.registeredByKey.get(tradeLists[tradeSide][j] + ""));
        } else if (tradeType == 1 || tradeType == 2) {
          eqp = (Equipment) (tradeSide == 0 ?
              Game.player.items.get(tradeLists[tradeSide][j] + "") :
                Game.player.equipment.get(tradeLists[tradeSide][j] + ""));
        }
        if (eqp != null) {
          short qua = eqp.getQuality();
          int colIndex = 15 + j % 14;
          HudRenderer.drawIcon(g, 11, colIndex, qua);
          if (tradeSide == 0) {
            HudRenderer.drawText(g, new StringBuffer().append(eqp.state[2]).append("").toString(), 11, colIndex);
          }

          // state[6] == 1 marks worn equipment with the equipped icon at the cell's bottom right
          // (anchor 40, BOTTOM|RIGHT).
          if (eqp.state[6] == 1) {
            short[] coords = UiLayout.getRect(11, colIndex);
            g.drawImage(Game.equippedIcon, coords[0] + coords[2] - UiLayout.originX, coords[1] + coords[3] - UiLayout.originY, 40);
          }
        } else {
          HudRenderer.drawIcon(g, 11, 15 + j % 14, code);
        }
      }
    }
    switch (tradeState) {
      case 2: { // 交易确认
        // The items tab gets a quantity dialog with the total price; the equipment tabs get a
        // yes/no prompt.
        if (tradeSide == 0) {
          int price;
          switch (tradeType) {
            case 0: {
              price = tradeItem.getPrice() * priceFactor / 100;
              break;
            }
            case 1: {
              price = tradeItem.getPrice() >> 2;
              break;
            }
            default: {
              price = tradeItem.getPrice();
            }
          }
          drawFrame(g, 12);
          UiLayout.drawScrollingText(g, tradeVerbs[tradeType], 12, 2, 17, 0xF2FB, -1, 0);
          UiLayout.drawScrollingText(g, tradeItem.getName(), 12, 3, 17, 0xF2FB, -1, 0);
          UiLayout.drawScrollingText(g, new StringBuffer().append("").append(tradeCount).toString(), 12, 4, 17, 0xF2FB, -1, 0);
          UiLayout.drawScrollingText(g, new StringBuffer().append("").append(price * tradeCount).toString(), 12, 5, 17, 0xF2FB, -1, 0);
          return;
        }
        drawFrame(g, 23);
        UiLayout.drawScrollingText(g, new StringBuffer().append("是否确认").append(tradeVerbs[tradeType]).append("该物品?").toString(), 23, 4, 17, 0xF2FB, -1, 0);
        return;
      }
      case 3: {
        drawFrame(g, 23);
        UiLayout.drawScrollingText(g, null, 23, 4, 17, 0xF2FB, -1, 0);
      }
    }
  }

  // 奖励选择：金币或物品二选一
  private static void drawReward(Graphics g) {
    // The panel grows one 24-pixel step per tick while confirmStep counts 0..3, then stays at 96,
    // always centred on y 104: step 1 gives height 48 at y 80.
    int h = confirmStep < 4 ? 24 * (confirmStep + 1) : 96;
    int y = 104 - h / 2;
    g.setColor(0x102040);
    g.fillRect(16, y, 144, h);
    g.setColor(0xF2FB);
    g.drawRect(16, y, 143, h - 1);
    if (confirmStep < 4) {
      return;
    }
    g.setFont(UiConstants.smallFont);
    g.setColor(0xFFFF00);
    g.drawString("获得奖励", 88, y + 4, 17);
    if (confirmStep == 4) {
      String itemName = "无";
      // An item reward is named before an equipment one; with neither, a fixed text is shown.
      if (rewardItemId != -1) {
        itemName = Equipment.create((short)1, rewardItemId).getName();
      } else if (rewardEquipId != -1) {
        itemName = Equipment.create((short)0, rewardEquipId).getName();
      }
      String[] options = {rewardCoins + "金币", itemName};
      for (int i = 0; i < 2; ++i) {
        // Options sit at x 52 and 124; the chosen one gets a 68-pixel box centred on it.
        int x = 52 + i * 72;
        if (i == choiceIndex) {
          g.setColor(0x804000);
          g.fillRect(x - 34, y + 34, 68, UiConstants.lineHeight + 6);
        }
        g.setColor(i == choiceIndex ? 0xFF658D : 0xFFFFFF);
        g.drawString(options[i], x, y + 37, 17);
      }
      g.setColor(0xF2FB);
      g.drawString("左右键选择，5键确定", 88, y + h - UiConstants.lineHeight - 8, 17);
      return;
    }
    g.setColor(0xFFFFFF);
    String got;
    // After confirm the panel shows what was taken: the coins or the created item.
    if (choiceIndex == 0) {
      got = rewardCoins + "金币";
    } else {
      got = rewardItem == null ? "无" : rewardItem.getName();
    }
    g.drawString("你已获得", 88, y + 30, 17);
    g.drawString(got, 88, y + 32 + UiConstants.lineHeight, 17);
    g.setColor(0xF2FB);
    g.drawString(dialogButtons[0], 88, y + h - UiConstants.lineHeight - 8, 17);
  }

  // 难度选择
  private static void drawDifficulty(Graphics g) {
    // Rows are lineHeight + 8 apart and the box holds three rows plus 30 pixels, centred on y 104.
    int lh = UiConstants.lineHeight + 8;
    int h = lh * 3 + 30;
    int y = 104 - h / 2;
    g.setColor(0x102040);
    g.fillRect(28, y, 120, h);
    g.setColor(0xF2FB);
    g.drawRect(28, y, 119, h - 1);
    g.setFont(UiConstants.smallFont);
    g.setColor(0xFFFF00);
    g.drawString("选择难度", 88, y + 4, 17);
    for (int i = 0; i < 3; ++i) {
      int ry = y + 24 + i * lh;
      if (i == difficultyIndex) {
        g.setColor(0x804000);
        g.fillRect(32, ry - 2, 112, lh - 2);
      }
      g.setColor(i == difficultyIndex ? 0xFF658D : 0xFFFFFF);
      g.drawString(difficultyNames[i], 40, ry, 20);
      // Row i gets i + 1 stars right-aligned from x 138, one star width plus a pixel apart (anchor
      // 10, VCENTER|RIGHT); without the star image, asterisks 8 pixels apart are drawn instead.
      for (int j = 0; j <= i; ++j) {
        if (starImage != null) {
          g.drawImage(starImage, 138 - j * (starImage.getWidth() + 1), ry + (lh - 2) / 2 - 1, 10);
        } else {
          g.setColor(0xFFFF00);
          g.drawString("*", 138 - j * 8, ry, 24);
        }
      }
    }
  }

  // 商城列表
  private static void drawShopMenu(Graphics g) {
    drawFrame(g, 20);
    short[] coords = UiLayout.getRect(20, 3);
    for (int i = 0; i < shopMenuItems.length; ++i) {
      int color = i == subMenuIndex ? 0xFF0000 : 0xF2FB;
      TextRenderer.drawText(g, shopMenuItems[i], coords[0] + (coords[2] >> 1) - UiLayout.originX, coords[1] + i * UiConstants.lineHeight - UiLayout.originY, 17, color);
    }
    UiLayout.drawScrollingText(g, "商店", 20, 2, 17, 0xF2FB, -1, 0);
    UiLayout.drawScrollingText(g, dialogButtons[0], 20, 4, 17, 0xF2FB, -1, 0);
    UiLayout.drawScrollingText(g, dialogButtons[1], 20, 5, 17, 0xF2FB, -1, 0);
    // Overlay for a locked feature, chosen by shopPhase.
    if (shopPhase == 1 || shopPhase == 2) {
      drawFrame(g, 23);
      UiLayout.drawScrollingText(g, shopPhase == 1 ? "素材兑换尚未开启，是否购买开启？" : "仓库尚未开启，是否购买开启？", 23, 4, 17, 0xF2FB, -1, 0);
    }
  }

  private static void drawChoiceMenu(Graphics g) {
    // Layout 23 for the warehouse form and 22 for the shop form; component 2 + menuChoice is the
    // highlight.
    drawFrame(g, variant == 1 ? 23 : 22);
    UiLayout.drawCached(g, variant == 1 ? 23 : 22, 2 + menuChoice);
  }

  /**
   * Per-tick input for currentFrame. The label frames lets nested switches leave the whole
   * dispatch at once. After dispatch, key 16 opens the purchase screen with returnFrame 1 from any
   * top-level character tab, when the current stage code is not 00 and product 6 is owned.
   */
  public static void update() {
    frames:
    switch (currentFrame) {

      case 0: {
        if (KeyInput.isPressed(2)) {
          // Up and down wrap over the three pause rows.
          mainMenuIndex = ++mainMenuIndex >= mainMenuItems.length ? 0 : mainMenuIndex;
        }
        if (KeyInput.isPressed(1)) {
          mainMenuIndex = --mainMenuIndex < 0 ? mainMenuItems.length - 1 : mainMenuIndex;
        }
        // Back only cancels a pending return-to-menu confirmation.
        if (KeyInput.isPressed(131072) && confirmBack) {
          confirmBack = false;
          break;
        }
        if (KeyInput.isPressed(327680)) {
          switch (mainMenuIndex) {
            case 0: {
              Game.setState((byte)4);
              break;
            }
            case 1: {
              fromMenu = true;
              GameMenu.helpLinesPerPage = 5;
              GameMenu.screenState = 4;
              GameMenu.loadList(Game.helpPages[0]);
              Game.setState((byte)2);
              break;
            }
            case 2: {
              // Row 2 needs two confirms: the first arms confirmBack, which makes drawMainMenu
              // show the question, and the second ends the session.
              if (confirmBack) {
                Game.endSession();
                Game.setState((byte)2);
                confirmBack = false;
                break;
              }
              confirmBack = true;
            }
          }
        }
        break;
      }

      case 1: {
        // The character tabs form a ring: from frame 1, left goes to 7 and right goes to 2.
        if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
          setFrame(7);
          break;
        }
        if (KeyInput.isPressed(8) || KeyInput.isPressed(128)) {
          setFrame(2);
          break;
        }
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          Game.setState((byte)4);
        }
        break;
      }

      case 2: {
        // A buy prompt takes all input: confirm buys product 4 or 3 and resets the bag to the hero
        // column, back just closes the prompt.
        if (needUpgrade || needChest) {
          if (KeyInput.isPressed(327680)) {
            buyCooldown = (short)2;
            bagState = 0;
            bagMode = 0;
            if (needUpgrade) {
              DownloadManager.purchase((byte)4, DownloadManager.productCodes[4]);
            } else if (needChest) {
              DownloadManager.purchase((byte)3, DownloadManager.productCodes[3]);
            }
            needUpgrade = false;
            needChest = false;
          }
          if (KeyInput.isPressed(131072)) {
            KeyInput.reset();
            needUpgrade = false;
            needChest = false;
          }
          break;
        }
        // The side keys switch to tabs 1 and 3 unless an action popup is open.
        if (bagMode != 2 && KeyInput.isPressed(32)) {
          resetBagState();
          setFrame(1);
          break;
        }
        if (bagMode != 2 && KeyInput.isPressed(128)) {
          resetBagState();
          setFrame(3);
          break;
        }
        switch (bagState) {
          case 0: { // 角色栏
            if (KeyInput.isPressed(2) || KeyInput.isPressed(327680)) {
              bagState = 1;
              bagTab = 0;
              break;
            }
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              Game.setState((byte)4);
              break;
            }
            if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
              setFrame(1);
              break;
            }
            if (!KeyInput.isPressed(8) && !KeyInput.isPressed(128)) break;
            setFrame(3);
            break;
          }
          case 1: {
            // Keys 2048 and 8192 step tabs within 0..3 at any depth except the action popup,
            // dropping the grid cursor.
            if (bagMode != 2 && KeyInput.isPressed(2048)) {
              bagMode = 0;
              bagCursor = -1;
              bagTab = bagTab > 0 ? --bagTab : bagTab;
              break;
            }
            if (bagMode != 2 && KeyInput.isPressed(8192)) {
              bagMode = 0;
              bagCursor = -1;
              bagTab = bagTab < 3 ? ++bagTab : bagTab;
              break;
            }
            switch (bagMode) {
              case 0: { // 栏目选择
                if (KeyInput.isPressed(4) || KeyInput.isPressed(2048)) {
                  bagTab = bagTab > 0 ? --bagTab : bagTab;
                  break;
                }
                if (KeyInput.isPressed(8) || KeyInput.isPressed(8192)) {
                  bagTab = bagTab < 3 ? ++bagTab : bagTab;
                  break;
                }
                if (KeyInput.isPressed(327680) || KeyInput.isPressed(2)) {
                  bagMode = 1;
                  bagPage = 0;
                  bagCursor = 0;
                  break;
                }
                if (KeyInput.isPressed(1) || KeyInput.isPressed(131072)) {
                  KeyInput.reset();
                  bagState = 0;
                  bagTab = -1;
                  break;
                }
                break;
              }

              case 1: { // 物品选择
                bagAction = (byte)0;
                if (KeyInput.isPressed(4)) {
                  if (bagCursor > 0) {
                    --bagCursor;
                  }
                  if (bagCursor >= bagPage * 14 || bagPage <= 0) break;
                  --bagPage;
                  break;
                }
                if (KeyInput.isPressed(8)) {
                  // Tab 1's length counts equipment plus the subtype 2 items listed after it.
                  int bagLen = bagTab == 1 ? (bagIds[1].length + bagIds[4].length) : (bagIds[bagTab].length);
                  if (bagCursor < bagLen - 1) {
                    ++bagCursor;
                  }
                  if (bagCursor < (bagPage + 1) * 14) break;
                  ++bagPage;
                  break;
                }
                if (KeyInput.isPressed(1)) {
                  if (bagCursor < 7) {
                    bagMode = 0;
                    bagCursor = -1;
                    break;
                  }

                  if ((bagCursor -= 7) >= bagPage * 14 || bagPage <= 0) break;
                  --bagPage;
                  break;
                }
                if (KeyInput.isPressed(2)) {
                  int bagLen = bagTab == 1 ? (bagIds[1].length + bagIds[4].length) : (bagIds[bagTab].length);
                  // Down moves a row of 7 when the cursor is in a page's top row or more pages
                  // follow.
                  if (bagCursor % 14 < 7 || (bagPage + 1) * 14 < bagLen) {
                    bagCursor += 7;
                  }
                  if (bagCursor < (bagPage + 1) * 14) break;
                  ++bagPage;
                  break;
                }
                if (KeyInput.isPressed(327680)) {
                  int bagLen = bagTab == 1 ? (bagIds[1].length + bagIds[4].length) : (bagIds[bagTab].length);
                  // Actions exist only for tabs 0 and 1 and a cursor inside the list.
                  if (bagTab == 2 || bagTab == 3 || bagCursor >= bagLen) break;
                  bagMode = 2;
                  bagAction = (byte)0;
                  bagChoice = 0;
                  break;
                }
                if (!KeyInput.isPressed(131072)) break;
                KeyInput.reset();
                bagMode = 0;
                bagCursor = -1;
                bagPage = 0;
                break;
              }

              case 2: { // 选择动作
                switch (bagAction) {
                  case 0: {
                    boolean press = false;

                    // Up picks 0 and left picks 1; down picks 2; right picks 2 when state[0] is 1
                    // and 3 when it is 0.
                    if (KeyInput.isPressed(1)) {
                      bagChoice = 0;
                      press = true;
                    } else if (KeyInput.isPressed(2)) {
                      if (bagSelected.state[0] == 1) {
                        bagChoice = 2;
                        press = true;
                      } else if (bagSelected.state[0] == 0) {
                        bagChoice = 2;
                        press = true;
                      }
                    } else if (KeyInput.isPressed(4)) {
                      bagChoice = 1;
                      press = true;
                    } else if (KeyInput.isPressed(8)) {
                      if (bagSelected.state[0] == 1) {
                        bagChoice = 2;
                        press = true;
                      } else if (bagSelected.state[0] == 0) {
                        bagChoice = 3;
                        press = true;
                      }
                    } else if (KeyInput.isPressed(131072)) {
                      KeyInput.reset();
                      bagMode = 1;
                      bagChoice = -1;
                    }

                    if (press) {
                      // Tab 0 items: 0 opens the detail, 1 uses the item at once and rebuilds the
                      // lists, 2 asks to discard.
                      if (bagTab == 0) {
                        switch (bagChoice) {
                          case 0: {
                            bagAction = (byte)2;
                            break;
                          }

                          case 1: {
                            Game.showMessage(PlayerHero.useMessages[Game.player.useItem(bagSelected)]);
                            buildBagLists();
                            bagState = 1;
                            bagMode = 1;
                            break;
                          }

                          case 2: {
                            bagAction = (byte)4;
                            break;
                          }
                        }

                      } else if (bagTab == 1) {

                        // Type 1 subtype 2 entries on tab 1: 0 detail, 1 chest opening, 2 upgrade
                        // confirm.
                        if (bagSelected.getType() == 1 && bagSelected.getSubType() == 2) {
                          switch (bagChoice) {
                            case 0: {
                              bagAction = (byte)2;
                              break;
                            }
                            case 1: {
                              bagAction = (byte)3;
                              break;
                            }
                            case 2: {
                              bagAction = (byte)1;
                              break;
                            }
                          }

                        } else {
                          // Equipment: 0 detail, 1 equip after the class check, 2 discard, 3
                          // upgrade.
                          switch (bagChoice) {
                            case 0: {
                              bagAction = (byte)2;
                              break;
                            }
                            case 1: {
                              // 只能穿戴本职业可用的装备
                              boolean isValid = false;
                              // The selected id in state[1] must appear in the class list for
                              // player stats[20]; the loop stops at the first match.
                              short[] classItems = GameData.classEquipment[Game.player.stats[20]];
                              for (int i = 0; i < classItems.length; i++) {
                                short itemId = GameData.classEquipment[Game.player.stats[20]][i];
                                if (isValid |= (bagSelected.state[1] == itemId)) break;
                              }
                              if (!isValid) {
                                Game.showMessage(PlayerHero.equipMessages[2]);
                              } else {
                                // Subtypes 0..2 go to slots 0..2 and subtypes 3 and 4 share slot
                                // 4.
                                switch (bagSelected.getSubType()) {
                                  case 0:
                                    actionSlot = (byte)0;
                                    break;
                                  case 1:
                                    actionSlot = (byte)1;
                                    break;
                                  case 2:
                                    actionSlot = (byte)2;
                                    break;
                                  case 3:
                                  case 4:
                                    actionSlot = (byte)4;
                                    break;
                                }
                                actionSub = (byte)0;
                                bagMode = 3;
                              }
                              break;
                            }

                            case 2: {
                              bagAction = (byte)4;
                              break;
                            }

                            case 3: {
                              bagAction = (byte)1;
                              break;
                            }
                          }
                        }
                      }
                    }
                    break;
                  }

                  case 1: {
                    if (KeyInput.isPressed(327680)) {
                      // For gem kind 3, an upgrade result equal to message 1 outside stage code 00
                      // opens the chest-stone offer instead of showing the message.
                      if (bagSelected.getGemKind() == 3) {
                        if ((lastMessage = Equipment.messages[bagSelected.upgrade()]).equals(Equipment.messages[1]) && !Game.stageCodes[Game.stageIndex].equals("00")) {
                          needChest = true;
                          break;
                        }
                        Game.showMessage(lastMessage);
                        buildBagLists();
                        bagState = 1;
                        bagMode = 1;
                        break;
                      }
                      Game.showMessage(lastMessage = Equipment.messages[bagSelected.upgrade()]);
                      buildBagLists();
                      bagState = 1;
                      bagMode = 1;
                      break;
                    }

                    if (!KeyInput.isPressed(131072)) break;
                    KeyInput.reset();
                    bagMode = 1;
                    break;
                  }

                  case 2: {
                    // In the detail view left and right cycle the cursor over a count that depends
                    // on the tab, wrapping -1 to the last index and the count back to 0.
                    int selLen = bagTab == 0 ? (Game.player.items.size() - bagIds[4].length) : (Game.player.equipment.size() + bagIds[4].length);

                    if (KeyInput.isPressed(4)) {
                      --bagCursor;
                      if (bagCursor != -1) break;
                      bagCursor = selLen - 1;
                      break;
                    }
                    if (KeyInput.isPressed(8)) {
                      ++bagCursor;
                      if (bagCursor != selLen) break;
                      bagCursor = 0;
                      break;
                    }
                    if (!KeyInput.isPressed(131072)) break;
                    KeyInput.reset();
                    bagMode = 1;
                    break;
                  }

                  case 3: { // 宝箱开启
                    // Chest results are granted only when the bar drawn by drawEquipment is full
                    // and confirm is pressed; equipment is first enhanced by the chest's tip
                    // number, then one chest is removed and the game saved.
                    if (!(craftProgress != Game.progressBar.getWidth() || !KeyInput.isPressed(327680))) {
                      craftProgress = 0;
                      if (craftResult.getType() != 1) {
                        craftResult.enhance(Integer.parseInt(bagSelected.getTip()));
                      }
                      if (craftResult.getType() == 1) {
                        Game.player.addItems(craftResult, 1, false);
                      } else {
                        Game.player.addEquipment(craftResult, false);
                      }

                      Game.player.removeItems(bagSelected, 1);
                      buildBagLists();
                      bagState = 1;
                      bagMode = 1;
                      Game.saveAll();
                    }
                    break;
                  }

                  case 4: { // 丢弃
                    if (KeyInput.isPressed(327680)) {
                      // Discard removes one unit; removal returns false for worn things, which are
                      // kept with a message.
                      if (bagSelected.getType() == 1) {
                        if (Game.player.removeItems(bagSelected, 1)) {
                          bagMode = 1;
                          bagSelected = null;
                        } else {
                          lastMessage = "不能丢弃已装备的物品!";
                          Game.showMessage("不能丢弃已装备的物品!");
                          bagMode = 1;
                        }
                      } else if (Game.player.removeEquipment(bagSelected, 1)) {
                        bagMode = 1;
                        bagSelected = null;
                      } else {
                        lastMessage = "不能丢弃已装备的物品!";
                        Game.showMessage("不能丢弃已装备的物品!");
                        bagMode = 1;
                      }
                      buildBagLists();
                      bagState = 1;
                      break;
                    }
                    if (!KeyInput.isPressed(131072)) break;
                    KeyInput.reset();
                    bagMode = 1;
                    break;
                  }
                }
                break;
              }

              case 3: {
                if (KeyInput.isPressed(131072)) {
                  bagMode = 2;
                  break;
                }
                if (KeyInput.isPressed(327680)) {
                  byte result;
                  // Equip result 1 outside stage code 00 raises the level-purchase prompt; other
                  // results show their equipMessages text and return to the grid.
                  if ((result = (byte) Game.player.equip(bagSelected, 22 + actionSlot)) == 1 && !Game.stageCodes[Game.stageIndex].equals("00")) {
                    needUpgrade = true;
                  } else {
                    Game.showMessage(PlayerHero.equipMessages[result]);
                    bagMode = 1;
                  }
                }
                break;
              }
            }
            break;
          }
        }
        break;
      }

      case 3: {
        if (levelUpPending && skillViewState == 2) { // 主动技能没有升阶动画
          levelUpPending = false;
          Game.player.skills[skillSlot].milestoneReached = false;
        }
        // Input waits while either half of the passive level-up animation plays.
        if (levelUpPending || levelUpShown) {
          break;
        }
        switch (skillViewState) {
          case 0: {
            if (KeyInput.isPressed(327680) || KeyInput.isPressed(2)) {
              skillPage = 0;
              skillViewState = 1;
              break;
            }
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              if (Game.previousState == 19) {
                Game.setState((byte)4);
                break;
              }
              Game.setState(Game.previousState);
              break;
            }
            if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
              setFrame(2);
              break;
            }
            if (!KeyInput.isPressed(8) && !KeyInput.isPressed(128)) break;
            setFrame(24);
            break;
          }

          case 1: {
            if (KeyInput.isPressed(4) || KeyInput.isPressed(8)) {
              // Left and right toggle between the active and passive page.
              skillPage = (byte)((skillPage + 1) % 2);
              break;
            }
            // Active skills open at slot 0 and passive ones at slot 4.
            if (KeyInput.isPressed(327680)) {
              if (skillPage == 0) {
                skillViewState = 2;
                skillSlot = 0;
              } else {
                skillViewState = 3;
                skillSlot = 4;
              }
              skillCommand = (byte)-1;
              break;
            }
            if (!KeyInput.isPressed(131072)) break;
            skillViewState = 0;
            break;
          }

          case 2:
          case 3: {
            switch (skillCommand) {
              case -1: {
                if (skillViewState == 2) {
                  if (KeyInput.isPressed(4) || KeyInput.isPressed(1)) {
                    // Active slots 0..3 wrap in both directions.
                    skillSlot = skillSlot - 1 < 0 ? 3 : (--skillSlot);
                  } else if (KeyInput.isPressed(8) || KeyInput.isPressed(2)) {
                    skillSlot = skillSlot + 1 > 3 ? 0 : (++skillSlot);
                  }
                } else {
                  // 被动技能为两行四列，上下换行、左右循环
                  byte nextSlot = skillSlot;
                  // Up and down both swap rows, 4 with 8 through 7 with 11.
                  if (KeyInput.isPressed(1)) {
                    switch (nextSlot) {
                      case 4: {
                        nextSlot = 8;
                        break;
                      }
                      case 5: {
                        nextSlot = 9;
                        break;
                      }
                      case 6: {
                        nextSlot = 10;
                        break;
                      }
                      case 7: {
                        nextSlot = 11;
                        break;
                      }
                      case 8: {
                        nextSlot = 4;
                        break;
                      }
                      case 9: {
                        nextSlot = 5;
                        break;
                      }
                      case 10: {
                        nextSlot = 6;
                        break;
                      }
                      case 11: {
                        nextSlot = 7;
                        break;
                      }
                    }

                  } else if (KeyInput.isPressed(2)) {
                    switch (nextSlot) {
                      case 4: {
                        nextSlot = 8;
                        break;
                      }
                      case 5: {
                        nextSlot = 9;
                        break;
                      }
                      case 6: {
                        nextSlot = 10;
                        break;
                      }
                      case 7: {
                        nextSlot = 11;
                        break;
                      }
                      case 8: {
                        nextSlot = 4;
                        break;
                      }
                      case 9: {
                        nextSlot = 5;
                        break;
                      }
                      case 10: {
                        nextSlot = 6;
                        break;
                      }
                      case 11: {
                        nextSlot = 7;
                        break;
                      }
                    }

                  } else if (KeyInput.isPressed(4)) {
                    // Left wraps within the row: 4 goes to 7 and 8 goes to 11.
                    switch (nextSlot) {
                      case 4: {
                        nextSlot = 7;
                        break;
                      }
                      case 5: {
                        nextSlot = 4;
                        break;
                      }
                      case 6: {
                        nextSlot = 5;
                        break;
                      }
                      case 7: {
                        nextSlot = 6;
                        break;
                      }
                      case 8: {
                        nextSlot = 11;
                        break;
                      }
                      case 9: {
                        nextSlot = 8;
                        break;
                      }
                      case 10: {
                        nextSlot = 9;
                        break;
                      }
                      case 11: {
                        nextSlot = 10;
                        break;
                      }
                    }

                  } else if (KeyInput.isPressed(8)) {
                    // Right wraps within the row: 7 goes to 4 and 11 goes to 8.
                    switch (nextSlot) {
                      case 4: {
                        nextSlot = 5;
                        break;
                      }
                      case 5: {
                        nextSlot = 6;
                        break;
                      }
                      case 6: {
                        nextSlot = 7;
                        break;
                      }
                      case 7: {
                        nextSlot = 4;
                        break;
                      }
                      case 8: {
                        nextSlot = 9;
                        break;
                      }
                      case 9: {
                        nextSlot = 10;
                        break;
                      }
                      case 10: {
                        nextSlot = 11;
                        break;
                      }
                      case 11: {
                        nextSlot = 8;
                        break;
                      }
                    }
                  }
                  skillSlot = nextSlot;
                }
                if (KeyInput.isPressed(327680)) {
                  skillCommand = (byte)0;
                  skillAction = (byte)-1;
                  skillDialog = (byte)0;
                  break;
                }
                if (!KeyInput.isPressed(131072)) break;
                skillViewState = 1;
                break;
              }

              case 0: {
                if (KeyInput.isPressed(1) && skillAction == -1) {
                  skillAction = 0;
                  break;
                }
                if (KeyInput.isPressed(4) && skillAction == -1) {
                  // Left learns a locked level-0 skill, paid from skill points by activate; an
                  // enabled skill is upgraded instead, and its message waits while the level-up
                  // animation runs.
                  if (Game.player.skills[skillSlot].getLevel() == 0 && !Game.player.skills[skillSlot].isEnabled()) {
                    if (Game.player.skills[skillSlot].activate()) {
                      lastMessage = " 学习成功,该技能已开启";
                      skillCommand = 0;
                    } else {
                      lastMessage = "你的技能点不够!";
                    }
                    Game.showMessage(lastMessage);
                    break;
                  }
                  if (Game.player.skills[skillSlot].isEnabled()) {
                    lastMessage = Skill.messages[Game.player.skills[skillSlot].upgrade(skillSlot)];
                    skillCommand = 0;
                    if (!levelUpPending && !levelUpShown) {
                      Game.showMessage(lastMessage);
                    }
                  }
                  break;
                }
                if (KeyInput.isPressed(2) && skillAction == -1) {
                  // Down resets the level: level 1 is refused; outside stage code 00 without
                  // product 8 the purchase offer opens, otherwise the reset confirmation.
                  if (Game.player.skills[skillSlot].getLevel() == 1) {
                    lastMessage = "当前等级为1,不能洗点!";
                    Game.showMessage("当前等级为1,不能洗点!");
                    break;
                  }
                  if (!DownloadManager.purchased[8] && !Game.stageCodes[Game.stageIndex].equals("00")) {
                    skillDialog = 4;
                    skillAction = (byte)2;
                    break;
                  }
                  skillDialog = 3;
                  skillAction = (byte)2;
                  break;
                }
                if (!KeyInput.isPressed(131072)) break;
                // Back closes the detail or reset action first, then the popup.
                if (skillAction != -1) {
                  skillAction = -1;
                  break;
                }
                skillCommand = (byte)-1;
                break;
              }
            }
            // Dialog keys are read after the command keys in the same tick.
            switch (skillDialog) {
              case 3: {
                if (KeyInput.isPressed(327680)) {
                  KeyInput.reset();
                  Game.player.skills[skillSlot].resetLevel();
                  skillDialog = (byte)0;
                  skillCommand = (byte)-1;
                  break;
                }
                if (!KeyInput.isPressed(131072)) break;
                KeyInput.reset();
                skillDialog = (byte)0;
                break;
              }
              case 4: {
                if (KeyInput.isPressed(327680)) {
                  KeyInput.reset();
                  DownloadManager.purchase((byte)8, DownloadManager.productCodes[8]);
                  break;
                }
                if (!KeyInput.isPressed(131072)) break;
                KeyInput.reset();
                skillCommand = (byte)0;
                skillDialog = (byte)0;
                break;
              }
            }
            break;
          }
        }
        break;
      }

      case 5: {
        switch (skillMode) {
          case 0: {
            if (KeyInput.isPressed(2) || KeyInput.isPressed(327680)) {
              skillMode = 1;
              skillPhase = 0;
              heroPose = new short[2];
              skillIndex = (byte)0;
              break;
            }
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              Game.setState(Game.previousState);
              break;
            }
            if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
              setFrame(3);
              break;
            }
            if (!KeyInput.isPressed(8) && !KeyInput.isPressed(128)) break;
            setFrame(24);
            break;
          }
          case 1: {
            switch (skillPhase) {
              case 0: {
                if (KeyInput.isPressed(32)) {
                  setFrame(3);
                  break;
                }
                if (KeyInput.isPressed(128)) {
                  setFrame(24);
                  break;
                }
                if (KeyInput.isPressed(4)) {
                  // Left and right stop at 0 and 21 and restart the preview.
                  skillIndex = skillIndex > 0 ? --skillIndex : skillIndex;
                  previewPos = new short[2];
                  break;
                }
                if (KeyInput.isPressed(8)) {
                  skillIndex = skillIndex < 21 ? ++skillIndex : skillIndex;
                  previewPos = new short[2];
                  break;
                }
                if (KeyInput.isPressed(2)) {
                  // Rows are 8 wide: down adds 8 while the result stays under 22, so 13 goes to 21
                  // and 15 stays.
                  if (skillIndex + 8 < 22) {
                    skillIndex += 8;
                  }
                  break;
                }
                if (KeyInput.isPressed(327680)) {
                  skillPhase = 1;
                  skillFocus = (byte)0;
                  skillColumn = (byte)0;
                  break;
                }
                if (KeyInput.isPressed(131072)) {
                  KeyInput.reset();
                  skillMode = 0;
                  skillIndex = -1;
                  break;
                }
                if (!KeyInput.isPressed(1)) break;
                // Up from index 0..5 leaves the grid; otherwise it subtracts 8 and stops at 0: 17
                // goes to 9, 7 goes to 0.
                if (skillIndex < 6) {
                  skillMode = 0;
                  skillIndex = -1;
                  break;
                }
                if ((skillIndex -= 8) >= 0) break;
                skillIndex = 0;
                break;
              }

              case 1: {
                switch (skillFocus) {
                  case 0: {
                    if (KeyInput.isPressed(1)) {
                      if (--skillColumn == -1) {
                        skillColumn = 2;
                      }
                      // break frames keeps the popup open; the plain break from the back key falls
                      // through to skillPhase = 0 and closes it.
                      break frames;
                    }
                    if (KeyInput.isPressed(2)) {
                      if (++skillColumn == 3) {
                        skillColumn = 0;
                      }
                      break frames;
                    }
                    if (KeyInput.isPressed(131072)) {
                      KeyInput.reset();
                      break;
                    }
                    if (KeyInput.isPressed(327680)) {
                      // Confirm turns the column into focus 1, 2 or 3.
                      skillFocus = (byte)(1 + skillColumn);
                    }
                    break frames;
                  }
                  case 1: {
                    if (KeyInput.isPressed(4)) {
                      // In the detail popup left and right cycle all 22 abilities with wrap.
                      if (--skillIndex == -1) {
                        skillIndex = 21;
                      }
                      break frames;
                    }
                    if (KeyInput.isPressed(8)) {
                      if (++skillIndex == 22) {
                        skillIndex = 0;
                      }
                      break frames;
                    }
                    if (KeyInput.isPressed(131072)) {
                      KeyInput.reset();
                      break;
                    }
                    break frames;
                  }
                  case 2: {
                    // Unlock spends skillInfo column 6 from player stats[33], and lock gives the
                    // same amount back; both run once and then close the popup.
                    if (Game.player.pet == null) {
                      lastMessage = "你尚无援护!";
                    } else if (Game.player.pet.unlocked[skillIndex]) {
                      lastMessage = "该技能已经开启,不用重复开启!";
                    } else if (Game.player.stats[33] >= GameData.skillInfo[40 + skillIndex][6]) {
                      Game.player.pet.unlockAbility(skillIndex);
                      Game.player.stats[33] -= GameData.skillInfo[40 + skillIndex][6];
                      lastMessage = "技能开启成功!";
                    } else {
                      lastMessage = "技能点不足,不能开启该技能!";
                    }
                    Game.showMessage(lastMessage);
                    break;
                  }
                  case 3: {
                    if (Game.player.pet == null) {
                      Game.showMessage("当前场所无法使用!");
                    } else if (!Game.player.pet.unlocked[skillIndex]) {
                      Game.showMessage("该技能尚未开启,不用关闭!");
                    } else {
                      Game.player.pet.lockAbility(skillIndex);
                      Game.player.stats[33] += GameData.skillInfo[40 + skillIndex][6];
                    }
                    break;
                  }
                  default: {
                    break frames;
                  }
                }
                skillPhase = 0;
                break;
              }
            }
            break;
          }
        }
        break;
      }

      case 7: {
        updateMenu();
        break;
      }

      case 11: {
        updateTrade();
        break;
      }

      case 13: {
        // Steps 0..3 advance one per tick, growing the panel in drawReward.
        switch (confirmStep) {
          case 0:
          case 1:
          case 2:
          case 3: { // 面板展开
            ++confirmStep;
            break;
          }
          case 4: {
            if (KeyInput.isPressed(4) || KeyInput.isPressed(8)) {
              // Either side key toggles between coins and item.
              choiceIndex = (byte)(++choiceIndex % 2);
              break;
            }
            if (!KeyInput.isPressed(327680)) break;
            if (choiceIndex == 0) {
              Game.player.addMoney(rewardCoins);
              Game.showMessage("你已获得" + rewardCoins + "金币");
            } else if (rewardItemId != -1) {
              rewardItem = Equipment.create((short)1, rewardItemId);
              Game.player.addItem(rewardItem, true);
            } else if (rewardEquipId != -1) {
              rewardItem = Equipment.create((short)0, rewardEquipId);
              Game.player.addEquipment(rewardItem, true);
            }
            confirmStep = 5;
            break;
          }
          case 5: {
            if (!KeyInput.isPressed(327680)) break;
            Game.player.rewardPercent = 0;
            Game.setState(Game.previousState);
          }
        }
        break;
      }

      case 15: {
        updateSaveScreen();
        break;
      }

      case 19: {
        // The notice is handled first: once HudRenderer reports the popup done, any key dismisses
        // it; next the activation offer; only then normal navigation.
        if (showNotice && HudRenderer.popupDone && KeyInput.isAnyPressed()) {
          showNotice = false;
          HudRenderer.reset();
        } else if (showConfirm) {
          if (KeyInput.isPressed(131072)) {
            KeyInput.reset();
            showConfirm = false;
          }
          if (KeyInput.isPressed(327680)) {
            KeyInput.reset();
            showConfirm = false;
            DownloadManager.purchase((byte)6, DownloadManager.productCodes[6]);
          }
        } else {
          if (KeyInput.isPressed(131072)) {
            KeyInput.reset();
            setFrame(15);
          }
          if (KeyInput.isPressed(327680)) {
            Game.difficultyScores[Game.difficulty] = 0;
            Game.enterBattle(0);
            break;
          }
          if (KeyInput.isPressed(4)) {
            selectedItem = 0;
            // Groups wrap over 0..7; changing group resets the row and reloads flags and picture.
            --selectedStage;
            if (selectedStage < 0) {
              selectedStage = 7;
            }
            stageCleared = loadStageFlags(selectedStage);
            reloadStageImage = true;
          }
          if (KeyInput.isPressed(8)) {
            selectedItem = 0;
            ++selectedStage;
            if (selectedStage > 7) {
              selectedStage = 0;
            }
            stageCleared = loadStageFlags(selectedStage);
            reloadStageImage = true;
          }
          // Up and down wrap over the entries of the current group.
          if (KeyInput.isPressed(1) && --selectedItem < 0) {
            selectedItem = (byte)(UiConstants.levelNames[selectedStage].length - 1);
          }
          if (KeyInput.isPressed(2) && ++selectedItem > UiConstants.levelNames[selectedStage].length - 1) {
            selectedItem = 0;
          }
        }
        break;
      }

      case 20: {
        updatePurchase();
        break;
      }

      case 21: {
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          setFrame(19);
          difficultyIndex = (byte)0;
        }
        if (KeyInput.isPressed(327680)) {
          KeyInput.reset();
          // Confirm stores the difficulty and resets the cursor for the next visit.
          Game.difficulty = difficultyIndex;
          difficultyIndex = (byte)0;
          Game.setState((byte)20);
        }
        if (KeyInput.isPressed(4) || KeyInput.isPressed(1)) {
          difficultyIndex = --difficultyIndex < 0 ? 2 : difficultyIndex;
        }
        if ((KeyInput.isPressed(8) || KeyInput.isPressed(2)) && ++difficultyIndex > 2) {
          difficultyIndex = 0;
        }
        break;
      }

      case 22: { // 确认框
        if (KeyInput.isPressed(1)) {
          if (--menuChoice == -1) {
            menuChoice = 1;
          }
          break;
        }
        if (KeyInput.isPressed(2)) {
          if (++menuChoice == 2) {
            menuChoice = 0;
          }
          break;
        }
        if (KeyInput.isPressed(327680)) {
          if (variant == 1 && !DownloadManager.purchased[1]) { // 仓库是付费功能: 先到商城列表的购买提示
            shopPhase = 2;
            setFrame(28);
            break;
          }
          // Choice 0 or 1 is buy or sell, moved to deposit or withdraw in the warehouse form.
          tradeType = menuChoice;
          if (variant == 1) {
            tradeType += 2;
          }
          setFrame(11);
          break;
        }
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          // Back goes to state 4 when the previous state was 19, else back to the previous state.
          if (Game.previousState == 19) {
            Game.setState((byte)4);
            break;
          }
          Game.setState(Game.previousState);
          break;
        }
        break;
      }

      case 23: {
        applyDeathPenalty();
        break;
      }

      case 24: {
        // Achievement list: back restores the previous state, the side keys and left and right
        // move through the tab ring, and up and down scroll a 3-row window.
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          Game.setState(Game.previousState);
        }
        if (KeyInput.isPressed(32)) {
          setFrame(3);
        }
        if (KeyInput.isPressed(128)) {
          setFrame(7);
        }
        if (KeyInput.isPressed(4)) {
          setFrame(3);
        } else if (KeyInput.isPressed(8)) {
          setFrame(7);
        }
        if (KeyInput.isPressed(1)) {
          if (listRow <= 0) {
            --listScroll;
            if (listScroll < 0) {
              listScroll = 0;
            }
          } else {
            --listRow;
          }
          tabScroll = tabScroll - 1 < 0 ? 0 : (--tabScroll);
          break;
        }
        if (KeyInput.isPressed(2)) {
          if (listRow >= visibleCount - 1) {
            // Scroll stops where the window's last row is the last text: 22 texts in 3 rows stop
            // at 19.
            if (++listScroll + visibleCount > AchievementData.achievementTexts.length) {
              listScroll = AchievementData.achievementTexts.length - visibleCount;
            }
          } else if (tabScroll >= 0) {
            ++listRow;
          }
          tabScroll = tabScroll + 1 > 2 ? tabScroll : (++tabScroll);
        }
        break;
      }

      case 27: {
        if (KeyInput.isPressed(131072)) {
          KeyInput.reset();
          clearList();
          setFrame(28);
        }
        if (KeyInput.isPressed(1)) {
          if (listRow <= 0) {
            --listScroll;
            if (listScroll < 0) {
              listScroll = 0;
            }
          } else {
            --listRow;
          }
          break;
        }
        if (KeyInput.isPressed(2)) {
          // The exchange window holds 8 of the 10 rows, so listScroll stops at 2.
          if (listRow >= visibleRows - 1) {
            if (++listScroll + visibleRows > exchangeGold.length) {
              listScroll = exchangeGold.length - visibleRows;
            }
          } else {
            ++listRow;
          }
          break;
        }
        if (KeyInput.isPressed(327680)) {
          // Exchange takes 10 of the material on the highlighted row and pays that row's gold,
          // removing the stack when it empties; row 2 pays 600.
          Equipment item = (Equipment)Game.player.items.get(selectedItemId + "");
          if (item == null || item.state[2] < 10) {
            Game.showMessage(lastMessage = exchangeFail);
            break;
          }
          item.state[2] -= 10;
          Game.player.addMoney(exchangeGold[listScroll + listRow]);
          if (item.state[2] <= 0) {
            Game.player.items.remove(selectedItemId + "");
          }
          Game.showMessage(lastMessage = exchangeOk);
        }
        break;
      }

      case 28: { // 商城列表
        switch (shopPhase) {
          case 0: {
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              Game.setState((byte)4);
              subMenuIndex = 0;
            }
            if (KeyInput.isPressed(327680)) {
              // Rows 0, 1, 3 and 4 open trade types 0..3 on map 6, row 2 opens the exchange and
              // row 5 opens the purchase screen set to return here; the exchange and warehouse
              // rows first need products 2 and 1.
              switch (subMenuIndex) {
                case 0: {
                  tradeType = 0;
                  currentMap = 6;
                  setFrame(11);
                  break;
                }
                case 1: {
                  tradeType = 1;
                  currentMap = 6;
                  setFrame(11);
                  break;
                }
                case 2: {
                  if (!DownloadManager.purchased[2]) {
                    shopPhase = 1;
                    break;
                  }
                  setFrame(27);
                  break;
                }
                case 3: {
                  if (!DownloadManager.purchased[1]) {
                    shopPhase = 2;
                    break;
                  }
                  tradeType = 2;
                  currentMap = 6;
                  setFrame(11);
                  break;
                }
                case 4: {
                  if (!DownloadManager.purchased[1]) {
                    shopPhase = 2;
                    break;
                  }
                  tradeType = 3;
                  currentMap = 6;
                  setFrame(11);
                  break;
                }
                case 5: {
                  returnFrame = 28;
                  setFrame(20);
                  break;
                }
              }
            }
            if (KeyInput.isPressed(4) || KeyInput.isPressed(1)) {
              subMenuIndex = --subMenuIndex < 0 ? 5 : subMenuIndex;
            }
            if ((KeyInput.isPressed(8) || KeyInput.isPressed(2)) && ++subMenuIndex > 5) {
              subMenuIndex = 0;
            }
            break;
          }
          case 1:
          case 2: {
            if (KeyInput.isPressed(131072)) {
              shopPhase = 0;
            }
            if (!KeyInput.isPressed(327680)) break;
            if (shopPhase == 1) {
              DownloadManager.purchase((byte)2, DownloadManager.productCodes[2]);
              break;
            }
            if (shopPhase != 2) break;
            DownloadManager.purchase((byte)1, DownloadManager.productCodes[1]);
          }
        }
        break;
      }

      case 29: {
        if (KeyInput.isPressed(4) || KeyInput.isPressed(1)) {
          dialogOption = --dialogOption < 0 ? 2 : dialogOption;
        }
        if ((KeyInput.isPressed(8) || KeyInput.isPressed(2)) && ++dialogOption > 2) {
          dialogOption = 0;
        }
        if (KeyInput.isPressed(327680)) {
          KeyInput.reset();
          // Replay: tallies reset, then the selected level's stage code starts it at the centre of
          // tile column 1, row 15; with 16-pixel tiles that is 24, 248.
          if (dialogOption == 0) {
            for (int m = 0; m < 3; ++m) {
              Game.difficultyCounts[m] = 0;
              Game.difficultyScores[m] = 0;
              Game.difficultyFlags[m] = false;
            }
            int x0 = 1 * Game.tileMap.getTileWidth() + (Game.tileMap.getTileWidth() >> 1);
            int y0 = 15 * Game.tileMap.getTileHeight() + (Game.tileMap.getTileHeight() >> 1);
            Game.startStage(Game.stageIdFromCode(UiConstants.levelNames[selectedStage][selectedItem].substring(0, 2)), (short)x0, (short)y0, 1, true);
            break;
          }
          if (dialogOption == 1) {
            // Next stage: the saved per-difficulty tallies of that stage are restored when its
            // battle record loads, otherwise they start at zero.
            if (SaveManager.load(SaveManager.battleStoreName, Game.toStageId(Game.stageIndex + 1))) {
              Game.difficultyScores = Game.savedScores;
              Game.difficultyFlags = Game.savedFlags;
              Game.difficultyCounts = Game.savedCounts;
            } else {
              for (int j = 0; j < 3; ++j) {
                Game.difficultyCounts[j] = 0;
                Game.difficultyScores[j] = 0;
                Game.difficultyFlags[j] = false;
              }
            }
            int x1 = 1 * Game.tileMap.getTileWidth() + (Game.tileMap.getTileWidth() >> 1);
            int y1 = 15 * Game.tileMap.getTileHeight() + (Game.tileMap.getTileHeight() >> 1);
            Game.startStage(Game.stageIndex + 1, (short)x1, (short)y1, 1, true);
            Game.stageSkipped = false;
            break;
          }
          // Leave: clears cooldowns, stage, enemies and layout, ends the session and flags a menu
          // reload; the stage cursor is saved before setState and written back after it.
          PlayerHero.clearCooldowns();
          Game.clearStage();
          Game.clearEnemies();
          UiLayout.release();
          Game.endSession();
          GameMenu.reloadPending = true;
          byte stage = selectedStage;
          byte item = selectedItem;
          Game.setState((byte)2);
          selectedStage = stage;
          selectedItem = item;
          break;
        }
        break;
      }

      case 30: {
        if (KeyInput.isPressed(327680)) {
          DownloadManager.purchase((byte)7, DownloadManager.productCodes[7]);
        }
        if (KeyInput.isPressed(131072)) {
          Game.endSession();
          Game.setState((byte)2);
        }
        break;
      }

      case 50: { // 购买原地复活
        if (KeyInput.isPressed(327680)) {
          KeyInput.reset();
          DownloadManager.purchase((byte)7, DownloadManager.productCodes[7]);
          break;
        }
        if (!KeyInput.isPressed(131072)) break;
        KeyInput.reset();
        Game.player.setFlag(8192);
        Game.player.clearFlag(16);
        Game.player.clearFlag(8);
        Game.setState((byte)5);
        break;
      }

      case 60: { // 宝箱开启
        updateGacha();
        break;
      }
    }

    if (KeyInput.isPressed(16) && !Game.stageCodes[Game.stageIndex].equals("00") && DownloadManager.purchased[6]) {
      if (currentFrame == 1 || currentFrame == 2 && bagState == 0 || currentFrame == 3 && skillViewState == 0 || currentFrame == 5 && skillMode == 0 || currentFrame == 24 || currentFrame == 7 && menuState == 0) {
        returnFrame = 1;
        setFrame(20);
      }
    }
  }

  private static void drawPanelSlot(Graphics g, int index, int idx) {
    drawActive = false;
    if (false) {
      UiLayout.drawValueAt(g, 0, 8, index, idx);
      if (UiLayout.overlaySprite.isDone()) {
        drawActive = false;
        UiLayout.overlaySprite.frameIndex = 0;
        UiLayout.overlaySprite.frameTimer = 0;
        return;
      }
    } else {
      short[] coords;
      coords = UiLayout.getRect(index, idx);
      int s = 0;
      // Panel layouts map to views 3..7, to 10 or 11 for trade (buy and sell versus deposit and
      // withdraw), and to 16; any other layout uses view 0, drawn centred on component idx.
      switch (index) {
        case 1: {
          s = 3;
          break;
        }
        case 2: {
          s = 4;
          break;
        }
        case 3: {
          s = 5;
          break;
        }
        case 6: {
          s = 6;
          break;
        }
        case 7: {
          s = 7;
          break;
        }
        case 11: {
          switch (tradeType) {
            case 0:
            case 1: {
              s = 10;
              break;
            }
            case 2:
            case 3: {
              s = 11;
              break;
            }
          }
          break;
        }

        case 27: {
          s = 16;
          break;
        }
      }
      UiLayout.drawViewAt(g, 0, s, coords[0] + coords[2] / 2 - UiLayout.originX, coords[1] + coords[3] / 2 - UiLayout.originY);
    }
  }

  /**
   * Paints currentFrame; the character tabs also call drawPanelSlot. Some branches advance state
   * the next update relies on: the gacha bar and reward, the hero pose, and the entries picked out
   * by the trade, bag and exchange grids.
   */
  public static void draw(Graphics g) {
    switch (currentFrame) {
      case 0: {
        drawMainMenu(g);
        break;
      }
      case 1: {
        // 属性
        Graphics gg = g;
        drawFrame(g, 1);
        // Stats are recomputed before any value is printed.
        Game.player.updateStats((byte)0);
        short[] coords = UiLayout.getRect(1, 17);
        // The hero stands bottom-centre in component 17; nextFrame then advances heroPose for the
        // following frame.
        Game.player.getSprite().drawFrame(gg, 0, heroPose[0], coords[0] + coords[2] / 2 - UiLayout.originX, coords[1] + coords[3] - UiLayout.originY, true, null);
        Game.player.getSprite().nextFrame((short)0, heroPose);
        HudRenderer.drawText(gg, Game.player.exp + "/" + Game.player.nextExp, 1, 19);
        HudRenderer.drawText(gg, String.valueOf(Game.player.stats[2]), 1, 20);
        HudRenderer.drawText(gg, String.valueOf(Game.player.stats[4]), 1, 22);
        HudRenderer.drawNumberAt(gg, Game.player.stats[6], 1, 21, true);
        HudRenderer.drawNumberAt(gg, Game.player.stats[7], 1, 23, true);
        HudRenderer.drawNumberAt(gg, Game.player.stats[32], 1, 24, true);
        short attackVal = Game.player.stats[8];
        // The pet's stats[27] adds to the shown stats[8] when stats[2] is at most half of
        // stats[3]: 40 of 100 qualifies, 51 does not.
        if (Game.player.stats[2] * 100 / Game.player.stats[3] <= 50 && Game.player.pet != null) {
          attackVal += Game.player.pet.stats[27];
        }
        HudRenderer.drawNumberAt(gg, attackVal, 1, 25, true);
        HudRenderer.drawNumberAt(gg, Game.player.stats[0], 1, 18, true);
        HudRenderer.drawNumberAt(gg, Game.gold, 1, 26, true);
        drawPanelSlot(g, 1, 27);
        break;
      }

      case 2: {
        // 装备
        drawEquipment(g);
        drawPanelSlot(g, 2, 33);
        break;
      }

      case 3: {
        // 技能树
        drawSkillTree(g);
        drawPanelSlot(g, 3, 10);
        break;
      }

      case 5: {
        // 援护技能
        drawPetSkills(g);
        break;
      }

      case 7: {
        // 系统菜单
        Graphics gg = g;
        // The task list paints its own layout, so layout 7 is skipped under it.
        if (menuSub != 5) {
          drawFrame(gg, 7);
        }
        switch (menuState) {
          case 1: {
            UiLayout.drawCached(gg, 7, 10 + menuCursor);
            switch (menuSub) {
              case 1: {
                drawFrame(gg, 23);
                UiLayout.drawScrollingText(gg, menuCursor == 5 ? "确认打开音乐?" : "确认关闭音乐?", 23, 4, 17, 0xF2FB, -1, 0);
                break;
              }
              case 2: {
                drawFrame(gg, 23);
                UiLayout.drawScrollingText(gg, menuCursor == 5 ? "确认打开援护?" : "确认关闭援护?", 23, 4, 17, 0xF2FB, -1, 0);
                break;
              }
              case 3: {
                drawFrame(gg, 23);
                UiLayout.drawScrollingText(gg, menuCursor == 3 ? "确认打开连击开关?" : "确认关闭连击开关?", 23, 4, 17, 0xF2FB, -1, 0);
                break;
              }
              case 4: {
                drawFrame(gg, 23);
                UiLayout.drawScrollingText(gg, "返回主菜单?", 23, 4, 17, 0xF2FB, -1, 0);
                break;
              }
              case 5: {
                drawTaskList(gg);
                break;
              }
              case 6: {
                drawFrame(gg, 23);
                UiLayout.drawScrollingText(gg, detailText, 23, 4, 20, 0xF2FB, -1, 0);
                break;
              }
            }
            break;
          }
        }
        drawPanelSlot(g, 7, 20);
        break;
      }

      case 11: {
        // 交易
        drawTrade(g);
        drawPanelSlot(g, 11, 11);
        break;
      }

      case 13: { // 奖励确认
        drawReward(g);
        break;
      }

      case 15: {
        // 存档
        drawSaveScreen(g);
        break;
      }

      case 18: {
        break;
      }

      case 19: {
        // 关卡
        drawStageSelect(g);
        break;
      }

      case 20: {
        drawPurchase(g);
        break;
      }

      case 21: { // 难度选择
        // The difficulty picker is drawn over the stage-select screen.
        drawStageSelect(g);
        drawDifficulty(g);
        break;
      }

      case 22: {
        // 选择
        drawChoiceMenu(g);
        break;
      }

      case 23: { // 死亡惩罚
        Graphics gg = g;
        drawFrame(g, 31);
        UiLayout.drawScrollingText(gg, "\u6b7b\u4ea1\u60e9\u7f5a", 31, 2, 17, 0xF2FB, -1, 0);
        UiLayout.drawScrollingText(gg, "\u60a8\u5df2\u7ecf\u8d1f\u4f24,\u70b9\u786e\u8ba4\u8fd4\u56de\u6218\u5f79\u9009\u62e9\u754c\u9762\u3002&\u7ecf\u9a8c-10%  &\u91d1\u94b1-10%", 31, 3, 20, 0xF2FB, -1, 0);
        break;
      }

      case 24: {
        drawAchievementList(g);
        drawPanelSlot(g, 6, 15);
        break;
      }

      case 27: {
        drawShopGrid(g);
        drawPanelSlot(g, 27, 47);
        break;
      }

      case 28: { // 商城列表
        drawShopMenu(g);
        break;
      }

      case 29: {
        // 关卡对话框
        Graphics gg = g;
        Game.drawBackground(g, 0);
        drawFrame(gg, 29);
        UiLayout.drawCached(gg, 29, 2 + dialogOption);
        // The last level of a group points to the first of the next group: group 1 slot 4 names
        // levelNames[2][0].
        if (levelInGroup >= 4) {
          UiLayout.drawScrollingText(gg, "下一战役:" + UiConstants.levelNames[levelGroup + 1][0].substring(2, UiConstants.levelNames[levelGroup + 1][0].length()), 29, 5, 20, 0xF2FB, -1, 0);
        } else {
          UiLayout.drawScrollingText(gg, "下一战役:" + UiConstants.levelNames[levelGroup][levelInGroup + 1].substring(2, UiConstants.levelNames[levelGroup][levelInGroup + 1].length()), 29, 5, 20, 0xF2FB, -1, 0);
        }
        break;
      }

      case 30: {
        Graphics gg = g;
        Game.drawScene(g);
        MathUtil.drawConfirm(gg, "是否死亡复活", "确定", "返回", 13686171, 0);
        break;
      }

      case 50: { // 购买原地复活
        Graphics gg = g;
        drawFrame(g, 23);
        UiLayout.drawScrollingText(gg, "是否进入\"系统辅助\"菜单&购买\"原地复活\"!", 23, 4, 17, 0xF2FB, -1, 0);
        break;
      }

      case 60: { // 宝箱开启
        Graphics gg = g;
        // Each frame before the bar is full advances it a pixel and rolls a new reward from the
        // pool, so the reward shown at full is the one updateGacha grants.
        if (gachaProgress < Game.progressBar.getWidth()) {
          ++gachaProgress;
          gachaReward = gachaPool[MathUtil.random(gachaPool.length)];
        }
        drawFrame(gg, 26);
        UiLayout.drawScrollingText(gg, gachaProgress < Game.progressBar.getWidth() ? "请等待" : "你已获得" + gachaReward.getName(), 26, 2, 0, 0xF2FB, -1, 0);
        HudRenderer.drawIcon(gg, 26, 3, gachaReward.getQuality());
        short[] coords = UiLayout.getRect(26, 4);
        gg.drawRegion(Game.progressBar, 0, 0, gachaProgress, Game.progressBar.getHeight(), 0, coords[0] - UiLayout.originX, coords[1] - UiLayout.originY, 0);
        UiLayout.drawScrollingText(gg, gachaReward.getName(), 26, 5, 17, 0xF2FB, -1, 0);
        break;
      }
    }
  }

  /**
   * Draws every component of a layout at its stored place; drawFrameAt does the same shifted by x
   * and y.
   */
  public static void drawFrame(Graphics g, int frame) {
    // frame = 要显示的布局框架的索引。
    UiLayout.initViews();
    int k = UiLayout.componentData[frame].length;
    for (int j = 0; j < k; ++j) {
      UiLayout.drawView(g, frame, j);
    }
  }

  public static void drawFrameAt(Graphics g, int frame, int x, int y) {
    UiLayout.initViews();
    for (int l = 0; l < UiLayout.componentData[frame].length; ++l) {
      UiLayout.drawViewAt(g, frame, l, x, y);
    }
  }

  /**
   * Makes frame current, runs leaveFrame on the old one only when it changes, then always runs
   * initFrame, so calling it with the current frame reinitialises without leaving. Unknown ids are
   * still applied after a warning.
   */
  public static void setFrame(int frame) {
    boolean known = false;
    for (int i = 0; i < frameIds.length; i++) {
      if (frameIds[i] == frame) {
        known = true;
        previousFrame = currentFrame;
        currentFrame = frame;
        break;
      }
    }
    if (!known) {
      System.out.println("frameManager中不含值为" + frame + "的Frame,请检查!");
      previousFrame = currentFrame;
      currentFrame = frame;
    }
    if (previousFrame != currentFrame) {
      leaveFrame(previousFrame);
    }

    initFrame(currentFrame);
  }

  /**
   * Resets the state a frame owns so the next visit starts fresh; frames 19 and 21 also drop their
   * images so they load again.
   */
  private static void leaveFrame(int frame) {
    switch (frame) {
      case 0: {
        return;
      }

      case 29: { // 关卡对话框
        dialogOption = 1;
        return;
      }

      case 1: {
        return;
      }

      case 19: { // 关卡选择
        reloadStageImage = true;
        stageImage = null;
        arrowImages[0] = null;
        arrowImages[1] = null;
        arrowOffset = 0;
        arrowMovingBack = false;
        UiLayout.scrollOffset = 0;
        return;
      }

      case 20: {
        cursorImage = null;
        purchaseIndex = 0;
        purchaseState = 0;
        return;
      }

      case 15: {
        // The next popup draw starts with the shake entry, and the hero pose restarts.
        popupFirstFrame = true;
        heroPose = new short[2];
        return;
      }

      case 21: {
        reloadStageImage = true;
        stageImage = null;
        return;
      }

      case 2: {
        bagTab = -1;
        bagCursor = -1;
        bagChoice = -1;
        bagSelected = null;
        craftResult = null;
        craftProgress = 0;
        bagPageCount = 0;
        bagPage = 0;
        return;
      }
      case 22: {
        menuChoice = 0;
        variant = 0;
        return;
      }

      case 3: {
        skillTreePose = new short[2];
        return;
      }

      case 5: {
        skillIndex = 0;
        skillMode = 0;
        previewPos = new short[2];
        return;
      }

      case 7: {
        return;
      }

      case 11: {
        // bagPage is shared with the bag, so leaving trade resets it too.
        bagPageCount = 0;
        bagPage = 0;
        tradeType = 0;
        tradeItem = null;
        tradeSide = 0;
        return;
      }

      case 13: { // 奖励确认
        RewardView.shown = false;
        rewardItemId = 0;
        rewardEquipId = 0;
        rewardCoins = 0;
        choiceIndex = 0;
        toggleFlag = false;
        rewardItem = null;
        return;
      }

      case 18: {
        return;
      }

      case 23: {
        return;
      }

      case 24: {
        detailText = null;
        tabScroll = 0;
        listRow = listScroll = 0;
        return;
      }

      case 27: {
        clearList();
        return;
      }

      case 28: {
        shopPhase = 0;
        return;
      }

      case 30: {
        return;
      }
    }
  }

  /**
   * Pause menu: the confirmation replaces the list while confirmBack is set; otherwise a
   * translucent box (ARGB 0x99000000), 20 pixels per row plus 6, holds the rows with the current
   * one in red.
   */
  private static void drawMainMenu(Graphics g) {
    if (confirmBack) {
      MathUtil.drawConfirm(g, "确定返回主菜单？", "确定", "返回", 16764023, 0);
      return;
    }
    MathUtil.fillAlphaRect(g, 38, 52, 100, mainMenuItems.length * 20 + 6, 0x99000000);
    for (int i = 0; i < mainMenuItems.length; i++) {
      g.setColor(0xFFFFFF);
      if (mainMenuIndex == i) {
        g.setColor(0xFF0000);
      }
      g.drawString(mainMenuItems[i], 88, 60 + i * 20, 17);
    }
  }

  /**
   * Rebuilds bagIds from the player's hashtables, parsing keys to ints, and puts focus back on the
   * hero column. Ordinary items go to [0], equipment to [1] sorted by id with worn pieces moved in
   * front, and items of subtypes 4, 1 and 2 to [2], [3] and [4].
   */
  private static void buildBagLists() {
    int pos = 0;
    bagState = 0;
    bagIds = new int[5][];
    Enumeration keys0 = Game.player.items.keys();
    int[] tmp0 = new int[Game.player.items.size()];
    while (keys0.hasMoreElements()) {
      String key = (String)keys0.nextElement();
      Equipment eqp = (Equipment)Game.player.items.get(key);
      if (eqp.getSubType() != 0) continue;
      tmp0[pos++] = Integer.parseInt(key);
    }
    bagIds[0] = new int[pos];
    System.arraycopy(tmp0, 0, bagIds[0], 0, pos);

    pos = 0;
    Enumeration keys1 = Game.player.equipment.keys();
    int[] tmp = new int[Game.player.equipment.size()];
    while (keys1.hasMoreElements()) {
      String key = (String)keys1.nextElement();
      tmp[pos++] = Integer.parseInt(key);
    }
    bagIds[1] = new int[pos];
    System.arraycopy(tmp, 0, bagIds[1], 0, pos);

    // 装备按编号排序
    int[] arr = bagIds[1];
    // Bubble sort on getId with the keys swapped in step, so the keys end in id order.
    int[] arr2 = new int[arr.length];
    for (int i = 0; i < arr2.length; i++) {
      Equipment item = (Equipment) Game.player.equipment.get("" + arr[i]);
      arr2[i] = item.getId();
    }
    for (int i = 1; i < arr.length; i++) {
      for (int j = arr.length - 1; j >= i; j--) {
        if (arr2[j] < arr2[j - 1]) {
          int temp = arr2[j - 1];
          arr2[j - 1] = arr2[j];
          arr2[j] = temp;

          temp = arr[j - 1];
          arr[j - 1] = arr[j];
          arr[j] = temp;
        }
      }
    }

    // 已穿戴的装备移到最前面
    pos = 0;
    // Each non-empty worn slot in stats[22..26] is swapped to the next front position: sorted keys
    // 5, 9, 12 with 12 worn give 12, 9, 5, so the rest may leave id order.
    for (int i = 0; i < 5; i++) {
      if (Game.player.stats[i + 22] == -1) {
        continue;
      }
      for (int j = arr.length - 1; j >= pos; j--) {
        if (arr[j] == Game.player.stats[i + 22]) {
          int temp = arr[pos];
          arr[pos++] = arr[j];
          arr[j] = temp;
          break;
        }
      }
    }
    pos = 0;
    Enumeration keys2 = Game.player.items.keys();
    int[] tmp2 = new int[Game.player.items.size()];
    while (keys2.hasMoreElements()) {
      String key = (String)keys2.nextElement();
      Equipment eqp = (Equipment)Game.player.items.get(key);
      if (eqp.getSubType() != 4) continue;
      tmp2[pos++] = Integer.parseInt(key);
    }
    bagIds[2] = new int[pos];
    System.arraycopy(tmp2, 0, bagIds[2], 0, pos);

    pos = 0;
    Enumeration keys3 = Game.player.items.keys();
    int[] tmp3 = new int[Game.player.items.size()];
    while (keys3.hasMoreElements()) {
      String key = (String)keys3.nextElement();
      Equipment eqp = (Equipment)Game.player.items.get(key);
      if (eqp.getSubType() != 1) continue;
      tmp3[pos++] = Integer.parseInt(key);
    }
    bagIds[3] = new int[pos];
    System.arraycopy(tmp3, 0, bagIds[3], 0, pos);

    pos = 0;
    Enumeration keys4 = Game.player.items.keys();
    while (keys4.hasMoreElements()) {
      String key = (String)keys4.nextElement();
      Equipment eqp = (Equipment)Game.player.items.get(key);
      if (eqp.getSubType() != 2) continue;
      // tmp3 is reused as scratch; bagIds[3] already holds its own copy.
      tmp3[pos++] = Integer.parseInt(key);
    }
    bagIds[4] = new int[pos];

    System.arraycopy(tmp3, 0, bagIds[4], 0, pos);
  }

  private static void resetBagState() {
    bagState = 0;
    bagMode = 0;
    bagAction = (byte)0;
  }

  /**
   * Paints the equipment tab and, while drawing the grid, sets bagSelected to the entry under the
   * cursor, which update acts on next tick. Then it draws the worn-slot counters, the action popup
   * or comparison, and any buy prompt.
   */
  private static void drawEquipment(Graphics g) {
    int n5;
    int cell;
    drawFrame(g, 2);
    HudRenderer.drawNumberAt(g, Game.gold, 2, 32, true);
    short[] heroRect = UiLayout.getRect(2, 31);
    Game.player.getSprite().drawFrame(g, 0, heroPose[0], heroRect[0] + heroRect[2] / 2 - UiLayout.originX, heroRect[1] + heroRect[3] - UiLayout.originY, true, null);
    Game.player.getSprite().nextFrame((short)0, heroPose);

    if (bagState == 0) {
      short[] c = UiLayout.getRect(2, 34);
      // With the hero column focused, the list area is dimmed with the same translucent fill as
      // the pause menu (-1728053248 is 0x99000000).
      MathUtil.fillAlphaRect(g, c[0] - UiLayout.originX, c[1] - UiLayout.originY, c[2], c[3], -1728053248);
      bagSelected = null;
    } else {
      UiLayout.drawCached(g, 2, 12 + bagTab);
      if (bagCursor != -1) {
        UiLayout.drawCached(g, 2, 16 + bagCursor % 14);
      }
      if (bagTab != 1) {
        // The page count rounds up, as in the trade grid.
        bagPageCount = (bagIds[bagTab].length % 14 == 0 ? bagIds[bagTab].length / 14 : bagIds[bagTab].length / 14 + 1);
        if (bagPageCount > 1) {
          HudRenderer.drawScrollBar(g, 2, 30, bagPage, bagPageCount);
        }
        n5 = bagPage * 14;
        while (n5 < bagIds[bagTab].length && n5 < (bagPage + 1) * 14) {
          Equipment eqp = (Equipment) Game.player.items.get("" + bagIds[bagTab][n5]);
          cell = 16 + n5 % 14;
          HudRenderer.drawIcon(g, 2, cell, eqp.getQuality());
          HudRenderer.drawText(g, eqp.state[2] + "", 2, cell);
          if (bagCursor == n5) {
            bagSelected = eqp;
          }
          ++n5;
        }
      } else {
        bagPageCount = (bagIds[1].length + bagIds[4].length) % 14 == 0 ? (bagIds[1].length + bagIds[4].length) / 14 : (bagIds[1].length + bagIds[4].length) / 14 + 1;
        if (bagPageCount > 1) {
          HudRenderer.drawScrollBar(g, 2, 30, bagPage, bagPageCount);
        }
        n5 = bagPage * 14;
        while (n5 < bagIds[1].length && n5 < (bagPage + 1) * 14) {
          Equipment eqp = (Equipment)Game.player.equipment.get("" + bagIds[1][n5]);
          // state[7] non-zero adds icon 144 under the entry's own icon.
          if (eqp.state[7] != 0) {
            HudRenderer.drawIcon(g, 2, 16 + n5 % 14, 144);
          }
          HudRenderer.drawIcon(g, 2, 16 + n5 % 14, eqp.getQuality());
          if (eqp.state[6] == 1) {
            short[] cellRect = UiLayout.getRect(2, 16 + n5 % 14);
            g.drawImage(Game.equippedIcon, cellRect[0] + cellRect[2] - UiLayout.originX, cellRect[1] + cellRect[3] - UiLayout.originY, 40);
          }
          if (bagCursor == n5) {
            bagSelected = eqp;
          }
          ++n5;
        }
        for (int k = 0; k < bagIds[4].length; ++k) {
          // Subtype 2 items continue the numbering after equipment: with 10 pieces, the first item
          // is cell 10.
          if (bagIds[1].length + k < bagPage * 14 || bagIds[1].length + k >= (bagPage + 1) * 14) continue;
          Equipment eqp = (Equipment) Game.player.items.get("" + bagIds[4][k]);
          HudRenderer.drawIcon(g, 2, 16 + (bagIds[1].length + k) % 14, eqp.getQuality());
          if (bagCursor != bagIds[1].length + k) continue;
          bagSelected = eqp;
        }
      }
      HudRenderer.drawCounter(g, 2, 6, Game.player.stats[22]);
      HudRenderer.drawCounter(g, 2, 7, Game.player.stats[23]);
      HudRenderer.drawCounter(g, 2, 8, Game.player.stats[24]);
      HudRenderer.drawCounter(g, 2, 9, Game.player.stats[25]);
      HudRenderer.drawCounter(g, 2, 10, Game.player.stats[26]);
      if (bagMode == 2) {
        switch (bagAction) {
          case 0: {
            if (bagSelected.getType() == 1 && bagSelected.getSubType() == 2) {
              drawFrame(g, 25);
              break;
            }
            drawFrame(g, bagTab == 0 ? 9 : 8);
            break;
          }

          case 1: {
            drawFrame(g, 24);
            HudRenderer.drawIcon(g, 24, 2, bagSelected.getQuality());
            UiLayout.drawScrollingText(g, bagSelected.getName(), 24, 3, 17, 0xF2FB, -1, 0);
            UiLayout.drawScrollingText(g, bagSelected.getSummary(), 24, 4, 17, 0xF2FB, -1, 0);
            UiLayout.drawScrollingText(g, bagSelected.getGemTypeName(), 24, 5, 17, 0xF2FB, -1, 0);
            break;
          }

          case 2: {
            drawFrame(g, 16);
            HudRenderer.drawIcon(g, 16, 2, bagSelected.getQuality());
            int nameColor = 62203;
            if (bagSelected.getType() == 0 && bagSelected.state[7] != 0) {
              nameColor = 16764536;
            }
            String string = bagSelected.getName();
            if (bagSelected.getType() != 1) {
              string += "(";
              string = string + bagSelected.state[4];
              string += "级)";
            }
            HudRenderer.drawScrollText(g, string, 16, 3, nameColor, -1);
            if (bagSelected.getType() == 1) {
              UiLayout.drawScrollingText(g, bagSelected.getInfo(true), 16, 4, 20, nameColor, -1, 0);
              break;
            }
            UiLayout.drawScrollingText(g, bagSelected.getInfo(true), 16, 4, 20, nameColor, -1, 0);
            break;
          }
          case 3: {
            // The chest's tip text is the set id; until the bar is full, each frame adds a pixel
            // and re-rolls craftResult from that set.
            int craftingType = Integer.parseInt(bagSelected.getTip());
            if (craftProgress < Game.progressBar.getWidth()) {
              ++craftProgress;
              Equipment[] items = Equipment.createSet((byte)craftingType);
              craftResult = items[MathUtil.random(items.length)];
            }
            drawFrame(g, 26);
            UiLayout.drawScrollingText(g, craftProgress < Game.progressBar.getWidth() ? "正在开启" + bagSelected.getName() : "你已获得", 26, 2, 0, 0xF2FB, -1, 0);
            HudRenderer.drawIcon(g, 26, 3, craftResult.getQuality());
            short[] barRect = UiLayout.getRect(26, 4);
            g.drawRegion(Game.progressBar, 0, 0, craftProgress, Game.progressBar.getHeight(), 0, barRect[0] - UiLayout.originX, barRect[1] - UiLayout.originY, 0);
            UiLayout.drawScrollingText(g, craftResult.getName(), 26, 5, 17, 0xF2FB, -1, 0);
            break;
          }

          case 4: {
            drawFrame(g, 23);
            UiLayout.drawScrollingText(g, "是否确认丢弃该物品?", 23, 4, 17, 0xF2FB, -1, 0);
            break;
          }
        }
      } else if (bagMode == 3) {
        drawFrame(g, 22);
        UiLayout.drawCached(g, 2, 6 + actionSlot);

        boolean skipCompare = false;
        // The stat comparison is dropped outside tab 1, with no or an out-of-range cursor, no
        // selection, or a selection whose state[0] is not 0; worn pieces also skip it.
        if (bagTab != 1 || bagCursor == -1 || bagCursor >= Game.player.equipment.size() || bagSelected == null || bagSelected.state[0] != 0) {
          skipCompare = true;
        }
        boolean isWorn = bagSelected != null && bagSelected.state[6] == 1;
        HudRenderer.drawStatDiff(g, bagSelected, 22, 8, skipCompare | isWorn, 22 + actionSlot);
      }
    }
    if (needUpgrade || needChest) {
      drawFrame(g, 23);
      if (needUpgrade) {
        UiLayout.drawScrollingText(g, "您当前等级不够，是否购买等级。", 23, 4, 20, 0xF2FB, -1, 0);
        return;
      }
      if (needChest) {
        UiLayout.drawScrollingText(g, "您的宝箱之石不足，是否购买宝箱之石。", 23, 4, 20, 0xF2FB, -1, 0);
      }
    }
  }

  /**
   * Paints the skill tab by skillViewState: the overview with skill points, the page picker with
   * help text, or the active or passive grid with the hero animation, level numbers, lock icons,
   * the level-up animation and the command popup.
   */
  private static void drawSkillTree(Graphics g) {
    switch (skillViewState) {
      case 0: {
        drawFrame(g, 3);
        HudRenderer.drawNumberAt(g, Game.player.stats[11], 3, 8, true);
        return;
      }
      case 1: {
        drawFrame(g, 3);
        UiLayout.drawCached(g, 3, 6 + skillPage);
        HudRenderer.drawNumberAt(g, Game.player.stats[11], 3, 8, true);
        UiLayout.drawScrollingText(g, skillHelpTexts[skillPage], 3, 9, 20, 0xF2FB, -1, 0);
        return;
      }

      case 2:
      case 3: {
        if (skillViewState == 2) {
          drawFrame(g, 4);
        } else {
          drawFrame(g, 5);
        }

        short[] coords = UiLayout.getRect(4, 11);
        int spriteIndex;
        Sprite sprite;
        Graphics gg;

        if (Game.currentRole - 1 >= UiConstants.heroInfo.length) {
          sprite = Game.player.getSprite();
          gg = g;
          spriteIndex = 0;
        } else {
          sprite = Game.player.getSprite();
          gg = g;
          // Active slots 0..3 play hero animations 12..15; passive slots play 0.
          spriteIndex = skillSlot < 4 ? 12 + skillSlot : 0;
        }
        sprite.drawAnimation(gg, spriteIndex, skillTreePose, coords[0] + coords[2] / 2 - UiLayout.originX, coords[1] + coords[3] - UiLayout.originY, false);

        int i;
        if (skillViewState == 2) {
          UiLayout.drawCached(g, 4, 6 + skillSlot);
          for (i = 0; i < 4; ++i) {
            HudRenderer.drawIcon(g, 4, i + 6, Game.player.skills[i].getDisplayLevel());
            if (!Game.player.skills[i].isEnabled()) {
              coords = UiLayout.getRect(4, i + 6);
              g.drawImage(Game.lockIcon, coords[0] - UiLayout.originX, coords[1] - UiLayout.originY, 0);
              continue;
            }
            coords = UiLayout.getRect(4, i + 6);
            // The level number shifts left 7 pixels per tens digit so two digits stay centred:
            // level 15 shifts 7.
            HudRenderer.drawNumber(g, Game.player.skills[i].getLevel(), coords[0] + coords[2] / 2 + 2 - Game.player.skills[i].getLevel() / 10 * 7 - UiLayout.originX, coords[1] + coords[3] / 2 - UiLayout.originY);
          }

        } else {
          UiLayout.drawCached(g, 5, 7 + skillSlot - 4);
          for (i = 4; i < Game.player.skills.length; ++i) {
            byte row = (byte)(i - 4);
            coords = UiLayout.getRect(5, row + 7);
            HudRenderer.drawIcon(g, 5, row + 7, Game.player.skills[i].getDisplayLevel());
            if (Game.player.skills[i].milestoneReached) {
              // 升阶动画播两段，播完后提示
              int animId = 106;
              if (levelUpShown) {
                animId = 107;
              }
              // Animation 106 plays while levelUpPending, then 107 while levelUpShown; the end of
              // the second clears the milestone and announces the new tier.
              Game.sprites[Game.uiAnimIndex].drawAnimation(g, animId, levelUpAnim, coords[0] + coords[2] / 2 - UiLayout.originX, coords[1] + coords[3] / 2 - UiLayout.originY, false);
              if (Sprite.isDone(levelUpAnim)) {
                if (levelUpPending) {
                  levelUpPending = false;
                  levelUpShown = true;
                } else if (levelUpShown) {
                  levelUpShown = false;
                  Game.player.skills[i].milestoneReached = false;
                  Game.showMessage(new StringBuffer().append("恭喜，").append(Game.player.skills[i].getName()).append(" 已升到").append(Skill.getTier(Game.player.skills[i].level) + 1).append("阶").toString());
                }
              }
            }
            if (!Game.player.skills[i].isEnabled()) {
              g.drawImage(Game.lockIcon, coords[0] - UiLayout.originX + 4, coords[1] - UiLayout.originY + 7, 0);
              continue;
            }
            // Passive icons show Skill.getSubLevel of the level, not the raw level.
            HudRenderer.drawNumber(g, Skill.getSubLevel(Game.player.skills[i].level), coords[0] + coords[2] / 2 + 2 - UiLayout.originX, coords[1] + coords[3] / 2 - UiLayout.originY);
          }
        }

        UiLayout.drawScrollingText(g, Game.player.skills[skillSlot].describe(skillSlot), 4, 12, 20, 0xF2FB, -1, 0);
        HudRenderer.drawNumberAt(g, Game.player.stats[11], 4, 13, true);
        switch (skillCommand) {
          case 0: {
            if (skillAction == -1) {
              drawFrame(g, 10);
              UiLayout.drawCached(g, 10, 2 + skillAction);
            } else if (skillAction == 0) {
              drawFrame(g, 16);
              HudRenderer.drawIcon(g, 16, 2, Game.player.skills[skillSlot].getDisplayLevel());
              UiLayout.drawScrollingText(g, Game.player.skills[skillSlot].getLevelText(), 16, 3, 17, 0xF2FB, -1, 0);
              UiLayout.drawScrollingText(g, Game.player.skills[skillSlot].describe(skillSlot), 16, 4, 20, 0xF2FB, -1, 0);
            }
            switch (skillDialog) {
              case 0: {
                return;
              }
              case 1: {
                drawFrame(g, 21);
                HudRenderer.drawIcon(g, 21, 3, Game.player.skills[skillSlot].getDisplayLevel());
                UiLayout.drawScrollingText(g, Game.player.skills[skillSlot].getLevelText(), 21, 4, 17, 0xF2FB, -1, 0);
                UiLayout.drawScrollingText(g, Game.player.skills[skillSlot].describe(skillSlot), 21, 5, 20, 0xF2FB, -1, 0);
                return;
              }
              case 3: {
                drawFrame(g, 23);
                UiLayout.drawScrollingText(g, "是否重置该技能等级 &重置以后将恢复到一级。", 23, 4, 17, 0xF2FB, -1, 0);
                return;
              }
              case 4: {
                drawFrame(g, 23);
                UiLayout.drawScrollingText(g, "你还没有购买技能洗点的道具，是否购买？", 23, 4, 17, 0xF2FB, -1, 0);
                return;
              }
            }
            return;
          }
        }
        return;
      }
    }
  }

  /**
   * Input for the system menu: state 0 with tab focus, state 1 with the list, where menuSub sends
   * keys to the open sub-dialog.
   */
  private static void updateMenu() {
    switch (menuState) {
      case 0: {
        if (KeyInput.isPressed(327680) || KeyInput.isPressed(2)) {
          menuState = 1;
          menuSub = (byte)0;
          menuCursor = (byte)0;
          return;
        }
        if (KeyInput.isPressed(131072)) {
          Game.setState(Game.previousState);
          return;
        }
        if (KeyInput.isPressed(4) || KeyInput.isPressed(32)) {
          setFrame(24);
          return;
        }
        if (!KeyInput.isPressed(8) && !KeyInput.isPressed(128)) break;
        setFrame(1);
        return;
      }
      case 1: {
        if (menuCursor == -1) {
          if (KeyInput.isPressed(4)) {
            setFrame(24);
            return;
          }
          if (KeyInput.isPressed(8)) {
            setFrame(1);
            return;
          }
        }
        switch (menuSub) {
          case 0: {
            if (KeyInput.isPressed(32)) {
              setFrame(24);
              return;
            }
            if (KeyInput.isPressed(128)) {
              setFrame(1);
              return;
            }
            if (KeyInput.isPressed(1)) {
              // Up skips negative slots, and passing row 0 returns focus to the tab; from 7, rows
              // 6 and 5 are negative, so the cursor lands on 4.
              if (--menuCursor < 0) {
                menuCursor = 0;
                menuState = 0;
              }
              while (menuCursor >= 0 && menuSlots[menuCursor] < 0) {
                if (--menuCursor == -1) {
                  menuState = 0;
                }
              }
              break;
            }
            if (KeyInput.isPressed(2)) {
              // Down stops at the last row and skips negative rows: from 4 it reaches 7.
              menuCursor = menuCursor < menuSlots.length - 1 ? ++menuCursor : menuCursor;
              while (menuSlots[menuCursor] < 0) {
                menuCursor = menuCursor < menuSlots.length - 1 ? ++menuCursor : menuCursor;
              }
              break;
            }
            if (KeyInput.isPressed(8)) {
              // Right and left only move within the pairs 3 and 4, 5 and 6.
              if (menuCursor != 3 && menuCursor != 5) break;
              ++menuCursor;
              return;
            }
            if (KeyInput.isPressed(4)) {
              if (menuCursor != 4 && menuCursor != 6) break;
              --menuCursor;
              return;
            }
            if (KeyInput.isPressed(327680)) {
              KeyInput.reset();
              switch (menuCursor) {
                case 0: { // 最高纪录
                  menuSub = 6;
                  StringBuffer buffer = new StringBuffer();
                  buffer.append("最高连击：").append(PlayerHero.bestStreak).append("&最高伤害:").append(PlayerHero.globalCombo).append("&当前积分:").append(Game.player.score).append("&游戏时间：").append(MathUtil.timePart((byte)2, Game.player.playTime[0])).append("时").append(MathUtil.timePart((byte)1, Game.player.playTime[0])).append("分").append(MathUtil.timePart((byte)0, Game.player.playTime[0])).append("秒").append("&总游戏时间：").append(MathUtil.timePart((byte)2, SaveManager.playTimes[SaveManager.currentSlot - 1])).append("时").append(MathUtil.timePart((byte)1, SaveManager.playTimes[SaveManager.currentSlot - 1])).append("分").append(MathUtil.timePart((byte)0, SaveManager.playTimes[SaveManager.currentSlot - 1])).append("秒");
                  detailText = buffer.toString();
                  break;
                }
                case 1: {
                  // Score upload is refused on stage code 00 and with a zero score; otherwise it
                  // is sent and the calling thread sleeps 2 seconds.
                  if (Game.stageCodes[Game.stageIndex].equals("00")) {
                    Game.showMessage(lastMessage = "试玩关无法上传");
                    break;
                  }
                  if (Game.player.score == 0) {
                    Game.showMessage(lastMessage = "0分无法上传");
                    break;
                  }
                  MainScreen.sendStats(Game.player.score, "", 0, 0, "", "");
                  Game.uploading = true;
                  try {
                    Thread.sleep(2000L);
                  } catch (InterruptedException e) {
                  }
                  break;
                }
                case 2: { // 任务
                  menuSub = 5;
                  detailText = null;
                  listRow = 0;
                  listScroll = 0;
                  break;
                }
                case 3:
                case 4: {
                  // Rows 3 and 4 share the combo dialog; the row decides whether confirm turns
                  // combos on or off.
                  menuSub = 3;
                  break;
                }
                case 7: {
                  menuSub = 4;
                  return;
                }
                default: {
                  return;
                }
              }
              break;
            }
            if (KeyInput.isPressed(131072)) {
              menuState = 0;
              menuCursor = (byte)-1;
              return;
            }
            break;
          }

          case 1: {
            if (KeyInput.isPressed(327680)) {
              KeyInput.reset();
              return;
            }
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              menuSub = 0;
              return;
            }
            break;
          }

          case 2: {
            if (KeyInput.isPressed(327680)) {
              KeyInput.reset();
              // Row 5 turns pet auto-attack on; row 6 turns it off and sets the pet to state 1.
              if (menuCursor == 5) {
                Minion.autoAttack = true;
                menuSub = 0;
                return;
              }
              if (menuCursor == 6) {
                Minion.autoAttack = false;
                if (Game.player.pet != null) {
                  Game.player.pet.setState((short)1);
                }
                menuSub = 0;
                return;
              }
              break;
            }
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              menuSub = 0;
              return;
            }
            break;
          }

          case 3: {
            if (KeyInput.isPressed(327680)) {
              KeyInput.reset();
              if (menuCursor == 3) {
                Game.comboEnabled = true;
                menuSub = 0;
                return;
              }
              if (menuCursor == 4) {
                Game.comboEnabled = false;
                menuSub = 0;
                return;
              }
              break;
            }
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              menuSub = 0;
              return;
            }
            break;
          }

          case 4: {
            // Return to main menu: clears the code prompt, cooldowns and battle state, then ends
            // and resets the session.
            if (KeyInput.isPressed(327680)) {
              KeyInput.reset();
              CodeScreen.promptShown = false;
              PlayerHero.clearCooldowns();
              BattleState.reset();
              Game.endSession();
              Game.resetSession();
              Game.setState((byte)2);
              return;
            }
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              menuSub = 0;
            }
            break;
          }
          case 5: { // 任务列表
            if (KeyInput.isPressed(131072)) {
              KeyInput.reset();
              menuSub = 0;
              detailText = null;
              listRow = 0;
              listScroll = 0;
            }
            if (KeyInput.isPressed(1)) {
              if (listRow > 0) {
                --listRow;
                break;
              }
              if (--listScroll < 0) {
                listScroll = 0;
                break;
              }
            } else if (KeyInput.isPressed(2)) {
              // Tasks scroll like achievements with 22 entries in a 3-row window, so listScroll
              // stops at 19.
              if (listRow >= visibleCount - 1) {
                if (++listScroll + visibleCount > 22) {
                  listScroll = 22 - visibleCount;
                  break;
                }
              } else {
                ++listRow;
              }
            }
            return;
          }
          case 6: { // 信息提示
            if (KeyInput.isPressed(131072) || KeyInput.isPressed(327680)) {
              menuSub = 0;
              detailText = null;
            }
            return;
          }
        }
        break;
      }
    }
  }

  /**
   * Runs the current frame's leave step without switching frames, then clears the list position
   * and the stage arrows.
   */
  public static void reloadFrame() {
    leaveFrame(currentFrame);
    listRow = 0;
    listScroll = 0;
    arrowImages[0] = null;
    arrowImages[1] = null;
  }

  private static void clearList() {
    itemList = null;
    listRow = 0;
    listScroll = 0;
  }

  /**
   * Paints eight exchange rows from listScroll, each material with x10 and its gold, records the
   * highlighted material's code in selectedItemId for update, and shows how many the player owns
   * and the current gold.
   */
  private static void drawShopGrid(Graphics g) {
    drawFrame(g, 27);
    UiLayout.drawCached(g, 27, 13 + listRow);
    StringBuffer sb;
    sb = new StringBuffer();
    for (int i = 0; i <= 7; i++) {
      short[] xy;
      sb.delete(0, sb.length());
      sb.append(itemList[i + listScroll].getName());
      sb.append("x10");
      HudRenderer.drawIcon(g, 27, i + 23, itemList[i + listScroll].getQuality());
      xy = UiLayout.getRect(27, i + 31);
      TextRenderer.drawText(g, sb.toString(), xy[0] + (xy[2] >> 1) - UiLayout.originX, xy[1] + xy[3] - UiLayout.originY, 17 | 16, 0xFFFFFF);

      sb.delete(0, sb.length());
      sb.append(exchangeGold[i + listScroll]);
      xy = UiLayout.getRect(27, i + 39);
      TextRenderer.drawText(g, sb.toString(), xy[0] + (xy[2] >> 1) - UiLayout.originX, xy[1] + xy[3] - UiLayout.originY, 17 | 16, 0xFFFFFF);
    }
    sb.delete(0, sb.length());
    // Row listRow + listScroll is the entry confirm exchanges.
    selectedItemId = itemList[listRow + listScroll].getCode();
    sb.append(selectedItemId);
    Equipment e = (Equipment) Game.player.items.get(sb.toString());
    short count = 0;
    if (e != null) {
      count = e.state[2];
    }
    short[] xy = UiLayout.getRect(27, 21);
    sb.delete(0, sb.length());
    sb.append(count);
    TextRenderer.drawText(g, sb.toString(), xy[0] + (xy[2] >> 1) - UiLayout.originX, xy[1] + xy[3] - UiLayout.originY, 17 | 16, 0xFFFFFF);
    xy = UiLayout.getRect(27, 22);
    sb.delete(0, sb.length());
    sb.append(Game.gold);
    TextRenderer.drawText(g, sb.toString(), xy[0] + (xy[2] >> 1) - UiLayout.originX, xy[1] + xy[3] - UiLayout.originY, 17 | 16, 0xFFFFFF);
  }

  /**
   * Paints three achievement rows from listScroll with their status text, then the title and
   * reward of the highlighted one; detailText serves as scratch and ends holding the reward text.
   */
  private static void drawAchievementList(Graphics g) {
    drawFrame(g, 6);
    HudRenderer.drawScrollBar(g, 6, 4, listScroll, 19);
    HudRenderer.drawNumberAt(g, Game.gold, 2, 32, true);

    UiLayout.drawCached(g, 6, 10 + listRow);
    for (int row = 0; row < 3; row++) {
      int k = listScroll + row;
      detailText = AchievementData.getStatusText((byte) k, false);
      short[] coords = UiLayout.getRect(6, 10 + row);
      TextPanel.drawWrappedTextFit(g, detailText, -1, coords[0] - UiLayout.originX, coords[1] - UiLayout.originY, coords[2] + 25, coords[3], 20, 62203, -1);
    }

    detailText = null;
    detailText = AchievementData.getTitle((byte) (listRow + listScroll));
    UiLayout.drawScrollingText(g, detailText, 6, 13, 20, 0xF2FB, -1, 0);
    detailText = null;
    detailText = AchievementData.getRewardText((byte) (listRow + listScroll));
    UiLayout.drawScrollingText(g, detailText, 6, 14, 20, 0xF2FB, -1, 0);
  }

  /**
   * Same layout as the achievement list, fed from Achievements instead of AchievementData.
   */
  private static void drawTaskList(Graphics g) {
    drawFrame(g, 6);
    HudRenderer.drawScrollBar(g, 6, 4, listScroll, 19);
    HudRenderer.drawNumberAt(g, Game.gold, 2, 32, true);

    UiLayout.drawCached(g, 6, 10 + listRow);
    for (int row = 0; row < 3; row++) {
      int k = listScroll + row;
      detailText = Achievements.getTitleWithStatus((byte) k);
      short[] coords = UiLayout.getRect(6, 10 + row);
      TextPanel.drawWrappedTextFit(g, detailText, -1, coords[0] - UiLayout.originX, coords[1] - UiLayout.originY, coords[2] + 30, coords[3], 20, 62203, -1);
    }

    detailText = null;
    detailText = Achievements.getDescription((byte) (listRow + listScroll));
    UiLayout.drawScrollingText(g, detailText, 6, 13, 20, 0xF2FB, -1, 0);
    detailText = null;
    detailText = Achievements.getReward((byte) (listRow + listScroll));
    UiLayout.drawScrollingText(g, detailText, 6, 14, 20, 0xF2FB, -1, 0);
  }

  // 任务完成：排队，在战斗中依次弹出（Achievements 的编号）
  public static void queuePopup(byte index) {
    // Ignored when the index is already queued or on screen; when all five slots are full the
    // index is dropped.
    for (int i = 0; i < popupQueue.length; ++i) {
      if (popupQueue[i] == index || popupIndex == index) {
        return;
      }
    }
    for (int i = 0; i < popupQueue.length; ++i) {
      if (popupQueue[i] < 0) {
        popupQueue[i] = (byte)index;
        return;
      }
    }
  }

  // 获得称号：立即弹出（AchievementData 的编号）
  public static void showTitle(int index) {
    activePopup = (byte)index;
    popupFirstFrame = true;
  }

  /**
   * Drops every popup, shown or queued.
   */
  public static void clearPopups() {
    activePopup = -1;
    popupIndex = -1;
    for (int i = 0; i < popupQueue.length; ++i) {
      popupQueue[i] = -1;
    }
  }

  /**
   * True while a title popup is shown; key 262144 dismisses it and returns false. drawPopup calls
   * it every frame.
   */
  public static boolean hasActivePopup() {
    if (activePopup != -1) {
      if (KeyInput.isPressed(262144)) {
        KeyInput.reset();
        activePopup = -1;
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * The first frame is drawn 100 pixels higher with a screen shake; later frames draw in place
   * with the status and title text.
   */
  public static void drawPopup(Graphics g) {
    if (activePopup != -1) {
      if (popupFirstFrame) {
        drawFrameAt(g, 31, 0, -100);
        popupFirstFrame = false;
        Game.shake(5, 400);
      } else {
        drawFrame(g, 31);
        UiLayout.drawScrollingText(g, AchievementData.getStatusText(activePopup, true), 31, 2, 17, 0xF2FB, -1, 0);
        UiLayout.drawScrollingText(g, "获得奖励:&" + AchievementData.getTitle(activePopup), 31, 3, 20, 0xF2FB, -1, 0);
      }
      hasActivePopup();
    }
  }

  public static void drawPopupQueue(Graphics g) {
    // A queued popup starts only when none is showing, Game.state is 4 and no code prompt is up;
    // it takes the lowest-index filled slot and plays effect 4.
    if (popupIndex < 0 && Game.state == 4 && !CodeScreen.promptShown) {
      for (int i = 0; i < popupQueue.length; ++i) {
        if (popupQueue[i] < 0) {
          continue;
        }
        popupIndex = popupQueue[i];
        popupFirstFrame = true;
        EffectManager.play((byte)4, Game.uiAnimIndex, (short)76, 88, 104, null, (byte)1);
        popupQueue[i] = -1;
        break;
      }
    }
    if (popupIndex < 0) {
      return;
    }
    // Nothing is drawn while effect 4 is on a frame other than 0.
    if (EffectManager.effects[4] != null && EffectManager.effects[4].frame != 0) {
      return;
    }
    if (popupFirstFrame) {
      drawFrameAt(g, 31, 0, -100);
      popupFirstFrame = false;
      Game.shake(5, 400);
      return;
    }
    drawFrame(g, 31);
    UiLayout.drawScrollingText(g, Achievements.getTitleWithStatus(popupIndex), 31, 2, 17, 0xF2FB, -1, 0);
    UiLayout.drawScrollingText(g, "获得奖励:&" + Achievements.getReward(popupIndex), 31, 3, 20, 0xF2FB, -1, 0);
  }

  /**
   * True while a task popup is up and effect 4 has finished; confirm dismisses the popup, but not
   * on its first frame.
   */
  public static boolean tickPopup() {
    if (popupIndex < 0) {
      return false;
    }
    if (EffectManager.effects[4] != null && !EffectManager.effects[4].isFinished()) {
      return false;
    }
    if (KeyInput.isPressed(327680) && !popupFirstFrame) {
      KeyInput.reset();
      popupIndex = -1;
      popupFirstFrame = false;
    }
    return true;
  }

  // 死亡惩罚：扣除一成金钱和经验后存档并返回主菜单
  private static void applyDeathPenalty() {
    if (KeyInput.isPressed(327680)) {
      KeyInput.reset();
      if (Game.gold > 0) {
        // Ten percent losses, rounded toward zero: 1234 gold loses 123.
        Game.player.addMoney(-Game.gold * 10 / 100);
      }
      if (Game.player.exp > 0) {
        Game.player.addExp(-Game.player.exp * 10 / 100);
      }
      // stats[2] and stats[4] are refilled from stats[3] and stats[5].
      Game.player.stats[2] = Game.player.stats[3];
      Game.player.stats[4] = Game.player.stats[5];
      Game.player.clearFlag(8192);
      Game.player.setState((short)0);
      // The per-slot store is saved under Game.currentRole and the others under the current slot,
      // before the session ends.
      SaveManager.save(SaveManager.eachStoreName, Game.currentRole);
      SaveManager.save("RMS_SJL_ROL_NSG", SaveManager.currentSlot);
      SaveManager.save("RMS_SJL_SEN_NSG", SaveManager.currentSlot);
      SaveManager.save("RMS_SJL_PUB_NSG", SaveManager.currentSlot);
      CodeScreen.promptShown = false;
      PlayerHero.clearCooldowns();
      BattleState.reset();
      Game.endSession();
      Game.resetSession();
      Game.setState((byte)2);
      GameMenu.reloadPending = true;
    }
  }

  private static void updateGacha() {
    // The reward is granted only when draw has filled the bar and confirm is pressed; type 0 goes
    // to equipment and the rest to items.
    if (gachaProgress == Game.progressBar.getWidth() && KeyInput.isPressed(327680)) {
      KeyInput.reset();
      gachaProgress = 0;
      if (gachaReward.getType() == 0) {
        Game.player.addEquipment(gachaReward, false);
      } else {
        Game.player.addItem(gachaReward, false);
      }
      Game.setState(Game.previousState);
    }
  }

  public static void drawGradientBackground(Graphics g) {
    // Rows 20..187 are interpolated per channel as top + (bottom - top) * k / 208: a channel going
    // from 0 to 208 is 104 at row 104.
    for (int k = 20; k < 188; k++) {
      g.setColor(
          ((gradientTop >> 16 & 0xff) + (((gradientBottom >> 16 & 0xff) - (gradientTop >> 16 & 0xff))
              * k) / 208) << 16
              | ((((gradientTop >> 8 & 0xff) + (((gradientBottom >> 8 & 0xff) - (gradientTop >> 8 & 0xff))
                  * k) / 208) << 8))
              | ((gradientTop & 0xff)
                  + ((((gradientBottom & 0xff) - (gradientTop & 0xff)) * k) / 208)));
      g.drawLine(0, k, 176, k);
    }
    if (logoLeft == null)
      logoLeft = MathUtil.loadImage("xlogo1");
    if (logoRight == null)
      logoRight = MathUtil.loadImage("xlogo2");
    // Logo sizes are measured once; the strip repeats 176 / width + 1 times, so a 40-pixel tile is
    // drawn 5 times, 200 pixels, covering 176.
    if (logoRight != null && logoLeft != null) {
      if (logoWidth < 0) {
        logoWidth = (byte) logoRight.getWidth();
        logoHeight = (byte) logoRight.getHeight();
        logoRepeat = (byte) (176 / logoWidth + 1);
      }
      // Black lines mark the inner edges of the top and bottom strips; the bottom strip is
      // anchored 36, BOTTOM|LEFT, at y 208.
      g.setColor(0x0);
      g.drawLine(0, logoHeight, 176, logoHeight);
      g.drawLine(0, 208 - logoHeight - 1, 176, 208 - logoHeight - 1);
      for (int j = 0; j < logoRepeat; j++) {
        g.drawImage(logoRight, j * logoWidth, 0, 20);
        g.drawImage(logoRight, j * logoWidth, 208, 36);
      }
      g.drawImage(logoLeft, 0, 0, 20);
    }
  }
}
