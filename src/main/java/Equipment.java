/*
 * Models an inventory entry whose kind is state[0]: 0 is looked up in the equip tables, 1 in the
 * item tables and 2 in the prop tables, each by the id in state[1]. create fills the state and
 * copies base stats. enhance raises the copied stats by a random percentage. upgrade finds a
 * matching gem in the player's bag, raises a stat or swaps in the next item id, and then removes
 * the gem. getInfo and getSummary assemble display text whose lines are separated by '&'.
 */
import java.util.Enumeration;

/**
 * 物品。
 * <br>state[0] 类型, state[1] 编号, state[3] 组合码(类型&lt;&lt;12|编号),
 * <br>state[4] 已镶嵌宝石数+1, state[5] 上限, state[7] 属性加成百分比, state[8]~state[10] 附加效果。
 */
public final class Equipment {
	/**
	 * Beyond the slots in the class comment, state[6] equal to 1 makes upgrade refresh the
	 * player's stats.
	 */
	public short[] state = new short[13];
	/**
	 * Parallel to statNames. upgrade and getSummary use 4 as attack, 5 as defense, 6 as crit and 7
	 * as luck.
	 */
	public short[] stats = new short[12];
	private String[] statNames = { "生命值", "最大生命值", "怒气值", "最大怒气值",
			"攻击力", "防御力", "暴击", "幸运值", "技巧值", "攻击力", "整体防御力", "升级经验" };
	/**
	 * One row per level: the minimum bonus percent, then the random range added by enhance.
	 */
	private static final int[][] enhanceTable = { { 15, 75 }, { 15, 75 },
			{ 10, 65 }, { 10, 55 }, { 10, 45 }, { 10, 35 } };
	/**
	 * gemNames, gemStatNames and gemBonusNames are all indexed by getGemKind (0 to 4).
	 */
	private static String[] gemNames = { "攻击石", "防御石", "暴击石", "宝箱之石",
			"幸运之石" };
	private static String[] gemStatNames = { "攻击力", "防御力", "暴击率", "宝箱等级",
			"幸运值" };
	private static String[] gemBonusNames = { "攻击+10%", "防御+5", "暴击+1%",
			"宝箱升一级", "幸运值+1" };
	/**
	 * Indexed by upgrade's return code: 0 max level, 1 no gem, 2 success.
	 */
	public static final String[] messages = { "该装备已到顶级,不能升级了.",
			"宝石不足,请到商店购买.", "恭喜你,升级成功了!" };

	public final short getType() {
		return this.state[0];
	}

	public final short getId() {
		return this.state[1];
	}

	/**
	 * 获得名字。
	 * <br>根据代码获取名字。
	 * <br>
	 *
	 * @return 名字。
	 */
	public final String getName() {
		final StringBuffer sb = new StringBuffer();
		// Column 0 of each text table is the name, column 1 the description (getDescription) and
		// column 2 the tip (getTip).
		switch (this.state[0]) {
			case 1 :
				sb.append(GameData.itemTexts[this.state[1]][0]);
				break;
			case 0 :
				sb.append(GameData.equipTexts[this.state[1]][0]);
				break;
			case 2 :
				sb.append(GameData.propTexts[this.state[1]][0]);
				break;
			default :
				sb.append("未命名");
				break;
		}
		return sb.toString();
	}

	/**
	 * 获得描述。
	 * <br>简要描述。
	 * <br>
	 *
	 * @return 描述。
	 */
	private String getDescription() {
		switch (this.state[0]) {
			case 1 :
				return GameData.itemTexts[this.state[1]][1];
			case 0 :
				return GameData.equipTexts[this.state[1]][1];
			case 2 :
				return GameData.propTexts[this.state[1]][1];
			default :
				return "无描述";
		}
	}

