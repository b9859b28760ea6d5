/*
 * Runs the player's hero once per frame and keeps its stats, items, equipment and pet.
 * updateByState first calls tick for timers, then acts on attributes[3]: control handles idle and
 * walk, then combo steps, skills, being held, hurt, getting up and death. strikeAll and strike
 * send damage out, boosted by comboBonus, and takeHit takes damage in after defense. updateStats
 * rebuilds every derived stat from growth curves, props, potion buffs, passive skills, worn
 * equipment and the pet, so equip, levelUp and potion expiry all end by calling it. init builds a
 * fresh hero, and enterStage places it in a stage.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * 玩家控制的英雄。
 * <br>attributes: [0] 种类 0, [2] 标志, [3] 状态, [6] 精灵编号(= 角色 1..5), [7] 动作, [8] x, [9] y,
 * [15] 移动方向(0左 1右 2上 3下 4左上 5右上 6左下 7右下), [16] 朝向(1 右)。
 * <br>stats: [0] 等级, [1] 步长, [2] 生命, [3] 最大生命, [4] 怒气, [5] 最大怒气, [6] 攻击, [7] 防御,
 * [8] 暴击率, [11] 技能点, [20] 职业(角色-1), [22]~[26] 各装备栏所穿装备的代码(-1 无),
 * [32] 幸运值, [33] 宠物点, [34]~[39] 被动技能值([35] 怒气消耗减免%)。
 * <br>状态: 0 站立, 1~4 连击, 5 行走, 12~15 技能, 16 被抓, 23~26 受伤(25 起为击倒), 27 起身, 28 死亡。
 */
public final class PlayerHero extends Actor {
	/**
	 * Values stored in attributes[3]; refresh maps each one to a sprite action through ACTIONS.
	 */
	private static final short ST_IDLE = 0;
	private static final short ST_WALK = 5;
	private static final short ST_SKILL = 12;
	private static final short ST_HELD = 16;
	private static final short ST_HURT = 23;
	/**
	 * States from 25 up count as knocked down, and isFinished makes the hero unhittable from here
	 * on, through getting up and death.
	 */
	private static final short ST_DOWN = 25;
	private static final short ST_GETUP = 27;
	private static final short ST_DEAD = 28;

	/** 状态对应的精灵动作:0 站立 1 行走 2~5 连击 6 受伤 7 击倒 8 起身 9 死亡 10 被抓 12~15 技能。 */
	private static final short[] ACTIONS = { 0, 2, 3, 4, 5, 1, 0, 0, 0, 0,
			0, 0, 12, 13, 14, 15, 10, 0, 0, 0, 0, 0, 0, 6, 6, 7, 7, 8, 9 };

	/**
	 * Key bit masks passed to KeyInput.isPressed (a new press) and KeyInput.isHeld (held down).
	 */
	private static final int KEY_UP = 0x0001;
	private static final int KEY_DOWN = 0x0002;
	private static final int KEY_LEFT = 0x0004;
	private static final int KEY_RIGHT = 0x0008;
	private static final int KEY_FIRE = 0x40000;
	/** 技能键 1, 3, 7, 9。 */
	private static final int[] SKILL_KEYS = { 0x0020, 0x0080, 0x0800, 0x2000 };
	/** 药水加攻防的持续帧数。 */
	private static final short BUFF_TIME = 1000;
	/** 连击计数无新命中后保持的帧数。 */
	private static final int COMBO_HOLD = 60;

	/** 未购买"突破等级上限"时的等级上限;购买后为 LEVEL_TOP。 */
	public static int maxLevel = 30;
	/**
	 * Returned by getLevelCap once purchased[5] is true.
	 */
	private static final int LEVEL_TOP = 100;

	/**
	 * Highest combo hit count so far, raised in tick and addCombo; static, so it outlives the hero
	 * instance.
	 */
	public static int bestStreak;
	public static int globalCombo;
	/** 百分比加成(与 stats 同下标):[6] 攻击%, [7] 防御%。 */
	public static short[] bonusStats = new short[40];
	/**
	 * Set by strike to the position of the last struck target; critFlash tells whether that hit
	 * was a critical.
	 */
	public static short flashX;
	public static short flashY;
	public static boolean critFlash;
	public static boolean sfxLock;
	/** 武器栏穿着装备。 */
	public static boolean itemEquipped;

	/**
	 * Indexed by the value useItem returns.
	 */
	public static final String[] useMessages = { "使用成功!", "生命和怒气已满,无需使用!",
			"该物品不能直接使用!" };
	/**
	 * Indexed by the value equip returns.
	 */
	public static final String[] equipMessages = { "装备成功!", "等级不够,不能装备!",
			"你的职业不能使用该装备!", "已卸下装备." };

	/** 背包:代码 -> Equipment(道具、宝石、宝箱;state[2] 数量)。 */
	public Hashtable items = new Hashtable();
	/** 装备:代码 -> Equipment(state[6] == 1 为已穿)。 */
	public Hashtable equipment = new Hashtable();
	/**
	 * Parallel arrays of eight: skillIds[k] is class*8+k, and skillCosts[k] is column 6 of that
	 * skill's skillInfo row.
	 */
	public Skill[] skills;
	public short[] skillIds;
	public short[] skillCosts;
	/** [0][k]:技能 k 还需冷却的帧数。 */
	public short[][] skillCooldowns = new short[][] { new short[8] };
	/**
	 * Active pet, also stored in pets; updateStats adds its stats[28] to the step length.
	 */
	public Minion pet;
	/** 宠物编号 -> Minion。 */
	public Hashtable pets = new Hashtable();
	/**
	 * Only increases, so each pet taken gets a new id, used as its String key in pets.
	 */
	public int petIdCounter;

