/*
 * Exposes a web API that creates or updates platform users from an "employees" JSON array and
 * returns that array with per-employee results added. For each employee, doCustomService checks
 * the required fields and role-assignment rights, then resolves a default organization. It then
 * creates or updates the user through IUserService, replaces the user's roles in each listed
 * organization, and adds the user to open-service authorizations. A KDBizException thrown for one
 * employee is recorded on that employee's entry as success=false and a message, and the loop goes
 * on to the next employee. Permission checks are skipped when the bdm_add_user/check_auth config
 * value is "0".
 */
package kd.imc.bdm.formplugin.org.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.UserParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;

public class AddUserWebApiPlugin implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(AddUserWebApiPlugin.class);
    // 用户分配角色的权限项
    private static final String ASSIGN_ROLE_PERM_ITEM = "bos_user_assignrole";

    /**
     * Error code "0000" means the request was accepted; "0001" marks a missing input, and "0002"
     * marks a missing number or name. A missing number or name returns at once, so setData is not
     * reached and entries handled earlier are not returned. Each other entry gets success, and on
     * success also userId, userName and name from addOrUpdateUser. Only KDBizException is caught
     * per employee; any other exception leaves this method.
     */
    @Override
    @SuppressWarnings("unchecked")
    public ApiResult doCustomService(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        result.setSuccess(true);
        result.setErrorCode("0000");//设置错误码
        if(params == null) {
            result.setErrorCode("0001");
            result.setMessage(ResManager.loadKDString("参数为空","AddUserWebApiPlugin_0","imc-bdm-webapi",new Object[0]));
            return result;
        }
        // The params map is serialized and parsed again so fastjson can read the nested arrays and
        // objects in a uniform way.
        String json = SerializationUtils.toJsonString(params);
        logger.info("新增用户参数{}",json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        JSONArray employees = jsonObj.getJSONArray("employees");
        if (CollectionUtils.isEmpty(employees)){
            result.setErrorCode("0001");
            result.setMessage(ResManager.loadKDString("employees参数为空","AddUserWebApiPlugin_1","imc-bdm-webapi",new Object[0]));
            return result;
        }
        String name;
        String number;
        for (int i = 0; i < employees.size(); i++) {
            JSONObject object = employees.getJSONObject(i);
            try {
                // 姓名
                name = object.getString("name");
                // 工号
                number = object.getString("number");
                if (StringUtils.isEmpty(number)){
                    result.setErrorCode("0002");
                    result.setMessage(ResManager.loadKDString("参数number为空","AddUserWebApiPlugin_2","imc-bdm-webapi",new Object[0]));
                    return result;
                }
                if (StringUtils.isEmpty(name)){
                    result.setErrorCode("0002");
                    result.setMessage(ResManager.loadKDString("参数name为空","AddUserWebApiPlugin_3","imc-bdm-webapi",new Object[0]));
                    return result;
                }
                // 手机号
                String phone = object.getString("phone");
                // 邮箱
                String email = object.getString("email");

                // 开票组织
                JSONArray ouNos = object.getJSONArray("ouNos");
                // The role check runs before any write, so a caller without role rights gets no
                // user created for this employee.
                checkCurrentUserCanAssignRole(ouNos);
                // The default org becomes the department of the user's single position entry.
                Long defOrg = getDefaultOrg(ouNos);
                Map<String, Object> userInfo = addOrUpdateUser(number, name, phone, email, defOrg);
                if (!CollectionUtils.isEmpty(userInfo)){
                    Long userId = (Long)userInfo.get("userId");
                    // The ouNos null check is inside the loop condition, so an employee with no
                    // organizations still gets a user and open-service authorization.
                    for (int j = 0; ouNos != null && j < ouNos.size(); j++) {
                        JSONObject ou = ouNos.getJSONObject(j);
                        String ouNo = ou.getString("ouNo");
                        Long orgId = getOrgId(ouNo);
                        JSONArray roleNos = ou.getJSONArray("roleNos");
                        List<Object> roleList = getRoleIds(roleNos);

                        // An organization number that does not resolve, or role numbers that match
                        // no roles, are skipped without error and without changing that
                        // organization's existing roles.
                        if (orgId != null && !CollectionUtils.isEmpty(roleList)){
                            addUserOrg(userId, roleList, orgId);
                        }
                    }
                    addOpenServiceAuth(userId);
                    // The user fields are merged into the caller's JSON entry, and that entry is
                    // what ends up in the response data.
                    object.putAll(userInfo);
                }

                object.put("success", true);
            }catch (KDBizException ex){
                object.put("success", false);
                object.put("message", ex.getErrorCode().getMessage());
            }
        }
        result.setData(employees);
        return result;
    }

    /**
     * Takes the first ouNo that resolves to a positive org id. For example, with ["X","A"] where
     * only "A" resolves (to 200), it returns 200. If none resolve or ouNos is null, it falls back
     * to the org of the current request context.
     */
    private Long getDefaultOrg(JSONArray ouNos) {
        if (ouNos != null){
            for (int j = 0; j < ouNos.size(); j++) {
                JSONObject ou = ouNos.getJSONObject(j);
                String ouNo = ou.getString("ouNo");
                Long orgId = getOrgId(ouNo);
                if (orgId != null && orgId > 0){
                    return orgId;
                }
            }
        }

        RequestContext request = RequestContext.get();
        return request.getOrgId();
    }

    /**
     * A user whose number already exists is updated through its id; otherwise id stays 0, which
     * the user service treats as a new user. The login name is the phone when one is given,
     * otherwise the number. For example, number "E01" with phone "13800000000" gives username
     * "13800000000", and with no phone it gives "E01". Returns userId, userName and name, or
     * throws KDBizException with the service's message on failure.
     */
    private Map<String, Object> addOrUpdateUser(String number, String name, String phone, String email, Long dept) {
        QFilter filter = new QFilter("number","=", number);
        DynamicObject userObject = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] {filter});
        Long id = 0L;
        if (userObject != null){
            // 存在则更新
            logger.info("用户已经存在number:{},phone:{},email:{}",number, phone, email);
            id = userObject.getLong("id");
        }
        // id == 0L selects the create-permission item and any other id selects the
        // modify-permission item.
        checkCurrentUserHasPermission(number,id == 0L);

        List<UserParam> paramList = new ArrayList<>();
        UserParam user = new UserParam();
        // 是否有已有用户的UserId，根据用户number查，
        user.setId(id);
        Map<String,Object> dataMap = new HashMap<>();
        dataMap.put("number", number);
        String username=number;
        if(!StringUtils.isEmpty(phone)) {
            username = phone;
        }
        dataMap.put("name", name);
        dataMap.put("username",username);
        // 用户类型
        dataMap.put("usertype", "1");
        // 电话号码
        dataMap.put("phone", phone);
        // 邮箱
        dataMap.put("email", email);
        // 身份证
        dataMap.put("idcard", "");
        // 生日
        dataMap.put("birthday", "1993-8-8");
        // 性别
        dataMap.put("gender", "1");
        dataMap.put("picturefield", "");
        // 任职信息
        List<Map<String,Object>> posList = new ArrayList<>(4);
        // dpt部门
        Map<String,Object> entryentity = new HashMap<>(4);
        // The dpt value comes from getDefaultOrg and can be the request context org.
        entryentity.put("dpt", dept);
        // 职位
        entryentity.put("position",ResManager.loadKDString("职员","AddUserWebApiPlugin_4","imc-bdm-webapi",new Object[0]));
        entryentity.put("isincharge", false);
        entryentity.put("ispartjob", false);
        // 序号
        entryentity.put("seq", 1);

        posList.add(entryentity);
        dataMap.put("entryentity", posList);
        user.setDataMap(dataMap);

        paramList.add(user);
        IUserService userService = ServiceFactory.getService(IUserService.class);
        // addOrUpdate writes the outcome (success flag, message, id) back into each UserParam,
        // which the loop below reads.
        userService.addOrUpdate(paramList);

        // paramList holds exactly one entry, so the loop returns or throws on its first pass. The
        // trailing throw is reached only if the list were empty.
        for(UserParam userResult : paramList) {
            if(!userResult.isSuccess()) {
                throw new KDBizException(new ErrorCode("0001", userResult.getMsg()));
            }else {
                Map<String, Object> userInfo = new HashMap<>(4);
                userInfo.put("userId", userResult.getId());
                userInfo.put("userName", username);
                userInfo.put("name", name);
                return userInfo;
            }
        }
        throw new KDBizException(new ErrorCode("0002",ResManager.loadKDString("创建用户失败","AddUserWebApiPlugin_5","imc-bdm-webapi",new Object[0])));
    }

    /**
     * The "administrator" number is rejected even when permission checking is turned off.
     * Otherwise, any check_auth value other than "0", including a missing one, makes the current
     * user need the create or modify permission on bos_user.
     */
    public void checkCurrentUserHasPermission(String number,boolean isNew){
        if("administrator".equals(number)){
            throw new KDBizException(new ErrorCode("0004",ResManager.loadKDString("创建用户失败，不支持新增/修改administrator","AddUserWebApiPlugin_7","imc-bdm-webapi",new Object[0])));
        }
        String check  = ImcConfigUtil.getValue("bdm_add_user", "check_auth");
        if(!"0".equals(check)) {
            String userId = RequestContext.get().getUserId();
            //获取权限
            boolean hasPermission = PermissionServiceHelper
                    .checkPermission(Long.parseLong(userId), "base", "bos_user", isNew?"47156aff000000ac":"4715a0df000000ac");
            if (!hasPermission) {
                throw new KDBizException(new ErrorCode("0003", ResManager.loadKDString("创建用户失败，无新增/修改用户权限", "AddUserWebApiPlugin_6","imc-bdm-webapi", new Object[0])));
            }
        }
    }

    /**
     * 请求中带角色时，校验当前用户有分配角色权限
     */
    private void checkCurrentUserCanAssignRole(JSONArray ouNos) {
        // Only the first organization entry that has non-empty roleNos triggers the check, and the
        // method returns right after it, so the permission is checked at most once per employee.
        for (int j = 0; ouNos != null && j < ouNos.size(); j++) {
            if (!CollectionUtils.isEmpty(ouNos.getJSONObject(j).getJSONArray("roleNos"))) {
                if (!"0".equals(ImcConfigUtil.getValue("bdm_add_user", "check_auth"))
                        && !PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId()), "base", "bos_user", ASSIGN_ROLE_PERM_ITEM)) {
                    throw new KDBizException(new ErrorCode("0003", ResManager.loadKDString("创建用户失败，无分配角色权限", "AddUserWebApiPlugin_8","imc-bdm-webapi", new Object[0])));
                }
                return;
            }
        }
    }

    /**
     * Returns null, not an empty list, when no role numbers are given or none match. At most 100
     * role ids are read.
     */
    private List<Object> getRoleIds(JSONArray roleNumbers){
        if (roleNumbers == null || roleNumbers.isEmpty()){
            return null;
        }
        QFilter filter = new QFilter("number","in", roleNumbers);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("perm_role", new QFilter[]{filter}, "id", 100);
        if (!CollectionUtils.isEmpty(ids)){
            return ids;
        }
        return null;
    }

    /**
     * First matches a platform organization by number. If that fails, it matches a third-party org
     * mapping by third_org_no and returns its mapped orgid. An empty number returns null without
     * querying.
     */
    private Long getOrgId(String orgNumber) {
        if(StringUtils.isEmpty(orgNumber)) {
            return null;
        }
        QFilter idFilter = new QFilter("number","=",orgNumber);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id, number, name", new QFilter[] { idFilter });
        if (org != null){
            return org.getLong("id");
        }
        idFilter = new QFilter("third_org_no","=",orgNumber);
        DynamicObject thirdOrg = QueryServiceHelper.queryOne("bdm_third_org", "id,third_org_no,org_no,orgid", new QFilter[] { idFilter });
        if(thirdOrg!=null){
            return thirdOrg.getLong("orgid");
        }
        logger.info("组织不存在number:{}",orgNumber);
        return null;
    }

    /**
     * 为用户在指定组织下分配角色，先删除该组织下原有的角色
     */
    private void addUserOrg(Long userId,List<Object> roleIds, Long orgId) {
        if (orgId == null || roleIds == null || roleIds.isEmpty()){
            return;
        }
        // 删除用户在该组织下已有的角色
        String deleteSql = "delete from t_perm_userrole where fuserid=? and forgid=?";
        DB.execute(DBRoute.basedata,deleteSql,new Object[]{userId,orgId});

        // One generated id per role, so newFids[i] lines up with roleIds.get(i) in the batch
        // below.
        String[] newFids = DB.genStringIds("t_perm_userrole", roleIds.size());
        String fsource = "2";
        String fisincludesuborg = "0";
        String fdimtype = "bos_org";

        String sql = "insert into t_perm_userrole(fid,forgid,fuserid,froleid,fisincludesuborg,fsource,fdimtype) values (?,?,?,?,?,?,?)";

        // 批量处理
        List<Object[]> list = new ArrayList<>(roleIds.size());
        for (int i = 0; i < roleIds.size(); i++) {
            list.add(new Object[] { newFids[i], orgId, userId, roleIds.get(i), fisincludesuborg, fsource, fdimtype });
        }
        // 批量插入
        DB.executeBatch(DBRoute.basedata, sql, list);
    }

    /**
     * 为用户授权开放服务
     */
    private void addOpenServiceAuth(Long userId){
        QFilter filter = new QFilter("appid", "in", new String[] {"0QHC5B1PZ/Z3", "0QHC=8NRINCF", "0QHC8968SM1T"});
        QFilter status = new QFilter("enable", "=", "1");
        DynamicObjectCollection serviceList = QueryServiceHelper.query("open_apiservice_new", "id,number", new QFilter[] {filter, status});
        if (CollectionUtils.isEmpty(serviceList)){
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("open_apiauthorize");

        List<DynamicObject> objects = new ArrayList<>(serviceList.size());
        for (DynamicObject value : serviceList) {
            Object pk = null;
            String apiNumber = value.getString("number");
            QFilter[] filters = {new QFilter("api_number", "=", apiNumber)};
            DynamicObject object = QueryServiceHelper.queryOne("open_apiauthorize", "id,api_number", filters);
            if (object != null){
                pk = object.get("id");
                object = BusinessDataServiceHelper.loadSingle(pk, "open_apiauthorize");
            }else {
                object = new DynamicObject(type);
            }
            DynamicObjectCollection userCollection = object.getDynamicObjectCollection("api_users");
            Long addUserId = getUserIdToAdd(userCollection, userId);
            // A null result means the user is already authorized for this API, so the record is
            // neither changed nor saved again.
            if (addUserId != null){
                DynamicObject obj = userCollection.addNew();
                obj.set("fbasedataid_id", addUserId);
                object.set("api_number", apiNumber);
                object.set("api_users", userCollection);
                objects.add(object);
            }
        }
        if (!CollectionUtils.isEmpty(objects)){
            SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Returns null when userId already appears in the collection, otherwise returns userId itself.
     */
    private Long getUserIdToAdd(DynamicObjectCollection userCollection, Long userId) {
        for (DynamicObject obj : userCollection) {
            Long user = obj.getLong("fbasedataid_id");
            if (user != null && user.equals(userId)){
                return null;
            }
        }
        return userId;
    }

}
