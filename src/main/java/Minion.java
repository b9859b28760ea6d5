/*
 * Drives a companion actor that follows the player and runs a numeric state machine once per frame
 * through updateByState. Each frame it first picks a target: it jumps back beside a distant
 * player, hunts the first ready enemy while the player attacks, goes after a pending missile near
 * the player, or walks back to the player. The chosen targetMode and targetKind then steer the
 * state switch. update() must run before updateByState to fill stats, place the minion and enter
 * state 1. The static pending, instances, speed, autoAttack and abilityFlags are shared by every
 * instance. Ability unlocks shift stat slots and recompute stats through recalcStats.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Minion extends Actor {
    /**
     * Step added to the position each frame in state 2. It is recomputed from the angle to the
     * target and zeroed on arrival.
     */
    private int velX;
    private int velY;
    /**
     * Aim point for state 2, refreshed each frame from the target. It is reset to 0,0 after
     * arriving and after collecting.
     */
    private int targetX2;
    private int targetY2;
    /**
     * Identity map from state to animation frame. refresh only applies states below its length of
     * 18.
     */
    private static short[] stateMap = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    public int petId;
    public boolean active = false;
    /**
     * Missiles waiting to be picked up, shared by all minions. Entries carrying flag 8192 are
     * pruned on each update.
     */
    public static Vector pending = new Vector();
    /**
     * Template minions searched by cloneByType through their stats[17] value.
     */
    public static Hashtable instances = new Hashtable(7);
    /**
     * Static step length for the cosScaled and sinScaled steering. It is set by the most recent
     * update() call for every instance.
     */
    private static int speed = 7;
    /**
     * When false, setState accepts only states 1, 2, 3, 16 and 17, and the enemy search in
     * updateByState is skipped.
     */
    public static boolean autoAttack = true;
    /**
     * 0 when chasing the player, 1 for an actor from Game.actors, 2 for a pending missile. It
     * picks the arrival radius in state 2 (30, 25 or 6).
     */
    private byte targetKind;
    /**
     * Reset to -1 at the start of each updateByState pass. 0 marks a missile, 1 means jump beside
     * the player, 2 marks an enemy, 4 means follow the player, and 3 moves the state machine to
     * state 4.
     */
    private byte targetMode;
    private Actor target;
    /**
     * Combo step against an enemy, stepping through -1, 0, 1 and 2. It starts at 0 as the byte
     * default.
     */
    private byte phase;
    /**
     * -1 means no usable ability, and setState then refuses state 4. Otherwise state 4 leads to
     * state 8 + abilityIndex.
     */
    private short abilityIndex = -1;
    /**
     * Set when the last attackNearby pass landed a hit. It suppresses the animOffsets[1] advance
     * at the end of updateByState.
     */
    private boolean attacked;
    /**
     * Indexed by ability type. Types marked false (3 and 8) are exclusive, so unlocking one clears
     * any other unlocked ability of the same type.
     */
    private static final boolean[] stackableType = {true, true, true, false, true, true, true, true, false};
    public final boolean[] unlocked = new boolean[22];
    /**
     * Parallel to abilityType and unlocked, one entry per ability index 0-21. The type selects
     * which stat changes and the value scales the change.
     */
    private static int[] abilityValue = {0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 2, 3, 0, 1, 2, 3, 4, 5};
    private static int[] abilityType = {0, 0, 1, 1, 2, 7, 3, 3, 4, 4, 5, 5, 6, 6, 3, 3, 8, 8, 8, 8, 8, 8};
    /**
     * Bitmask shared by all minions. Type-0 abilities set bit (1 << value), so hasAbility(1) tests
     * index 0 and hasAbility(2) tests index 1.
     */
    private static short abilityFlags;

    /**
     * Allocates only the 38-slot stats array. attributes must be supplied, as cloneByType does,
     * before update() or setState can run.
     */
    public Minion() {
        this.stats = new short[38];
        this.velX = 0;
        this.velY = 0;
        this.targetX2 = 0;
        this.targetY2 = 0;
    }

    /**
     * Returns a fresh minion whose attributes are copied from the first template with stats[17]
     * equal to minionType, or null when none matches. The copy keeps template and clone
     * independent. Hashtable enumeration order is unspecified, so with several matching templates
     * the one picked is not fixed.
     */
    public static Minion cloneByType(int minionType) {
        Enumeration enumeration = instances.elements();
        while (enumeration.hasMoreElements()) {
            Actor actor;
            if ((actor = (Minion) enumeration.nextElement()).stats[17] != minionType) continue;
            Minion minion;
            (minion = new Minion()).attributes = new short[actor.attributes.length];
            System.arraycopy(actor.attributes, 0, minion.attributes, 0, actor.attributes.length);
            minion.loadAttributes(minion.attributes);
            return minion;
        }
        return null;
    }

    /**
     * Transitions are accepted when health stats[2] is above 10 and autoAttack is on. Otherwise
     * only states 1, 3, 16, 17, and 2 when not chasing an enemy, are accepted, and anything else
     * is silently ignored. State 4 also needs an ability and costs 20 scaled energy.
     */
    public final void setState(short newState) {
        if (this.stats[2] > 10 && autoAttack || newState == 1 || newState == 2 && this.targetKind != 1 || newState == 3 || newState == 16 || newState == 17) {
            if (newState == 4) {
                if (this.abilityIndex == -1) {
                    return;
                }
                Game.player.addScaledEnergy(-20);
            }
            this.state = newState;
            // The old state must be copied into prevState and oldState before attributes[3] is
            // overwritten.
            this.prevState = this.attributes[3];
            this.oldState = this.attributes[3];
            this.attributes[3] = newState;
            this.refresh();
            // stats[1] gets the new frame's length plus the stats[28] bonus raised by type-4
            // abilities. For example, frame length 6 and bonus 2 give 8. tryMove uses it in attack
            // states.
            this.stats[1] = (short)(this.getFrameLength() + this.stats[28]);
            return;
        }
    }

    public final void refresh() {
        if (this.attributes[3] < stateMap.length) {
            super.setFrame(stateMap[this.attributes[3]]);
        }
    }

    /**
     * Initializes a minion from its attributes. It sets level stats[0] to 1, derives stats[17] and
     * the cubic-curve stats, and fills health stats[2] to the maximum stats[3]. It then drops the
     * minion near the player and enters state 1, which setState always accepts.
     */
    public final void update() {
        if (this.stats == null) {
            this.stats = new short[38];
        }
        this.stats[14] = this.attributes[17];
        this.stats[15] = 0;
        this.stats[0] = 1;
        short[] stats = this.stats;
        Actor actor = this;
        // stats[17] is -1 for an empty skill list, 5 for a list of length 5, and otherwise the
        // list's first entry.
        stats[17] = GameData.petSkillLists[actor.stats[14]].length == 0 ? (short)-1 : (GameData.petSkillLists[actor.stats[14]].length == 5 ? (short)5 : GameData.petSkillLists[actor.stats[14]][0]);
        this.recalcStats();
        this.stats[2] = this.stats[3];
        if (Game.player != null && Game.player.attributes != null) {
            // random(11) minus 5 scatters the spawn point around the player so it does not sit
            // exactly on the player.
            short offset1 = (short)(MathUtil.random(11) - 5);
            short offset2 = (short)(MathUtil.random(11) - 5);
            this.attributes[8] = (short)(Game.player.attributes[8] + offset1);
            this.attributes[9] = (short)(Game.player.attributes[9] + offset2);
            this.velX = 0;
            this.velY = 0;
        }
        this.attributes[7] = 1;
        // Takes the current frame length as the static speed, falling back to 8 when it is 0.
        speed = (speed = (short)this.getFrameLength()) == 0 ? 8 : speed;
        this.resetStatus((short)0);
        this.setState((short)1);
    }

    /**
     * Evaluates a cubic a1*L^3 + a2*L^2 + a3*L + a4 for curve rows 1, 4, 5 and 11, where L is
     * stats[0], dividing each term by 100 separately with truncation. For example, L = 1 with
     * (100, 200, 300, 400) gives 10. The results go to stats[3], [6], [7] and [16] in that order
     * before the bonuses are added and clampStats runs.
     */
    private void recalcStats() {
        short base = this.stats[0];
        short[] results = new short[4];
        int index = 0;
        for (int row = 0; row < 12; ++row) {
            if (row != 1 && row != 4 && row != 5 && row != 11) continue;
            short a1 = GameData.growthCurves[this.stats[14]][row][0];
            short a2 = GameData.growthCurves[this.stats[14]][row][1];
            short a3 = GameData.growthCurves[this.stats[14]][row][2];
            short a4 = GameData.growthCurves[this.stats[14]][row][3];
            results[index++] = (short)(base * base * base * a1 / 100 + base * base * a2 / 100 + base * a3 / 100 + a4 / 100);
        }
        this.stats[3] = results[0];
        // stats[3] takes a flat bonus, while stats[6] and stats[7] take percentage bonuses. For
        // example, stats[6] 40 with stats[31] 10 becomes 44.
        this.stats[3] = (short)(this.stats[3] + this.stats[30]);
        this.stats[6] = results[1];
        this.stats[6] = (short)(this.stats[6] + this.stats[6] * this.stats[31] / 100);
        this.stats[7] = results[2];
        this.stats[7] = (short)(this.stats[7] + this.stats[7] * this.stats[29] / 100);
        this.stats[16] = results[3];
        this.clampStats();
    }

    public final byte[][] buildFrames() {
        return null;
    }

    /**
     * Ready means health of at least 10 while idle, walking, collecting or in state 17.
     */
    public final boolean isFinished() {
        if (this.stats[2] >= 10 && (this.attributes[3] == 1 || this.attributes[3] == 2 || this.attributes[3] == 3 || this.attributes[3] == 17)) {
            return true;
        }
        return false;
    }

    /**
     * True in states 8-12, the ability states entered from state 4 as 8 + abilityIndex.
     */
    public final boolean isAttacking() {
        if (this.attributes[3] != 8 && this.attributes[3] != 9 && this.attributes[3] != 10 && this.attributes[3] != 11 && this.attributes[3] != 12) {
            return false;
        }
        return true;
    }

    /**
     * Per-frame logic. It returns false on every path and does nothing unless the role-purchase
     * flag is set or the stage code is "00". Target selection and the state switch run only when
     * flag 16 is set, flag 8192 is clear and the player is not in map mode.
     */
    public final boolean updateByState() {
        if (!DownloadManager.rolePurchased[Game.currentRole - 1][0] && !Game.stageCodes[Game.stageIndex].equals("00")) {
            return false;
        }
        for (int index = 0; index < pending.size(); ++index) {
            Actor actor;
            if ((actor = (Missile)pending.elementAt(index)) == null || !actor.hasFlag(8192)) continue;
            // The index is decremented so the element shifted into this slot is not skipped.
            pending.removeElementAt(index--);
        }
        if (this.hasFlag(16) && !this.hasFlag(8192) && !Game.player.onMapMode) {
            Minion minion = this;
            minion.targetMode = -1;
            Actor actor;
            // The branches are exclusive and checked in priority order. If the player attacks but
            // no enemy qualifies, the missile branch is not tried on this frame.
            if (minion.distanceToPlayer() >= 300) {
                minion.targetKind = 0;
                minion.target = Game.player;
                minion.targetMode = 1;
            } else if (Game.player.isAttackAction() && minion.stats[2] > 10 && autoAttack) {
                int index = 0;
                while (true) {
                    if (index >= Game.actorCount) {
                        break;
                    }
                    // The first actor in actorOrder that is busy and ready wins.
                    if ((actor = Game.actors[Game.actorOrder[index]]) != null && actor.isBusy() && actor.isFinished()) {
                        minion.target = actor;
                        minion.targetKind = 1;
                        minion.targetMode = 2;
                        break;
                    }
                    index++;
                }
            } else if (pending.size() != 0) {
                for (int index = 0; index < pending.size(); ++index) {
                    actor = (Missile)pending.elementAt(index);
                    if (0 != actor.attributes[3]) continue;
                    int dx = Game.player.attributes[8] - actor.attributes[8];
                    int dy = Game.player.attributes[9] - actor.attributes[9];
                    // Missile distance is measured from the player, not from the minion, and only
                    // missiles in state 0 qualify.
                    if (MathUtil.sqrt(dx * dx + dy * dy) < 300) {
                        minion.target = actor;
                        minion.targetKind = 2;
                        minion.targetMode = 0;
                        break;
                    }
                }
            } else if (minion.distanceToPlayer() >= 50) {
                minion.targetMode = 4;
            }
            if (this.isNewFrame()) {
                this.applyFrameSpeed();
            }
            switch (this.attributes[3]) {
                case 1: {
                    minion = this;
                    // Idle dispatch on the mode chosen above. Modes 0 and 2 walk, 1 jumps 15 px
                    // right of and 2 px above the player facing the same way, 3 starts the
                    // ability, and 4 walks back to the player.
                    switch (minion.targetMode) {
                        case 0: 
                        case 2: {
                            minion.setState((short)2);
                            break;
                        }
                        case 1: {
                            minion.setPosition((short)(Game.player.attributes[8] + 15), (short)(Game.player.attributes[9] - 2));
                            minion.facing = Game.player.attributes[16];
                            minion.defaultDir = Actor.toIsOne(minion.facing);
                            // The sprite is re-oriented only when the stored direction differs
                            // from defaultDir.
                            if (minion.attributes[15] != minion.defaultDir) {
                                minion.applyFacing();
                                minion.restoreDefaultDir();
                            }
                            minion.setState((short)16);
                            break;
                        }
                        case 3: {
                            minion.setState((short)4);
                            break;
                        }
                        case 4: {
                            minion.target = Game.player;
                            minion.targetKind = 0;
                            minion.setState((short)2);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    minion = this;
                    // The position moves first with last frame's velocity, so arrival is tested
                    // against the previous aim point.
                    minion.attributes[8] = (short)(minion.attributes[8] + minion.velX);
                    minion.attributes[9] = (short)(minion.attributes[9] + minion.velY);
                    int dx = minion.attributes[8] - minion.targetX2;
                    int dy = minion.attributes[9] - minion.targetY2;
                    // Arrival radius depends on targetKind. For example, dx 20 and dy 15 give 25,
                    // which counts as reaching the player (< 30) but not an enemy (< 25).
                    if (MathUtil.sqrt(dx * dx + dy * dy) < (minion.targetKind == 0 ? 30 : (minion.targetKind == 1 ? 25 : 6))) {
                        minion.velX = 0;
                        minion.velY = 0;
                        minion.targetX2 = 0;
                        minion.targetY2 = 0;
                        switch (minion.targetKind) {
                            case 0: {
                                // At the player the minion only idles when the player is in state
                                // 0, 5, 6 or 7. Otherwise velocity stays zero and it re-aims on
                                // the next frame.
                                if (Game.player.attributes[3] == 0 || Game.player.attributes[3] == 5 || Game.player.attributes[3] == 6 || Game.player.attributes[3] == 7) {
                                    minion.setState((short)1);
                                }
                                break;
                            }
                            case 1: {
                                // Combo at an enemy: phase -1 starts state 5, and later phases try
                                // state 6, then state 7, depending on abilityFlags. The phase
                                // changes even if setState rejects the requested state.
                                switch (minion.phase) {
                                    case -1: {
                                        minion.phase = 0;
                                        minion.setState((short)5);
                                        break;
                                    }
                                    case 0: {
                                        if (minion.hasAbility(1)) {
                                            minion.phase = 1;
                                            minion.setState((short)6);
                                            break;
                                        }
                                        if (minion.hasAbility(2)) {
                                            minion.phase = 2;
                                            minion.setState((short)7);
                                            break;
                                        }
                                        minion.phase = -1;
                                        minion.setState((short)17);
                                        break;
                                    }
                                    case 1: {
                                        if (minion.hasAbility(2)) {
                                            minion.phase = 2;
                                            minion.setState((short)7);
                                            break;
                                        }
                                        minion.phase = -1;
                                        minion.setState((short)17);
                                        break;
                                    }
                                    case 2: {
                                        minion.phase = -1;
                                        minion.setState((short)17);
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                // After reaching a missile, state 3 collects it while any remain
                                // pending. Otherwise the minion falls back to following the
                                // player.
                                if (pending.size() != 0) {
                                    minion.setState((short)3);
                                    break;
                                }
                                minion.targetKind = 0;
                                minion.target = Game.player;
                                minion.targetMode = 4;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    // Not there yet: re-aim at the target and steer towards it
                    if (minion.target instanceof Enemy) {
                        // The aim point is 5 px left of the target. Enemies are aimed at their
                        // groundY rather than their drawn y.
                        minion.targetX2 = minion.target.attributes[8] - 5;
                        minion.targetY2 = ((Enemy)minion.target).groundY;
                    } else {
                        minion.targetX2 = minion.target.attributes[8] - 5;
                        minion.targetY2 = minion.target.attributes[9];
                    }
                    int angle = MathUtil.angle(minion.targetX2 - minion.attributes[8], minion.targetY2 - minion.attributes[9]);
                    // Velocity has magnitude speed along the angle to the aim point. Moving left
                    // sets facing 0, otherwise facing is 1.
                    minion.velX = MathUtil.cosScaled(speed, angle);
                    minion.velY = MathUtil.sinScaled(speed, angle);
                    if (minion.velX < 0) {
                        minion.attributes[16] = 0;
                    } else {
                        minion.attributes[16] = 1;
                    }
                    minion.defaultDir = Actor.toIsOne(minion.attributes[16]);
                    if (minion.attributes[15] != minion.defaultDir) {
                        minion.applyFacing();
                        minion.restoreDefaultDir();
                    }
                    switch (minion.targetMode) {
                        case 3: {
                            minion.setState((short)4);
                        }
                    }
                    break;
                }
                case 3: {
                    // Once the animation rests, at most one missile is collected: the first that
                    // accepts this minion is also applied to the player and removed. Flagged
                    // missiles met on the way are dropped.
                    if (this.isAtRest()) {
                        for (int i = 0; i < pending.size(); ++i) {
                            Missile missile;
                            if ((missile = (Missile)pending.elementAt(i)) == null) continue;
                            if (missile.hasFlag(8192)) {
                                pending.removeElementAt(i--);
                                continue;
                            }
                            if (!missile.collect(this)) continue;
                            missile.collect(Game.player);
                            pending.removeElementAt(i);
                            break;
                        }
                        this.targetX2 = 0;
                        this.targetY2 = 0;
                        this.setState((short)1);
                        break;
                    }
                    break;
                }
                case 4: {
                    minion = this;
                    if (minion.isAtRest()) {
                        minion.setPosition((short)(Game.player.attributes[8] + 15), (short)(Game.player.attributes[9] - 2));
                        // For example, abilityIndex 1 gives state 9. Type-3 ability values 0-3 map
                        // to states 8-11.
                        minion.setState((short)(8 + minion.abilityIndex));
                        minion.facing = Game.player.attributes[16];
                        minion.defaultDir = Actor.toIsOne(minion.facing);
                        if (minion.attributes[15] != minion.defaultDir) {
                            minion.applyFacing();
                            minion.restoreDefaultDir();
                        }
                    }
                    break;
                }
                case 13: 
                case 14: 
                case 15: {
                    this.onHurt();
                    break;
                }
                case 5: 
                case 6: 
                case 7: {
                    this.onDie();
                    break;
                }
                // Attack states hit through attackNearby, then move along attributes[15] by
                // stats[1] until the animation rests.
                case 8: 
                case 9: 
                case 10: 
                case 11: 
                case 12: {
                    minion = this;
                    minion.attackNearby();
                    minion.tryMove(minion.attributes[15], minion.stats[1], minion.stats[1]);
                    if (minion.isAtRest()) {
                        minion.setState((short)1);
                    }
                    break;
                }
                case 16: {
                    minion = this;
                    if (minion.isAtRest()) {
                        minion.setState((short)1);
                    }
                    break;
                }
                case 17: {
                    minion = this;
                    if (minion.isAtRest()) {
                        // After the pause, a flagged enemy target sends the minion back to the
                        // player, and any other target resumes the walk. targetMode can still
                        // override this below.
                        if (minion.target instanceof Enemy && minion.target.hasFlag(8192)) {
                            minion.setState((short)1);
                            minion.targetMode = 4;
                            minion.targetKind = 0;
                        } else {
                            minion.setState((short)2);
                        }
                    }
                    switch (minion.targetMode) {
                        case 3: {
                            minion.setState((short)4);
                            break;
                        }
                        case 1: {
                            minion.setPosition((short)(Game.player.attributes[8] + 15), (short)(Game.player.attributes[9] - 2));
                            minion.facing = Game.player.attributes[16];
                            minion.defaultDir = Actor.toIsOne(minion.facing);
                            if (minion.attributes[15] != minion.defaultDir) {
                                minion.applyFacing();
                                minion.restoreDefaultDir();
                            }
                            minion.setState((short)16);
                        }
                    }
                    break;
                }
            }
            // animOffsets[1] advances by the frame's damage value only on a new frame and only if
            // no hit landed.
            if (this.isNewFrame() && !this.attacked) {
                this.animOffsets[1] += this.getFrameDamage();
            }
            return false;
        }
        return false;
    }

    public final void onHurt() {
        if (this.isAtRest()) {
            this.setState((short)1);
        }
    }

    /**
     * Damage is reduced by stats[7] and never goes below 0, so 30 against 12 removes 18. Health is
     * held at a minimum of 1, so this never reports a kill.
     */
    public final boolean takeHit(Actor source, int amount) {
        this.addHealth(-Math.max(0, amount - this.stats[7]));
        if (this.stats[2] <= 0) {
            this.stats[2] = 1;
        }
        return false;
    }

    /**
     * Runs in states 5-7. Hits are applied every call, and movement continues through tryMove at
     * the end. When the animation rests, a Turret target or a flagged target sends the minion back
     * toward the player. A target within 9 px advances the combo, which here resets the phase to 0
     * rather than -1. Any farther target is chased again.
     */
    public final void onDie() {
        this.attackNearby();
        if (this.isAtRest()) {
            if (this.target instanceof Turret) {
                this.setState((short)1);
                this.targetMode = 4;
                this.targetKind = 0;
            } else if (this.target.hasFlag(8192)) {
                this.targetMode = 4;
                this.targetKind = 0;
                this.target = Game.player;
            } else {
                int dx = this.attributes[8] - this.targetX2;
                int dy = this.attributes[9] - this.targetY2;
                if (MathUtil.sqrt(dx * dx + dy * dy) <= 9) {
                    switch (this.phase) {
                        case 0: {
                            if (this.hasAbility(1)) {
                                this.phase = 1;
                                this.setState((short)6);
                                break;
                            }
                            if (this.hasAbility(2)) {
                                this.phase = 2;
                                this.setState((short)7);
                                break;
                            }
                            this.phase = 0;
                            this.setState((short)1);
                            break;
                        }
                        case 1: {
                            if (this.hasAbility(2)) {
                                this.phase = 2;
                                this.setState((short)7);
                                break;
                            }
                            this.phase = 0;
                            this.setState((short)1);
                            break;
                        }
                        case 2: {
                            this.phase = 0;
                            this.setState((short)1);
                            break;
                        }
                    }
                } else {
                    this.targetMode = 2;
                    this.targetKind = 1;
                    this.setState((short)2);
                }
            }
        }
        switch (this.targetMode) {
            case 3: {
                this.setState((short)4);
                break;
            }
            case 1: {
                this.setState((short)16);
            }
        }
        this.tryMove(this.attributes[15], this.stats[1], this.stats[1]);
    }

    /**
     * Uses the same visibility rules as updateByState. The frame is mirrored when facing is 0, and
     * pending items are drawn 50 px above.
     */
    public final void drawSprite(Graphics g, int originX, int originY) {
        if (!DownloadManager.rolePurchased[Game.currentRole - 1][0] && !Game.stageCodes[Game.stageIndex].equals("00")) {
            return;
        }
        if (this.hasFlag(16) && !this.hasFlag(8192) && !Game.player.onMapMode) {
            Sprite actorSprite;
            if ((actorSprite = this.getSprite()) == null) {
                return;
            }
            actorSprite.drawFrame(g, this.attributes[7], this.animOffsets[0], originX, originY, this.attributes[16] == 0);
            if (!this.hasFlag(8192)) {
                this.drawPending(g, originX, originY - 50);
            }
            return;
        }
    }

    private int distanceToPlayer() {
        int dx = this.attributes[8] - Game.player.attributes[8];
        int dy = this.attributes[9] - Game.player.attributes[9];
        return MathUtil.sqrt(dx * dx + dy * dy);
    }

    /**
     * Runs only on a new frame whose frame event fires. It tests every actor in the same row that
     * is busy and ready and whose world box overlaps this minion's mirrored box.
     */
    private void attackNearby() {
        if (this.isNewFrame() && this.applyFrameEvent()) {
            this.attacked = false;
            for (int i = 0; i < Game.actorCount; ++i) {
                Actor other;
                if ((other = Game.actors[Game.actorOrder[i]]) == null || !this.isSameRow(other) || !other.isBusy() || !other.isFinished() || !MathUtil.intersects(this.getMirroredBox(), other.getWorldBox())) continue;
                // Targets in states 5-9 dodge with a third of the usual chance
                if ((other.attributes[3] != 5 && other.attributes[3] != 6 && other.attributes[3] != 7 && other.attributes[3] != 9 && other.attributes[3] != 8 || !MathUtil.chance(other.stats[13] / 3, 100)) && (other.attributes[3] == 5 || other.attributes[3] == 6 || other.attributes[3] == 7 || other.attributes[3] == 9 || other.attributes[3] == 8 || !MathUtil.chance(other.stats[13], 100))) {
                    other.defaultDir = Actor.isGreater(other.attributes[8], this.attributes[8]);
                    if (!(other instanceof Turret)) {
                        other.setState((short)(23 + this.getHitLevel()));
                    }
                    // hitLevel comes from the sprite's current frame and only decides the screen
                    // shake. The target's hurt state uses getHitLevel.
                    int hitLevel = Game.sprites[this.attributes[6]].getHitLevel(this.attributes[7], this.animOffsets[0]);
                    // Damage is stats[6] plus a random share of up to about 9%. For example,
                    // stats[6] 50 with random 7 gives 3 + 50 = 53.
                    other.takeHit(this, MathUtil.random(10) * this.stats[6] / 100 + this.stats[6]);
                    int effectId = 33 + MathUtil.random(5);
                    EffectManager.spawn(Game.effectSprite, (short)effectId, other.attributes[8], other.attributes[9], (byte)1);
                    if (hitLevel > 4) {
                        Game.shake(5, 400);
                    }
                    this.attacked = true;
                    continue;
                }
                other.setState((short)34);
            }
        }
    }

    /**
     * Adds an ability's effect with no check for an index that is already unlocked, so repeated
     * calls stack the additive types. For exclusive types, other unlocked abilities of the same
     * type are cleared by flag only, and the player's stats[33] is credited from skillInfo. The
     * new effect then overwrites the shared slot.
     */
    public final void unlockAbility(int index) {
        this.unlocked[index] = true;
        if (!stackableType[abilityType[index]]) {
            for (int i = 0; i < 22; ++i) {
                if (abilityType[i] != abilityType[index] || i == index || !this.unlocked[i]) continue;
                this.unlocked[i] = false;
                Game.player.stats[33] = (short)(Game.player.stats[33] + GameData.skillInfo[i + 40][6]);
            }
        }
        int value = abilityValue[index];
        switch (abilityType[index]) {
            case 0: {
                abilityFlags = (short)(abilityFlags | 1 << value);
                break;
            }
            case 1: {
                // Additive bonuses scale with value. For example, value 1 adds 5 to stats[27], and
                // type 5 with value 1 adds 15 percent to stats[29].
                this.stats[27] = (short)(this.stats[27] + (3 + value * 2));
                break;
            }
            case 2: {
                this.stats[35] = (short)(50 + value * 30);
                break;
            }
            case 3: {
                this.abilityIndex = (byte)value;
                break;
            }
            case 4: {
                this.stats[28] = (short)(this.stats[28] + (value + 1));
                Game.player.updateStats((byte)5);
                break;
            }
            case 5: {
                this.stats[29] = (short)(this.stats[29] + (10 + value * 5));
                this.recalcStats();
                Game.player.updateStats((byte)5);
                break;
            }
            case 6: {
                this.stats[31] = (short)(this.stats[31] + (5 + value * 5));
                this.recalcStats();
                Game.player.updateStats((byte)5);
                break;
            }
            case 7: {
                this.stats[32] = (short)(100 + value * 100);
                break;
            }
            case 8: {
                this.stats[33] = GameData.petSkillEffects[index + 40][0];
                this.stats[34] = GameData.skillInfo[index + 40][10];
                if (this.stats[33] == 1) {
                    // For example, value 5 gives 50 and value 4 gives 20.
                    this.stats[36] = (short)(20 + 30 * (value - 4));
                    break;
                }
                break;
            }
        }
    }

    /**
     * Reverses unlockAbility for one index. Additive types subtract the same amounts, while types
     * 2, 3, 7 and 8 reset their slot to a fixed value. Types 5 and 6 recompute stats, and types
     * 4-6 notify the player.
     */
    public final void lockAbility(int index) {
        this.unlocked[index] = false;
        int value = abilityValue[index];
        switch (abilityType[index]) {
            case 0: {
                abilityFlags = (short)(abilityFlags & ~(1 << value));
                break;
            }
            case 1: {
                this.stats[27] = (short)(this.stats[27] - (3 + value * 2));
                break;
            }
            case 2: {
                this.stats[35] = -100;
                break;
            }
            case 3: {
                this.abilityIndex = -1;
                break;
            }
            case 4: {
                this.stats[28] = (short)(this.stats[28] - (value + 1));
                Game.player.updateStats((byte)5);
                break;
            }
            case 5: {
                this.stats[29] = (short)(this.stats[29] - (10 + value * 5));
                this.recalcStats();
                Game.player.updateStats((byte)5);
                break;
            }
            case 6: {
                this.stats[31] = (short)(this.stats[31] - (5 + value * 5));
                this.recalcStats();
                Game.player.updateStats((byte)5);
                break;
            }
            case 7: {
                this.stats[32] = 0;
                break;
            }
            case 8: {
                if (this.stats[33] == 1) {
                    this.stats[36] = 0;
                }
                this.stats[33] = -1;
                this.stats[34] = 0;
                break;
            }
        }
    }

    /**
     * Draws the given animation with the sprite of a fresh type-5 template clone. It is centred
     * horizontally on the bottom edge of UI rect (5, 62), relative to UiLayout's origin.
     */
    public static void drawIcon(Graphics g, int animId, short[] args, int drawX, int drawY) {
        short[] rect = UiLayout.getRect(5, 62);
        Minion minion;
        (minion = Minion.cloneByType(5)).getSprite().drawAnimation(g, animId, args, rect[0] + rect[2] / 2 - UiLayout.originX, rect[1] + rect[3] - UiLayout.originY, false);
    }

    /**
     * Static, so the result reflects abilities unlocked on any minion.
     */
    private static boolean hasAbility(int flag) {
        if ((abilityFlags & flag) != 0) {
            return true;
        }
        return false;
    }
}
