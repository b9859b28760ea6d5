public final class TextRenderer {
}
