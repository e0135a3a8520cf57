// Stands in for the platform: localized texts; gives the default text, formatted with the args.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String key, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
