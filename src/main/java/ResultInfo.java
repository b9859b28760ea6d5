public final class ResultInfo {
}
