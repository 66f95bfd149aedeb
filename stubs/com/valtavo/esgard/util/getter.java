// Stand-in for the app's own hidden-string code (util.getter): nothing is decoded. v2ray(...) gives
// the API base URL from the Java system property "esgard.api" (e.g. http://127.0.0.1:PORT), or ""
// when it is unset; its arguments are ignored.
package com.valtavo.esgard.util;

public class getter {
    public static String v2ray(String data, String key) {
        return System.getProperty("esgard.api", "");
    }
}
