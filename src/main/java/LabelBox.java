/*
 * Draws a bordered label element: a rounded rectangle in a fixed colour with its text centred
 * horizontally near the top. The only visual difference for the element whose value matches the
 * selected value is the text colour. White is used for the selected element and the highlight
 * colour for the others.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 标签框: 圆角矩形边框 + 居中标签文字。
 */
public final class LabelBox extends HtmlElement {

   private String text;

   /**
    * The second argument is ignored. The element is always created with type 2 and the flag true.
    */
   public LabelBox(int id, int unused, int style) {
      super((byte) 2, id, true, style);
   }

   public final void setText(String text) {
      this.text = text;
   }

   public final void draw(Graphics graphics) {
      // Drawing coordinates are shifted down by the shared pageTop offset, so every element
      // scrolls together with the page.
      this.contentX = this.x;
      this.contentY = this.y + HtmlElement.pageTop;

      // 选中项与其他项边框相同，文字颜色不同
      if (this.value == GameScreen2.selectedValue) {
         graphics.setColor(80737);  // 0x13B61
         graphics.drawRoundRect(this.contentX, this.contentY, this.width, this.height, 3, 3);
         graphics.setColor(HtmlElement.whiteColour);
      } else {
         graphics.setColor(80737);
         graphics.drawRoundRect(this.contentX, this.contentY, this.width, this.height, 3, 3);
         graphics.setColor(HtmlElement.highlightColour);
      }

      // 绘制居中标签
      if (this.text != null) {
         // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so the text's top centre sits at the
         // box's middle, one pixel below its top edge. A null text draws only the frame.
         graphics.drawString(this.text, this.contentX + (this.width >> 1), this.contentY + 1, 17);
      }
   }
}
