/*
 * Handles a web API call that creates a tenant's root organization and then one organization per
 * entry in orgs, each with a client record and optional service permissions. The result always
 * starts as success with code "0000" and carries rootId as data. A null map or a blank tenantNo
 * sets code "0001" and returns early, but success stays true, so callers must check the error
 * code. A KDException in any entry records its code and message and stops the loop, and entries
 * already processed are kept.
 */
package kd.imc.bdm.formplugin.org.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.util.InputPermissionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 组织增加接口
 */
public class AddOrgWebApiPlugin implements IBillWebApiPlugin {
	private static Log logger = LogFactory.getLog(AddOrgWebApiPlugin.class);
	
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		
		if (logger.isInfoEnabled()) {
			// 入参含客户端密钥，只记录租户编号
			Object tenantNoParam = params == null ? null : params.get("tenantNo");
			logger.info(String.format("增加组织接口传入参数，租户编号[%s]", tenantNoParam));
		}
		
		ApiResult result = new ApiResult();
		result.setSuccess(true);
		result.setErrorCode("0000");
		if (params == null) {
			result.setErrorCode("0001");
			result.setMessage(ResManager.loadKDString(
			    "参数为空",
			    "AddOrgWebApiPlugin_0",
			    "imc-bdm-webapi",
			    new Object[0]));
			return result;
		}
		String tenantNo = (String)params.get("tenantNo");
		String tenantName = (String)params.get("tenantName");
		
		List<Object> orgs = (List<Object>)params.get("orgs");
		if(StringUtils.isEmpty(tenantNo)){
			result.setErrorCode("0001");
			result.setMessage(ResManager.loadKDString(
			    "“租户编号”不能为空。",
			    "AddOrgWebApiPlugin_1",
			    "imc-bdm-webapi",
			    new Object[0]));
			return result;
		}
		
		AddorgService service = new AddorgService();
		// The root gets parent id 0; every entry below is created under rootId, with its own tax
		// number and name.
		Long rootId = service.addOrg(tenantNo, tenantName, null, 0L);
		service.addBdmOrg(0L, rootId, tenantNo, tenantName, null, null);
		if(orgs!=null&&orgs.size()>0){
			for(Object o: orgs){
				Map orgMap = (Map)o;
				String taxNo = (String)orgMap.get("taxNo");
				String name = (String)orgMap.get("name");
				String ouNo = (String)orgMap.get("ouNo");
				String clientId = (String) orgMap.get("clientId");
				String clientSecret = (String) orgMap.get("clientSecret");
				String encKey = (String) orgMap.get("encKey");
				try {
					Long orgId = service.addOrg(ouNo, name, taxNo, rootId);
					service.addBdmOrg(rootId, orgId, ouNo, name, taxNo, name);
					service.addClient(orgId, taxNo, name, clientId, clientSecret, encKey);
					addLicense(orgMap, taxNo, orgId);
				} catch (KDException e) {
					result.setErrorCode(e.getErrorCode().getCode());
					result.setMessage(e.getErrorCode().getMessage());
					// Only KDException is caught here; any other exception leaves this method
					// instead of being written to the result.
					break;
				}
			}
		}
		result.setData(rootId);
		return result;
	}
	
	/**
	 * Maps licenseSet codes to permissions: "0" becomes the collect service and "1" the issue
	 * service. Other values, non-string entries and repeats are not filtered out beyond this;
	 * nothing is saved when no code matched.
	 */
	private void addLicense(Map orgMap,String taxNo,Long orgId) {
		List<Object> licenseSet = (List<Object>) orgMap.get("licenseSet");
		if (null != licenseSet && !licenseSet.isEmpty()) {
			List<String> list = new ArrayList<>(licenseSet.size());
			for (Object obj : licenseSet) {
				if ("0".equals(obj)) {
					list.add(PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo());
				} else if ("1".equals(obj)) {
					list.add(PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo());
				}
			}
			if (!list.isEmpty()) {
				InputPermissionUtils.savePermission(orgId, list.toArray(new String[0]), "1");
			}
		}
	}
}
