/*
 * Turns a third-party org number into an internal org number through bdm_third_org.
 */
package kd.imc.bdm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 第三方组织映射（bdm_third_org）
 */
public class ThirdOrgHelper {

    /**
     * 第三方组织编号对应的组织编号，无映射时为原编号
     */
    public static String getOrgNumberByThirdOrgNumber(String thirdOrgNumber) {
        DynamicObject thirdOrg = QueryServiceHelper.queryOne("bdm_third_org", "org_no", new QFilter("third_org_no", "=", thirdOrgNumber).toArray());
        // With no mapping the input number comes back unchanged, so callers may pass either kind
        // of number.
        return thirdOrg == null ? thirdOrgNumber : thirdOrg.getString("org_no");
    }
}
