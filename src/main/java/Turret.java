public final class Turret extends Actor {
    private static short[][] levelTable = {{0}, {1}, {2}, {3}, {4}, {5}, {6}};

    public final void update() {
        stats = new short[14];
        short[] ad = stats;
        short w = attrs[15];
        stats[3] = w;
        ad[2] = w;
        setAction(attrs[7]);
    }

    public final boolean updateByState() {
        if (isBlocked())
            return false;
        switch (attrs[3]) {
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
        if (attrs[3] < levelTable.length)
            super.setAnimation(levelTable[attrs[3]][0]);
    }

    public final boolean canPass(Actor act, int damage) {
        if (attrs[3] == 6 || attrs[3] == 8) {
            return false;
        } else {
            changeHp(-(act.getCooldown() + damage));
            if (stats[2] > 0) {
                setAction((short) (1 + ((stats[3] - stats[2]) * 3 / stats[3] << 1)));
            } else {
                setAction((short) 6);
                CombatUnit.castSkill(attrs[16], this);
            }
            return true;
        }
    }

    public final void onIdle() {
    }

    public final void onHurt() {
        if (isAtRest()) {
            if (stats[2] <= 0) {
                setAction((short) 8);
            } else {
                setAction((short) (0 + ((stats[3] - stats[2]) * 3 / stats[3] << 1)));
            }
        }
    }

    public final void onFinish() {
        if (isAttacking() && isHitFrame()) {
            int i = 0;
            short ad[] = getMirroredBox();
            if (Game.player != null && !Game.player.hasFlag(8192) && Game.player.isAttackable() && isSameRow(Game.player) && MathUtil.intersects(ad, Game.player.getWorldBox())) {
                Game.player.defaultDir = Actor.isGreater(Game.player.attrs[8], attrs[8]);
                Game.player.setAction((short) (23 + getActionOffset()));
                Game.player.canPass(this, 100);
                i = 1;
            }
            for (int i1 = 0; i1 < Game.actorCount; i1++) {
                Actor act;
                if ((act = Game.getActor(Game.actorIds[i1])) != null && !act.hasFlag(8192) && act.isAttackable() && isSameRow(act) && MathUtil.intersects(ad, act.getWorldBox())) {
                    if (act instanceof Enemy) {
                        act.defaultDir = Actor.isGreater(act.attrs[8], attrs[8]);
                        act.setAction((short) (23 + getActionOffset()));
                        act.canPass(this, 200);
                        i = 1;
                    }
                    if (act instanceof Turret) {
                        act.defaultDir = Actor.isGreater(act.attrs[8], attrs[8]);
                        act.canPass(this, 200);
                        i = 1;
                    }
                }
            }
        }
        if (isAtRest()) {
            Game.player.killCount++;
            if (stats[2] <= 0) {
                int k = Game.heroes[0].stats[32] >> 1;
                Actor obj;
                Missile act2;
                if (MathUtil.chance(attrs[18] + k)
                        && (obj = Game.getActor(Missile.itemTemplateId)) instanceof Missile
                        && (act2 = (Missile) Game.createActor(obj, false)) != null && attrs[17] != -1) {
                    act2.setPosition(attrs[8], (short) (attrs[9] + 3));
                    act2.attrs[7] = GameData.sk[attrs[17]][0];
                    act2.stats[14] = 2;
                    act2.stats[15] = attrs[17];
                    Minion.pending.addElement(act2);
                }
                Actor obj1;
                Missile act3;
                if (MathUtil.chance(attrs[22] + k)
                        && (obj1 = Game.getActor(Missile.itemTemplateId)) instanceof Missile
                        && (act3 = (Missile) Game.createActor(obj1, false)) != null && attrs[21] != -1) {
                    act3.setPosition(attrs[8], (short) (attrs[9] + 3));
                    act3.attrs[7] = GameData.sk[attrs[21]][0];
                    act3.stats[14] = 2;
                    act3.stats[15] = attrs[21];
                    Minion.pending.addElement(act3);
                }
                Actor obj2;
                Missile act4;
                if (attrs[19] != -1 && MathUtil.chance(attrs[20] + k)
                        && (obj2 = Game.getActor(Missile.itemTemplateId)) instanceof Missile
                        && (act4 = (Missile) Game.createActor(obj2, false)) != null) {
                    act4.setPosition(attrs[8], attrs[9]);
                    act4.attrs[7] = GameData.skReverse[attrs[19]][0];
                    act4.stats[14] = 1;
                    act4.stats[15] = attrs[19];
                    Minion.pending.addElement(act4);
                }
                if (attrs[25] != 0 && MathUtil.chance(attrs[26] + k)) {
                    for (int l = 0; l < attrs[25]; l++) {
                        Actor obj3;
                        Missile act5;
                        if ((obj3 = Game.getActor(Missile.bonusTemplateId)) instanceof JumpSprite
                                && (act5 = (JumpSprite) Game.createActor(obj3, false)) != null) {
                            act5.setPosition(attrs[8], attrs[9]);
                            Minion.pending.addElement(act5);
                        }
                    }
                }
            }
        }
        if (isAtRest()) {
            clearFlag(16);
            clearFlag(8);
            setFlag(8192);
        }
    }

    public final boolean isAttackable() {
        if (attrs[3] == 6 || attrs[3] == 8 || hasFlag(8192) || !hasFlag(8) || !hasFlag(16))
            return false;
        else
            return true;
    }

    public final byte[][] buildFrames() {
        return null;
    }

    public final void setParam(short p0) {
        attrs[15] = p0;
        refresh();
    }

    public final void applyFacing() {
        attrs[16] = spawnId;
    }
}
