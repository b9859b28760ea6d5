/*
 * Walks the title screens of the running game: the helpers menu, slot, hero and stageSelect press
 * keys and wait on Game.state, GameMenu.screenState and the dialog frame, and each nested Runnable
 * runs inside a MIDlet started by Phone.run. Several tests chain bodies across restarts over one
 * record store: NewGame writes slot 2, Continue reads it back and Delete empties it; Unlock writes
 * the clear records SecondHero needs; SoundOff saves a slot with sound off that SoundOn loads.
 * Sound stands in for the audio hardware and logs clip start and stop into a Vector that heard
 * waits on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.Test;

/** Title flow: new game, continue and delete a save, locked stages, help, sound. */
public class MenuTest {
	@Test
	public void newGameStartsChosenStageAndSkipsLockedOne() throws Exception {
		Steps.deleteStore();
		Phone.run("MenuTest$NewGame");
	}

	@Test
	public void closedFirstStageAsksForTheActivationAndOpensOnlyWhenPaid() throws Exception {
		Steps.deleteStore();
		Phone.run("MenuTest$Activation");
	}

	@Test
	public void continueRestoresHeroAfterRestartAndZeroDeletesSlot() throws Exception {
		Steps.deleteStore();
		Phone.run("MenuTest$NewGame");
		Phone.run("MenuTest$Continue");
		Phone.run("MenuTest$Delete");
	}

	@Test
	public void secondHeroOpensWhenAllCampaignsAreClearedOnEasy() throws Exception {
		Steps.deleteStore();
		Phone.run("MenuTest$Unlock");
		Phone.run("MenuTest$SecondHero");
	}

	@Test
	public void helpShowsItsPages() throws Exception {
		// Help reads nothing from a save, so this test leaves the store as it is.
		Phone.run("MenuTest$Help");
	}

	@Test
	public void soundSettingStopsMusicAndIsSavedWithTheSlot() throws Exception {
		Steps.deleteStore();
		Phone.run("MenuTest$SoundOff");
		Phone.run("MenuTest$SoundOn");
	}

	/**
	 * Waits for the title (state 2), presses 5 past the opening screen if screenState is still 0,
	 * waits for the main menu (screenState 1), then moves down 'down' entries with -2.
	 */
	static void menu(int down) {
		Steps.until("title", new Steps.Cond() { public boolean ok() { return Game.state == 2; } });
		if (GameMenu.screenState == 0) {
			Steps.press(Canvas.KEY_NUM5);
		}
		Steps.until("main menu", new Steps.Cond() { public boolean ok() { return GameMenu.screenState == 1; } });
		for (int k = 0; k < down; k++) {
			Steps.press(-2);
		}
	}

	/** Title menu item 0 (new game) or 1 (continue), then the save slot 'slot' (1..3) in frame 15. */
	static void slot(int item, int slot) {
		menu(item);
		Steps.press(Canvas.KEY_NUM5);
		// Frame 15 is the slot list; the wait also needs slotState to read 1 before keys are sent.
		Steps.until("save slots", new Steps.Cond() { public boolean ok() { return Steps.frame() == 15 && ((Byte) Steps.get(DialogState.class, "slotState")).byteValue() == 1; } });
		// Slot 1 is selected on entry and each -4 moves one slot right, so slot 3 takes two
		// presses.
		for (int k = 1; k < slot; k++) {
			Steps.press(-4);
		}
	}

	static void stageSelect() {
		// All three conditions must hold, since state 2 alone also covers the title and main menu.
		Steps.until("stage select", new Steps.Cond() { public boolean ok() { return Game.state == 2 && GameMenu.screenState == 2 && Steps.frame() == 19; } });
	}