	/**
	 * 获得状态文本。
	 * <br>获得状态文本。
	 * <br>
	 *
	 * @param flag 标志。
	 * @return 状态文本。
	 */
	private String getStatText(boolean flag) {
		final StringBuffer text = new StringBuffer();
		short stat;
		for (int i = 0; i < statNames.length; i++) {
			// For equipment, a non-positive instance stat falls back to the base table value.
			if (this.state[0] == 0) {
				if (this.stats[i] > 0)
					stat = this.stats[i];
				else
					stat = GameData.equipStats[this.state[1]][i];
			} else
				stat = GameData.itemStats[this.state[1]][i];
			// For equipment, only ids inside equipStats are listed, and a stat whose base value is
			// not positive is skipped even if the instance value is higher. An attack of 12
			// appends "攻击力+12&".
			if (this.state[0] != 0 || this.state[1] < GameData.equipStats.length) {
				// 基础值
				if (this.state[0] == 0 && GameData.equipStats[this.state[1]][i] <= 0)
					continue;
				else if (stat > 0) {
					text.append(statNames[i]);
					text.append("+");
					text.append(stat);
					// Only this stat gets a percent sign.
					if (statNames[i].equals("整体防御力"))
						text.append("%");
					text.append("&");
				}
			}
		}
		return text.toString();
	}

	/**
	 * 获得提示。
	 * <br>显示提示。
	 * <br>
	 *
	 * @return 提示。
	 */
	public final String getTip() {
		switch (this.state[0]) {
			case 1 :
				return GameData.itemTexts[this.state[1]][2];
			case 0 :
				return GameData.equipTexts[this.state[1]][2];
			case 2 :
				return GameData.propTexts[this.state[1]][2];
			default :
				return "无描述";
		}
	}

	/**
	 * 获得数值。
	 * <br>
	 *
	 * @return 数值。
	 */
	public final short getPrice() {
		switch (this.state[0]) {
			case 1 :
				return GameData.itemInfo[this.state[1]][1];
			case 0 :
				return GameData.equipInfo[this.state[1]][1];
			case 2 :
				// Prop prices come from column 6, while items and equipment use column 1.
				return GameData.propInfo[this.state[1]][6];
			default :
				return -1;
		}
	}

	public final short getSubType() {
		switch (this.state[0]) {
			case 1 :
				return GameData.itemInfo[this.state[1]][3];
			case 0 :
				return GameData.equipInfo[this.state[1]][3];
			case 2 :
				return GameData.propInfo[this.state[1]][1];
			default :
				return -1;
		}
	}

	public final short getQuality() {
		switch (this.state[0]) {
			case 1 :
				return GameData.itemInfo[this.state[1]][0];
			case 0 :
				return GameData.equipInfo[this.state[1]][0];
			case 2 :
				return GameData.propInfo[this.state[1]][0];
			case 3 :
				return 0;
			default :
				return -1;
		}
	}

	/**
	 * Always returns column 2 of the info table; getInfo prints it as the required level.
	 */
	public final short getValue(int index) {
		switch (this.state[0]) {
			case 1 :
				return GameData.itemInfo[this.state[1]][2];
			case 0 :
				return GameData.equipInfo[this.state[1]][2];
			case 2 :
				return GameData.propInfo[this.state[1]][2];
			default :
				return -1;
		}
	}

	/**
	 * 获得属性。
	 * <br>获得属性。
	 * <br>
	 *
	 * @return 属性。
	 */
	public final short[] getStats() {
		switch (this.state[0]) {
			case 1 :
				return GameData.itemStats[this.state[1]];
			case 0 :
				return this.stats;
			case 2 :
				return GameData.propStats[this.state[1]];
			default :
				return null;
		}
	}

	/**
	 * 初始化装备。
	 * <br>初始化状态属性。
	 * <br>
	 *
	 * @return 装备。
	 */
	public static Equipment create(short type, short id) {
		final Equipment equi = new Equipment();
		equi.state[0] = type;
		equi.state[1] = id;
		// Packs the kind above the id: kind 1, id 5 gives 4096 | 5 = 4101.
		equi.state[3] = (short) (equi.state[0] << 12 | equi.state[1]);
		// 状态
		if (equi.state[0] == 0) {
			System.arraycopy(GameData.equipStats[equi.state[1]], 0, equi.stats, 0,
					equi.stats.length);
			// Equipment starts with state[4] = 1 and a cap of 10, which allows nine gem upgrades.
			// Items get a cap of 5, which upgrade compares against the tip. Props copy no stats,
			// so theirs stay zero.
			equi.state[4] = 1;
			equi.state[5] = 10;
		} else if (equi.state[0] == 1) {
			System.arraycopy(GameData.itemStats[equi.state[1]], 0, equi.stats, 0,
					equi.stats.length);
			equi.state[4] = 1;
			equi.state[5] = 5;
		}
		return equi;
	}

