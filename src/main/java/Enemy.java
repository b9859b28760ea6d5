/*
 * Runs one enemy actor: update() builds its stats from level scaling, difficulty, per-level growth
 * curves and, in multiplayer, the opponent's numbers, then either holds a scripted frame or
 * prepares a flight path. updateByState() is the per-tick driver. It applies poison, burn and
 * freeze ticks, the knockback arc and any flight path. It then picks an actionState from distance,
 * hit boxes, chances and the mode counters, and dispatches on the current state in attributes[3]
 * to the helper for that state. Damage comes in through takeHit() and addHealth(), goes out
 * through performAttack() and hitOtherActors(), and updateDeath() pays out experience and spawns
 * drops. update() must run before the first tick, because every later method reads the stats array
 * and waypoints it creates.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Shares Actor's attributes and stats arrays, flags and frame helpers; attributes[3] is the
 * current state, attributes[8] and attributes[9] the position compared against the player and the
 * camera, and attributes[15] the move direction.
 */
public final class Enemy extends Actor {
    private boolean poisoned;
    private boolean burning;
    public boolean frozen;
    /**
     * The three status effects are created with the shared effect sprite and are only reset to
     * their own animation (71 poison, 70 freeze, 69 burn) when takeHit applies the status.
     */
    private Effect poisonEffect = new Effect(Game.effectSprite, (short)66, 0, 0, 0, 0, false, 0, 100);
    private Effect burnEffect = new Effect(Game.effectSprite, (short)66, 0, 0, 0, 0, false, 0, 100);

    private Effect freezeEffect = new Effect(Game.effectSprite, (short)66, 0, 0, 0, 0, false, 0, 100);
    /**
     * One timer is shared by poison, burn and freeze, so a new status from takeHit overwrites the
     * remaining time of any running one.
     */
    private int statusTimer;
    private int statusDamage;
    /**
     * Maps states 0..34 to the frame with the same index; refresh() treats state 100 separately.
     */
    private static final short[][] frameIndexMap = {new short[]{0}, new short[]{1}, new short[]{2}, new short[]{3}, new short[]{4}, new short[]{5}, new short[]{6}, new short[]{7}, new short[]{8}, new short[]{9}, new short[]{10}, new short[]{11}, new short[]{12}, new short[]{13}, new short[]{14}, new short[]{15}, new short[]{16}, new short[]{17}, new short[]{18}, new short[]{19}, new short[]{20}, new short[]{21}, new short[]{22}, new short[]{23}, new short[]{24}, new short[]{25}, new short[]{26}, new short[]{27}, new short[]{28}, new short[]{29}, new short[]{30}, new short[]{31}, new short[]{32}, new short[]{33}, new short[]{34}};

    /**
     * Decision made by the AI each tick and reset to 0 first: 1..8 and 9..16 are two sets of eight
     * directional moves, 17 leads to state 8, 18 to a melee state, 19 to the ranged state 11 and
     * 20 to a special state 12..15.
     */
    private int actionState;
    private boolean facingPlayer;
    /**
     * Added to state 5 when a melee attack starts, so it selects one of the melee states from 5
     * upward; setState clears it whenever the previous state was idle.
     */
    private int attackVariant;
    private Effect deathEffect;
    private Effect auraEffect;
    /**
     * Each mode counter is -1 while inactive; choosing a mode sets it to a start value and counts
     * it down on later ticks, while the other counters are set back to -1.
     */
    private int approachCounter = -1;
    private int evadeCounter = -1;
    private int guardCounter = -1;
    private int dodgeCounter = -1;
    private int flankCounter = -1;
    private int rangedCounter = -1;
    private int waitCounter = -1;
    /**
     * Ticks since the last hit; takeHit resets stats[15] from stats[14] only when more than 5
     * ticks have passed.
     */
    private int framesSinceHit;
    private boolean canSpecial = false;
    public boolean scripted = false;
    private short scriptedFrame = 0;
    /**
     * The twelve values computed from the growth curve for this level; index 1 is max hp, 3 feeds
     * stats[4] and stats[5], 4..6 feed stats[6..8] and 11 is the experience reward.
     */
    private short[] statValues = new short[12];
    private int hp;
    private int maxHp;
    /**
     * Counts knockback ticks; the vertical step is applied only on even counts, so the arc
     * advances every second tick.
     */
    private int knockbackTicks;
    /**
     * Holds stats[1] while chasePlayer temporarily moves at hitCount speed.
     */
    private short savedVelocity = 0;
    /**
     * Toggled on each rest point of the charge state, so the charge animation plays twice before
     * the follow-up state.
     */
    private boolean chargeReady;
    /**
     * One row per path segment: [flyer path index, repeat count, repeats done, current step, frame
     * to show].
     */
    private short[][] waypoints;
    private int loopCount;
    private boolean rewardsGiven;
    private boolean stunned = false;
    private boolean recovering = false;
    /**
     * Ticks left to draw the health bar; hurt states set it to 30 and drawSprite counts it down
     * once per draw.
     */
    private int flashTimer = 0;
    /**
     * Picks the second glyph set (offset 51 instead of 41) for damage numbers.
     */
    boolean critHit;
    /**
     * Direction captured while the guard mode starts; -1 until then, which matches no case and
     * leaves actionState at 0.
     */
    private int guardDir = -1;
    /**
     * Set when this frame's attack connected with the player or pet, which stops the frame
     * movement being added to animOffsets[1] at the end of updateByState.
     */
    private boolean skipAttackTick;
    /**
     * Height recorded while idle, walking or moving to a target; knockdown and state 28 snap back
     * to it.
     */
    private short jumpBaseY;
    /**
     * Height of the ground under the enemy; it follows the y position every tick unless a
     * knockback arc is running.
     */
    public short groundY;
    private boolean knockedBack;
    private short knockbackSpeed;
    private short knockbackAccel;

    /**
     * The bonuses are added to the attributes array in place, so each further call to update()
     * adds them again before they are copied into stats.
     */
    public final void update() {
        // attributes[44] becomes the level in stats[43], attributes[46] the drop chance stats[38],
        // and attributes[48] both stats[40] and stats[49].
        this.attributes[44] += LevelScaling.bonus;
        this.attributes[46] += LevelScaling.bonus;
        this.attributes[48] += LevelScaling.bonus;
        this.attributes[48] += LevelScaling.bonus;
        // With difficulty on, difficulty 1 raises the level by 5 and difficulty 2 by 15; without
        // it, only stage code "01" gets 10 extra levels.
        if (Game.difficultyEnabled) {
            if (Game.difficulty == 1) {
                this.attributes[44] += 5;
            } else if (Game.difficulty == 2) {
                this.attributes[44] += 15;
            }
        } else if (Game.stageCodes[Game.stageIndex].equals("01")) {
            this.attributes[44] += 10;
        }

        if (Game.rosterMode) {
            // The roster slot is 1-based, hence the -1 when indexing the sprite table.
            this.attributes[6] = UiConstants.rosterSpriteIds[Game.rosterSlot - 1];
        }
        // in multiplayer the opponent's hero type (1..5) picks the enemy sprite (10..14) that plays it
        if (Game.multiplayer) {
            // Runs after the roster override, so in multiplayer the opponent type wins.
            this.attributes[6] = (short)(9 + Game.opponentType);
        }

        if (Game.multiplayer) {
            // Special attacks (actionState 20 and the 21 recovery path) are only possible in
            // multiplayer and only for sprites listed in specialSpriteIds.
            this.canSpecial = Game.contains(UiConstants.specialSpriteIds, this.attributes[6]);
        } else {
            this.canSpecial = false;
        }
        // A new stats array is made on every call, so earlier run-time values such as the path
        // mode in stats[35] or the loop index in stats[33] start from zero again.
        this.stats = new short[50];
        this.defaultDir = this.attributes[15];
        this.facing = this.attributes[16];
        // stats[16] and stats[17] are the width and height of the evade trigger box centred on the
        // enemy; values of zero or below fall back to 600 by 200.
        this.stats[16] = this.attributes[25];
        this.stats[17] = this.attributes[26];
        if (this.stats[16] <= 0) {
            this.stats[16] = 600;
        }

        if (this.stats[17] <= 0) {
            this.stats[17] = 200;
        }

        // The remaining attributes are copied as box sizes (18..25), mode chances (26..32), the
        // post-path state (36) and drop settings (37..49).
        this.stats[18] = this.attributes[27];
        this.stats[19] = this.attributes[28];
        this.stats[20] = this.attributes[29];
        this.stats[21] = this.attributes[30];
        this.stats[22] = this.attributes[31];
        this.stats[23] = this.attributes[32];
        this.stats[24] = this.attributes[33];
        this.stats[25] = this.attributes[34];
        this.stats[26] = this.attributes[35];
        this.stats[29] = this.attributes[38];
        this.stats[30] = this.attributes[39];
        this.stats[27] = this.attributes[36];
        this.stats[28] = this.attributes[37];
        this.stats[13] = this.attributes[23];
        this.stats[31] = this.attributes[40];
        this.stats[32] = this.attributes[41];
        this.stats[36] = this.attributes[42];
        this.stats[37] = this.attributes[45];
        this.stats[38] = this.attributes[46];
        this.stats[39] = this.attributes[47];
        this.stats[40] = this.attributes[48];
        this.stats[41] = this.attributes[49];
        // The second drop slot reuses the chance in attributes[48], after the level-scaling bonus.
        this.stats[49] = this.attributes[48];
        this.stats[42] = this.attributes[43];
        this.stats[43] = this.attributes[44];
        this.stats[44] = this.attributes[51];
        this.stats[46] = this.attributes[52];
        this.stats[47] = this.attributes[49];
        // attributes[50] is stored one lower in stats[48].
        this.stats[48] = (short)(this.attributes[50] - 1);
        // For the two rosterB sprites in multiplayer the AI is reshaped: several mode chances and
        // the flank box are zeroed, and the ranged box becomes 400 by 600 with an 80 percent
        // chance.
        if (Game.multiplayer && (this.attributes[6] == UiConstants.rosterB[0] || this.attributes[6] == UiConstants.rosterB[1])) {
            this.stats[31] = 80;
            this.stats[30] = 0;
            this.stats[26] = 0;
            this.stats[24] = 400;
            this.stats[25] = 600;
            this.stats[26] = 0;
            this.stats[27] = 0;
            this.stats[20] = 0;
            this.stats[21] = 0;
        }

        // All modes start inactive so the first AI tick can choose freely.
        this.approachCounter = -1;
        this.evadeCounter = -1;
        this.guardCounter = -1;
        this.dodgeCounter = -1;
        this.flankCounter = -1;
        this.waitCounter = -1;
        this.rangedCounter = -1;

        // each stat grows as a cubic polynomial of the level
        short levelNum = this.stats[43];

        // Each of the 12 stats uses row stats[42] of growthCurves as four coefficients given in
        // hundredths.
        for (int i = 0; i < 12; ++i) {
            short cubic = GameData.growthCurves[this.stats[42]][i][0];
            short square = GameData.growthCurves[this.stats[42]][i][1];
            short linear = GameData.growthCurves[this.stats[42]][i][2];
            short init = GameData.growthCurves[this.stats[42]][i][3];
            // Each term is divided by 100 on its own; for example level 10 with coefficients 1,
            // 20, 300, 5000 gives 1000/100 + 2000/100 + 3000/100 + 5000/100 = 10 + 20 + 30 + 50 =
            // 110.
            int value = levelNum * levelNum * levelNum * cubic / 100 + levelNum * levelNum * square / 100 + linear * levelNum / 100 + init / 100;
            if (i == 1) {
                // maxHp keeps the full int value, while the short cast below wraps anything above
                // 32767.
                this.maxHp = value;
            }

            this.statValues[i] = (short)value;
        }

        // stats[2] and stats[3] both start at the computed max hp, and addHealth keeps stats[2]
        // equal to hp.
        this.stats[2] = this.stats[3] = this.statValues[1];
        this.hp = this.maxHp;
        this.stats[4] = this.stats[5] = this.statValues[3];
        this.stats[6] = this.statValues[4];
        this.stats[7] = this.statValues[5];
        this.stats[8] = this.statValues[6];
        if (Game.multiplayer) { // multiplayer:
            // In multiplayer the level, stats[6], stats[7] and hp are replaced by the opponent's
            // values; parseInt throws NumberFormatException if any of these strings is not a
            // number.
            this.stats[43] = (short)Integer.parseInt(GameMenu.opponentStats[1]);
            this.stats[6] = (short)Integer.parseInt(GameMenu.opponentStats[2]);
            this.stats[7] = (short)Integer.parseInt(GameMenu.opponentStats[3]);
            this.stats[2] = this.stats[3] = (short)Integer.parseInt(GameMenu.opponentStats[4]);
            // hp and maxHp are reset from the opponent value so addHealth clamps against it
            // instead of the growth curve.
            this.hp = this.maxHp = this.stats[3];
        }

        this.deathEffect = new Effect(Game.effectSprite, (short)66, 0, 0, 0, 0, false, 0, 100);
        // drawSprite draws the aura under the same stats[47] test, so the effect exists whenever
        // it is drawn.
        if (this.stats[47] == 1) {
            this.auraEffect = new Effect(Game.effectSprite, (short)68, 0, 0, 0, 0, false, -1, 100);
        }

        // Flag 1024 marks a scripted enemy: it only holds the frame from attributes[7] and never
        // runs the AI or a flight path.
        if (hasFlag(1024)) {
            this.scripted = true;
            this.scriptedFrame = this.attributes[7];
        }
        // initPath runs last because it writes stats[35] and may call setState, both of which need
        // the new stats array.
        if (!scripted) initPath();
    }

