/*
 * Wraps a recording dynamic proxy in the bundle's DummyServletRequest, then calls each public
 * HttpServletRequest method on the wrapper. Each call must return the answer the proxy gives and
 * leave exactly one recorded call with the same name and arguments.
 */
package example;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/** The bundle's DummyServletRequest forwards every call to the request it wraps. */
public class DummyServletRequestTest extends BundleTestSupport {

    @Test
    public void everyCallIsForwardedWithItsArgumentsAndAnswer() throws Exception {
        start();
        final List<String> calls = new ArrayList<String>();
        // The proxy is built on the test's class loader. This works because Start puts javax.* in
        // boot delegation, so the bundle sees the same HttpServletRequest interface.
        HttpServletRequest wrapped = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                    // Calls are recorded as the name plus the argument list, for example
                    // getHeader[arg0].
                    calls.add(method.getName() + (args == null ? "" : List.of(args)));
                    return answer(method);
                });
        HttpServletRequest request = (HttpServletRequest) host.bundle()
                .loadClass("com.ibm.mm.was.user.service.DummyServletRequest")
                .getConstructor(HttpServletRequest.class).newInstance(wrapped);
        for (Method method : HttpServletRequest.class.getMethods()) {
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                // A boolean parameter gets true, a String parameter gets "arg" plus its index, and
                // any other type gets a plain Object.
                args[i] = type == boolean.class ? (Object) true : type == String.class ? "arg" + i : new Object();
            }
            calls.clear();
            // Method.invoke boxes primitive results, so getIntHeader's answer of 12, the length of
            // its name, compares equal to the boxed Integer.
            assertEquals(method.getName(), answer(method), method.invoke(request, args));
            assertEquals(List.of(method.getName() + (args.length == 0 ? "" : List.of(args))), calls);
        }
    }

    /** A distinct answer per method where the type allows one. */
    private static Object answer(Method method) {
        // Every other return type, void included, gets null.
        Class<?> type = method.getReturnType();
        if (type == String.class) {
            return "answer of " + method.getName();
        }
        if (type == int.class) {
            return method.getName().length();
        }
        if (type == long.class) {
            return (long) method.getName().length();
        }
        if (type == boolean.class) {
            return true;
        }
        return null;
    }
}
