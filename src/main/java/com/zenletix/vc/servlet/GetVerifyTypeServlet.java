/*
 * Tells a client which captcha style to show. It reads clientType from a JSON body, maps it
 * through the type table in UserConfig, and answers with a query-like string of verifyType,
 * rootUrl and initHtml. When the mapping or the root URL is empty, it only logs and returns,
 * leaving the response body empty.
 */
package com.zenletix.vc.servlet;

import com.alibaba.fastjson.JSONObject;
import com.zenletix.vc.config.UserConfig;
import com.zenletix.vc.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @Description: 获取验证码样式，根据客户端类型获取。
 */
public class GetVerifyTypeServlet extends HttpServlet {
    private Logger logger = Logger.getLogger("getVerifyType");

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(req.getInputStream(), "utf-8"));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
        }

        JSONObject requestBody = JSONObject.parseObject(stringBuilder.toString());
        String clientType = requestBody.getString("clientType");

        UserConfig userConfig = new UserConfig();
        Map<String, String> map = userConfig.getTypemap();
        // A clientType with no entry in the table gives a null type.
        String type = map.get(clientType);
        // Fields are joined with a double ampersand. For example, type "A" and root "R" give
        // verifyType=A&&rootUrl=R&&initHtml=dhvc_init.html. The string is built before the check,
        // but it is written only when both parts are present.
        String verifyType = "verifyType=" + type + "&&rootUrl=" + userConfig.getDhvcRootUrl() + "&&initHtml=" + "dhvc_init.html";
        if (StringUtil.isEmpty(type) || StringUtil.isEmpty(userConfig.getDhvcRootUrl())) {
            logger.severe("请配置验证码参数信息");
            return;
        } else {
            PrintWriter printWriter = resp.getWriter();
            printWriter.write(verifyType);
            printWriter.close();
        }

    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }
}
