/*
 * Abstract base for elements placed on a page. Each element holds a type code, a path, a bounding
 * box and, only when it is a component, a value. Subclasses draw themselves, and static tables
 * supply shared tag names and colours.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Basic definitions every html element needs.
 */
public abstract class HtmlElement {
    public HtmlElement(byte part, int path, boolean isComponent, int value) {
        type = part; //部件类型比如a，input
        this.path = path;  //短地址
        this.isComponent = isComponent; //是否是部件
        // Non-components always carry -1, so value is meaningful only when isComponent is true.
        if(this.isComponent) {
            this.value = value;
        } // end if
        else {
            this.value = -1;
        }
    } // constructor

    public final void setBounds(final int x, final int y, final int w, final int h) {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    } // setBounds

    /**
     * Moves the element but keeps the width and height that setBounds set.
     */
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    } // setPosition

    public abstract void draw(final Graphics g);

    public final static String[] tagNames = new String[] { 
        "a", "input", "button", "cache", "br", "img", "tab", "return", "partline", "blank", "redirect", "struct"};

    public boolean isComponent;

    public int value;

    public int path;

    public byte type;

    public int width;

    public int height;

    public int x;

    public int y;

    public static int lastX;

    public static int pageTop;

    public int contentX;

    public int contentY;

    public static int textColour = 12574712;

    public static int highlightColour = 16631433;

    public static int linkColour = 8829414;

    public static int borderColour = 865624;

    public static int alertColour = 16213002;

    public static int selectionColour = 11719149;

    public static int focusColour = 7918079;

    /**
     * Same value as the background fill that BaseScreen.paint uses.
     */
    public static int backcolour = 1397123;

    public static int panelColour = 1397123;

    public static int titleColour = 9295103;

    public static int whiteColour = 16777215;

    public static int blueColour = 255;

}
