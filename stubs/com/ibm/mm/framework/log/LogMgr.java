/*
 * Stand-in for the mashup server's logger: entry/exit at FINER, debug at FINE, errors at SEVERE,
 * written through java.util.logging under the class's name. Message keys are logged as they are.
 */
package com.ibm.mm.framework.log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogMgr {
    private final String className;
    private final Logger logger;

    LogMgr(String className) {
        this.className = className;
        this.logger = Logger.getLogger(className);
    }

    public boolean isTraceEntryExitEnabled() {
        return logger.isLoggable(Level.FINER);
    }

    public boolean isTraceDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public boolean isErrorEnabled() {
        return logger.isLoggable(Level.SEVERE);
    }

    public void traceEntry(String method, Object... params) {
        logger.entering(className, method, params);
    }

    public void traceExit(String method) {
        logger.exiting(className, method);
    }

    public void traceExit(String method, Object result) {
        logger.exiting(className, method, result instanceof Object[] ? Arrays.toString((Object[]) result) : result);
    }

    public void traceDebug(String method, String message) {
        logger.logp(Level.FINE, className, method, message);
    }

    public void traceDebug(String method, String message, Throwable t) {
        logger.logp(Level.FINE, className, method, message, t);
    }

    public void error(String method, String key) {
        error(method, key, null, null);
    }

    public void error(String method, String key, Object[] params) {
        error(method, key, params, null);
    }

    public void error(String method, String key, Object[] params, Throwable t) {
        String message = key + (params == null ? "" : " " + Arrays.toString(params));
        logger.logp(Level.SEVERE, className, method, message, t);
    }

}
