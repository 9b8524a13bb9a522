/*
 * Lists the two invoice service groups and exposes each group's number as text.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票服务授权类型，即 bdm_invoice_permission 的服务组编号
 */
public enum PermissionEnum {
    // 开票服务
    ISSUE_INVOICE_SERVICE("1001"),
    // 收票服务
    COLLECT_INVOICE_SERVICE("1002");

    private final String permissionNo;

    PermissionEnum(String permissionNo) {
        this.permissionNo = permissionNo;
    }

    /**
     * Callers compare this value as a string, for example "1001" for the issue service.
     */
    public String getPermissionNo() {
        return permissionNo;
    }
}
