package kd.bos.context;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/** Stand-in for the host platform: who calls, from the settings host.userId and host.orgId (default the
 * seeded administrator and the root org), or the copy set on this thread. */
public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    private final String userId;
    private final long orgId;

    private RequestContext(String userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        RequestContext context = CURRENT.get();
        return context != null ? context
            : new RequestContext(System.getProperty("host.userId", "1"), Long.getLong("host.orgId", OrgUnitServiceHelper.getRootOrgId()));
    }

    public static RequestContext copyAndSet(RequestContext context) {
        CURRENT.set(new RequestContext(context.userId, context.orgId));
        return CURRENT.get();
    }

    public String getUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
