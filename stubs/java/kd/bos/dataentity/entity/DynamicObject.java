package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import host.Store;
import kd.bos.entity.MainEntityType;

/** Stand-in for the host platform: a record of an entity, its properties by name. A reference holds a
 * record or its primary key; getDynamicObject loads the key through the entity metadata. */
public class DynamicObject extends LinkedHashMap<String, Object> {
    private final transient MainEntityType type;

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /**
     * Stores any name without checking the entity's properties, whereas the platform rejects a
     * property its metadata lacks.
     */
    public void set(String name, Object value) {
        put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? "" : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value instanceof Number ? ((Number) value).longValue() : value == null ? 0L : Long.parseLong(value.toString());
    }

    public Object getPkValue() {
        return get("id");
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        String entity = Store.refEntity(type.getName(), name);
        return entity == null ? null : Store.get(entity, value);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        if (!(get(name) instanceof DynamicObjectCollection)) {
            put(name, new DynamicObjectCollection());
        }
        return (DynamicObjectCollection) get(name);
    }
}
