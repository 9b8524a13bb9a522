package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform: inserts or replaces each record by its id; one without id gets a new
 * id in the very object passed in. */
public class SaveServiceHelper {

    public static void save(DynamicObject[] records) {
        for (DynamicObject record : records) {
            Store.save(record);
        }
    }
}
