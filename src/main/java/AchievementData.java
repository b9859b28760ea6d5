/**
 * Title achievements. Each text holds a name, then a condition and reward description after the
 * first "|", then the reward text alone after "||". Rows of conditions and rewards share their
 * index with each text and with achievementUnlocked. checkTitles compares a player counter with
 * each target and passes the first one reached to earn. earn is also the entry for level-end
 * titles; it applies the reward and shows the dialog. The getters slice the text for display.
 */
public final class AchievementData {
	public static final String[] achievementTexts = new String[] {
			"百人斩|杀敌数达到100人,金钱奖励2000,积分+5||金钱奖励2000,积分+5",
			"千人斩|杀敌数达到1000人,金钱奖励8000,积分+15||金钱奖励8000,积分+15",
			"万人斩|杀敌数达到10000人,奖励金钱20000,积分+250||奖励金钱20000,积分+250",
			"名垂青史|无伤通关,任意关卡零受伤通过,增加10点防御力,积分+20||增加10点防御力,积分+20",
			"先锋大将|快速通关,任意关卡在30秒内通过,增加5点攻击力,积分+30||增加5点攻击力,积分+30",
			"军司马|暴击率达到30%,防御力增加10点,积分+40||防御力增加10点,积分+40",
			"校尉|防御值达到250,攻击力增加10点,积分+20||攻击力增加10点,积分+20",
			"散骑常侍|攻击力达到300,金钱奖励4000,积分+20||金钱奖励4000,积分+20",
			"荡寇将军|生命上限达到1300,增加怒气上限50点,积分+20||增加怒气上限50点,积分+20",
			"横江将军|怒气上限达到1000,增加生命上限50点,积分+25||增加生命上限50点,积分+25",
			"征平将军|等级达到30级,金钱奖励3000,积分+15||金钱奖励3000,积分+15",
			"都护将军|暴击率达到60%,防御力增加20点,积分+70||防御力增加20点,积分+70",
			"镇安将军|防御值达到500,攻击力增加20点,积分+60||攻击力增加20点,积分+60",
			"平东将军|攻击力达到900,金钱奖励8000,积分+60||金钱奖励8000,积分+60",
			"卫将军|生命上限达到3000,增加怒气上限150点,积分+50||增加怒气上限150点,积分+50",
			"中郎将|怒气上限达到1500,增加生命上限150点,积分+50||增加生命上限150点,积分+50",
			"骠骑将军|等级达到60级,金钱奖励5000,积分+40||金钱奖励5000,积分+40",
			"车骑将军|暴击率达到90%,防御力增加50点,积分+90||防御力增加50点,积分+90",
			"中护将军|防御值达到1200,攻击力增加50点,积分+80||攻击力增加50点,积分+80",
			"辅国将军|攻击力达到1500,金钱奖励10000,积分+80||金钱奖励10000,积分+80",
			"三国无双|生命上限达到5500,怒气上限增加250点,积分+100||怒气上限增加250点,积分+100",
			"天下无双|怒气上限达到3500,生命上限增加250点,积分+100||生命上限增加250点,积分+100",
			"三国君主|等级达到100级,金钱奖励50000,积分+500||金钱奖励50000,积分+500" };

	/**
	 * One flag per text; conditions and rewards must keep the same 23 rows in the same order,
	 * since every method indexes all four arrays with one index.
	 */
	public static boolean[] achievementUnlocked = new boolean[achievementTexts.length];

	/** 达成条件: 武将属性编号 (-1 杀敌数, -2 由关卡结算给出), 目标值 */
	private static final int[][] conditions = { { -1, 100 }, { -1, 1000 },
			{ -1, 10000 }, { -2, 0 }, { -2, 0 }, { 8, 30 }, { 7, 250 },
			{ 6, 300 }, { 3, 1300 }, { 5, 1000 }, { 0, 30 }, { 8, 60 },
			{ 7, 500 }, { 6, 900 }, { 3, 3000 }, { 5, 1500 }, { 0, 60 },
			{ 8, 90 }, { 7, 1200 }, { 6, 1500 }, { 3, 5500 }, { 5, 3500 },
			{ 0, 100 } };

