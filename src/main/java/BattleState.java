/**
 * 一场战斗中界面一侧的临时状态；返回主菜单（系统菜单、死亡惩罚）时清空。
 */
public final class BattleState {
  /**
   * Clears the dialog popups and flags, the reward view, the menu's opponent flag, the HUD and the
   * held keys together.
   */
  public static void reset() {
    DialogState.clearPopups();
    DialogState.levelUpPending = false;
    DialogState.showNotice = false;
    DialogState.buyCooldown = 0;
    RewardView.shown = false;
    GameMenu.opponentWeaker = false;
    HudRenderer.reset();
    KeyInput.reset();
  }
}
