/**
 * The entry NetController adds for a portal user record (response 11, id 7:
 * uid, nickName, level, score, win/lost ...). The fields are read and dropped
 * there; the entry only marks that such an answer arrived (NetController.postProcess).
 */
public final class Placeholder {
}