	/** New game in slot 2 with hero 1: the locked campaign stage stays shut, the trial stage starts on normal. */
	public static class NewGame implements Runnable {
		public void run() {
			slot(0, 2);
			hero(0);
			stageSelect();
			// The entry below the trial stage is a campaign stage named from "12", which is
			// locked: 5 shows a notice and stays in frame 19 and state 2.
			Steps.press(-2);
			assertEquals("12", UiConstants.levelNames[DialogState.selectedStage][DialogState.selectedItem].substring(0, 2));
			Steps.press(Canvas.KEY_NUM5);
			Steps.sleep(300);
			assertTrue("locked stage notice", DialogState.showNotice);
			assertEquals(19, Steps.frame());
			assertEquals(2, Game.state);
			// 0 is pressed on every poll until the notice has closed.
			Steps.until("notice closed", new Steps.Cond() { public boolean ok() { Steps.press(Canvas.KEY_NUM0); return !DialogState.showNotice; } });
			Steps.press(-3);
			assertEquals("00", UiConstants.levelNames[DialogState.selectedStage][DialogState.selectedItem].substring(0, 2));
			Steps.press(Canvas.KEY_NUM5);
			Steps.until("difficulty", new Steps.Cond() { public boolean ok() { return Steps.frame() == 21; } });
			// DOWN on the difficulty frame (21) picks difficulty 1, checked below.
			Steps.press(-2);
			Steps.press(Canvas.KEY_NUM5);
			Steps.until("play", new Steps.Cond() { public boolean ok() { return Game.state == 4; } });
			assertEquals("00", Game.stageCodes[Game.stageIndex]);
			assertEquals(1, Game.difficulty);
			assertEquals(2, SaveManager.currentSlot);
			// currentRole counts heroes from 1 while stats[20] counts classes from 0, so the first
			// hero reads 1 and 0.
			assertEquals(1, Game.currentRole);
			assertSame(Game.player, Game.actors[0]);
			assertEquals(0, Game.player.stats[20]);
			// the hero's progress, saved as leaving play saves it
			Game.player.addLevels(4);
			Game.player.addItems(Equipment.create((short) 1, (short) 4), 2, false);
			Game.player.addEquipment(Equipment.create((short) 0, (short) 3), false);
			Game.gold = 777;
			assertTrue(Game.player.skills[1].activate());
			Game.saveAll();
			assertTrue(SaveManager.save(SaveManager.activeStoreName, SaveManager.currentSlot));
			// A save call with nothing to write returns false.
			assertFalse("nothing written is no success", SaveManager.save("RMS_SJL_NONE_NSG", 1));
		}
	}

	/** 群雄起义 is shut for want of the activation: 5 asks to buy it; unpaid, it stays shut; paid, it opens. */
	public static class Activation implements Runnable {
		public void run() {
			slot(0, 1);
			hero(0);
			stageSelect();
			Steps.press(Canvas.KEY_NUM5);
			assertTrue("asks to buy the activation", DialogState.showConfirm);
			// -7 answers no to the purchase question and leaves frame 19 showing.
			Steps.press(-7);
			assertFalse("no: the question closes", DialogState.showConfirm);
			assertEquals(19, Steps.frame());
			// With billing unpaid, only the message changes; neither the slot flag nor purchase 6
			// is set.
			Steps.buyActivation(false);
			assertEquals("计费未成功,未扣费,购买没有完成", Steps.get(Game.class, "message"));
			assertFalse(Game.slotActivated[0]);
			assertFalse(DownloadManager.purchased[6]);
			Steps.buyActivation(true);
			assertTrue(Game.slotActivated[0]);
			Steps.press(Canvas.KEY_NUM5);
			Steps.until("difficulty", new Steps.Cond() { public boolean ok() { return Steps.frame() == 21; } });
		}
	}

	/**
	 * Opens hero select (state 6), moves down to the wanted hero and confirms; a locked hero keeps
	 * state 6.
	 */
	static void hero(int down) {
		Steps.press(Canvas.KEY_NUM5);
		Steps.until("hero select", new Steps.Cond() { public boolean ok() { return Game.state == 6; } });
		for (int k = 0; k < down; k++) {
			Steps.press(-2);
		}
		Steps.press(Canvas.KEY_NUM5);
	}

	/** Hero 2 is locked; then every campaign stage gets an easy clear record (as stage clear writes it). */
	public static class Unlock implements Runnable {
		public void run() {
			slot(0, 1);
			hero(1);
			assertEquals("locked hero", 6, Game.state);
			// -1 moves back up to the first hero, which can be chosen.
			Steps.press(-1);
			Steps.press(Canvas.KEY_NUM5);
			stageSelect();
			// Only the easy flag is set, so each save below writes an easy clear record for battle
			// ids 1 to 20.
			Game.difficultyFlags = new boolean[] { true, false, false };
			for (int id = 1; id <= 20; id++) {
				SaveManager.save(SaveManager.battleStoreName, id);
			}
		}
	}

	public static class SecondHero implements Runnable {
		public void run() {
			slot(1, 1);
			hero(1);
			stageSelect();
			assertEquals(2, Game.currentRole);
			assertEquals(1, Game.player.stats[20]);
		}
	}

	public static class Continue implements Runnable {
		public void run() {
			// A freshly started MIDlet has no player until a slot is loaded.
			assertNull(Game.player);
			slot(1, 2);
			Steps.press(Canvas.KEY_NUM5);
			stageSelect();
			PlayerHero p = Game.player;
			assertEquals(5, p.stats[0]);
			assertEquals(777, Game.gold);
			assertEquals(5, p.countItem(Equipment.create((short) 1, (short) 4)));
			assertEquals(1, p.equipment.size());
			assertEquals(1, p.skills[1].getLevel());
			assertNotNull("pet", p.pet);
		}
	}

