// Stands in for the platform: the pages open now, by page id, and the main page that holds the task bar.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OpenPages {
    private static final Map<String, IFormView> PAGES = new ConcurrentHashMap<>();
    private static volatile IFormView main;

    private OpenPages() {
    }

    public static void open(IFormView view) {
        PAGES.put(view.getPageId(), view);
    }

    public static void closed(IFormView view) {
        PAGES.remove(view.getPageId(), view);
    }

    /** The open view of the page, or null when there is none (never opened, or closed). */
    public static IFormView get(String pageId) {
        return pageId == null ? null : PAGES.get(pageId);
    }

    public static IFormView main() {
        return main;
    }

    public static void setMain(IFormView view) {
        main = view;
        open(view);
    }
}
