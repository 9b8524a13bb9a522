/*
 * Creates or reuses bdm_invoice_permission records keyed by enterprise and service group.
 * savePermission first resolves an org's enterprise, then runs save for each group before it
 * writes the auth state.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 企业发票服务授权（bdm_invoice_permission）
 */
public class InputPermissionUtils {

    /**
     * 保存企业某服务组的授权记录，已有则沿用
     */
    public static DynamicObject save(long orgId, Object epInfoId, String serverGroup) {
        // The lookup key is epinfo plus servergroup, so repeated calls update one record instead
        // of adding duplicates.
        DynamicObject permission = BusinessDataServiceHelper.loadSingle("bdm_invoice_permission", "",
            new QFilter("epinfo", "=", epInfoId).and("servergroup", "=", serverGroup).toArray());
        if (permission == null) {
            permission = BusinessDataServiceHelper.newDynamicObject("bdm_invoice_permission");
        }
        // org is overwritten on each call, so the record points at the most recent caller's org.
        permission.set("org", orgId);
        permission.set("epinfo", epInfoId);
        permission.set("servergroup", serverGroup);
        ImcSaveServiceHelper.save(permission);
        return permission;
    }

    /**
     * 为组织所属企业授权各服务组，并设置授权状态
     */
    public static void savePermission(Long orgId, String[] serverGroups, String authState) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        // An org with no enterprise (epinfo id 0) is skipped without any error.
        if (org == null || DynamicObjectUtil.getDynamicObjectLongValue(org.get("epinfo")) == 0L) {
            return;
        }
        for (String serverGroup : serverGroups) {
            DynamicObject permission = save(orgId, org.get("epinfo"), serverGroup);
            // authstate is set on the object that save returned and stored by a second save; an
            // empty group array writes nothing.
            permission.set("authstate", authState);
            ImcSaveServiceHelper.update(permission);
        }
    }
}
