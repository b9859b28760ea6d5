public final class RewardView {
}
