/*
 * Turns a base-data value into a long id.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 基础资料取值
 */
public class DynamicObjectUtil {

    /**
     * 基础资料的主键或数值，为空时为 0
     */
    public static long getDynamicObjectLongValue(Object value) {
        // A DynamicObject is unwrapped to its primary key and checked again; a Number gives its
        // long value, while null or a String such as "42" gives 0.
        if (value instanceof DynamicObject) {
            return getDynamicObjectLongValue(((DynamicObject) value).getPkValue());
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
