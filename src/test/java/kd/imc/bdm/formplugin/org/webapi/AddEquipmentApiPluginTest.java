/*
 * Runs the equipment API plugin in-process against a started host. Setup creates tenant T100 with
 * orgs OU-A and OU-B, two child orgs under OU-A, and one enterprise that has no org. The tests
 * read the stored records back to check service authorisation, device activation, distribution
 * through devlist_tag, certificate application, whole-request rollback and the order of validation
 * messages. Setup results live in static fields and the store is never reset, so each test uses
 * its own device numbers.
 */
package kd.imc.bdm.formplugin.org.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;

import host.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import org.junit.BeforeClass;
import org.junit.Test;

public class AddEquipmentApiPluginTest {
    private static final String TAX_NO = "91310000MA1K0000A1";
    /**
     * Request prefix for the issue service on OU-A's tax number; callers append the equipment
     * array and the closing brace.
     */
    private static final String ISSUE = "{\"taxNo\":\"" + TAX_NO + "\",\"authType\":\"1001\",\"equipmentNos\":";
    private static long ouA;
    private static long sub1;
    private static long sub2;

    @BeforeClass
    public static void startHostWithOrgs() throws Exception {
        Main.main(new String[0]);
        // Reuses the org API test helper to create the tenant; OU-A carries TAX_NO and OU-B a
        // second tax number.
        AddOrgWebApiPluginTest.call("{\"tenantNo\":\"T100\",\"tenantName\":\"Tenant 100\",\"orgs\":["
            + "{\"ouNo\":\"OU-A\",\"name\":\"Org A\",\"taxNo\":\"" + TAX_NO + "\"},{\"ouNo\":\"OU-B\",\"name\":\"Org B\",\"taxNo\":\"91310000MA1K0000B2\"}]}");
        ouA = AddOrgWebApiPluginTest.one("bos_org", "number", "OU-A").getLong("id");
        AddorgService service = new AddorgService();
        long[] subs = new long[2];
        // Each child gets an org with OU-A passed as its parent, plus a bdm_org record that the
        // tests later load by id.
        for (int i = 0; i < 2; i++) {
            OrgParam sub = service.addOrg("T100", "Tenant 100", "SUB-" + (i + 1), "Sub " + (i + 1), null, ouA);
            service.addBdmOrg(ouA, sub.getId(), sub.getNumber(), "Sub " + (i + 1), null, null);
            subs[i] = sub.getId();
        }
        sub1 = subs[0];
        sub2 = subs[1];
        // An enterprise with no org behind it, used by the 该组织未初始化 row of the mistakes table.
        service.addEpBaseInfo("91310000MA1K0000N0", "No main org");
    }

    private static ApiResult call(String json) {
        // Calls the plugin directly with a parsed body, with no HTTP layer in between.
        return new AddEquipmentApiPlugin().doCustomService(JSON.parseObject(json));
    }

    private static DynamicObject device(String number) {
        // Gives null when no device with that number was saved; the rollback and mistakes tests
        // rely on this.
        return AddOrgWebApiPluginTest.one("bdm_tax_equipment", "equipmentno", number);
    }

    private static List<String> tags(long orgId) {
        // devlist_tag holds comma-separated device ids; sorting them makes comparisons independent
        // of order.
        String[] tags = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org").getString("devlist_tag").split(",");
        Arrays.sort(tags);
        return Arrays.asList(tags);
    }

    private static List<String> ids(String... numbers) {
        // Device numbers become sorted primary-key strings, the same form that tags returns.
        String[] ids = Arrays.stream(numbers).map(n -> device(n).getPkValue().toString()).sorted().toArray(String[]::new);
        return Arrays.asList(ids);
    }

