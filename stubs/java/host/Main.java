package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Executors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the host platform's start: loads seed.json, serves the outside device service
 * (DeviceService) under /taxcloud/ and, on POST /{plug-in's class name}, calls that web API
 * plug-in with the JSON body and answers its ApiResult as JSON. Localhost, port host.port.
 */
public class Main {

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException {
        JSONObject seed = JSON.parseObject(read(Main.class.getResourceAsStream("/seed.json")));
        for (String entity : seed.keySet()) {
            for (Object values : seed.getJSONArray(entity)) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
                record.putAll((Map<String, Object>) values);
                SaveServiceHelper.save(new DynamicObject[] {record});
            }
        }
        int port = Integer.getInteger("host.port", 8765);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", Main::callPlugin);
        server.createContext("/taxcloud/active", exchange -> reply(exchange, DeviceService.active(body(exchange))));
        server.createContext("/taxcloud/applyca", exchange -> reply(exchange, DeviceService.applyCa(body(exchange))));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.err.println("host listening on http://localhost:" + port + "/");
    }

    private static void callPlugin(HttpExchange exchange) throws IOException {
        ApiResult result;
        try {
            String name = exchange.getRequestURI().getPath().substring(1);
            IBillWebApiPlugin plugin = (IBillWebApiPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
            result = plugin.doCustomService(body(exchange));
        } catch (Exception e) {
            result = ApiResult.fail(String.valueOf(e));
        }
        reply(exchange, result);
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        return JSON.parseObject(read(exchange.getRequestBody()));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return CharStreams.toString(reader);
        }
    }

    private static void reply(HttpExchange exchange, Object answer) throws IOException {
        byte[] json = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }
}
