/*
 * Maps tax-device type codes to display names and recognises the hosted-server type code.
 */
package kd.imc.bdm.common.constant;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * 税务设备类型：编码 -> 名称
 */
public class EquipmentType {
    // 联云托管服务器，设备编号12位
    private static final String LY_SERVER = "3";

    // 税控盘编号14位以33开头，金税盘14位以44开头，税务UKey16位
    public static final Map<String, String> EQUIPMENT_MAP = ImmutableMap.of(
        "1", "税控盘",
        "2", "金税盘",
        LY_SERVER, "联云托管服务器",
        "4", "税务UKey");

    /**
     * The constant is the receiver of equals, so a null or unknown code gives false instead of
     * throwing.
     */
    public static boolean isLyServer(String equipmentType) {
        return LY_SERVER.equals(equipmentType);
    }
}
