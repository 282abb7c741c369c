/*
 * Stand-in for the mashup server's request for work done outside an HTTP request: it carries a login
 * (as the remote user) and its own request attributes. Every other call answers as an empty GET
 * request would: null, false, 0 or no values.
 */
package com.ibm.mm.framework.persistence;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class DummyServletRequest extends HttpServletRequestWrapper {

    public DummyServletRequest(String loginName) {
        super(emptyRequest(loginName));
    }

    private static HttpServletRequest emptyRequest(final String loginName) {
        final Map<String, Object> attributes = new HashMap<String, Object>();
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getRemoteUser":
                            return loginName;
                        case "toString":
                            return "DummyServletRequest[" + loginName + "]";
                        case "getMethod":
                            return "GET";
                        case "getAttribute":
                            return attributes.get(args[0]);
                        case "setAttribute":
                            attributes.put((String) args[0], args[1]);
                            return null;
                        case "removeAttribute":
                            attributes.remove(args[0]);
                            return null;
                        case "getAttributeNames":
                            return Collections.enumeration(attributes.keySet());
                        case "getParameterNames":
                        case "getHeaderNames":
                        case "getHeaders":
                        case "getLocales":
                            return Collections.emptyEnumeration();
                        case "getParameterMap":
                            return Collections.emptyMap();
                        default:
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) {
                                return false;
                            }
                            if (type == int.class || type == long.class) {
                                return type == int.class ? (Object) (-1) : (Object) (-1L);
                            }
                            return null;
                    }
                });
    }
}
