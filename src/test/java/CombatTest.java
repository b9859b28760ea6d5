/*
 * Seven JUnit tests each clear the store with Steps.deleteStore and then pass Phone.run the binary
 * name of one nested Runnable, which plays a scenario through simulated keys and checks static
 * Game, DialogState and billing state. The scenarios share three lookups (popup, coin, firstEnemy)
 * and the fight loop, which walks toward a target and strikes until a condition holds or 40
 * seconds pass. Several scenarios write Game fields directly (stats, gold, exp, saved arrays) to
 * force a case before playing it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import billing.SmsBilling;

/** Play, stage clear, death, the key prompt, the pet assist gate and the PK fight. */
public class CombatTest {
	@Test
	public void comboSkillCrateCoinsHitAndKill() throws Exception {
		Steps.deleteStore();
		// The name "CombatTest$Fight" is the binary name of the nested class Fight below; each
		// test names its scenario this way.
		Phone.run("CombatTest$Fight");
	}

	@Test
	public void keyPromptWaitsForTheRightKey() throws Exception {
		Steps.deleteStore();
		Phone.run("CombatTest$Prompt");
	}

	@Test
	public void clearingTrialShowsDialogAndSavesRecord() throws Exception {
		Steps.deleteStore();
		Phone.run("CombatTest$Clear");
	}

	@Test
	public void deathOffersReviveThenPenaltyAndTitle() throws Exception {
		Steps.deleteStore();
		Phone.run("CombatTest$Death");
	}

	@Test
	public void petAssistsOutsideTrialOnlyWhenBought() throws Exception {
		Steps.deleteStore();
		Phone.run("CombatTest$PetGate");
	}

	@Test
	public void targetMoveSkillSwingAndFlightPath() throws Exception {
		Steps.deleteStore();
		Phone.run("CombatTest$Moves");
	}

	@Test
	public void pkFightAgainstAHeroOpponentCanBeWon() throws Exception {
		Steps.deleteStore();
		Phone.run("CombatTest$Pk");
	}

	/** A title / task popup is up: play waits for 5. */
	static boolean popup() {
		// Both fields are read through Steps.get as boxed Byte, so the cast fails if either field
		// stops being a byte.
		return ((Byte) Steps.get(DialogState.class, "activePopup")).byteValue() != -1
				|| ((Byte) Steps.get(DialogState.class, "popupIndex")).byteValue() != -1;
	}

	static JumpSprite coin() {
		// Walks actors in actorOrder and returns the first JumpSprite with flag 16 set and flag
		// 8192 clear, or null when none qualifies.
		for (int k = 0; k < Game.actorCount; k++) {
			Actor a = Game.actors[Game.actorOrder[k]];
			if (a instanceof JumpSprite && a.hasFlag(16) && !a.hasFlag(8192)) {
				return (JumpSprite) a;
			}
		}
		return null;
	}

	static Enemy firstEnemy() {
		// Returns the first Enemy in enemyIds order whose stats[2] (the hp in the timeout dump) is
		// above 0, or null.
		for (int k = 0; k < Game.enemyCount; k++) {
			Actor a = Game.actors[Game.enemyIds[k]];
			if (a instanceof Enemy && a.stats[2] > 0) {
				return (Enemy) a;
			}
		}
		return null;
	}

