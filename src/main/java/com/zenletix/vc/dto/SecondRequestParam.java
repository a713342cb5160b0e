/*
 * Carries accountSid and datas for the second check. AppLoginServlet gets one from
 * SecondUtil.getRequestParams and hands it to SecondUtil.secondVerify.
 */
package com.zenletix.vc.dto;

public class SecondRequestParam {
    private String datas;
    private String accountSid;

    public String getDatas() {
        return datas;
    }

    public void setDatas(String datas) {
        this.datas = datas;
    }

    public String getAccountSid() {
        return accountSid;
    }

    public void setAccountSid(String accountSid) {
        this.accountSid = accountSid;
    }
}
