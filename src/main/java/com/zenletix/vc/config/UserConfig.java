/*
 * Reads the dhvc bundle anew on each construction: four fixed keys become fields, and every key
 * starting with "typemap." is copied into typemap with that prefix cut off. HttpUtil.secondHttp
 * builds a fresh instance per call, so nothing is cached between calls.
 */
package com.zenletix.vc.config;

import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The account's settings at the verification service, read from dhvc.properties.
 */
public class UserConfig {
    private static final String TYPEMAP_PREFIX = "typemap.";

    private String accountSid;
    private String token;
    private String publicKey;
    private Map<String, String> typemap = new HashMap<String, String>();
    private String dhvcRootUrl;

    public UserConfig() {
        // getBundle and getString throw MissingResourceException when the bundle or a required key
        // is absent, so construction fails rather than leaving a field null.
        ResourceBundle settings = ResourceBundle.getBundle("dhvc");
        this.accountSid = settings.getString("accountSid");
        this.token = settings.getString("token");
        this.publicKey = settings.getString("publicKey");
        this.dhvcRootUrl = settings.getString("dhvcRootUrl");
        for (String key : settings.keySet()) {
            if (key.startsWith(TYPEMAP_PREFIX)) {
                // For example, key "typemap.web" is stored under "web".
                typemap.put(key.substring(TYPEMAP_PREFIX.length()), settings.getString(key));
            }
        }
    }

    public String getAccountSid() {
        return accountSid;
    }

    public String getToken() {
        return token;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public Map<String, String> getTypemap() {
        return typemap;
    }

    public String getDhvcRootUrl() {
        return dhvcRootUrl;
    }
}
