/*
 * Runs VerifyServiceStub on its fixed port and the web app in Jetty on a free port, then drives
 * the app over HTTP as a client would. Each login test gets a token from the app, turns it into a
 * pass at VerifyServiceStub, then replays that pass through /appLogin or /login. Web login results
 * are read from messages logged to the logger named LoginServlet. Both servers and the log list
 * are shared by all tests and start and stop once per class.
 */
package com.zenletix.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import verifystub.VerifyServiceStub;

/** Each job through the app as web.xml joins it, against the verification service stand-in. */
public class AppTest {
    private static final String ORIGIN = "http://localhost:8080";
    private static final String SERVICE = "http://localhost:" + VerifyServiceStub.PORT;
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static final Logger LOGIN_LOGGER = Logger.getLogger("LoginServlet");
    /**
     * Synchronized because publish runs on whichever thread logs, which may be a server request
     * thread rather than the test thread.
     */
    private static final List<String> loginLog = Collections.synchronizedList(new ArrayList<String>());
    private static HttpServer service;
    private static Server app;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        service = VerifyServiceStub.start(VerifyServiceStub.PORT);
        // Port 0 lets the system pick a free port; base is built from the port actually bound,
        // read once the server has started.
        app = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // With parent priority the webapp's loader asks the test class path first, so app and test
        // share one copy of each class both load.
        context.setParentLoaderPriority(true);
        app.setHandler(context);
        app.start();
        base = "http://localhost:" + ((ServerConnector) app.getConnectors()[0]).getLocalPort();
        LOGIN_LOGGER.addHandler(new Handler() {
            public void publish(LogRecord record) {
                loginLog.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        app.stop();
        service.stop(0);
    }

    private static HttpResponse<String> post(String url, String body, String origin) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body));
        if (origin != null) {
            request.header("Origin", origin);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String body(String url, String body) throws Exception {
        return post(url, body, null).body();
    }

    /** A token from the app, then the stand-in's pass for it: clientId and successCode. */
    private static JSONObject pass() throws Exception {
        String token = JSONObject.parseObject(body(base + "/token?cli_info=ua", "")).getString("token");
        return JSONObject.parseObject(body(SERVICE + "/pass", new JSONObject().fluentPut("token", token).toJSONString()));
    }

    private static String appLogin(String clientId, String successCode, String password) throws Exception {
        // Both values travel as one URL-encoded field joined by "&&"; successCode is URL-safe
        // Base64 without padding, so it holds no "&" or "=" to upset the split.
        String verify = URLEncoder.encode("clientId=" + clientId + "&&successCode=" + successCode, "UTF-8");
        return body(base + "/appLogin", new JSONObject().fluentPut("dhvcVerify", verify)
                .fluentPut("userAccount", "111").fluentPut("password", password).toJSONString());
    }

    private static String login(String successCode, String cliId) throws Exception {
        String userInfo = new JSONObject().fluentPut("successCode", successCode).fluentPut("cliId", cliId).toJSONString();
        body(base + "/login?userInfo=" + URLEncoder.encode(userInfo, "UTF-8"), "");
        // The newest log message is taken as this login's outcome, so the request must log before
        // its answer returns and no other request may log meanwhile.
        return loginLog.get(loginLog.size() - 1);
    }

    private static String changed(String successCode) {
        char c = successCode.charAt(20);
        // Swaps the character at index 20 for 'B' if it is 'A', otherwise for 'A', so the result
        // always differs yet stays in the Base64 alphabet; successCode must be longer than 20
        // characters.
        return successCode.substring(0, 20) + (c == 'A' ? 'B' : 'A') + successCode.substring(21);
    }

    private static int tokensIssued() throws Exception {
        return JSONObject.parseObject(body(SERVICE + "/check", "")).getIntValue("tokensIssued");
    }

    @Test
    public void verifyTypeIsGivenForKnownClientTypesOnly() throws Exception {
        assertEquals("verifyType=slider&&rootUrl=http://localhost:8090/&&initHtml=dhvc_init.html",
                body(base + "/getVerifyType", "{\"clientType\":\"web\"}"));
        assertEquals("", body(base + "/getVerifyType", "{\"clientType\":\"tv\"}"));
    }

    @Test
    public void tokenIsFetchedWithCorsWhitelist() throws Exception {
        // long enough to take several RSA blocks
        String cliInfo = String.join("", Collections.nCopies(150, "ua1920x1080"));
        // 150 copies of 11 characters make 1650; VerifyServiceStub decrypts 256-byte blocks and
        // PKCS#1 padding leaves 245 data bytes in each, so this takes at least 7 blocks.
        HttpResponse<String> listed = post(base + "/token?cli_info=" + cliInfo, "", ORIGIN);
        assertEquals(ORIGIN, listed.headers().firstValue("Access-Control-Allow-Origin").get());
        assertNotNull(listed.body(), JSONObject.parseObject(listed.body()).getString("token"));

        HttpResponse<String> unlisted = post(base + "/token?cli_info=ua", "", "http://localhost:9999");
        // An origin off the whitelist gets the literal string "null" rather than no header.
        assertEquals("null", unlisted.headers().firstValue("Access-Control-Allow-Origin").get());

        int issued = tokensIssued();
        // Without cli_info the app answers 500, and the unchanged count shows it never asked
        // VerifyServiceStub for a token.
        assertEquals(500, post(base + "/token", "", ORIGIN).statusCode());
        assertEquals(issued, tokensIssued());
    }

    @Test
    public void appLoginVerifiesCodeOnceThenPassword() throws Exception {
        JSONObject pass = pass();
        assertEquals("true", appLogin(pass.getString("clientId"), pass.getString("successCode"), "123"));
        // Replaying the same pass fails because VerifyServiceStub's verifyTwice removes the code
        // on its first successful use.
        assertEquals("verify error", appLogin(pass.getString("clientId"), pass.getString("successCode"), "123"));

        pass = pass();
        assertEquals("verify error", appLogin(pass.getString("clientId"), changed(pass.getString("successCode")), "123"));
        // The altered attempt did not use up this pass, so the code still verifies and only the
        // wrong password gives "false".
        assertEquals("false", appLogin(pass.getString("clientId"), pass.getString("successCode"), "456"));

        pass = pass();
        // A null password fails the password check, while an empty body or one without dhvcVerify
        // gives "verify error".
        assertEquals("false", appLogin(pass.getString("clientId"), pass.getString("successCode"), null));
        assertEquals("verify error", body(base + "/appLogin", ""));
        assertEquals("verify error", body(base + "/appLogin", "{\"userAccount\":\"111\",\"password\":\"123\"}"));
    }

    @Test
    public void webLoginLogsSecondVerification() throws Exception {
        JSONObject pass = pass();
        // The altered successCode is rejected without using up the code, so the same pass then
        // succeeds; each string is the message logged for that case.
        assertEquals("校验失败，请重新通过滑块验证吗", login(changed(pass.getString("successCode")), pass.getString("clientId")));
        assertEquals("二次校验成功", login(pass.getString("successCode"), pass.getString("clientId")));
    }

    @Test
    public void checkPrintsServiceAnswer() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer so what the check endpoint prints can be read;
        // finally restores the console even if the request throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            body(base + "/check", "");
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("\"status\":\"up\""));
    }
}
