/**
 * Triggers of the session: an actor with a trigger id (attributes[5] >= 0)
 * fires when the hero steps into its box (attributes[10..13], world x0, y0,
 * x1, y1); values[id]
 * counts how often trigger id fired. values[] is saved in the SEN store
 * (values[52] also in the PUB store).
 */
public final class SessionData {
	public static short[] values = new short[100];

	// trigger contact of an actor (Actor.resolveHit): sets actor.collided when the hero touches it
	public static void checkTrigger(Actor actor) {
		PlayerHero hero = Game.player;
		// The test point is the hero's position, attributes[8] and [9], against the actor's hit
		// box.
		if (hero == null || !MathUtil.containsPoint(hero.attributes[8], hero.attributes[9], actor.getHitBox())) {
			return;
		}
		actor.collided = true;
		// Counts once per call while the hero stays inside the box, not once per entry;
		// attributes[5] must be 0..99.
		values[actor.attributes[5]]++;
		if (actor instanceof CodeScreen) {
			((CodeScreen) actor).activate(actor);
		} else if (actor instanceof LevelNode) {
			((LevelNode) actor).markActivated();
		}
	}
}
