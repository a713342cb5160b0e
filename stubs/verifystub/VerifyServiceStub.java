/*
 * Stand-in for the remote verification service, for the tests and for manual runs on this
 * machine. It holds one account (id, token and the RSA private key whose public half is in the
 * app's dhvc.properties) and answers on http://localhost:8090:
 *   /token        issues a check token for an encrypted, signed cli_info
 *   /pass         stands in for the user passing the slider: gives clientId and successCode
 *   /verifyTwice  second verification of a code, which can be used once
 *   /check        says the service is up, with the number of tokens issued
 */
package verifystub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public class VerifyServiceStub {
    public static final int PORT = 8090;
    static final String ACCOUNT_SID = "zl-demo-account";
    static final String TOKEN = "5f1c9a7e2b4d4c0e8a3f6b9d1e2c7a40";
    static final String PRIVATE_KEY = "MIIEvQIBADANBgkqhkiG9w0BAQEFAASCBKcwggSjAgEAAoIBAQCuwN+ZskJlYzGG2AUmqC1SNebDgjAMpOeCSDQFwRhKcL9Wpt4+hJeJywAZsWaI213Ev5vTJYhu5hYUDgcWquNfZmd6R7ZsJZOlSLU6zIKS3jzuOn9XahMjCzxnOT7i/NYYN4TeGVJOR/P6CrKHfAjAkE5DrTYPNCv5MjEAc7im51F+1zYA1F8F+Wby7GQqfJQSUnhCJjxDglIkTCINhxzzGhpc0ckoiDsP4a9JEuU08hGviDSPoCyIrCDtTzU0+X4YAkAH2/pHeDQvcLp6+bezRAvgGB7Dx310PCZn3JEelBQnAUPQajSEatYF7zYYPKaFtnf+wg4mdiD5cefe1pu1AgMBAAECggEAFAaXORTem0wW3gXS7/SgHkZ+Aik2RLoAVljcLqKg8XrielVsrMu4qo+K8ebMl2H9aLFac9kJEvL7/w1XzkcD/6fhCM1qABJS9+276EKNCLPoq0DPMfRpFVV8H7TFhPEwvvKxylqAKOdW8/BA4toZuKjGHJGfWyEBPwZ7lg/XeQy4OtrP7V/trPMpguRydRoXqUNTqnRuYKdhrt/HdUYNuS/oRUmfQD/J+Sdn3kw239kREd/VWJnTaMjl3qsWAJZECMjpG2P2RxwvEdPy/6HX9NEbfhG8dabs5CECFuH9LRbzGdoii4wtnj2fnrSXQG4vakmWAr1lPlquUKVAlnwfCwKBgQDR4IYHQhLV4E7CT9HeOtUSarndgr4Gl10O7Wz3Ni/iI4NRLQW7Hb3ktbtosMgXwtxmfnMPgPusf1PlrqsUMnJqk1Ti+VdPZ0TciuVWji4vP34fsefnChSW07c1tpAoyB1H5ujetGBtd0QteD9dXby0z2S8qqtcHfhSyI+E5m7WcwKBgQDVKFQqvrFXtq3B+oV+Y830FZtm7PeF+R9cE+8I8gZelqdDRM9NnQRhTrNLHx2F9QbTmqGJU6Py30yQC6drEF6GhVUZPFzxzwK2AE5v5e0bFu9G2hIRDq6U6xgQbPw1vQiazt3qk76cGrcSwfsRJc1yT/7PciDXtT3rnqdobXQTNwKBgGp5XYWRH70hbtNlazMy5aXSPzkBeyYc5DkOeplwBBrVqWklTiL/k7bT+5/BD8H+OZJF1FmpNgTtE8MSOfilHyayV/5OQN0npue8D106BHQz4ehyeRPdKVTbU7cMR1ZpL3Gq07koCUN/njbzKjJTu8h+7rxIWWcCTViyJx1lShXBAoGAfB/O21FODejHyARtRgsyPCd05fupq69FDqZg9JGTGfOalPZ1zRlZGpzslRsaYw4rGn+Z/1DgUKate9f9dsACe00bH+XhrcHBL2CATHLUnoi9b0G/cYVeLkO0MKR2PYjFgPhji5zbSyXXY6nn3LVprF5e4EfyTgoxc4pgq9PI2wMCgYEAhbqzPSrsVz3Y6xFn2DDIL5bLFbhf+ymQv/VvqR1rZgjsLG9gZMsO9vFca1C3rMbEWokTCLU4cbKiay10PQD4iHpIzgxYX/zU1I+xAEPfWhV+XoTgihw0K7IYF/aN8yMpV1iO+SSmtWBarqNkqxACmAykgFyqpItGL03wuES/t6s=";

    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final PrivateKey privateKey;

    interface Answer {
        JSONObject answer(JSONObject body) throws Exception;
    }

    public static void main(String[] args) throws Exception {
        start(PORT);
        System.out.println("verification service stand-in listening on http://localhost:" + PORT);
    }

    public static HttpServer start(int port) throws Exception {
        VerifyServiceStub stub = new VerifyServiceStub();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        stub.serve(server, "/token", stub::token);
        stub.serve(server, "/pass", stub::pass);
        stub.serve(server, "/verifyTwice", stub::verifyTwice);
        stub.serve(server, "/check", body -> json("status", "up").fluentPut("tokensIssued", stub.tokens.size()));
        server.start();
        return server;
    }

    VerifyServiceStub() throws Exception {
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
    }

    private JSONObject token(JSONObject body) throws Exception {
        JSONObject datas = decrypt(body);
        if (!md5(ACCOUNT_SID + TOKEN + datas.getString("time")).equals(datas.getString("sig"))) {
            return json("error", "sig does not match");
        }
        if (datas.getString("clientDatas") == null || datas.getString("clientDatas").isEmpty()) {
            return json("error", "clientDatas missing");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return json("token", token);
    }

    private JSONObject pass(JSONObject body) throws Exception {
        String token = body.getString("token");
        if (token == null || !tokens.contains(token)) {
            return json("error", "unknown token");
        }
        String clientId = UUID.randomUUID().toString();
        String code = new BigInteger(128, random).toString(16);
        codes.put(clientId, code);
        JSONObject issued = json("cliId", clientId).fluentPut("code", code).fluentPut("accountSid", ACCOUNT_SID);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        byte[] successCode = cipher.doFinal(issued.toJSONString().getBytes(StandardCharsets.UTF_8));
        return json("clientId", clientId)
                .fluentPut("successCode", Base64.getUrlEncoder().withoutPadding().encodeToString(successCode));
    }

    private JSONObject verifyTwice(JSONObject body) throws Exception {
        JSONObject datas = decrypt(body);
        boolean valid = md5(ACCOUNT_SID + datas.getString("time") + TOKEN).equals(datas.getString("sig"))
                && datas.getString("code") != null
                && codes.remove(datas.getString("cliId"), datas.getString("code"));
        return json("data", json("status", String.valueOf(valid)));
    }

    /** Checks the account and decrypts datas in blocks of the key's size. */
    private JSONObject decrypt(JSONObject body) throws Exception {
        if (!ACCOUNT_SID.equals(body.getString("accountSid"))) {
            throw new IllegalArgumentException("unknown accountSid");
        }
        byte[] input = Base64.getUrlDecoder().decode(body.getString("datas"));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int offset = 0; offset < input.length; offset += 256) {
            plain.write(cipher.doFinal(input, offset, Math.min(256, input.length - offset)));
        }
        JSONObject datas = JSONObject.parseObject(new String(plain.toByteArray(), StandardCharsets.UTF_8));
        if (datas.containsKey("accountSid") && !ACCOUNT_SID.equals(datas.getString("accountSid"))) {
            throw new IllegalArgumentException("accountSid in datas does not match");
        }
        return datas;
    }

    private void serve(HttpServer server, String path, Answer answer) {
        server.createContext(path, exchange -> {
            JSONObject result;
            try {
                String body = new String(readAll(exchange), StandardCharsets.UTF_8);
                result = answer.answer(body.isEmpty() ? new JSONObject() : JSONObject.parseObject(body));
            } catch (Exception e) {
                result = json("error", String.valueOf(e.getMessage()));
            }
            byte[] out = result.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        });
    }

    private static byte[] readAll(HttpExchange exchange) throws java.io.IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static JSONObject json(String key, Object value) {
        return new JSONObject().fluentPut(key, value);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
