import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Play a stage: stages load with hero and spawns, walking, map collision, camera. */
public class StageTest {
	@Test
	public void everyStageLoadsWithHeroAndSpawns() throws Exception {
		// Fresh store: playTrial starts a new game from the title.
		Steps.deleteStore();
		Phone.run("StageTest$LoadAll");
	}

	@Test
	public void heroWalksStopsAtBlockedTileAndCameraFollows() throws Exception {
		Steps.deleteStore();
		Phone.run("StageTest$Walk");
	}

	@Test
	public void mapsOfOtherTileSizesDrawAndBlockByTheirCells() throws Exception {
		Steps.deleteStore();
		writeMap("tiles32x16.bin", 42, 19, 32, 16);
		// 11 x 13 tiles of 16 make a map exactly as wide as the 176-pixel screen.
		writeMap("onescreen.bin", 11, 13, 16, 16);
		Phone.run("StageTest$OtherTiles");
	}

	/** Writes bin/name for the MIDlet: map.bin's sections with one map of cols x rows tiles of tw x th, rows above 12 blocked. */
	static void writeMap(String name, int cols, int rows, int tw, int th) throws Exception {
		byte[] all = java.nio.file.Files.readAllBytes(new java.io.File("target/classes/bin/map.bin").toPath());
		int rest = 22 + java.nio.ByteBuffer.wrap(all).getInt(18); // past the first (empty) section and the maps
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.write(all, 0, 5);
		out.writeByte(1);
		out.writeInt(0);
		// Map length is 8 header bytes plus three one-byte layers, e.g. 8 + 3 × 798 = 2402 for 42
		// x 19.
		out.writeInt(8 + 3 * cols * rows);
		out.writeShort(cols);
		out.writeShort(rows);
		out.writeByte(tw);
		out.writeByte(th);
		out.writeShort(0);
		for (int k = 0; k < 3 * cols * rows; k++) {
			int layer = k / (cols * rows);
			// Layers follow one another, and k % (cols*rows) / cols is the row. In the collision
			// layer rows 0 to 11 are blocked (1) and later rows are open.
			out.writeByte(layer == 0 ? 0 : layer == 1 ? -1 : k % (cols * rows) / cols < 12 ? 1 : 0);
		}
		out.write(all, rest, all.length - rest);
		new java.io.File("target/test-classes/bin").mkdirs();
		java.nio.file.Files.write(new java.io.File("target/test-classes/bin/" + name).toPath(), bytes.toByteArray());
	}

	public static class OtherTiles implements Runnable {
		public void run() {
			Steps.until("title", new Steps.Cond() { public boolean ok() { return Game.state == 2; } });
			TileMap map = new TileMap();
			map.loadMap(0, "map.bin");
			map.loadMap(0, "tiles32x16.bin");
			// seven columns of 32 are drawn for the 176 pixels of the screen: the back buffer must hold them
			assertEquals(224, ((javax.microedition.lcdui.Image) Steps.get(TileMap.class, "buffer")).getWidth());
			// With 16-pixel tile rows, 190 / 16 = 11 and 200 / 16 = 12.
			assertTrue(map.isBlocked(100, 190)); // row 11
			assertFalse(map.isBlocked(100, 200)); // row 12
			// a map one screen wide in the scaled (parallax) mode
			Game.flags = 2;
			TileMap.updateScaling();
			// The finally restores unscaled mode even when an assertion fails.
			try {
				map.loadMap(0, "onescreen.bin");
				assertEquals(176, map.getMapWidth());
				map.updateView(0, 0, true);
			} finally {
				Game.flags = 0;
				TileMap.updateScaling();
			}
		}
	}

	public static class LoadAll implements Runnable {
		public void run() {
			Steps.playTrial();
			// every stage cleared once (as the stage-clear record writes it), so every entry is open
			Game.difficultyFlags = new boolean[] { true, false, false };
			for (int id = 1; id <= 40; id++) {
				SaveManager.save(SaveManager.battleStoreName, id);
			}
			DialogState.bonusUnlocked = true;
			for (int g = 0; g < UiConstants.levelNames.length; g++) {
				for (int j = 0; j < UiConstants.levelNames[g].length; j++) {
					final String name = UiConstants.levelNames[g][j];
					if (name.startsWith("ST") || name.startsWith("QQ")) {
						continue; // portal entries, not stages
					}
					// There are five entries per group, so group 2, entry 3 is stage index 13.
					final int index = g * 5 + j;
					DialogState.selectedStage = (byte) g;
					DialogState.selectedItem = (byte) j;
					Game.setState((byte) 20);
					Steps.until(name, new Steps.Cond() { public boolean ok() { return Game.state == 4 && Game.stageIndex == index; } });
					assertSame(name, Game.player, Game.actors[0]);
					// Attribute 8 is the hero's x, and every stage starts him at 24.
					assertEquals(name, 24, Game.player.attributes[8]);
					assertTrue(name + " map", Game.tileMap.getMapWidth() > 176);
					assertTrue(name + " enemies", Game.enemyCount > 0);
					for (int k = 0; k < Game.actorCount; k++) {
						Actor a = Game.actors[Game.actorOrder[k]];
						if (a.attributes[0] < 6) {
							assertNotNull(name + " sprite of kind " + a.attributes[0], a.getSprite());
						}
					}
				}
			}
		}
	}

	public static class Walk implements Runnable {
		public void run() {
			Steps.playTrial();
			final PlayerHero p = Game.player;
			int x0 = p.attributes[8];
			int y = p.attributes[9];
			// a wall in the map's collision layer two tiles right of the hero
			int col = x0 / 16 + 2;
			Game.tileMap.setTileByCell((byte) 2, col, y / 16, (byte) 1);
			// Key -4 moves the hero right for 0.9 s.
			Steps.hold(-4, 900);
			assertTrue("walked right", p.attributes[8] > x0 + 10);
			assertTrue("stopped at the wall: " + p.attributes[8], p.attributes[8] < col * 16);
			assertEquals(y, p.attributes[9]);
			// The wall is cleared so the walk below can go on.
			Game.tileMap.setTileByCell((byte) 2, col, y / 16, (byte) 0);
			// on to the right (past the shop keeper's offer and the "press 5" prompt) until the camera has to scroll
			Steps.until("hero far right", new Steps.Cond() { public boolean ok() {
				if (Game.state == 3) {
					Steps.press(-7);
				}
				if (CodeScreen.promptShown) {
					Steps.press(Canvas.KEY_NUM5);
				}
				Steps.hold(-4, 200);
				return p.attributes[8] > 200;
			} });
			Steps.sleep(200);
			assertTrue(Game.cameraX > 0);
			// The camera keeps the hero 88 pixels in, half the 176-pixel screen, within 8.
			assertEquals(p.attributes[8] - 88, Game.cameraX, 8);
		}
	}
}
