/*
 * Builds a SessionContext whose every method does nothing: a dynamic proxy sends all calls to
 * invoke, which returns null. Methods with primitive return types would therefore throw
 * NullPointerException when Java unboxes that null.
 */
package br.com.meldaria.timimob.model.utils.ctx;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.SessionContext;

public class TimSessionContextFake implements InvocationHandler {

    private TimSessionContextFake() {

    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        return null;
    }

    private static Class<?> proxyClass;

    public static SessionContext build() throws Exception {
        InvocationHandler handler = new TimSessionContextFake();
        // The proxy class is generated on the first build and reused afterwards, while each call
        // still gets its own handler.
        if (proxyClass == null) {
            proxyClass = Proxy.getProxyClass(
                    TimSessionContextFake.class.getClassLoader(),
                    new Class[] { SessionContext.class });
        }
        // Every proxy class has a public constructor taking an InvocationHandler, which is how the
        // handler is attached.
        return (SessionContext) proxyClass.getConstructor(
                new Class[] { InvocationHandler.class }).newInstance(
                new Object[] { handler });
    }

}