	/**
	 * Raised by positive experience only, after the equipment bonus.
	 */
	public int score;
	public int exp;
	public int nextExp;
	public int showCount;
	public int peakScore;
	/** [0] 本次游戏时间(毫秒)。 */
	public int[] playTime = new int[1];
	/** 连击数 * 50。 */
	public int comboPoints;
	/** 距上次命中的帧数。 */
	public int ticksSinceHit;
	public int killCount;
	public int enemyKills;
	/**
	 * Index in Game.actors of the enemy holding the hero, or -1; setState clears it when the held
	 * state ends.
	 */
	public int holdTarget = -1;
	public boolean onMapMode;
	/**
	 * Once nonzero, later grantReward calls do nothing.
	 */
	public int rewardPercent;

	/** 永久加成(装备属性下标:[1] 最大生命, [3] 最大怒气, [4] 攻击, [5] 防御 ...),成就奖励等加在这里。 */
	public short[] props = new short[12];
	/** [0] 无敌帧, [1] 挣脱计数, [2] 药水攻击加成, [3] 药水防御加成, [4] 药水剩余帧。 */
	public short[] statusValues = new short[6];
	/** 所穿装备属性之和(装备属性下标)。 */
	public short[] equipStats = new short[12];
	/** 被动技能加值(与 stats 同下标)。 */
	public short[] skillBonus = new short[40];
	/** 不含装备和被动的属性(与 stats 同下标)。 */
	public short[] baseStats = new short[40];

	/** 成长表算出的本级基础值(装备属性下标)。 */
	private short[] growth = new short[12];
	/**
	 * Set when fire is pressed during a combo step; every setState clears it.
	 */
	private boolean comboQueued;
	/**
	 * Set by tick once the animation leaves its rest frame, so isAnimDone does not end a state on
	 * its very first frame.
	 */
	private boolean animStarted;
	/**
	 * 1 or -1 from defaultDir; hurt and knockdown slides move by twice or four times it.
	 */
	private int knockSpeed;

	/**
	 * Only allocates stats; init fills in a new hero.
	 */
	public PlayerHero() {
		this.stats = new short[40];
	}

	/**
	 * 新英雄。
	 *
	 * @param role 角色 1..5。
	 */
	public final void init(int role) {
		this.stats = new short[40];
		this.stats[0] = 1;
		this.stats[20] = (short) (role - 1);
		// Slots 22..26 hold worn equipment codes; -1 means empty.
		for (int i = 22; i <= 26; i++) {
			this.stats[i] = -1;
		}
		this.items = new Hashtable();
		this.equipment = new Hashtable();
		this.pets = new Hashtable();
		// Nulled so buildSkillIds always rebuilds; the arrays below are sized from its eight
		// entries.
		this.skillIds = null;
		this.buildSkillIds();
		this.skills = new Skill[this.skillIds.length];
		this.skillCosts = new short[this.skillIds.length];
		for (int k = 0; k < this.skills.length; k++) {
			this.skills[k] = new Skill(this.skillIds[k]);
			this.skillCosts[k] = GameData.skillInfo[this.skillIds[k]][6];
		}
		// The first skill is opened at no cost.
		this.skills[0].activateFree();
		this.skillCooldowns = new short[][] { new short[this.skills.length] };
		this.score = 0;
		this.exp = 0;
		this.playTime = new int[1];
		itemEquipped = false;
		// Starting pack: three each of two type-1 items, added without messages.
		this.addItems(Equipment.create((short) 1, (short) 0), 3, false);
		this.addItems(Equipment.create((short) 1, (short) 4), 3, false);
		this.pet = null;
		this.takePet();
		// Maximum health and rage exist only after updateStats, so both are filled after it.
		this.updateStats((byte) 0);
		this.stats[2] = this.stats[3];
		this.stats[4] = this.stats[5];
	}

	/** 还没有宠物时从宠物蓝本(Minion.instances)领一只。 */
	private void takePet() {
		Minion minion;
		// Takes a pet only when there is no active pet and pets is empty; if cloneByType returns
		// null, the hero stays without one.
		if (this.pet == null && this.pets.size() == 0
				&& (minion = Minion.cloneByType(5)) != null) {
			minion.petId = ++this.petIdCounter;
			this.pets.put(String.valueOf(minion.petId), minion);
			this.pet = minion;
		}
	}

	private void buildSkillIds() {
		// Skips the rebuild when ids already start at class*8; e.g. class 2 keeps ids 16..23.
		if (this.skillIds != null && this.skillIds[0] == this.stats[20] * 8) {
			return;
		}
		this.skillIds = new short[8];
		for (int k = 0; k < 8; k++) {
			this.skillIds[k] = (short) (this.stats[20] * 8 + k);
		}
	}

	/**
	 * 进入关卡:建立 attributes(精灵为当前角色),放到 (x, y),朝右站立。
	 */
	public final void enterStage(int x, int y) {
		// Same layout as attributes: [6] sprite is the current role, [8]/[9] position, [15] and
		// [16] set to 1, which is right.
		short[] data = new short[18];
		data[1] = -1;
		data[5] = -1;
		data[6] = (short) Game.currentRole;
		data[8] = (short) x;
		data[9] = (short) y;
		data[15] = 1;
		data[16] = 1;
		this.loadAttributes(data);
		this.takePet();
	}

