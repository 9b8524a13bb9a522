package host;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Small replacement for the outside service that activates tax devices and issues certificates
 * (CA). Its data: which device was issued to which tax number (taxcloud_device, seeded), and the
 * certificates it has issued (taxcloud_cert).
 */
public class DeviceService {

    static JSONObject active(JSONObject request) {
        DynamicObject device = QueryServiceHelper.queryOne("taxcloud_device", "taxno", new QFilter("equipmentno", "=", request.getString("equipmentNo"))
            .and("equipmenttype", "=", request.getString("equipmentType")).toArray());
        if (device == null || !device.getString("taxno").equals(request.getString("taxNo"))) {
            return answer("1001", "设备未发放给该税号", null);
        }
        return answer("0000", "激活成功", null);
    }

    static JSONObject applyCa(JSONObject request) {
        DynamicObject cert = BusinessDataServiceHelper.newDynamicObject("taxcloud_cert");
        cert.set("taxno", request.getString("taxNo"));
        cert.set("name", request.getString("name"));
        cert.set("serialno", String.format("%016X", ID.genLongId()));
        SaveServiceHelper.save(new DynamicObject[] {cert});
        return answer("0000", "证书申请成功", cert.getString("serialno"));
    }

    private static JSONObject answer(String errorCode, String errorMsg, String data) {
        JSONObject answer = new JSONObject();
        answer.put("errorCode", errorCode);
        answer.put("errorMsg", errorMsg);
        answer.put("data", data);
        return answer;
    }
}
