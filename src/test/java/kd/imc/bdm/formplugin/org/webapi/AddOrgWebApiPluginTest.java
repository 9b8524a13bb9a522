/*
 * Runs the org API plugin in-process and checks the tenant root, the child orgs, the enterprise
 * records, the client settings and the licence permissions it stores. Other test classes in this
 * package reuse its call and one helpers to build their fixtures.
 */
package kd.imc.bdm.formplugin.org.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import host.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.junit.BeforeClass;
import org.junit.Test;

public class AddOrgWebApiPluginTest {
    /**
     * OU-A carries client credentials, an encryption key and licences "0" and "1"; OU-B has only a
     * tax number.
     */
    private static final String REQUEST = "{\"tenantNo\":\"T100\",\"tenantName\":\"Tenant 100\",\"orgs\":["
        + "{\"ouNo\":\"OU-A\",\"name\":\"Org A\",\"taxNo\":\"91310000MA1K0000A1\",\"clientId\":\"cid-123456\",\"clientSecret\":\"sec-abcdef\",\"encKey\":\"k1\",\"licenseSet\":[\"0\",\"1\"]},"
        + "{\"ouNo\":\"OU-B\",\"name\":\"Org B\",\"taxNo\":\"91310000MA1K0000B2\"}]}";
    /**
     * Entities whose row counts must stay the same when the request is repeated.
     */
    private static final List<String> ENTITIES = Arrays.asList("bos_org", "bdm_org", "bdm_enterprise_baseinfo",
        "bdm_enterprise_info", "er_bd_kdinvoicecloudcfg", "bdm_invoice_permission");

    @BeforeClass
    public static void startHost() throws Exception {
        Main.main(new String[0]);
    }

    static ApiResult call(String json) {
        return new AddOrgWebApiPlugin().doCustomService(JSON.parseObject(json));
    }

