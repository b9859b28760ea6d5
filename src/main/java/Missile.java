import javax.microedition.lcdui.Graphics;

/**
 * Drops and enemy bullets. JumpSprite (coins) extends it.
 * stats[14]: 0 bullet, 1 equipment, 2 item; stats[15]: equipment/item id; attributes[7]: its icon action.
 * States: 0 resting, 1 popping out (arc), 2 blinking (about to vanish), 3 collected, 4 bullet in flight.
 */
public class Missile extends Actor {
    /** blueprint ids (Game.getActor) of the item drop and of the coin (JumpSprite) */
    public static int itemTemplateId;
    public static int bonusTemplateId;
    public int ticks;
    public int blinkTicks;
    private int popSpeed;
    private int landY;

    /** Enemy.updateRangedAttack: an enemy shoots bullet `bulletId` (sprite 8 action) from x at lane y, drawn `height` above it. */
    public static Missile fire(String trace, short bulletId, boolean left, short x, short y, int height, Actor shooter) {
        // Entries 15 and 16 are 0 for a left shot, and flyBullet moves the bullet 6 px per tick
        // toward smaller x while attributes[16] is 0.
        short[] data = new short[]{3, 0, 24, 4, 0, -1, 8, bulletId, x, y, 0, 0, 0, 0, 0, (short)(left ? 0 : 1), (short)(left ? 0 : 1)};
        Missile bullet;
        if ((bullet = (Missile)Game.spawnActor(data, true)) == null) {
            return null;
        }
        bullet.owner = shooter;
        // State 4 sends every update to flyBullet, so a bullet is never collected.
        bullet.attributes[3] = 4;
        // Damage is the shooter's attack at the moment of firing.
        bullet.stats[6] = shooter.stats[6];
        bullet.stats[16] = (short)height;
        return bullet;
    }

    public void update() {
        stats = new short[17];
    }

    public void refresh() {
        if (attributes[3] == 1) {
            ticks = 0;
            popSpeed = -10;
            // The pop ends at the y the drop had when state 1 began.
            landY = attributes[9];
        }
    }

    public boolean isFinished() {
        return false;
    }

    public byte[][] buildFrames() {
        return null;
    }

    // a drop placed by its dropper pops out and falls back to where it was put
    public void setPosition(short x, short y) {
        super.setPosition(x, y);
        if (attributes[3] <= 1) {
            setState((short)1);
        }
    }

    public boolean updateByState() {
        if (attributes[3] == 4) {
            flyBullet();
            return false;
        }
        // Any state other than 2 turns into blinking after 400 ticks; leaving out state 2 means
        // blinking is entered only once.
        if (ticks >= 400 && attributes[3] != 2) {
            setState((short)2);
        }
        ticks++;
        switch (attributes[3]) {
            case 1:
                // Pop arc with popSpeed -10 and +2 per tick gives y offsets -10, -18, -24, -28,
                // -30, -30, -28, -24, -18, -10, 0, so the drop peaks 30 px up and lands on tick
                // 11.
                attributes[9] += popSpeed;
                popSpeed += 2;
                // Landing snaps to landY, so an overshoot on the last step never leaves the drop
                // below its resting line.
                if (attributes[9] >= landY) {
                    attributes[9] = (short)landY;
                    setState((short)0);
                }
                break;
            case 2:
                // blinkTicks is compared before it is incremented, so the drop is removed on the
                // 32nd blinking tick.
                if (blinkTicks++ > 30) {
                    remove();
                }
                break;
        }
        collect(Game.player);
        return false;
    }

    private void flyBullet() {
        attributes[8] += attributes[16] == 0 ? -6 : 6;
        // The hit box is 12x12, centred at x and stats[16] pixels above the lane y.
        short top = (short)(attributes[9] - stats[16]);
        short[] box = {(short)(attributes[8] - 6), (short)(top - 6), (short)(attributes[8] + 6), (short)(top + 6)};
        PlayerHero hero = Game.player;
        if (hero != null && hero.isFinished() && isSameRow(hero) && MathUtil.intersects(box, hero.getWorldBox())) {
            if (hero.canHit(this)) {
                hero.defaultDir = Actor.isGreater(hero.attributes[8], attributes[8]);
                hero.facing = Actor.toNotZero(attributes[16]);
                hero.setState((short)23);
                hero.takeHit(this, stats[6]);
            }
            // The bullet is spent on contact even when canHit refuses, for example during a skill
            // or while held.
            remove();
        } else if (++ticks > 60 || attributes[8] < Game.activeArea[0] - 20 || attributes[8] > Game.activeArea[2] + 20) {
            remove();
        }
    }

    private void remove() {
        clearFlag(16);
        clearFlag(8);
        // Flag 8192 is what makes collect reject this actor afterwards.
        setFlag(8192);
        Minion.pending.removeElement(this);
    }

    /** `collector` (the hero or his pet) picks this drop up when it stands on it; the hero gets it. */
    public final boolean collect(Actor collector) {
        // Only resting or blinking drops can be taken, within 16 px horizontally and 14 px
        // vertically of the collector.
        if (collector == null || !hasFlag(16) || hasFlag(8192) || (attributes[3] != 0 && attributes[3] != 2)
                || Math.abs(collector.attributes[8] - attributes[8]) > 16 || Math.abs(collector.attributes[9] - attributes[9]) > 14) {
            return false;
        }
        // The reward always goes to Game.player, even when the pet is the collector.
        applyToHero(Game.player);
        clearFlag(16);
        clearFlag(8);
        setFlag(8192);
        if (collector instanceof PlayerHero) {
            Minion.pending.removeElement(this);
        }
        return true;
    }

    public void applyToHero(PlayerHero hero) {
        // Other kinds, including bullets, give nothing but still move to state 3.
        if (stats[14] == 1) {
            hero.addEquipment(Equipment.create((short)0, stats[15]), true);
        } else if (stats[14] == 2) {
            hero.addItems(Equipment.create((short)1, stats[15]), 1, true);
        }
        setState((short)3);
    }

    public void drawSprite(Graphics g, int x, int y) {
        if (attributes[3] == 4) {
            // bullet frames (sprite 8) are centred 14 px above their anchor
            super.drawSprite(g, x, y + 14 - stats[16]);
        } else if (attributes[3] != 2 || blinkTicks % 3 == 0) {
            super.drawSprite(g, x, y);
        }
    }
}
