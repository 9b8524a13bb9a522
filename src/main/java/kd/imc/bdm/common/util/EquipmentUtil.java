/*
 * Loads every bdm_tax_equipment row whose epinfo equals the given org's epinfo value.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税务设备查询
 */
public class EquipmentUtil {

    /**
     * 组织所属企业（epinfo）的全部税务设备
     */
    public static DynamicObject[] getEquipmentDynamicObjectsByOrg(DynamicObject org) {
        // org must not be null; its epinfo value goes into the filter as it is.
        return BusinessDataServiceHelper.load("bdm_tax_equipment", "", new QFilter("epinfo", "=", org.get("epinfo")).toArray());
    }
}