	public final short getCode() {
		return this.state[3];
	}

	/**
	 * 是否是同名的装备。
	 * <br>是否是同名的装备。
	 * <br>
	 *
	 * @param a 装备A
	 * @param b 装备B
	 * @return 是否相同。
	 */
	public static final boolean isSameName(Equipment a, Equipment b) {
		return a.getName().equals(b.getName());
	}

	/**
	 * 生成一组物品。
	 * <br>按编号生成该组内的全部物品。
	 * <br>
	 *
	 * @param id 编号。
	 * @return 物品数组。
	 */
	public static final Equipment[] createSet(byte id) {
		int index = 0;
		// The array is sized by the three id lists and filled in order: equipment, then items,
		// then props.
		final int length = GameData.equipSetIds[id].length
				+ GameData.itemSetIds[id].length
				+ GameData.propSetIds[id].length;
		final Equipment[] items = new Equipment[length];
		for (int j = 0; j < GameData.equipSetIds[id].length; j++) {
			items[index++] = Equipment.create((short) 0,
					GameData.equipSetIds[id][j]);
		}
		for (int j = 0; j < GameData.itemSetIds[id].length; j++) {
			items[index++] = Equipment.create((short) 1,
					GameData.itemSetIds[id][j]);
		}
		for (int j = 0; j < GameData.propSetIds[id].length; j++) {
			items[index++] = Equipment.create((short) 2,
					GameData.propSetIds[id][j]);
		}
		return items;
	}

	/**
	 * 获得装备信息。
	 * <br>获得装备信息，显示在提示栏。
	 * <br>
	 *
	 * @param flag 标志。
	 * @return 信息文本。
	 */
	final String getInfo(boolean flag) {
		final StringBuffer info = new StringBuffer();
		switch (this.state[0]) {
			case 0 :
				info.append("需要等级");
				info.append(this.getValue(2));
				// state[7] is only set by enhance. Effect text appears only for equipment whose
				// info column 3 is 0, chosen by state[8].
				if (this.state[7] != 0) {
					info.append("&所有属性额外都加成了");
					info.append(this.state[7]);
					info.append("%");
					if (GameData.equipInfo[this.state[1]][3] == 0) {
						switch (this.state[8]) {
							case 0 :
								info.append("&附加晕眩效果,一定几率使敌人晕眩,触发几率:");
								info.append(this.state[7]);
								info.append("%");
								break;
							case 1 :
								info.append("&附加爆炸效果,瞬间对敌人造成高额伤害,触发几率:");
								info.append(this.state[7]);
								info.append("&每次造成");
								// Explosion damage is attack doubled: 30 shows 60.
								info.append(this.stats[4] << 1);
								info.append("点伤害.");
								break;
							case 2 :
								info.append("&附加吸血效果,一定几率增加己方生命值,触发几率:");
								info.append(this.state[7]);
								info.append("&每秒伤害:");
								// Integer math: attack 40 with a 20% bonus shows 8.
								info.append((this.stats[4] * this.state[7]) / 100);
								break;
							case 3 :
								info.append("&附加流血效果,使敌人持续受到伤害,触发几率:");
								info.append(this.state[7]);
								info.append("&每秒伤害:");
								info.append((this.stats[4] * this.state[7]) / 100);
								break;
							default :
								break;
						}
					}
				}
				info.append("&");
				info.append(this.getDescription());
				info.append("&");
				info.append(this.getStatText(true));
				break;
			case 1 :
				// For item subtype 2, the tip is parsed as both a set id and an enhanceTable row.
				// Tip "1" selects row {15, 75}, which prints "15%到90%".
				switch (this.getSubType()) {
					case 1 :
					case 4 :
						info.append(this.getName());
						info.append("  ");
						info.append(this.getDescription());
						return info.toString();
					case 2 :
						// 宝箱
						info.append("&开启此宝箱将随机获取下列物品中的一个:");
						final Equipment[] set = Equipment
								.createSet((byte) Integer.parseInt(this.getTip()));
						for (int i = 0; i < set.length; i++) {
							info.append("& ");
							info.append(set[i].getName());
						}
						info.append("& 并且,所有属性额外加成");
						info.append(Equipment.enhanceTable[Integer
								.parseInt(this.getTip())][0]);
						info.append("%到");
						info.append(Equipment.enhanceTable[Integer
								.parseInt(this.getTip())][0]
								+ Equipment.enhanceTable[Integer
										.parseInt(this.getTip())][1]);
						info.append("%");
						info.append("&");
						info.append(this.getDescription());
						info.append("&");
						info.append(this.getStatText(true));
						return info.toString();
					default :
						info.append("  ");
						info.append(this.getName());
						info.append("&");
						info.append(this.getDescription());
						return info.toString();
				}
			// Every item branch returns inside the inner switch. Kinds other than 0 and 1 yield an
			// empty string.
			default :
				break;
		}
		return info.toString();
	}

