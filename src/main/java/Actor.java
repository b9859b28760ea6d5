/*
 * Holds the shared state and behavior of a map actor. Per-instance numbers live in the attributes
 * array: kind, flag bits, state, sprite, frame, position, move direction and facing. Combat
 * numbers live in stats, while sprites, the tile map, the player and the actor table come from
 * Game. updateByState sends the current state to overridable hooks or to moveToTarget. Movement
 * goes through tryMove, which tests tile blocking and actor boxes before it writes the position.
 * Animation progress sits in animOffsets, and frame event tags can move the actor or flip the
 * shared static toggles.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    public short hitCount = 0;
    public int state;
    public int prevState;
    /**
     * Indices used below: 0 kind (index into Game.kindFlags), 2 flag bits, 3 state, 4 status (100
     * changes collision rules in tryMove), 5 trigger index, 6 sprite slot, 7 animation id, 8 and 9
     * world x and y, 10 to 13 hit box, 15 move direction, 16 facing (only when the array is longer
     * than 16).
     */
    public short[] attributes; // runtime attributes array
    /**
     * Indices used here: 1 step size per move, 2 and 3 health and its maximum, 4 and 5 energy and
     * its maximum, 6 attack; the player's 35 is a percentage that reduces energy gains.
     */
    public short[] stats;
    /**
     * Spawn y taken from attributes[9] when attributes are loaded; for enemies, values below 190
     * become 250.
     */
    protected short firstBornY;
    
    /**
     * Position being tested by tryMove; it can differ from attributes[8] and [9] when an axis is
     * blocked.
     */
    public short curX;
    public short curY;
    public short oldState;
    public short stateTicks;
    /**
     * Index 0 is the frame within the current animation and index 1 is the tick within that frame;
     * both zero means the animation is at its start.
     */
    public short[] animOffsets;
    public short targetX;
    public short targetY;
    public short targetDir;
    public int stuckCount;
    /**
     * Number of actors still carrying flag 2048 from startTargetMove; it goes down when
     * moveToTarget finishes.
     */
    public static byte activeCount;
    
    /**
     * Reused by every getHitBox call, so a caller that keeps the box must copy it before the next
     * call.
     */
    private short[] boundsBuf = new short[4];
    /**
     * Bubble id to draw above the actor; -1 means no bubble is pending.
     */
    private int pendingId;
    /**
     * Shifted by offsetCollision during tryAxisMove and compared against other actors' boxes.
     */
    private short[] collisionBox = new short[4];
    public byte[][] tileData;
    public byte[][] frameData;
    public short tileX;
    public short tileY;
    public byte[] scriptData;
    public boolean collided;
    public short facing;
    public short defaultDir;
    public Actor owner;
    public static final byte[] KIND_IDS;
    
    static {
        short[] unusedBox = {-10, -10, 4, 4};
        KIND_IDS = new byte[]{2, 3, 4, 7, 8, 9, 15};
    }
    
    /**
     * Path script index within the current stage and the record reached in it; followPath sets
     * segment to -1 when a record with flag bit 8 is reached.
     */
    int segment;
    int waypoint;
    public static boolean debugFlag;
    /**
     * The toggles below are flipped by applyOption, and all except heroBlackScreen are cleared by
     * resetToggles.
     */
    private static boolean speedUp;
    public static boolean enemiesIdle;
    public static boolean optionB;
    public static boolean blackScreen;
    public static boolean flashRed;
    public static boolean flashWhite;
    public static boolean heroBlackScreen;
    public static int bonusTimer = 0;

    public Actor() {
        animOffsets = new short[2];
        pendingId = -1;
    }
    
    /**
     * Stores the given array itself, not a copy, so later writes by the actor change the caller's
     * array as well. update runs last, after the spawn y has been recorded.
     */
    public void loadAttributes(short[] data) {
        attributes = data;
        Game.prepareActor(this);
        firstBornY = attributes[9];
        if (this instanceof Enemy) {
            System.out.println(new StringBuffer().append("pointerFirstBornY==").append(firstBornY).toString());
             if(firstBornY<190) firstBornY = 250;
            
        }
        update();
    }
    
    public abstract byte[][] buildFrames();
    
    /**
     * Bit helpers on attributes[2]; the casts keep the OR and AND inside the short range.
     */
    public final void setFlag(int flag) {
        attributes[2] |= (short) flag;
    }
    
    public final void clearFlag(int flag) {
        attributes[2] &= (short)(~flag);
    }
    
    public final boolean hasFlag(int flag) {
        return (attributes[2] & flag) != 0;
    }
    
    /**
     * Unlike hasFlag, this tests per-kind bits shared by every actor of the same kind, through
     * attributes[0].
     */
    public final boolean hasKindFlag(int flag) {
        byte b = Game.kindFlags[attributes[0]];
        return (b & flag) != 0;
    }
    
    /**
     * Returns null both when the sprite slot is negative and when that Game.sprites entry is
     * empty, so callers only need one null check.
     */
    public final Sprite getSprite() {
        short i;
        if ((i = attributes[6]) < 0) {
            return null;
        } else {
            Sprite sprite;
            if ((sprite = Game.sprites[i]) == null) {
                return null;
            } else {
                return sprite;
            }
        }
    }
    
    public final short[] getHitBox() {
        boundsBuf[0] = attributes[10];
        boundsBuf[1] = attributes[11];
        boundsBuf[2] = attributes[12];
        boundsBuf[3] = attributes[13];
        return boundsBuf;
    }
    
    private void offsetCollision(int dx, int dy) {
        collisionBox[0] += dx;
        collisionBox[1] += dy;
        collisionBox[2] += dx;
        collisionBox[3] += dy;
    }
    
    /**
     * Runs the trigger check only when a trigger index is set, no earlier check in this life has
     * marked the actor collided, and no code prompt is shown. Returns true only if checkTrigger
     * set collided during this call.
     */
    public final boolean resolveHit() {
        int i;
        if ((i = attributes[5]) >= 0 && !collided && !CodeScreen.promptShown) {
            SessionData.checkTrigger(this);
            if (collided) {
                return true;
            }
        }
        return false;
    }
    
    public final void resetStatus(short val) {
        attributes[4] = 0;
    }
    
    /**
     * Bits 16 and 8 are handled as a pair; followPath and tryAxisMove treat bit 16 as "present and
     * solid".
     */
    public final void clearPendingFlags() {
        clearFlag(16);
        clearFlag(8);
    }
    
    public final void setPendingFlags() {
        setFlag(16);
        setFlag(8);
    }
    
    /**
     * Unlisted states do nothing, and every branch returns false, so callers cannot tell from the
     * result whether a hook ran.
     */
    public boolean updateByState() {
        short status;
        switch (status = attributes[3]) {
            case 1:
                onAttack();
                return false;
            case 2:
                onIdle();
                return false;
            case 5:
                onDie();
                return false;
            case 6:
                onHurt();
                return false;
            case 8:
                onFinish();
                return false;
            case 100:
                moveToTarget();
                return false;
        }
        return false;
    }
    
    public void onIdle() {}
    
    public void onAttack() {}
    
    /**
     * Picks a single axis per step, x before y: with x 10, y 50 and target 30, 20 it moves right
     * (1) until x matches, then up (2). When already on target the direction stays 1.
     */
    public void moveToTarget() {
        short dir = 1;
        if (attributes[8] < targetX) {
            dir = 1;
        } else if (attributes[8] > targetX) {
            dir = 0;
        } else if (attributes[9] < targetY) {
            dir = 3;
        } else if (attributes[9] > targetY) {
            dir = 2;
        }
        attributes[15] = dir;
        facing = directionGroup(dir);
        applyFacing();
        // Each failed step counts toward the four tries that end the walk early.
        if (!tryMove(attributes[15], 0, 0)) {
            stuckCount++;
        }
        // Snaps onto the target when the tested position has passed it, so a step of 6 from x 28
        // toward 30 ends at 30 and does not oscillate around it.
        switch (attributes[15]) {
            case 0:
                if (curX < targetX) {
                    attributes[8] = targetX;
                }
                break;
            case 1:
                if (curX > targetX) {
                    attributes[8] = targetX;
                }
                break;
            case 2:
                if (curY < targetY) {
                    attributes[9] = targetY;
                }
                break;
            case 3:
                if (curY > targetY) {
                    attributes[9] = targetY;
                }
        }
        // Ends the walk on arrival or after four blocked steps: the actor goes to state 0, turns
        // to the requested direction, and leaves the activeCount tally only if it was counted.
        if (stuckCount >= 4 || attributes[8] == targetX && attributes[9] == targetY) {
            setState((short)0);
            setMoveDir(targetDir);
            facing = directionGroup(targetDir);
            applyFacing();
            if (hasFlag(2048)) {
                clearFlag(2048);
                activeCount--;
            }
        }
    }
    
    public void onDie() {}
    
    public void onHurt() {}
    
    public void onFinish() {}
    
    // each waypoint record is 9 bytes: time(2), frame, script, x(2), y(2), flags
    final void followPath() {
        byte[] data;
        byte scriptCode;
        short toY;
        byte flag;
        short toX;
        // i is the number of 9-byte records in this segment.
        int i = (data = Game.pathScripts[Game.stageIndex][segment]).length / 9;
        for (;;) {
            flag = data[(waypoint * 9) + 8];
            if (Game.pathTime == Game.toShort(data[(waypoint * 9) + 0], data[(waypoint * 9) + 1])) {
                if ((Game.pathTicks % 3) == 0) {
                    // Level nodes keep their visibility and facing; only other actors take them
                    // from the record flags.
                    if (!(this instanceof LevelNode)) {
                        // Flag bits 2 or 4 hide the actor by clearing bit 16, bit 4 also clears
                        // bit 8, and otherwise the actor is shown. Bit 1 selects facing 0, and
                        // without it the actor faces 1.
                        if ((flag & 2) == 2 || (flag & 4) == 4) {
                            clearFlag(16);
                            if ((flag & 4) == 4) {
                                clearFlag(8);
                            }
                        } else {
                            setFlag(16);
                        }
                        if ((flag & 1) != 1) {
                            defaultDir = 1;
                            restoreDefaultDir();
                            facing = 1;
                            applyFacing();
                            refresh();
                        } else {
                            defaultDir = 0;
                            restoreDefaultDir();
                            facing = 0;
                            applyFacing();
                            refresh();
                        }
                    }
                    if ((flag & 8) == 8) {
                        segment = -1;
                        return;
                    }
                    short frameId = (short) (data[(waypoint * 9) + 2] & 0xff);
                    attributes[8] = Game.toShort(data[(waypoint * 9) + 4], data[(waypoint * 9) + 4 + 1]);
                    attributes[9] = Game.toShort(data[(waypoint * 9) + 6], data[(waypoint * 9) + 6 + 1]);
                    int hasScript;
                    // A negative script byte means the record has no script; for kinds marked in
                    // kindSetsScriptCode this then resets Game.lastScriptCode to -1.
                    if ((scriptCode = data[(waypoint * 9) + 3]) >= 0) {
                        hasScript = 1;
                    } else {
                        hasScript = 0;
                    }
                    if (Game.kindSetsScriptCode[attributes[0]] == 1) {
                        if (hasScript == 1) {
                            Game.lastScriptCode = scriptCode;
                        } else {
                            Game.lastScriptCode = -1;
                        }
                    }
                    setFrame(frameId);
                }
                break;
            }
            // Searching only continues while the time is not past the last record and lies outside
            // the window from this record to the next. Before the first record, the index is
            // clamped to 0, the actor is hidden and nothing moves.
            if (Game.pathTime <= Game.toShort(data[data.length - 9], data[data.length - 9 + 1]) && (Game.pathTime <= Game.toShort(data[(waypoint * 9) + 0], data[(waypoint * 9) + 1]) || Game.pathTime >= Game.toShort(data[(waypoint * 9) + 9], data[(waypoint * 9) + 9 + 1]))) {
                if (Game.pathTime < Game.toShort(data[(waypoint * 9) + 0], data[(waypoint * 9) + 1])) {
                    waypoint--;
                    if (waypoint >= 0) continue;
                    waypoint = 0;
                    clearFlag(16);
                    return;
                }
                if (Game.pathTime >= Game.toShort(data[(waypoint * 9) + 9], data[(waypoint * 9) + 9 + 1])) {
                    waypoint++;
                    continue;
                }
            } else {
                break;
            }
        }
        // The last record has no successor to interpolate toward, so the position stays as set.
        if (waypoint >= i - 1) {
            return;
        }
        // interpolate the position between the current and the next waypoint
        short fromX = Game.toShort(data[(waypoint * 9) + 4], data[(waypoint * 9) + 4 + 1]);
        short fromY = Game.toShort(data[(waypoint * 9) + 6], data[(waypoint * 9) + 6 + 1]);
        toX = Game.toShort(data[(waypoint * 9) + 9 + 4], data[(waypoint * 9) + 9 + 4 + 1]);
        toY = Game.toShort(data[(waypoint * 9) + 9 + 6], data[(waypoint * 9) + 9 + 6 + 1]);
        // Worked case: records at times 4 and 6 with x going 10 to 40 give a duration of 6 ticks;
        // at pathTicks 15, elapsed is 3 and x becomes 10 + 30 * 3 / 6 = 25.
        int duration = (Game.toShort(data[(waypoint * 9) + 9], data[(waypoint * 9) + 9 + 1]) - Game.toShort(data[(waypoint * 9) + 0], data[(waypoint * 9) + 1])) * 3;
        int elapsed = Game.pathTicks - Game.toShort(data[(waypoint * 9) + 0], data[(waypoint * 9) + 1]) * 3;
        attributes[8] = (short) (fromX + (toX - fromX) * elapsed / duration);
        attributes[9] = (short) (fromY + (toY - fromY) * elapsed / duration);
    }
    
    /**
     * The last drawFrame argument is true when the actor faces 0 or has no facing slot. Kinds with
     * flag bit 4 use the drawFrame overload with an extra null argument. The pending bubble is
     * drawn 50 pixels above the given offset unless flag 8192 is set.
     */
    public void drawSprite(Graphics g, int mapWorldOffsetX, int mapWorldOffsetY) {
        Sprite sprite;
        if ((sprite = getSprite()) == null) {
            return;
        }
        if (hasKindFlag(4)) {
            sprite.drawFrame(g, attributes[7], animOffsets[0], mapWorldOffsetX, mapWorldOffsetY, attributes.length <= 16 || attributes[16] == 0, null);
        } else {
            sprite.drawFrame(g, attributes[7], animOffsets[0], mapWorldOffsetX, mapWorldOffsetY, attributes.length <= 16 || attributes[16] == 0);
        }
        if (!hasFlag(8192)) {
            drawPending(g, mapWorldOffsetX, mapWorldOffsetY - 50);
        }
    }
    
    /**
     * Nothing is drawn when healthBarMode is 9 or current is 0 or below. The bar sits 20 pixels
     * above the top of the world box, relative to the camera, as a 44 by 6 frame, a 42 by 4 inner
     * fill, a 40 by 2 track and a red fill. Its fill width is 40 * current / max, so 30 of 60
     * gives 20 pixels.
     */
    public final void drawHealthBar(Graphics g, int current, int max) {
        if (Game.healthBarMode == 9) {
            return;
        }
        if (current <= 0) {
            return;
        }
        short[] bounds = getWorldBox();
        int x = attributes[8] - Game.cameraX;
        int y = attributes[9] - Game.cameraY - (bounds[3] - bounds[1]) - 20;
        int barWidth = 40;
        int barHeight = 2;
        g.setColor(4863554);
        g.fillRect(x - 22, y - 3, 44, 6);
        g.setColor(16768117);
        g.fillRect(x - 21, y - 2, 42, 4);
        g.setColor(4863554);
        g.fillRect(x - barWidth / 2, y - barHeight / 2, barWidth, barHeight);
        g.setColor(16711680);
        g.fillRect(x - barWidth / 2, y - barHeight / 2, barWidth * current / max, barHeight);
        // Resets the clip to a 176 by 208 rectangle at the origin after drawing.
        g.setClip(0, 0, 176, 208);
    }
    
    public final void setPendingId(int id) {
        if (pendingId != id) {
            pendingId = id;
        }
    }
    
    /**
     * drawBubble returning true clears the pending id, so a finished bubble is not drawn again.
     */
    public final void drawPending(Graphics g, int x, int y) {
        if (pendingId != -1 && Game.drawBubble(g, (byte) 0, pendingId, x, y, false)) {
            setPendingId(-1);
        }
    }
    
    public abstract void update();
    
    public abstract boolean isFinished();
    
    public boolean takeHit(Actor other, int damage) {
        return true;
    }
    
    /**
     * Tests a move from the stored position and returns true when at least one axis is not
     * blocked. An unchanged axis counts as free, so a step clamped at a map edge still returns
     * true. dir 0 to 7 moves by stats[1]: 0 left, 1 right, 2 up, 3 down, then the four diagonals.
     * dir -1 adds dx and dy instead and keeps the result 8 pixels inside the map.
     */
    public final boolean tryMove(int dir, int dx, int dy) {
        short startX = curX = attributes[8];
        short startY = curY = attributes[9];
        // The value under the actor on tile layer 1 is saved so it can be written back at the end.
        int code = Game.tileMap.getTile((byte) 1, startX, startY);
        // clear the own map marker while testing the move, restored below
        Game.tileMap.setTileByPixel((byte) 1, startX, startY, (byte) -1);
        if (dir != -1) {
            short step = stats[1];
            switch (dir) {
                case 0:
                    if (curX > step) {
                        curX -= step;
                    }
                    break;
                case 1:
                    if (curX < Game.tileMap.getMapWidth() - step) {
                        curX += step;
                    }
                    break;
                case 2:
                    if (curY > step) {
                        curY -= step;
                    }
                    break;
                case 3:
                    if (curY < Game.tileMap.getMapHeight() - step) {
                        curY += step;
                    }
                    break;
                case 4:
                    if (curY > step) {
                        curY -= step;
                    }
                    if (curX > step) {
                        curX -= step;
                    }
                    break;
                case 5:
                    if (curY > step) {
                        curY -= step;
                    }
                    if (curX < Game.tileMap.getMapWidth() - step) {
                        curX += step;
                    }
                    break;
                case 6:
                    if (curY < Game.tileMap.getMapHeight() - step) {
                        curY += step;
                    }
                    if (curX > step) {
                        curX -= step;
                    }
                    break;
                case 7:
                    if (curY < Game.tileMap.getMapHeight() - step) {
                        curY += step;
                    }
                    if (curX < Game.tileMap.getMapWidth() - step) {
                        curX += step;
                    }
                    break;
            }
        } else {
            curX += dx;
            curY += dy;
            if (curX <= 0) {
                curX = 8;
            } else if (curX >= Game.tileMap.getMapWidth()) {
                curX = (short)(Game.tileMap.getMapWidth() - 8);
            }
            if (curY <= 0) {
                curY = 8;
            } else if (curY >= Game.tileMap.getMapHeight()) {
                curY = (short)(Game.tileMap.getMapHeight() - 8);
            }
        }
        boolean blockedX;
        boolean blockedY = blockedX = false;
        // Each axis is checked on its own: first the tile at the new coordinate on that axis
        // alone, then actor boxes. With status 100 only enemies check anything, and only
        // horizontally; other actors with status 100 move without checks.
        if (attributes[4] != 100) {
            if (startX != curX && !(blockedX = Game.tileMap.isBlocked(curX, startY))) {
                blockedX = tryAxisMove(true, curX - startX);
            }
            if (startY != curY && !(blockedY = Game.tileMap.isBlocked(startX, curY))) {
                blockedY = tryAxisMove(false, curY - startY);
            }
        } else if (this instanceof Enemy && startX != curX && !(blockedX = Game.tileMap.isBlocked(curX, startY))) {
            blockedX = tryAxisMove(true, curX - startX);
        }
        // The player may not leave Game.activeArea, and a frozen enemy (flag 4096) may not move at
        // all.
        if (this instanceof PlayerHero && !MathUtil.containsPoint(curX, curY, Game.activeArea)) {
            blockedX = true;
            blockedY = true;
        }
        if (this instanceof Enemy && hasFlag(4096)) {
            blockedX = true;
            blockedY = true;
        }
        // X is written before y, so the y update keeps any x change just made.
        if (!blockedX) {
            setPosition(curX, attributes[9]);
        }
        if (!blockedY) {
            setPosition(attributes[8], curY);
        }
        Game.tileMap.setTileByPixel((byte) 1, startX, startY, (byte) code);
        boolean moved = !blockedX || !blockedY;
        return moved;
    }
    
    /**
     * Only kinds with kind flag 2 collide with actors; for the rest the move is never blocked
     * here. The own box is shifted by delta and tested against the player and each shown,
     * colliding actor. On overlap the shift is undone and true is returned. A free move leaves the
     * box shifted, so it follows the actor.
     */
    private boolean tryAxisMove(boolean horizontal, int delta) {
        if (!hasKindFlag(2)) {
            return false;
        }
        boolean blocked = false;
        offsetCollision(horizontal ? delta : 0, horizontal ? 0 : delta);
        boolean collided = false;
        Actor source;
        if ((source = Game.player) != null && source != this && source.hasFlag(16) && source.hasKindFlag(2)) {
            if (MathUtil.intersects(collisionBox, source.collisionBox)) {
                collided = true;
            }
        }
        if (!collided) {
            // Walks actor slots from the last one down to slot 1 and stops at the first overlap.
            for (int i = Game.actors.length; --i > 0 && !collided;) {
                Actor target;
                if ((target = Game.actors[i]) != null && target != this && target.hasFlag(16) && target.hasKindFlag(2)) {
                    if (MathUtil.intersects(collisionBox, target.collisionBox)) {
                        collided = true;
                    }
                }
            }
        }
        if (collided) {
            blocked = true;
            offsetCollision(horizontal ? -delta : 0, horizontal ? 0 : -delta);
        }
        return blocked;
    }
    
    public void addHealth(int val) {
        stats[2] += val;
        clampStats();
    }
    
    /**
     * The player's stats[35] percent is taken off the gain: 20 with stats[35] at 25 adds 20 - 5 =
     * 15. The result is then clamped.
     */
    public final void addScaledEnergy(int val) {
        int reduced = val - Game.player.stats[35] * val / 100;
        stats[4] += reduced;
        clampStats();
    }
    
    /**
     * Keeps health in 0 to stats[3] and energy in 0 to stats[5]; the maximum values themselves are
     * never changed here.
     */
    public final void clampStats() {
        if (stats[2] < 0) {
            stats[2] = 0;
        } else if (stats[2] > stats[3]) {
            stats[2] = stats[3];
        }
        int mp;
        if ((mp = stats[4]) < 0) {
            stats[4] = 0;
        } else if (mp > stats[5]) {
            stats[4] = stats[5];
        }
    }
    
    /**
     * The old state goes to both prevState and oldState. Level nodes keep their stateTicks count
     * across state changes, and every other actor restarts it at 0.
     */
    public void setState(short st) {
        state = st;
        prevState = attributes[3];
        oldState = attributes[3];
        attributes[3] = st;
        if (!(this instanceof LevelNode)) {
            stateTicks = 0;
        }
        refresh();
    }
    
    /**
     * Arrays of 15 entries have no direction slot, so the call does nothing for them.
     */
    public void setMoveDir(short p) {
        if (attributes.length == 15) {
            return;
        }
        attributes[15] = p;
        refresh();
    }
    
    public abstract void refresh();
    
    /**
     * Starting any animation unfreezes it and rewinds it to frame 0, tick 0.
     */
    public final void setFrame(short idx) {
        if (hasFlag(4096)) {
            clearFlag(4096);
        }
        attributes[7] = idx;
        animOffsets[1] = 0;
        animOffsets[0] = 0;
    }
    
    public final boolean isAtRest() {
        if (animOffsets[0] == 0 && animOffsets[1] == 0) {
            return true;
        }
        return false;
    }
    
    // the first tick of the current frame
    public final boolean isNewFrame() {
        return animOffsets[1] == 0;
    }
    
    public final int getFrameCount() {
        return getSprite().getFrameCount(attributes[7]);
    }
    
    public void setPosition(short x, short y) {
        attributes[8] = x;
        attributes[9] = y;
    }
    
    /**
     * Puts the animation on its last frame and that frame's last tick, then freezes it with flag
     * 4096 so advanceAnimation leaves it there until setFrame is called.
     */
    public final void setLastFrame(boolean flag) {
        Sprite sprite;
        int len = (sprite = getSprite()).getFrameCount(attributes[7]);
        short offset1 = (short)(sprite.getFrameDuration(attributes[7], len - 1) - 1);
        short offset0 = (short)(len - 1);
        animOffsets[0] = offset0;
        animOffsets[1] = offset1;
        setFlag(4096);
    }
    
    /**
     * Animation is skipped for kinds with kind flag 1, for frozen actors, and when the sprite or
     * animation id is negative or the sprite slot is empty; otherwise the sprite advances
     * animOffsets in place.
     */
    public final void advanceAnimation() {
        if (hasKindFlag(1)) {
            return;
        }
        if (hasFlag(4096)) {
            return;
        }
        short spriteId = attributes[6];
        short frameId = attributes[7];
        if (spriteId < 0 || frameId < 0) {
            return;
        }
        Sprite sprite;
        if ((sprite = Game.sprites[spriteId]) == null) {
            return;
        }
        sprite.nextFrame(frameId, animOffsets);
    }
    
    /**
     * Only the four straight directions have an opposite; diagonals and anything else give -1.
     */
    public static final byte oppositeDir(int dir) {
        switch (dir) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return -1;
        }
    }
    
    /**
     * Takes box type 2 of the current frame. Unless both its left and right edges are 0, an actor
     * facing 0 has the box mirrored across x: left -4 and right 10 become -10 and 4. The box is
     * then moved to the world position.
     */
    public final short[] getMirroredBox() {
        short[] box;
        if (((box = Game.sprites[attributes[6]].getBox((byte) 2, attributes[7], animOffsets[0]))[0] != 0 || box[0] != box[2]) && attributes[16] == 0) {
            short temp = box[0];
            box[0] = (short)(-box[2]);
            box[2] = (short)(-temp);
        }
        MathUtil.offsetBox(box, attributes[8], attributes[9]);
        return box;
    }
    
    /**
     * Same mirroring for box type 1, applied when the actor faces 0 or has no facing slot. A box
     * with both edges at 0 is also sent through the swap, which keeps both edges at 0. Returns
     * null when the sprite slot is empty.
     */
    public final short[] getWorldBox() {
        if (Game.sprites[attributes[6]] == null) {
            return null;
        }
        short[] box;
        if ((box = Game.sprites[attributes[6]].getBox((byte) 1, attributes[7], animOffsets[0]))[0] != 0 || box[0] != box[2]) {
            if (attributes.length <= 16 || attributes[16] == 0) {
                short temp = box[0];
                box[0] = (short)(-box[2]);
                box[2] = (short)(-temp);
            }
        } else {
            short temp = box[0];
            box[0] = (short)(-box[2]);
            box[2] = (short)(-temp);
        }
        MathUtil.offsetBox(box, attributes[8], attributes[9]);
        return box;
    }
    
    /**
     * Any exception from the sprite lookup, including an empty slot, yields 0.
     */
    public final int getFrameLength() {
        Sprite sprite = Game.sprites[attributes[6]];
        int n = 0;
        try {
            n = sprite.getSpeed(attributes[7]);
        } 
        catch (Exception ex) {
            n = 0;
        }
        return n;
    }
    
    public final int getFrameWidth() {
        Sprite sprite;
        return (sprite = Game.sprites[attributes[6]]).getWidth(attributes[7]);
    }
    
    public final int getFrameHeight() {
        Sprite sprite;
        return (sprite = Game.sprites[attributes[6]]).getHeight(attributes[7]);
    }
    
    /**
     * True only on the first tick of the sprite's last frame, so a caller sees it once per pass
     * through the animation.
     */
    public final boolean isFrameFinished() {
        boolean flag = Game.sprites[attributes[6]].isLastFrame(attributes[7], animOffsets[0]);
        if (animOffsets[1] == 0 && flag) {
            return true;
        }
        return false;
    }
    
    public int getHitLevel() {
        return Game.sprites[attributes[6]].getHitLevel(attributes[7], animOffsets[0]);
    }
    
    public final int getFrameDamage() {
        return Game.sprites[attributes[6]].getDamage(attributes[7], animOffsets[0]);
    }
    
    public final int getFrameMovement() {
        return Game.sprites[attributes[6]].getMovement(attributes[7], animOffsets[0]);
    }
    
    public final int getFrameFlag() {
        return Game.sprites[attributes[6]].getActionFlag(attributes[7]);
    }
    
    public final int getFrameIndex() {
        return Game.sprites[attributes[6]].getFrameId(attributes[7], animOffsets);
    }
    
    /**
     * Reads the event tag of the current frame. For the player, tag 7 starts the hero black screen
     * with bonusTimer 50. Tag 2 pushes the hero back by the frame movement, using a negated step
     * along attributes[15], then restores the step. Other tags go to applyOption, and for
     * non-player actors only tags below 10 do. Returns true on a frame's first tick when the tag
     * is 1 to 7.
     */
    public final boolean applyFrameEvent() {
        int n;
        n = Game.sprites[attributes[6]].getEventTag(attributes[7], animOffsets[0]);
        if (this instanceof PlayerHero) {
            if (n == 7) {
                int unusedOption = 10;
                heroBlackScreen = true;
                bonusTimer = 50;
            } else if (n == 2) {
                Actor actor = this;
                short offset;
                if ((offset = (short)getFrameMovement()) != 0) {
                    short frameOffset = actor.stats[1];
                    actor.stats[1] = (short)(-offset);
                    actor.tryMove(actor.attributes[15], actor.stats[1], 0);
                    actor.stats[1] = frameOffset;
                }
            } else {
                applyOption(n);
            }
        } else if (n < 10) {
            applyOption(n);
        }
        boolean flag = false;
        if (animOffsets[1] == 0 && n > 0 && n < 8) {
            return true;
        }
        return flag;
    }
    
    /**
     * Frames tagged 2 are left to applyFrameEvent. Otherwise a nonzero frame movement is used as
     * the step for one tryMove along attributes[15], and the usual step is restored afterward.
     */
    public final void applyFrameSpeed() {
        if (Game.sprites[attributes[6]].getEventTag(attributes[7], animOffsets[0]) == 2) {
            return;
        }
        short offset;
        if ((offset = (short)getFrameMovement()) != 0) {
            short frameOffset = stats[1];
            stats[1] = offset;
            tryMove(attributes[15], stats[1], 0);
            stats[1] = frameOffset;
        }
    }
    
    /**
     * State 100 makes updateByState call moveToTarget each update. Flag 2048 and activeCount track
     * the walk until it ends.
     */
    public final void startTargetMove(int x, int y, int dir, boolean flag) {
        targetX = (short)x;
        targetY = (short)y;
        targetDir = (short)dir;
        stuckCount = 0;
        setState((short)100);
        setFlag(2048);
        activeCount++;
    }
    
    public final boolean isBusy() {
        if (!hasFlag(256) && !hasFlag(512)) {
            return false;
        }
        return true;
    }
    
    /**
     * Both return 1 for 0 and 0 for any other value.
     */
    public static short toNotZero(short a) {
        return (short) (a == 0 ? 1 : 0);
    }
    
    public static short toNotZeroFlag(short a) {
        return (short) (a == 0 ? 1 : 0);
    }
    
    public static short toIsOne(short a) {
        return (short) (a == 1 ? 1 : 0);
    }
    
    /**
     * Maps directions to a facing: 1, 5 and 7 (all moving right) give 1, and every other value
     * gives 0.
     */
    public static short directionGroup(short d) {
        int r = 0;
        switch (d) {
            case 1:
            case 5:
            case 7:
                r = 1;
                break;
            case 0:
            case 4:
            case 6:
                r = 0;
                break;
        }
        return (short)r;
    }
    
    /**
     * Enemies are compared by their groundY within 14 pixels. Other actors are compared by y, and
     * the tolerance widens to 40 while the player is in state 15.
     */
    public final boolean isSameRow(Actor other) {
        if (other instanceof Enemy) {
            Enemy e;
            if (Math.abs((e = (Enemy)other).groundY - attributes[9]) <= 14) {
                return true;
            }
            return false;
        }
        if (Game.player.attributes[3] == 15 && Math.abs(other.attributes[9] - attributes[9]) <= 40) {
            return true;
        }
        if (Math.abs(other.attributes[9] - attributes[9]) <= 14) {
            return true;
        }
        return false;
    }
    
    public void applyFacing() {
        if (attributes.length == 15) {
            return;
        }
        attributes[16] = facing;
    }
    
    public final void restoreDefaultDir() {
        attributes[15] = defaultDir;
    }
    
    public final short getAttack() {
        return stats[6];
    }
    
    public static short isGreater(int a, int b) {
        return (short) (a > b ? 1 : 0);
    }
    
    /**
     * Frame rate goes back to 30 only if speed-up was on; heroBlackScreen, debugFlag and
     * bonusTimer are left as they are.
     */
    public static void resetToggles() {
        if (speedUp) {
            Game.fps = 30L;
        }
        speedUp = false;
        enemiesIdle = false;
        optionB = false;
        blackScreen = false;
        flashRed = false;
        flashWhite = false;
    }
    
    /**
     * Tags 6 and 8 shake the screen with strength 5 and 1 for 400. Tag 9 flips the frame rate
     * between 150 and 30. Tags 10 to 14 flip one toggle each, 15 clears them all, and other values
     * do nothing.
     */
    public static void applyOption(int option) {
        switch (option) {
            case 6:
                Game.shake(5, 400);
                break;
            case 8:
                Game.shake(1, 400);
                break;
            case 9:
                if (speedUp = !speedUp) {
                    Game.fps = 150L;
                } else {
                    Game.fps = 30L;
                }
                break;
            case 10:
                enemiesIdle = !enemiesIdle;
                break;
            case 11:
                optionB = !optionB;
                break;
            case 12:
                blackScreen = !blackScreen;
                break;
            case 13:
                flashRed = !flashRed;
                break;
            case 14:
                flashWhite = !flashWhite;
                break;
            case 15:
                resetToggles();
                break;
        }
    }
    
    public void onKeyEvent(int key) {}
    
}
