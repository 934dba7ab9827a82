// Stand-in for the platform's matrix.db.AttributeList: the attributes to set on an object.
package matrix.db;

import java.util.Vector;

public class AttributeList extends Vector<Attribute> {
	public AttributeList() {
	}

	public AttributeList(int capacity) {
		super(capacity);
	}
}
