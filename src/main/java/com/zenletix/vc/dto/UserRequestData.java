/*
 * Builds the inner payload of a verification request from the browser's request and the account
 * config, then turns it into an RSA-encrypted JSON string. The constructor picks the parameter and
 * the signature layout by request type. GET_TOKEN reads cli_info and hashes accountSid, token and
 * time in that order. VERIFY_TWICE reads cli_verify_info and hashes accountSid, time and token.
 * getParams serializes the fields the constructor filled.
 */
package com.zenletix.vc.dto;

import com.alibaba.fastjson.JSON;
import com.zenletix.vc.config.UserConfig;
import com.zenletix.vc.enums.RequestType;
import com.zenletix.vc.util.Md5Util;
import com.zenletix.vc.util.RsaUtil;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

public class UserRequestData implements Serializable {
    private String sig;//签名，按请求类型由accountSid、token和time做md5
    private String accountSid;//平台分配的
    /**
     * The time is taken once, before the constructor body runs, so the signature and the
     * serialized time field carry the same millisecond value. Calling setTime later would not
     * update sig.
     */
    private Long time = System.currentTimeMillis();//服务端时间
    private String clientDatas; //描述用户浏览器环境及用户行为

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    public String getAccountSid() {
        return accountSid;
    }

    public void setAccountSid(String accountSid) {
        this.accountSid = accountSid;
    }

    public String getClientDatas() {
        return clientDatas;
    }

    public void setClientDatas(String clientDatas) {
        this.clientDatas = clientDatas;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    /**
     *
     * @param: userConfig 配置项
     * @param: requestType 请求类型，GET_TOKEN（获取token）、VERIFY_TWICE（二次校验）
     * @param: request 用户请求
     */
    public UserRequestData(UserConfig userConfig, RequestType requestType, HttpServletRequest request){
        if(RequestType.GET_TOKEN.equals(requestType)){
            // The order of concatenation is what separates the two types. With accountSid "a",
            // token "t" and time 1000, GET_TOKEN hashes "at1000" while VERIFY_TWICE hashes
            // "a1000t".
            this.sig = Md5Util.md5(userConfig.getAccountSid()+userConfig.getToken()+time);
            String cliInfo=request.getParameter("cli_info");
            // A missing or empty cli_info aborts with a RuntimeException before any call to the
            // service is made.
            if(cliInfo==null|| "".equals(cliInfo)){
                throw new RuntimeException("browser enveriment unsafe");
            }else{
                this.clientDatas=cliInfo;
            }
        }else if(RequestType.VERIFY_TWICE.equals(requestType)){
            this.sig = Md5Util.md5(userConfig.getAccountSid()+time+userConfig.getToken());
            String verifyInfo=request.getParameter("cli_verify_info");
            if(verifyInfo==null||"".equals(verifyInfo)){
                throw new RuntimeException("sorry, cannot find user behavior of verification!");
            }else{
                this.clientDatas=verifyInfo;
            }
        }else{
            // A null requestType fails both equals checks and then throws NullPointerException
            // from toString here.
            throw new RuntimeException("sorry, we cannot match "+requestType.toString()+"request type");
        }
        this.accountSid = userConfig.getAccountSid();

    }

    /**
     * 返回对象的json格式，通过公钥加密后的字符串
     * @param: publicKey 公钥
     * @return: java.lang.String 返回json后经过rsa加密后的字符串
     */
    public String getParams(String publicKey) {

        try {
            // fastjson serializes through the getters, so sig, accountSid, time and clientDatas
            // become the JSON fields. The key text is parsed by RsaUtil.getPublicKey first, and
            // any failure, including a malformed key, is rethrown with its cause.
            return RsaUtil.publicEncrypt(JSON.toJSONString(this), RsaUtil.getPublicKey(publicKey));
        } catch (Exception e) {
            throw new RuntimeException("sorry, cannot encrypt request data", e);
        }
    }

    @Override
    public String toString() {
        return "{" +
                "sig='" + sig + '\'' +
                ", accountSid='" + accountSid + '\'' +
                ", time=" + time +
                ", clientDatas='" + clientDatas + '\'' +
                '}';
    }

    private Boolean isNotEmpty(String str){
        if(str!=null && !"".equals(str) && str.length()>0){
            return true;
        }else{
            return false;
        }
    }
}
