// Stands in for the platform: the per-thread request context (user, org, language).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static final long DEFAULT_USER_ID = 1L;
    private static final long DEFAULT_ORG_ID = 1L;

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private long currUserId = DEFAULT_USER_ID;
    private long orgId = DEFAULT_ORG_ID;
    private Lang lang = Lang.zh_CN;

    /** The current thread's context; a thread that has none gets the default one (user 1, org 1). */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Makes ctx the current thread's context; null goes back to the default. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** Sets a copy of ctx as the current thread's context and returns that copy. */
    public static RequestContext copyAndSet(RequestContext ctx) {
        RequestContext copy = new RequestContext();
        if (ctx != null) {
            copy.currUserId = ctx.currUserId;
            copy.orgId = ctx.orgId;
            copy.lang = ctx.lang;
        }
        set(copy);
        return copy;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
