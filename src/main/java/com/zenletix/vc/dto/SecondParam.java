/*
 * Mutable holder for the four second-verification values, all kept as strings; each field has a
 * plain getter and setter with no checks, and every field starts as null.
 */
package com.zenletix.vc.dto;

/**
 * Plain form of the second-verification datas: client id, code, signature and time.
 */
public class SecondParam {
    private String cliId;
    private String code;
    private String sig;
    private String time;

    public String getCliId() {
        return cliId;
    }

    public void setCliId(String cliId) {
        this.cliId = cliId;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSig() {
        return sig;
    }

    public void setSig(String sig) {
        this.sig = sig;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
