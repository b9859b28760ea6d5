public final class Game extends javax.microedition.lcdui.Canvas {
}
