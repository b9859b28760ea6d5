import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 数据表: 物品/装备/道具/技能/宠物技能表, 成长系数, 职业装备, 商店, 掉落, 物品组, 任务完成标记。
 * 表由 /bin/tables.txt 读入 (UTF-8 文本): "[名称]" 开始一张表, 其后每行一条;
 * 数字行以 ',' 分隔, "-" 为空行; 文本行以 '|' 分隔; growthCurves 每行 12 组 "a,b,c,d" 以 ';' 分隔。
 */
public final class GameData {
  /** 物品(类型1): [0]图标 [1]价格 [2]数值 [3]子类(0药品 1材料 2宝箱 4宝石) */
  public static short[][] itemInfo;
  /** 装备(类型0): [0]图标 [1]价格 [2]需要等级 [3]部位(0武器 1衣 2帽 3戒 4佩) [4]职业(-1通用) [5]特效几率 */
  public static short[][] equipInfo;
  /** 道具(类型2): [0]图标 [1]子类 [2]数值 [6]价格 */
  public static short[][] propInfo;
  /** 名称|描述|提示 (宝箱提示=物品组号, 宝石提示=宝石种类) */
  public static String[][] itemTexts, equipTexts, propTexts;
  /** 12 项属性: 生命,生命上限,怒气,怒气上限,攻击,防御,暴击,幸运,技巧,攻击,整体防御%,经验 */
  public static short[][] itemStats, equipStats, propStats;
  /** 物品组 (宝箱内容, 7 = 素材兑换): 每组的装备/物品/道具编号 */
  public static short[][] equipSetIds, itemSetIds, propSetIds;
  /** 技能表 0..39 武将技能(职业*8+栏位), 40..61 宠物援护技能:
   *  [0]图标 [1]种类(0主动 1被动 2特殊) [2]学习点数 [3]需要等级 [4]冷却帧 [5]动作 [6]开启点数 [9]基础值 [10]特效几率 */
  public static short[][] skillInfo;
  /** 技能名称|描述(M N K Y D X E Z B L G P S 为数值位)|每阶数值("a-b-c-") */
  public static String[][] skillTexts;
  /** 技能附加数值 (13 项, [4] [9] 为主动技能第二、三项基础值) */
  public static short[][] skillValues;
  /** 宠物技能特效种类: [40+i][0] 0晕眩 1爆炸 2吸血 3流血 */
  public static short[][] petSkillEffects;
  /** 职业技能: [职业][2*栏位] 技能编号, [职业][2*栏位+1] 阶数上限 */
  public static short[][] classSkills;
  /** 职业可穿戴装备编号 */
  public static short[][] classEquipment;
  /** 成长: [种类][属性 0..11][a,b,c,d], 值 = (L*L*L*a + L*L*b + L*c + d) / 100 */
  public static short[][][] growthCurves;
  /** 宠物种类的技能列表 (长度 5 为援护宠物) */
  public static short[][] petSkillLists;
  /** 掉落列表: dropEquipment 装备编号, dropItems 物品编号 */
  public static short[][] dropEquipment, dropItems;
  /** 商店 (按地图): 物品, 装备, [0] 价格系数/10 */
  public static short[][] shopItems, shopEquipment, shopInfo;

  /** 任务完成标记 [存档][22] */
  public static boolean[][] achievementsUnlocked = new boolean[3][22];
  /** 任务累计值 */
  public static final GameData stats = new GameData();
  public final int[] totals = new int[5];

