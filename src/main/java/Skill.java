/*
 * Holds one skill's level, enabled flag and spent points, and reads its base numbers and text
 * templates from GameData. Costs are taken from the player's point pool in Game.player.stats[11],
 * and every successful change calls updateStats with 2. computeStats turns a level into 13 stat
 * slots. buildDescription then puts those numbers into a template wherever one of the 13
 * placeholder letters appears, and describe joins the current and next level texts.
 */
import java.util.Vector;

public final class Skill {
    private int skillId;
    public int level;
    private boolean enabled;
    private int spentPoints;
    private int maxLevel;
    private int points;
    private int limit;
    public static final String[] messages = new String[]{
        "\u52A0\u70B9\u6210\u529F!", "\u6280\u80FD\u70B9\u4E0D\u591F!", "\u7B49\u7EA7\u5DF2\u6EE1!", "\u65E0\u6B64\u6280\u80FD"
    };
    /**
     * Set once upgrade lands on a multiple of 10. getDisplayLevel then counts tiers from level-1.
     */
    boolean milestoneReached = false;
    /**
     * Letter s in a template stands for slot s of the array from computeStats. The order must
     * match those 13 slots.
     */
    private String[] placeholders = new String[]{"M", "N", "K", "Y", "D", "X", "E", "Z", "B", "L", "G", "P", "S"};
    public static final short[] codes = new short[]{-1, 6, -1, 3, 7, 3, 8, 34, 35, 36, 37, 38, 39};
    public static final int[] levelCaps = new int[]{32, 128, 2048, 8192};

    public Skill(int skillId) {
        this(skillId, 5);
    }

    /**
     * The one-argument constructor uses maxLevel 5. Every skill starts at level 0, disabled, with
     * limit 150.
     */
    public Skill(int skillId, int maxLevel) {
        this.skillId = skillId;
        this.level = 0;
        this.enabled = false;
        this.spentPoints = 0;
        this.maxLevel = maxLevel;
        this.limit = 150;
        this.points = 0;
    }

    public final int getSkillId() {
        return this.skillId;
    }

    public final int getLevel() {
        return this.level;
    }

    public final int getMaxLevel() {
        return this.maxLevel;
    }

