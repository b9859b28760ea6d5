/*
 * Abstract full-screen canvas that supplies a frame loop, a soft-key footer, a network progress
 * bar and a modal message box; subclasses draw the content area and handle keys. The run thread
 * repaints every 100 ms. Each paint first acts on the key last recorded by keyPressed or
 * pointerPressed, then draws the background bands, the subclass content, the footer with its
 * progress bar or soft labels, and any message overlay. layoutScreen must run first, because it
 * sets the static screen metrics and builds the gradient tables that painting reads. While a
 * message is showing, soft keys drive the message's choices instead of handleKey.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

// #MIDPStudioBlockType Canvas
public abstract class BaseScreen extends Canvas implements Runnable, CommandListener {
	/**
	 * Static, so every screen shares it; layoutScreen creates it when null, and destroy empties it
	 * and sets it to null.
	 */
	public static Vector downloads;
	public boolean ready = false;
	private boolean showingMessage = false;// 是否在显示提示信息
	/**
	 * When set, confirming the message box with the left soft key closes the box, clears the
	 * controller's last info and sends request 102, instead of going back or exiting.
	 */
	protected boolean retryLast = false;// 是否执行上次的操作
	/**
	 * Read only when retryLast is false: confirming the message then calls onBack and shows the
	 * context's game screen, rather than ending the MIDlet.
	 */
	public boolean returnOnConfirm;
	private String messageLines[];// 提示信息字符串
	protected boolean running = true;
	protected GameContext context;
	public NetController net;
	protected int screenState;
	/**
	 * The screen metrics are static, so the last screen to call layoutScreen sets them for all
	 * screens.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Holds the raw key or a synthetic code from -501 to -507; -9999 means no key is pending, and
	 * handleInput resets it to that after each use.
	 */
	protected int keyCode;
	protected int gameAction;
	/**
	 * Set by pointerPressed and consumed by the next paint, which maps footer taps to soft-key
	 * codes.
	 */
	private boolean pointerPending;
	private int pointerX;
	private int pointerY;
	protected int headerHeight;
	protected int footerHeight;
	public static int lineHeight;
	private static String cancelLabel = "取消";
	/**
	 * Captions indexed by leftLabel and rightLabel, where -1 hides a caption; handleInput treats
	 * left indices 0 and 6 and right index 1 as message-box actions.
	 */
	public static String softLabels[] = { "是", "否", "登录", "验证", "返回", "菜单", "确定", "加入专区", "更换QQ", "返回", "", "" };
	protected byte leftLabel = -1;
	protected byte rightLabel = -1;
	public byte prevLeftLabel;
	public byte prevRightLabel;
	private int titleGradient[];// 栏条横线的渐变色
	private int edgeGradient[];// 栏条两端短线的渐变色
	private int progressGradient[];
	private int messageGradient[];
	protected int highlightGradient[];
	private int backgroundGradient[];
	public TextBox textBox;
	public Command primaryCommand;
	public Command secondaryCommand;
	public Thread thread;
	protected boolean exiting; // 是否正在退出
	
	public BaseScreen(GameContext context) {
		this.setFullScreenMode(true);
		this.running = true;
		this.ready = false;
		this.retryLast = false;
		this.showingMessage = false;
		this.exiting = false;
		this.context = context;
		// Stored in the shared context so that paint knows whether to test tap positions.
		this.context.hasPointer = this.hasPointerEvents();
		this.net = new NetController(context);
	}

	/**
	 * Must run before the first paint and before showMessage, because both read the gradient
	 * tables and screen metrics computed here.
	 */
	public final void layoutScreen(boolean showMessage) {
		screenWidth = this.context.width;
		screenHeight = this.context.height;
		if (downloads == null) {
			downloads = new Vector();
		}
		font.stringWidth("国");
		font.charWidth('*');
		lineHeight = font.getHeight() + 2;
		
        this.headerHeight = lineHeight;
        this.footerHeight = lineHeight + 10;
        int rowHeight = font.getHeight() + 4;
        // edgeGradient gets screenWidth/4 entries, and drawGradientBar draws two pixels per entry
        // from each end; for width 240, its 60 entries cover 120 pixels per side, so the two sides
        // meet in the middle.
        int steps = screenWidth / 4;
        this.titleGradient = makeGradient(12, 3164256, 1650754);
        this.edgeGradient = makeGradient(steps, 2311520, 7709902);
        // One colour per 4-pixel band of the content area, matching the band height that paint
        // uses; for height 320 with header 16 and footer 26, (320-42)/4+1 gives 70 bands.
        steps = (screenHeight - this.footerHeight - this.headerHeight) / 4 + 1;
        this.backgroundGradient = makeGradient(steps, 733778, 1395578);
        this.progressGradient = makeGradient(rowHeight > 18 ? 16 : rowHeight - 2, 2915263, 1264507);
        this.highlightGradient = makeGradient(rowHeight, 3318527, 1133951);
        makeGradient(rowHeight, 42492, 92087);
        this.messageGradient = makeGradient(rowHeight, 938626, 866139);
	}

	public abstract void updateState();

	public final void setListener(ActionListener listener) {
		this.net.callback = listener;
	}

	protected void paint(Graphics g) {
		// The pending key is handled before drawing, so the frame reflects it. After destroy
		// clears running, paint stops here and never reaches the released gradient tables.
		this.handleInput();
		if(!this.running) {
			return;
		}
		if(this.context.hasPointer && this.pointerPending) {
			int button = 0;
			// Tap targets are 25-pixel-wide strips at the left and right ends of the footer; they
			// map to the same codes as the left and right soft keys, and clearPointer then makes
			// one tap count once.
			if(this.pointerX >= 0 && this.pointerX <= 0 + 25
					&& this.pointerY >= screenHeight - this.footerHeight
					&& this.pointerY <= screenHeight - this.footerHeight + this.footerHeight)
				button = 1;
			else if(this.pointerX >= screenWidth - 25 
					&& this.pointerX <= screenWidth - 25 + 25
					&& this.pointerY >= screenHeight - this.footerHeight
					&& this.pointerY <= screenHeight - this.footerHeight + this.footerHeight)
				button = 2;
			switch(button) {
				case 1 : // 确定键事件
					this.keyCode = -506;
					this.handleInput();
					break;
				case 2 : // 取消键事件
					this.keyCode = -507;
					this.handleInput();
					break;
			}
			this.clearPointer();
		}

		g.setColor(1397123);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		// Network progress advances once per frame, before its status is read for the footer.
		this.net.update();
        byte bandHeight = 4;
        int bandCount = this.backgroundGradient.length;
        int bandTop = this.headerHeight;
        int contentBottom = screenHeight - this.footerHeight;
        int band;
        // The loop stops at the content bottom or when the colours run out; any remaining strip is
        // filled with the last colour.
        for(band = 0; bandTop < contentBottom && band < bandCount; ++band) {
        	g.setColor(this.backgroundGradient[band]);
            g.fillRect(0, bandTop, screenWidth, bandHeight);
            bandTop += bandHeight;
        }
        if(bandTop < contentBottom) {
            g.setColor(this.backgroundGradient[bandCount - 1]);
            g.fillRect(0, bandTop, screenWidth, contentBottom - bandTop);
        }
        this.drawContent(g);
		this.drawGradientBar(g, screenHeight - this.footerHeight, screenWidth, this.footerHeight);
		// Status 1 shows a progress bar, and a cancel caption replaces the right soft label.
		if(this.net.status == 1) {
			// The bar is screenWidth-84 wide, capped at 112, and centred; for example, width 176
			// gives a 92-pixel bar at x 42, and progress 50 fills 46 pixels.
			int barWidth = screenWidth-84>112?112:screenWidth-84;
			int barX = (screenWidth - barWidth) >> 1;
			int barY = screenHeight - this.footerHeight + 2;
			int fillWidth = this.net.progress * barWidth / 100;
			int barHeight = lineHeight;
			// 连接的进度内部填充颜色
			g.setColor(268068);
			g.fillRect(barX, barY, barWidth, barHeight);
			
			drawGradientRows(g, barX + 1, barY, fillWidth, barHeight, this.progressGradient);
			g.setColor(1782338);
			g.drawRect(barX, barY, barWidth, barHeight);
			g.setColor(8829414);
			if(this.net.progress != 100)
				g.drawString(new StringBuffer("连接中...").append(this.net.progress).append("%").toString(),
						screenWidth >> 1, screenHeight - this.footerHeight + 2,
						Graphics.HCENTER | Graphics.TOP);
			drawOutlinedText(g, cancelLabel, screenWidth - 5, screenHeight - this.footerHeight + 4, 6177536, 16770602,
					Graphics.RIGHT | Graphics.TOP);
		} else {
			// draw soft keys
			if(this.rightLabel != -1) {
				drawOutlinedText(g, softLabels[this.rightLabel], screenWidth - 5,
						screenHeight - this.footerHeight + 4, 6177536, 16770602,
						Graphics.RIGHT | Graphics.TOP);
			} // end if
		} // end if
		{
			if(this.leftLabel != -1) {
				drawOutlinedText(g, softLabels[this.leftLabel], 5, screenHeight - this.footerHeight
						+ 4, 6177536, 16770602, Graphics.LEFT | Graphics.TOP);
			}
		} // end if
		// Drawn last, so the message box covers both the content and the footer.
		if(this.showingMessage)// 如果正在显示提示信息，就显示提示对话框
		{
			this.drawMessageBox(g);
		}
	}

	public abstract void drawContent(Graphics g);

	/**
	 * Draws a bar starting at top: a dark line, short gradient segments at both
	 * ends, one line per title gradient entry, then a solid fill for the rest of
	 * the height.
	 * */
	public final void drawGradientBar(final Graphics g, final int top,
			final int w, final int h) {
		// count tracks the row below top: one dark line, one row of edge segments, then
		// titleGradient entries from index 1 onward (entry 0 is skipped), so a 12-entry table uses
		// 13 rows before the solid fill.
		int count = 0;
		g.setColor(202277);
		g.drawLine(0, top, w, top);
		count++;
		for(int i = 0; i < edgeGradient.length; i++) {
			g.setColor(edgeGradient[i]);
			g.drawLine(i << 1, top + count, (i << 1) + 1, top + count);
			g.drawLine(w - (i << 1) - 1, top + count, w - (i << 1) - 2, top + count);
		} // end for
		count++;
		for(int i = 1; i < titleGradient.length; i++) {
			g.setColor(titleGradient[i]);
			g.drawLine(0, top + count, w, top + count);
			count++;
		} // end for
		// With a footer of 26 pixels, the solid fill covers the remaining 13 rows; a height of 13
		// or less gets no fill.
		if(h > count) {
		    //标题栏长方形的颜色
			g.setColor(70433);
			g.fillRect(0, top + count, w, h - count);
		} // end if
	} // drawGradientBar

	/**
	 * Draws a gradient inside a region using a fixed height for each gradient band.
	 * */
	public static void drawGradientRows(final Graphics g, final int x, final int top, final int w, final int h,
			final int[] colours) {
		int index = 0;
		int rc = 0;
		int cslen = colours.length;
		// At most h rows get their own colour; if the table is shorter than h, the remaining rows
		// repeat the last colour. Each line spans x to x+w inclusive.
		if ((cslen) > h) {
			cslen = h;
		} // end if
		for (; index < cslen; index++) {
			g.setColor(colours[index]);
			g.drawLine(x, top + index, x + w, top + index);
		} // end for
		if (h > index) {
			for (; index < h; index++) {
				rc = colours[cslen - 1];
				g.setColor(rc);
				g.drawLine(x, top + index, x + w, top + index);
			} // end for
		} // end if
	} // drawGradientRows

	public void run() {
		// Repaints about every 100 ms until running turns false. Input and network progress
		// advance only through these repaints, and an exception costs just one frame.
		for (; this.running;) {
			try {
				Thread.sleep(100);
				this.repaint();
			} // end try
			catch (Exception e) {
				e.printStackTrace();
			} // end catch
		} // end while
	} // run

	/**
	 * The previous labels are kept so that closing a message box can restore them.
	 */
	protected final void setSoftLabels(byte softLeft, byte softRight) {
		prevLeftLabel = leftLabel;
		prevRightLabel = rightLabel;
		leftLabel = softLeft;
		rightLabel = softRight;
	}

	public abstract void showForm(final int form);

	/**
	 * Draws the label twice in a dark colour, offset one pixel up-left and one pixel down-right,
	 * then once in a light colour on top.
	 */
	private static void drawOutlinedText(Graphics g, String label, int x, int y,
			int in, int out, int anchor) {
		g.setColor(6177536);
		g.drawString(label, x - 1, y - 1, anchor);
		g.drawString(label, x + 1, y + 1, anchor);
		g.setColor(16770602);
		g.drawString(label, x, y, anchor);
	} // drawOutlinedText

	/**
	 * Interpolates each 8-bit channel separately, with steps scaled by 100. numSteps must be at
	 * least 3, because the step divides by numSteps-2. For 4 steps with red going from 0 to 100,
	 * the step is 5000, which gives reds 0, 50, 100, 100.
	 */
	private static int[] makeGradient(int numSteps, int startColour,
			int endColour) {
		int startr = startColour >> 16;
		int startg = startColour >> 8 & 0xFF;
		int startb = startColour & 0xFF;
		int endr = endColour >> 16;
		int endg = endColour >> 8 & 0xFF;
		int endb = endColour & 0xFF;
		int stepr = ((endr - startr) * 100) / (numSteps - 2);
		int stepg = ((endg - startg) * 100) / (numSteps - 2);
		int stepb = ((endb - startb) * 100) / (numSteps - 2);
		int table[] = new int[numSteps];
		table[0] = startColour;
		table[numSteps - 1] = endColour;
		for (int i = 1; i < numSteps - 1; i++) {
			table[i] = (startr + ((i * stepr) / 100)) << 16
					| (startg + ((i * stepg) / 100)) << 8
					| (startb + ((i * stepb) / 100));
		} // end for
		return table;
	} // makeGradient

	/**
	 * Only records the key; it is acted on during the next paint. Soft keys become -506 (left) and
	 * -507 (right) before any game-action lookup.
	 */
	protected void keyPressed(int code) {
		keyCode = code;
		if(keyCode == context.leftSoftKey) { // softkey0
			keyCode = -506;
			return;
		} else if(keyCode == context.rightSoftKey) { // softkey1
			keyCode = -507;
			return;
		}
		try {
			gameAction = this.getGameAction(keyCode);
		} catch(Exception e) {
			e.printStackTrace();
		} // end try-catch
		// Direction and fire keys become -501 to -505, except the numeric keys 2, 4, 6, 8 and 5
		// (MIDP codes 50, 52, 54, 56 and 53); these keep their raw code, while gameAction still
		// holds the action.
		switch(gameAction) {
			case Canvas.UP:
				if(keyCode != 50) {
					keyCode = -501;
					return;
				}
				break;
			case Canvas.LEFT:
				if(keyCode != 52) {
					keyCode = -503;
					return;

				}
				break;
			case Canvas.RIGHT:
				if(keyCode != 54) {
					keyCode = -504;
					return;

				}
				break;
			case Canvas.DOWN:
				if(keyCode != 56) {
					keyCode = -502;
					return;
				}
				break;
			case Canvas.FIRE:
				if(keyCode != 53) {
					keyCode = -505;
				}
				break;					
		} // end switch
	} // keyPressed

	/**
	 * Records touch events when supported by the device.
	 * 
	 * @param x
	 *            int
	 * @param y
	 *            int
	 */
	protected void pointerPressed(int x, int y) {
		this.pointerPending = true;
		this.pointerX = x;
		this.pointerY = y;
	}

	private void handleInput() {
		// While a message is showing, only the soft-key codes are acted on and all other keys are
		// dropped; otherwise the key goes to handleKey.
		if(keyCode != -9999) {
			if(this.showingMessage) {
				int command = keyCode;
				switch(command) {
					case -507 :
						switch(rightLabel) {
							case 1 :
								this.showingMessage = false;
								this.messageLines = null;
								setSoftLabels(prevLeftLabel, prevRightLabel);
								break;
						}
						break;
					case -506 :
						switch(leftLabel) {
							case 0 :
								// The left confirm with label 0 retries if retryLast is set, goes
								// back if returnOnConfirm is set, and otherwise passes the encoded
								// context params to GameContext.onExit and destroys the MIDlet.
								if(retryLast) {
									retryLast = false;
									this.showingMessage = false;
									this.messageLines = null;
									setSoftLabels(prevLeftLabel, prevRightLabel);
									net.clearLastInfo();
									net.sendRequest(102);
								} else if(this.returnOnConfirm) {
									onBack();
									this.context.display.setCurrent(this.context.gameScreen);
								} else {
									GameContext.onExit(NetworkManager
											.encodeParams(this.context.params));
									this.context.midlet.notifyDestroyed();
								}
								break;
							case 6 :
								this.showingMessage = false;
								this.messageLines = null;
								setSoftLabels(prevLeftLabel, prevRightLabel);
								break;
						}
						break;
				}
			} else {
				this.handleKey();
			}
			this.keyCode = -9999;
			this.gameAction = -9999;
		}
	}

	protected abstract void handleKey();

	private void clearPointer() {
		this.pointerPending = false;
		this.pointerX = -1;
		this.pointerY = -1;
	}

	public abstract void onBack();

	public abstract void onMessage(final String message);

	/**
	 * Switches the soft labels to 0 and 1, saving the old ones, and wraps the text to the screen
	 * width less 20 pixels.
	 */
	public final void showMessage(String s, int i) {
		setSoftLabels((byte) 0, (byte) 1);
		messageLines = TextUtils.wrapToWidth(s, font,
				screenWidth - 20);
		showingMessage = true;
	}

	private void drawMessageBox(Graphics g) {
		// The height gives one (lineHeight+2) row per wrapped line, plus one spare row and 2
		// pixels; for example, lineHeight 16 and 2 lines give 18*3+2 = 56, and the box sits
		// directly above the footer.
		int i = (lineHeight + 2) * (messageLines.length + 1) + 2;  //提示信息框的高度
		int j = screenHeight - i - footerHeight;
		g.setColor(666180);
		g.drawLine(0, j, screenWidth, j);
		j++;
		g.setColor(2448780);
		g.drawLine(0, j, screenWidth, j);
		j++;
		drawGradientRows(g, 0, j, screenWidth, i - 2, messageGradient);
		// Text starts half a row below the two separator lines; the first line carries a prefix at
		// x 12, and later lines are indented to x 24.
		int k = j + (lineHeight + 2) / 2;
		for(int l = 0; l < messageLines.length; l++) {
			if(l == 0) {
				drawOutlinedText(g, new StringBuffer("提示 : ")
						.append(messageLines[l]).toString(), 12, k,
						6177536, 16770602, Graphics.LEFT | Graphics.TOP);
			} else
				drawOutlinedText(g, messageLines[l], 24, k,
						6177536, 16770602, Graphics.LEFT | Graphics.TOP);
			k += lineHeight + 2;
		}

	}

	/**
	 * Stops the run loop and painting, then releases the gradient tables and the shared download
	 * list; the next layoutScreen call recreates the list.
	 */
	protected final void destroy() {
		this.running = false;
		this.exiting = false;
		this.showingMessage = false;
		GameContext.draw = false;
		this.messageLines = null;
		downloads.removeAllElements();
		downloads = null;
		this.titleGradient = null;
		this.edgeGradient = null;
		this.progressGradient = null;
		this.messageGradient = null;
		this.highlightGradient = null;
		this.backgroundGradient = null;
	}
}
