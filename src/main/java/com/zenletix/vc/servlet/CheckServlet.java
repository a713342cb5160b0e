/*
 * Sends an empty POST body to the service's CHECK path on every GET or POST and prints the reply
 * to standard output. Nothing is written to the response.
 */
package com.zenletix.vc.servlet;

import com.zenletix.vc.util.HttpUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheckServlet extends HttpServlet {
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String result = HttpUtil.postRequest(HttpUtil.PATH.CHECK, "");
        System.out.println("-------------------"+result);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req,resp);
    }
}
