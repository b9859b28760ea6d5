import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The portal's page screen. NetController hands it the elements of each
 * page (a, input, button, img, partline, br, blank); it lays them out in
 * rows, lets the player move the focus over the links, inputs, buttons and
 * linked images, edit inputs in a TextBox, follow links and submit forms.
 * The right soft key asks to go back to the game.
 */
public final class GameScreen2 extends BaseScreen {
	/** value of the focused element (its number among the page's focusable elements), -1 none. */
	public static int selectedValue = -1;
	/** Top of each row of the page (row i starts at rowTops.get(i)). */
	public static IntList rowTops = new IntList();
	/** Drawn for an img element that carries no picture. */
	public static Image defaultImage;
	private static final int MARGIN = 4;
	private static final int GAP = 4;

	/** True while the screen takes the server's pages (the portal is open). */
	public boolean portalOpen;
	/** Form on screen: 1 login, 5 verify, 0 any other page. */
	public int currentForm;
	/** x of the next element in the current row. */
	public int rowX;
	/** Right end of a row. */
	public int rowRight;
	/** The last request sent. */
	public TextBlock lastRequest;
	/** The elements of the page, in order. */
	public Vector pageElements = new Vector();
	/** Per focusable element: its fields (type, href, cache, addField, name ...). */
	private Vector targets = new Vector();
	/** Input values by name. */
	private Hashtable inputs = new Hashtable();
	/** Input boxes by name. */
	private Hashtable inputBoxes = new Hashtable();
	private int rowTop;
	private int rowHeight;
	private int scrollY;
	private int elementCount;
	private Hashtable editing;

	public GameScreen2(GameContext context) {
		super(context);
		keyCode = -9999;
	}

	/** Shows the screen (once; it stays until onBack). */
	public final void open() {
		// GameContext.online is the guard: while it is set, open does nothing, and only onBack
		// clears it.
		if (GameContext.online) {
			return;
		}
		GameContext.online = true;
		GameContext.draw = true;
		portalOpen = true;
		running = true;
		keyCode = -9999;
		layoutScreen(false);
		clearPage();
		setSoftLabels((byte) 6, (byte) 4);
		thread = new Thread(this);
		thread.start();
		context.display.setCurrent(this);
	}

	/** Leaves the portal: the screen stops; the caller shows the game again. */
	public final void onBack() {
		if (!GameContext.online) {
			return;
		}
		GameContext.online = false;
		portalOpen = false;
		destroy();
	}

	public final void updateState() {
		repaint();
	}

	/** Opens the form: 1 login, 5 verify, others the portal's index. */
	public final void showForm(int form) {
		switch (form) {
			case 1:
				context.showPage(17);
				break;
			case 5:
				context.showPage(18);
				break;
			default:
				context.showPage(10);
		}
	}

	/** Shows a message with an OK key. */
	public final void onMessage(String message) {
		// The labels are saved before showMessage and setSoftLabels replace them, then kept as the
		// previous labels.
		byte left = leftLabel;
		byte right = rightLabel;
		showMessage(message, 0);
		setSoftLabels((byte) 6, (byte) -1);
		prevLeftLabel = left;
		prevRightLabel = right;
	}

	// ---- page building (called by NetController for each element) ----

	/** Clears the page before a new one is built. */
	public final void clearPage() {
		pageElements.removeAllElements();
		targets.removeAllElements();
		inputs.clear();
		inputBoxes.clear();
		rowTops.clear();
		// Row 0 starts at 0 and every newRow pushes one more top, so rowTops.size() - 1 is the
		// index of the current row.
		rowTops.push(0);
		rowTop = 0;
		rowHeight = 0;
		scrollY = 0;
		elementCount = 0;
		selectedValue = -1;
		rowX = MARGIN;
		// Rows run from MARGIN to screenWidth - MARGIN; at 176 pixels wide that is 4..172.
		rowRight = screenWidth - MARGIN;
	}

