public final class GameMenu {
}
