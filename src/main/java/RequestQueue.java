public final class RequestQueue {
}
