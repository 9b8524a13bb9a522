package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Stand-in for the host platform: the permission items a user holds, from the seeded perm_userperm. */
public class PermissionServiceHelper {

    public static boolean checkPermission(Long userId, String appId, String entity, String permItemId) {
        return QueryServiceHelper.queryOne("perm_userperm", "id", new QFilter("user", "=", userId).and("app", "=", appId)
            .and("entity", "=", entity).and("permitem", "=", permItemId).toArray()) != null;
    }
}
