/**
 * Extra strength of the stage's enemies: Enemy.init adds bonus to their level
 * (attributes[44]) and to their drop chances (attributes[46], [48]).
 */
public final class LevelScaling {
	/**
	 * Added to enemy level and drop chances, so 0 leaves enemies unchanged.
	 */
	public static short bonus;
}
