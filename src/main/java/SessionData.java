public final class SessionData {
}
