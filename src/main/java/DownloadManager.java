/*
 * Records in-game purchases. purchase asks SmsBilling.pay about a product code, and only on
 * success does it mark the item bought, add its price to totalSpent, apply the item's effect and
 * save. write and read move the flags and the total through a data stream in the same order, so
 * the two must change together.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import billing.SmsBilling;

/**
 * 游戏内购买: 每件商品经计费服务 (billing.SmsBilling) 确认已付费后才生效。
 * 商品: 0 宠物辅助(当前武将), 1 开启仓库, 2 开启素材兑换, 3 宝箱之石, 4 购买等级,
 * 5 突破等级上限, 6 激活正版游戏, 7 原地复活, 8 技能洗点。
 */
public final class DownloadManager {
  /**
   * One code per product id, indexed the same way as spendBase and purchased.
   */
  public static final String[] productCodes = {"SJL001", "SJL002", "SJL003", "SJL004", "SJL005", "SJL006", "SJL007", "SJL008", "SJL009"};
  /** 每件商品的价格(元), 累加到 totalSpent */
  public static final int[] spendBase = {2, 2, 2, 2, 2, 2, 4, 1, 2};
  /**
   * Index 0 is never set by purchase, because the pet help is recorded per hero in rolePurchased
   * instead.
   */
  public static boolean[] purchased = new boolean[productCodes.length];
  /** [武将-1][0] 该武将的宠物辅助已购买 */
  public static boolean[][] rolePurchased = new boolean[5][1];
  /**
   * Sum of spendBase over successful purchases, saved with the flags.
   */
  public static int totalSpent;

  /** 购买商品: 只有计费服务回答已付费才记录并给予商品; 未付费则显示其消息, 不作任何改变。 */
  public static boolean purchase(byte id, String code) {
    if (!SmsBilling.pay(code)) {
      Game.showMessage(SmsBilling.getMessage());
      return false;
    }
    // For example, while hero 3 is played, id 0 sets rolePurchased[2][0].
    if (id == 0) {
      rolePurchased[Game.currentRole - 1][0] = true;
    } else {
      purchased[id] = true;
    }
    totalSpent += spendBase[id];
    // Only ids 3, 4, 6 and 7 act at once; the others just leave their flag set for later checks.
    switch (id) {
      case 3:
        Game.player.addItems(Equipment.create((short)1, (short)34), 5, false);
        break;
      case 4:
        Game.player.addLevels(10);
        break;
      case 6:
        Game.slotActivated[SaveManager.currentSlot - 1] = true;
        Achievements.checkProgress((byte)7, 0);
        break;
      case 7:
        Game.player.revive();
        Game.setState((byte)4);
        break;
    }
    SaveManager.save("RMS_SJL_CFG_NSG", 1);
    Game.saveAll();
    Game.showMessage("购买成功！");
    return true;
  }

  /**
   * The stream holds nine booleans, then five, then one int.
   */
  public static void write(DataOutputStream out) throws IOException {
    for (int i = 0; i < purchased.length; i++) {
      out.writeBoolean(purchased[i]);
    }
    for (int i = 0; i < rolePurchased.length; i++) {
      out.writeBoolean(rolePurchased[i][0]);
    }
    out.writeInt(totalSpent);
  }

  public static void read(DataInputStream in) throws IOException {
    for (int i = 0; i < purchased.length; i++) {
      purchased[i] = in.readBoolean();
    }
    for (int i = 0; i < rolePurchased.length; i++) {
      rolePurchased[i][0] = in.readBoolean();
    }
    totalSpent = in.readInt();
  }
}
