/* Stand-in for the mashup server's logging factory: one LogMgr per class, over java.util.logging. */
package com.ibm.mm.framework.log;

public final class Log {
    private Log() {
    }

    public static LogMgr get(Class<?> c) {
        return new LogMgr(c.getName());
    }

    /** bundle names the resource bundle of the message keys, which are logged as they are. */
    public static LogMgr get(String bundle, Class<?> c) {
        return new LogMgr(c.getName());
    }
}