	/** loadAttributes 之后的准备。 */
	public final void update() {
		this.buildSkillIds();
		this.holdTarget = -1;
		this.comboQueued = false;
		// Clears invulnerability frames left over from an earlier stage.
		this.statusValues[0] = 0;
		this.facing = this.attributes[16];
		this.defaultDir = this.attributes[15];
		// Same flag set that revive uses: flags 16 and 8 on, 8192 off.
		this.setFlag(16);
		this.setFlag(8);
		this.clearFlag(8192);
		this.updateStats((byte) 0);
		this.setState(ST_IDLE);
	}

	public final byte[][] buildFrames() {
		return null;
	}

	/** 能否被击中。 */
	public final boolean isFinished() {
		// Hittable only when not flagged 8192, health is positive, no invulnerability frames
		// remain and the state is below 25.
		short st = this.attributes[3];
		return !this.hasFlag(8192) && this.stats[2] > 0
				&& this.statusValues[0] <= 0 && st < ST_DOWN;
	}

	public final boolean isDead() {
		// The death state alone is not enough; flag 4096 must also be set.
		return this.attributes[3] == ST_DEAD && this.hasFlag(4096);
	}

	public final boolean isAttackAction() {
		short st = this.attributes[3];
		// Combo steps are 1..4, and skills are 12..15 (ST_SKILL to ST_SKILL+3).
		return st >= 1 && st <= 4 || st >= ST_SKILL && st < ST_SKILL + 4;
	}

	/**
	 * 敌人的攻击能否伤到英雄(也用于宠物)。被抓状态的敌人抓住英雄。
	 */
	public final boolean canHit(Actor attacker) {
		if (!this.isFinished()) {
			return false;
		}
		short st = this.attributes[3];
		// Skill states give full immunity.
		if (st >= ST_SKILL && st < ST_SKILL + 4) {
			return false;
		}
		// An enemy attacking from its state 10 grabs the hero: its actor index is stored (the last
		// match in the scan wins), six struggle presses are needed, and false means the grab does
		// no damage.
		if (attacker instanceof Enemy && attacker.attributes[3] == 10 && st != ST_HELD) {
			for (int k = 0; k < Game.actors.length; k++) {
				if (Game.actors[k] == attacker) {
					this.holdTarget = k;
				}
			}
			this.setState(ST_HELD);
			this.statusValues[1] = 6;
			return false;
		}
		// While held, other attacks miss.
		return st != ST_HELD;
	}

	public void setState(short st) {
		// Leaving the held state forgets the holder.
		if (this.attributes[3] == ST_HELD && st != ST_HELD) {
			this.holdTarget = -1;
		}
		// Clearing animStarted makes isAnimDone wait for the new action to play.
		this.comboQueued = false;
		this.animStarted = false;
		super.setState(st);
	}

	public final void refresh() {
		short st = this.attributes[3];
		// State 100 uses the walk action; e.g. state 25 maps to action 7, knocked down.
		if (st == 100) {
			st = ST_WALK;
		}
		// A state outside the table keeps the current frame.
		if (st >= 0 && st < ACTIONS.length) {
			this.setFrame(ACTIONS[st]);
		}
	}

	/** 动作播完一遍(动画回到开头);单帧动作站定两帧即算完。 */
	private boolean isAnimDone() {
		// Done when the animation is back at rest after having moved, or has sat at rest for more
		// than 2 ticks for single-frame actions.
		return this.isAtRest() && (this.animStarted || this.stateTicks > 2);
	}

	public final boolean updateByState() {
		// Runs first, so cooldowns, buffs and combo decay also count down while the hero is hurt
		// or dead.
		this.tick();
		short st = this.attributes[3];
		switch (st) {
			case ST_IDLE :
			case ST_WALK :
				this.control();
				break;
			case 1 :
			case 2 :
			case 3 :
			case 4 :
				if (KeyInput.isPressed(KEY_FIRE)) {
					this.comboQueued = true;
				}
				// applyFrameEvent is true on a hitting frame; the fourth step deals 150%, the
				// others 100%.
				if (this.applyFrameEvent()) {
					this.strikeAll(st == 4 ? 150 : 100);
				}
				if (this.isAnimDone()) {
					// A queued press moves the combo on, e.g. from state 2 to 3; after step 4 it
					// always returns to idle.
					if (this.comboQueued && st < 4) {
						this.turnByKeys();
						this.setState((short) (st + 1));
					} else {
						this.setState(ST_IDLE);
					}
				}
				break;
			case ST_SKILL :
			case ST_SKILL + 1 :
			case ST_SKILL + 2 :
			case ST_SKILL + 3 :
				if (this.applyFrameEvent()) {
					// Skill hits deal 200% before the frame damage scaling.
					this.strikeAll(200);
				}
				if (this.isAnimDone()) {
					this.setState(ST_IDLE);
				}
				break;
			case ST_HELD :
				// Each press counts statusValues[1] down from 6; breaking free gives 15
				// invulnerable frames.
				if (KeyInput.isPressed(KEY_FIRE | KEY_LEFT | KEY_RIGHT)) {
					if (--this.statusValues[1] <= 0) {
						this.statusValues[0] = 15;
						this.setState(ST_IDLE);
					}
				}
				break;
			case ST_GETUP :
				if (this.isAnimDone()) {
					// After getting up the hero is invulnerable for 30 frames.
					this.statusValues[0] = 30;
					this.setState(ST_IDLE);
				}
				break;
			case ST_DEAD :
				// With health still above zero, this state plays like a knockdown, which
				// updateHurt ends in getting up or death.
				if (this.stats[2] > 0) {
					this.updateHurt(ST_DOWN);
					break;
				}
				// Slides by knockSpeed while stateTicks is below 8.
				if (this.knockSpeed != 0 && this.stateTicks < 8) {
					this.tryMove(-1, this.knockSpeed, 0);
				}
				// Runs once, at the end of the death animation, while flag 4096 is still unset: it
				// holds the last frame and clears flag 8.
				if (this.isAnimDone() && !this.hasFlag(4096)) {
					this.setLastFrame(true);
					this.clearFlag(8);
				}
				break;
			case 100 :
				this.moveToTarget();
				break;
			default :
				// States 23..26 are hurt states; any other unlisted state returns to idle when its
				// animation ends.
				if (st >= ST_HURT && st < ST_GETUP) {
					this.updateHurt(st);
				} else if (this.isAnimDone()) {
					this.setState(ST_IDLE);
				}
				break;
		}
		return false;
	}

