/**
 * 奖励选择（DialogState 框架 13）的显示标记：打开时为 true，离开框架 13 时清除。
 */
public final class RewardView {
  /**
   * Static, so there is one flag for the whole program; it starts false.
   */
  public static boolean shown = false;
}
