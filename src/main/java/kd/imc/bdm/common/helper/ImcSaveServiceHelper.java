/*
 * Sends single and batch saves through one SaveServiceHelper.save call on an array.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存（新增或更新）单据
 */
public class ImcSaveServiceHelper {

    /**
     * save and update take the same path: each wraps the object in a one-element array.
     */
    public static void save(DynamicObject object) {
        update(new DynamicObject[] {object});
    }

    public static void update(DynamicObject object) {
        update(new DynamicObject[] {object});
    }

    public static void update(DynamicObject[] objects) {
        SaveServiceHelper.save(objects);
    }
}
