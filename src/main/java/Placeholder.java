public final class Placeholder {
}
