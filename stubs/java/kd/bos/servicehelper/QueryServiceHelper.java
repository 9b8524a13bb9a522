package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;

/** Stand-in for the host platform: rows of the listed properties ("a.b as c" renamed), or whole records
 * when none is listed. */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : Store.find(entity, filters)) {
            DynamicObject row = record;
            if (StringUtils.isNotBlank(fields)) {
                row = new DynamicObject(record.getDataEntityType());
                for (String field : fields.split(",")) {
                    String[] names = field.trim().split("\\s+as\\s+");
                    row.set(names[names.length - 1], Store.value(record, names[0]));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        List<Object> ids = new ArrayList<>();
        // Ignores orderBy: keys come in the order records were first saved, at most top of them,
        // whereas the platform sorts by orderBy.
        for (DynamicObject record : Store.find(entity, filters)) {
            if (ids.size() < top) {
                ids.add(record.getPkValue());
            }
        }
        return ids;
    }
}
