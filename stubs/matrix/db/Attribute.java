// Stand-in for the platform's matrix.db.Attribute: an attribute's name and value.
package matrix.db;

public class Attribute {
	final AttributeType type;
	final String value;

	public Attribute(AttributeType type, String value) {
		this.type = type;
		this.value = value;
	}
}
