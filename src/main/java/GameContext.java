public final class GameContext {
}
