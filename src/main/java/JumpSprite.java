import javax.microedition.lcdui.Graphics;

/**
 * 跳跃可收集道具。
 */
public final class JumpSprite extends Missile {

   private int velocity;
   private int acceleration;
   private int targetY;
   private int speedScale = 2;

   public final void init() {
      this.attrs = new short[15];
      this.attrs[14] = this.props[15];
      this.setAnimation((short) 0);
      this.props[3] = 0;
   }

   public final void updateState() {
      if (this.props[3] == 1) {
         this.ticks = 0;
         int roll = MathUtil.random(9);
         this.velocity = roll - 18;
         this.acceleration = 2;
         int speed = MathUtil.random(5);
         this.speedScale = roll > 4 ? speed : -speed;

         if (this.velocity != 0) {
            // 记录落地高度
            this.targetY = this.props[9];
         }
      }

      if (3 != this.props[3]) {
         this.advanceAnimation((short) 0);
      }
   }

   public final void applyToHero(PlayerHero hero) {
      hero.onKeyEvent(this.attrs[14] * (Game.rewardMultiplier + 1));
      Game.comboTimer = 0;
      this.clearFlag(16);
      this.setState((short) 3);
   }

   public final void paintFrame(Graphics graphics, int x, int y) {
      switch (this.props[3]) {
         case 0 :
            super.paintFrame(graphics, x, y);
            return;
         case 1 :
            super.paintFrame(graphics, x, y);
            return;
         case 2 :
            if (this.blinkTicks % 3 != 0) {
               return;
            }
            super.paintFrame(graphics, x, y);
            return;
         case 3 :
         default :
      }
   }

   public final boolean tickAnimation() {
      // 超时400帧进入状态2
      if (this.ticks >= 400 && this.props[3] != 2) {
         this.setState((short) 2);
      }
      this.ticks++;

      switch (this.props[3]) {
         case 1 :
            if (this.props[9] + this.velocity >= 0) {
               this.props[8] -= this.speedScale;
               this.props[9] += this.velocity;
               this.velocity += this.acceleration;
            }
            if (this.props[9] >= this.targetY) {
               this.props[9] = (short) this.targetY;
               this.setState((short) 0);
            }
            break;
         case 2 :
            if (this.blinkTicks++ > 10 && this.isAnimationDone()) {
               this.clearFlag(16);
               this.clearFlag(8);
               this.setFlag(8192);
            }
            break;
      }
      return false;
   }
}
