/*
 * Drives the game through Phone.run: each @Test names a nested Runnable that runs inside a freshly
 * started MIDlet after run() deletes the record store, so the body begins with no save. Each body
 * reaches play with Steps.playTrial, presses keys through the pause menu, bag, skill, pet and
 * system screens, and then checks the hero's stats array, items and flags directly in the game's
 * static state. openBag and weapon are the shared helpers: openBag walks from play to a bag tab,
 * and weapon picks a weapon code from the class tables for the hero's class.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The pause menu and the ring of hero screens opened from play with the player's keys. */
public class HeroScreensTest {
	/**
	 * Key codes as the game reads them: KEY_NUM5 confirms and the negative values are the
	 * emulator's direction and soft keys; -6, pressed in play below, opens the hero screens.
	 */
	static final int OK = Canvas.KEY_NUM5, LEFT = -3, RIGHT = -4, DOWN = -2, BACK = -7;

	static void run(String body) throws Exception {
		Steps.deleteStore();
		// The body is loaded by its binary name, HeroScreensTest$Name, through the MIDlet's class
		// loader, so it sees the running game's static fields.
		Phone.run("HeroScreensTest$" + body);
	}

	/** Opens the bag (hero status, then right) on its item (0) or equipment (1) tab, first entry selected. */
	static void openBag(int tab) {
		// The soft key opens hero status, and RIGHT then DOWN enter the bag; the second sequence
		// picks the tab, where RIGHT moves from items to equipment before the OKs select the first
		// entry.
		Steps.keys(2, new int[] { -6, RIGHT, DOWN });
		Steps.keys(2, tab == 1 ? new int[] { RIGHT, OK, OK } : new int[] { OK, OK });
		// A null here means the key path did not land on a filled entry of the tab.
		assertNotNull(Steps.get(DialogState.class, "bagSelected"));
	}

	/** First weapon the hero's class may wear, needing a level of at most 1 (or above 1). */
	static Equipment weapon(boolean highLevel) {
		// stats[20] is the hero's class index, which MenuTest reads as 0 for the first hero and 1
		// for the second; this row lists the equipment codes that class may wear.
		short[] ids = GameData.classEquipment[Game.player.stats[20]];
		for (int k = 0; k < ids.length; k++) {
			short[] e = GameData.equipInfo[ids[k]];
			// A row with e[3] == 0 counts as a weapon and e[2] as its required level: with
			// highLevel false a level of 0 or 1 passes, with true only 2 or more, so e[2] = 5
			// passes only for true.
			if (e[3] == 0 && (e[2] > 1) == highLevel) {
				return Equipment.create((short) 0, ids[k]);
			}
		}
		// Reached only when the class row has no weapon on the asked side of level 1.
		throw new AssertionError("no weapon in the tables");
	}

	@Test
	public void pauseAndPotion() throws Exception {
		run("Potion");
	}

	public static class Potion implements Runnable {
		public void run() {
			Steps.playTrial();
			// BACK opens the pause menu and OK takes its first entry; the wait then holds until
			// state 4, play.
			Steps.keys(0, new int[] { BACK });
			Steps.press(OK);
			Steps.until("continue", new Steps.Cond() { public boolean ok() { return Game.state == 4; } });
			openBag(0);
			Equipment potion = (Equipment) Steps.get(DialogState.class, "bagSelected");
			PlayerHero p = Game.player;
			// HP (stats[2]) is set to 1 and stats[4] to 0 so that the potion's gain shows;
			// stats[3] and stats[5] are the maxima the min calls below apply.
			p.stats[2] = 1;
			p.stats[4] = 0;
			int count = potion.state[2];
			Steps.press(LEFT);
			// Healing is capped at the maximum: a potion worth 50 with a maximum of 30 leaves
			// stats[2] at min(51, 30) = 30.
			assertEquals(Math.min(1 + potion.getStats()[0], p.stats[3]), p.stats[2]);
			assertEquals(Math.min(potion.getStats()[2], p.stats[5]), p.stats[4]);
			assertTrue(p.stats[2] + p.stats[4] > 1);
			assertEquals(count - 1, p.countItem(potion));
		}
	}

