/**
 * Turret keeps a damage-driven state in attributes[3]: 0, 2 and 4 rest, 1, 3 and 5 react to a hit,
 * 6 runs a blast that hits nearby actors and drops rewards, and 8 ends it. takeHit and onHurt pick
 * the level from stats[2] against stats[3], refresh maps the state to a frame, and updateByState
 * dispatches each state until flag 8192 is set.
 */
public final class Turret extends Actor {
    private static short[][] levelTable = {{0}, {1}, {2}, {3}, {4}, {5}, {6}};

    public final void update() {
        // Both stats[2] and stats[3] start from attributes[15], then the turret enters the state
        // in attributes[7].
        stats = new short[14];
        short[] ad = stats;
        short w = attributes[15];
        stats[3] = w;
        ad[2] = w;
        setState(attributes[7]);
    }

    public final boolean updateByState() {
        if (hasFlag(8192))
            return false;
        switch (attributes[3]) {
            case 0:
            case 2:
            case 4:
                break;

            case 1:
            case 3:
            case 5:
                onHurt();
                break;

            case 6:
                onFinish();
                break;
        }
        return false;
    }

    public final void refresh() {
        // States 0 to 6 index levelTable; state 8 leaves the frame unchanged.
        if (attributes[3] < levelTable.length)
            super.setFrame(levelTable[attributes[3]][0]);
    }

    public final boolean takeHit(Actor attacker, int damage) {
        if (attributes[3] == 6 || attributes[3] == 8) {
            return false;
        } else {
            addHealth(-(attacker.getAttack() + damage));
            if (stats[2] > 0) {
                // Shift binds after arithmetic, so this is 1 + 2 * ((stats[3] - stats[2]) * 3 /
                // stats[3]): 90 and 30 give 1 + 2 * 2 = 5, while an untouched turret gives 1.
                setState((short) (1 + ((stats[3] - stats[2]) * 3 / stats[3] << 1)));
            } else {
                setState((short) 6);
                // Reaching zero starts state 6 and casts the skill held in attributes[16], which
                // applyFacing fills.
                CombatUnit.castSkill(attributes[16], this);
            }
            return true;
        }
    }

    public final void onIdle() {
    }

    public final void onHurt() {
        if (isAtRest()) {
            // Once at rest, a turret with nothing left moves to 8, otherwise to the even state one
            // below the odd state takeHit chose.
            if (stats[2] <= 0) {
                setState((short) 8);
            } else {
                setState((short) (0 + ((stats[3] - stats[2]) * 3 / stats[3] << 1)));
            }
        }
    }

