/*
 * Obtains a verification token for the browser. It checks the Origin header against a
 * comma-separated allow list, builds GET_TOKEN request params from the cli_info parameter, posts
 * them as JSON to the service's TOKEN path, and relays the reply body unchanged.
 */
package com.zenletix.vc.servlet;

import com.alibaba.fastjson.JSON;
import com.zenletix.vc.config.UserConfig;
import com.zenletix.vc.dto.RequestParams;
import com.zenletix.vc.enums.RequestType;
import com.zenletix.vc.util.HttpUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TokenServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String crossDomain = HttpUtil.PATH.CROSS_DOMAIN.getUrl();
        // Entries are compared exactly, so any space after a comma becomes part of an origin. For
        // example, "a,b" allows "a" and "b", but "a, b" allows "a" and " b".
        String[] whiteList = crossDomain.split(",");
        String myOrigin = req.getHeader("origin");
        boolean isValid = false;
        for (String origin:whiteList) {
            if (myOrigin!=null && myOrigin.equals(origin)){
                isValid = true;
                break;
            }
        }
        // A request with no match or no Origin header gets the literal text null as its allowed
        // origin, not its own origin.
        resp.setHeader("Access-Control-Allow-Origin",isValid?myOrigin:"null");


        UserConfig userConfig = new UserConfig();
        // This throws a RuntimeException if cli_info is missing or encryption fails, before
        // anything is sent or written.
        RequestParams requestParams = new RequestParams(userConfig,RequestType.GET_TOKEN,req);
        System.out.println("--->> 用户请求数据：" + JSON.toJSONString(requestParams));
        String result = HttpUtil.postRequest(HttpUtil.PATH.TOKEN,JSON.toJSONString(requestParams));
        System.out.println("-------------------"+result);

        PrintWriter printWriter = resp.getWriter();
        printWriter.write(result);
        printWriter.close();


    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        doPost(req,resp);

    }

}
