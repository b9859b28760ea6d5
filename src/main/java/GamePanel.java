public final class GamePanel {
}
