/*
 * Runs a step-by-step key-code entry challenge as an actor. update() reads the whole setup from
 * the actor's attributes into steps and effect frames. activate() then loads the first step's
 * code, and handleKey() matches each key against that code and moves through the steps. render()
 * shows either a flashing, scrolling hint line or the current step's effect frame, then a done
 * message or animation before reset() tears the state down. update() must run before activate() or
 * render(), since both read steps and frames.
 */
import javax.microedition.lcdui.Graphics;

public final class CodeScreen extends Actor {
  /**
   * Static, so shared by all instances; reset() clears it, and until then only the first
   * activation loads codes.
   */
  public static boolean promptShown;
  private boolean complete = false;
  public boolean hintMode;
  /**
   * Counts the steps that got their own effect frame; this is also the index where update() places
   * the final done frame.
   */
  private byte stepFrameCount;
  private boolean failOnMismatch;
  private Effect[] frames;
  private short[] steps;
  /**
   * String index of the message shown in hint mode after the last step.
   */
  private short doneIndex;
  /**
   * Index of the step being entered; reaching stepCount ends the challenge.
   */
  private int currentStep = 0;
  private short stepCount;
  private static int flashColor = 0xffff00;
  /**
   * Static, so every instance shares one flash phase.
   */
  private static int flashTimer = 0;
  private static boolean textOverflow = false;
  /**
   * Horizontal scroll of an over-long hint, drawn within -176 to 176.
   */
  private static int scrollOffset = 0;
  public static CodeScreen instance = new CodeScreen();
  /**
   * Key codes of the current step, one per character of its code string.
   */
  private int[] codes;
  /**
   * Position within codes of the next expected key.
   */
  private int matchIndex;
  /**
   * In non-hint mode this counts key presses; in hint mode it counts render calls after
   * completion.
   */
  private int idleTicks;

  public final boolean isFinished() {
    return false;
  }

  public final void update() {
    // Attribute layout: 15 is the hint flag, 16 the fail flag, 17 the step count and 18 the done
    // string index, followed by three entries per step starting at 19.
    this.failOnMismatch = this.attributes[16] == 1;
    this.hintMode = this.attributes[15] == 1;
    this.stepCount = this.attributes[17];
    // One slot for each step frame plus one for the done animation.
    this.frames = new Effect[this.stepCount + 1];
    this.doneIndex = this.attributes[18];
    this.steps = new short[this.stepCount * 3];

    // Step i takes attributes 19+3i (hint string index), 20+3i (code string index) and 21+3i
    // (frame id), so step 1 reads 22, 23 and 24.
    for (int i = 0; i < this.stepCount; ++i) {
      this.steps[i * 3 + 0] = this.attributes[19 + i * 3];
      this.steps[i * 3 + 1] = this.attributes[20 + i * 3];
      this.steps[i * 3 + 2] = this.attributes[21 + i * 3];
      if (this.steps[i * 3 + 2] > 0) {
        this.addFrame(Game.effectSprite, this.steps[i * 3 + 2], 0, 0, 0, 0, false, (byte) -1, 100);
        ++this.stepFrameCount;
      }
    }

    // Added after all step frames, so it lands at index stepFrameCount, which render() uses once
    // the challenge is complete.
    this.addFrame(Game.effectSprite, (short) 75, 88, 104, 0, 0, false, (byte) 1, 100);
  }

  /**
   * Returns false only for a wrong key when failOnMismatch is set; every other key, including any
   * key after completion, returns true.
   */
  final boolean handleKey(int key) {
    if (this.complete) {
      return true;
    } else {
      // map navigation keys to the matching numeric keypad codes
      switch (key) {
        // For example, key 3 becomes 52, the character code of '4', so it matches a '4' in the
        // code string loaded by loadCodes().
        case 1:
          key = 50;
          break;
        case 2:
          key = 56;
          break;
        case 3:
          key = 52;
          break;
        case 4:
          key = 54;
          break;
        case 5:
          key = 53;
          break;
        default:
          break;
      }

      // In non-hint mode every sixth key press drops progress in the current code before that key
      // is checked.
      if (!this.hintMode) {
        ++this.idleTicks;
        if (this.idleTicks >= 6) {
          this.idleTicks = 0;
          this.matchIndex = 0;
        }
      }

      // A wrong key leaves matchIndex where it is, so the same position can be tried again.
      if (key == this.codes[this.matchIndex]) {
        ++this.matchIndex;
        // With the code "25", keys 1 and then 5 become 50 and 53, matchIndex goes to 1 and then 2,
        // which equals the length, and the next step's code is loaded.
        if (this.matchIndex == this.codes.length) {
          this.matchIndex = 0;
          ++this.currentStep;
          if (this.currentStep >= this.stepCount) {
            this.complete = true;
          } else {
            // Codes load only while steps remain; the last step sets complete instead, so steps is
            // never read past stepCount.
            this.loadCodes();
          }
        }
      } else if (this.failOnMismatch) {
        return false;
      }

      return true;
    }
  }

