public final class GameData {
}
