/*
 * Looks up one bdm_config value by type and key; settings such as the tax-device service address
 * are read this way.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目配置（bdm_config：type、key、value）
 */
public class ImcConfigUtil {

    /**
     * 配置值，未配置时为 null
     */
    public static String getValue(String type, String key) {
        DynamicObject config = QueryServiceHelper.queryOne("bdm_config", "value", new QFilter("type", "=", type).and("key", "=", key).toArray());
        // A missing row gives null, so callers must handle an unset setting.
        return config == null ? null : config.getString("value");
    }
}
