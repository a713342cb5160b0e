/*
 * Handles an app login. It reads a JSON body with userAccount, password and dhvcVerify, runs a
 * server-side second check on dhvcVerify, and only then compares the credentials. The check
 * URL-decodes the verify string, pulls successCode and clientId out of it, and derives a code
 * through RsaUtil.secondCode. It then sends that code through SecondUtil to the service, whose
 * reply must hold a data object with status true. The response is one of the plain strings "true",
 * "false" or "verify error".
 */
package com.zenletix.vc.servlet;

import com.alibaba.fastjson.JSONObject;
import com.zenletix.vc.config.UserConfig;
import com.zenletix.vc.dto.SecondRequestParam;
import com.zenletix.vc.util.RsaUtil;
import com.zenletix.vc.util.SecondUtil;
import com.zenletix.vc.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Objects;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @Description: app端登录。
 */
public class AppLoginServlet extends HttpServlet {
    private Logger logger = Logger.getLogger("second");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(req.getInputStream(), "utf-8"));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }

        // The body is read line by line with line breaks dropped, so the JSON must not rely on
        // them; an empty body is read as an object without fields.
        JSONObject requestBody = JSONObject.parseObject(stringBuilder.toString());
        if (requestBody == null) {
            requestBody = new JSONObject();
        }
        // dhvcVerify holds the URL-encoded result of the client-side check. When it is absent,
        // secondVerify decodes it as an empty string.
        String params = requestBody.getString("dhvcVerify");
        String account = requestBody.getString("userAccount");
        String password = requestBody.getString("password");
        String status;
        //校验二次校验参数
        if (secondVerify(params, req)) {
            // A missing userAccount or password field gives false.
            if ("111".equals(account) && "123".equals(password)) {
                status = "true";
            } else {
                status = "false";
            }
        } else {
            status = "verify error";
        }

        // Clients receive one of three raw strings, not JSON.
        PrintWriter printWriter = resp.getWriter();
        printWriter.write(status);
        printWriter.close();

    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST reuses the GET handler, so both methods read the body the same way.
        doGet(req, resp);
    }

    /**
     * 二次校验
     *
     * @param: params 二次校验参数
     * @param: req 用户请求
     */
    private Boolean secondVerify(String params, HttpServletRequest req) {

        // A new UserConfig is built on each call. Its public key is used both to derive the code
        // and to build the outgoing request.
        UserConfig userConfig = new UserConfig();
        String publicKey = userConfig.getPublicKey();

        String param = null;
        try {
            // Form decoding turns "+" into a space. UTF-8 must be supported on every Java
            // platform, so the catch branch is not reached in practice.
            param = URLDecoder.decode(params == null ? "" : params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
//解析参数
        List<String[]> strList = StringUtil.getStrList(param);
        String successCode = StringUtil.getStr("successCode", strList);
        String cliId = StringUtil.getStr("clientId", strList);
        // If either successCode or clientId is missing from the parsed pairs, the check ends with
        // false before any remote call.
        if (StringUtil.isEmpty(cliId) || StringUtil.isEmpty(successCode)) {
            logger.severe("二次校验参数获取失败，请重试");
            return false;
        }
        String code = RsaUtil.secondCode(successCode, publicKey, cliId, userConfig);
        // A null code means the first check did not pass, so no second request is sent.
        if (Objects.isNull(code)) {
            logger.warning("首次校验未通过");
            return false;
        }

        // The incoming request goes to SecondUtil.secondVerify alongside the built parameters.
        SecondRequestParam secondRequestParam = SecondUtil.getRequestParams(cliId, code, userConfig, publicKey);
        String result = SecondUtil.secondVerify(req, secondRequestParam);


        // The reply is nested: the top-level JSON has a data field, whose text is parsed again for
        // status. For example, {"data":"{\"status\":\"true\"}"} gives true.
        if (result != null && !"".equals(result)) {
            JSONObject secondInfo = JSONObject.parseObject(result);
            logger.info("大汉云通讯返回的数据：" + result);
            String secondResult = secondInfo.getString("data");
            if (secondResult != null && !"".equals(secondResult)) {
                JSONObject secondVerifyInfo = JSONObject.parseObject(secondResult);
                String status = secondVerifyInfo.getString("status");
                // Boolean.valueOf is true only for the text "true", ignoring case. A missing
                // status is null and gives false.
                if (Boolean.valueOf(status)) {
                    return true;
                } else {
                    logger.warning("二次校验失败");
                    return false;
                }
            } else {
                logger.warning("二次校验失败");
                return false;
            }

        } else {
            logger.warning("二次校验失败");
            return false;
        }

    }

}
