/*
 * Runs skill projectiles: castSkill spawns one actor per row of the skill's FlyerLoader tables,
 * ties it to its caster through owner and fills its motion fields in stats. Each drawSprite call
 * then steps a live projectile: onFinish ends it when its animation frame is done, onAttack moves
 * it by its velocity and adds acceleration, and onDie deals hits on frame events. A projectile
 * owned by a PlayerHero tests every actor, with blocking, crits and combo scaling; one owned by an
 * Enemy tests only the player and the pet. Leaving Game.activeArea or finishing its frame runs
 * resetFlags, after which drawSprite neither moves nor draws it.
 */
import javax.microedition.lcdui.Graphics;

public final class CombatUnit extends Actor {
	public final void update() {
		// Each call replaces the whole array, so castSkill must call update() before it writes
		// stats 21 to 29, or those slots would be zeroed.
		stats = new short[30];
		// castSkill sets the owner and calls update() again: the flyer hits with its caster's attack and crit
		if(owner != null) {
			stats[6] = owner.stats[6];
			stats[8] = owner.stats[8];
		}
	}

	/**
	 * The skill id picks a list of segments; the first entry of each segment is a sprite id whose
	 * flyer rows each yield one projectile.
	 */
	public static void castSkill(short skillId, Actor caster) {
		short[][] segments = FlyerLoader.flyerSegments[skillId];

		for(int segment = 0; segment < segments.length; ++segment) {
			short spriteId = segments[segment][0];
			short[][] flyers = FlyerLoader.flyerSprites[spriteId];

			for(byte index = 0; index < flyers.length; ++index) {
				short[] flyer = flyers[index];
				short[] spawnData = new short[]{13, 0, 0, 0, 0, -1, flyer[1], flyer[2], 0, 0, 0, 0, 0, 0, 0, 0, caster.attributes[16]};
				spawnData[2] = caster.attributes[2];
				spawnData[8] = (short)(flyer[9] + caster.attributes[8]);
				spawnData[9] = (short)(flyer[10] + caster.attributes[9]);
				Actor projectile;
				// A null spawn ends the whole cast, so later flyers and segments are not spawned.
				if ((projectile = Game.spawnActor(spawnData, true)) == null) {
					return;
				}

				projectile.owner = caster;
				projectile.update();
				projectile.setFlag(16);
				projectile.setFlag(8);
				// flyer[4] is turned from degrees into 256 steps per turn (90 gives 64), and
				// flyer[5] scales the result into the x and y velocity.
				projectile.stats[21] = (short)MathUtil.cosScaled(flyer[5], (flyer[4] << 8) / 360);
				projectile.stats[22] = (short)MathUtil.sinScaled(flyer[5], (flyer[4] << 8) / 360);
				projectile.stats[22] = (short)(0 - projectile.stats[22]);
				// Slots 23 and 24 are added to the velocity on every onAttack step.
				projectile.stats[23] = flyer[7];
				projectile.stats[24] = flyer[8];
				projectile.stats[25] = caster.attributes[1];
				projectile.stats[26] = spriteId;
				// refresh uses slot 27 as a fixed frame for type 8 unless it is -1.
				projectile.stats[27] = flyer[6];
				// Bit 16 of slot 28 is tested in drawSprite to skip onFinish.
				projectile.stats[28] = flyer[11];
				projectile.stats[29] = flyer[12];
			}
		}

	}

	public final void onFinish() {
		if(isFrameFinished()) {
			this.resetFlags();
		}

	}

	/**
	 * Clearing flag 16 makes drawSprite return early from then on.
	 */
	private void resetFlags() {
		this.clearFlag(16);
		this.clearFlag(8);
		this.setFlag(8192);
		this.setState((short)8);
	}

	/**
	 * With velocity 4 and acceleration -1, the x position moves by 4, 3, 2 and so on over
	 * successive calls.
	 */
	public final void onAttack() {
		this.attributes[8] = (short)(this.attributes[8] + this.stats[21]);
		this.attributes[9] = (short)(this.attributes[9] + this.stats[22]);
		this.stats[21] = (short)(this.stats[21] + this.stats[23]);
		this.stats[22] = (short)(this.stats[22] + this.stats[24]);
	}