	private void updateHurt(short st) {
		// At stateTicks 1 it applies facing and derives the push direction from defaultDir.
		if (this.stateTicks == 1) {
			this.applyFacing();
			this.knockSpeed = this.defaultDir == 1 ? 1 : -1;
		}
		// Knockdowns slide four times knockSpeed while stateTicks is below 10, then end in death
		// or getting up.
		if (st >= ST_DOWN) {
			if (this.stateTicks < 10) {
				this.tryMove(-1, this.knockSpeed * 4, 0);
			}
			if (this.isAnimDone()) {
				this.setState(this.stats[2] <= 0 ? ST_DEAD : ST_GETUP);
			}
		} else {
			// Light hits slide twice knockSpeed while stateTicks is below 4, then end in death or
			// idle.
			if (this.stateTicks < 4) {
				this.tryMove(-1, this.knockSpeed * 2, 0);
			}
			if (this.isAnimDone()) {
				this.setState(this.stats[2] <= 0 ? ST_DEAD : ST_IDLE);
			}
		}
	}

	/** 每帧的计时:冷却、无敌、连击、游戏时间。 */
	private void tick() {
		this.stateTicks++;
		if (!this.isAtRest()) {
			this.animStarted = true;
		}
		// Cooldowns count down to 0 and stop there.
		short[] cool = this.skillCooldowns[0];
		for (int k = 0; k < cool.length; k++) {
			if (cool[k] > 0) {
				cool[k]--;
			}
		}
		if (this.statusValues[0] > 0) {
			this.statusValues[0]--;
		}
		// When the potion timer reaches 0, its attack and defense bonuses are cleared and stats
		// rebuilt.
		if (this.statusValues[4] > 0 && --this.statusValues[4] == 0) {
			this.statusValues[2] = 0;
			this.statusValues[3] = 0;
			this.updateStats((byte) 0);
		}
		// e.g. comboPoints 500 is 10 hits; after more than 60 ticks without a new hit the combo
		// resets.
		if (this.comboPoints > 0) {
			if (this.comboPoints / 50 > bestStreak) {
				bestStreak = this.comboPoints / 50;
			}
			if (++this.ticksSinceHit > COMBO_HOLD) {
				this.comboPoints = 0;
				this.ticksSinceHit = 0;
			}
		}
		// Adds Game.fps, cast to int, once per frame.
		this.playTime[0] += (int) Game.fps;
	}

	private void turnByKeys() {
		// Left wins when both are held; with neither held, direction and facing stay as they are.
		if (KeyInput.isHeld(KEY_LEFT)) {
			this.attributes[15] = 0;
			this.facing = 0;
			this.applyFacing();
		} else if (KeyInput.isHeld(KEY_RIGHT)) {
			this.attributes[15] = 1;
			this.facing = 1;
			this.applyFacing();
		}
	}

	/** 站立/行走时的按键:攻击、技能、八方向移动。 */
	private void control() {
		// Fire has priority over skills and movement.
		if (KeyInput.isPressed(KEY_FIRE)) {
			this.turnByKeys();
			this.setState((short) 1);
			return;
		}
		for (int k = 0; k < SKILL_KEYS.length; k++) {
			// Skill keys are tried in order; a failed cast falls through to the next key and then
			// to movement.
			if (KeyInput.isPressed(SKILL_KEYS[k]) && this.castSkill(k)) {
				return;
			}
		}
		boolean up = KeyInput.isHeld(KEY_UP);
		boolean down = KeyInput.isHeld(KEY_DOWN);
		boolean left = KeyInput.isHeld(KEY_LEFT);
		boolean right = KeyInput.isHeld(KEY_RIGHT);
		short dir = -1;
		// Diagonals are tested first, so up+left+right gives 4.
		if (up && left) {
			dir = 4;
		} else if (up && right) {
			dir = 5;
		} else if (down && left) {
			dir = 6;
		} else if (down && right) {
			dir = 7;
		} else if (left) {
			dir = 0;
		} else if (right) {
			dir = 1;
		} else if (up) {
			dir = 2;
		} else if (down) {
			dir = 3;
		}
		if (dir == -1) {
			if (this.attributes[3] != ST_IDLE) {
				this.setState(ST_IDLE);
			}
			return;
		}
		if (this.attributes[3] != ST_WALK) {
			this.setState(ST_WALK);
		}
		this.attributes[15] = dir;
		// Pure up or down movement keeps the current facing.
		if (dir != 2 && dir != 3) {
			this.facing = Actor.directionGroup(dir);
			this.applyFacing();
		}
		this.tryMove(dir, 0, 0);
	}

