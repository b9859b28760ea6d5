/*
 * Holds a speech bubble's anchor, either a tile cell or a text label, and its screen offset 25
 * left and 55 above the given point; two shared images are kept as static fields.
 */
import javax.microedition.lcdui.Image;

public final class Bubble {
    int tileCol;
    int tileRow;
    String label;
    int offsetX;
    public int offsetY;
    int textWidth;
    int baseOffset;
    int scale;
    public static Image bubbleImage;
    public static Image bubbleImageAlt;
    
    public Bubble(int col, int row, int startX, int startY) {
        label = "";
        baseOffset = -10;
        scale = 1;
        tileCol = col;
        tileRow = row;
        offsetX = startX - 25;
        offsetY = startY - 55;
    }
    
    /**
     * The label is first set to empty and then replaced by text; tileRow keeps its default.
     */
    public Bubble(int col, String text, int startX, int startY) {
        label = "";
        baseOffset = -10;
        scale = 1;
        tileCol = col;
        label = text;
        offsetX = startX - 25;
        offsetY = startY - 55;
    }
}
