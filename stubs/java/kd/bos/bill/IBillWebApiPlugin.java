package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

/** Stand-in for the host platform: a web API plug-in that the host calls with the caller's JSON request. */
public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