	/**
	 * 施放第 k 个主动技能:需已开启、冷却完毕、怒气足够。
	 */
	private boolean castSkill(int k) {
		Skill skill = this.skills[k];
		// Unopened or level-0 skills show a message; a running cooldown fails silently.
		if (!skill.isEnabled() || skill.getLevel() <= 0) {
			Game.showMessage("该技能尚未开启");
			return false;
		}
		if (this.skillCooldowns[0][k] > 0) {
			return false;
		}
		short cost = skill.getRageCost();
		if (this.stats[4] < cost) {
			Game.showMessage("怒气不足");
			return false;
		}
		this.stats[4] -= cost;
		// Cooldown comes from column 10 of the skill's skillInfo row.
		this.skillCooldowns[0][k] = GameData.skillInfo[skill.getSkillId()][10];
		this.turnByKeys();
		this.setState((short) (ST_SKILL + k));
		// Attack is raised by values[1] percent only while the skill's units spawn, e.g. 200 with
		// 50 gives 300. Units owned by the hero with attack 0 copy it and the crit rate; then
		// attack is restored.
		short[] values = skill.computeStats(skill.getLevel(), true);
		short attack = this.stats[6];
		this.stats[6] = (short) (attack + attack * values[1] / 100);
		CombatUnit.castSkill(GameData.skillInfo[skill.getSkillId()][11], this);
		for (int i = 0; i < Game.actorCount; i++) {
			Actor unit = Game.actors[Game.actorOrder[i]];
			if (unit instanceof CombatUnit && unit.owner == this && unit.stats[6] == 0) {
				unit.stats[6] = this.stats[6];
				unit.stats[8] = this.stats[8];
			}
		}
		this.stats[6] = attack;
		return true;
	}

	/** 本帧攻击框内的敌人和物件都受到一击。 */
	private void strikeAll(int percent) {
		short[] box = this.getMirroredBox();
		// A zero-width box means this frame has no attack area.
		if (box[0] == box[2]) {
			return;
		}
		int level = this.getHitLevel();
		int framePercent = this.getFrameDamage();
		if (framePercent > 0) {
			// Frame damage scales the percent, e.g. 150 at 80 gives 120.
			percent = percent * framePercent / 100;
		}
		for (int i = 0; i < Game.actorCount; i++) {
			Actor target = Game.actors[Game.actorOrder[i]];
			// Skips null entries, self, the pet, and targets that are not busy or not hittable.
			if (target == null || target == this || target == this.pet
					|| !target.isBusy() || !target.isFinished()) {
				continue;
			}
			// The fourth skill hits across rows; all other attacks need the same row.
			if (this.attributes[3] != ST_SKILL + 3 && !this.isSameRow(target)) {
				continue;
			}
			if (MathUtil.intersects(box, target.getWorldBox())) {
				this.strike(target, percent, level);
			}
		}
	}

	private void strike(Actor target, int percent, int level) {
		// An enemy dodges with a stats[13] percent chance: it switches to state 34 and takes no
		// damage.
		if (target instanceof Enemy && MathUtil.chance(target.stats[13], 100)) {
			target.setState((short) 34);
			return;
		}
		target.defaultDir = Actor.isGreater(target.attributes[8], this.attributes[8]);
		// Turrets never change state; levels up to 3 put the target into hurt state 23+level.
		if (!(target instanceof Turret) && level <= 3) {
			target.setState((short) (level + 23));
		}
		// Attack plus random(10) percent of it, then scaled; e.g. attack 100, roll 5, percent 150
		// gives 157.
		int damage = MathUtil.random(10) * this.stats[6] / 100 + this.stats[6];
		damage = damage * percent / 100;
		flashX = target.attributes[8];
		flashY = target.attributes[9];
		if (MathUtil.isCritical(this.stats[8])) {
			damage <<= 1;
			critFlash = true;
			if (target instanceof Enemy) {
				((Enemy) target).critHit = true;
			}
		} else {
			critFlash = false;
			// Non-critical hits spawn one of five effect frames from 33.
			EffectManager.spawn(Game.effectSprite, (short) (MathUtil.random(5) + 33), flashX, flashY, (byte) 1);
			if (target instanceof Enemy) {
				((Enemy) target).critHit = false;
			}
		}
		damage += this.comboBonus(damage);
		target.takeHit(this, damage);
		// Levels above 4, except 6, shake the screen.
		if (level > 4 && level != 6) {
			Game.shake(5, 400);
		}
		// Each hit gives 2 rage, capped by clampStats.
		this.stats[4] += 2;
		this.clampStats();
	}