	/** Walks to the target (first live enemy if null; any coin for a coin) and strikes (answers the shop and the key prompt on the way) until c holds. */
	static void fight(String what, Steps.Cond c, boolean strong, Actor target) {
		// The deadline is wall-clock time; on expiry the failure message lists each actor's class,
		// position attributes[8]/[9], st attributes[3], f attributes[2] and hp stats[2] (-1 when
		// stats is null).
		long end = System.currentTimeMillis() + 40000;
		while (!c.ok()) {
			if (System.currentTimeMillis() > end) {
				StringBuffer b = new StringBuffer();
				for (int k = 0; k < Game.actorCount; k++) {
					Actor a = Game.actors[Game.actorOrder[k]];
					b.append(a.getClass().getName()).append(' ').append(a.attributes[8]).append('/').append(a.attributes[9]).append(" st").append(a.attributes[3]).append(" f").append(a.attributes[2]).append(" hp").append(a.stats == null ? -1 : a.stats[2]).append("; ");
				}
				fail("timed out fighting for " + what + ": state " + Game.state + " frame " + Steps.frame() + " " + b);
			}
			if (strong) {
				// Reset on every pass, so stats[6] stays at 30000 for the whole fight.
				Game.player.stats[6] = 30000;
			}
			if (CodeScreen.promptShown || popup()) {
				Steps.press(Canvas.KEY_NUM5); // the key prompt, or a title / task popup that holds play
			} else if (Game.state == 3 && Steps.frame() == 22) {
				Steps.press(-7);
			} else if (Game.state == 4) {
				// A JumpSprite target only selects coin mode: the coin is looked up again on each
				// pass. A null target re-picks the first live enemy each pass, so after one kill
				// the loop moves on to the next.
				Actor e = target instanceof JumpSprite ? coin() : target != null ? target : firstEnemy();
				int reach = e instanceof JumpSprite ? 8 : 40; // a coin is walked over, a foe struck
				// With no target left, dx equals reach and dy is 0, so neither walk branch fires
				// and 5 is pressed in place.
				int dx = e == null ? reach : e.attributes[8] - Game.player.attributes[8];
				int dy = e == null ? 0 : e.attributes[9] - Game.player.attributes[9];
				// Example with a foe, dx = 100 and dy = 20: key -4 is held for 400 ms (reach *
				// 10). Once |dx| <= 40, key -2 is held for 150 ms. Once |dy| <= 8, 5 is pressed. A
				// coin needs |dx| <= 8 and is then just waited on.
				if (dx > reach || dx < -reach) {
					Steps.hold(dx > 0 ? -4 : -3, reach * 10);
				} else if (dy > 8 || dy < -8) {
					Steps.hold(dy > 0 ? -2 : -1, 150);
				} else if (e instanceof JumpSprite) {
					Steps.sleep(50);
				} else {
					Steps.press(Canvas.KEY_NUM5);
				}
			} else {
				Steps.sleep(50);
			}
		}
	}

	public static class Fight implements Runnable {
		public void run() {
			Steps.playTrial();
			int top = 0;
			for (int k = 0; k < 12; k++) { // 5 pressed again within a blow chains the next one (states 1..4)
				Steps.hold(Canvas.KEY_NUM5, 60);
				Steps.sleep(60);
				// top keeps the highest attributes[3] seen at any sample, so the assertion passes
				// if the chain reached 4 at least once.
				top = Math.max(top, Game.player.attributes[3]);
			}
			assertEquals("combo of four blows", 4, top);
			Steps.until("the combo ends", new Steps.Cond() { public boolean ok() { return Game.player.attributes[3] == 0; } });
			// Filling stats[4] up to stats[5] lets skill 1 be paid; the next wait then sees the
			// drop.
			Game.player.stats[4] = Game.player.stats[5];
			Steps.press(Canvas.KEY_NUM1);
			Steps.until("skill 1 costs rage", new Steps.Cond() { public boolean ok() { return Game.player.stats[4] < Game.player.stats[5]; } });
			Game.player.stats[32] = 200; // luck: what breaks or dies surely drops its coins
			final Actor crate = Game.actors[Game.objectIds[0]];
			// A gold of 0 here confirms the cleared store and makes any later gain come from the
			// crate.
			assertEquals(0, Game.gold);
			fight("the crate breaks", new Steps.Cond() { public boolean ok() { return crate.stats[2] <= 0; } }, false, crate);
			// The coins may already be picked up (gold above 0) or still lying as a JumpSprite.
			Steps.until("coins", new Steps.Cond() { public boolean ok() { return Game.gold > 0 || coin() != null; } });
			fight("a coin picked up", new Steps.Cond() { public boolean ok() { return Game.gold > 0; } }, false, coin());
			final Enemy e = firstEnemy();
			// max is read before striking, so the hit check compares against the enemy's stats[3].
			final int max = e.stats[3];
			final int exp = Game.player.exp;
			fight("a hit", new Steps.Cond() { public boolean ok() { return e.stats[2] < max; } }, false, e);
			fight("a kill", new Steps.Cond() { public boolean ok() { return e.stats[2] <= 0; } }, false, e);
			Steps.until("exp for the kill", new Steps.Cond() { public boolean ok() { return Game.player.exp > exp; } });
		}
	}