    public final void onFinish() {
        // On each new frame whose event applies, the player and each listed Enemy or Turret in the
        // same row whose box meets this one are hit, the player for 100 extra and the others for
        // 200; turrets get no hit state.
        if (isNewFrame() && applyFrameEvent()) {
            int i = 0;
            short box[] = getMirroredBox();
            if (Game.player != null && !Game.player.hasFlag(8192) && Game.player.isFinished() && isSameRow(Game.player) && MathUtil.intersects(box, Game.player.getWorldBox())) {
                Game.player.defaultDir = Actor.isGreater(Game.player.attributes[8], attributes[8]);
                Game.player.setState((short) (23 + getHitLevel()));
                Game.player.takeHit(this, 100);
                i = 1;
            }
            for (int i1 = 0; i1 < Game.actorCount; i1++) {
                Actor act;
                if ((act = Game.getActor(Game.actorOrder[i1])) != null && !act.hasFlag(8192) && act.isFinished() && isSameRow(act) && MathUtil.intersects(box, act.getWorldBox())) {
                    if (act instanceof Enemy) {
                        act.defaultDir = Actor.isGreater(act.attributes[8], attributes[8]);
                        act.setState((short) (23 + getHitLevel()));
                        act.takeHit(this, 200);
                        i = 1;
                    }
                    if (act instanceof Turret) {
                        act.defaultDir = Actor.isGreater(act.attributes[8], attributes[8]);
                        act.takeHit(this, 200);
                        i = 1;
                    }
                }
            }
        }
        if (isAtRest()) {
            // The flag set below makes updateByState skip this turret afterwards, so this block
            // does not run again from there.
            Game.player.killCount++;
            if (stats[2] <= 0) {
                // Each drop chance adds half the player's stats[32]: attributes[18] = 20 with
                // stats[32] = 10 gives chance 25.
                int dropBonus = Game.player.stats[32] >> 1;
                Actor itemTemplate;
                Missile item;
                if (MathUtil.chance(attributes[18] + dropBonus)
                        && (itemTemplate = Game.getActor(Missile.itemTemplateId)) instanceof Missile
                        && (item = (Missile) Game.createActor(itemTemplate, false)) != null && attributes[17] != -1) {
                    item.setPosition(attributes[8], (short) (attributes[9] + 3));
                    item.attributes[7] = GameData.itemInfo[attributes[17]][0];
                    item.stats[14] = 2;
                    item.stats[15] = attributes[17];
                    // Drops go to Minion.pending rather than straight into the game.
                    Minion.pending.addElement(item);
                }
                Actor extraItemTemplate;
                Missile extraItem;
                if (MathUtil.chance(attributes[22] + dropBonus)
                        && (extraItemTemplate = Game.getActor(Missile.itemTemplateId)) instanceof Missile
                        && (extraItem = (Missile) Game.createActor(extraItemTemplate, false)) != null && attributes[21] != -1) {
                    extraItem.setPosition(attributes[8], (short) (attributes[9] + 3));
                    extraItem.attributes[7] = GameData.itemInfo[attributes[21]][0];
                    extraItem.stats[14] = 2;
                    extraItem.stats[15] = attributes[21];
                    Minion.pending.addElement(extraItem);
                }
                Actor equipTemplate;
                Missile equip;
                if (attributes[19] != -1 && MathUtil.chance(attributes[20] + dropBonus)
                        && (equipTemplate = Game.getActor(Missile.itemTemplateId)) instanceof Missile
                        && (equip = (Missile) Game.createActor(equipTemplate, false)) != null) {
                    equip.setPosition(attributes[8], attributes[9]);
                    equip.attributes[7] = GameData.equipInfo[attributes[19]][0];
                    equip.stats[14] = 1;
                    equip.stats[15] = attributes[19];
                    Minion.pending.addElement(equip);
                }
                if (attributes[25] != 0 && MathUtil.chance(attributes[26] + dropBonus)) {
                    // attributes[25] coins are made, each only if the bonus template is a
                    // JumpSprite.
                    for (int l = 0; l < attributes[25]; l++) {
                        Actor coinTemplate;
                        Missile coin;
                        if ((coinTemplate = Game.getActor(Missile.bonusTemplateId)) instanceof JumpSprite
                                && (coin = (JumpSprite) Game.createActor(coinTemplate, false)) != null) {
                            coin.setPosition(attributes[8], attributes[9]);
                            Minion.pending.addElement(coin);
                        }
                    }
                }
            }
        }
        if (isAtRest()) {
            // Clearing flags 8 and 16 and setting 8192 makes isFinished false, so later blasts
            // skip this turret.
            clearFlag(16);
            clearFlag(8);
            setFlag(8192);
        }
    }

    public final boolean isFinished() {
        // Blasts in onFinish only hit actors that return true here.
        if (attributes[3] == 6 || attributes[3] == 8 || hasFlag(8192) || !hasFlag(8) || !hasFlag(16))
            return false;
        else
            return true;
    }

    public final byte[][] buildFrames() {
        return null;
    }

    public final void setMoveDir(short dir) {
        attributes[15] = dir;
        refresh();
    }

    public final void applyFacing() {
        attributes[16] = facing;
    }
}