	public final void onDie() {
		if(this.owner instanceof PlayerHero) {
			CombatUnit unit = this;
			// Damage is dealt only on a new frame that carries a frame event, so each hit frame is
			// applied once.
			if(unit.isNewFrame() && unit.applyFrameEvent()) {
				// Hit level 4 hits targets in any row; other levels need isSameRow.
				int frame = Game.sprites[unit.attributes[6]].getHitLevel(unit.attributes[7], unit.animOffsets[0]);
				for(int index = 0; index < Game.actorCount; ++index) {
					Actor target;
					// CombatUnit.isFinished always returns false, so projectiles never hit each
					// other.
					if((target = Game.actors[Game.actorOrder[index]]) != null && (frame == 4 || unit.isSameRow(target)) && target.isBusy() && target.isFinished() && MathUtil.intersects(unit.getMirroredBox(), target.getWorldBox())) {
						// types 5-9 block a third as often as the others
						if((target.attributes[3] != 5 && target.attributes[3] != 6 && target.attributes[3] != 7 && target.attributes[3] != 9 && target.attributes[3] != 8
								|| !MathUtil.chance(target.stats[13] / 3, 100)) && (target.attributes[3] == 5 || target.attributes[3] == 6 || target.attributes[3] == 7
								|| target.attributes[3] == 9 || target.attributes[3] == 8 || !MathUtil.chance(target.stats[13], 100))) {
							target.defaultDir = Actor.isGreater((int)target.attributes[8], (int)unit.attributes[8]);
							boolean heavyTarget = false;
							if(!(target instanceof PlayerHero) && !(target instanceof Turret)) {
								if(target.attributes[3] == 5 || target.attributes[3] == 6 || target.attributes[3] == 7 || target.attributes[3] == 9
										|| target.attributes[3] == 8) {
									heavyTarget = true;
									EffectManager.spawn(Game.effectSprite, (short)79, 88, 104, 0, 0, 0, 0, null, (byte)1);
								}
								// Hit levels 0 to 3 put non-hero, non-turret targets into states
								// 23 to 26.
								if(frame <= 3) {
									target.setState((short)(frame + 23));
								}
							}

							// Base attack plus MathUtil.random(10) percent of it: attack 200 and a
							// roll of 7 give 214.
							int damage = MathUtil.random(10) * unit.stats[6] / 100 + unit.stats[6];
							short critRate = unit.stats[8];
							PlayerHero.flashX = target.attributes[8];
							PlayerHero.flashY = target.attributes[9];
							if(MathUtil.isCritical(critRate)) {
								damage <<= 1;
								PlayerHero.critFlash = true;
								if(target instanceof Enemy) {
									((Enemy)target).critHit = true;
								}
							} else {
								PlayerHero.critFlash = false;
								int effectId = MathUtil.random(5) + 33;
								EffectManager.spawn(Game.effectSprite, (short)effectId, PlayerHero.flashX, PlayerHero.flashY, (byte)1);
								if(target instanceof Enemy) {
									((Enemy)target).critHit = false;
								}
							}

							// damage grows with the running hit count
							int hits;
							// comboPoints holds 50 per hit, so 1500 points is 30 hits and adds a
							// third: 214 becomes 285.
							if((hits = Game.player.comboPoints / 50) >= 200) {
								damage *= 5;
							} else if(hits >= 100) {
								damage = damage * 5 / 2;
							} else if(hits >= 75) {
								damage <<= 1;
							} else if(hits >= 50) {
								damage += damage / 2;
							} else if(hits >= 30) {
								damage += damage / 3;
							} else if(hits >= 20) {
								damage += damage / 10;
							} else if(hits >= 10) {
								damage += damage / 20;
							}

							if(heavyTarget) {
								damage += damage / 5;
							}

							target.takeHit(unit, damage);
							if((frame = Game.sprites[unit.attributes[6]].getHitLevel(unit.attributes[7], unit.animOffsets[0])) > 4 && frame != 6) {
								Game.shake(5, 400);
							}

							// Adding 50 and then rounding down to a multiple of 50 counts exactly
							// one hit and drops any remainder.
							Game.player.comboPoints += 50;
							Game.player.comboPoints = Game.player.comboPoints / 50 * 50;
							Game.player.ticksSinceHit = 0;
						} else {
							// A blocked hit still damages a frozen or airborne enemy, but without
							// crit, combo or heavy bonus, and it leaves comboPoints unchanged.
							frame = unit.getHitLevel();
							boolean blocked = true;
							Enemy enemy;
							if(target instanceof Enemy && ((enemy = (Enemy)target).frozen || enemy.attributes[9] != enemy.groundY)) {
								blocked = false;
								target.takeHit(unit, MathUtil.random(10) * unit.stats[6] / 100 + unit.stats[6]);
								if(frame > 4 && frame != 6) {
									Game.shake(5, 400);
								}
							}

							if(blocked) {
								target.setState((short)34);
							}
						}
					}
				}
			}
		} else if(this.owner instanceof Enemy) {
			CombatUnit unit = this;
			if(unit.isNewFrame() && unit.applyFrameEvent()) {
				if(Game.player != null && Game.player.isFinished() && unit.isSameRow(Game.player) && MathUtil.intersects(unit.getMirroredBox(), Game.player.getWorldBox())) {
					// canHit decides only the damage; the shake below can happen even when no
					// damage is dealt.
					if(Game.player.canHit(unit)) {
						Game.player.defaultDir = Actor.isGreater((int)Game.player.attributes[8], (int)unit.attributes[8]);
						Game.player.facing = Actor.toNotZero(unit.attributes[16]);
						Game.player.setState((short)(23 + unit.getHitLevel()));
						Game.player.takeHit(unit, unit.stats[6]);
					}

					if(Game.sprites[unit.attributes[6]].getHitLevel(unit.attributes[7], unit.animOffsets[0]) > 1) {
						Game.shake(1, 400);
					}
				}

				if(Game.player != null && Game.player.pet != null && Game.player.pet.isFinished() && unit.isSameRow(Game.player.pet) && MathUtil.intersects(unit.getMirroredBox(), Game.player.pet.getWorldBox())) {
					if(Game.player.canHit(unit)) {
						Game.player.pet.defaultDir = Actor.isGreater(Game.player.pet.attributes[8], unit.attributes[8]);
						Game.player.pet.facing = Actor.toNotZero(unit.attributes[16]);
						// The pet uses hit states starting at 13, the player at 23.
						Game.player.pet.setState((short)(13 + unit.getHitLevel()));
						Game.player.pet.takeHit(unit, unit.stats[6]);
					}

					if(Game.sprites[unit.attributes[6]].getHitLevel(unit.attributes[7], unit.animOffsets[0]) > 1) {
						Game.shake(1, 400);
					}
				}
			}
		}

	}