  /**
   * This must run before any table is read, because every field is null until then. Each name read
   * here must appear as a "[name]" header in the file, or its lookup gives null and loading stops.
   */
  public static void load() {
    Hashtable t = readTables("/bin/tables.txt");
    itemInfo = shorts(t, "itemInfo");
    itemTexts = texts(t, "itemTexts");
    itemStats = shorts(t, "itemStats");
    equipInfo = shorts(t, "equipInfo");
    equipTexts = texts(t, "equipTexts");
    equipStats = shorts(t, "equipStats");
    propInfo = shorts(t, "propInfo");
    propTexts = texts(t, "propTexts");
    propStats = shorts(t, "propStats");
    equipSetIds = shorts(t, "equipSetIds");
    itemSetIds = shorts(t, "itemSetIds");
    propSetIds = shorts(t, "propSetIds");
    skillInfo = shorts(t, "skillInfo");
    skillTexts = texts(t, "skillTexts");
    skillValues = shorts(t, "skillValues");
    petSkillEffects = shorts(t, "petSkillEffects");
    classSkills = shorts(t, "classSkills");
    classEquipment = shorts(t, "classEquipment");
    petSkillLists = shorts(t, "petSkillLists");
    dropEquipment = shorts(t, "dropEquipment");
    dropItems = shorts(t, "dropItems");
    shopItems = shorts(t, "shopItems");
    shopEquipment = shorts(t, "shopEquipment");
    shopInfo = shorts(t, "shopInfo");
    // Each row holds groups split by ';', and each group is split by ','. For example,
    // "1,2,3,4;5,6,7,8" gives {{1,2,3,4},{5,6,7,8}}. With a=1 and b=c=d=0 at L=10 the value is
    // 1000/100 = 10.
    Vector rows = (Vector) t.get("growthCurves");
    growthCurves = new short[rows.size()][][];
    for (int i = 0; i < growthCurves.length; i++) {
      String[] groups = split((String) rows.elementAt(i), ';');
      growthCurves[i] = new short[groups.length][];
      for (int j = 0; j < groups.length; j++) {
        growthCurves[i][j] = toShorts(groups[j]);
      }
    }
  }

  private static Hashtable readTables(String name) {
    Hashtable tables = new Hashtable();
    String text;
    try {
      InputStream in = GameData.class.getResourceAsStream(name);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int n;
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      in.close();
      // The text is decoded only after all bytes are read, so a multi-byte character split across
      // two 1024-byte reads stays whole.
      text = new String(out.toByteArray(), "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
      return tables;
    }
    Vector rows = null;
    int start = 0;
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      // trim also removes a trailing '\r', so files with CRLF line ends parse the same way.
      String line = text.substring(start, end).trim();
      start = end + 1;
      // Blank lines and lines starting with '#' are skipped even inside a table, so they never
      // count as rows.
      if (line.length() == 0 || line.charAt(0) == '#') {
        continue;
      }
      if (line.charAt(0) == '[') {
        rows = new Vector();
        // The name is the text between '[' and the first ']'. A repeated name replaces the earlier
        // table.
        tables.put(line.substring(1, line.indexOf(']')), rows);
      } else {
        // The file must open with a header. A data line before any header has no table to go to.
        rows.addElement(line);
      }
    }
    return tables;
  }

  private static short[][] shorts(Hashtable t, String name) {
    Vector rows = (Vector) t.get(name);
    short[][] table = new short[rows.size()][];
    for (int i = 0; i < table.length; i++) {
      table[i] = toShorts((String) rows.elementAt(i));
    }
    return table;
  }

  private static String[][] texts(Hashtable t, String name) {
    Vector rows = (Vector) t.get(name);
    String[][] table = new String[rows.size()][];
    for (int i = 0; i < table.length; i++) {
      table[i] = split((String) rows.elementAt(i), '|');
    }
    return table;
  }

  private static short[] toShorts(String row) {
    // A "-" row becomes a zero-length row, so the rows after it keep their indexes.
    if (row.equals("-")) {
      return new short[0];
    }
    String[] fields = split(row, ',');
    short[] values = new short[fields.length];
    for (int i = 0; i < fields.length; i++) {
      // Values are cut to 16 bits. For example, 40000 is stored as -25536.
      values[i] = (short) Integer.parseInt(fields[i].trim());
    }
    return values;
  }

  private static String[] split(String s, char sep) {
    Vector parts = new Vector();
    int start = 0;
    int end;
    while ((end = s.indexOf(sep, start)) >= 0) {
      parts.addElement(s.substring(start, end));
      start = end + 1;
    }
    // Empty fields are kept: "a||b" gives {"a","","b"}. A numeric row ending in ',' therefore has
    // an empty last field, which does not parse.
    parts.addElement(s.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }
}
