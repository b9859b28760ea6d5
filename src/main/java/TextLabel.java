/*
 * Draws one text element of a page at its layout position, shifted down by the page top, as plain
 * text, as an underlined link, or as a selected link with a one-pixel shadow. applyFont stores
 * colour, style and size and measures the width and height that the underline and layout rely on,
 * so it needs to run before draw.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends HtmlElement {
  private int style;
  private int size;
  private int color;
  private String text;

  public TextLabel(String text, int value, int lineWidth, boolean visible, int align) {
    super((byte) 0, value, visible, align);
    this.text = text;
  }

  private void applyToGraphics(Graphics g) {
    // The colour -16777216 keeps the colour already set, and a small plain font keeps the current
    // font; until applyFont runs the fields are zero, so colour 0 and a medium font are applied.
    if (this.color != -16777216) {
      g.setColor(this.color);
    }

    if (this.size != 8 || this.style != 0) {
      g.setFont(Font.getFont(0, this.style, this.size));
    }

  }

  public final void draw(Graphics g) {
    // Anchor 20 is TOP|LEFT, so contentX and contentY give the text's top-left corner.
    if (this.text != null && this.text.length() != 0) {
      this.contentX = this.x;
      this.contentY = this.y + HtmlElement.pageTop;
      if (this.isComponent) {
        if (this.value == GameScreen2.selectedValue) {
          g.setColor(HtmlElement.focusColour);
          g.drawLine(this.contentX, this.contentY + this.height, this.contentX + this.width, this.contentY + this.height);
          // A selected link is drawn twice in a fixed colour, one pixel up-left and one pixel
          // down-right, before the main string, which forms a shadow.
          g.setColor(94 << 16 | 67 << 8);
          g.drawString(this.text, this.contentX - 1, this.contentY - 1, 20);
          g.drawString(this.text, this.contentX + 1, this.contentY + 1, 20);
          g.setColor(HtmlElement.focusColour);
          this.applyToGraphics(g);
          g.drawString(this.text, this.contentX, this.contentY, 20);
        } else {
          g.setColor(HtmlElement.linkColour);
          g.drawLine(this.contentX, this.contentY + this.height, this.contentX + this.width, this.contentY + this.height);
          g.setColor(HtmlElement.linkColour);
          this.applyToGraphics(g);
          g.drawString(this.text, this.contentX, this.contentY, 20);
        }
      } else {
        g.setColor(HtmlElement.textColour);
        this.applyToGraphics(g);
        g.drawString(this.text, this.contentX, this.contentY, 20);
      }

    }
  }

  public final void applyFont(int color, int style, int size) {
    this.color = color;
    this.style = style;
    this.size = size;
    Font f = Font.getFont(0, this.style, this.size);
    this.width = f.stringWidth(this.text);
    this.height = f.getHeight();
  }
}
