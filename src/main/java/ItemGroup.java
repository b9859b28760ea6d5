/*
 * Holds a named group of form fields, appended in order by addItem.
 */
import java.util.Vector;

//道具分组

final class ItemGroup {
	String name;  //分组名称
	// 分组包含的道具
	Vector items = new Vector(10);

	public ItemGroup() {
	}

	public final void addItem(FormField item) {
		items.addElement(item);
	}
}
