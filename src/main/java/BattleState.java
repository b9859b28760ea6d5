public final class BattleState {
}
