/*
 * Stand-in for the game's payment server, which can't be had here: a JDK HttpServer on 127.0.0.1
 * answering the adapter's form posts from the products in its data file and the orders it makes.
 *   /product_list  (platType, force, appId)  the app's list, or {"status":0} for an unknown app
 *   /order         (appId, productId, userid, ...)  a new order's id, or "" when one can't be made
 *   /notify        (purchase, ...)  marks the order in the developer payload paid; "" if unknown
 *   /error         (msg, ...)  keeps the report
 * Start: java stubs/payserver/PayServer.java [port, 8765 by default] [data file]
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayServer {
    /** mLtOrderId inside the developer payload, which the purchase JSON holds as an escaped string. */
    private static final Pattern ORDER_ID = Pattern.compile("mLtOrderId\\\\*\"\\s*:\\s*\\\\*\"([^\"\\\\]*)");

    /** appId to ("id_" + productId to sku). */
    private final Map<String, Map<String, String>> products = new LinkedHashMap<>();
    /** The orders made, by id, each the form it was made from. */
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    public final Set<String> paid = ConcurrentHashMap.newKeySet();
    public final List<Map<String, String>> errors = new CopyOnWriteArrayList<>();
    private final AtomicLong lastOrder = new AtomicLong(System.currentTimeMillis());
    private final HttpServer server;

    public PayServer(int port, Path dataFile) throws IOException {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(in);
        }
        for (String appId : data.stringPropertyNames()) {
            Map<String, String> list = new LinkedHashMap<>();
            for (String pair : data.getProperty(appId).split(",")) {
                String[] idAndSku = pair.trim().split(":", 2);
                list.put("id_" + idAndSku[0], idAndSku[1]);
            }
            products.put(appId, list);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm("POST".equals(exchange.getRequestMethod()) ? body : query);
        String reply;
        int status = 200;
        switch (path) {
            case "/product_list": reply = productList(form.get("appId")); break;
            case "/order": reply = order(form); break;
            case "/notify": reply = notifyPaid(form.get("purchase")); break;
            case "/error": errors.add(form); reply = "{\"status\":1}"; break;
            default: reply = ""; status = 404;
        }
        System.out.println(path + " " + form + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String productList(String appId) {
        Map<String, String> list = products.get(appId);
        if (list == null) {
            return "{\"status\":0}";
        }
        StringJoiner json = new StringJoiner(",", "{\"status\":1,\"product_list\":{", "}}");
        for (Map.Entry<String, String> product : list.entrySet()) {
            json.add("\"" + product.getKey() + "\":\"" + product.getValue() + "\"");
        }
        return json.toString();
    }

    private String order(Map<String, String> form) {
        Map<String, String> list = products.getOrDefault(form.get("appId"), Collections.emptyMap());
        String userId = form.get("userid");
        if (!list.containsKey("id_" + form.get("productId")) || userId == null || userId.isEmpty()) {
            return "{\"orderId\":\"\"}";
        }
        String orderId = "LT" + lastOrder.incrementAndGet();
        orders.put(orderId, form);
        return "{\"orderId\":\"" + orderId + "\"}";
    }

    private String notifyPaid(String purchase) {
        Matcher matcher = ORDER_ID.matcher(purchase == null ? "" : purchase);
        if (!matcher.find() || !orders.containsKey(matcher.group(1))) {
            return "";
        }
        paid.add(matcher.group(1));
        return "{\"status\":1,\"orderId\":\"" + matcher.group(1) + "\"}";
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) {
            return fields;
        }
        for (String field : form.split("&")) {
            String[] keyAndValue = field.split("=", 2);
            fields.put(URLDecoder.decode(keyAndValue[0], StandardCharsets.UTF_8),
                    keyAndValue.length > 1 ? URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "stubs/payserver/products.properties");
        new PayServer(port, dataFile);
        System.out.println("payment server stand-in on 127.0.0.1:" + port);
    }
}
