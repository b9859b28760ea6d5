import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Play a stage, first half (job 3): stages load with hero and spawns, walking, map collision, camera. */
public class StageTest {
	@Test
	public void everyStageLoadsWithHeroAndSpawns() throws Exception {
		Steps.deleteStore();
		Phone.run("StageTest$LoadAll");
	}

	@Test
	public void heroWalksStopsAtBlockedTileAndCameraFollows() throws Exception {
		Steps.deleteStore();
		Phone.run("StageTest$Walk");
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
						continue; // portal entries (job 17), not stages
					}
					final int index = g * 5 + j;
					DialogState.selectedStage = (byte) g;
					DialogState.selectedItem = (byte) j;
					Game.setState((byte) 20);
					Steps.until(name, new Steps.Cond() { public boolean ok() { return Game.state == 4 && Game.stageIndex == index; } });
					assertSame(name, Game.player, Game.actors[0]);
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
			Steps.hold(-4, 900);
			assertTrue("walked right", p.attributes[8] > x0 + 10);
			assertTrue("stopped at the wall: " + p.attributes[8], p.attributes[8] < col * 16);
			assertEquals(y, p.attributes[9]);
			Game.tileMap.setTileByCell((byte) 2, col, y / 16, (byte) 0);
			// on to the right (past the shop keeper's offer and the "press 5" prompt) until the camera has to scroll
			Steps.until("hero far right", new Steps.Cond() { public boolean ok() {
				if (Game.state == 3) {
					Steps.press(-7);
				}
				if (CodeScreen.initialized) {
					Steps.press(Canvas.KEY_NUM5);
				}
				Steps.hold(-4, 200);
				return p.attributes[8] > 200;
			} });
			Steps.sleep(200);
			assertTrue(Game.cameraX > 0);
			assertEquals(p.attributes[8] - 88, Game.cameraX, 8);
		}
	}
}
