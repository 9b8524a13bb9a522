/*
 * Provisions organizations and their related base data. The first addOrg maps a third-party
 * organization number to an internal number, creating a generated number and mapping row the first
 * time. It then delegates to the second addOrg, which returns an existing org with that number or
 * creates one under the given root. addBdmOrg then creates or updates the matching bdm_org record,
 * ensures enterprise base info exists for the tax number, and links the two. addClient stores the
 * organization's invoice-cloud client settings together with masked copies of the client id and
 * secret.
 */
package kd.imc.bdm.formplugin.org.webapi;

import java.util.Date;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 增加组织信息
 *
 */
public class AddorgService {

  /**
   * Reusing the stored org_no on later calls keeps the same internal organization for the same
   * third-party number. The returned OrgParam carries only the resolved id and number.
   */
  public OrgParam addOrg(String tenantNo,String tenantName,String orgNo,String orgName,String taxNo,Long root) {
      QFilter idFilter = new QFilter("third_org_no","=",orgNo);
      DynamicObject thirdOrg=QueryServiceHelper.queryOne("bdm_third_org", "id,third_org_no,org_no,orgid", new QFilter[] { idFilter });
      String newOrgNo;
      DynamicObject newThirdOrg;
      if(thirdOrg==null) {
	      // 不存在时生成新的组织no
	      newOrgNo=String.valueOf(ID.genLongId());
	      // 创建第三方组织映射
	      newThirdOrg=BusinessDataServiceHelper.newDynamicObject("bdm_third_org");
		  newThirdOrg.set("third_org_no", orgNo);
		  newThirdOrg.set("org_no", newOrgNo);
		  newThirdOrg.set("create_time", new Date());
      } else {
          // 存在时获取组织编码
          newOrgNo=thirdOrg.getString("org_no");
          // 更新第三方组织映射
          newThirdOrg=BusinessDataServiceHelper.loadSingle(thirdOrg.get("id"),"bdm_third_org");
      }

	  // 保存组织
	  Long orgId=addOrg(newOrgNo,orgName,taxNo,root);

      // The mapping row is saved only after the organization exists, so its orgid always refers to
      // a saved org.
      newThirdOrg.set("orgid", orgId);
      newThirdOrg.set("update_time", new Date());
      newThirdOrg.set("tenant_no", tenantNo);
      newThirdOrg.set("tenant_name", tenantName);
      SaveServiceHelper.save(new DynamicObject[] {newThirdOrg});

	  OrgParam orgParam = new OrgParam();
	  orgParam.setId(orgId);
	  orgParam.setNumber(newOrgNo);

	  return orgParam;
  }

  /**
   * If an org with this number exists, its id is returned and name and parent are not changed.
   * Otherwise, a new org is created with duty "15" under root, or under the platform root org when
   * root <= 0. It also gets views "10" and "01" that share the same parent.
   */
  public Long addOrg(String orgNo, String orgName, String taxNo,Long root) {
      QFilter idFilter = new QFilter("number", "=",orgNo);
      DynamicObject[] org = BusinessDataServiceHelper.load("bos_org", "id, number, name", new QFilter[] { idFilter });
      if(org!=null&&org.length>=1) {
    	  return DynamicObjectUtil.getDynamicObjectLongValue(org[0].get("id"));
      } else {
		OrgParam orgParam = new OrgParam();
		orgParam.setName(orgName);
		orgParam.setNumber(orgNo);
		orgParam.setDuty("15");
		if(root<=0){
		    orgParam.setParentId(OrgUnitServiceHelper.getRootOrgId());
        } else {
		    orgParam.setParentId(root);
        }

            TreeMap<String, OrgDutyView> multiViewMap = new TreeMap<>();

            OrgDutyView view = new OrgDutyView();
            view.setParentId(orgParam.getParentId());
            multiViewMap.put("10", view);

            view = new OrgDutyView();
            view.setParentId(orgParam.getParentId());
            multiViewMap.put("01", view);

            orgParam.setMultiViewMap(multiViewMap);

            OrgUnitServiceHelper.add(orgParam);
            // OrgUnitServiceHelper.add reports its outcome through the OrgParam passed in,
            // including the new id read below.
            if (!orgParam.isSuccess()) {
                throw new KDException(new ErrorCode("0003", orgParam.getMsg()));
            }
            return orgParam.getId();
        }
    }

