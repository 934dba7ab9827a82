// Stand-in for the platform's matrix.db.BusinessObjectWithSelect: one object's selected values.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObjectWithSelect {
	private final String id;
	private final Map<String, List<String>> data;

	BusinessObjectWithSelect(String id, Map<String, List<String>> data) {
		this.id = id;
		this.data = data;
	}

	/** The first value of select, or "" when it has none. */
	public String getSelectData(String select) {
		List<String> values = data.getOrDefault(select, List.of());
		return values.isEmpty() ? "" : values.get(0);
	}

	public StringList getSelectDataList(String select) {
		StringList values = new StringList();
		values.addAll(data.getOrDefault(select, List.of()));
		return values;
	}

	/** Stores each attribute NAME as select attribute[NAME]; only inside a transaction. */
	public void setAttributes(Context context, AttributeList attributes) throws MatrixException {
		if (!context.isTransactionActive())
			throw new MatrixException("No transaction active");
		for (Attribute attribute : attributes)
			context.objects.get(id).put("attribute[" + attribute.type.name + "]", new ArrayList<>(List.of(attribute.value)));
	}
}
