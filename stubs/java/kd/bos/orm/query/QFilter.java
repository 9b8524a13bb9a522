package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform: conditions "=" and "in" on a property or a dotted path, all of which
 * must hold; values compare loosely (a reference by its key, 5L equals "5"). */
public class QFilter {
    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] {property, cp, value});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public boolean matches(DynamicObject record) {
        for (Object[] condition : conditions) {
            Object value = condition[2];
            Collection<?> values = !"in".equals(condition[1]) ? Collections.singleton(value)
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
            String actual = Store.key(Store.value(record, (String) condition[0]));
            if (values.stream().noneMatch(v -> Objects.equals(actual, Store.key(v)))) {
                return false;
            }
        }
        return true;
    }
}
