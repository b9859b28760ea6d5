public final class Tile {
}