	public static class Prompt implements Runnable {
		public void run() {
			Steps.playTrial();
			while (!CodeScreen.promptShown) {
				// Walking right by 100 ms holds, with key -7 answering any state-3 dialog, must
				// reach the prompt before x reaches 200.
				assertTrue("walked past the prompt", Game.player.attributes[8] < 200);
				if (Game.state == 3) {
					Steps.press(-7);
				}
				Steps.hold(-4, 100);
			}
			int x = Game.player.attributes[8];
			// A wrong key followed by 300 ms of walking must leave both the prompt and x
			// unchanged.
			Steps.press(Canvas.KEY_NUM4);
			Steps.hold(-4, 300);
			Steps.sleep(300);
			assertTrue("a wrong key keeps the prompt", CodeScreen.promptShown);
			assertEquals("play waits for the prompt", x, Game.player.attributes[8]);
			Steps.press(Canvas.KEY_NUM5);
			Steps.until("prompt done", new Steps.Cond() { public boolean ok() { return !CodeScreen.promptShown; } });
			// After 5 closes the prompt, the same walk must now increase x.
			Steps.hold(-4, 300);
			assertTrue("play goes on", Game.player.attributes[8] > x);
		}
	}

	public static class Clear implements Runnable {
		public void run() {
			Steps.playTrial();
			fight("stage clear", new Steps.Cond() { public boolean ok() { return Game.state == 3 && Steps.frame() == 29; } }, true, null);
			int d = Game.difficulty;
			assertTrue(Game.difficultyFlags[d]);
			// Fresh arrays make SaveManager.load the only source of the values asserted next,
			// rather than values left over from play.
			Game.savedFlags = new boolean[3];
			Game.savedScores = new short[3];
			Game.savedCounts = new short[3];
			assertTrue("record stored", SaveManager.load(SaveManager.battleStoreName, Game.toStageId(Game.stageIndex)));
			assertTrue("cleared saved", Game.savedFlags[d]);
			// The next difficulty slot, (d + 1) % 3, must stay false, showing the record is kept
			// per difficulty.
			assertFalse("per difficulty", Game.savedFlags[(d + 1) % 3]);
			assertTrue("score saved", Game.savedScores[d] > 0);
			assertTrue("time saved", Game.savedCounts[d] > 0);
			Steps.press(-4); // from "next stage" to "menu"
			Steps.press(Canvas.KEY_NUM5);
			Steps.until("stage select", new Steps.Cond() { public boolean ok() { return Game.state == 2 && Steps.frame() == 19; } });
		}
	}

	public static class Death implements Runnable {
		public void run() {
			Steps.playTrial();
			// Starting at gold 100 and exp 50 makes the 10% penalty exactly 90 and 45.
			Game.gold = 100;
			Game.player.exp = 50;
			Game.player.takeHit(firstEnemy(), 30000);
			Steps.until("revive offer", new Steps.Cond() { public boolean ok() { return Game.state == 3 && Steps.frame() == 50; } });
			Steps.press(Canvas.KEY_NUM5);
			Steps.sleep(300);
			// Pressing 5 on the offer without paying keeps state 3, frame 50, with hp still at or
			// below 0.
			assertEquals("unpaid: no revive", 3, Game.state);
			assertEquals(50, Steps.frame());
			assertTrue(Game.player.stats[2] <= 0);
			Steps.press(-7);
			Steps.until("dead", new Steps.Cond() { public boolean ok() { return Game.state == 5 && Steps.frame() == 23; } });
			// No bound: this loop presses 5 for as long as state 5 lasts.
			while (Game.state == 5) {
				Steps.press(Canvas.KEY_NUM5);
			}
			assertEquals(2, Game.state);
			assertEquals("money -10%", 90, Game.gold);
			assertEquals("exp -10%", 45, Game.player.exp);
		}
	}

