/*
 * Runs a collectible that hops along a parabolic path, lands, and adds money to the hero when
 * collected. The state lives in attributes[3]. Entering state 1 (refresh) rolls a random velocity
 * and horizontal step. Each updateByState tick moves the sprite until it lands back at its
 * starting height in state 0. After 400 ticks it enters state 2, where it blinks and then changes
 * its flags. Collection (applyToHero) moves it to state 3, in which drawSprite draws nothing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 跳跃可收集道具。
 */
public final class JumpSprite extends Missile {

   private int velocity;
   private int acceleration;
   private int targetY;
   private int speedScale = 2;

   public final void update() {
      // A fresh stats array is created each time, and the reward amount is copied from
      // attributes[15] into stats[14], which applyToHero later multiplies.
      this.stats = new short[15];
      this.stats[14] = this.attributes[15];
      this.setFrame((short) 0);
      this.attributes[3] = 0;
   }

   public final void refresh() {
      if (this.attributes[3] == 1) {
         this.ticks = 0;
         int roll = MathUtil.random(9);
         // The velocity starts at the roll minus 18, so a roll of 5 gives -13. The acceleration of
         // 2 then bends the path back toward the starting height.
         this.velocity = roll - 18;
         this.acceleration = 2;
         int speed = MathUtil.random(5);
         // The roll also picks the direction. A roll of 5 keeps speed positive, so attributes[8]
         // decreases each tick. A roll of 4 or less makes it negative, so attributes[8] increases.
         this.speedScale = roll > 4 ? speed : -speed;

         if (this.velocity != 0) {
            // 记录落地高度
            this.targetY = this.attributes[9];
         }
      }

      // In every state except the collected state 3, refresh resets the sprite to frame 0.
      if (3 != this.attributes[3]) {
         this.setFrame((short) 0);
      }
   }

   public final void applyToHero(PlayerHero hero) {
      // The payout is stats[14] scaled by one more than the reward multiplier. For example, 10
      // with a multiplier of 1 adds 20.
      hero.addMoney(this.stats[14] * (Game.rewardMultiplier + 1));
      Game.comboTimer = 0;
      this.clearFlag(16);
      // State 3 falls through to the empty case in drawSprite, so the collected item stops being
      // drawn.
      this.setState((short) 3);
   }

   public final void drawSprite(Graphics graphics, int x, int y) {
      switch (this.attributes[3]) {
         case 0 :
            super.drawSprite(graphics, x, y);
            return;
         case 1 :
            super.drawSprite(graphics, x, y);
            return;
         case 2 :
            // In the blinking state the sprite is drawn only when blinkTicks is a multiple of 3,
            // which is one frame in three.
            if (this.blinkTicks % 3 != 0) {
               return;
            }
            super.drawSprite(graphics, x, y);
            return;
         case 3 :
         default :
      }
   }

   public final boolean updateByState() {
      // 超时400帧进入状态2
      if (this.ticks >= 400 && this.attributes[3] != 2) {
         this.setState((short) 2);
      }
      this.ticks++;

      switch (this.attributes[3]) {
         case 1 :
            // A step that would make attributes[9] negative is skipped entirely, and velocity is
            // left unchanged as well.
            if (this.attributes[9] + this.velocity >= 0) {
               this.attributes[8] -= this.speedScale;
               this.attributes[9] += this.velocity;
               this.velocity += this.acceleration;
            }
            // The sprite lands once attributes[9] is back at or past targetY. With targetY 50 and
            // velocity -13, the value goes 37, 26, 17 and so on. It reaches exactly 50 on the 14th
            // tick, is clamped there, and returns to state 0.
            if (this.attributes[9] >= this.targetY) {
               this.attributes[9] = (short) this.targetY;
               this.setState((short) 0);
            }
            break;
         case 2 :
            // blinkTicks advances only while in state 2. The flag change waits until it has passed
            // 10 and isAtRest() holds.
            if (this.blinkTicks++ > 10 && this.isAtRest()) {
               this.clearFlag(16);
               this.clearFlag(8);
               this.setFlag(8192);
            }
            break;
      }
      // Collection is attempted on every tick in every state. The method always returns false.
      this.collect(Game.player);
      return false;
   }
}
