package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database: one in-memory store of records by entity name and
 * primary key, that hands out copies, and the undo log of the transaction open on this thread.
 * References between entities come from the project's metadata file entity-refs.properties.
 */
public final class Store {
    private static final Map<String, Map<String, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final ThreadLocal<List<Object[]>> UNDO = new ThreadLocal<>();
    private static final Properties REFS = new Properties();

    static {
        try (InputStream in = Store.class.getResourceAsStream("/entity-refs.properties")) {
            REFS.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String refEntity(String entity, String property) {
        return REFS.getProperty(entity + "." + property);
    }

    /** The primary key or value as the store compares it. */
    public static String key(Object value) {
        return value instanceof DynamicObject ? key(((DynamicObject) value).getPkValue()) : value == null ? null : String.valueOf(value);
    }

    /** A property, or a dotted path through references. */
    public static Object value(DynamicObject record, String path) {
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length - 1 && record != null; i++) {
            record = record.getDynamicObject(names[i]);
        }
        return record == null ? null : record.get(names[names.length - 1]);
    }

    public static synchronized void save(DynamicObject record) {
        if (record.getLong("id") == 0L) {
            record.set("id", ID.genLongId());
        }
        Map<String, DynamicObject> table = table(record.getDataEntityType().getName());
        String id = key(record.getPkValue());
        DynamicObject old = table.put(id, copy(record));
        if (UNDO.get() != null) {
            UNDO.get().add(new Object[] {table, id, old});
        }
    }

    public static synchronized DynamicObject get(String entity, Object pk) {
        DynamicObject record = table(entity).get(key(pk));
        return record == null ? null : copy(record);
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter.matches(record);
            }
            if (match) {
                found.add(copy(record));
            }
        }
        return found;
    }

    public static void begin() {
        UNDO.set(new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    public static synchronized void end(boolean rollback) {
        List<Object[]> undo = UNDO.get();
        UNDO.remove();
        for (int i = undo.size() - 1; rollback && i >= 0; i--) {
            Object[] step = undo.get(i);
            Map<String, DynamicObject> table = (Map<String, DynamicObject>) step[0];
            if (step[2] == null) {
                table.remove((String) step[1]);
            } else {
                table.put((String) step[1], (DynamicObject) step[2]);
            }
        }
    }

    private static Map<String, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    private static DynamicObject copy(DynamicObject record) {
        DynamicObject copy = new DynamicObject(record.getDataEntityType());
        record.forEach((name, value) -> {
            if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> rows.add(copy(row)));
                value = rows;
            }
            copy.put(name, value);
        });
        return copy;
    }
}
