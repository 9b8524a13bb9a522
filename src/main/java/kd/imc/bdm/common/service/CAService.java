/*
 * Asks for a certificate for each enterprise in turn by posting its tax number and name to the
 * applyca endpoint and logging the reply.
 */
package kd.imc.bdm.common.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.MsgSender;

/**
 * 企业证书（CA）申请
 */
public class CAService {
    private static Log logger = LogFactory.getLog(CAService.class);

    public static void batchApplyCA(List<DynamicObject> epInfos) {
        for (DynamicObject epInfo : epInfos) {
            JSONObject request = new JSONObject();
            request.put("taxNo", epInfo.getString("number"));
            request.put("name", epInfo.getString("name"));
            // The reply is only logged, so an error code does not stop the loop, but a transport
            // failure throws and skips the remaining enterprises.
            logger.info("税号{}申请证书结果：{}", epInfo.getString("number"), MsgSender.send("applyca", request));
        }
    }
}
