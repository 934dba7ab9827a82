// Stand-in for the platform's matrix.db.BusinessObjectWithSelectList: the objects of one select call.
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect> {
}
