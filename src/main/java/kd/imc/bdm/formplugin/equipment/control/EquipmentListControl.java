/*
 * Marks a device as authorised by setting authstatus to "1" and saving it straight away.
 */
package kd.imc.bdm.formplugin.equipment.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 税务设备操作
 */
public class EquipmentListControl {

    /**
     * 设备授权
     */
    public void activeEquipment(DynamicObject equipment) {
        equipment.set("authstatus", "1");
        ImcSaveServiceHelper.update(equipment);
    }
}
