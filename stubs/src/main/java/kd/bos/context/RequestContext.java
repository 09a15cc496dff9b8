// Stand-in for the host platform: the ambient request context of a thread (account, tenant, user, org, client).
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * Each thread has its own context. A thread without one gets a fresh context whose values come from the system
 * properties kd.accountId (default "bos"), kd.tenantId (default "bos"), kd.userId (default 1), kd.orgId (default 100000),
 * kd.userName (default "administrator"), kd.lang (default zh_CN), kd.loginIP (default 127.0.0.1), kd.client (default "web").
 * Threads of kd.bos.threads pools run with the context of the caller (or the one handed to submit/execute).
 */
public class RequestContext implements Cloneable {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String tenantId;
    private long currUserId;
    private long orgId;
    private String userName;
    private Lang lang;
    private String loginIP;
    private String client;

    /** The current thread's context; created from the system properties when the thread has none. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = create();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** A new context from the system properties (not installed on any thread). */
    public static RequestContext create() {
        RequestContext rc = new RequestContext();
        rc.accountId = System.getProperty("kd.accountId", "bos");
        rc.tenantId = System.getProperty("kd.tenantId", "bos");
        rc.currUserId = Long.getLong("kd.userId", 1L);
        rc.orgId = Long.getLong("kd.orgId", 100000L);
        rc.userName = System.getProperty("kd.userName", "administrator");
        rc.lang = Lang.from(System.getProperty("kd.lang", Lang.zh_CN.name()));
        rc.loginIP = System.getProperty("kd.loginIP", "127.0.0.1");
        rc.client = System.getProperty("kd.client", "web");
        return rc;
    }

    /** Installs rc as the current thread's context (null removes it); returns the one it replaces, or null. */
    public static RequestContext set(RequestContext rc) {
        RequestContext old = CURRENT.get();
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
        return old;
    }

    /** An independent copy of this context. */
    public RequestContext copy() {
        try {
            return (RequestContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** The current user id as text. */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setUserId(long userId) {
        this.currUserId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    @Override
    public String toString() {
        return "RequestContext[account=" + accountId + ", tenant=" + tenantId + ", user=" + currUserId
                + ", org=" + orgId + ", lang=" + lang + "]";
    }
}