	/**
	 * 强化装备。
	 * <br>按等级随机加成所有属性。
	 * <br>
	 *
	 * @param level 等级。
	 */
	public final void enhance(int level) {
		// The bonus is the row minimum plus MathUtil.random of the row range. At level 0, a random
		// of 20 gives 35, so a stat of 100 becomes 135. Stat 7 is never scaled.
		final int random = MathUtil
				.random(Equipment.enhanceTable[level][1]);
		final int addedvalue = Equipment.enhanceTable[level][0] + random;
		for (int i = 0; i < this.stats.length; i++) {
			if (i != 7) {
				this.stats[i] = (short) (this.stats[i] * (addedvalue + 100) / 100);
			}
		}
		this.state[7] = (short) addedvalue;
		if (GameData.equipInfo[this.state[1]][3] == 0) {
			this.state[8] = (short) MathUtil.random(4);
			// The level sets two effect values: level 1 gives 10 and 5, level 3 gives 20 and 11.
			this.state[9] = (short) (10 + (level - 1) * 5);
			this.state[10] = (short) (5 + (level - 1) * 3);
		}
	}

	/**
	 * 找到对应的宝石。
	 * <br>遍历背包，查找与本物品种类对应的宝石。
	 * <br>
	 *
	 * @return 宝石。无则为空。
	 */
	private Equipment findGemInBag() {
		// Scans the player's item table and returns the first gem (subtype 4) whose tip parses to
		// this entry's gem kind.
		final Enumeration keys = Game.player.items.keys();
		while (keys.hasMoreElements()) {
			final Equipment bag = (Equipment) Game.player.items
					.get(keys.nextElement());
			if (bag.getSubType() == 4) {
				final String tip = bag.getTip();
				// An empty or null tip is skipped, since parsing it would throw.
				if (tip != null && !"".equals(tip)) {
					final int index = Integer.parseInt(tip);
					if (index == this.getGemKind()) {
						return bag;
					}
				}
			}
		}
		return null;
	}

	/**
	 * 获得宝石的数量。
	 * <br>获得数量进行判断。
	 * <br>
	 *
	 * @return 宝石数量。
	 */
	private int countGems() {
		final Equipment gem = this.findGemInBag();
		if (gem == null) {
			return 0;
		}
		return Game.player.countItem(gem);
	}

	/**
	 * 获得宝石加成名称。
	 * <br>
	 *
	 * @return 名称。
	 */
	public final String getGemTypeName() {
		final int index = this.getGemKind();
		return Equipment.gemBonusNames[index];
	}