  /**
   * Clearing promptShown makes the next activate() reload codes; the frame array is dropped, and
   * render() returns right after calling this.
   */
  private void reset() {
    promptShown = false;
    this.setFlag(8192);
    this.clearFlag(8);
    if (this.frames != null) {
      for (int i = this.frames.length; --i > 0; this.frames[i] = null) {
      }
    }

    this.frames = null;
  }

  public final void render(Graphics g) {
    int y;
    if (this.hintMode) {
      y = Game.screenId == 17 ? 78 : 160;
      // The post-increment lets the timer reach 6 before it resets, so the colour toggles between
      // 0xffff00 and -1 on every seventh call.
      if (flashTimer++ > 5) {
        flashTimer = 0;
        flashColor = flashColor == 0xffff00 ? -1 : 0xffff00;
      }

      MathUtil.fillAlphaRect(g, 0, y, 176, UiConstants.lineHeight + 10, -1409286144);
      StringBuffer sb = new StringBuffer();
      if (this.complete) {
        // After completion idleTicks counts renders; in hint mode handleKey never touches it, so
        // starting from zero the done message shows for ten frames and the eleventh render calls
        // reset().
        if (++this.idleTicks > 10) {
          this.reset();
          return;
        }

        sb.append(Game.strings[this.doneIndex]);
        TextRenderer.drawText(g, sb.toString(), 88, y + 5, 17, flashColor);
      } else {
        sb.append(Game.strings[this.steps[this.currentStep * 3 + 0]]);
        String text = sb.toString();
        textOverflow = false;
        // Text wider than 171 pixels scrolls. For example, 30 characters at width 6 is 180, so the
        // offset grows by one each frame and the text is drawn at 88 minus that offset.
        if (text.length() * UiConstants.wideCharWidth > 171) {
          textOverflow = true;
        }

        if (textOverflow) {
          ++scrollOffset;
        }

        // Past 176 the offset jumps to -176, which puts the draw position at 264, right of the
        // 176-pixel band, from where the text scrolls back in.
        if (scrollOffset > 176) {
          scrollOffset = -176;
        }

        TextRenderer.drawText(g, sb.toString(), textOverflow ? 88 - scrollOffset : 88, y + 5, 17, flashColor);
      }
    } else if (this.complete) {
      if (this.frames[this.stepFrameCount] == null) {
        this.reset();
        return;
      }

      this.frames[this.stepFrameCount].drawAndStep(g, 88, 104, 100);
      if (this.frames[this.stepFrameCount].isFinished()) {
        this.reset();
        return;
      }
    } else if (this.frames[this.currentStep] != null) {
      this.frames[this.currentStep].drawAndStep(g, 88, 62, 100);
    }

  }

  /**
   * Stores the actor passed in as the shared instance.
   */
  public final void activate(Actor actor) {
    instance = (CodeScreen) actor;
    if (!promptShown) {
      promptShown = true;
      this.loadCodes();
    }

  }

  /**
   * Reads the current step's code string and keeps each character's value as a key code, so digits
   * become their character codes, for example '8' becomes 56.
   */
  private void loadCodes() {
    int len = Game.strings[this.steps[this.currentStep * 3 + 1]].length();
    int[] arr = new int[len];

    for (int i = 0; i < len; ++i) {
      arr[i] = Game.strings[this.steps[this.currentStep * 3 + 1]].charAt(i);
      // 'a' and 'b' stand for key codes 6 and 7
      if (arr[i] == 97) {
        arr[i] = 6;
      }

      if (arr[i] == 98) {
        arr[i] = 7;
      }
    }

    this.codes = arr;
  }

  public final byte[][] buildFrames() {
    return null;
  }

  public final void refresh() {
  }

  /**
   * Puts a new Effect in the first free slot and returns its index, or -1 when every slot is
   * taken; only type, frame id, position and mode are passed on, and the other arguments are
   * replaced by fixed values.
   */
  private int addFrame(short type, short frameId, int x, int y, int dx, int dy, boolean loop, byte mode, int scale) {
    for (int i = 0; i < this.frames.length; ++i) {
      if (this.frames[i] == null) {
        this.frames[i] = new Effect(type, frameId, x, y, 0, 0, false, mode, 100);
        return i;
      }
    }

    return -1;
  }
}