    /**
     * The parent lookup runs only when parentId > 0; otherwise longnumber is the org id alone and
     * parentname is empty. The enterprise base info is resolved before the org is saved so that
     * epinfo can be set on both new and existing records.
     */
    public void addBdmOrg(Long parentId, Long orgId, String orgNumber, String orgName, String taxNo, String name) {
        String longNum = "";
        String parentName = "";
        if (parentId > 0L) {
            QFilter filter = new QFilter("id", "=", parentId);
            DynamicObject parentObj = QueryServiceHelper.queryOne("bdm_org", "id,longnumber,name", new QFilter[]{filter});
            if (parentObj != null) {
                longNum = parentObj.getString("longnumber");
                parentName = parentObj.getString("name");
            }
        }

        QFilter filter = new QFilter("id", "=", orgId);
        DynamicObjectCollection collection = QueryServiceHelper.query("bdm_org", "id,longnumber,epinfo.id as epinfo", new QFilter[]{filter});

        RequestContext request = RequestContext.get();

        Long epId = addEpBaseInfo(taxNo, name);

        addEpInfo(epId, taxNo, name);

        DynamicObject orgObj;
        // enterprisemainorg is decided from taxNo only when the bdm_org record is first created;
        // an existing record keeps its stored value.
        if (CollectionUtils.isEmpty(collection)) {
            orgObj = BusinessDataServiceHelper.newDynamicObject("bdm_org");
            orgObj.set("id", orgId);
            orgObj.set("orgbasedatafield", orgId);
            // 组织编码
            orgObj.set("number", orgNumber);
            orgObj.set("name", orgName);
            orgObj.set("status","C");
            if(StringUtils.isEmpty(taxNo)) {
                orgObj.set("enterprisemainorg", "0");
            } else {
                orgObj.set("enterprisemainorg", "1");
            }
            orgObj.set("createtime", new Date());
        } else {
            // 更新基础数据
            orgObj = BusinessDataServiceHelper.loadSingle(collection.get(0).get("id"), "bdm_org");
        }

        orgObj.set("orgbasedatafield", orgObj.get("id"));
        orgObj.set("parent", parentId);
        orgObj.set("parentname", parentName);
        orgObj.set("epinfo", epId);
        orgObj.set("modifierid", request.getUserId());
        orgObj.set("modifytime", new Date());
        // For example, a parent longnumber "1001" with orgId 2002 gives "1001.2002". Without a
        // parent longnumber, it is just "2002".
        if (!StringUtils.isEmpty(longNum)) {
            orgObj.set("longnumber", longNum + "." + orgId);
        }else {
            orgObj.set("longnumber", orgId);
        }
        if (CollectionUtils.isEmpty(collection)){
            ImcSaveServiceHelper.save(orgObj);
        }else {
            ImcSaveServiceHelper.update(orgObj);
        }
        // 纳税人+主组织
        if("1".equals(orgObj.getString("enterprisemainorg"))&& epId != 0L){
            // 是否需要更新
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "org", new QFilter("id", "=", epId).toArray());
            if (epInfo != null && DynamicObjectUtil.getDynamicObjectLongValue(epInfo.get("org")) == 0L) {
                epInfo.set("org", orgObj.getPkValue());
                ImcSaveServiceHelper.update(epInfo);
            }
        }
    }

    /**
     * Creates a bdm_enterprise_info row pointing at the base info only if none exists yet, and
     * does nothing when the id is 0.
     */
    private void addEpInfo(Long epBaseInfo, String taxNo, String name) {
        if (epBaseInfo > 0L) {
            QFilter filter = new QFilter("epinfo", "=", epBaseInfo);
            DynamicObject existsObj = QueryServiceHelper.queryOne("bdm_enterprise_info", "id", filter.toArray());
            if (existsObj == null) {
                DynamicObject epInfo = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_info");
                epInfo.set("epinfo", epBaseInfo);
                SaveServiceHelper.save(new DynamicObject[] {epInfo});
            }
        }
    }

    /**
     * Returns 0 when taxNo is empty. Otherwise, it finds the base info whose number equals taxNo
     * and renames it when a different non-empty name is given. If none exists, it creates one and
     * returns the id assigned on save.
     */
    public Long addEpBaseInfo(String taxNo, String name) {
        Long epId =0L;
        if(StringUtils.isNotEmpty(taxNo)) {
            QFilter numberfilter = new QFilter("number", "=", taxNo);
            DynamicObjectCollection epcollection= QueryServiceHelper.query("bdm_enterprise_baseinfo","id,name",new QFilter[] {numberfilter});
            if (!CollectionUtils.isEmpty(epcollection)) {
                DynamicObject ep = epcollection.get(0);
                String taxName = ep.getString("name");
                epId = ep.getLong("id");
                // 如果名称不一致, 则进行更新
                if (StringUtils.isNotEmpty(name) && !name.equals(taxName)) {
                    ep = BusinessDataServiceHelper.loadSingle(epId,"bdm_enterprise_baseinfo");
                    ep.set("name", name);

                    SaveServiceHelper.save(new DynamicObject[] {ep});
                }
            } else {
                DynamicObject epobj = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
                epobj.set("name", name);
                epobj.set("number", taxNo);

                SaveServiceHelper.save(new DynamicObject[] {epobj});
                epId = epobj.getLong("id");
            }
        }
        return epId;
    }

    /**
     * 保存组织的发票云客户端配置
     */
    public void addClient(Long orgId, String taxNo, String name, String clientId, String clientSecret, String encKey) {
        if (StringUtils.isNotEmpty(clientId)){
            QFilter enableQFilter =new QFilter("org", "=", orgId);
            DynamicObject configResult = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg","id,org,taxregnum,firmname,client_id,client_secret,encrypt_key",new QFilter[] {enableQFilter});
            if (configResult == null) {
                configResult = BusinessDataServiceHelper.newDynamicObject("er_bd_kdinvoicecloudcfg");
            }else {
                configResult = BusinessDataServiceHelper.loadSingle(configResult.get("id"),"er_bd_kdinvoicecloudcfg");
            }
            configResult.set("org", orgId);
            configResult.set("taxregnum", taxNo);
            configResult.set("firmname", name);
            configResult.set("client_id", clientId);
            configResult.set("client_secret", clientSecret);
            // The masked clients value is written only for ids longer than 3 characters. A
            // 4-character id is still stored unchanged because encrypt leaves strings of length <=
            // 4 as they are.
            if (clientId.length() > 3) {
                configResult.set("clients", encrypt(clientId));
            }
            configResult.set("clientkey", encrypt(clientSecret));
            configResult.set("encrypt_key", encKey);
            configResult.set("enable", true);
            SaveServiceHelper.save(new DynamicObject[] {configResult});
        }
    }

    /***
     * 脱敏：保留首尾各2位，中间替换为****
     *
     * @param str
     * @return
     */
    public static String encrypt(String str) {
        if (str == null) {
            return "";
        }
        try {
            int length = str.length();
            if (length <= 4) {
                return str;
            }
            // 截取字符串并用*替换返回
            return str.replaceAll("(.{2}).{" + (length - 4) + "}(.{2})", "$1****$2");
        } catch (Exception e) {
            return str;
        }
    }
}
