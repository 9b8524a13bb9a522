/*
 * Runs the user API plugin in-process to check user creation and update, role assignment, open API
 * authorisation, per-row failures and permission checks. The acting user is switched through the
 * host.userId system property, roles are read through plain JDBC, and a bdm_config switch turns
 * the permission check off.
 */
package kd.imc.bdm.formplugin.org.webapi;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class AddUserWebApiPluginTest {
    /**
     * Permission item ids that grant gives to users in the permission test.
     */
    private static final String ADD_ITEM = "47156aff000000ac";
    private static final String MODIFY_ITEM = "4715a0df000000ac";
    private static long ouA;

    @BeforeClass
    public static void startHostWithOrgs() throws Exception {
        Main.main(new String[0]);
        // OU-B has no tax number; only OU-A receives roles below.
        AddOrgWebApiPluginTest.call("{\"tenantNo\":\"T100\",\"tenantName\":\"Tenant 100\",\"orgs\":["
            + "{\"ouNo\":\"OU-A\",\"name\":\"Org A\",\"taxNo\":\"91310000MA1K0000A1\"},{\"ouNo\":\"OU-B\",\"name\":\"Org B\"}]}");
        ouA = AddOrgWebApiPluginTest.one("bos_org", "number", "OU-A").getLong("id");
    }

    @After
    public void backToAdministrator() {
        // Clears the acting user set by the permission test so that later tests do not inherit it.
        System.clearProperty("host.userId");
    }

    private static JSONArray employees(String employees) {
        // The top-level code is 0000 even when single employees fail; per-employee results come
        // back as the data array.
        ApiResult result = new AddUserWebApiPlugin().doCustomService(JSON.parseObject("{\"employees\":" + employees + "}"));
        assertEquals("0000", result.getErrorCode());
        return (JSONArray) result.getData();
    }

    private static List<String> roles(long userId) throws Exception {
        List<String> roles = new ArrayList<>();
        // Reads t_perm_userrole through plain JDBC; each row becomes "org:role:source", ordered by
        // role id.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:bos");
             ResultSet rows = connection.createStatement().executeQuery(
                 "select forgid, froleid, fsource from t_perm_userrole where fuserid = " + userId + " order by froleid")) {
            while (rows.next()) {
                roles.add(rows.getLong(1) + ":" + rows.getLong(2) + ":" + rows.getString(3));
            }
        }
        return roles;
    }

    private static void grant(long userId, String item) {
        // Grants a user one bos_user permission item in app base.
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
        perm.putAll(JSON.parseObject("{\"app\":\"base\",\"entity\":\"bos_user\"}"));
        perm.set("user", userId);
        perm.set("permitem", item);
        SaveServiceHelper.save(new DynamicObject[] {perm});
    }

    @Test
    public void addsUsersWithRolesAndOpenApiAccessAndUpdatesOnRepeat() throws Exception {
        JSONArray result = employees("[{\"number\":\"E001\",\"name\":\"Zhang San\",\"phone\":\"13800000001\",\"email\":\"e1@example.com\","
            + "\"ouNos\":[{\"ouNo\":\"OU-A\",\"roleNos\":[\"R001\",\"R002\"]}]},"
            + "{\"number\":\"E002\",\"name\":\"Li Si\",\"ouNos\":[{\"ouNo\":\"OU-B\",\"roleNos\":[\"R003\"]}]}]");
        JSONObject zhang = result.getJSONObject(0);
        // With a phone the login name is the phone; without one, as for E002, it falls back to the
        // number.
        assertEquals(Arrays.asList(true, "13800000001", "Zhang San"), Arrays.asList(zhang.get("success"), zhang.get("userName"), zhang.get("name")));
        assertEquals("E002", result.getJSONObject(1).get("userName"));
        long zhangId = zhang.getLongValue("userId");
        long liId = result.getJSONObject(1).getLongValue("userId");

        DynamicObject user = BusinessDataServiceHelper.loadSingle(zhangId, "bos_user");
        assertEquals(Arrays.asList("E001", "Zhang San", "13800000001", "13800000001", "e1@example.com"), Arrays.asList(user.getString("number"),
            user.getString("name"), user.getString("username"), user.getString("phone"), user.getString("email")));
        assertEquals(ouA, ((List<Map<String, Object>>) user.get("entryentity")).get(0).get("dpt"));
        // Role numbers R001 and R002 appear as role ids 2001 and 2002 under OU-A, each with source
        // "2".
        assertEquals(Arrays.asList(ouA + ":2001:2", ouA + ":2002:2"), roles(zhangId));

        JSONObject again = employees("[{\"number\":\"E001\",\"name\":\"Zhang San\",\"phone\":\"13800000001\","
            + "\"ouNos\":[{\"ouNo\":\"OU-A\",\"roleNos\":[\"R003\"]}]}]").getJSONObject(0);
        assertEquals(zhangId, again.getLongValue("userId"));
        // Repeating E001 keeps its user id and replaces its roles instead of adding to them.
        assertEquals(Arrays.asList(ouA + ":2003:2"), roles(zhangId));

        DynamicObject[] authorizations = BusinessDataServiceHelper.load("open_apiauthorize", "", new QFilter[0]);
        // Three authorisation records, each listing both users exactly once, even after the
        // repeat.
        assertEquals(3, authorizations.length);
        for (DynamicObject authorization : authorizations) {
            List<Long> users = new ArrayList<>();
            authorization.getDynamicObjectCollection("api_users").forEach(row -> users.add(row.getLong("fbasedataid_id")));
            assertEquals(Arrays.asList(1, 1), Arrays.asList(Collections.frequency(users, zhangId), Collections.frequency(users, liId)));
        }
    }

    @Test
    public void checkedMistakes() {
        ApiResult noBody = new AddUserWebApiPlugin().doCustomService(null);
        assertEquals(Arrays.asList("0001", "参数为空"), Arrays.asList(noBody.getErrorCode(), noBody.getMessage()));
        // Each row holds a request, a code and a message; missing employees gives 0001, while a
        // missing number or name gives 0002.
        for (String[] mistake : new String[][] {{"{}", "0001", "employees参数为空"}, {"{\"employees\":[{\"name\":\"N\"}]}", "0002", "参数number为空"},
            {"{\"employees\":[{\"number\":\"N1\"}]}", "0002", "参数name为空"}}) {
            ApiResult result = new AddUserWebApiPlugin().doCustomService(JSON.parseObject(mistake[0]));
            assertEquals(Arrays.asList(mistake[1], mistake[2]), Arrays.asList(result.getErrorCode(), result.getMessage()));
        }

        // Rows are judged one by one: administrator is refused, E101 succeeds, and E102 fails
        // because E101 already holds that phone as its username.
        JSONArray result = employees("[{\"number\":\"administrator\",\"name\":\"A\"},{\"number\":\"E101\",\"name\":\"E\",\"phone\":\"13900000001\"},"
            + "{\"number\":\"E102\",\"name\":\"F\",\"phone\":\"13900000001\"}]");
        assertEquals(Arrays.asList(false, "创建用户失败，不支持新增/修改administrator"),
            Arrays.asList(result.getJSONObject(0).get("success"), result.getJSONObject(0).get("message")));
        assertEquals(true, result.getJSONObject(1).get("success"));
        assertEquals(Arrays.asList(false, "用户username“13900000001”已被其他用户使用。"),
            Arrays.asList(result.getJSONObject(2).get("success"), result.getJSONObject(2).get("message")));
    }

    @Test
    public void addNeedsTheAddItemUpdateTheModifyItemRolesTheAssignItemUnlessCheckIsOff() {
        String refused = "创建用户失败，无新增/修改用户权限";
        // User 77 holds only the add item: a new P001 succeeds, but the same number again, which
        // is an update, is refused.
        grant(77L, ADD_ITEM);
        System.setProperty("host.userId", "77");
        assertEquals(true, employees("[{\"number\":\"P001\",\"name\":\"P\"}]").getJSONObject(0).get("success"));
        assertEquals(refused, employees("[{\"number\":\"P001\",\"name\":\"P\"}]").getJSONObject(0).get("message"));
        JSONObject withRole = employees("[{\"number\":\"P004\",\"name\":\"P\",\"ouNos\":[{\"ouNo\":\"OU-A\",\"roleNos\":[\"R001\"]}]}]").getJSONObject(0);
        // A row with a role also needs the role-assignment permission; without it no user is
        // created and no userId is returned.
        assertEquals(Arrays.asList(false, "创建用户失败，无分配角色权限", null), Arrays.asList(withRole.get("success"), withRole.get("message"), withRole.get("userId")));

        // User 78 holds only the modify item: updating P001 works, but creating P002 is refused.
        grant(78L, MODIFY_ITEM);
        System.setProperty("host.userId", "78");
        assertEquals(true, employees("[{\"number\":\"P001\",\"name\":\"P\"}]").getJSONObject(0).get("success"));
        assertEquals(refused, employees("[{\"number\":\"P002\",\"name\":\"P\"}]").getJSONObject(0).get("message"));

        // check_auth "0" under bdm_add_user lets user 79, who has no grants, create P003;
        // resetting it to "1" turns the checks back on for later tests.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bdm_config");
        config.putAll(JSON.parseObject("{\"type\":\"bdm_add_user\",\"key\":\"check_auth\",\"value\":\"0\"}"));
        SaveServiceHelper.save(new DynamicObject[] {config});
        System.setProperty("host.userId", "79");
        assertEquals(true, employees("[{\"number\":\"P003\",\"name\":\"P\"}]").getJSONObject(0).get("success"));
        config.set("value", "1");
        SaveServiceHelper.save(new DynamicObject[] {config});
    }
}