	@Test
	public void equipRaisesAttackAndLevelRuleHolds() throws Exception {
		run("Equip");
	}

	public static class Equip implements Runnable {
		public void run() {
			Steps.playTrial();
			PlayerHero p = Game.player;
			// A low-level weapon can be worn by the new hero; attack is read before it is worn so
			// that the rise can be measured.
			p.addEquipment(weapon(false), false);
			int attack = p.stats[6];
			openBag(1);
			Equipment w = (Equipment) Steps.get(DialogState.class, "bagSelected");
			Steps.press(LEFT);
			Steps.press(OK);
			// stats[22] holds the code of the worn weapon.
			assertEquals(w.getCode(), p.stats[22]);
			assertTrue(p.stats[6] > attack);
			Equipment high = weapon(true);
			p.addEquipment(high, false);
			// equip is called on the bag's own entry, fetched by the code as a string key.
			high = (Equipment) p.equipment.get("" + high.getCode());
			attack = p.stats[6];
			// A return of 1 is the level rule refusing: the worn weapon and the attack both stay
			// as they were.
			assertEquals(1, p.equip(high, 22));
			assertEquals(w.getCode(), p.stats[22]);
			assertEquals(attack, p.stats[6]);
		}
	}

	@Test
	public void gemSocketRaisesBonus() throws Exception {
		run("Gem");
	}

	public static class Gem implements Runnable {
		public void run() {
			Steps.playTrial();
			PlayerHero p = Game.player;
			Equipment w = weapon(false);
			p.addEquipment(w, false);
			w = (Equipment) p.equipment.get("" + w.getCode());
			p.equip(w, 22);
			Equipment gem = null;
			// The loop stops at the first item of type 4 whose third text is "0".
			for (short i = 0; gem == null && i < GameData.itemInfo.length; i++) {
				if (GameData.itemInfo[i][3] == 4 && "0".equals(GameData.itemTexts[i][2])) {
					gem = Equipment.create((short) 1, i);
				}
			}
			p.addItems(gem, 2, false);
			int bonus = w.stats[4], attack = p.stats[6];
			openBag(1);
			Steps.press(RIGHT);
			Steps.press(OK);
			// Socketing raises the bonus by a tenth in integer division: a bonus of 25 becomes 25
			// + 2 = 27.
			assertEquals(bonus + bonus / 10, w.stats[4]);
			assertEquals(2, w.state[4]);
			// Two gems were added and one was used.
			assertEquals(1, p.countItem(gem));
			assertTrue(p.stats[6] > attack);
		}
	}

	@Test
	public void skillUpgradeSpendsPoint() throws Exception {
		run("SkillUp");
	}

	public static class SkillUp implements Runnable {
		public void run() {
			Steps.playTrial();
			PlayerHero p = Game.player;
			Steps.keys(3, new int[] { -6, RIGHT, RIGHT });
			// stats[11] is the point pool; with 2 points one upgrade leaves 1.
			p.stats[11] = 2;
			int level = p.skills[0].getLevel();
			Steps.keys(3, new int[] { OK, OK, OK, LEFT });
			assertEquals(level + 1, p.skills[0].getLevel());
			assertEquals(1, p.stats[11]);
			// With the pool at 0, LEFT below leaves the level unchanged.
			p.stats[11] = 0;
			Steps.press(LEFT);
			assertEquals(level + 1, p.skills[0].getLevel());
			// reset: free in the trial stage; elsewhere a purchase, and billing answers unpaid
			Steps.press(DOWN);
			Steps.press(OK);
			assertEquals(level, p.skills[0].getLevel());
			assertEquals(1, p.stats[11]);
			Steps.press(OK);
			Steps.press(LEFT);
			// Moving off the trial stage makes the reset a purchase; billing answers unpaid, so
			// level and points stay as they were.
			Game.stageIndex = Game.stageIdFromCode("11");
			Steps.press(DOWN);
			Steps.press(OK);
			assertEquals(level + 1, p.skills[0].getLevel());
			assertEquals(0, p.stats[11]);
			Skill s = p.skills[0];
			int id = s.getSkillId();
			// activateFree lifts the skill above level one without spending points.
			s.activateFree();
			assertTrue(s.getLevel() > 1);
			s.deactivate(); // closing a skill above level one keeps its row
			assertEquals(id, s.getSkillId());
		}
	}

