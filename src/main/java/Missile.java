public class Missile extends Actor {
}
