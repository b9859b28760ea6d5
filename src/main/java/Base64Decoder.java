public final class Base64Decoder {
}
