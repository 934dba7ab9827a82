// Stand-in for the platform's matrix.db.AttributeType: names an attribute.
package matrix.db;

public class AttributeType {
	final String name;

	public AttributeType(String name) {
		this.name = name;
	}
}