	/** a: a link (with href) or plain text. */
	public final void addText(Hashtable param) {
		String href = NetController.getString(param, "href");
		boolean link = href.length() != 0;
		// A link's value is its index in targets, taken before its param is appended below, so all
		// its wrapped lines share that value.
		int value = link ? targets.size() : -1;
		// Usable width is rowRight - MARGIN, e.g. 172 - 4 = 168. If wrapping gives null, the whole
		// text stays one line.
		String[] lines = TextUtils.wrapToWidth(NetController.getString(param, "text"), font, rowRight - MARGIN);
		if (lines == null) {
			lines = new String[] { NetController.getString(param, "text") };
		}
		for (int i = 0; i < lines.length; ++i) {
			TextLabel label = new TextLabel(lines[i], elementCount++, rowRight - MARGIN, link, value);
			label.applyFont(NetController.getInt(param, "color", -16777216), NetController.getInt(param, "style", 0),
					NetController.getInt(param, "size", 8));
			// Only continuation lines force a new row; the first line may share the current row,
			// since place can still wrap it.
			if (i > 0) {
				newRow();
			}
			place(label, label.width, label.height);
		}
		if (link) {
			targets.addElement(param);
		}
	}

	/** input: an edit box (name, value, title, format password/number, maxLength). */
	public final void addInput(Hashtable param) {
		String title = NetController.getString(param, "title");
		if (title.length() != 0) {
			TextLabel label = new TextLabel(title, elementCount++, rowRight - MARGIN, false, -1);
			label.applyFont(-16777216, 0, 8);
			place(label, label.width, label.height);
		}
		String name = NetController.getString(param, "name");
		inputs.put(name, NetController.getString(param, "value"));
		// box.value is the index its param gets at targets.addElement below. showInput looks the
		// param up by it, so it must run after that append.
		LabelBox box = new LabelBox(elementCount++, 0, targets.size());
		box.type = 1;
		int w = NetController.getInt(param, "width", 100);
		// Boxes are never wider than a row's usable width.
		if (w > rowRight - MARGIN) {
			w = rowRight - MARGIN;
		}
		place(box, w, lineHeight + 2);
		inputBoxes.put(name, box);
		targets.addElement(param);
		showInput(name);
	}

	/** button: submits the page's inputs to its href. */
	public final void addButton(Hashtable param) {
		String text = NetController.getString(param, "text");
		LabelBox box = new LabelBox(elementCount++, 0, targets.size());
		box.setText(text);
		place(box, font.stringWidth(text) + 12, lineHeight + 2);
		targets.addElement(param);
	}

	/** img: the picture NetController has just decoded (if any); with href it is a link. */
	public final void addImage(Hashtable param) {
		boolean link = NetController.getString(param, "href").length() != 0;
		// The index is 1-based into downloads: a value makes it the image just added
		// (downloads.size()), and 0 means no picture.
		int index = NetController.getString(param, "value").length() != 0 ? downloads.size() : 0;
		ImageItem item = new ImageItem(elementCount++, 0, link, link ? targets.size() : -1);
		item.setImage(index, NetController.getInt(param, "align", 1), NetController.getInt(param, "valign", 1));
		int w = NetController.getInt(param, "width", 16);
		int h = NetController.getInt(param, "height", 16);
		// A picture's own size overrides width and height. Without one, defaultImage's size is
		// used if it is set, else the params (16x16 by default).
		if (index > 0) {
			Image image = (Image) downloads.elementAt(index - 1);
			w = image.getWidth();
			h = image.getHeight();
		} else if (defaultImage != null) {
			w = defaultImage.getWidth();
			h = defaultImage.getHeight();
		}
		place(item, w, h);
		// The image records the row it lands on.
		item.depth = rowTops.size() - 1;
		if (link) {
			targets.addElement(param);
		}
	}

	/** partline: a line across the page on a row of its own. */
	public final void addPartLine(Hashtable param) {
		// A part line breaks the row only if the row already holds something, then closes its own
		// row so the next element starts below it.
		if (rowX > MARGIN) {
			newRow();
		}
		place(new PartLine(elementCount++), rowRight - MARGIN, 4);
		newRow();
	}

	/** br (or a row filled up by blank): the next elements start a new row. */
	public final void newRow() {
		// A filled row advances by its height plus 2. An empty row advances by lineHeight, so
		// consecutive br give blank lines.
		rowTop += rowHeight > 0 ? rowHeight + 2 : lineHeight;
		rowTops.push(rowTop);
		rowHeight = 0;
		rowX = MARGIN;
	}

	/** A line of plain text, e.g. while waiting or when the answer had no page. */
	public final void showNotice(String text) {
		Hashtable param = new Hashtable();
		param.put("text", text);
		if (rowX > MARGIN) {
			newRow();
		}
		addText(param);
	}

	/** The page is complete: close the last row and focus the first focusable element. */
	public final void finishPage() {
		if (rowX > MARGIN) {
			newRow();
		}
		// clearPage resets the focus to -1, so a new page focuses its first target, if there is
		// one.
		if (selectedValue < 0 && targets.size() > 0) {
			selectedValue = 0;
		}
		scrollY = 0;
		showFocus();
	}

