public final class LevelScaling {
}
