public final class EffectManager {
}
