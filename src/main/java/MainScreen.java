public final class MainScreen implements ActionListener {
}
