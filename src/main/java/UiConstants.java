/*
 * Holds the fonts, the level and hero text tables, and sprite id lists. Class initialisation
 * derives lineHeight, wideCharWidth and baseline from the small bold font.
 */
import javax.microedition.lcdui.Font;

public final class UiConstants {
  public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL),
                          mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), 
                          largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  /**
   * Eight rows of level names: seven rows of five names and a last row of four, each name starting
   * with a two-character code.
   */
  public static final String[][] levelNames = { { "11群雄起义", "12兵指长安", "13大破汜水", "14进兵虎牢", "15鏖战吕布" }, 
                                    { "21官渡拉锯", "22火袭乌巢", "23缢杀吕布", "24官渡决战", "25仓亭之战" }, 
                                    { "31千里单骑", "32兵发新野", "33孙刘联盟", "34火烧赤壁", "35兵败华容" },
                                    { "41水淹襄樊", "42兵发宛城", "43白衣渡江", "44生死麦城", "45樊城之战" },
                                    { "01挑战南蛮熊", "01挑战盾牌兵" ,"01挑战弓箭手","01挑战南蛮兵","01挑战长枪兵"}, 
                                    { "01挑战弓弩手", "01挑战刺客", "01深入南蛮", "01万箭齐发","01万夫不当"},
				    { "01莫能为敌", "01卧龙孔明", "01冢虎仲达", "01人中吕布", "01一世枭雄"},
				    { "00试玩关卡", "0A心魔关卡", "ST游戏排行榜", "QQPK专区" } 
  };
  /**
   * Each hero has a name and an unlock text; the first hero's unlock text is empty.
   */
  public static final String[][] heroInfo = { { "关羽", "" }, { "诸葛亮", "开启条件：所有战役简单难度通关" }, 
                                   { "司马懿", "开启条件：诸葛亮等级达到60级"},
                                   { "吕布", "开启条件：司马懿等级达到60级"},
				   { "曹操", "开启条件：吕布等级达到60级"}
  };
  public static final short[] rosterSpriteIds = { 0, 11, 12, 13, 14 }, 
                          rosterB = { 15, 16 }, 
                          specialSpriteIds = { 0, 11, 12, 13, 14 }, 
                          rosterD = { 0, 11, 12, 13, 14 };
  public static final int lineHeight, wideCharWidth;
  private static final int baseline;
  
  static {
	Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	lineHeight = smallFont.getHeight() - 1;
	// One wide CJK character's width, which drawScrollText multiplies by the text length to decide
	// whether to scroll.
	wideCharWidth = smallFont.stringWidth("宽");
	baseline = smallFont.getBaselinePosition();
	int[] anchors = { 20, 33, 17 };
	int[] colorMap = { 0xFFFF, 0x0000, 0x00FF, 0xFF00FF, 0x808080, 0x008000, 0x00FF00, 0x800000, 0x000080, 0x808000, 0x800080, 0xFF0000, 0xC0C0C0, 0x008080, 0xFFFFFF, 0xFFFF00 };
  }
}
