/*
 * Sends an activation request for one device and, only on a success reply, stamps and saves its
 * activation time.
 */
package kd.imc.bdm.formplugin.equipment;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.MsgSender;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

/**
 * 税务设备列表
 */
public class EquipmentListPlugin {

    /**
     * 向税务设备服务发起设备激活，成功时记录激活时间
     */
    public static MsgResponse doEquipmentActiveRequest(DynamicObject equipment) {
        JSONObject request = new JSONObject();
        request.put("equipmentNo", equipment.getString("equipmentno"));
        request.put("equipmentType", equipment.getString("equipmenttype"));
        // The device's epinfo must be set, because its number is read without a null check.
        request.put("taxNo", equipment.getDynamicObject("epinfo").getString("number"));
        MsgResponse response = MsgSender.send("active", request);
        // The code is compared with "0000" ignoring case; a missing errorCode is null and counts
        // as failure.
        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(response.getErrorCode())) {
            equipment.set("activetime", new Date());
            ImcSaveServiceHelper.update(equipment);
        }
        // The reply is returned in every case, so callers can act on failures.
        return response;
    }
}
