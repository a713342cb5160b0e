/*
 * Builds and sends a second verification request. getRequestParams signs a timestamp with the MD5
 * of account sid, time and token. It puts that signature with the client id and code into JSON and
 * RSA-encrypts it with the given public key. It then wraps the result with the unencrypted account
 * sid. secondVerify posts this wrapper as JSON to the verify-twice path and returns the response
 * text.
 */
package com.zenletix.vc.util;

import com.alibaba.fastjson.JSON;
import com.zenletix.vc.config.UserConfig;
import com.zenletix.vc.dto.SecondParam;
import com.zenletix.vc.dto.SecondRequestParam;

import javax.servlet.http.HttpServletRequest;

/**
 * 二次验证的请求
 */
public class SecondUtil {


    /**
     *二次验证
     */
    public static String secondVerify(HttpServletRequest request, SecondRequestParam secondRequestParam){
        return HttpUtil.postRequest(HttpUtil.PATH.VERIFY_TWICE, JSON.toJSONString(secondRequestParam));
    }


    public static SecondRequestParam getRequestParams(String cliId, String code, UserConfig userConfig, String publicKey){
        SecondParam secondParam=new SecondParam();

        secondParam.setCliId(cliId);
        secondParam.setCode(code);

        String nowTime=String.valueOf(System.currentTimeMillis());
        String sigInput=userConfig.getAccountSid()+nowTime+userConfig.getToken();
        String sig= Md5Util.md5(sigInput);

        secondParam.setSig(sig);
        // The same time string feeds both the signature and the payload, so the two stay
        // consistent.
        secondParam.setTime(nowTime);

        String jsonStr=JSON.toJSONString(secondParam);
        String datas=RsaUtil.publicEncrypt(jsonStr,RsaUtil.getPublicKey(publicKey));

        SecondRequestParam secondRequestParam=new SecondRequestParam();
        secondRequestParam.setDatas(datas);
        secondRequestParam.setAccountSid(userConfig.getAccountSid());
        return secondRequestParam;
    }
}