	/** 奖励: 金钱, 攻击, 防御, 生命上限, 怒气上限, 积分 */
	private static final int[][] rewards = { { 2000, 0, 0, 0, 0, 5 },
			{ 8000, 0, 0, 0, 0, 15 }, { 20000, 0, 0, 0, 0, 250 },
			{ 0, 0, 10, 0, 0, 20 }, { 0, 5, 0, 0, 0, 30 },
			{ 0, 0, 10, 0, 0, 40 }, { 0, 10, 0, 0, 0, 20 },
			{ 4000, 0, 0, 0, 0, 20 }, { 0, 0, 0, 0, 50, 20 },
			{ 0, 0, 0, 50, 0, 25 }, { 3000, 0, 0, 0, 0, 15 },
			{ 0, 0, 20, 0, 0, 70 }, { 0, 20, 0, 0, 0, 60 },
			{ 8000, 0, 0, 0, 0, 60 }, { 0, 0, 0, 0, 150, 50 },
			{ 0, 0, 0, 150, 0, 50 }, { 5000, 0, 0, 0, 0, 40 },
			{ 0, 0, 50, 0, 0, 90 }, { 0, 50, 0, 0, 0, 80 },
			{ 10000, 0, 0, 0, 0, 80 }, { 0, 0, 0, 0, 250, 100 },
			{ 0, 0, 0, 250, 0, 100 }, { 50000, 0, 0, 0, 0, 500 } };

	/** 检查称号条件, 获得一个称号时返回 true (每次最多一个, 以便逐个弹出) */
	public static boolean checkTitles() {
		for (byte k = 0; k < achievementTexts.length; k++) {
			// Rows with code -2 are never met here; they unlock only through a direct earn call.
			if (achievementUnlocked[k] || conditions[k][0] == -2) {
				continue;
			}
			// Code -1 reads killCount, and any other code indexes stats; e.g. row {7, 250} unlocks
			// once stats[7] reaches 250.
			int value = conditions[k][0] == -1 ? Game.player.killCount
					: Game.player.stats[conditions[k][0]];
			if (value >= conditions[k][1]) {
				// Later titles wait for the next call: with killCount 1500, the first call earns
				// index 0 and the second earns index 1.
				return earn(k);
			}
		}
		return false;
	}

	/** 获得称号: 记下, 给予奖励, 弹出提示 (3 无伤通关, 4 快速通关 由关卡结算调用) */
	public static boolean earn(byte index) {
		// An unlocked title returns false before any reward, so rewards are never paid twice.
		if (achievementUnlocked[index]) {
			return false;
		}
		achievementUnlocked[index] = true;
		Game.player.addMoney(rewards[index][0]);
		// Columns 1 to 4 of rewards go to props 4, 5, 1 and 3 in that order, and updateStats runs
		// only after all four are added.
		Game.player.props[4] += rewards[index][1];
		Game.player.props[5] += rewards[index][2];
		Game.player.props[1] += rewards[index][3];
		Game.player.props[3] += rewards[index][4];
		Game.player.score += rewards[index][5];
		Game.player.updateStats((byte) 0);
		DialogState.showTitle(index);
		return true;
	}

	public static String getTitle(byte index) {
		if (index < 0) {
			return "";
		}
		// Returns the part between the first "|" and "||", the condition and reward description; a
		// negative index gives the empty string.
		int header = achievementTexts[index].indexOf("|") + 1;
		int foot = achievementTexts[index].indexOf("||");
		return achievementTexts[index].substring(header, foot);
	}

	public static String getRewardText(byte index) {
		// Skips both characters of "||" and keeps the rest of the text.
		int header = achievementTexts[index].indexOf("||") + 2;
		int foot = achievementTexts[index].length();
		return achievementTexts[index].substring(header, foot);
	}

	public static String getStatusText(byte index, boolean earned) {
		if (index < 0) {
			return "";
		}
		// Text before the first "|" is the name; earned selects the popup form, otherwise the
		// unlock state is appended.
		int foot = achievementTexts[index].indexOf("|");
		StringBuffer sb = new StringBuffer();
		if (earned) {
			sb.append("获得称号:");
			sb.append(achievementTexts[index].substring(0, foot));
		} else {
			sb.append(achievementTexts[index].substring(0, foot));
			sb
					.append(achievementUnlocked[index] ? "(已达成)" : "(未达成)");
		}
		return sb.toString();
	}
}
