/*
 * Draws an image element of a page at its place in a row, with optional centring or right
 * alignment across the screen and centring or bottom alignment within the row. The image comes
 * from the downloads list or falls back to GameScreen2.defaultImage, and a component gets a
 * selection highlight or an underline first.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageItem extends HtmlElement {

    private int imageIndex;
    private int alignX;
    private int alignY;
    public int depth; // row of the page the image sits in (index into GameScreen2.rowTops)

    public ImageItem(int path, int flags, boolean isComponent, int value) {
        super((byte)5, path, isComponent, value);
    }

    public final void setImage(int index, int horizontal, int vertical) {
        imageIndex = index;
        alignX = horizontal;
        alignY = vertical;
    }

    public final void draw(Graphics g) {
        Image image = null;
        // imageIndex is 1-based, so index 1 takes downloads element 0; index 0 or any index past
        // the list uses the default image.
        if(imageIndex > 0 && imageIndex <= BaseScreen.downloads.size()) {
            image = (Image)BaseScreen.downloads.elementAt(imageIndex - 1);
        } 
        else {
            image = GameScreen2.defaultImage;
        }

        contentX = x;
        contentY = y;
        switch(alignX) {
            case 2:
                contentX = (BaseScreen.screenWidth - width) >> 1;
                break;
            case 3:
                contentX = BaseScreen.screenWidth - width - 5;
                break;
        }

        int h = height;
        // The row height is the gap to the next row's top; the last row has no next top, so the
        // element's own height is used and vertical alignment then shifts nothing.
        if(depth < GameScreen2.rowTops.size() - 1) {
            h = GameScreen2.rowTops.get(depth + 1) - GameScreen2.rowTops.get(depth);
        }

        switch(alignY) {
            case 2:
                contentY += (h - height) >> 1;
                break;
            case 3:
            contentY += h - height;
            break;
        }

        contentX = contentX;
        contentY += pageTop;
        if(isComponent) {
            g.setColor(blueColour);
            // The selected component gets a filled box one pixel larger on each side, drawn before
            // the image so the image sits on top.
            if (value == GameScreen2.selectedValue) 
		{
                g.fillRect(contentX - 1, contentY - 1, width + 2, height + 2);
            } 
		else 
		{
                g.drawLine(contentX, contentY + height + 1, contentX + width, contentY + height + 1);
            }
        }
        if(image != null) {
            g.drawImage(image, contentX, contentY, Graphics.TOP | Graphics.LEFT);
        } 
	else 
	{
            g.drawRect(contentX, contentY, width, height);
        }
    }
}
