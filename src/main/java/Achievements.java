/**
 * 游戏成就系统类
 * 说明：成就文本格式：成就名称|描述文本||奖励文本
 */
public final class Achievements {
    /** 包含所有成就文本的数组 */
    private static String[] achievementTexts = {
        "试玩者|存档游戏时间累积达到30分钟,金钱奖励1500,积分+5||金钱奖励1500,积分+5",
        "手机达人|存档游戏时间累积达到3个小时,金钱奖励5000,积分+15||金钱奖励5000,积分+15",
        "手机狂人|存档游戏时间累计达到10个小时,金钱奖励8000,积分+30||金钱奖励8000,积分+30",
        "小有富余|金钱达到1万以上,防御增加5点,积分+15||防御增加5点,积分+15",
        "粮草充足|金钱达到5万以上,防御增加10点,积分+25||防御增加10点,积分+25",
        "黄金万两|金钱达到20万以上,防御增加15点,积分+40||防御增加15点,积分+40",
        "学艺小成|连击数达到80以上,增加5点攻击力,积分+5||增加5点攻击力,积分+5",
        "武艺精湛|连击数达到200以上,增加10点攻击力,积分+10||增加10点攻击力,积分+10",
        "连击达人|连击数达到500以上,增加20点攻击力,积分+35||增加20点攻击力,积分+35",
        "连击狂人|连击数达到1000以上,增加40点攻击力,积分+50||增加40点攻击力,积分+50",
        "猛将如云|已开启武将数达到3人,奖励金钱8000,积分+60||奖励金钱8000,积分+60",
        "群雄天下|武将全部开启,奖励金钱20000,积分+100||奖励金钱20000,积分+100",
        "实力派|在简单难度模式下通关,奖励金钱1000,积分+35||奖励金钱1000,积分+35",
        "掌门人|在普通难度模式下通关,奖励金钱5000,积分+80||奖励金钱5000,积分+80",
        "大宗师|在困难难度模式下通关,奖励金钱8000,积分+150||奖励金钱8000,积分+150",
        "游戏达人|任意武将通过第一个挑战关卡,增加攻击10点,积分+30||增加攻击10点,积分+30",
        "登峰造极|任意武将在挑战心魔关卡通关,奖励金钱8000,积分+250||奖励金钱8000,积分+250",
        "忠义双全|激活正版游戏,金钱奖励2500,积分+10||金钱奖励2500,积分+10",
        "卧龙孔明|激活武将诸葛亮,增加防御10点,积分+20||增加防御10点,积分+20",
        "冢虎仲达|激活武将司马懿,金钱奖励5000,积分+40||金钱奖励5000,积分+40",
        "人中吕布|激活武将吕布,增加防御10点,积分+60||增加防御10点,积分+60",
        "一世枭雄|激活武将曹操,增加攻击5点,积分+80||增加攻击5点,积分+80"
    };

    public static byte currentIndex;

    /** 各任务的奖励: 金钱, 攻击, 防御, 积分 */
    private static final short[][] rewards = {
        {1500, 0, 0, 5}, {5000, 0, 0, 15}, {8000, 0, 0, 30}, {0, 0, 5, 15}, {0, 0, 10, 25}, {0, 0, 15, 40},
        {0, 5, 0, 5}, {0, 10, 0, 10}, {0, 20, 0, 35}, {0, 40, 0, 50}, {8000, 0, 0, 60}, {20000, 0, 0, 100},
        {1000, 0, 0, 35}, {5000, 0, 0, 80}, {8000, 0, 0, 150}, {0, 10, 0, 30}, {8000, 0, 0, 250}, {2500, 0, 0, 10},
        {0, 0, 10, 20}, {5000, 0, 0, 40}, {0, 0, 10, 60}, {0, 5, 0, 80}
    };
    /** 战役关卡数 (战斗记录 1..20) */
    private static final int CAMPAIGN_STAGES = 20;

