/*
 * Wraps an array of Hashtables in an object whose only field is public.
 */
import java.util.Hashtable;

final class HashtableHolder {
   public Hashtable[] tables = null;

   public HashtableHolder(Hashtable[] tables) {
      this.tables = tables;
   }
}
