/*
 * Stand-in for WeChat Pay's API (/pay/unifiedorder and /pay/orderquery), to run the service on this machine.
 * It is no payment system: it checks the MD5 sign with the placeholder API keys, remembers the orders placed
 * and answers every order unpaid (NOTPAY); it sends no payment notification.
 * Start: java stubs/WeChatPayStub.java [port]   (default 9090)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class WeChatPayStub {
    static final Set<String> ORDERS = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pay/", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("WeChat Pay stand-in on http://localhost:" + port);
    }

    static void answer(HttpExchange exchange) throws Exception {
        Map<String, String> request = new TreeMap<>();
        Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))).getDocumentElement();
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                request.put(node.getNodeName(), node.getTextContent());
            }
        }
        String key = "YOUR_APP_MCH_ID".equals(request.get("mch_id")) ? "YOUR_APP_API_KEY" : "YOUR_MP_API_KEY";
        Map<String, String> answer = new TreeMap<>();
        if (!sign(request, key).equals(request.get("sign"))) {
            answer.put("return_code", "FAIL");
            answer.put("return_msg", "sign is wrong");
        } else {
            // No required parameter is checked here, whereas WeChat Pay rejects a unified order
            // missing fields such as total_fee.
            String tradeNo = request.get("out_trade_no");
            answer.put("return_code", "SUCCESS");
            answer.put("return_msg", "OK");
            answer.put("appid", request.get("appid"));
            answer.put("mch_id", request.get("mch_id"));
            answer.put("nonce_str", UUID.randomUUID().toString().replace("-", ""));
            // Every path under /pay/ except /unifiedorder is answered as an order query, whereas
            // WeChat Pay has separate endpoints such as /pay/closeorder.
            if (exchange.getRequestURI().getPath().endsWith("/unifiedorder")) {
                // Orders are held only in memory and are forgotten when the stub stops.
                ORDERS.add(tradeNo);
                answer.put("result_code", "SUCCESS");
                answer.put("trade_type", request.get("trade_type"));
                answer.put("prepay_id", "wx" + UUID.randomUUID().toString().replace("-", ""));
                if ("NATIVE".equals(request.get("trade_type"))) {
                    answer.put("code_url", "weixin://wxpay/bizpayurl?pr=" + tradeNo);
                }
            } else if (ORDERS.contains(tradeNo)) {
                answer.put("result_code", "SUCCESS");
                answer.put("out_trade_no", tradeNo);
                answer.put("trade_state", "NOTPAY");
            } else {
                answer.put("result_code", "FAIL");
                answer.put("err_code", "ORDERNOTEXIST");
            }
            answer.put("sign", sign(answer, key));
        }
        StringBuilder xml = new StringBuilder("<xml>");
        answer.forEach((name, value) -> xml.append('<').append(name).append('>').append(value).append("</").append(name).append('>'));
        byte[] bytes = xml.append("</xml>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** WeChat Pay's MD5 sign: non-empty parameters but sign, sorted by name, then &key=, upper-case hex. */
    static String sign(Map<String, String> params, String key) throws Exception {
        StringBuilder text = new StringBuilder();
        params.forEach((name, value) -> {
            if (!"sign".equals(name) && value != null && !value.isEmpty()) {
                text.append(name).append('=').append(value).append('&');
            }
        });
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.append("key=").append(key).toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
