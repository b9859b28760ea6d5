/**
 * 整数动态列表。
 * 初始容量30，容量不足时每次扩容30。
 */
public final class IntList {

   private int[] items = new int[30];
   private int count = 0;

   /**
    * Appends value and grows the array first when full. At count 30 with length 30, the items are
    * copied through a temporary array into a new array of 60, then value is stored at index 30.
    */
   protected final void push(int value) {
      if (this.count > this.items.length - 1) {
         int[] copy = new int[this.items.length];
         System.arraycopy(this.items, 0, copy, 0, copy.length);
         this.items = null;
         this.items = new int[copy.length + 30];
         System.arraycopy(copy, 0, this.items, 0, copy.length);
      }
      this.items[this.count] = value;
      this.count++;
   }

   public final int get(int index) {
      return this.items[index];
   }

   public final int size() {
      return this.count;
   }

   /**
    * Resets the count and also drops any grown capacity, returning to a fresh 30-slot array.
    */
   protected final void clear() {
      this.count = 0;
      this.items = null;
      this.items = new int[30];
   }
}