	/**
	 * Every kind-1 entry maps to index 3. Otherwise subtypes 1 and 2 share index 1, and any
	 * unlisted subtype stays at 0.
	 */
	public final int getGemKind() {
		int index = 0;
		if (this.state[0] == 1) {
			index = 3;
		} else {
			switch (this.getSubType()) {
				case 0 :
					index = 0;
					break;
				case 1 :
				case 2 :
					index = 1;
					break;
				case 3 :
					index = 2;
					break;
				case 4 :
					index = 4;
					break;
			}
		}
		return index;
	}

	/**
	 * 获得概述。
	 * <br>获得概述。
	 * <br>
	 *
	 * @return 概述。
	 */
	public final String getSummary() {
		String summary = "";
		final int index = this.getGemKind();
		summary += "有" + Equipment.gemNames[index] + this.countGems() + "个&";
		summary += "已镶嵌宝石";
		// Items report their tip as the socket count. Equipment reports state[4] - 1 of state[5] -
		// 1, so new equipment shows 0/9.
		summary += (index == 3 ? Integer
				.parseInt(this.getTip())
				: this.state[4] - 1) + "/" + (this.state[5] - 1) + "个&";
		summary += "当前" + Equipment.gemStatNames[index] + "为";
		switch (index) {
			case 0 :
				summary += this.stats[4];
				break;
			case 1 :
				summary += this.stats[5];
				break;
			case 2 :
				summary += this.stats[6];
				break;
			case 4 :
				summary += this.stats[7];
				break;
			case 3 :
				// The item level is shown as the tip plus one.
				summary += (Integer.parseInt(this.getTip()) + 1) + "级";
				break;
		}
		return summary;
	}

	/**
	 * 升级装备。
	 * <br>消耗一个对应的宝石进行升级。
	 * <br>
	 *
	 * @return 0 已到顶级, 1 宝石不足, 2 升级成功。
	 */
	public final int upgrade() {
		if (this.state[0] == 1) {
			final int tip = Integer.parseInt(this.getTip());
			// With a cap of 5, tips 0 through 3 can still be upgraded.
			if (tip >= this.state[5] - 1) {
				// 最高等级
				return 0;
			} else if (this.countGems() == 0) {
				// 宝石不足
				return 1;
			} else {
				this.replaceOldWithNext();
				return 2;
			}
		} else {
			// state[4] counts up from 1 toward the cap in state[5].
			if (this.state[4] >= this.state[5]) {
				// 最高等级
				return 0;
			} else if (this.countGems() == 0) {
				// 宝石不足
				return 1;
			} else {
				this.state[4]++;
				// This refresh runs before the stat below is changed.
				Game.player.updateSlotStats();
				switch (this.getGemKind()) {
					case 0 :
						// Integer 10% increase: 25 becomes 27.
						this.stats[4] += this.stats[4] / 10;
						if (this.state[6] == 1) {
							Game.player.updateStats((byte) 1);
						}
						break;
					case 1 :
						this.stats[5] += 5;
						if (this.state[6] == 1) {
							Game.player.updateStats((byte) 1);
						}
						break;
					case 2 :
						this.stats[6] += 1;
						if (this.state[6] == 1) {
							Game.player.updateStats((byte) 1);
						}
						break;
					case 4 :
						this.stats[7] += 1;
						if (this.state[6] == 1) {
							Game.player.updateStats((byte) 1);
						}
						break;
					default :
						System.out.println("装备升级出现异常,请检查.");
						break;
				}
				// The gem is looked up again and one copy removed after the stat change. countGems
				// above has already confirmed that one exists.
				final Equipment gem = this.findGemInBag();
				Game.player.removeItems(gem, 1);
				return 2;
			}
		}
	}

	/**
	 * 宝箱升级。
	 * <br>消耗一个宝箱之石，把背包里的本宝箱换成下一级的宝箱（编号加一）。
	 */
	private void replaceOldWithNext() {
		// Removes one gem, then this item, then adds the item with id + 1. That next id must exist
		// in the item tables, because create indexes them.
		final Equipment gem = this.findGemInBag();
		Game.player.removeItems(gem, 1);
		Game.player.removeItems(this, 1);
		Game.player.addItem(Equipment.create(this.state[0],
				(short) (this.state[1] + 1)), false);
	}
}