	/** The answer has been handled: show it. */
	public final void showAnswer(Hashtable[] responses) {
		ready = true;
		repaint();
	}

	/** Reads "key=value&key=value" into form fields. */
	public final FormField[] parseFields(String text) {
		String[] parts = TextUtils.splitAmpersand(text);
		FormField[] fields = new FormField[parts.length];
		for (int i = 0; i < parts.length; ++i) {
			// Splits at the first '=', so a value may contain '='. "a=1&b" gives (a, "1") and (b,
			// "").
			int eq = parts[i].indexOf('=');
			fields[i] = eq < 0 ? new FormField(parts[i], "") : new FormField(parts[i].substring(0, eq), parts[i].substring(eq + 1));
		}
		return fields;
	}

	private void place(HtmlElement e, int w, int h) {
		// Only a row that already holds something wraps, so an element wider than the row is
		// placed alone rather than looping on new rows.
		if (rowX > MARGIN && rowX + w > rowRight) {
			newRow();
		}
		e.setBounds(rowX, rowTop, w, h);
		rowX += w + GAP;
		if (h > rowHeight) {
			rowHeight = h;
		}
		pageElements.addElement(e);
	}

	private void showInput(String name) {
		LabelBox box = (LabelBox) inputBoxes.get(name);
		String value = (String) inputs.get(name);
		Hashtable param = (Hashtable) targets.elementAt(box.value);
		// A password shows one star per character. Other values are cut to the box width minus 4.
		if ("password".equals(NetController.getString(param, "format"))) {
			box.setText(TextUtils.repeatStars(value.length()));
		} else {
			box.setText(TextUtils.truncateToWidth(value, box.width - 4, font));
		}
	}

	// ---- player input ----

	protected final void handleKey() {
		// While status is 1, every key but -507 is dropped, and -507 aborts the request.
		if (net.status == 1) {
			if (keyCode == -507) {
				net.abort();
				net.status = 0;
			}
			return;
		}
		switch (keyCode) {
			case -501:
			case -503:
			case KEY_NUM2:
			case KEY_NUM4:
				moveFocus(-1);
				break;
			case -502:
			case -504:
			case KEY_NUM8:
			case KEY_NUM6:
				moveFocus(1);
				break;
			case -505:
			case -506:
			case KEY_NUM5:
				activate();
				break;
			case -507:
				returnOnConfirm = true;
				showMessage("返回游戏吗?", 0);
				break;
		}
	}

	private void moveFocus(int step) {
		int count = targets.size();
		int next = selectedValue + step;
		// Moving within the targets only changes focus. Past either end the page scrolls a line
		// first, and focus wraps to the other end only once scrolling no longer moves.
		if (count > 0 && next >= 0 && next < count) {
			selectedValue = next;
			showFocus();
			return;
		}
		int old = scrollY;
		scroll(step * lineHeight);
		if (scrollY == old && count > 0) {
			selectedValue = step > 0 ? 0 : count - 1;
			showFocus();
		}
	}

	private void scroll(int dy) {
		scrollY += dy;
		// max is negative when the page is shorter than the view. The 0 clamp comes second, so
		// such pages stay at 0.
		int max = rowTop - viewHeight();
		if (scrollY > max) {
			scrollY = max;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}
	}

	/** Scrolls the page so that the focused element is seen. */
	private void showFocus() {
		for (int i = 0; i < pageElements.size(); ++i) {
			HtmlElement e = (HtmlElement) pageElements.elementAt(i);
			// The first element with the focused value is used, i.e. the top line of a wrapped
			// link.
			if (e.isComponent && e.value == selectedValue) {
				if (e.y < scrollY) {
					scroll(e.y - scrollY);
				} else if (e.y + e.height > scrollY + viewHeight()) {
					scroll(e.y + e.height - scrollY - viewHeight());
				}
				return;
			}
		}
	}

	private int viewHeight() {
		// Screen minus header and footer, less 4 pixels; drawing starts 2 below the header.
		return screenHeight - footerHeight - headerHeight - 4;
	}

