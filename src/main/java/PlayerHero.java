public final class PlayerHero extends Actor {
}
