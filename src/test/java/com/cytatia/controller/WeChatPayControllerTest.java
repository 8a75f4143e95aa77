/*
 * Drives the payment flows through MockMvc against the full Spring context: placing orders,
 * polling results and receiving notifications. Each test then checks the orders and consume_record
 * tables and the outgoing SMS. One local HttpServer plays both WeChat Pay and the SMS gateway.
 * Each test sets the static answer before the call that reaches the server, and every request the
 * server gets is appended to received. Because these are shared statics, the tests assume they run
 * one at a time.
 */
package com.cytatia.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.cytatia.enumeration.TradeType;
import com.cytatia.pojo.Order;
import com.cytatia.service.impl.OrderService;
import com.cytatia.util.Signature;
import com.cytatia.util.XMLParser;
import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Resource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.util.DigestUtils;

/**
 * The jobs through the controller; WeChat Pay and the SMS gateway are played by one server of the test's,
 * which answers what the test sets and records what it receives.
 */
@SpringBootTest
@AutoConfigureMockMvc
class WeChatPayControllerTest {
    /**
     * Sent as phoneNum and echoed back as attach in WeChat's answers; assertPaid expects it in the
     * SMS request.
     */
    static final String PHONE = "13800000000";
    /**
     * Each entry is the request path, a space, then the body. The server thread appends while the
     * test thread reads, hence the copy-on-write list.
     */
    static final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Marked volatile so the server thread sees what the test thread set. The empty default gives
     * an empty body.
     */
    static volatile String answer = "";
    static HttpServer server;

    @Resource
    MockMvc mvc;
    @Resource
    OrderService orderService;
    @Resource
    JdbcTemplate jdbcTemplate;