	private void activate() {
		if (selectedValue < 0 || selectedValue >= targets.size()) {
			return;
		}
		Hashtable param = (Hashtable) targets.elementAt(selectedValue);
		String type = NetController.getString(param, "type");
		if (type.equals("input")) {
			edit(param);
			return;
		}
		TextBlock url = new TextBlock();
		url.text = NetController.getString(param, "href");
		url.wrapText(NetController.getString(param, "cache"));
		FormField[] extra = parseFields(NetController.getString(param, "addField"));
		Vector fields = new Vector();
		for (int i = 0; i < extra.length; ++i) {
			fields.addElement(extra[i]);
		}
		// A button sends its addField entries followed by every input of the page, in Hashtable
		// order. A link sends only its addField entries and resets currentForm to 0.
		if (type.equals("button")) {
			for (java.util.Enumeration names = inputs.keys(); names.hasMoreElements();) {
				String name = (String) names.nextElement();
				fields.addElement(new FormField(name, (String) inputs.get(name)));
			}
		} else {
			currentForm = 0;
		}
		FormField[] all = new FormField[fields.size()];
		fields.copyInto(all);
		net.send(url, all);
	}

	private void edit(Hashtable param) {
		editing = param;
		String name = NetController.getString(param, "name");
		String format = NetController.getString(param, "format");
		// "password" and "number" map to TextField constraints; any other format allows any text.
		int constraints = format.equals("password") ? TextField.PASSWORD : format.equals("number") ? TextField.NUMERIC : TextField.ANY;
		String title = NetController.getString(param, "title");
		textBox = new TextBox(title.length() != 0 ? title : name, (String) inputs.get(name),
				NetController.getInt(param, "maxLength", 32), constraints);
		primaryCommand = new Command(softLabels[6], Command.OK, 1);
		secondaryCommand = new Command(softLabels[4], Command.BACK, 1);
		textBox.addCommand(primaryCommand);
		textBox.addCommand(secondaryCommand);
		textBox.setCommandListener(this);
		context.display.setCurrent(textBox);
	}

	public final void commandAction(Command command, Displayable d) {
		// Only OK with an edit pending stores the text. BACK discards it, and both return to this
		// screen.
		if (command == primaryCommand && editing != null) {
			String name = NetController.getString(editing, "name");
			inputs.put(name, textBox.getString());
			showInput(name);
		}
		editing = null;
		textBox = null;
		context.display.setCurrent(this);
	}

	// ---- drawing ----

	public final void drawContent(Graphics g) {
		g.setFont(font);
		drawGradientBar(g, 0, screenWidth, headerHeight);
		String title = (String) context.params.get("_title");
		g.setColor(HtmlElement.titleColour);
		g.drawString(title != null ? title : "游戏专区", screenWidth >> 1, 1, Graphics.HCENTER | Graphics.TOP);
		int top = headerHeight + 2;
		int view = viewHeight();
		g.setClip(0, top, screenWidth, view);
		// pageTop is the shared offset elements add to their y when drawing, so it must be set
		// before the loop.
		HtmlElement.pageTop = top - scrollY;
		for (int i = 0; i < pageElements.size(); ++i) {
			HtmlElement e = (HtmlElement) pageElements.elementAt(i);
			// Elements lying wholly outside the view are skipped.
			if (e.y + e.height >= scrollY && e.y <= scrollY + view) {
				if (e.type == 1) { // the field of an input
					g.setColor(HtmlElement.borderColour);
					g.fillRect(e.x, e.y + HtmlElement.pageTop, e.width, e.height);
					g.setColor(HtmlElement.linkColour);
					g.drawRect(e.x - 1, e.y + HtmlElement.pageTop - 1, e.width + 2, e.height + 2);
				}
				e.draw(g);
			}
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if (rowTop > view) {
			// Shown only when the page is taller than the view. The bar is view*view/rowTop long:
			// with view 160 and rowTop 320 it is 80 pixels, placed at scrollY*160/320.
			int barH = view * view / rowTop;
			g.setColor(HtmlElement.borderColour);
			g.fillRect(screenWidth - 3, top, 2, view);
			g.setColor(HtmlElement.linkColour);
			g.fillRect(screenWidth - 3, top + scrollY * view / rowTop, 2, barH);
		}
	}
}

/** partline: a line across the page. */
final class PartLine extends HtmlElement {
	PartLine(int path) {
		// Value -1: a part line never takes focus.
		super((byte) 8, path, false, -1);
	}

	public final void draw(Graphics g) {
		contentX = x;
		// Two 1-pixel lines, border colour above and link colour below, offset 1 into the element.
		contentY = y + pageTop + 1;
		g.setColor(borderColour);
		g.drawLine(contentX, contentY, contentX + width, contentY);
		g.setColor(linkColour);
		g.drawLine(contentX, contentY + 1, contentX + width, contentY + 1);
	}
}
