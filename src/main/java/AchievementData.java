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

	public static boolean[] achievementUnlocked = new boolean[achievementTexts.length];

	public static String getTitle(byte index) {
		if (index < 0) {
			return "";
		}
		int header = achievementTexts[index].indexOf("|") + 1;
		int foot = achievementTexts[index].indexOf("||");
		return achievementTexts[index].substring(header, foot);
	}

	public static String getRewardText(byte index) {
		int header = achievementTexts[index].indexOf("||") + 2;
		int foot = achievementTexts[index].length();
		return achievementTexts[index].substring(header, foot);
	}

	public static String getStatusText(byte index, boolean earned) {
		if (index < 0) {
			return "";
		}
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