	@Test
	public void petSkillOpensAndCloses() throws Exception {
		run("PetSkill");
	}

	public static class PetSkill implements Runnable {
		public void run() {
			Steps.playTrial();
			PlayerHero p = Game.player;
			Steps.keys(5, new int[] { Canvas.KEY_STAR });
			// Column 6 of skill row 40 is the price taken from stats[33]; one point over the price
			// leaves exactly 1 after the purchase.
			int cost = GameData.skillInfo[40][6];
			p.stats[33] = (short) (cost + 1);
			Steps.keys(5, new int[] { OK, OK, DOWN, OK });
			Steps.sleep(100);
			assertTrue(p.pet.unlocked[0]);
			assertEquals(1, p.stats[33]);
			Steps.keys(5, new int[] { OK, DOWN, DOWN, OK });
			Steps.sleep(100);
			assertFalse(p.pet.unlocked[0]);
			// Closing the pet skill refunds the full price.
			assertEquals(cost + 1, p.stats[33]);
		}
	}

	@Test
	public void taskCompletesWhenItsConditionIsMet() throws Exception {
		run("Task");
	}

	public static class Task implements Runnable {
		public void run() {
			Steps.playTrial();
			// Save slots count from 1, the arrays from 0.
			final int slot = SaveManager.currentSlot - 1;
			int gold = Game.gold;
			assertFalse(GameData.achievementsUnlocked[slot][0]);
			// 30 minutes of play in the slot, less half a second: the play loop adds the rest
			SaveManager.playTimes[slot] = 30 * 60 * 1000 - 500;
			Steps.until("task 0", new Steps.Cond() { public boolean ok() { return GameData.achievementsUnlocked[slot][0]; } });
			// Task 0 pays 1500 gold once; a second checkProgress returns false and pays nothing
			// more.
			assertEquals(gold + 1500, Game.gold);
			assertFalse(Achievements.checkProgress((byte) 0, 1000));
			assertEquals(gold + 1500, Game.gold);
		}
	}

	@Test
	public void comboOffInSystemMenu() throws Exception {
		run("Combo");
		// ComboKept runs in a new MIDlet without deleting the store, so it reads what Combo's
		// session left.
		Phone.run("HeroScreensTest$ComboKept");
	}

	public static class Combo implements Runnable {
		public void run() {
			Steps.playTrial();
			assertTrue(Game.comboEnabled);
			// The soft key then LEFT reach the system menu; the DOWNs, RIGHT and the two OKs
			// switch combo off.
			Steps.keys(7, new int[] { -6, LEFT, DOWN, DOWN, DOWN, DOWN, RIGHT, OK, OK });
			Steps.sleep(100);
			assertFalse(Game.comboEnabled);
			Steps.press(BACK);
			Steps.press(BACK);
			Steps.until("play", new Steps.Cond() { public boolean ok() { return Game.state == 4; } });
			assertFalse(Game.comboEnabled);
			Game.endSession();
		}
	}

	/** After a restart, continuing the slot brings the combo setting back off. */
	public static class ComboKept implements Runnable {
		public void run() {
			MenuTest.slot(1, 1);
			Steps.press(OK);
			MenuTest.stageSelect();
			assertFalse(Game.comboEnabled);
		}
	}
}