    @Override
    public final void refresh() {
        // State 100 (move-to) has no entry in frameIndexMap and always shows frame 1.
        if (this.attributes[3] == 100) {
            super.setFrame((short)1);
            return;
        }
        if (this.attributes[3] < frameIndexMap.length) {
            super.setFrame(frameIndexMap[this.attributes[3]][0]);
        }
    }

    @Override
    public final void addHealth(int amount) {
        this.hp += amount;
        if (this.hp < 0) {
            this.hp = 0;
        } else if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        this.stats[2] = (short)this.hp;

        String digits = String.valueOf(Math.abs(amount));
        // Digit glyphs are consecutive, so glyph = offset + digit; charAt(i) - 48 turns the
        // character '0'..'9' into 0..9.
        int charOffset = 41 + (this.critHit ? 10 : 0);

        for (int i = 0; i < digits.length(); ++i) {
            // For amount -23 without a crit, digits "23" spawn glyphs 43 and 44 at x and x + 15,
            // 52 pixels above the feet, in screen coordinates.
            EffectManager.spawn(Game.effectSprite, (short)(charOffset + digits.charAt(i) - 48), this.attributes[8] + i * 15 - Game.cameraX, this.attributes[9] - 52 - Game.cameraY, 0, 0, 0, 0, null, (byte)1);
        }

        // Reaching zero starts death state 30 and sets flag 16384, except in state 17, where
        // updateFallen moves to state 31 itself once the fall ends.
        if (this.hp <= 0 && this.attributes[3] != 17) {
            this.setState((short)30);
            this.setFlag(16384);
        }
    }

