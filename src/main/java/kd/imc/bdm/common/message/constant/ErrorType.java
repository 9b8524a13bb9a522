/*
 * Pairs API result codes with their Chinese messages; callers compare replies against SUCCESS's
 * code "0000" to detect success.
 */
package kd.imc.bdm.common.message.constant;

/**
 * 接口错误码及提示
 */
public enum ErrorType {
    SUCCESS("0000", "成功"),
    EMPTY_PARAM("0001", "参数为空"),
    FI_PARAM_ERROR("0002", "参数错误"),
    COLLECT_0537("0537", "税号对应的企业不存在");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
