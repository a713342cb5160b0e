/*
 * Talks to the verification service over HTTP and runs the web-side second verification.
 * secondHttp loads a fresh UserConfig, has RsaUtil.secondCode recover the code from successCode,
 * passes the request built by SecondUtil to SecondUtil.secondVerify, and reads data.status from
 * the JSON answer. PATH looks up each address in the dhvc bundle on every call.
 */
package com.zenletix.vc.util;

import com.alibaba.fastjson.JSONObject;
import com.zenletix.vc.config.UserConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Calls to the verification service.
 */
public class HttpUtil {
    private static Logger logger = Logger.getLogger("HttpUtil");

    /**
     * Service addresses, and the token servlet's origin whitelist, each read from dhvc.properties
     * under its own name.
     */
    public enum PATH {
        TOKEN,
        VERIFY_TWICE,
        CHECK,
        CROSS_DOMAIN;

        public String getUrl() {
            // The constant's own name is the key, so VERIFY_TWICE reads the key "VERIFY_TWICE"; a
            // missing key throws MissingResourceException.
            return ResourceBundle.getBundle("dhvc").getString(name());
        }
    }

    /**
     * POSTs body as UTF-8 JSON.
     *
     * @return: the answer's body, or null when the call fails
     */
    public static String postRequest(PATH path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(path.getUrl()).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            // body must not be null, because the NullPointerException from getBytes is not caught
            // by the IOException handler.
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();

            // HttpURLConnection throws an IOException here for an error status such as 404 or 500,
            // so those answers also end in null.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Bytes are gathered in 4096-byte chunks and decoded only at the end, so a UTF-8
            // character split between two reads stays whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.log(Level.WARNING, "request to " + path + " failed", e);
            return null;
        }
    }

    /**
     * web端二次校验
     *
     * @return: true only when the service's data holds a status that reads true
     */
    public static Boolean secondHttp(String successCode, String cliId, HttpServletRequest request) {
        UserConfig userConfig = new UserConfig();
        String publicKey = userConfig.getPublicKey();
        String code = RsaUtil.secondCode(successCode, publicKey, cliId, userConfig);
        // secondCode gives null when successCode does not decrypt or its cliId or accountSid
        // differ; the service is then not asked.
        if (code == null) {
            return false;
        }
        String result = SecondUtil.secondVerify(request, SecondUtil.getRequestParams(cliId, code, userConfig, publicKey));
        if (StringUtil.isEmpty(result)) {
            return false;
        }
        JSONObject data = JSONObject.parseObject(result).getJSONObject("data");
        // Boolean.valueOf is true only for "true" in any letter case; "false", "1" or a missing
        // status (null) all give false.
        return data != null && Boolean.valueOf(data.getString("status"));
    }
}
