/**
 * Holds one user's uid, used to deduplicate the online user list.
 */
public final class UserEntry {
  public String uid;

  public UserEntry() {
  }
}
