public final class JsonParser {
}