	/** 连击越多伤害越高(与 CombatUnit 的技能伤害同表)。 */
	private int comboBonus(int damage) {
		// e.g. damage 100 at 25 hits falls in the 20 tier and adds 10.
		int hits = this.comboPoints / 50;
		if (hits >= 200) {
			return damage * 4;
		} else if (hits >= 100) {
			return damage * 3 / 2;
		} else if (hits >= 75) {
			return damage;
		} else if (hits >= 50) {
			return damage / 2;
		} else if (hits >= 30) {
			return damage / 3;
		} else if (hits >= 20) {
			return damage / 10;
		} else if (hits >= 10) {
			return damage / 20;
		}
		return 0;
	}

	public final void addCombo(int hits) {
		// Each hit is worth 50 points and restarts the COMBO_HOLD countdown.
		this.comboPoints += hits * 50;
		this.ticksSinceHit = 0;
		if (this.comboPoints / 50 > bestStreak) {
			bestStreak = this.comboPoints / 50;
		}
		Achievements.checkProgress((byte) 1, this.comboPoints / 50);
	}

	/**
	 * 受到伤害。调用者已设好受伤状态(23 + 受击等级)和 defaultDir。
	 */
	public final boolean takeHit(Actor attacker, int damage) {
		// Ignored once flagged 8192 or already at zero health.
		if (this.hasFlag(8192) || this.stats[2] <= 0) {
			return false;
		}
		int net = damage - this.stats[7];
		// Defense is subtracted and at least 1 always gets through, e.g. 30 against 40 gives 1.
		if (net <= 0) {
			net = 1;
		}
		this.addHealth(-net);
		// Being hit gives 5 rage and ends the combo.
		this.stats[4] += 5;
		this.clampStats();
		this.comboPoints = 0;
		this.ticksSinceHit = 0;
		// Each digit is an effect frame from 51 ('0' to 51), spaced 8 px apart and 52 px above the
		// hero.
		String digits = String.valueOf(net);
		for (int i = 0; i < digits.length(); i++) {
			EffectManager.spawn(Game.effectSprite, (short) (51 + digits.charAt(i) - 48),
					this.attributes[8] + i * 8, this.attributes[9] - 52, (byte) 1);
		}
		this.knockSpeed = this.defaultDir == 1 ? 1 : -1;
		if (this.stats[2] <= 0) {
			this.setState(ST_DEAD);
		}
		return true;
	}

	public final void drawSprite(Graphics g, int x, int y) {
		int hits = this.comboPoints / 50;
		if (Game.comboEnabled && hits >= 2) {
			g.setColor(0xFFCC00);
			g.drawString(hits + "连击", 170, 30, Graphics.RIGHT | Graphics.TOP);
		}
		// Blinks while invulnerable: hidden on frames whose counter has bit 1 set.
		if (this.statusValues[0] > 0 && (this.statusValues[0] & 2) != 0) {
			return;
		}
		super.drawSprite(g, x, y);
	}

	public final void addMoney(int amount) {
		Game.gold += amount;
		// Gold is kept within 0..9999999.
		if (Game.gold < 0) {
			Game.gold = 0;
		} else if (Game.gold > 9999999) {
			Game.gold = 9999999;
		}
	}

	public final int getLevelCap() {
		return DownloadManager.purchased[5] ? LEVEL_TOP : maxLevel;
	}

	/**
	 * 加经验(可为负:死亡惩罚)。够了就升级,等级不超过上限。
	 */
	public final void addExp(int amount) {
		if (amount > 0) {
			// Only gains are raised by equipStats[11] percent and added to score; losses are not.
			amount += amount * this.equipStats[11] / 100;
			this.score += amount;
		}
		this.exp += amount;
		if (this.exp < 0) {
			this.exp = 0;
		}
		int cap = this.getLevelCap();
		// A large gain can raise several levels in one call; levelUp refreshes nextExp.
		while (this.exp >= this.nextExp && this.stats[0] < cap) {
			this.exp -= this.nextExp;
			this.levelUp();
		}
		// At the cap, experience is held at nextExp.
		if (this.stats[0] >= cap && this.exp > this.nextExp) {
			this.exp = this.nextExp;
		}
	}

	/** 直接升 n 级(购买等级),不超过等级上限。 */
	public final void addLevels(int n) {
		int cap = this.getLevelCap();
		for (int i = 0; i < n && this.stats[0] < cap; i++) {
			this.levelUp();
		}
		if (this.exp > this.nextExp) {
			this.exp = this.nextExp;
		}
	}

	private void levelUp() {
		this.stats[0]++;
		// Each level gives 2 skill points and 1 pet point, then refills health and rage.
		this.stats[11] += 2;
		this.stats[33] += 1;
		this.updateStats((byte) 0);
		this.stats[2] = this.stats[3];
		this.stats[4] = this.stats[5];
		Game.showMessage("恭喜升级!当前等级" + this.stats[0]);
	}

	/** 原地复活:满血满怒,站起,短暂无敌。 */
	public final void revive() {
		this.stats[2] = this.stats[3];
		this.stats[4] = this.stats[5];
		this.clearFlag(8192);
		this.setFlag(16);
		this.setFlag(8);
		this.setState(ST_IDLE);
		// 60 invulnerable frames after reviving.
		this.statusValues[0] = 60;
	}

	/** PK 胜利的奖励:金币或一件道具,由奖励选择框(13)领取。 */
	public final void grantReward(int percent) {
		if (this.rewardPercent != 0) {
			return;
		}
		this.rewardPercent = percent;
		// Coins = level * percent * 2, e.g. level 10 at 50 gives 1000; the item is a random index
		// into itemInfo.
		DialogState.rewardCoins = (short) (this.stats[0] * percent * 2);
		DialogState.rewardItemId = (short) MathUtil.random(GameData.itemInfo.length);
		DialogState.rewardEquipId = -1;
	}

