/**
 * Actor that becomes Game.activeNode when the player's point (attributes 8 and 9) lies in its hit
 * box, or after markActivated. It then resets the previous node (segment -1, flag 8192 set, flags
 * 8 and 16 cleared) and picks activeTarget by its attributes[1]. Its other hooks do nothing.
 */
public final class LevelNode extends Actor {
	private boolean activated;

	public final void update() {
	}

	public final void refresh() {
	}

	public final boolean isFinished() {
		return false;
	}

	public final byte[][] buildFrames() {
		return new byte[][]{Actor.KIND_IDS, new byte[0]};
	}

	public final void markActivated() {
		activated = true;
	}

	public final boolean updateByState() {
		if (Game.activeNode != this) {
			Actor player = Game.player;
			short[] box = getHitBox();

			if (activated
					|| MathUtil.containsPoint(player.attributes[8],
							player.attributes[9], box)) {
				if (Game.activeNode != null && Game.activeNode != this) {
					Game.activeNode.segment = -1;
					Game.activeNode.setFlag(8192);
					Game.activeNode.clearFlag(8);
					Game.activeNode.clearFlag(16);
				}
				Game.activeTarget = Game.findTarget(attributes[1]);
				Game.activeNode = this;
				return true;
			}
		}

		return false;
	}
}
