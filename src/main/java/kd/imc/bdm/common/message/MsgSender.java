/*
 * Posts a JSON request to an endpoint under a configured base address and wraps the JSON reply in
 * a MsgResponse.
 */
package kd.imc.bdm.common.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 调用税务设备服务（设备激活、证书申请），地址取配置 bdm_taxcloud/url
 */
public class MsgSender {

    public static MsgResponse send(String api, JSONObject request) {
        try {
            // The base address is read from bdm_config on every call; if it is unset the address
            // starts with the text null, URL construction throws MalformedURLException, and the
            // call ends in UncheckedIOException.
            HttpURLConnection connection = (HttpURLConnection) new URL(ImcConfigUtil.getValue("bdm_taxcloud", "url") + "/" + api).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toJSONString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws IOException for an HTTP status of 400 or above, so only
            // non-error replies are parsed; the whole body is read before parsing.
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return new MsgResponse(JSON.parseObject(CharStreams.toString(in)));
            }
        } catch (IOException e) {
            // Checked I/O failures leave as unchecked exceptions, so callers need no throws
            // clause.
            throw new UncheckedIOException(e);
        }
    }
}
