/**
 * Keeps calling Game.loadNext, logging failures, until load progress reaches 100.
 */
final class LoadThread extends Thread {
  public final void run() {
    while(Game.getLoadProgress() < 100) {
      try {
        Game.loadNext();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

  }
}