    /**
     * Loads one record through a single equality filter; gives null when nothing matches.
     */
    static DynamicObject one(String entity, String property, Object value) {
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter(property, "=", value).toArray());
    }

    private static List<Integer> counts() {
        // Row counts in ENTITIES order, so two lists compare entity by entity.
        return ENTITIES.stream().map(e -> BusinessDataServiceHelper.load(e, "", new QFilter[0]).length).collect(Collectors.toList());
    }

    private static List<String> permissions(DynamicObject epInfo) {
        // Each permission becomes "servergroup:authstate", and the list is sorted, for example
        // "1001:1".
        return Arrays.stream(BusinessDataServiceHelper.load("bdm_invoice_permission", "", new QFilter("epinfo", "=", epInfo).toArray()))
            .map(p -> p.getString("servergroup") + ":" + p.getString("authstate")).sorted().collect(Collectors.toList());
    }

    @Test
    public void addsTenantOrgsEnterprisesClientAndLicencesAndKeepsIdsOnRepeat() {
        ApiResult result = call(REQUEST);
        assertEquals("0000", result.getErrorCode());
        // The result data is the tenant root org id.
        long rootId = (Long) result.getData();
        assertEquals(rootId, one("bos_org", "number", "T100").getLong("id"));
        // The root sits under org 100000, and its bdm_org record is not a main org and has no
        // enterprise.
        assertEquals(100000L, one("bos_org", "number", "T100").getLong("parent"));
        DynamicObject rootBdm = BusinessDataServiceHelper.loadSingle(rootId, "bdm_org");
        assertEquals("0", rootBdm.getString("enterprisemainorg"));
        assertNull(rootBdm.getDynamicObject("epinfo"));

        for (String[] ou : new String[][] {{"OU-A", "Org A", "91310000MA1K0000A1"}, {"OU-B", "Org B", "91310000MA1K0000B2"}}) {
            DynamicObject org = one("bos_org", "number", ou[0]);
            assertEquals(rootId, org.getLong("parent"));
            DynamicObject bdmOrg = BusinessDataServiceHelper.loadSingle(org.getPkValue(), "bdm_org");
            // longnumber is the root id, a dot, then the org id; each taxed org is its
            // enterprise's main org, and the enterprise points back at it.
            assertEquals(rootId + "." + org.getPkValue(), bdmOrg.getString("longnumber"));
            assertEquals("1", bdmOrg.getString("enterprisemainorg"));
            DynamicObject epInfo = bdmOrg.getDynamicObject("epinfo");
            assertEquals(ou[2], epInfo.getString("number"));
            assertEquals(ou[1], epInfo.getString("name"));
            assertEquals(org.getLong("id"), epInfo.getLong("org"));
            assertNotNull(one("bdm_enterprise_info", "epinfo", epInfo));
        }
        DynamicObject ouA = one("bos_org", "number", "OU-A");
        DynamicObject client = one("er_bd_kdinvoicecloudcfg", "org", ouA);
        // Credentials are stored as sent and also in masked form, which keeps the first two and
        // last two characters around four asterisks.
        assertEquals(Arrays.asList("cid-123456", "sec-abcdef", "ci****56", "se****ef"), Arrays.asList(client.getString("client_id"),
            client.getString("client_secret"), client.getString("clients"), client.getString("clientkey")));
        // Licences "0" and "1" grant 1002 and 1001 with authstate "1"; OU-B sent no licences and
        // gets no permission.
        assertEquals(Arrays.asList("1001:1", "1002:1"), permissions(one("bdm_enterprise_baseinfo", "number", "91310000MA1K0000A1")));
        assertEquals(0, permissions(one("bdm_enterprise_baseinfo", "number", "91310000MA1K0000B2")).size());

        // A repeated request must return the same root id and add no rows to any listed entity.
        List<Integer> before = counts();
        assertEquals(rootId, call(REQUEST).getData());
        assertEquals(before, counts());
    }

    @Test
    public void checkedMistakes() {
        // A null body is rejected before any field is read.
        ApiResult noBody = new AddOrgWebApiPlugin().doCustomService(null);
        assertEquals(Arrays.asList("0001", "参数为空"), Arrays.asList(noBody.getErrorCode(), noBody.getMessage()));
        ApiResult noTenant = call("{\"orgs\":[]}");
        assertEquals(Arrays.asList("0001", "“租户编号”不能为空。"), Arrays.asList(noTenant.getErrorCode(), noTenant.getMessage()));

        // A blank name in the middle gives error 0003 with the root id as data. FIRST is kept and
        // LAST is never created, so orgs are handled in order, earlier ones are not rolled back,
        // and processing stops at the first bad one.
        ApiResult blankName = call("{\"tenantNo\":\"T200\",\"tenantName\":\"T\",\"orgs\":[{\"ouNo\":\"FIRST\",\"name\":\"First\"},"
            + "{\"ouNo\":\"BLANK\",\"name\":\" \"},{\"ouNo\":\"LAST\",\"name\":\"Last\"}]}");
        assertEquals(Arrays.asList("0003", "组织名称不能为空。"), Arrays.asList(blankName.getErrorCode(), blankName.getMessage()));
        assertEquals(one("bos_org", "number", "T200").getPkValue(), blankName.getData());
        assertNotNull(one("bos_org", "number", "FIRST"));
        assertNull(one("bos_org", "number", "LAST"));
    }

    @Test
    public void licenceZeroIsCollectAndOnlyStringsMatch() {
        // L-1's "0" grants only 1002; L-2's "2" is unknown and the number 1 is not the string "1",
        // so L-2 gets nothing.
        call("{\"tenantNo\":\"T300\",\"tenantName\":\"T\",\"orgs\":[{\"ouNo\":\"L-1\",\"name\":\"L 1\",\"taxNo\":\"TAX-L1\",\"licenseSet\":[\"0\"]},"
            + "{\"ouNo\":\"L-2\",\"name\":\"L 2\",\"taxNo\":\"TAX-L2\",\"licenseSet\":[\"2\",1]}]}");
        assertEquals(Arrays.asList("1002:1"), permissions(one("bdm_enterprise_baseinfo", "number", "TAX-L1")));
        assertEquals(0, permissions(one("bdm_enterprise_baseinfo", "number", "TAX-L2")).size());
    }

    @Test
    public void thirdPartyOrgKeepsItsMapping() {
        AddorgService service = new AddorgService();
        // A parent id of 0 creates a bdm_third_org mapping from THIRD-1 to the generated org
        // number and id, and places the org under 100000.
        OrgParam first = service.addOrg("T100", "Tenant 100", "THIRD-1", "Third 1", null, 0L);
        DynamicObject mapping = one("bdm_third_org", "third_org_no", "THIRD-1");
        assertEquals(first.getNumber(), mapping.getString("org_no"));
        assertEquals(first.getId(), mapping.getLong("orgid"));
        assertEquals(100000L, one("bos_org", "number", first.getNumber()).getLong("parent"));

        // A second call with the same third-party number returns the mapped org instead of
        // creating a new one.
        OrgParam second = service.addOrg("T100", "Tenant 100", "THIRD-1", "Third 1", null, 0L);
        assertEquals(Arrays.asList(first.getId(), first.getNumber()), Arrays.asList(second.getId(), second.getNumber()));
    }
}
