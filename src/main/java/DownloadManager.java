public final class DownloadManager {
}