	public static void clearCooldowns() {
		if (Game.player == null) {
			return;
		}
		// Does nothing when there is no player.
		short[] cool = Game.player.skillCooldowns[0];
		for (int k = 0; k < cool.length; k++) {
			cool[k] = 0;
		}
		Game.player.comboPoints = 0;
		Game.player.ticksSinceHit = 0;
	}

	// ---------------------------------------------------------------- 属性

	private short grow(int row, int level) {
		short[] t = GameData.growthCurves[this.stats[20]][row];
		// Cubic in level, each term divided by 100 separately; e.g. coefficients {1,0,0,0} at
		// level 10 give 10.
		return (short) (level * level * level * t[0] / 100 + level * level * t[1] / 100
				+ level * t[2] / 100 + t[3] / 100);
	}

	/** 所穿装备的属性之和。 */
	public final void updateSlotStats() {
		for (int i = 0; i < this.equipStats.length; i++) {
			this.equipStats[i] = 0;
		}
		// Sums slots 22..26; getSlotStats gives zeros for an empty slot or a missing entry.
		for (int slot = 22; slot <= 26; slot++) {
			short[] add = this.getSlotStats(slot);
			for (int i = 0; i < this.equipStats.length && i < add.length; i++) {
				this.equipStats[i] += add[i];
			}
		}
		// itemEquipped tracks only slot 22.
		itemEquipped = this.stats[22] != -1;
	}

	/** 装备栏(stats 下标 22..26)所穿装备的属性;无则全 0。 */
	public final short[] getSlotStats(int slot) {
		if (this.stats[slot] != -1) {
			Equipment item = (Equipment) this.equipment.get(String.valueOf(this.stats[slot]));
			if (item != null) {
				// Returns the stored item's own stats array.
				return item.stats;
			}
		}
		return new short[12];
	}

	/**
	 * 重算属性:成长 + 装备 + 被动技能 + 宠物。
	 *
	 * @param kind 变化来源(0 全部, 1 装备, 2 技能, 5 宠物);总是全部重算。
	 */
	public final void updateStats(byte kind) {
		// kind is ignored; everything is rebuilt each time.
		this.buildSkillIds();
		int level = this.stats[0];
		short[] grown = this.growth;
		for (int row = 0; row < grown.length; row++) {
			// Each growth row adds the permanent props bonus of the same index.
			grown[row] = (short) (this.grow(row, level) + this.props[row]);
		}
		// Row 11 is the experience needed for the next level.
		this.nextExp = this.grow(11, level);
		// Copying stats first carries over unlisted entries such as level, health, rage, class and
		// slots.
		System.arraycopy(this.stats, 0, this.baseStats, 0, this.baseStats.length);
		this.baseStats[1] = 3;
		this.baseStats[3] = grown[1];
		this.baseStats[5] = grown[3];
		// Potion bonuses statusValues[2]/[3] go into base attack and defense.
		this.baseStats[6] = (short) (grown[4] + this.statusValues[2]);
		this.baseStats[7] = (short) (grown[5] + this.statusValues[3]);
		this.baseStats[8] = grown[6];
		this.baseStats[32] = grown[7];
		for (int i = 34; i < 40; i++) {
			this.baseStats[i] = 0;
		}
		for (int i = 0; i < this.skillBonus.length; i++) {
			this.skillBonus[i] = 0;
		}
		// Only skills from index 4 up are passive; Skill.codes maps each value to a stats index,
		// and negative codes are skipped.
		for (int k = 4; k < this.skills.length; k++) {
			Skill skill = this.skills[k];
			if (!skill.isEnabled() || skill.getLevel() <= 0) {
				continue;
			}
			short[] values = skill.computeStats(skill.getLevel(), true);
			for (int s = 0; s < values.length; s++) {
				if (Skill.codes[s] >= 0) {
					this.skillBonus[Skill.codes[s]] += values[s];
				}
			}
		}
		this.updateSlotStats();
		// Equipment entries 9 and 10 are attack and defense percent bonuses.
		bonusStats[6] = this.equipStats[9];
		bonusStats[7] = this.equipStats[10];
		short[] b = this.baseStats;
		short[] e = this.equipStats;
		short[] p = this.skillBonus;
		this.stats[1] = b[1];
		this.stats[3] = (short) (b[3] + e[1] + p[3]);
		this.stats[5] = (short) (b[5] + e[3] + p[5]);
		int attack = b[6] + e[4] + p[6];
		this.stats[6] = (short) (attack + attack * bonusStats[6] / 100);
		// Equipment defense counts twice: e.g. base 50, equip 20, 10% gives 20+7+50=77 before
		// passives.
		this.stats[7] = (short) (e[5] + (b[7] + e[5]) * bonusStats[7] / 100 + b[7] + p[7]);
		this.stats[8] = (short) (b[8] + e[6] + p[8]);
		this.stats[32] = (short) (b[32] + e[7] + p[32]);
		for (int i = 34; i < 40; i++) {
			this.stats[i] = p[i];
		}
		if (this.pet != null) {
			// The pet's stats[28] is added to the step length.
			this.stats[1] += this.pet.stats[28];
		}
		this.clampStats();
	}

	// ---------------------------------------------------------------- 物品

