public final class Rect {
}