	public static class Delete implements Runnable {
		public void run() {
			slot(0, 2);
			Steps.press(Canvas.KEY_NUM5);
			assertEquals("a used slot takes no new game", 15, Steps.frame());
			// 0 then 5 on the used slot deletes it; refreshSlots re-reads the store so that
			// slots[1] shows the result.
			Steps.press(Canvas.KEY_NUM0);
			Steps.press(Canvas.KEY_NUM5);
			SaveManager.refreshSlots();
			assertNull("slot 2 emptied", SaveManager.slots[1]);
			// -7 leaves the slot list so that slot() can start again from the main menu.
			Steps.press(-7);
			slot(1, 2);
			Steps.press(Canvas.KEY_NUM5);
			assertEquals("an empty slot does not continue", 15, Steps.frame());
			assertNull(Game.player);
		}
	}

	public static class Help implements Runnable {
		public void run() {
			menu(2);
			Steps.press(Canvas.KEY_NUM5);
			// menu(2) chose the third entry, and screenState 4 is the help screen.
			assertEquals(4, GameMenu.screenState);
			assertTrue(Game.helpPages.length > 1);
			Vector first = (Vector) Steps.get(GameMenu.class, "listLines");
			assertTrue(first.size() > 0);
			// DOWN is pressed on every poll until helpPage reaches the last index; each page
			// builds a new listLines Vector, which assertNotSame checks.
			Steps.until("last help page", new Steps.Cond() { public boolean ok() {
				Steps.press(-2);
				return ((Integer) Steps.get(GameMenu.class, "helpPage")).intValue() == Game.helpPages.length - 1; } });
			assertNotSame(first, Steps.get(GameMenu.class, "listLines"));
			Steps.press(-7);
			assertEquals(1, GameMenu.screenState);
		}
	}

	static Vector clips() {
		// The log lives in the system properties because each restart loads the classes afresh,
		// while the properties are shared by every class loader in the JVM.
		Vector v = (Vector) System.getProperties().get("MenuTest.clips");
		if (v == null) {
			System.getProperties().put("MenuTest.clips", v = new Vector());
		}
		return v;
	}

	/**
	 * The log is emptied after each match, so the next heard call needs a new event rather than an
	 * old entry.
	 */
	static void heard(final String what) {
		Steps.until(what, new Steps.Cond() { public boolean ok() { return clips().contains(what); } });
		clips().removeAllElements();
	}

	public static class SoundOff implements Runnable {
		public void run() {
			// menu(3) reaches the sound entry; 5 toggles sound off and the music's clip must
			// report stop.
			menu(3);
			heard("start");
			Steps.press(Canvas.KEY_NUM5);
			assertFalse(Game.soundEnabled);
			heard("stop");
			// Three UP presses undo menu(3) and return to the first entry, so that slot(0, 1)
			// starts a new game whose save carries the sound setting.
			Steps.press(-1);
			Steps.press(-1);
			Steps.press(-1);
			slot(0, 1);
			hero(0);
			stageSelect();
		}
	}

	/** After a restart: listing the slots keeps the title's sound on; the slot loaded to play brings its own (off). */
	public static class SoundOn implements Runnable {
		public void run() {
			slot(1, 1);
			assertTrue(Game.soundEnabled);
			heard("start");
			Steps.press(Canvas.KEY_NUM5);
			stageSelect();
			assertFalse(Game.soundEnabled);
			heard("stop");
		}
	}

	/** The phone's sound hardware: a mixer whose clips note start/stop (registered in META-INF/services). */
	public static class Sound extends MixerProvider implements InvocationHandler {
		/**
		 * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
		 */
		static final Mixer.Info INFO = new Mixer.Info("test", "", "", "") {};

		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] { INFO };
		}

		public Mixer getMixer(Mixer.Info info) {
			// One proxy serves as both Mixer and Clip, so getLine can hand back the proxy itself
			// as the clip.
			return (Mixer) Proxy.newProxyInstance(Sound.class.getClassLoader(), new Class[] { Mixer.class, Clip.class }, this);
		}

		public Object invoke(Object proxy, Method m, Object[] a) {
			String n = m.getName();
			Vector log = clips();
			if (n.equals("start") || n.equals("stop") || n.equals("loop")) {
				// loop is logged as start, since looping music has started playing.
				log.addElement(n.equals("loop") ? "start" : n);
			}
			Class r = m.getReturnType();
			if (n.equals("getMixerInfo")) return INFO;
			if (n.equals("getLine")) return proxy;
			// Only Clip lines are reported as supported, so the sound system asks this mixer only
			// for clips.
			if (n.equals("isLineSupported")) return Boolean.valueOf(((Line.Info) a[0]).getLineClass() == Clip.class);
			// Every other method returns a neutral value by return type: false, -1, 0, an empty
			// array or null.
			if (r == boolean.class) return Boolean.FALSE;
			if (r == int.class) return Integer.valueOf(-1);
			if (r == long.class) return Long.valueOf(0);
			if (r == float.class) return Float.valueOf(0);
			if (r.isArray()) return java.lang.reflect.Array.newInstance(r.getComponentType(), 0);
			return null;
		}
	}
}
