/*
 * Selects which request parameter UserRequestData reads and how it orders its signature input.
 */
package com.zenletix.vc.enums;

public enum  RequestType {

    /** 获取token的请求类型 */
    GET_TOKEN,
    /** 二次校验请求类型 */
    VERIFY_TWICE
}
