/**
 * A portal user as a struct (id 8 opponent info, id 10) describes him:
 * dataValue holds his uploaded PK data.
 */
public final class GamePanel {
	public String uid;
	public String nickName;
	/**
	 * Comma-separated PK values; the opponent handler in MainScreen needs at least five.
	 */
	public String dataValue;
	public int score;
	public int sex;

	public GamePanel() {
	}
}