    @Test
    public void collectServiceAuthorisesOnceAndBindsTheSubOrg() {
        // Collect service (1002) for SUB-1, sent twice to show that the second call adds nothing.
        String request = "{\"taxNo\":\"" + TAX_NO + "\",\"authType\":\"1002\",\"orgNumbers\":[\"SUB-1\"]}";
        assertEquals("0000", call(request).getErrorCode());
        assertEquals("0000", call(request).getErrorCode());
        DynamicObject[] permissions = BusinessDataServiceHelper.load("bdm_invoice_permission", "",
            new QFilter("epinfo.number", "=", TAX_NO).and("servergroup", "=", "1002").toArray());
        // Exactly one permission record exists after two calls, with authstate and userfield both
        // "1" and an auth date set.
        assertEquals(1, permissions.length);
        assertEquals(Arrays.asList("1", "1"), Arrays.asList(permissions[0].getString("authstate"), permissions[0].getString("userfield")));
        assertNotNull(permissions[0].get("authdate"));
        DynamicObject sub = BusinessDataServiceHelper.loadSingle(sub1, "bdm_org");
        assertEquals(TAX_NO, sub.getDynamicObject("epinfo").getString("number"));
        // SUB-1 is bound to OU-A's enterprise but is not marked as its main org.
        assertEquals("0", sub.getString("enterprisemainorg"));
    }