	public final void addItem(Equipment item, boolean notify) {
		this.addItems(item, 1, notify);
	}

	/** 背包里加 count 个同种物品(按代码叠加);装备转到 addEquipment。 */
	public final void addItems(Equipment item, int count, boolean notify) {
		// Equipment is not stacked: each extra copy is created fresh from state[1] and added on
		// its own.
		if (item.state[0] == 0) {
			this.addEquipment(item, notify);
			for (int i = 1; i < count; i++) {
				this.addEquipment(Equipment.create((short) 0, item.state[1]), notify);
			}
			return;
		}
		String key = String.valueOf(item.getCode());
		Equipment held = (Equipment) this.items.get(key);
		if (held == null) {
			held = Equipment.create(item.state[0], item.state[1]);
			this.items.put(key, held);
		}
		// Stack count lives in state[2], and stacks are keyed by code.
		held.state[2] = (short) (held.state[2] + count);
		if (notify) {
			Game.showMessage("获得" + item.getName() + " x" + count);
		}
	}

	/** 加一件装备(存一份副本);同代码已有时另取一个未用的代码。 */
	public final void addEquipment(Equipment source, boolean notify) {
		Equipment item = new Equipment();
		System.arraycopy(source.state, 0, item.state, 0, item.state.length);
		item.stats = new short[source.stats.length];
		System.arraycopy(source.stats, 0, item.stats, 0, item.stats.length);
		short code = item.getCode();
		// A taken code moves up by 0x1000 until free, e.g. 5 becomes 4101; the copy is stored with
		// count 1, not worn.
		while (this.equipment.get(String.valueOf(code)) != null) {
			code = (short) (code + 0x1000);
		}
		item.state[3] = code;
		item.state[2] = 1;
		item.state[6] = 0;
		this.equipment.put(String.valueOf(code), item);
		if (notify) {
			Game.showMessage("获得" + item.getName());
		}
	}

	public final int countItem(Equipment item) {
		Equipment held = (Equipment) this.items.get(String.valueOf(item.getCode()));
		return held == null ? 0 : held.state[2];
	}

	/** 从背包去掉 count 个;不够时不动并返回 false。 */
	public final boolean removeItems(Equipment item, int count) {
		String key = String.valueOf(item.getCode());
		Equipment held = (Equipment) this.items.get(key);
		// If there are too few, nothing changes; a stack that reaches 0 is removed.
		if (held == null || held.state[2] < count) {
			return false;
		}
		held.state[2] = (short) (held.state[2] - count);
		if (held.state[2] <= 0) {
			this.items.remove(key);
		}
		return true;
	}

	/** 去掉一件装备;穿着的不能去掉。 */
	public final boolean removeEquipment(Equipment item, int count) {
		String key = String.valueOf(item.getCode());
		Equipment held = (Equipment) this.equipment.get(key);
		// Missing or worn items fail; count is ignored.
		if (held == null || held.state[6] == 1) {
			return false;
		}
		this.equipment.remove(key);
		return true;
	}

	/**
	 * 使用背包里的道具。
	 *
	 * @return useMessages 的下标。
	 */
	public final int useItem(Equipment item) {
		// Only type 1, subtype 0 items are usable.
		if (item.state[0] != 1 || item.getSubType() != 0) {
			return 2;
		}
		short[] add = item.getStats();
		// Returns 1 when nothing would change, e.g. a health-only potion at full health.
		if ((add[0] <= 0 || this.stats[2] >= this.stats[3])
				&& (add[2] <= 0 || this.stats[4] >= this.stats[5])
				&& add[4] <= 0 && add[5] <= 0 && add[11] <= 0) {
			return 1;
		}
		this.stats[2] += add[0];
		this.stats[4] += add[2];
		this.clampStats();
		// A new attack or defense potion replaces the previous one and restarts the 1000-frame
		// timer.
		if (add[4] > 0 || add[5] > 0) {
			this.statusValues[2] = add[4];
			this.statusValues[3] = add[5];
			this.statusValues[4] = BUFF_TIME;
			this.updateStats((byte) 0);
		}
		if (add[11] > 0) {
			this.addExp(add[11]);
		}
		this.removeItems(item, 1);
		return 0;
	}

	/**
	 * 穿上装备,放到 stats[slot](22..26);再次穿同一件则卸下。
	 *
	 * @return equipMessages 的下标。
	 */
	public final int equip(Equipment item, int slot) {
		// Equipping the worn item in its own slot takes it off.
		if (this.stats[slot] == item.getCode() && item.state[6] == 1) {
			item.state[6] = 0;
			this.stats[slot] = -1;
			this.updateStats((byte) 1);
			return 3;
		}
		boolean allowed = false;
		// The item id in state[1] must appear in the class's list.
		short[] ids = GameData.classEquipment[this.stats[20]];
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == item.state[1]) {
				allowed = true;
				break;
			}
		}
		if (!allowed) {
			return 2;
		}
		// getValue(2) is the level requirement.
		if (this.stats[0] < item.getValue(2)) {
			return 1;
		}
		// Any item in the slot is marked not worn before the new one goes in.
		if (this.stats[slot] != -1) {
			Equipment old = (Equipment) this.equipment.get(String.valueOf(this.stats[slot]));
			if (old != null) {
				old.state[6] = 0;
			}
		}
		item.state[6] = 1;
		this.stats[slot] = item.getCode();
		this.updateStats((byte) 1);
		return 0;
	}
}
