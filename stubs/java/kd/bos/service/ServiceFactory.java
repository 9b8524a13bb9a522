package kd.bos.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stand-in for the host platform: serves the user service, which keeps bos_user records; a number or
 * username that another user holds is refused. */
public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        // Only the user service exists here: asking for any other type fails the cast, whereas the
        // platform serves each service interface.
        return type.cast((IUserService) ServiceFactory::addOrUpdate);
    }

    private static void addOrUpdate(List<UserParam> params) {
        for (UserParam param : params) {
            param.setMsg(takenBy(param));
            param.setSuccess(param.getMsg() == null);
            if (param.isSuccess()) {
                DynamicObject user = param.getId() == 0L ? BusinessDataServiceHelper.newDynamicObject("bos_user")
                    : BusinessDataServiceHelper.loadSingle(param.getId(), "bos_user");
                user.putAll(param.getDataMap());
                SaveServiceHelper.save(new DynamicObject[] {user});
                param.setId(user.getLong("id"));
            }
        }
    }

    private static String takenBy(UserParam param) {
        for (String field : new String[] {"number", "username"}) {
            Object value = param.getDataMap().get(field);
            for (DynamicObject other : QueryServiceHelper.query("bos_user", "id", new QFilter(field, "=", value).toArray())) {
                if (other.getLong("id") != param.getId()) {
                    return String.format("用户%s“%s”已被其他用户使用。", field, value);
                }
            }
        }
        return null;
    }
}