    @Test
    public void issueServiceActivatesAndDistributesDevicesAndAppliesForTheCertificate() throws Exception {
        // Two devices: a type 1 disk with quotas and signers for SUB-1 and SUB-2, and a type 2
        // disk for SUB-1 only.
        String request = ISSUE + "[{\"equipmentNo\":\"33100000000001\",\"equipmentType\":\"1\",\"equipmentName\":\"Disk 1\",\"paperCommonQuota\":10000,"
            + "\"eleCommonQuota\":5000,\"drawer\":\"D\",\"reviewer\":\"R\",\"payee\":\"P\",\"orgNumbers\":[\"SUB-1\",\"SUB-2\"]},"
            + "{\"equipmentNo\":\"44100000000001\",\"equipmentType\":\"2\",\"equipmentName\":\"Disk 2\",\"orgNumbers\":[\"SUB-1\"]}]}";
        ApiResult result = call(request);
        assertEquals("0000", result.getErrorCode());
        assertEquals(ouA, ((DynamicObject) result.getData()).getLong("id"));
        DynamicObject disk = device("33100000000001");
        // Quotas are stored under paperpticketquota and electpticketquota, and authstatus "1"
        // marks an activated device.
        assertEquals(Arrays.asList("Disk 1", "10000", "5000", "D", "R", "P", "1"), Arrays.asList(disk.getString("equipmentname"),
            disk.getString("paperpticketquota"), disk.getString("electpticketquota"), disk.getString("drawer"), disk.getString("reviewer"),
            disk.getString("payee"), disk.getString("authstatus")));
        assertEquals("1", device("44100000000001").getString("authstatus"));

        // Repeating the request must leave the tag lists below unchanged, so distribution never
        // duplicates ids; OU-A lists every device and each child lists only the devices named for
        // it.
        call(request);
        assertEquals(ids("33100000000001", "44100000000001"), tags(ouA));
        assertEquals(ids("33100000000001", "44100000000001"), tags(sub1));
        assertEquals(ids("33100000000001"), tags(sub2));
        QFilter[] cert = new QFilter("taxno", "=", TAX_NO).toArray();
        // The certificate appears only after the call returns, so this polls up to 50 times at 100
        // ms, about five seconds, before the final check.
        for (int i = 0; i < 50 && QueryServiceHelper.queryOne("taxcloud_cert", "serialno", cert) == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(QueryServiceHelper.queryOne("taxcloud_cert", "serialno", cert));
    }

    @Test
    public void refusedActivationAndLyServerDeviceAreKeptUnauthorisedAndNotDistributed() {
        // A type 1 device and a 12-digit type 3 hosted-server device, both named for SUB-2.
        ApiResult result = call(ISSUE + "[{\"equipmentNo\":\"33900000000009\",\"equipmentType\":\"1\",\"orgNumbers\":[\"SUB-2\"]},"
            + "{\"equipmentNo\":\"660000000001\",\"equipmentType\":\"3\",\"orgNumbers\":[\"SUB-2\"]}]}");
        assertEquals("0000", result.getErrorCode());
        for (String number : new String[] {"33900000000009", "660000000001"}) {
            // Both stay at authstatus "0" while the request still reports 0000; each is tagged on
            // OU-A but never reaches SUB-2.
            assertEquals("0", device(number).getString("authstatus"));
            String id = device(number).getPkValue().toString();
            assertTrue(tags(ouA).contains(id));
            assertFalse(tags(sub2).contains(id));
        }
    }

    @Test
    public void deviceOfAnotherEnterpriseRollsBackTheWholeRequest() {
        // First registers 33200000000002 under the second enterprise, so the next request finds it
        // already taken.
        call("{\"taxNo\":\"91310000MA1K0000B2\",\"authType\":\"1001\",\"equipmentNos\":[{\"equipmentNo\":\"33200000000002\",\"equipmentType\":\"1\"}]}");
        ApiResult result = call(ISSUE + "[{\"equipmentNo\":\"5100000000000001\",\"equipmentType\":\"4\"},"
            + "{\"equipmentNo\":\"33200000000002\",\"equipmentType\":\"1\"}]}");
        // The request fails with a message naming the other tax number, and the valid UKey listed
        // before it is not saved either.
        assertEquals(Arrays.asList(false, "税盘已关联税号91310000MA1K0000B2"), Arrays.asList(result.isSuccess(), result.getMessage()));
        assertNull(device("5100000000000001"));
    }

    @Test
    public void checkedMistakesWriteNothing() {
        // A valid device is placed before each faulty one; the final assertNull shows that no
        // failed request stored it.
        String valid = "{\"equipmentNo\":\"44100000000009\",\"equipmentType\":\"2\"},";
        // Each row holds a request, the expected code and the expected message; the rows follow
        // the checks from empty body through tax number and enterprise to each device's number and
        // type rules.
        String[][] mistakes = {
            {"{}", "0001", "参数为空"},
            {"{\"authType\":\"1001\"}", "0001", "税号不能为空"},
            {"{\"taxNo\":\"" + TAX_NO + "\"}", "0001", "“授权类型”不能为空。"},
            {"{\"taxNo\":\"" + TAX_NO + "\",\"authType\":\"0\"}", "0001", "授权类型错误"},
            {"{\"taxNo\":\"91310000MA1K0000ZZ\",\"authType\":\"1001\"}", "0537", "税号对应的企业不存在"},
            {"{\"taxNo\":\"91310000MA1K0000N0\",\"authType\":\"1001\"}", "0537", "该组织未初始化。"},
            {ISSUE + "[" + valid + "{\"equipmentType\":\"1\"}]}", "0001", "“设备编号”不能为空。"},
            {ISSUE + "[" + valid + "{\"equipmentNo\":\"33100000000002\"}]}", "0001", "设备编号“33100000000002”设备类型不能为空。"},
            {ISSUE + "[" + valid + "{\"equipmentNo\":\"33100000000002\",\"equipmentType\":\"9\"}]}", "0002", "设备编号“33100000000002”设备类型不存在。"},
            {ISSUE + "[" + valid + "{\"equipmentNo\":\"33100000000002\",\"equipmentType\":\"3\"}]}", "0002", "“设备编号”填写错误，联云托管类型设备编号长度为12位。"},
            {ISSUE + "[" + valid + "{\"equipmentNo\":\"3310000000002\",\"equipmentType\":\"4\"}]}", "0002", "设备编号“3310000000002”长度不符（设备编号长度为12，14，16位）。"},
            {ISSUE + "[" + valid + "{\"equipmentNo\":\"33100000000002\",\"equipmentType\":\"2\"}]}", "0002", "设备编号填写错误，金税盘长度为14位且以44开头"},
            {ISSUE + "[" + valid + "{\"equipmentNo\":\"4410000000000002\",\"equipmentType\":\"1\"}]}", "0002", "设备编号填写错误，税控盘长度为14位且以33开头"}};
        // As examples from the table, a 13-digit type 4 number fails the general 12, 14 or 16
        // length rule, while a 16-digit number sent as type 1 gets the type 1 message instead.
        for (String[] mistake : mistakes) {
            ApiResult result = call(mistake[0]);
            // The request text serves as the assertion message, so a failure shows which row
            // broke.
            assertEquals(mistake[0], Arrays.asList(false, mistake[1], mistake[2]), Arrays.asList(result.isSuccess(), result.getErrorCode(), result.getMessage()));
        }
        assertNull(device("44100000000009"));
    }
}
