package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.StringUtils;
import kd.bos.org.model.OrgParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for the host platform: the org service; a bos_org under parentId, a blank name refused. */
public class OrgUnitServiceHelper {

    public static void add(OrgParam param) {
        if (StringUtils.isBlank(param.getName())) {
            param.setSuccess(false);
            param.setMsg("组织名称不能为空。");
            return;
        }
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", param.getNumber());
        org.set("name", param.getName());
        org.set("parent", param.getParentId());
        SaveServiceHelper.save(new DynamicObject[] {org});
        param.setId(org.getLong("id"));
        param.setSuccess(true);
    }

    /** The seeded root org. */
    public static long getRootOrgId() {
        return 100000L;
    }
}
