/*
 * Holds the outer body of a call to the verification service: the account id in plain text, and
 * datas, which is the encrypted JSON of a UserRequestData. The constructor fills both from the
 * config and the incoming request, so an instance is complete once it is built.
 */
package com.zenletix.vc.dto;

import com.zenletix.vc.config.UserConfig;
import com.zenletix.vc.enums.RequestType;

import javax.servlet.http.HttpServletRequest;

public class RequestParams {

    private String accountSid;
    private String datas;


    public String getAccountSid() {
        return accountSid;
    }

    public void setAccountSid(String accountSid) {
        this.accountSid = accountSid;
    }

    public String getDatas() {
        return datas;
    }

    public void setDatas(String datas) {
        this.datas = datas;
    }

    /**
     *
     * @param userConfig
     *            用户配置
     * @param requestType
     *            用户请求类型
     * @param request
     *            用户的请求
     */
    public RequestParams(UserConfig userConfig, RequestType requestType, HttpServletRequest request) {
        this.accountSid = userConfig.getAccountSid();
        UserRequestData userRequestData = new UserRequestData(userConfig, requestType, request);
        // Throws when encryption fails, so no request is sent without datas.
        this.datas = userRequestData.getParams(userConfig.getPublicKey());
    }

    @Override
    public String toString() {
        // The JSON-like text is built by hand, with both values in double quotes. TokenServlet
        // sends fastjson output instead, which reads the getters.
        return "{" +
                "accountSid=\"" + accountSid + '\"' +
                ", datas=\"" + datas + '\"' +
                '}';
    }
}
