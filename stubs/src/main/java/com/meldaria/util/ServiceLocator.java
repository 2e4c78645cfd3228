// Stand-in for the ERP host's EJB service locator (not the real product): the home of a session service, whose
// create() gives the service: its bean (the remote interface's name + "Bean", as the host names them) behind the
// remote interface, in this JVM.
package com.meldaria.util;

import br.com.meldaria.jape.core.JapeSession;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.ejb.EJBHome;
import javax.ejb.EJBObject;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ServiceLocator {

	public static Object getHome(String jndiName, Class homeClass) throws Exception {
		final Class<?> remote = homeClass.getMethod("create").getReturnType();
		final Class<?> beanClass;
		try {
			beanClass = Class.forName(remote.getName() + "Bean", true, remote.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException("Serviço não encontrado: " + jndiName + " (" + remote.getName() + "Bean)", e);
		}
		return Proxy.newProxyInstance(homeClass.getClassLoader(), new Class[] { homeClass }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("create"))
					return create(remote, beanClass);
				if (m.getDeclaringClass() == Object.class)
					return objectMethod(proxy, m, args);
				throw new UnsupportedOperationException(EJBHome.class.getSimpleName() + "." + m.getName());
			}
		});
	}

	private static Object create(Class<?> remote, Class<?> beanClass) throws Exception {
		final Object bean = beanClass.getDeclaredConstructor().newInstance();
		if (bean instanceof SessionBean)
			((SessionBean) bean).setSessionContext(sessionContext());
		return Proxy.newProxyInstance(remote.getClassLoader(), new Class[] { remote }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (m.getDeclaringClass() == Object.class)
					return objectMethod(proxy, m, args);
				if (m.getDeclaringClass() == EJBObject.class) {
					if (m.getName().equals("remove") && bean instanceof SessionBean)
						((SessionBean) bean).ejbRemove();
					if (m.getName().equals("isIdentical"))
						return proxy == args[0];
					// getEJBHome and getHandle give null here, unlike an EJB container, which
					// returns the object's home and handle.
					return null;
				}
				try {
					// The bean is called directly in this JVM, so arguments and results pass by
					// reference rather than being copied as in a remote EJB call.
					return beanClass.getMethod(m.getName(), m.getParameterTypes()).invoke(bean, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
	}

	private static Object objectMethod(Object proxy, Method m, Object[] args) {
		if (m.getName().equals("equals"))
			return proxy == args[0];
		if (m.getName().equals("hashCode"))
			return System.identityHashCode(proxy);
		return proxy.getClass().getInterfaces()[0].getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
	}

	private static SessionContext sessionContext() {
		final boolean[] rollbackOnly = new boolean[1];
		return (SessionContext) Proxy.newProxyInstance(ServiceLocator.class.getClassLoader(), new Class[] { SessionContext.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("setRollbackOnly")) {
					rollbackOnly[0] = true;
					JapeSession.markRollbackOnly();
					return null;
				}
				if (m.getName().equals("getRollbackOnly"))
					return rollbackOnly[0];
				// Only the rollback-only flag is kept; other methods such as getCallerPrincipal
				// throw here, unlike a container.
				throw new UnsupportedOperationException("SessionContext." + m.getName());
			}
		});
	}
}
