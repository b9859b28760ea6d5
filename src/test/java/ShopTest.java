import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Shop, warehouse, purchases and the revive offer; billing answers unpaid unless the test says. */
public class ShopTest {
	static final int OK = Canvas.KEY_NUM5, DOWN = -2, BACK = -7;

	static void run(String body) throws Exception {
		// A fresh store for each body.
		Steps.deleteStore();
		Phone.run("ShopTest$" + body);
	}

	/** Opens the shop service list (28) from play with '#' and picks entry k (0 buy, 1 sell, 3 deposit, 4 withdraw). */
	static void service(int k) {
		// '#' opens the shop service list, frame 28.
		Steps.press(Canvas.KEY_POUND);
		Steps.keys(28, new int[0]);
		for (int i = 0; i < k; i++) {
			Steps.press(DOWN);
		}
		Steps.press(OK);
	}

	/**
	 * Set by tradeFirst to the count just before the trade is confirmed.
	 */
	static int before;

	/** In the trade screen (11): the first entry of the items tab, one piece, confirmed; then back to play. */
	static Equipment tradeFirst() {
		Steps.keys(11, new int[] { OK, OK });
		Equipment item = (Equipment) Steps.get(DialogState.class, "tradeItem");
		before = Game.player.countItem(item);
		Steps.press(OK);
		Steps.keys(28, new int[] { BACK, BACK });
		Steps.press(BACK);
		Steps.until("play", new Steps.Cond() { public boolean ok() { return Game.state == 4; } });
		return item;
	}

	@Test
	public void buyAndSell() throws Exception {
		run("BuySell");
	}

	public static class BuySell implements Runnable {
		public void run() {
			Steps.playTrial();
			PlayerHero p = Game.player;
			Game.gold = 0;
			service(0);
			Equipment item = tradeFirst();
			// With no gold the purchase is refused and the count is unchanged.
			assertEquals(before, p.countItem(item)); // no gold, no sale
			Game.gold = 10000;
			service(0);
			item = tradeFirst();
			// Price is the item price times shopInfo[6][0] * 10 percent. For example, 200 with a
			// factor of 8 gives 200 * 80 / 100 = 160.
			int price = item.getPrice() * (GameData.shopInfo[6][0] * 10) / 100;
			assertTrue(price > 0);
			assertEquals(10000 - price, Game.gold);
			assertEquals(before + 1, p.countItem(item));
			// The search runs to the first item whose type is not 0.
			short gem = 0; // an item that is not an ordinary one (no sale): the sell list leaves it out, with no empty slot for it
			while (GameData.itemInfo[gem][3] == 0) {
				gem++;
			}
			p.addItems(Equipment.create((short) 1, gem), 1, false);
			service(1);
			Equipment sold = tradeFirst();
			assertEquals(before - 1, p.countItem(sold));
			// Selling pays a quarter, rounded down: 200 >> 2 = 50.
			assertEquals(10000 - price + (sold.getPrice() >> 2), Game.gold);
			// The sell list leaves out the added item, so it has one entry fewer than p.items.
			assertEquals(p.items.size() - 1, ((short[][]) Steps.get(DialogState.class, "tradeLists"))[0].length);
		}
	}

	@Test
	public void unpaidPurchasesChangeNothing() throws Exception {
		run("Unpaid");
	}

	public static class Unpaid implements Runnable {
		public void run() {
			Steps.playTrial();
			PlayerHero p = Game.player;
			int gold = Game.gold, level = p.stats[0], items = p.items.size();
			Steps.keys(20, new int[] { Canvas.KEY_NUM0 });
			// Seven rows, each confirmed and then stepped past.
			for (int k = 0; k < 7; k++) { // products 0..5, then the gift packs: none is due with nothing spent
				Steps.press(OK);
				Steps.press(DOWN);
			}
			Steps.press(BACK);
			Steps.press(BACK);
			service(3);
			Steps.press(OK);
			assertEquals(28, Steps.frame());
			// the warehouse keeper's choice (22, variant 1) as Game opens it
			Steps.press(BACK);
			Steps.press(BACK);
			Steps.until("play", new Steps.Cond() { public boolean ok() { return Game.state == 4; } });
			// The variant is set before the frame and the state, the same order Game uses to open
			// it.
			DialogState.variant = 1;
			DialogState.setFrame(22);
			Game.setState((byte) 3);
			Steps.press(OK);
			Steps.press(OK);
			// Unpaid, the trade screen (11) must not open.
			assertTrue(Steps.frame() != 11);
			for (int k = 0; k < DownloadManager.purchased.length; k++) {
				assertFalse(DownloadManager.purchased[k]);
			}
			assertFalse(DownloadManager.rolePurchased[0][0]);
			assertEquals(0, DownloadManager.totalSpent);
			assertEquals(gold, Game.gold);
			assertEquals(level, p.stats[0]);
			assertEquals(items, p.items.size());
		}
	}

	@Test
	public void paidWarehouseDepositAndWithdraw() throws Exception {
		run("Warehouse");
	}

	public static class Warehouse implements Runnable {
		public void run() {
			Steps.playTrial();
			PlayerHero p = Game.player;
			service(3);
			// Paid is answered only for this one press. finally restores unpaid for the rest of
			// the run.
			billing.SmsBilling.answerPaidForTest(true);
			try {
				Steps.press(OK);
			} finally {
				billing.SmsBilling.answerPaidForTest(false);
			}
			assertTrue(DownloadManager.purchased[1]);
			Steps.press(BACK);
			Steps.press(OK);
			Equipment item = tradeFirst();
			assertEquals(before - 1, p.countItem(item));
			Equipment kept = (Equipment) GameMenu.activeByKey.get("" + item.getCode());
			// One piece deposited, kept under its code with a count of 1.
			assertEquals(1, kept.state[2]);
			service(4);
			assertEquals(item.getCode(), tradeFirst().getCode());
			assertNull(GameMenu.activeByKey.get("" + item.getCode()));
			assertEquals(before + 1, p.countItem(item));
		}
	}

	@Test
	public void paidReviveStandsTheHeroUp() throws Exception {
		run("Revive");
	}

	/** (The refused offer and the death penalty: CombatTest's death test.) */
	public static class Revive implements Runnable {
		public void run() {
			Steps.playTrial();
			PlayerHero p = Game.player;
			Game.gold = 1000;
			// A hit of 10000 kills the hero, which brings up the revive offer in frame 50.
			p.takeHit(p, 10000);
			Steps.keys(50, new int[0]);
			billing.SmsBilling.answerPaidForTest(true);
			try {
				Steps.press(OK);
			} finally {
				billing.SmsBilling.answerPaidForTest(false);
			}
			Steps.until("play", new Steps.Cond() { public boolean ok() { return Game.state == 4; } });
			// The pause shows play does not drop back to the death screen.
			Steps.sleep(500);
			assertEquals(4, Game.state);
			assertEquals(p.stats[3], p.stats[2]);
			assertFalse(p.isDead());
			// The revive is paid by billing, not with gold.
			assertEquals(1000, Game.gold);
			assertTrue(DownloadManager.purchased[7]);
		}
	}
}
