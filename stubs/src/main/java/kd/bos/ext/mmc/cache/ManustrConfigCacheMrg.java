/*
 * Stand-in of the host platform's API: the manufacturing strategy configuration cache, a plain
 * map here.
 */
package kd.bos.ext.mmc.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ManustrConfigCacheMrg {

    private static final Map<String, String> CACHE = new ConcurrentHashMap<>();

    public static String getManustrConfigBilltype() {
        return "manustrconfig_billtype";
    }

    public static void putCache(String type, String entityNumber, String value) {
        CACHE.put(type + "|" + entityNumber, value);
    }
}
