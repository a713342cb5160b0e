/*
 * String helpers: an emptiness test that also treats text made only of braces as empty, and a
 * parser plus lookup for "KEY=VALUE&&KEY=VALUE" text, where getStrList output feeds getStr.
 */
package com.zenletix.vc.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtil {
    public static Boolean isEmpty(String str){
        if(str==null || "".equals(str) ||str.length() == 0) {
            return true;
        }
        if("{}".equals(str)){
            return true;
        }
        // Removes every brace and then trims, so "{ }" or "{{}}" also count as empty.
        String result=str.replace("{","").replaceAll("}","");
        return "".equals(result.trim());
    }

    // Splits "KEY=VALUE&&KEY=VALUE..." into key/value pairs
    public static List<String[]> getStrList(String str){
        List<String[]> list=new ArrayList<String[]>();
        String[] params=str.split("&&");
        for(int i=0;i<params.length;i++){
            list.add(params[i].split("="));
        }
        return list;
    }

    public static String getStr(String key,List<String[]> list){
        String str="";
        for(int i=0;i<list.size();i++){
            String pairKey=list.get(i)[0];
            if(key.equals(pairKey)){
                // The loop keeps scanning, so a repeated key yields its last value. "A=" or "A"
                // yields "", and an absent key also returns "".
                str=list.get(i).length > 1 ? list.get(i)[1] : "";
            }
        }
        return str;
    }
}
