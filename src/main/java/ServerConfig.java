public final class ServerConfig {
}
