/*
 * Handles a web API call that grants one of two invoice services to the enterprise with a given
 * tax number and, for the issuing service, registers tax devices and hands them to
 * sub-organizations. doCustomService checks the tax number and auth type, loads the enterprise
 * record and its main organization, and adds an authorized permission record if none exists. It
 * then dispatches. The collect service, and issue requests without equipmentNos, go to
 * distributionAllEle, which only links listed organizations to the enterprise. Other issue
 * requests go to deviceAuth, which validates every entry, then saves each device, activates or
 * distributes it, and updates the main organization's device list inside one transaction.
 */
package kd.imc.bdm.formplugin.org.webapi;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.PermissionEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.ThreadPoolsHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.service.CAService;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InputPermissionUtils;
import kd.imc.bdm.formplugin.equipment.EquipmentListPlugin;
import kd.imc.bdm.formplugin.equipment.control.EquipmentListControl;
import kd.imc.bdm.helper.ThirdOrgHelper;

/**
 * 分配设备给组织WebAPI接口plugin
 */
public class AddEquipmentApiPlugin implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(AddEquipmentApiPlugin.class);

    /**
     * Each validation failure returns at once, so nothing is written until taxNo, authType, the
     * enterprise record and its main organization have all been found.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> map) {

        if (CollectionUtils.isEmpty(map)) {
            return ApiResult.fail(ErrorType.EMPTY_PARAM.getName(), ErrorType.EMPTY_PARAM.getCode());
        }

        if (logger.isInfoEnabled()) {
            logger.info(String.format("增加设备授权接口传入参数[%s]", SerializationUtils.toJsonString(map)));
        }

        String taxNo = (String) map.get("taxNo");
        if (StringUtils.isBlank(taxNo)) {
            return ApiResult.fail(ResManager.loadKDString(
                "税号不能为空",
                "AddEquipmentApiPlugin_0",
                "imc-bdm-webapi",
                new Object[0]), ErrorType.EMPTY_PARAM.getCode());
        }

        String authType = (String) map.get("authType");
        if (StringUtils.isBlank(authType)) {
            return ApiResult.fail(ResManager.loadKDString(
                "“授权类型”不能为空。",
                "AddEquipmentApiPlugin_1",
                "imc-bdm-webapi",
                new Object[0]), ErrorType.EMPTY_PARAM.getCode());
        }

        // Only the issue and collect permission numbers pass; any other authType is rejected
        // before any lookup.
        if (!PermissionEnum.ISSUE_INVOICE_SERVICE.getPermissionNo().equals(authType)
            && !PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(authType)) {
            return ApiResult.fail(ResManager.loadKDString(
                "授权类型错误",
                "AddEquipmentApiPlugin_2",
                "imc-bdm-webapi",
                new Object[0]), ErrorType.EMPTY_PARAM.getCode());
        }

        DynamicObject epInfoObj = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", taxNo).toArray());
        if (null == epInfoObj) {
            return ApiResult.fail(ErrorType.COLLECT_0537.getName(), ErrorType.COLLECT_0537.getCode());
        }

        // Loads the enterprise's main organization (enterprisemainorg "1") with only the fields
        // used later: epinfo for new devices, devlist_tag for the device list and longnumber for
        // the tests done in the distribution methods.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", String.join(",", "epinfo", "devlist_tag", "longnumber")
            , new QFilter("epinfo", "=", epInfoObj.getPkValue()).and("enterprisemainorg", "=", "1").toArray());
        if (org == null) {
            return ApiResult.fail(ResManager.loadKDString(
                    "该组织未初始化。",
                    "AddEquipmentApiPlugin_3",
                    "imc-bdm-webapi",
                    new Object[0]),
                ErrorType.COLLECT_0537.getCode());
        }

        if (logger.isInfoEnabled()) {
            logger.info("开始授权");
        }
        // Finds authorized permission rows for this tax number and service; the result only
        // decides whether a new permission must be created.
        DynamicObjectCollection collect = QueryServiceHelper.query("bdm_invoice_permission", "", new QFilter("epinfo.number", "=", taxNo)
            .and("authstate", "=", "1")
            .and("servergroup", "=", authType)
            .toArray());

        if (CollectionUtils.isEmpty(collect)) {
            // 不存在已授权记录时，新增授权信息
            DynamicObject permission = InputPermissionUtils.save(Long.parseLong(org.getPkValue().toString()), epInfoObj.getPkValue(), authType);
            // If InputPermissionUtils.save returns null, the permission is left as is and the
            // request still goes on to distribution.
            if (permission != null) {
                permission.set("authstate", "1");
                permission.set("userfield", RequestContext.get().getUserId());
                permission.set("authdate", new Date());

                ImcSaveServiceHelper.update(permission);
            }
        }

        // The collect service never touches devices; the issue service goes through deviceAuth,
        // which may still fall back to distributionAllEle.
        if (PermissionEnum.COLLECT_INVOICE_SERVICE.getPermissionNo().equals(authType)) {
            return distributionAllEle(org, epInfoObj, map);
        } else {
            return deviceAuth(org, epInfoObj, map);
        }


    }

    /**
     * Returns the main organization object on success, or a failure built from the validation
     * error or the caught exception's message.
     */
    private ApiResult deviceAuth(DynamicObject org, DynamicObject epInfoObj, Map<String, Object> map) {
        //如果未上传设备列表，则当做子企业授权处理
        List<Map<String, Object>> requestEquipmentNos = (List<Map<String, Object>>) map.get("equipmentNos");
        if (CollectionUtils.isEmpty(requestEquipmentNos)) {
            //子企业授权
            return distributionAllEle(org, epInfoObj, map);
        }

        // 入参检查
        try {
            // Every entry is validated before the transaction opens, so one bad entry rejects the
            // whole request with no writes.
            checkRequestEquipmentMap(requestEquipmentNos);
        } catch (MsgException exception) {
            return ApiResult.fail(exception.getErrorMsg(), exception.getErrorCode());
        }

        // 开启事务，设备修改要么都成功要么都失败
        TXHandle tx = TX.required();
        try {

            if (logger.isInfoEnabled()) {
                logger.info("开始进行税盘授权");
            }


            // Builds an index of the organization's current devices by equipment number; on
            // duplicate numbers the first device is kept.
            DynamicObject[] equipments = EquipmentUtil.getEquipmentDynamicObjectsByOrg(org);


            Map<Object, DynamicObject> equipmentNoMap = Arrays.stream(equipments)
                    .collect(Collectors.toMap(k -> k.get("equipmentno"), v -> v, (v1, v2) -> v1));


            EquipmentListControl equipmentListControl = new EquipmentListControl();
            for (Map<String, Object> requestEquipmentMap : requestEquipmentNos) {

                String equipmentNo = (String) requestEquipmentMap.get("equipmentNo");

                DynamicObject equipment = equipmentNoMap.get(equipmentNo);

                if (equipment == null) {

                    // The number is not in this org's devices but exists elsewhere. The request
                    // stops at that entry, rolls back what it saved before, and names the other
                    // tax number.
                    DynamicObject taxEquipment = QueryServiceHelper.queryOne("bdm_tax_equipment", "epinfo.number", new QFilter("equipmentno", "=", equipmentNo).toArray());
                    if (taxEquipment != null) {
                        tx.markRollback();
                        return ApiResult.fail(String.format(ResManager.loadKDString(
                                        "税盘已关联税号%s",
                                        "AddEquipmentApiPlugin_4",
                                        "imc-bdm-webapi",
                                        new Object[0]),
                                taxEquipment.getString("epinfo.number")), ErrorType.EMPTY_PARAM.getCode());
                    }
                    // 设备不存在，新增设备
                    if (logger.isInfoEnabled()) {
                        logger.info(String.format("设备不存在，新增设备，设备编号为[%s]", equipmentNo));
                    }
                    equipment = newEquipment(requestEquipmentMap, org);
                } else {
                    // An existing device is loaded again by pk as a full bdm_tax_equipment object,
                    // and the request fields below are applied to that object.
                    equipment = BusinessDataServiceHelper.loadSingle(equipment.getPkValue(), "bdm_tax_equipment");
                }

                // 设备信息更新
                equipment.set("equipmentname", requestEquipmentMap.get("equipmentName"));
                // Values come straight from the request entry, so a key left out of the entry puts
                // null into the matching field.
                equipment.set("paperpticketquota", requestEquipmentMap.get("paperCommonQuota"));
                equipment.set("paperzticketquota", requestEquipmentMap.get("paperSpecialQuota"));
                equipment.set("electpticketquota", requestEquipmentMap.get("eleCommonQuota"));
                equipment.set("electzticketquota", requestEquipmentMap.get("eleSpecialQuota"));
                equipment.set("drawer", requestEquipmentMap.get("drawer"));
                equipment.set("reviewer", requestEquipmentMap.get("reviewer"));
                equipment.set("payee", requestEquipmentMap.get("payee"));

                // The pk is read only after this save, so a device created by newEquipment has the
                // id that goes into devlist_tag.
                ImcSaveServiceHelper.save(equipment);


                // 分配到该租户设备清单
                Set<String> devSet = Arrays.stream(org.getString("devlist_tag").split(","))
                        .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
                // The list is rebuilt as a set of non-blank ids, so repeats collapse and order is
                // not kept; for example "5,7," plus 9 gives the three ids 5, 7 and 9 in any order.
                devSet.add(equipment.getPkValue().toString());
                org.set("devlist_tag", String.join(",", devSet));


                // These are the organization numbers from this device's own entry, separate from
                // the top-level orgNumbers used by distributionAllEle.
                List<String> orgNumbers = (List<String>) requestEquipmentMap.get("orgNumbers");

                // A device that is already authorized is distributed at once; a device made by
                // newEquipment starts at "0" and takes the activation path.
                if ("1".equals(equipment.getString("authstatus"))) {
                    // 已授权设备分配
                    distributionDevices(equipment, org, epInfoObj, orgNumbers);
                } else {

                    // 未授权设备发起授权，并且分配到组织
                    if (!EquipmentType.isLyServer(equipment.getString("equipmenttype"))) {

                        MsgResponse msgResponse = EquipmentListPlugin.doEquipmentActiveRequest(equipment);
                        // If activation does not return the success code (compared ignoring case),
                        // no error is raised: the device stays saved and listed, is not
                        // distributed, and the loop goes on.
                        if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                            equipment = BusinessDataServiceHelper.loadSingle(equipment.getPkValue(), "bdm_tax_equipment");
                            equipmentListControl.activeEquipment(equipment);
                            distributionDevices(equipment, org, epInfoObj, orgNumbers);
                        }
                    }
                }

            }

            // The main organization is saved once, after the loop, carrying every device id added
            // above.
            ImcSaveServiceHelper.update(org);

            // 组织保存后异步申请证书
            RequestContext requestContext = RequestContext.get();
            // The certificate job runs on another thread with a copy of the caller's request
            // context, and it is queued only when the loop and the organization save finished
            // without an exception.
            ThreadPoolsHelper.batchApplyCaThreadPool.execute(() -> {
                RequestContext.copyAndSet(requestContext);
                CAService.batchApplyCA(Collections.singletonList(epInfoObj));
            });

        } catch (Exception e) {
            // Any exception, including a null devlist_tag failing at split, rolls back all device
            // and organization saves of this call.
            tx.markRollback();
            return ApiResult.fail(e.getMessage());
        } finally {
            tx.close();
        }


        return ApiResult.success(org);
    }

    /**
     * Attaches the enterprise to each listed organization that has no enterprise yet; an absent or
     * empty orgNumbers list, or no match, still returns success with an empty string.
     */
    private ApiResult distributionAllEle(DynamicObject org, DynamicObject epInfoObj, Map<String, Object> data) {
        List<String> orgNumbers = (List<String>) data.get("orgNumbers");
        if (CollectionUtils.isEmpty(orgNumbers)) {
            return ApiResult.success("");
        }
        List<String> newOrgNumbers = getNewOrgNumbers(orgNumbers);
        DynamicObject[] lowerOrgs = BusinessDataServiceHelper.load("bdm_org", String.join(",", "epinfo", "longnumber", "enterprisemainorg")
            , new QFilter("number", "in", newOrgNumbers).toArray());
        if (lowerOrgs.length == 0) {
            return ApiResult.success("");
        }
        for (DynamicObject lowerOrg : lowerOrgs) {
            // 过滤出主租户下的组织
            if (lowerOrg.getString("longnumber").contains(org.getPkValue().toString())) {
                DynamicObject orgEpInfo = lowerOrg.getDynamicObject("epinfo");
                if (orgEpInfo == null) {
                    // 分配到法人对应的税号
                    lowerOrg.set("epinfo", epInfoObj.getPkValue());
                    if (!"1".equals(lowerOrg.getString("enterprisemainorg"))) {
                        // A newly linked organization is marked "0" unless it is already the main
                        // organization.
                        lowerOrg.set("enterprisemainorg", "0");
                    }
                }
            }
        }

        // Saves every loaded organization, including ones the loop skipped and left unchanged.
        ImcSaveServiceHelper.update(lowerOrgs);
        return ApiResult.success("");
    }

    /**
     * 将第三方组织编号转换为组织编号
     */
    private List<String> getNewOrgNumbers(List<String> orgNumbers) {
        List<String> newOrgNumbers = new ArrayList<>(orgNumbers.size());
        for (String orgNumber : orgNumbers) {
            newOrgNumbers.add(ThirdOrgHelper.getOrgNumberByThirdOrgNumber(orgNumber));
        }
        return newOrgNumbers;
    }

    /**
     * Adds one device to the device list of each listed organization under the main organization,
     * linking organizations that have no enterprise to this one first.
     */
    private void distributionDevices(DynamicObject equipment, DynamicObject org, DynamicObject epInfo, List<String> orgNumbers) {
        if (logger.isInfoEnabled()) {
            logger.info("开始将对应设备授权给组织");
        }
        if (CollectionUtils.isEmpty(orgNumbers)) {
            return;
        }
        List<String> newOrgNumbers = getNewOrgNumbers(orgNumbers);
        // 开始下发
        DynamicObject[] lowerOrgs = BusinessDataServiceHelper.load("bdm_org", String.join(",", "devlist_tag"
                , "defaultdev", "epinfo", "longnumber", "enterprisemainorg")
            , new QFilter("number", "in", newOrgNumbers).toArray());
        if (lowerOrgs.length == 0) {
            return;
        }
        for (DynamicObject lowerOrg : lowerOrgs) {
            // 过滤出主租户下的组织
            if (lowerOrg.getString("longnumber").contains(org.getPkValue().toString())) {
                DynamicObject orgEpInfo = lowerOrg.getDynamicObject("epinfo");
                if (orgEpInfo == null) {
                    // 分配到法人对应的税号
                    lowerOrg.set("epinfo", epInfo.getPkValue());
                    if (!"1".equals(lowerOrg.getString("enterprisemainorg"))) {
                        lowerOrg.set("enterprisemainorg", "0");
                    }
                } else if (!epInfo.getPkValue().equals(orgEpInfo.getPkValue())) {
                    // Organizations already linked to another enterprise are skipped, so a device
                    // is never listed under a different tax number.
                    continue;
                }
                Set<String> devSet = Arrays.stream(lowerOrg.getString("devlist_tag").split(","))
                    .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
                devSet.add(equipment.getPkValue().toString());
                lowerOrg.set("devlist_tag", String.join(",", devSet));
            }
        }
        ImcSaveServiceHelper.update(lowerOrgs);
    }

    /**
     * Every equipment number must have one of these lengths, whatever its type.
     */
    private static final ImmutableSet<Integer> EQUIPMENT_NO_LENGTHS = ImmutableSet.of(12, 14, 16);

    /**
     * 入参校验
     */
    private void checkRequestEquipmentMap(List<Map<String, Object>> requestEquipmentNos) {

        for (Map<String, Object> requestEquipmentMap : requestEquipmentNos) {


            String equipmentNo = (String) requestEquipmentMap.get("equipmentNo");
            if (StringUtils.isBlank(equipmentNo)) {
                throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), ResManager.loadKDString(
                    "“设备编号”不能为空。",
                    "AddEquipmentApiPlugin_5",
                    "imc-bdm-webapi",
                    new Object[0]));
            }

            String equipmentType = (String) requestEquipmentMap.get("equipmentType");
            if (StringUtils.isBlank(equipmentType)) {
                throw new MsgException(ErrorType.EMPTY_PARAM.getCode(), String.format(ResManager.loadKDString(
                    "设备编号“%s”设备类型不能为空。",
                    "AddEquipmentApiPlugin_6",
                    "imc-bdm-webapi",
                    new Object[0]), equipmentNo));
            }

            if (!EquipmentType.EQUIPMENT_MAP.containsKey(equipmentType)) {
                throw new MsgException(ErrorType.FI_PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "设备编号“%s”设备类型不存在。",
                    "AddEquipmentApiPlugin_7",
                    "imc-bdm-webapi",
                    new Object[0]), equipmentNo));
            }

            // Devices of the isLyServer type need exactly 12 characters, a stricter rule than the
            // general length set below.
            if (EquipmentType.isLyServer(equipmentType) && equipmentNo.length() != 12) {
                throw new MsgException(ErrorType.FI_PARAM_ERROR.getCode(), ResManager.loadKDString(
                    "“设备编号”填写错误，联云托管类型设备编号长度为12位。",
                    "AddEquipmentApiPlugin_8",
                    "imc-bdm-webapi",
                    new Object[0]));
            }

            if (!EQUIPMENT_NO_LENGTHS.contains(equipmentNo.length())) {
                throw new MsgException(ErrorType.FI_PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "设备编号“%s”长度不符（设备编号长度为12，14，16位）。",
                    "AddEquipmentApiPlugin_9",
                    "imc-bdm-webapi",
                    new Object[0]), equipmentNo));
            }

            // Type code "2" needs 14 characters starting with "44", and type code "1" below needs
            // 14 starting with "33"; for example "33" followed by 12 digits passes for type "1"
            // but fails for type "2".
            if ("2".equals(equipmentType) && (equipmentNo.length() != 14 || !equipmentNo.startsWith("44"))) {
                throw new MsgException(ErrorType.FI_PARAM_ERROR.getCode(), ResManager.loadKDString(
                    "设备编号填写错误，金税盘长度为14位且以44开头",
                    "AddEquipmentApiPlugin_10",
                    "imc-bdm-webapi",
                    new Object[0]));
            }

            if ("1".equals(equipmentType) && (equipmentNo.length() != 14 || !equipmentNo.startsWith("33"))) {
                throw new MsgException(ErrorType.FI_PARAM_ERROR.getCode(), ResManager.loadKDString(
                    "设备编号填写错误，税控盘长度为14位且以33开头",
                    "AddEquipmentApiPlugin_11",
                    "imc-bdm-webapi",
                    new Object[0]));
            }

        }

    }

    /**
     * Returns an unsaved device tied to the organization's enterprise, with authstatus "0" and
     * disen "1"; the caller fills in the remaining fields and saves it.
     */
    private DynamicObject newEquipment(Map<String, Object> requestEquipmentMap, DynamicObject org) {
        DynamicObject equipment = BusinessDataServiceHelper.newDynamicObject("bdm_tax_equipment");
        equipment.set("equipmenttype", requestEquipmentMap.get("equipmentType"));
        equipment.set("equipmentno", requestEquipmentMap.get("equipmentNo"));

        equipment.set("epinfo", org.get("epinfo"));
        equipment.set("authstatus", "0");
        equipment.set("disen", "1");
        return equipment;
    }

}
