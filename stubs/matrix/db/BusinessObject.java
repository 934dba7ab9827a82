// Stand-in for the platform's matrix.db.BusinessObject: selects objects of the Context's objects file.
package matrix.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject {
	/** One object a id, in order, with the values of the given selects; an unknown id throws. */
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects)
			throws MatrixException {
		BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
		for (String id : ids) {
			Map<String, List<String>> object = context.objects.get(id);
			if (object == null)
				throw new MatrixException("No business object with id '" + id + "'");
			Map<String, List<String>> data = new LinkedHashMap<>();
			for (String select : selects)
				data.put(select, select.equals("id") ? List.of(id) : object.getOrDefault(select, List.of()));
			list.add(new BusinessObjectWithSelect(id, data));
		}
		return list;
	}
}
