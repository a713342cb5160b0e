package com.zenletix.vc.util;

import com.alibaba.fastjson.JSON;
import com.zenletix.vc.config.UserConfig;
import com.zenletix.vc.dto.SecondParam;
import com.zenletix.vc.dto.SecondRequestParam;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * 二次验证的请求
 */
public class SecondUtil {


    /**
     *二次验证
     */
    public static String secondVerify(HttpServletRequest request, SecondRequestParam secondRequestParam){
        // Serializes the whole request object as the JSON body; the raw server response is
        // returned unchanged.
        String result=HttpUtil.postRequest(HttpUtil.PATH.VERIFY_TWICE, JSON.toJSONString(secondRequestParam));
        return result;
    }


    public static SecondRequestParam getRequestParams(String cliId, String code, UserConfig userConfig, String publicKey){
        SecondParam secondParam=new SecondParam();

        secondParam.setCliId(cliId);
        secondParam.setCode(code);

        Date nowDate=new Date();
        String nowTimmer=String.valueOf(nowDate.getTime());
        // The signature input is account id, then millisecond timestamp, then token, concatenated
        // with no separator; the same timestamp is sent as time so both sides hash identical text.
        String intStr=userConfig.getAccountSid()+nowTimmer+userConfig.getToken();
        String sig= Md5Util.md5(intStr);

        secondParam.setSig(sig);
        secondParam.setTime(nowTimmer);

        String jsonStr=JSON.toJSONString(secondParam);
        // The entire parameter JSON, including sig and time, is encrypted with the supplied public
        // key; only accountSid travels unencrypted.
        String secondStr=RsaUtil.publicEncrypt(jsonStr,RsaUtil.getPublicKey(publicKey));

        SecondRequestParam secondRequestParam=new SecondRequestParam();
        secondRequestParam.setDatas(secondStr);
        secondRequestParam.setAccountSid(userConfig.getAccountSid());
        return secondRequestParam;
    }
}