    @DynamicPropertySource
    static void urls(DynamicPropertyRegistry registry) throws Exception {
        // Port 0 lets the system choose a free port. This runs before the context starts, so the
        // URLs can still be registered.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            byte[] bytes = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort();
        // Points wechat.pay.url and sms.url at this server. SMS calls go under /sms, so assertPaid
        // can tell them from WeChat calls by prefix.
        registry.add("wechat.pay.url", () -> url);
        registry.add("sms.url", () -> url + "/sms");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * Builds a WeChat-style XML message from alternating names and values and signs it with
     * tradeType's key, so it passes or fails the service's check on purpose. pairs must have an
     * even length.
     */
    static String signed(TradeType tradeType, String... pairs) {
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        map.put("sign", Signature.getSign(map, tradeType));
        return XMLParser.converterPayParams(map);
    }

    /** Places an order of member 1 (30 yuan), WeChat answering signed with signedFor's key; gives the JSON answer. */
    String placeOrder(String tradeType, TradeType signedFor) throws Exception {
        // The answer carries both prepay_id and code_url, so one reply serves NATIVE and APP
        // orders.
        answer = signed(signedFor, "return_code", "SUCCESS", "return_msg", "OK", "result_code", "SUCCESS",
                "prepay_id", "wx1", "code_url", "weixin://wxpay/1");
        // userId and phoneNum bind into OuterUserInfo, and member 1 at 30 yuan is expected to be
        // stored as 3000 fen.
        return mvc.perform(post("/weChatPay/weChatPayPost").param("memberId", "1").param("tradeType", tradeType)
                .param("userId", "5").param("phoneNum", PHONE)).andReturn().getResponse().getContentAsString(UTF_8);
    }

    String placeNativeOrder() throws Exception {
        return JsonPath.read(placeOrder("NATIVE", TradeType.NATIVE), "$.orderId");
    }

    /** Queries an order, WeChat answering tradeState; only a paid order's answer has a transaction_id. */
    String query(String orderId, String tradeState) throws Exception {
        String[] pairs = {"return_code", "SUCCESS", "result_code", "SUCCESS", "trade_state", tradeState,
                "out_trade_no", orderId, "attach", PHONE, "transaction_id", "T1"};
        // Arrays.copyOf(pairs, 10) keeps the first five pairs, which drops transaction_id T1 for
        // every state but SUCCESS.
        answer = signed(TradeType.NATIVE, tradeState.equals("SUCCESS") ? pairs : Arrays.copyOf(pairs, 10));
        return mvc.perform(get("/weChatPay/findWeChatPayPostResult").param("orderId", orderId).param("tradeType", "NATIVE"))
                .andReturn().getResponse().getContentAsString();
    }

    String notify(String xml) throws Exception {
        return mvc.perform(post("/weChatPay/weChatPayResultCallback/").content(xml)).andReturn().getResponse().getContentAsString(UTF_8);
    }

    void assertPaid(String orderId) {
        Order order = orderService.getOrderByTradeNo(orderId);
        assertEquals(2, order.getOrderStatus());
        assertEquals("T1", order.getTransactionId());
        assertEquals(1, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM consume_record WHERE trade_no = ?", Integer.class, orderId));
        // The SMS must be the last request received, so it has to be sent after the WeChat query
        // on the paying path.
        String sms = received.get(received.size() - 1);
        assertTrue(sms.startsWith("/sms") && sms.contains("mobile=" + PHONE), sms);
    }

    @Test
    void placeOrder() throws Exception {
        // A NATIVE order returns WeChat's code_url and prepay_id with a new orderId, and is saved
        // as waiting (status 1) at 3000 fen.
        String nativeAnswer = placeOrder("NATIVE", TradeType.NATIVE);
        assertEquals("weixin://wxpay/1", JsonPath.read(nativeAnswer, "$.code_url"));
        assertEquals("wx1", JsonPath.read(nativeAnswer, "$.prepay_id"));
        Order order = orderService.getOrderByTradeNo(JsonPath.read(nativeAnswer, "$.orderId"));
        assertEquals(1, order.getOrderStatus());
        assertEquals(3000, order.getPrice());

        String app = placeOrder("APP", TradeType.APP);
        // For APP the answer carries the client's pay parameters. Their sign must equal the
        // upper-case MD5 of appid, noncestr, package, partnerid, prepayid and timestamp in name
        // order, plus the APP key.
        String appSign = "appid=YOUR_APP_APP_ID&noncestr=" + JsonPath.read(app, "$.nonceStr") + "&package=Sign=WXPay"
                + "&partnerid=YOUR_APP_MCH_ID&prepayid=wx1&timestamp=" + JsonPath.read(app, "$.timeStamp") + "&key=YOUR_APP_API_KEY";
        assertEquals(DigestUtils.md5DigestAsHex(appSign.getBytes(UTF_8)).toUpperCase(), JsonPath.read(app, "$.sign"));

        Integer orders = jdbcTemplate.queryForObject("SELECT COUNT(*) FROM orders", Integer.class);
        // WeChat's reply signed with the APP key fails the NATIVE check, so the endpoint answers
        // an empty body and adds no order row.
        assertEquals("", placeOrder("NATIVE", TradeType.APP));
        assertEquals(orders, jdbcTemplate.queryForObject("SELECT COUNT(*) FROM orders", Integer.class));
    }

    @Test
    void findPayResult() throws Exception {
        String orderId = placeNativeOrder();
        // An unpaid poll answers false and leaves the order waiting.
        assertEquals("false", query(orderId, "NOTPAY"));
        assertEquals(1, orderService.getOrderByTradeNo(orderId).getOrderStatus());
        assertEquals("true", query(orderId, "SUCCESS"));
        assertPaid(orderId);
        // A second SUCCESS poll on a paid order must add exactly one request, the WeChat query. So
        // it may neither pay again nor send another SMS.
        int calls = received.size();
        assertEquals("true", query(orderId, "SUCCESS"));
        assertEquals(calls + 1, received.size(), "paid again on a second poll");

        String failed = placeNativeOrder();
        // CLOSED and PAYERROR both answer false and leave the order failed, with status 3.
        assertEquals("false", query(failed, "CLOSED"));
        assertEquals("false", query(failed, "PAYERROR"));
        assertEquals(3, orderService.getOrderByTradeNo(failed).getOrderStatus());
    }

    @Test
    void payResultCallback() throws Exception {
        String orderId = placeNativeOrder();
        String[] paid = {"return_code", "SUCCESS", "result_code", "SUCCESS", "out_trade_no", orderId, "transaction_id", "T1", "attach", PHONE};
        // A notification signed with the APP key fails the check, so the reply has no SUCCESS and
        // success_return stays 0.
        assertFalse(notify(signed(TradeType.APP, paid)).contains("SUCCESS"));
        assertEquals(0, orderService.getOrderByTradeNo(orderId).getSuccessReturn());
        // The correctly signed notification is acknowledged with return_code SUCCESS and sets
        // success_return to 1. It pays the order just as a polled SUCCESS does.
        assertTrue(notify(signed(TradeType.NATIVE, paid)).contains("<return_code>SUCCESS</return_code>"));
        assertEquals(1, orderService.getOrderByTradeNo(orderId).getSuccessReturn());
        assertPaid(orderId);

        String failed = placeNativeOrder();
        // A validly signed result_code FAIL marks the order failed, with status 3; the reply
        // itself is not checked.
        notify(signed(TradeType.NATIVE, "return_code", "SUCCESS", "result_code", "FAIL", "out_trade_no", failed));
        assertEquals(3, orderService.getOrderByTradeNo(failed).getOrderStatus());
    }
}