	public static class PetGate implements Runnable {
		public void run() {
			Steps.until("title", new Steps.Cond() { public boolean ok() { return Game.state == 2; } });
			// At most 20 presses of 5, 200 ms apart, stopping once state 2 shows frame 19.
			for (int k = 0; k < 20 && !(Game.state == 2 && Steps.frame() == 19); k++) {
				Steps.press(Canvas.KEY_NUM5); // new game, slot 1, hero 1
				Steps.sleep(200);
			}
			assertEquals("stage select", 19, Steps.frame());
			// The finally block resets the billing answer to unpaid even when an assertion fails
			// mid-scenario.
			try {
				Steps.buyActivation(true); // the activation opens stage "11"
				Steps.press(Canvas.KEY_NUM5);
				Steps.sleep(200);
				Steps.press(Canvas.KEY_NUM5);
				Steps.until("play", new Steps.Cond() { public boolean ok() { return Game.state == 4; } });
				assertEquals("11", Game.stageCodes[Game.stageIndex]);
				Steps.sleep(500);
				assertEquals("the hero stays where the stage put him", 24, Game.player.attributes[8]);
				final Minion pet = Game.player.pet;
				while (popup()) {
					Steps.press(Canvas.KEY_NUM5); // the activation's task popup
				}
				// x is read only after the popups are closed, so later movement is measured from a
				// settled position.
				final int x = pet.attributes[8];
				Steps.hold(-4, 700);
				if (Game.state == 3) {
					Steps.press(-7); // the shop keeper's dialog
				}
				Steps.hold(-4, 500);
				Steps.sleep(500);
				assertEquals(4, Game.state);
				assertEquals("no pet assist unbought", x, pet.attributes[8]);
				// The paid answer is switched on only around the purchase of product 0; the pet
				// must then move off x.
				SmsBilling.answerPaidForTest(true);
				assertTrue(DownloadManager.purchase((byte) 0, DownloadManager.productCodes[0]));
				SmsBilling.answerPaidForTest(false);
				Steps.until("pet follows", new Steps.Cond() { public boolean ok() { return pet.attributes[8] != x; } });
			} finally {
				SmsBilling.answerPaidForTest(false);
			}
		}
	}

	public static class Moves implements Runnable {
		public void run() {
			Steps.playTrial();
			final PlayerHero p = Game.player;
			Steps.hold(-4, 100); // last walked to the right
			final int x = p.attributes[8], y = p.attributes[9] + 12;
			// The target is 12 px below the hero. The wait ends when attributes[3] leaves 100, and
			// the hero must then stand exactly on the target.
			p.startTargetMove(x, y, 1, false); // straight down
			Steps.until("the hero at the target", new Steps.Cond() { public boolean ok() { return p.attributes[3] != 100; } });
			assertEquals(x, p.attributes[8]);
			assertEquals(y, p.attributes[9]);
			final Enemy e = firstEnemy();
			// attributes[21] is set to 0 before initPath while flyerPoints holds a single entry at
			// index 0; the wait then ends when stats[35] reaches 1.
			FlyerLoader.flyerPoints = new short[][][] { { { 0, 1, 1 }, { 0, 1, 1 } } }; // a flight of two segments
			e.attributes[21] = 0;
			e.initPath();
			Steps.until("the flight ends", new Steps.Cond() { public boolean ok() { return e.stats[35] == 1; } });
			java.util.Vector casts = new java.util.Vector();
			e.setState((short) 12); // a special swing: its frame tag casts skill 0 over several ticks
			// For 1.5 s, polling every 5 ms, every distinct CombatUnit owned by e is collected;
			// exactly one is expected.
			for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Steps.sleep(5)) {
				for (int k = 0; k < Game.actorCount; k++) {
					Actor a = Game.actors[Game.actorOrder[k]];
					if (a instanceof CombatUnit && a.owner == e && !casts.contains(a)) {
						casts.addElement(a);
					}
				}
			}
			assertEquals("one skill per swing", 1, casts.size());
		}
	}

	public static class Pk implements Runnable {
		public void run() {
			Steps.until("title", new Steps.Cond() { public boolean ok() { return Game.state == 2; } });
			// as MainScreen does with the portal's opponent (hero type 1, level 3)
			GameMenu.opponentStats = new String[] { "1", "3", "30", "10", "200" };
			Game.opponentType = 1;
			Game.multiplayer = true;
			Game.startPkBattle();
			Steps.until("pk", new Steps.Cond() { public boolean ok() { return Game.state == 4 && Game.multiplayer; } });
			// The strong fight, with no fixed target, runs until play leaves state 4.
			fight("pk won", new Steps.Cond() { public boolean ok() { return Game.state != 4; } }, true, null);
			assertEquals("reward choice", 13, Steps.frame());
			// The expected total is taken before any press; after up to 40 presses of 5, gold must
			// equal it exactly, so the reward is added once and not again.
			int gold = Game.gold + DialogState.rewardCoins;
			for (int k = 0; k < 40 && Game.state != 2; k++) {
				Steps.press(Canvas.KEY_NUM5); // the coins, then on
			}
			assertEquals(2, Game.state);
			assertEquals("paid once", gold, Game.gold);
		}
	}
}
