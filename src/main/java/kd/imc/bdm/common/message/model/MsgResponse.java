/*
 * Reads errorCode, errorMsg and data from a reply object as strings, and absent keys become null.
 */
package kd.imc.bdm.common.message.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 税务设备服务的应答
 */
public class MsgResponse {
    private final String errorCode;
    private final String errorMsg;
    private final String data;

    public MsgResponse(JSONObject answer) {
        this.errorCode = answer.getString("errorCode");
        this.errorMsg = answer.getString("errorMsg");
        this.data = answer.getString("data");
    }

    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        // data is appended only when present: code "0000", message 成功 and no data give "0000 成功".
        return errorCode + " " + errorMsg + (data == null ? "" : " " + data);
    }
}
