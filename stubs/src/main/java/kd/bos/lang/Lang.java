// Stands in for the platform: the languages a request can run in.
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN,
    en_US;

    /** The language of the current thread's request. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
