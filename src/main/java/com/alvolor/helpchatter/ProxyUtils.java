/*
 * Builds dynamic proxies that forward calls on an interface to a delegate object by reflection.
 * createHandler wraps the delegate in a DelegatingHandler, and newProxy implements the interface
 * with it. On each call the handler reloads the method's declaring type through the delegate's
 * class loader, finds the method with the same name and parameter types there and invokes it on
 * the delegate. hasFlag and isDebugBuild check feature flags, honoring a :dev variant only on eng
 * and userdebug builds.
 */
package com.alvolor.helpchatter;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

public class ProxyUtils {
    /**
     * Returns null for a null handler. The proxy is defined in ProxyUtils's class loader, so clazz
     * must be an interface visible to it, or Proxy throws IllegalArgumentException.
     */
    @Nullable
    public static <T> T newProxy(@NonNull Class<T> clazz, @Nullable InvocationHandler implementation) {
        if (implementation == null) {
            return null;
        }
        ClassLoader loader = ProxyUtils.class.getClassLoader();
        Class<?>[] interfaces = new Class<?>[]{clazz};

        Object proxyInstance = Proxy.newProxyInstance(loader, interfaces, implementation);
        return clazz.cast(proxyInstance);
    }

    public static boolean hasFlag(Collection<String> flags, String flag) {
        // && binds tighter than ||, so the flag counts when present as given, or when its :dev
        // form is present on a debug build. Flags holding only x:dev make x true on a userdebug
        // build and false on a user build.
        return flags.contains(flag) || isDebugBuild() && flags.contains(flag + ":dev");
    }

    @Nullable
    public static InvocationHandler createHandler(@Nullable Object delegate) {
        if (delegate == null) {
            return null;
        }
        return new DelegatingHandler(delegate);
    }

    /**
     * Class.forName with initialize set to true runs the type's static initializers in cl.
     * getDeclaredMethod sees only methods declared on that exact type, not inherited ones.
     */
    public static Method resolveMethod(Method m, ClassLoader cl)
            throws ClassNotFoundException, NoSuchMethodException {
        Class<?> realClass =
                Class.forName(m.getDeclaringClass().getName(), true, cl);
        Class<?>[] paramTypes = m.getParameterTypes();
        return realClass.getDeclaredMethod(m.getName(), paramTypes);
    }

    public static boolean isDebugBuild() {
        String type = Build.TYPE;
        return "eng".equals(type) || "userdebug".equals(type);
    }

    public static class DelegatingHandler implements InvocationHandler {
        public final Object target;

        public DelegatingHandler(@NonNull Object target) {
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The delegate's own loader is used, so an interface loaded by two loaders still
            // resolves to the copy the delegate implements.
            final ClassLoader cl = target.getClass().getClassLoader();
            try {
                final Method resolved = resolveMethod(method, cl);
                return resolved.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException(); // unwrap and rethrow
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Reflection failed for method " + method, e);
            }
        }
    }
}