    @Override
    public final boolean updateByState() {
        if (this.scripted) {
            // Scripted enemies hold their frame once the current animation is at rest and do
            // nothing else.
            if (isAtRest()) {
                this.setFrame(this.scriptedFrame);
            }
            return false;
        }

        // Poison needs Game.fps of at least 2, since damage lands whenever the timer is a multiple
        // of fps/2; with fps 20 that is every 10 ticks.
        if (this.poisoned) {
            --this.statusTimer;
            if (this.statusTimer > 0 && !hasFlag(8192)) {
                // A poisoned enemy is forced back to idle at each rest point, and idle takes no AI
                // actions while poisoned.
                if (isAtRest()) {
                    this.setState((short)0);
                }
                if (this.statusTimer % (Game.fps >> 1) == 0L) {
                    this.addHealth(-this.statusDamage);
                }
            } else {
                this.poisoned = false;
            }
        }

        if (this.burning) {
            --this.statusTimer;
            // Burning is cleared only after this tick's damage check, so a tick that reaches zero
            // can still deal one last hit.
            if (this.statusTimer <= 0) {
                this.burning = false;
            }
            if (this.statusTimer % (Game.fps >> 1) == 0L) {
                this.addHealth(-this.statusDamage);
            }
        }

        // Freeze only counts down while the enemy is on the ground and drains two per tick, so it
        // lasts half as many ticks as the timer; flag 4096 stays set until it runs out.
        if (this.frozen && this.attributes[9] == this.groundY) {
            this.setFlag(4096);
            this.statusTimer -= 2;
            if (this.statusTimer <= 0) {
                this.clearFlag(4096);
                this.frozen = false;
            }
            if (this.statusTimer % (Game.fps >> 1) == 0L) {
                this.addHealth(-this.statusDamage);
            }
        }

        // An idle, walking or move-to enemy whose y is above 170 is moved to y 260 and skips the
        // rest of this tick.
        if (this.attributes[9] < 170 && (this.attributes[3] == 100 || this.attributes[3] == 0 || this.attributes[3] == 1 || this.attributes[3] == 0 || this.attributes[3] == 32 || this.attributes[3] == 2)) {
            this.setPosition(this.attributes[8], (short)260);
            return false;
        }

        if (this.knockedBack) {
            // The landing test runs before the step, so the enemy lands on the tick after it
            // passes groundY, or at once if the acceleration is 0.
            if (this.attributes[9] >= this.groundY + 1 || this.knockbackAccel == 0) {
                this.attributes[9] = this.groundY;
                this.stats[1] = 0;
                // Landing from launch state 26 goes straight to state 33 and skips the rest of the
                // tick; other states only end the arc.
                if (this.attributes[3] == 26) {
                    this.attributes[4] = 0;
                    this.knockedBack = false;
                    this.setState((short)33);
                    return false;
                }

                this.attributes[4] = 0;
                this.knockedBack = false;
            }

            // With a launch speed of -12 and acceleration 2 the offsets from groundY go -12, -22,
            // -30, -36, -40, -42, -42, -40 and back down, so the peak is 42 pixels above the
            // ground.
            if (this.knockbackTicks % 2 == 0) {
                this.attributes[9] += this.knockbackSpeed;
                this.knockbackSpeed = (short)((int)(knockbackSpeed + knockbackAccel));
            }

            this.knockbackTicks++;
        } else {
            // Outside a knockback, groundY tracks y so the next arc starts from the current
            // height.
            this.groundY = this.attributes[9];
        }

        // When enemiesIdle is set, every enemy returns to idle unless it is hurt, dying or in one
        // of the listed recovery states.
        if (Actor.enemiesIdle && this.attributes[3] != 30 && this.attributes[3] != 23 && this.attributes[3] != 24 && this.attributes[3] != 28 && this.attributes[3] != -1 && this.attributes[3] != 21 && this.attributes[3] != 31) {
            this.setState((short)0);
        }

        // follow the scripted flight path
        if (this.stats[35] == 0) {
            if (this.stats[35] != 1) {
                short[][] flyerPath = FlyerLoader.flyerData;
                // The segment index wraps to 0 if it has run past the list.
                if (this.stats[33] >= this.waypoints.length) {
                    this.stats[33] = 0;
                }

                short pathA = this.waypoints[this.stats[33]][0];
                short pathB = this.waypoints[this.stats[33]][3];
                // The flyer path holds x and y offsets interleaved, so step n reads entries 2n and
                // 2n + 1; the offset is added to the current position.
                int rawX = this.attributes[8] + flyerPath[pathA][pathB << 1];
                int rawY = this.attributes[9] + flyerPath[pathA][(pathB << 1) + 1];
                int clampedX;
                // Positions outside the map snap to half a view from that edge; for example a raw
                // x of -4 on a 240-wide view becomes 120.
                if (rawX <= 0) {
                    clampedX = Game.tileMap.getViewWidth() >> 1;
                } else if (rawX >= Game.tileMap.getMapWidth()) {
                    clampedX = Game.tileMap.getMapWidth() - (Game.tileMap.getViewWidth() >> 1);
                } else {
                    clampedX = rawX;
                }

                int clampedY;
                if (rawY <= 0) {
                    clampedY = Game.tileMap.getViewHeight() >> 1;
                } else if (rawY >= Game.tileMap.getMapHeight()) {
                    clampedY = Game.tileMap.getMapHeight() - (Game.tileMap.getViewHeight() >> 1);
                } else {
                    clampedY = rawY;
                }

                this.setPosition((short)clampedX, (short)clampedY);
                this.waypoints[this.stats[33]][3] = (short)(this.waypoints[this.stats[33]][3] + 1);
                // Steps restart at 1 after a repeat, so entry pair 0 is only used if the step is
                // 0.
                if (this.waypoints[this.stats[33]][3] >= flyerPath[this.waypoints[this.stats[33]][0]].length / 2) {
                    this.waypoints[this.stats[33]][2] = (short)(this.waypoints[this.stats[33]][2] + 1);
                    if (this.waypoints[this.stats[33]][2] < this.waypoints[this.stats[33]][1]) {
                        this.waypoints[this.stats[33]][3] = 1;
                    } else {
                        this.stats[33] = (short)(this.stats[33] + 1);
                        // Moving to the next segment resets its repeat count and shows that
                        // segment's frame.
                        if (this.stats[33] < this.waypoints.length) {
                            this.waypoints[this.stats[33]][2] = 0;
                            this.setFrame(this.waypoints[this.stats[33]][4]);
                        } else if (this.stats[34] == -1) {
                            this.stats[33] = 0;

                            for (int z = 0; z < this.waypoints.length; ++z) {
                                for (int k = 0; k < this.waypoints[0].length; ++k) {
                                    this.waypoints[z][2] = 0;
                                    this.waypoints[z][3] = 1;
                                }
                            }
                        } else if (this.stats[34] > this.loopCount + 1) {
                            this.stats[33] = 0;

                            for (int z = 0; z < this.waypoints.length; ++z) {
                                for (int k = 0; k < this.waypoints[0].length; ++k) {
                                    this.waypoints[z][2] = 0;
                                    this.waypoints[z][3] = 1;
                                }
                            }

                            this.loopCount++;
                        } else {
                            this.stats[35] = 1;
                            this.setState(this.stats[36]);
                        }
                    }
                }
            }
            return false;
        }

        // Flag 8192 is set when the death sequence finishes, and stops the AI and all state
        // handling.
        if (hasFlag(8192)) {
            return false;
        }

        ++this.stateTicks;
        ++this.framesSinceHit;
        this.actionState = 0;
        // Straight-line distance to the player; together with absDy it sets the close range used
        // below (within 16 pixels and within 4 pixels vertically).
        int dist = MathUtil.sqrt(Math.abs((this.attributes[8] - Game.player.attributes[8]) * (this.attributes[8] - Game.player.attributes[8]) + (this.attributes[9] - Game.player.attributes[9]) * (this.attributes[9] - Game.player.attributes[9])));
        Math.abs(this.attributes[8] - Game.player.attributes[8]);
        int absDy = Math.abs(this.attributes[9] - Game.player.attributes[9]);
        // Outside the active area, widened by 10 pixels to the left and right, the enemy always
        // takes the evade mode and heads back toward the player.
        if (!MathUtil.containsPoint(this.attributes[8], this.attributes[9], new short[]{(short)(Game.activeArea[0] - 10), Game.activeArea[1], (short)(Game.activeArea[2] + 10), Game.activeArea[3]})) {
            this.approachCounter = -1;
            this.guardCounter = -1;
            this.dodgeCounter = -1;
            this.flankCounter = -1;
            this.rangedCounter = -1;
            this.waitCounter = -1;
            if (this.evadeCounter < 0) {
                this.evadeCounter = 15;
            } else if (this.evadeCounter >= 0) {
                --this.evadeCounter;
            }

            short dir = this.directionTo(Game.player.attributes[8], Game.player.attributes[9], 8);
            // Roughly 80 percent of these ticks use the 9..16 move set, then 80 percent of the
            // rest use the 1..8 set, and the remainder attacks, as a special if allowed.
            if (MathUtil.chance(80, 100)) {
                if (Game.tileMap.isBlocked(this.attributes[8] + 16, this.attributes[9]) || Game.tileMap.isBlocked(this.attributes[8] - 16, this.attributes[9])) {
                    this.actionState = 2;
                }

                switch (dir) {
                    case 0:
                        this.actionState = 11;
                        break;
                    case 1:
                        this.actionState = 12;
                        break;
                    case 2:
                        this.actionState = 9;
                        break;
                    case 3:
                        this.actionState = 10;
                        break;
                    case 4:
                        this.actionState = 13;
                        break;
                    case 5:
                        this.actionState = 14;
                        break;
                    case 6:
                        this.actionState = 15;
                        break;
                    case 7:
                        this.actionState = 16;
                        break;
                    default:
                        break;
                }
            } else if (MathUtil.chance(80, 100)) {
                switch (dir) {
                    case 0:
                        this.actionState = 3;
                        break;
                    case 1:
                        this.actionState = 4;
                        break;
                    case 2:
                        this.actionState = 1;
                        break;
                    case 3:
                        this.actionState = 2;
                        break;
                    case 4:
                        this.actionState = 5;
                        break;
                    case 5:
                        this.actionState = 6;
                        break;
                    case 6:
                        this.actionState = 7;
                        break;
                    case 7:
                        this.actionState = 8;
                        break;
                    default:
                        break;
                }
            } else if (MathUtil.chance(70) && this.canSpecial) {
                this.actionState = 20;
            } else {
                this.actionState = 18;
            }
        } else if (this.evadeCounter >= 0 && this.approachCounter < 0 && this.guardCounter < 0 && this.dodgeCounter < 0 && this.flankCounter < 0 && this.rangedCounter < 0 && this.waitCounter < 0
                || MathUtil.intersects(new short[]{(short)(Game.player.attributes[8] - 5), (short)(Game.player.attributes[9] - 20), (short)(Game.player.attributes[8] + 5), Game.player.attributes[9]},
                new short[]{(short)(this.attributes[8] - this.stats[16] / 2), (short)(this.attributes[9] - this.stats[17] / 2),
                (short)(this.attributes[8] + this.stats[16] / 2), (short)(this.attributes[9] + this.stats[17] / 2)}) && MathUtil.chance(this.stats[26])
                && this.approachCounter < 0 && this.guardCounter < 0 && this.dodgeCounter < 0 && this.flankCounter < 0 && this.rangedCounter < 0 && this.waitCounter < 0) {
            // At close range evade gives way to a short flank count of 1 and an immediate attack.
            if (dist <= 16 && absDy <= 4) {
                this.evadeCounter = -1;
                this.approachCounter = -1;
                this.guardCounter = -1;
                this.dodgeCounter = -1;
                this.waitCounter = -1;
                this.rangedCounter = -1;
                if (this.flankCounter < 0) {
                    this.flankCounter = 1;
                } else if (this.flankCounter >= 0) {
                    --this.flankCounter;
                }

                if (MathUtil.chance(70) && this.canSpecial) {
                    this.actionState = 20;
                } else {
                    this.actionState = 18;
                    // attackVariant picks the melee state from 5 upward that state 0 or 1 starts
                    // through case 18.
                    this.attackVariant = MathUtil.random(3);
                }
            } else {
                this.approachCounter = -1;
                this.guardCounter = -1;
                this.dodgeCounter = -1;
                this.flankCounter = -1;
                this.rangedCounter = -1;
                this.waitCounter = -1;
                if (this.evadeCounter < 0) {
                    this.evadeCounter = 15;
                } else if (this.evadeCounter >= 0) {
                    --this.evadeCounter;
                }

                // Otherwise evade runs for 16 ticks (15 down to 0) and moves toward the player on
                // the 1..8 set.
                short dir = this.directionTo(Game.player.attributes[8], Game.player.attributes[9], 8);
                switch (dir) {
                    case 0:
                        this.actionState = 3;
                        break;
                    case 1:
                        this.actionState = 4;
                        break;
                    case 2:
                        this.actionState = 1;
                        break;
                    case 3:
                        this.actionState = 2;
                        break;
                    case 4:
                        this.actionState = 5;
                        break;
                    case 5:
                        this.actionState = 6;
                        break;
                    case 6:
                        this.actionState = 7;
                        break;
                    case 7:
                        this.actionState = 8;
                        break;
                    default:
                        break;
                }
            }
        } else if (this.approachCounter >= 0 && this.evadeCounter < 0 && this.guardCounter < 0 && this.dodgeCounter < 0 && this.flankCounter < 0 && this.rangedCounter < 0 && this.waitCounter < 0
                || MathUtil.intersects(new short[]{(short)(Game.player.attributes[8] - 5), (short)(Game.player.attributes[9] - 20), (short)(Game.player.attributes[8] + 5), Game.player.attributes[9]},
                new short[]{(short)(this.attributes[8] - this.stats[18] / 2), (short)(this.attributes[9] - this.stats[19] / 2),
                (short)(this.attributes[8] + this.stats[18] / 2), (short)(this.attributes[9] + this.stats[19] / 2)}) && MathUtil.chance(this.stats[29])
                && this.evadeCounter < 0 && this.guardCounter < 0 && this.dodgeCounter < 0 && this.flankCounter < 0 && this.rangedCounter < 0 && this.waitCounter < 0) {
            this.evadeCounter = -1;
            this.guardCounter = -1;
            this.dodgeCounter = -1;
            this.flankCounter = -1;
            this.waitCounter = -1;
            this.rangedCounter = -1;
            if (this.approachCounter < 0) {
                this.approachCounter = 15;
            } else if (this.approachCounter >= 0) {
                --this.approachCounter;
            }

            short dir;
            byte group;
            // Approach turns the 8-way direction into its direction group first, then uses the
            // same case table as evade.
            switch (group = (byte)Actor.directionGroup((dir = this.directionTo(Game.player.attributes[8], Game.player.attributes[9], 8)))) {
                case 0:
                    this.actionState = 3;
                    break;
                case 1:
                    this.actionState = 4;
                    break;
                case 2:
                    this.actionState = 1;
                    break;
                case 3:
                    this.actionState = 2;
                    break;
                case 4:
                    this.actionState = 5;
                    break;
                case 5:
                    this.actionState = 6;
                    break;
                case 6:
                    this.actionState = 7;
                    break;
                case 7:
                    this.actionState = 8;
                    break;
                default:
                    break;
            }
        } else if (this.flankCounter >= 0 && this.approachCounter < 0 && this.guardCounter < 0 && this.dodgeCounter < 0 && this.evadeCounter < 0 && this.rangedCounter < 0 && this.waitCounter < 0
                || MathUtil.intersects(new short[]{(short)(Game.player.attributes[8] - 5), (short)(Game.player.attributes[9] - 20), (short)(Game.player.attributes[8] + 5), Game.player.attributes[9]},
                new short[]{(short)(this.attributes[8] - this.stats[20] / 2), (short)(this.attributes[9] - this.stats[21] / 2),
                (short)(this.attributes[8] + this.stats[20] / 2), (short)(this.attributes[9] + this.stats[21] / 2)}) && MathUtil.chance(this.stats[30])
                && this.approachCounter < 0 && this.guardCounter < 0 && this.dodgeCounter < 0 && this.evadeCounter < 0 && this.rangedCounter < 0 && this.waitCounter < 0) {
            // Entering the flank branch sets the shared PlayerHero.sfxLock; updateDeath clears it.
            PlayerHero.sfxLock = true;
            // At close range flank turns into approach without setting an actionState, so the
            // enemy stays idle this tick.
            if (dist <= 16 && absDy <= 4) {
                this.evadeCounter = -1;
                this.guardCounter = -1;
                this.dodgeCounter = -1;
                this.flankCounter = -1;
                this.waitCounter = -1;
                this.rangedCounter = -1;
                if (this.approachCounter < 0) {
                    this.approachCounter = 15;
                } else if (this.approachCounter >= 0) {
                    --this.approachCounter;
                }
            } else {
                this.evadeCounter = -1;
                this.approachCounter = -1;
                this.guardCounter = -1;
                this.dodgeCounter = -1;
                this.waitCounter = -1;
                this.rangedCounter = -1;
                if (this.flankCounter < 0) {
                    // Away from close range flank runs for 6 ticks and attacks on each of them.
                    this.flankCounter = 5;
                } else if (this.flankCounter >= 0) {
                    --this.flankCounter;
                }

                if (MathUtil.chance(70) && this.canSpecial) {
                    this.actionState = 20;
                } else {
                    this.actionState = 18;
                    this.attackVariant = MathUtil.random(3);
                }
            }
        } else if (this.guardCounter >= 0 && this.approachCounter < 0 && this.dodgeCounter < 0 && this.flankCounter < 0 && this.evadeCounter < 0 && this.rangedCounter < 0 && this.waitCounter < 0
                || MathUtil.intersects(new short[]{(short)(Game.player.attributes[8] - 5), (short)(Game.player.attributes[9] - 20), (short)(Game.player.attributes[8] + 5), Game.player.attributes[9]},
                new short[]{(short)(this.attributes[8] - this.stats[22] / 2), (short)(this.attributes[9] - this.stats[23] / 2),
                (short)(this.attributes[8] + this.stats[22] / 2), (short)(this.attributes[9] + this.stats[23] / 2)}) && MathUtil.chance(this.stats[28])
                && this.approachCounter < 0 && this.dodgeCounter < 0 && this.flankCounter < 0 && this.evadeCounter < 0 && this.rangedCounter < 0 && this.waitCounter < 0) {
            if (dist <= 16 && absDy <= 4) {
                this.evadeCounter = -1;
                this.approachCounter = -1;
                this.guardCounter = -1;
                this.dodgeCounter = -1;
                this.waitCounter = -1;
                this.rangedCounter = -1;
                if (this.flankCounter < 0) {
                    this.flankCounter = 1;
                } else if (this.flankCounter >= 0) {
                    --this.flankCounter;
                }

                if (MathUtil.chance(70) && this.canSpecial) {
                    this.actionState = 20;
                } else {
                    this.actionState = 18;
                    this.attackVariant = MathUtil.random(3);
                }
            } else {
                this.evadeCounter = -1;
                this.approachCounter = -1;
                this.flankCounter = -1;
                this.dodgeCounter = -1;
                this.waitCounter = -1;
                this.rangedCounter = -1;
                if (this.guardCounter < 0) {
                    this.guardCounter = 15;
                } else if (this.guardCounter >= 0) {
                    --this.guardCounter;
                }

                // The direction is re-aimed only while the counter is above 10, which is the first
                // five guard ticks (15 to 11); the rest keep that direction.
                if (this.guardCounter > 10) {
                    this.guardDir = this.directionTo(Game.player.attributes[8], Game.player.attributes[9], 8);
                }
                switch (this.guardDir) {
                    case 0:
                        this.actionState = 11;
                        break;
                    case 1:
                        this.actionState = 12;
                        break;
                    case 2:
                        this.actionState = 9;
                        break;
                    case 3:
                        this.actionState = 10;
                        break;
                    case 4:
                        this.actionState = 13;
                        break;
                    case 5:
                        this.actionState = 14;
                        break;
                    case 6:
                        this.actionState = 15;
                        break;
                    case 7:
                        this.actionState = 16;
                        break;
                    default:
                        break;
                }
            }
        } else if (this.rangedCounter >= 0 && this.approachCounter < 0 && this.guardCounter < 0 && this.flankCounter < 0 && this.evadeCounter < 0 && this.dodgeCounter < 0 && this.waitCounter < 0
                || MathUtil.intersects(new short[]{(short)(Game.player.attributes[8] - 5), (short)(Game.player.attributes[9] - 20), (short)(Game.player.attributes[8] + 5), Game.player.attributes[9]},
                new short[]{(short)(this.attributes[8] - this.stats[24] / 2), (short)(this.attributes[9] - this.stats[25] / 2),
                (short)(this.attributes[8] + this.stats[24] / 2), (short)(this.attributes[9] + this.stats[25] / 2)}) && MathUtil.chance(this.stats[31])
                && this.approachCounter < 0 && this.guardCounter < 0 && this.flankCounter < 0 && this.evadeCounter < 0 && this.dodgeCounter < 0 && this.waitCounter < 0) {
            this.evadeCounter = -1;
            this.approachCounter = -1;
            this.guardCounter = -1;
            this.flankCounter = -1;
            this.waitCounter = -1;
            this.dodgeCounter = -1;
            if (this.rangedCounter < 0) {
                this.rangedCounter = 5;
            } else if (this.rangedCounter >= 0) {
                --this.rangedCounter;
            }

            // Ranged mode turns toward the player and requests the ranged state 11 for 6 ticks.
            this.defaultDir = this.directionTo(Game.player.attributes[8], Game.player.attributes[9], 8);
            this.actionState = 19;
        } else if (dist <= 16 && absDy <= 4) {
            this.evadeCounter = -1;
            this.guardCounter = -1;
            this.dodgeCounter = -1;
            this.flankCounter = -1;
            this.waitCounter = -1;
            this.rangedCounter = -1;
            if (this.approachCounter < 0) {
                this.approachCounter = 15;
            } else if (this.approachCounter >= 0) {
                --this.approachCounter;
            }
        } else {
            // Otherwise it waits for three ticks (counter 2 to 0) with actionState 0.
            this.evadeCounter = -1;
            this.approachCounter = -1;
            this.guardCounter = -1;
            this.flankCounter = -1;
            this.rangedCounter = -1;
            this.dodgeCounter = -1;
            if (this.waitCounter < 0) {
                this.waitCounter = 2;
            } else if (this.waitCounter >= 0) {
                --this.waitCounter;
            }

            this.actionState = 0;
        }

        // Facing toward the player is refreshed except in states 33 and 22 and for animations 22,
        // 26 and 28 in attributes[7].
        if (this.attributes[3] != 33 && this.attributes[3] != 22 && this.attributes[7] != 22 && this.attributes[7] != 26 && this.attributes[7] != 28) {
            this.facingPlayer = false;
            this.facing = Actor.directionGroup(this.directionTo(Game.player.attributes[8], Game.player.attributes[9], 8));
            // Both move sets map to the same eight directions, for example actionState 1 and 9
            // both choose direction 2.
            switch (this.actionState) {
                case 1:
                case 9:
                    this.defaultDir = 2;
                    break;
                case 2:
                case 10:
                    this.defaultDir = 3;
                    break;
                case 3:
                case 11:
                    this.defaultDir = 0;
                    break;
                case 4:
                case 12:
                    this.defaultDir = 1;
                    break;
                case 5:
                case 13:
                    this.defaultDir = 4;
                    break;
                case 6:
                case 14:
                    this.defaultDir = 5;
                    break;
                case 7:
                case 15:
                    this.defaultDir = 6;
                    break;
                case 8:
                case 16:
                    this.defaultDir = 7;
                    break;
                default:
                    break;
            }

            // facingPlayer is set when the chosen direction is the exact opposite of the current
            // move direction (pairs 2/3, 0/1, 4/7, 5/6); walking and state 2 then stop in idle
            // before turning.
            if (this.defaultDir == 2 && this.attributes[15] == 3) {
                this.facingPlayer = true;
            } else if (this.defaultDir == 3 && this.attributes[15] == 2) {
                this.facingPlayer = true;
            } else if (this.defaultDir == 0 && this.attributes[15] == 1) {
                this.facingPlayer = true;
            } else if (this.defaultDir == 1 && this.attributes[15] == 0) {
                this.facingPlayer = true;
            } else if (this.defaultDir == 4 && this.attributes[15] == 7) {
                this.facingPlayer = true;
            } else if (this.defaultDir == 7 && this.attributes[15] == 4) {
                this.facingPlayer = true;
            } else if (this.defaultDir == 5 && this.attributes[15] == 6) {
                this.facingPlayer = true;
            } else if (this.defaultDir == 6 && this.attributes[15] == 5) {
                this.facingPlayer = true;
            }
        }

        if (this.isNewFrame()) {
            // The frame speed is only refreshed when the animation steps to a new frame.
            this.applyFrameSpeed();
        }
        switch (this.attributes[3]) {
            case -7:
                this.chasePlayer();
                break;
            case -5:
                this.updateCharge();
                break;
            case -4:
                this.updateRise();
                break;
            case -3:
            case -2:
                this.updateStandUp();
                break;
            case -1:
                // States -1, 23, 24, 25, 26 and 28 and the rise state -4 keep flashTimer at 30, so
                // the health bar shows while the enemy is hurt and for 30 draws after.
                this.flashTimer = 30;
                // State -1 ends in 21 for special-capable enemies and 22 otherwise.
                if (this.isAtRest()) {
                    if (this.canSpecial) {
                        this.setState((short)21);
                    } else {
                        this.setState((short)22);
                    }
                }
                this.hitOtherActors();
                this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
                break;
            case 0:
                if (!poisoned) {
                    switch (this.actionState) {
                        case 0:
                            // With no action chosen the enemy waits 40 ticks, then walks with
                            // about 70 percent chance or enters state 20, which returns to idle on
                            // the next tick.
                            if (this.stateTicks > 40) {
                                if (MathUtil.chance(70, 100)) {
                                    this.setState((short)1);
                                } else {
                                    this.setState((short)20);
                                }
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            // A walk only starts when the move direction already matches;
                            // otherwise this tick only turns.
                            if (this.attributes[15] == this.defaultDir) {
                                this.setState((short)1);
                            } else {
                                this.applyFacing();
                                this.restoreDefaultDir();
                            }
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            this.setState((short)2);
                            break;
                        case 17:
                            this.setState((short)8);
                            break;
                        case 18:
                            // The argument is computed before setState clears attackVariant when
                            // leaving idle, so the chosen variant is used.
                            this.setState((short)(5 + this.attackVariant));
                            break;
                        case 19:
                            this.setState((short)11);
                            break;
                        case 20:
                            this.setState((short)(12 + MathUtil.random(4)));
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                this.updateWalk();
                // Recording jumpBaseY while on foot gives knockdown and state 28 a height to snap
                // back to.
                this.jumpBaseY = this.attributes[9];
                break;
            case 2:
                if (this.facingPlayer) {
                    this.setState((short)0);
                } else {
                    switch (this.actionState) {
                        case 0:
                            this.setState((short)0);
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                            if (this.attributes[15] != this.defaultDir) {
                                this.applyFacing();
                                this.restoreDefaultDir();
                            }
                            this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
                            break;
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            if (this.attributes[15] != this.defaultDir) {
                                this.applyFacing();
                                this.restoreDefaultDir();
                            }
                            this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
                            break;
                        case 17:
                            this.setState((short)8);
                            break;
                        case 18:
                            this.setState((short)9);
                            break;
                        case 19:
                            this.setState((short)11);
                            break;
                        case 20:
                            this.setState((short)(12 + MathUtil.random(4)));
                            break;
                        default:
                            break;
                    }

                    // The attack frame check runs after the move, and only while not facing the
                    // player.
                    if (this.isNewFrame()) {
                        this.performAttack();
                    }
                }
                this.jumpBaseY = this.attributes[9];
                break;
            case 5:
            case 6:
            case 7:
                // The attack's move direction follows the current facing in attributes[16].
                this.defaultDir = Actor.toIsOne(this.attributes[16]);
                this.restoreDefaultDir();
                this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
                if (this.isNewFrame()) {
                    this.performAttack();
                }

                switch (this.actionState) {
                    case 0:
                        // Each action waits for the attack animation to reach rest before changing
                        // state, except 17, 19 and 20, which switch at once.
                        if (this.isAtRest()) {
                            this.setState((short)0);
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        if (this.isAtRest()) {
                            this.setState((short)1);
                        }

                        if (this.attributes[15] != this.defaultDir) {
                            this.applyFacing();
                            this.restoreDefaultDir();
                        }
                        break;
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        if (this.isAtRest()) {
                            this.setState((short)2);
                        }

                        if (this.attributes[15] != this.defaultDir) {
                            this.applyFacing();
                            this.restoreDefaultDir();
                        }
                        break;
                    case 17:
                        this.setState((short)8);
                        break;
                    case 18:
                        if (this.isAtRest()) {
                            this.setState((short)0);
                        }
                        break;
                    case 19:
                        this.setState((short)11);
                        break;
                    case 20:
                        this.setState((short)(12 + MathUtil.random(4)));
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                if (this.isAtRest()) {
                    this.setState((short)0);
                }

                this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
                if (this.isNewFrame()) {
                    this.performAttack();
                }
                break;
            case 9:
                if (this.isAtRest()) {
                    this.setState((short)0);
                }

                this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
                if (this.isNewFrame()) {
                    this.performAttack();
                }
                break;
            case 10:
                // The hold ends after 30 ticks or once the player has no hold target, and frees
                // both actors to idle.
                if (this.stateTicks > 30 || Game.player.holdTarget == -1) {
                    this.setState((short)0);
                    Game.player.setState((short)0);
                }
                break;
            case 11:
                this.updateRangedAttack();
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                this.updateSpecialAttack();
                break;
            case 17:
                this.updateFallen();
                break;
            case 20:
                this.setState((short)0);
                break;
            case 21:
            case 22:
                this.updateAttackRecover();
                break;
            case 23:
                this.flashTimer = 30;
                if (this.isAtRest() && !this.knockedBack) {
                    this.attributes[9] = this.groundY;
                    this.setState((short)0);
                }

                // Hurt movement comes from the frame data; a frame with no movement keeps the
                // previous speed.
                if (this.isNewFrame() && this.getFrameMovement() != 0) {
                    this.stats[1] = (short)this.getFrameMovement();
                }

                // A stunned enemy in state 23 turns into the knockback arc instead of sliding.
                if (this.stunned) {
                    this.knockedBack = true;
                } else {
                    this.tryMove(this.attributes[15], this.getFrameLength(), this.stats[1]);
                }
                break;
            case 24:
                this.flashTimer = 30;
                this.updateLaunched();
                break;
            case 25:
            case 26:
                this.flashTimer = 30;
                this.updateLaunched();
                break;
            case 28:
                this.flashTimer = 30;
                this.updateKnockdown();
                break;
            case 30:
            case 31:
                this.updateDeath();
                break;
            case 32:
                this.finishToIdle();
                break;
            case 33:
                this.recoverFromFall();
                break;
            case 34:
                this.applyFrameEvent();
                // State 34 turns toward the player every tick and, at rest, may chain into states
                // 5, 6 or 8 if stats[32] succeeds, otherwise it returns to idle.
                this.defaultDir = Actor.toNotZeroFlag(Actor.directionGroup(this.directionTo(Game.player.attributes[8], Game.player.attributes[9], 8)));
                this.restoreDefaultDir();
                if (this.isAtRest()) {
                    if (MathUtil.chance(this.stats[32])) {
                        if (MathUtil.chance(30, 100) && this.stats[30] != 0) {
                            this.setState((short)5);
                        } else if (MathUtil.chance(30, 100) && this.stats[30] != 0) {
                            this.setState((short)6);
                        } else if (MathUtil.chance(30, 100) && this.stats[27] != 0) {
                            this.setState((short)8);
                        }
                    } else {
                        this.setState((short)0);
                    }
                }

                this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
                if (this.isNewFrame()) {
                    this.performAttack();
                }
                break;
            case 100:
                this.updateMoveTo();
                this.jumpBaseY = this.attributes[9];
                break;
            default:
                break;
        }

        // Frame movement builds up in animOffsets[1] except on frames where an attack connected.
        if (this.isNewFrame() && !this.skipAttackTick) {
            this.animOffsets[1] += this.getFrameMovement();
        }

        return false;
    }

    /**
     * Turns to face the player horizontally, stops within 8 pixels, and otherwise moves at
     * hitCount speed, with stats[1] saved and restored around the move.
     */
    private void chasePlayer() {
        // Equal x counts as already facing, so no turn is made.
        boolean facingTarget = (this.attributes[8] > Game.player.attributes[8] ? this.attributes[15] == 0 : (this.attributes[8] < Game.player.attributes[8] ? this.attributes[15] == 1 : true));
        if (!facingTarget) {
            if (this.attributes[8] > Game.player.attributes[8]) {
                this.defaultDir = 0;
                this.applyFacing();
                this.restoreDefaultDir();
            } else if (this.attributes[8] < Game.player.attributes[8]) {
                this.defaultDir = 1;
                this.applyFacing();
                this.restoreDefaultDir();
            }
        }

        if (Math.abs(this.attributes[8] - Game.player.attributes[8]) <= 8) {
            this.setState((short)0);
        } else {
            this.savedVelocity = this.stats[1];
            this.stats[1] = this.hitCount;
            this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
            this.stats[1] = this.savedVelocity;
        }
    }

    /**
     * Returns to idle once the current animation reaches rest.
     */
    private void finishToIdle() {
        if (this.isAtRest()) this.setState((short)0);
    }

    /**
     * Ends a fall: at rest, special-capable enemies go to state 21 and others to 22.
     */
    private void recoverFromFall() {
        if (this.isAtRest()) {
            if (this.canSpecial) {
                this.setState((short)21);
            } else {
                this.setState((short)22);
            }
        }
    }

    /**
     * Calls performAttack every tick; performAttack only acts on new frames.
     */
    private void updateSpecialAttack() {
        if (this.isAtRest()) {
            this.setState((short)0);
        }

        this.performAttack();
    }

    /**
     * The first rest point only arms chargeReady and the second leaves for state 21 or 22, so the
     * charge animation plays twice.
     */
    private void updateCharge() {
        if (this.isAtRest()) {
            if (this.chargeReady) {
                if (this.canSpecial) {
                    this.setState((short)21);
                } else {
                    this.setState((short)22);
                }
                this.chargeReady = false;
            } else {
                this.chargeReady = true;
            }
        }

        if (this.isNewFrame()) {
            this.performAttack();
        }
    }

    /**
     * attributes[21] selects a path in flyerPoints; -1 means no path, and the enemy goes straight
     * to the AI in state stats[36].
     */
    public final void initPath() {
        if (this.attributes[21] != -1) {
            short[][][] pathData = FlyerLoader.flyerPoints;
            // Each waypoint row keeps the path index, the repeat count and the frame from the
            // source and starts with 0 repeats done at step 1.
            this.waypoints = new short[pathData[this.attributes[21]].length][5];

            for (int i = 0; i < this.waypoints.length; ++i) {
                for (int j = 0; j < this.waypoints[0].length; ++j) {
                    this.waypoints[i][0] = pathData[this.attributes[21]][i][0];
                    this.waypoints[i][1] = pathData[this.attributes[21]][i][1];
                    this.waypoints[i][2] = 0;
                    this.waypoints[i][3] = 1;
                    this.waypoints[i][4] = pathData[this.attributes[21]][i][2];
                }
            }

            // stats[35] of 0 turns on path following in updateByState from the next tick.
            this.setFrame(this.waypoints[0][4]);
            this.stats[35] = 0;
        } else {
            this.stats[35] = 1;
            this.setState(this.stats[36]);
        }
    }

    /**
     * Handles the walk state: it continues while the decision is a 1..8 move and otherwise hands
     * over to the state that decision needs; facingPlayer stops it in idle.
     */
    public final void updateWalk() {
        if (this.facingPlayer) {
            this.setState((short)0);
        } else {
            switch (this.actionState) {
                case 0:
                    this.setState((short)0);
                    return;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                    if (this.attributes[15] != this.defaultDir) {
                        this.applyFacing();
                        this.restoreDefaultDir();
                    }

                    this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
                    return;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    this.setState((short)2);
                    return;
                case 17:
                    this.setState((short)8);
                    return;
                case 18:
                    this.setState((short)(5 + this.attackVariant));
                    return;
                case 19:
                    this.setState((short)11);
                    break;
                case 20:
                    this.setState((short)(12 + MathUtil.random(4)));
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Runs every tick of states 30 and 31; in single player the first tick pays experience, and
     * after the death effect finishes, a single tick spawns the drops and sets flag 8192.
     */
    public final void updateDeath() {
        if (Game.multiplayer) {
            // battleOver makes the multiplayer reward happen once for the whole battle.
            if (!Game.battleOver) {
                Game.battleOver = true;
                // The reward depends on how many levels the opponent is above the player: 0..4
                // gives 30, 5..9 gives 60 and 10 or more gives 100; a lower-level opponent gives
                // none and sets opponentWeaker.
                if (Integer.parseInt(GameMenu.opponentStats[1]) - Game.player.stats[0] >= 0 && Integer.parseInt(GameMenu.opponentStats[1]) - Game.player.stats[0] < 5) {
                    Game.player.grantReward(30);
                } else if (Integer.parseInt(GameMenu.opponentStats[1]) - Game.player.stats[0] < 10 && Integer.parseInt(GameMenu.opponentStats[1]) - Game.player.stats[0] >= 5) {
                    Game.player.grantReward(60);
                } else if (Integer.parseInt(GameMenu.opponentStats[1]) - Game.player.stats[0] >= 10) {
                    Game.player.grantReward(100);
                } else {
                    GameMenu.opponentWeaker = true;
                }
            }

            // After the death animation the player's stats[2] and stats[4] are refilled from
            // stats[3] and stats[5] before the game switches to state 78.
            if (this.isAtRest()) {
                Game.player.stats[4] = Game.player.stats[5];
                Game.player.stats[2] = Game.player.stats[3];
                Game.setState((byte)78);
            }
            return;
        } else if (!this.rewardsGiven) {
            // Clearing poison here keeps its timer from forcing states while the enemy dies.
            this.poisoned = false;
            int exp = this.statValues[11];
            if (Game.player.pet != null) {
                // The pet's stats[32] adds a percentage, and any enemy more than 6 levels above
                // the player doubles the total; for example 50 exp with a 20 percent pet gives 60,
                // and against a level 10 enemy at player level 3 (3 + 6 < 10) it becomes 120.
                exp += exp * Game.player.pet.stats[32] / 100;
            }

            if (Game.player.stats[0] + 6 < this.stats[43]) {
                exp *= 2;
            }

            Game.player.addExp(exp);
            Game.player.enemyKills++;
            this.deathEffect.reset(Game.effectSprite, (short)66, 120, 160, false, 1);
            // rewardsGiven makes this branch run only once.
            this.stateTicks = 2;
            this.rewardsGiven = true;
        } else if (this.isAtRest() && this.deathEffect.isFinished()) {
            // count numbers the drops spawned so far, and each later drop is moved 4 pixels
            // further right (count << 2), so they do not stack.
            int count = -1;
            // Half of the player's stats[32] is added to each drop chance.
            int dropBonus = Game.player.stats[32] >> 1;
            short allyDropChance = 0;
            if (Game.ally != null) {
                allyDropChance = Game.ally.stats[40];
            }

            Actor target;
            // The first item drop uses stats[38] plus the bonus, or else the ally's stats[40] as a
            // second roll.
            if (this.stats[37] != -1 && (MathUtil.chance(this.stats[38] + dropBonus) || MathUtil.chance(allyDropChance)) && (target = Game.getActor(Missile.itemTemplateId)) instanceof Missile) {
                ++count;
                Missile missile;
                // If the actor cannot be created the method returns at once, before the remaining
                // drops and the end-of-death flags.
                if ((missile = (Missile)Game.createActor(target, false)) == null) {
                    return;
                }

                missile.setPosition((short)this.attributes[8], (short)(this.groundY + 3));
                // stats[14] is set to 1 for equipment drops and 2 for item drops, and stats[15]
                // holds the id the drop represents.
                missile.attributes[7] = GameData.itemInfo[this.stats[37]][0];
                missile.stats[14] = 2;
                missile.stats[15] = this.stats[37];
                Minion.pending.addElement(missile);
            }

            Actor target1;
            // The second item slot uses stats[41] with the chance in stats[49].
            if (this.stats[41] != -1 && MathUtil.chance(this.stats[49] + dropBonus) && (target1 = Game.getActor(Missile.itemTemplateId)) instanceof Missile) {
                ++count;
                Missile missile;
                if ((missile = (Missile)Game.createActor(target1, false)) == null) {
                    return;
                }
                missile.setPosition((short)(this.attributes[8] + (count << 2)), (short)(this.groundY + 3));
                missile.attributes[7] = GameData.itemInfo[this.stats[41]][0];
                missile.stats[14] = 2;
                missile.stats[15] = this.stats[41];
                Minion.pending.addElement(missile);
            }

            // stats[44] sets how many bonus sprites spawn, all from one roll on stats[46].
            if (this.stats[44] != 0 && MathUtil.chance(this.stats[46] + dropBonus)) {
                for (int shot = 0; shot < this.stats[44]; ++shot) {
                    Actor target2;
                    if ((target2 = Game.getActor(Missile.bonusTemplateId)) instanceof JumpSprite) {
                        ++count;
                        Missile jump;
                        if ((jump = (JumpSprite)Game.createActor(target2, false)) != null) {
                            jump.setPosition(this.attributes[8], (short)(this.groundY + 3));
                            Minion.pending.addElement(jump);
                        }
                    }
                }
            }

            short itemIndex;
            // The table drop uses stats[39] as the row in both drop tables and stats[40] as its
            // chance.
            if ((itemIndex = this.stats[39]) != -1 && MathUtil.chance(this.stats[40] + dropBonus)) {
                Actor target2;
                if ((target2 = Game.getActor(Missile.itemTemplateId)) instanceof Missile) {
                    ++count;
                    Missile missile;
                    if ((missile = (Missile)Game.createActor(target2, false)) != null) {
                        missile.setPosition((short)(this.attributes[8] + (count << 2)), (short)(this.groundY + 3));
                        short[] shots;
                        // One roll in five takes the equipment table, whose ids index equipInfo;
                        // otherwise the item table is used, with ids from itemInfo.
                        if (MathUtil.chance(20)) {
                            shots = GameData.dropEquipment[itemIndex];
                            missile.stats[14] = 1;
                        } else {
                            shots = GameData.dropItems[itemIndex];
                            missile.stats[14] = 2;
                        }

                        // later entries in the list are picked less often
                        int pick;
                        // Draws random indexes until the two-argument chance accepts one; the
                        // acceptance odds change with the index.
                        do {
                            pick = MathUtil.random(shots.length);
                        } while (!MathUtil.chance(100 - pick, pick * 10));

                        short pickId = shots[pick];
                        missile.stats[15] = (short)pickId;
                        if (missile.stats[14] == 1) {
                            missile.attributes[7] = GameData.equipInfo[pickId][0];
                        } else {
                            missile.attributes[7] = GameData.itemInfo[pickId][0];
                        }

                        Minion.pending.addElement(missile);
                    } else {
                        System.out.println(">> ERROR: 物品不存在!");
                    }
                } else {
                    System.out.println(">>ERROR: 物品蓝本为无效蓝本!!");
                }
            }

            // Closing the death releases the sfx lock, counts the kill, marks the HUD and quests
            // for refresh and sets flag 8192, which ends AI and health bar drawing.
            PlayerHero.sfxLock = false;
            Game.killCount++;
            Game.hudDirty = true;
            Game.questDirty = true;
            this.setFlag(8192);
            this.clearFlag(16);
            this.clearFlag(8);
            this.statusTimer = 0;
        }

        // The corpse keeps moving at its frame speed on every tick of the death states.
        this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
    }

    /**
     * Handles launch states 24 to 26: above groundY the enemy is stunned, landing at rest returns
     * it to idle, and falling 40 pixels below groundY leads to state 33.
     */
    private void updateLaunched() {
        if (this.isAtRest() && this.attributes[9] >= this.groundY && !this.knockedBack) {
            this.attributes[9] = this.groundY;
            this.setState((short)0);
            this.stunned = false;
        }

        if (this.attributes[9] < this.groundY) {
            this.stunned = true;
        }

        if (this.stunned && this.attributes[9] >= this.groundY + 40) {
            this.stats[1] = 0;
            this.setState((short)33);
            this.stunned = false;
        }

        // Moves using the frame length and stats[1], then takes a new speed from frame data when a
        // new frame has movement.
        this.tryMove(this.attributes[15], this.getFrameLength(), this.stats[1]);
        if (this.isNewFrame()) {
            if (this.getFrameMovement() != 0) {
                this.stats[1] = (short)this.getFrameMovement();
            }
        }
    }

    /**
     * On the first tick the enemy is below jumpBaseY, it snaps back to that height once;
     * recovering keeps this from repeating until the animation rests and state 33 starts.
     */
    private void updateKnockdown() {
        if (this.attributes[9] > this.jumpBaseY && !this.recovering) {
            this.recovering = true;
            this.attributes[9] = this.jumpBaseY;
        }

        if (this.isAtRest()) {
            this.recovering = false;
            this.setState((short)33);
        }

        // A knocked-down enemy can strike other enemies and objects through its frame events.
        this.hitOtherActors();
        this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
    }

    /**
     * States -3 and -2 go to 21 once the animation rests.
     */
    private void updateStandUp() {
        if (this.isAtRest()) {
            this.setState((short)21);
        }
    }

    /**
     * State -4 keeps the health bar visible and goes to 22 at rest.
     */
    private void updateRise() {
        this.flashTimer = 30;
        if (this.isAtRest()) {
            this.setState((short)22);
        }

        this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
    }

    /**
     * A fall ends in state 31 with flag 16384 if hp is gone, otherwise in 22.
     */
    private void updateFallen() {
        if (this.isAtRest()) {
            if (this.hp <= 0) {
                this.setState((short)31);
                this.setFlag(16384);
            } else {
                this.setState((short)22);
            }
        }

        this.hitOtherActors();
        this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
    }

    /**
     * Attacks can still land during recovery states 21 and 22 until the animation rests.
     */
    private void updateAttackRecover() {
        this.performAttack();
        if (this.isAtRest()) {
            this.setState((short)0);
        }
    }

    /**
     * On each new frame a bullet id of 0 or more in attributes[22] fires a missile; a negative id
     * uses the melee hit check instead.
     */
    private void updateRangedAttack() {
        if (this.isNewFrame()) {
            if (this.attributes[22] >= 0) {
                short boxLeft = this.getMirroredBox()[0];
                short boxTop = this.getMirroredBox()[1];
                // The missile starts at the left edge of the mirrored hit box at the enemy's y;
                // its height is the distance from the box top to y, and it flips when
                // attributes[16] is 0.
                Missile.fire("Enemy " + this.attributes[1] + ": bulletID=" + this.attributes[22], this.attributes[22], this.attributes[16] == 0, boxLeft, this.attributes[9], Math.abs(boxTop - this.attributes[9]), this);
            } else {
                this.performAttack();
            }
        }

        if (this.isAtRest()) {
            this.setState((short)0);
        }
    }

    // walks towards (targetX, targetY) and gives up after being blocked 4 times
    public final void updateMoveTo() {
        // The direction gives x priority: 1 while x is below targetX, 0 while above, and only when
        // x matches, 3 or 2 for y.
        int dir = 1;
        if (this.attributes[8] < this.targetX) {
            dir = 1;
        } else if (this.attributes[8] > this.targetX) {
            dir = 0;
        } else if (this.attributes[9] < this.targetY) {
            dir = 3;
        } else if (this.attributes[9] > this.targetY) {
            dir = 2;
        }

        if (dir != this.attributes[15]) {
            this.setMoveDir((short)dir);
            this.facing = Actor.directionGroup((short)dir);
            this.applyFacing();
        }

        // tryMove with zero values counts a blocked step; four blocked steps end the move.
        if (!this.tryMove(this.attributes[15], 0, 0)) {
            this.stuckCount++;
        }

        // A step that goes past the target on its axis, judged from curX or curY, snaps that
        // coordinate onto the target.
        switch (this.attributes[15]) {
            case 0:
                if (this.curX < this.targetX) {
                    this.attributes[8] = this.targetX;
                }
                break;
            case 1:
                if (this.curX > this.targetX) {
                    this.attributes[8] = this.targetX;
                }
                break;
            case 2:
                if (this.curY < this.targetY) {
                    this.attributes[9] = this.targetY;
                }
                break;
            case 3:
                if (this.curY > this.targetY) {
                    this.attributes[9] = this.targetY;
                }
                break;
            default:
                break;
        }

        // On arrival or after four blocked steps the enemy idles, faces targetDir, and releases
        // its share of Actor.activeCount if flag 2048 was set.
        if (this.stuckCount >= 4 || this.attributes[8] == this.targetX && this.attributes[9] == this.targetY) {
            this.setState((short)0);
            this.setMoveDir(this.targetDir);
            this.facing = Actor.directionGroup(this.targetDir);
            this.applyFacing();
            if (this.hasFlag(2048)) {
                this.clearFlag(2048);
                Actor.activeCount--;
            }
        }
    }

    public final void drawSprite(Graphics graphics, int x, int y) {
        Sprite sprite;
        if ((sprite = this.getSprite()) == null) {
            return;
        }

        // The frame is drawn flipped when attributes[16] is 0.
        sprite.drawFrame(graphics, this.attributes[7], this.animOffsets[0], x, y, this.attributes[16] == 0);
        if (!this.hasFlag(8192)) {
            if (this.flashTimer > 0) {
                // flashTimer drops once per draw, so the health bar lasts for draw calls, not
                // ticks.
                this.flashTimer--;
                this.drawHealthBar(graphics, this.hp, this.maxHp);
            }
            // drawPending is called 50 pixels above the given y.
            this.drawPending(graphics, x, y - 50);
        }

        if (this.poisoned && !this.hasFlag(8192)) {
            this.poisonEffect.drawAndStep(graphics, this.attributes[8] - Game.cameraX, this.attributes[9] - 40 - Game.cameraY, 100);
        }

        if (this.burning) {
            this.burnEffect.drawAndStep(graphics, this.attributes[8] - Game.cameraX, this.attributes[9] - Game.cameraY, 100);
        }

        if (this.frozen) {
            this.freezeEffect.drawAndStep(graphics, this.attributes[8] - Game.cameraX, this.attributes[9] - Game.cameraY, 100);
        }

        // The death effect is drawn only while stats[2] is 0 or less.
        if (this.stats[2] <= 0 && this.deathEffect != null) {
            this.deathEffect.drawAndStep(graphics, this.attributes[8] - Game.cameraX, this.attributes[9] - Game.cameraY, 100);
        }

        if (this.stats[47] == 1) {
            this.auraEffect.drawAndStep(graphics, this.attributes[8] - Game.cameraX, this.attributes[9] - Game.cameraY, 100);
        }
    }

    /**
     * Returns null; this enemy supplies no frame table of its own.
     */
    public final byte[][] buildFrames() {
        return null;
    }

    /**
     * Tells attackers whether this enemy can be hit now; hitOtherActors and performAttack test it
     * on their targets.
     */
    public final boolean isFinished() {
        // Dead or dying enemies cannot be hit (hp below 0, or state 30 or 31).
        if (this.stats != null && this.hp < 0 || this.attributes[3] == 30 || this.attributes[3] == 31) {
            return false;
        }

        // With flags 16 and 8 set and flag 8192 clear, the enemy can be hit in most states; in
        // state 23 only when fewer than 8 frames are left, and never in states 21, 17 and -5.
        if (this.hasFlag(16) && this.hasFlag(8) && !this.hasFlag(8192) && this.attributes[3] != 30 && (this.attributes[3] != 23 || this.getFrameCount() - this.animOffsets[0] < 8) && (this.attributes[3] != 28 || this.getFrameCount() - this.animOffsets[0] < 0)
                && (this.attributes[3] != -1 || this.getFrameCount() - this.animOffsets[0] < 0) && this.attributes[3] != 21 && this.attributes[3] != 31 && this.attributes[3] != 17 && this.attributes[3] != -5) {
            return true;
        }

        // Otherwise it can still be hit only while frozen or in a knockback arc.
        if (!this.frozen && !this.knockedBack) {
            return false;
        }
        return true;
    }

    public final void setState(short state) {
        // Entering state 28 ends any knockback arc and puts the enemy back at jumpBaseY.
        if (state == 28) {
            this.knockedBack = false;
            this.attributes[9] = this.jumpBaseY;
        }

        this.prevState = this.attributes[3];
        this.attributes[3] = state;
        // stateTicks restarts for every state, which times the idle wait and the hold state.
        this.stateTicks = 0;
        this.applyFacing();
        this.restoreDefaultDir();
        // attackVariant is cleared when the state left was idle, after the new state has been
        // chosen.
        if (this.prevState == 0) {
            this.attackVariant = 0;
        }

        // State 10 stops any flight path.
        if (this.attributes[3] == 10) {
            this.stats[35] = 1;
        }

        this.refresh();
        // The new animation's frame length becomes the move speed.
        this.stats[1] = (short)this.getFrameLength();
    }

    /**
     * On a frame event, hits every other enemy in the same row that is busy and can be hit,
     * setting its hurt state and passing the negated value of stats[6] - 5.
     */
    private void hitOtherActors() {
        if (this.isNewFrame() && this.applyFrameEvent()) {
            for (int index = 0; index < Game.enemyCount; ++index) {
                Actor target;
                if ((target = Game.actors[Game.enemyIds[index]]) != null && target != this && this.isSameRow(target) && target.isBusy() && target.isFinished() && MathUtil.intersects(this.getMirroredBox(), target.getWorldBox())) {
                    // The target is turned according to which side of this enemy it is on, and
                    // takes the attacker's facing.
                    target.defaultDir = Actor.isGreater((int)target.attributes[8], (int)this.attributes[8]);
                    target.facing = this.attributes[16];
                    // The hurt state is set before takeHit, so the target's knockback reads the
                    // new state.
                    target.setState((short)(23 + this.getHitLevel()));
                    target.takeHit(this, -(this.stats[6] - 5));
                }
            }

            this.hitObjects();
        }
    }

    /**
     * Objects in the same row that overlap the hit box take a hit with 0 damage.
     */
    private void hitObjects() {
        for (int index = 0; index < Game.objectCount; ++index) {
            Actor target;
            if ((target = Game.actors[Game.objectIds[index]]) != null && this.isSameRow(target) && target.isFinished() && MathUtil.intersects(this.getMirroredBox(), target.getWorldBox())) {
                target.takeHit(this, 0);
            }
        }
    }

    private void performAttack() {
        int eventTag;
        // frame tags from 6 upwards trigger a skill
        if (this.isNewFrame() && (eventTag = Game.sprites[this.attributes[6]].getEventTag(this.attributes[7], this.animOffsets[0])) >= 6) {
            CombatUnit.castSkill((short)(eventTag - 6), this);
        }

        if (this.isNewFrame() && this.applyFrameEvent()) {
            this.skipAttackTick = false;
            // A hit on the player needs the player to be hittable, in the same row and
            // overlapping; canHit then decides whether damage is applied.
            if (Game.player != null && Game.player.isFinished() && this.isSameRow(Game.player) && MathUtil.intersects(this.getMirroredBox(), Game.player.getWorldBox())) {
                if (Game.player.canHit(this)) {
                    Game.player.defaultDir = Actor.isGreater((int)Game.player.attributes[8], (int)this.attributes[8]);
                    Game.player.facing = Actor.toNotZero(this.attributes[16]);
                    Game.player.setState((short)(23 + this.getHitLevel()));
                    Game.player.takeHit(this, this.stats[6]);
                }
                int hits;
                // Frames with a hit level above 1 shake the screen even when canHit refuses the
                // damage.
                if ((hits = Game.sprites[this.attributes[6]].getHitLevel(this.attributes[7], this.animOffsets[0])) > 1) {
                    Game.shake(1, 400);
                }

                this.skipAttackTick = true;
            }

            if (Game.player.pet != null && Game.player.pet.isFinished() && this.isSameRow(Game.player.pet) && MathUtil.intersects(this.getMirroredBox(), Game.player.pet.getWorldBox())) {
                if (Game.player.canHit(this)) {
                    Game.player.pet.defaultDir = Actor.isGreater(Game.player.pet.attributes[8], this.attributes[8]);
                    Game.player.pet.facing = Actor.toNotZero(this.attributes[16]);
                    // The pet's hurt states start at 13, not 23.
                    Game.player.pet.setState((short)(13 + this.getHitLevel()));
                    Game.player.pet.takeHit(this, this.stats[6]);
                }
                int hits;
                if ((hits = Game.sprites[this.attributes[6]].getHitLevel(this.attributes[7], this.animOffsets[0])) > 1) {
                    Game.shake(1, 400);
                }
                this.skipAttackTick = true;
            }

            this.hitObjects();
        }
    }

    public final boolean takeHit(Actor attacker, int damage) {
        // The knockback values come from the hurt state the attacker has just set through
        // setState.
        this.knockbackSpeed = (short)this.getKnockbackSpeed();
        this.knockbackAccel = (short)this.getKnockbackAccel();
        // A launching hit starts a new arc from the current height unless one is already running;
        // attributes[4] is set to 100 for its duration.
        if (!this.knockedBack && this.knockbackSpeed != 0) {
            this.knockedBack = true;
            this.knockbackTicks = 0;
            this.attributes[4] = 100;
            this.groundY = this.attributes[9];
        }

        // Enemies with flag 8192 or 16384 take no damage; they go to state 30 and the method
        // returns false.
        if (!this.hasFlag(8192) && !this.hasFlag(16384)) {
            if (this.stats[35] == 0) {
                this.stats[35] = 1;
            }
            // Defense stats[7] is subtracted, and at least 1 damage is always dealt; for example
            // 20 against defense 25 still costs 1 hp.
            int net = damage - this.stats[7];
            if (Math.abs(damage) > PlayerHero.globalCombo) {
                PlayerHero.globalCombo = Math.abs(damage);
            }

            if (net <= 0) {
                this.addHealth(-1);
            } else {
                this.addHealth(-net);
            }

            short effectChance = 0;
            short effectKind = -1;
            int freezeDamage = 0;
            int burnDamage = 0;
            short statusSeconds = 0;

            if (attacker instanceof PlayerHero) {
                Game.player.addCombo(1);
                // Player hits take the status kind, chance and duration from the equipment in slot
                // stats[22] while itemEquipped is set.
                if (Game.player.stats[22] != -1) {
                    Equipment equip = (Equipment)Game.player.equipment.get(String.valueOf(Game.player.stats[22]));
                    if (PlayerHero.itemEquipped) {
                        effectChance = GameData.equipInfo[equip.getId()][5];
                        if ((effectKind = equip.state[8]) == 1) {
                            // Freeze damage per tick is twice the equipment's stats[4]; burn
                            // damage is stats[4] times state[7] percent, for example 40 × 25 / 100
                            // = 10.
                            freezeDamage = equip.stats[4] << 1;
                        }

                        if (effectKind == 3) {
                            burnDamage = equip.stats[4] * equip.state[7] / 100;
                        }

                        statusSeconds = equip.state[10];
                    }
                }
            } else if (attacker instanceof Minion) {
                // Minion hits take the chance and kind from the minion's stats[34] and stats[33],
                // with no duration.
                effectChance = attacker.stats[34];
                effectKind = attacker.stats[33];
            }

            if (effectKind != -1) {
                try {
                    switch (effectKind) {
                        case 1:
                            statusDamage = freezeDamage;
                            break;
                        case 3:
                            statusDamage = burnDamage;
                            break;
                        default:
                            statusDamage = 30;
                            break;
                    }
                    // The timer is the duration times 1000 divided by Game.fps; for example 3 with
                    // fps 20 gives 150.
                    this.statusTimer = (short)(int)(statusSeconds * 1000 / Game.fps);
                } catch (ArrayIndexOutOfBoundsException e) {
                    // The fallback gives 4000 / fps ticks and 100 damage per tick.
                    this.statusTimer = (short)(int)(4000L / Game.fps);
                    this.statusDamage = 100;
                }
            }

            // Statuses are only applied while itemEquipped is set, even for minion hits.
            if (effectChance != 0 && MathUtil.chance(effectChance) && PlayerHero.itemEquipped) {
                switch (effectKind) {
                    case 0:
                        this.poisoned = true;
                        this.poisonEffect.reset(Game.effectSprite, (short)71, 0, 0, false, -1);
                        break;
                    case 1:
                        this.frozen = true;
                        this.freezeEffect.reset(Game.effectSprite, (short)70, 0, 0, false, -1);
                        break;
                    case 2: {
                        // Kind 2 heals the player, and the pet if present, by net × statusDamage /
                        // 100 for player hits, and by at least 15 in every case.
                        int bonusDmg = 0;
                        if (attacker instanceof PlayerHero) {
                            bonusDmg = net * this.statusDamage / 100;
                        }

                        if (bonusDmg < 15) {
                            bonusDmg = 15;
                        }

                        Game.player.addHealth(bonusDmg);
                        if (Game.player.pet != null) {
                            Game.player.pet.addHealth(bonusDmg);
                        }
                        break;
                    }
                    case 3:
                        this.burning = true;
                        this.burnEffect.reset(Game.effectSprite, (short)69, 0, 0, false, -1);
                        break;
                    default:
                        break;
                }
            }

            // After a pause of more than 5 ticks stats[15] refills from stats[14] before this hit
            // reduces it by the attacker's stats[6].
            if (this.framesSinceHit > 5) {
                this.stats[15] = this.stats[14];
            }

            this.framesSinceHit = 0;
            this.stats[15] -= attacker.stats[6];
            return true;
        }

        this.setState((short)30);
        return false;
    }

    // launch speed (up is negative) and fall acceleration of the hurt state just set
    private int getKnockbackSpeed() {
        return this.attributes[3] == 24 ? -12 : (this.attributes[3] == 26 ? -8 : 0);
    }

    /**
     * The fall acceleration is fixed at 2, so the landing test never sees an acceleration of 0.
     */
    private int getKnockbackAccel() {
        return 2;
    }

    // maps the angle towards (x, y) to one of 8 directions
    private short directionTo(int x, int y, int unused) {
        int rawDx = x - this.attributes[8];
        int rawDy = y - this.attributes[9];
        int sector = 8;
        int sy = rawDy;
        int sx = rawDx;
        int angle = MathUtil.angle(rawDx, sy);
        switch (sector) {
            case 8:
                if (16 < angle && angle <= 48) {
                    return 7;
                } else if (48 < angle && angle <= 80) {
                    return 3;
                } else if (80 < angle && angle <= 112) {
                    return 6;
                } else if (112 < angle && angle <= 144) {
                    return 0;
                } else if (144 < angle && angle <= 176) {
                    return 4;
                } else if (176 < angle && angle <= 208) {
                    return 2;
                } else {
                    // Angles of 16 or less and above 240 fall into direction 1; for example 250
                    // returns 1, while 128 returns 0.
                    return (short)(208 < angle && angle <= 240 ? 5 : 1);
                }
            default:
                return -1;
        }
    }
}