    /** 完成任务: 记下完成标记, 给予奖励, 排队弹出提示 */
    private static boolean complete(int index) {
        // currentSlot is 1-based, so slot 1 uses row 0. The flag is set before the rewards are
        // given, so later checks treat this achievement as done.
        GameData.achievementsUnlocked[SaveManager.currentSlot - 1][index] = true;
        // Each rewards row lines up with the achievementTexts entry of the same index, in the
        // order money, attack (props[4]), defense (props[5]), score. For example, index 3 is
        // {0,0,5,15}: it adds 5 to props[5] and 15 to score.
        Game.player.addMoney(rewards[index][0]);
        Game.player.props[4] += rewards[index][1];
        Game.player.props[5] += rewards[index][2];
        Game.player.score += rewards[index][3];
        // Called only after props and score have changed.
        Game.player.updateStats((byte)0);
        // The popup is queued under the achievement index, so the same index identifies both its
        // text and its reward.
        DialogState.queuePopup((byte)index);
        return true;
    }

    /**
     * 根据成就类别和数值检查成就条件, 完成一个任务时返回 true:
     * 0 游戏时间(毫秒增量), 1 连击数, 2 金钱, 3 已开启武将, 4 难度通关, 5 挑战关卡通关, 6 心魔关卡通关, 7 激活正版
     */
    public static boolean checkProgress(byte category, int progress){
        // Each call completes at most one achievement and returns straight away. Any other tier
        // that has also been reached is completed on a later call.
        switch(category) {
            case 0://存档游戏时间
                // The increment goes into totals[0]. The time tiers below test
                // SaveManager.playTimes instead, in milliseconds: 1800000 is 30 minutes, 10800000
                // is 3 hours and 36000000 is 10 hours.
                GameData.stats.totals[category]+=progress;
                // The else branch, which completes tier 0, runs only when no higher tier is
                // pending, tier 0 is still open and at least 30 minutes have been played. Example:
                // at 4 hours with nothing unlocked, the 3-hour term makes this true, so index 1
                // completes first and index 0 on the next call.
                if ((!GameData.achievementsUnlocked[SaveManager.currentSlot-1][2]&&(SaveManager.playTimes[SaveManager.currentSlot-1]>=36000000))||//10小时
                    (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][1]&&(SaveManager.playTimes[SaveManager.currentSlot-1]>=10800000))||//3小时
                    GameData.achievementsUnlocked[SaveManager.currentSlot-1][0]||
                    (SaveManager.playTimes[SaveManager.currentSlot-1]<1800000)//半小时
                ) {
                    if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][2]&&(SaveManager.playTimes[SaveManager.currentSlot-1]>=36000000)) return complete(2);
                    if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][1]&&(SaveManager.playTimes[SaveManager.currentSlot-1]>=10800000)) return complete(1);
                } else {
                    return complete(0);
                }
                break;
            case 1://连击数
                // This uses the same pattern as the time tiers, with combo thresholds
                // 80/200/500/1000 for indices 6–9. With progress 250 and nothing unlocked, index 7
                // completes now and index 6 later.
                if ((!GameData.achievementsUnlocked[SaveManager.currentSlot-1][9]&&(progress>=1000))||//1000
                    (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][8]&&(progress>=500))||//500
                    (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][7]&&(progress>=200))||//200
                    GameData.achievementsUnlocked[SaveManager.currentSlot-1][6]||
                    (progress<80) //80
                ) {
                    if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][9]&&(progress>=1000)) return complete(9);
                    if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][8]&&(progress>=500)) return complete(8);
                    if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][7]&&(progress>=200)) return complete(7);
                } else {
                    return complete(6);
                }
                break;
            case 2://金钱
                // The highest amount is tested first. With 60000 and nothing unlocked, index 4
                // completes, and index 3 follows on the next call.
                if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][5]&&(progress>=200000)) return complete(5);//20万
                if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][4]&&(progress>=50000)) return complete(4);//5万
                if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][3]&&(progress>=10000)) {//1万
                    return complete(3);
                }
                break;
            case 3://已开启武将数
                // The count starts at 1 before any flags are counted. It goes up only if loading
                // the active store for the current slot succeeds, adding one for each true entry
                // in heroFlags.
                int openHeroes=1;
                if (SaveManager.load(SaveManager.activeStoreName,SaveManager.currentSlot))
                    for(int i=0;i<SaveManager.heroFlags.length;i++)
                        if (SaveManager.heroFlags[i]) openHeroes++;
                // heroFlags[1..4] map to achievements 18..21, and heroFlags[0] has no activation
                // achievement. This loop reads heroFlags whether or not the load above succeeded.
                for(int i=1;i<SaveManager.heroFlags.length;i++)//激活武将 诸葛亮, 司马懿, 吕布, 曹操
                    if (SaveManager.heroFlags[i]&&!GameData.achievementsUnlocked[SaveManager.currentSlot-1][17+i]) return complete(17+i);
                // Index 11 needs openHeroes to reach UiConstants.heroInfo.length and takes
                // priority. Index 10 is reached through the else branch once openHeroes is at
                // least 3.
                if ((!GameData.achievementsUnlocked[SaveManager.currentSlot-1][11]&&(openHeroes>=UiConstants.heroInfo.length))||
                    GameData.achievementsUnlocked[SaveManager.currentSlot-1][10]||
                    (openHeroes<3)) {
                    if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][11]&&(openHeroes>=UiConstants.heroInfo.length)) return complete(11);
                } else {
                    return complete(10);
                }
                break;
            case 4:{
                // flagCounts[d] counts how many stage records have difficulty flag d set.
                short[] flagCounts= new short[3];
                for(int i=1;i<=CAMPAIGN_STAGES;i++){
                    // Game.savedFlags is replaced before every load. A stage whose load fails
                    // therefore adds nothing, and no flags carry over from the previous stage.
                    Game.savedFlags = new boolean[3];
                    if (SaveManager.load(SaveManager.battleStoreName,i)){
                        if (Game.savedFlags[0]) flagCounts[0]++;
                        if (Game.savedFlags[1]) flagCounts[1]++;
                        if (Game.savedFlags[2]) flagCounts[2]++;
                    }
                }
                // Difficulty d completes 12+d only when all 20 stage records carry that flag.
                for(int d=0;d<3;d++)//简单, 普通, 困难
                    if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][12+d]&&flagCounts[d]>=CAMPAIGN_STAGES) return complete(12+d);
                break;
            }
            case 5://挑战关卡通关
                // The progress value is not used here; one call after any challenge clear is
                // enough.
                if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][15]) return complete(15);
                break;
            case 6://心魔关卡通关
                if (!GameData.achievementsUnlocked[SaveManager.currentSlot-1][16]) return complete(16);
                break;
            case 7://激活正版游戏
                // This also requires DownloadManager.purchased[6] to be set.
                if (DownloadManager.purchased[6]&&!GameData.achievementsUnlocked[SaveManager.currentSlot-1][17]) return complete(17);
                break;
        }
        return false;
    }

    /**
     * 取得成就的名称以及完成状态
     */
    public static String getTitleWithStatus(byte index) {
        // A negative index yields an empty string.
        if (index<0) return "";
        // The name is the text before the first "|". For example, "试玩者|存档…" gives "试玩者".
        int nameEnd=achievementTexts[index].indexOf("|");
        StringBuffer buffer=new StringBuffer();
        buffer.append(achievementTexts[index].substring(0, nameEnd));
        // The status suffix follows the current slot's unlocked flag.
        buffer.append(GameData.achievementsUnlocked[SaveManager.currentSlot-1][index]?"(已达成)":"(未达成)");
        return buffer.toString();
    }

    public static String getDescription(byte index) {
        // The description runs from just after the first "|" up to the "||". Names contain no "|",
        // so the first match is always the separator.
        int firstIndex=achievementTexts[index].indexOf("|")+1;
        int secondIndex=achievementTexts[index].indexOf("||");
        return achievementTexts[index].substring(firstIndex, secondIndex);
    }

    public static String getReward(byte index) {
        if (index<0) return "";
        // Adding 2 skips both characters of "||", so the reward text runs from there to the end of
        // the entry.
        int firstIndex=achievementTexts[index].indexOf("||")+2;
        int secondIndex=achievementTexts[index].length();
        return achievementTexts[index].substring(firstIndex, secondIndex);
    }
}
