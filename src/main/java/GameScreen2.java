public final class GameScreen2 extends BaseScreen {
}
