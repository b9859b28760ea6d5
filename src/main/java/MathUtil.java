public final class MathUtil {
}
