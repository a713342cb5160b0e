/*
 * Handles a web login. It takes a userInfo parameter whose JSON holds successCode and cliId, and
 * passes both, with the request, to HttpUtil.secondHttp for the second check. The outcome is only
 * logged; no path writes to the response body.
 */
package com.zenletix.vc.servlet;

import com.alibaba.fastjson.JSONObject;
import com.zenletix.vc.util.HttpUtil;
import com.zenletix.vc.util.StringUtil;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @Description: web端登录
 */
public class LoginServlet extends HttpServlet {
    private Logger logger = Logger.getLogger("LoginServlet");

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        String userInfo = request.getParameter("userInfo");
        // A missing or empty userInfo stops the handler before any parsing or remote call.
        if (StringUtil.isEmpty(userInfo)) {
            logger.warning("参数获取失败");
            return;
        }

        JSONObject userInfoObj = JSONObject.parseObject(userInfo);
        String successCode = userInfoObj.getString("successCode");
        String cliId = userInfoObj.getString("cliId");
        // The JSON field here is cliId, not the clientId used by AppLoginServlet.
        if (StringUtil.isEmpty(successCode) || StringUtil.isEmpty(cliId)) {
            logger.warning("successCode和cliId获取失败，请重试");
            return;
        }
        Boolean verifyStatus = HttpUtil.secondHttp(successCode, cliId, request);
        if (verifyStatus) {
            logger.info("二次校验成功");
        } else {
            logger.warning("校验失败，请重新通过滑块验证吗");
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST reuses the GET handler, so userInfo may arrive as a query or form parameter.
        doGet(req, resp);
    }
}
