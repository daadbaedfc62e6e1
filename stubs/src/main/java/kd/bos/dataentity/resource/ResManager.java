/*
 * Stand-in of the host platform's API: localized texts. The stand-in has one language, so the
 * text passed in is the text given back, formatted only when arguments are given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