	/**
	 * Type 8 with slot 27 at -1 leaves the current frame unchanged.
	 */
	public final void refresh() {
		switch(this.attributes[3]) {
		case 8:
			if(this.stats[27] != -1) {
				super.setFrame(this.stats[27]);
				return;
			}
			break;
		default:
			super.setFrame(this.attributes[7]);
		}
	}

	public final boolean isFinished() {
		return false;
	}

	public final byte[][] buildFrames() {
		return null;
	}

	/**
	 * Only flagged actors whose type is not 8 are stepped and drawn; the rest return without
	 * drawing.
	 */
	public final void drawSprite(Graphics g, int x, int y) {
		if(!(this.hasFlag(16) && this.attributes[3] != 8)) {
			return;
		}

		CombatUnit unit = this;
		if(!MathUtil.intersects(this.getWorldBox(), Game.activeArea)) {
			unit.resetFlags();
		} else if((unit.stats[28] & 16) != 0) {
			switch(unit.attributes[3]) {
			case 8:
				unit.onFinish();
				break;
			default:
				unit.onAttack();
				unit.onDie();
			}
		} else {
			unit.onFinish();
			unit.onAttack();
			unit.onDie();
		}

		// The projectile is drawn at the position after this step's movement.
		super.drawSprite(g, x, y);
	}
}