    public final int getSpentPoints() {
        return this.spentPoints;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final int getPoints() {
        return this.points;
    }

    public final void setMaxLevel(int value) {
        this.maxLevel = value;
    }

    public final void setSpentPoints(int value) {
        this.spentPoints = value;
    }

    public final void setSkillId(int id) {
        this.skillId = id;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * Negative values are clamped to 0.
     */
    public final void setPoints(int points) {
        this.points = points;
        if (this.points < 0) {
            this.points = 0;
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final boolean isSpecial() {
        return GameData.skillInfo[this.skillId][1] == 2;
    }

    public final short[] getStats() {
        // Returns the GameData row itself, so writes to it change the shared table.
        return GameData.skillValues[this.skillId];
    }

    /**
     * Reaching level 1 costs column 6 of the skill's info row. Each level after that costs 1.
     */
    private int getActivateCost() {
        return this.level > 0 ? 1 : GameData.skillInfo[this.skillId][6];
    }

    /**
     * Same scheme as activation, but the first level's cost comes from column 2. A cost of 0 or
     * less blocks upgrade.
     */
    private int getUpgradeCost() {
        return this.level > 0 ? 1 : GameData.skillInfo[this.skillId][2];
    }

    /**
     * Level 23 gives tier 2 and sub-level 3.
     */
    public static int getTier(int level) {
        return level / 10;
    }

    public static int getSubLevel(int level) {
        return level % 10;
    }

    /**
     * Tier number is level/10+1, followed by a fixed suffix. A non-zero remainder adds "( + n)",
     * so level 23 shows tier 3 with "( + 3)".
     */
    public final String getLevelText() {
        String result = String.valueOf(GameData.skillTexts[this.skillId][0]) + " " + (this.level / 10 + 1) + "\u9636";
        if (this.level % 10 != 0) {
            result = String.valueOf(result) + "( + " + this.level % 10 + ")";
        }
        return result;
    }

    public final String getName() {
        return GameData.skillTexts[this.skillId][0];
    }

    public final int getDisplayLevel() {
        // Base level is column 0 of the info row. At level 10 with the milestone flag set,
        // (10-1)/10 adds 0. Without the flag, 10/10 adds 1.
        return this.milestoneReached ? GameData.skillInfo[this.skillId][0] + (this.level - 1) / 10 : GameData.skillInfo[this.skillId][0] + this.level / 10;
    }

    /**
     * For the next level at the cap, this returns a fixed message. The prefix appears only when
     * the upgrade cost is positive. A level-0 skill describes level 1 as its current level.
     */
    private String describeNext(boolean isNext, int playerClass) {
        if (isNext && this.isAtMaxLevel(this.level, playerClass)) {
            return "已到最高等级!";
        }
        StringBuffer result = new StringBuffer();
        if (this.getUpgradeCost() > 0) {
            result.append(isNext ? "下级," : "本级,");
        }
        String text = isNext ? this.buildDescription(this.level + 1) : (this.level == 0 ? this.buildDescription(1) : this.buildDescription(this.level));
        result.append(text);
        return result.toString();
    }

    /**
     * Enabled skills append the next level's text after an "&" separator.
     */
    public final String describe(int playerClass) {
        StringBuffer result = new StringBuffer();
        result.append(this.describeNext(false, playerClass));
        if (this.enabled) {
            result.append("&").append(this.describeNext(true, playerClass));
        }
        return result.toString();
    }

    /**
     * Fails without spending when the pool is short. On success it takes the cost, raises level by
     * one and enables the skill.
     */
    public final boolean activate() {
        if (Game.player.stats[11] < this.getActivateCost()) {
            return false;
        }
        Game.player.stats[11] -= this.getActivateCost();
        ++this.level;
        this.enabled = true;
        this.computeStats(this.level, true);
        Game.player.updateStats((byte)2);
        return true;
    }

    /**
     * Drops the level to 0 without refunding activation cost or spentPoints.
     */
    public final void deactivate() {
        if (!this.enabled) {
            System.out.println("\u6280\u80FD\u5DF2\u7ECF\u5C1A\u672A\u5F00\u542F,\u4E0D\u80FD\u5173\u95ED!");
            return;
        }
        this.level = 0;
        this.enabled = false;
        Game.player.updateStats((byte)2);
    }

    /**
     * Raises level and enables the skill without spending points or calling updateStats. An
     * already enabled skill is left unchanged.
     */
    public final void activateFree() {
        if (this.enabled) {
            System.out.println("\u6280\u80FD\u5DF2\u7ECF\u5F00\u542F\u8FC7\u4E86,\u8BF7\u4E0D\u8981\u91CD\u590D\u5F00\u542F!");
            return;
        }
        ++this.level;
        this.enabled = true;
    }

    private boolean isAtMaxLevel(int currentLevel, int playerClass) {
        // The cap comes from the class table row chosen by player stat 20, at column
        // playerClass*2+1, times 10 minus 1. A table value of 3 caps the level at 29.
        return currentLevel >= GameData.classSkills[Game.player.stats[20]][(playerClass << 1) + 1] * 10 - 1;
    }

    /**
     * Returns 3 when the cost is not positive, 2 at the cap, 1 when points are short and 0 on
     * success. The checks run in that order.
     */
    public final int upgrade(int playerClass) {
        if (this.getUpgradeCost() <= 0) {
            return 3;
        }
        if (this.isAtMaxLevel(this.level, playerClass)) {
            return 2;
        }
        if (Game.player.stats[11] < this.getUpgradeCost()) {
            return 1;
        }
        Game.player.stats[11] -= this.getUpgradeCost();
        this.spentPoints += this.getUpgradeCost();
        ++this.level;
        this.computeStats(this.level, true);
        Game.player.updateStats((byte)2);
        // Landing on 10, 20 and so on also sets DialogState.levelUpPending.
        if (this.level % 10 == 0) {
            this.milestoneReached = true;
            DialogState.levelUpPending = true;
        }
        return 0;
    }

    /**
     * Slot 0 is cut by player stat 35 as a percentage, using integer division. Slot 0 of 200 with
     * 25 gives 200-50 = 150.
     */
    public final short getRageCost() {
        short[] stats = this.computeStats(this.level, true);
        stats[0] -= Game.player.stats[35] * stats[0] / 100;
        return stats[0];
    }

    /**
     * Returns 13 zeros only when applyAdd is false and level is 0 or less. Every call shown passes
     * true.
     */
    public final short[] computeStats(int level, boolean applyAdd) {
        int i = 0;
        short[] stats = new short[13];
        if (!applyAdd && level <= 0) {
            return stats;
        }
        // The skill's position in the player's skillIds selects the formula. A skill not found
        // there keeps position 0 and uses the first formula.
        for (int v = 0; v < Game.player.skillIds.length; ++v) {
            if (Game.player.skillIds[v] != this.skillId) continue;
            i = v;
            break;
        }
        switch (i) {
            case 0: {
                stats[0] = (short)(GameData.skillInfo[this.skillId][9] + 15 * (level - 1));
                stats[1] = (short)(GameData.skillValues[this.skillId][4] + 2 * (level - 1));
                stats[2] = (short)(GameData.skillValues[this.skillId][9] + 2 * (level - 1));
                break;
            }
            case 1: {
                stats[0] = (short)(GameData.skillInfo[this.skillId][9] + 2 * (level - 1));
                stats[1] = (short)(GameData.skillValues[this.skillId][4] + 1 * (level - 1));
                stats[2] = (short)(GameData.skillValues[this.skillId][9] + 1 * (level - 1));
                break;
            }
            case 2: {
                stats[0] = (short)(GameData.skillInfo[this.skillId][9] + 20 * (level - 1));
                stats[1] = (short)(GameData.skillValues[this.skillId][4] + 1 * (level - 1));
                stats[2] = (short)(GameData.skillValues[this.skillId][9] + 1 * (level - 1));
                break;
            }
            case 3: {
                stats[0] = (short)(GameData.skillInfo[this.skillId][9] + 40 * (level - 1));
                stats[1] = (short)(GameData.skillValues[this.skillId][4] + 40 * (level - 1));
                stats[2] = (short)(GameData.skillValues[this.skillId][9] + 40 * (level - 1));
                break;
            }
            // Later positions read per-tier bonuses from text column 2 and apply them to every
            // slot whose placeholder letter appears in template column 1.
            default: {
                int tier = level / 10;
                int subLevel = level % 10;
                // per-tier bonus values, each followed by "-"
                String text = GameData.skillTexts[this.skillId][2];
                Vector buffVector = new Vector();
                int k = 0;
                short[] tierBonus = null;
                int index;
                // Only parts followed by a "-" are kept, so "3-5-" yields {3, 5} while a trailing
                // part with no "-" is dropped.
                while ((index = text.indexOf("-")) != -1) {
                    buffVector.addElement(text.substring(0, index));
                    text = text.substring(index + 1);
                }
                tierBonus = new short[buffVector.size()];
                byte j = 0;
                while (j < tierBonus.length) {
                    tierBonus[j] = (short)Integer.parseInt((String)buffVector.elementAt(j));
                    j = (byte)(j + 1);
                }
                String template = GameData.skillTexts[this.skillId][1];
                byte s = 0;
                while (s < this.placeholders.length) {
                    int index2 = template.indexOf(this.placeholders[s]);
                    if (index2 != -1) {
                        // Each full tier adds its bonus times 10, and the current tier's bonus is
                        // multiplied by the sub-level. With {3, 5} at level 12, that is 3*10 + 5*2
                        // = 40. The bonus list needs more than tier entries.
                        if (tier > 0) {
                            j = 0;
                            while (j < tier) {
                                stats[s] += (short)(tierBonus[j] * 10);
                                j = (byte)(j + 1);
                            }
                            stats[s] += (short)(tierBonus[tier] * subLevel);
                        } else {
                            // Below level 10, this is the level times the first bonus, so level 4
                            // with {3, 5} gives 12.
                            stats[s] = (short)((tier * 10 + subLevel) * tierBonus[tier]);
                        }
                    }
                    s = (byte)(s + 1);
                }
                break;
            }
        }
        return stats;
    }

    /**
     * Only the first occurrence of each placeholder letter is replaced, working through the
     * letters in slot order.
     */
    private String buildDescription(int level) {
        int index = 0;
        String s1 = null;
        String s2 = null;
        short[] stats = this.computeStats(level, true);
        String template = GameData.skillTexts[this.skillId][1];
        byte s = 0;
        while (s < this.placeholders.length) {
            if ((index = template.indexOf(this.placeholders[s])) != -1) {
                s1 = template.substring(0, index);
                s2 = template.substring(index + 1, template.length());
                template = String.valueOf(s1) + stats[s] + s2;
            }
            s = (byte)(s + 1);
        }
        return template;
    }

    /**
     * Returns all spentPoints to the pool and sets the level to 1. A skill already at level 1 is
     * left as it is, and the method returns false.
     */
    public final boolean resetLevel() {
        if (this.level == 1) {
            return false;
        }
        Game.player.stats[11] = (short)(Game.player.stats[11] + this.spentPoints);
        this.spentPoints = 0;
        this.level = 1;
        this.computeStats(this.level, true);
        Game.player.updateStats((byte)2);
        return true;
    }
}
