import javax.microedition.lcdui.Graphics;

/**
 * An animated effect drawn from a sprite, either at a fixed position or
 * relative to a given point, for a number of loops.
 */
public final class Effect {
	
	/**
	 * The frames array is created by its field initializer before this body runs, so resetFrames
	 * can write to it here.
	 */
	public Effect(short sprIndex, short startFrame, int offsetX, int offsetY,
			int xdiff, int ydiff, boolean abs, int loopCount, int state) {
		this.sprIndex = sprIndex;
		this.startFrame = startFrame;
		this.resetFrames();
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.xdiff = xdiff;
		this.ydiff = ydiff;
		this.absolute = abs;
		this.loopCount = loopCount;
		this.state = state;
	}
	
	public final boolean drawAndStep(Graphics g, int mX, int mY, int extra) {
		//是否同一主角的技能或buff影响效果的次数
		final int aLoop = loopCount;
        // A loop count of 0 means the effect is already done; -1 is never decremented, so it
        // repeats until replaced.
        if (aLoop == 0) 
        {
            return true;
        } // end if
		boolean finished = false;
		// Only state 100 draws and advances; any other state returns false and leaves the frames
		// unchanged.
		if(state == 100) {
		    //当前主角的光效
			final Sprite tem = Game.sprites[sprIndex];
			//在固定位置显示光效
			if(absolute)
				tem.drawFrame(g, startFrame, frames[0], offsetX
						- Game.cameraX, offsetY - Game.cameraY, false);
			//在主角周围显示光效
			else if(tem != null)
				tem.drawFrame(g, startFrame, frames[0], mX + xdiff,
						mY + ydiff, false);
			
            final Sprite sprite = Game.sprites[sprIndex];
            sprite.nextFrame(startFrame, frames);
            frame = frames[0];
			if(isFinished()) {
				if(loopCount != -1)
					loopCount--;
				if(loopCount == 0) 
				    finished = true;
			} // end if
		} // end if
		return finished;
	} // drawAndStep

	private void resetFrames()
	{
		frames[1] = 0;
		frames[0] = 0;
		frame = 0;
	} // resetFrames

	/**
	 * Both frame counters at zero after nextFrame mark the end of one pass of the animation.
	 */
	public final boolean isFinished() {
		if(frames[0] == 0 && frames[1] == 0)
			return true;
		return false;
	} // isFinished

	/**
	 * Leaves xdiff, ydiff and state as they were.
	 */
	public final void reset(short sprIndex, short startFrame, int offsetX, int offsetY, boolean absolute, int loopCount)
	{
		this.sprIndex = sprIndex;
		this.startFrame = startFrame;
		this.resetFrames();
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.absolute = absolute;
		this.loopCount = loopCount;
	} // reset

	private short sprIndex = 0;// 当前效果使用的精灵索引

	private short startFrame = 0;// 精灵中动作的索引

	private short[] frames = new short[2];// 动画的帧状态

	public short frame = 0;// 正在显示的帧（播完或未播时为0）

	private int state = 0;

	private int offsetX = -100;// 绘图时的x坐标

	private int offsetY = -100;// 绘图时的y坐标

	private int xdiff = 0;// 相对位置的x坐标

	private int ydiff = 0;// 相对位置的y坐标

	private boolean absolute;

	private int loopCount;// 当前效果播放的次数，若为1则播放一次，若为-1，则持续播放。
}
