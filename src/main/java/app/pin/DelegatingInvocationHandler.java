/*
 * Routes every call made on a proxy to a wrapped target, looking up the declaring class and the
 * method again through the target's own class loader, so an interface from one loader can be
 * served by an object from another. Equality and hash code follow the target.
 */
package app.pin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DelegatingInvocationHandler implements InvocationHandler
{
    public final Object target;
    
    public DelegatingInvocationHandler(final Object target) {
        this.target = target;
    }
    
    @Override
    public final boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof DelegatingInvocationHandler) {
            return this.target.equals(((DelegatingInvocationHandler)o).target);
        }
        // An object that is not a handler compares equal when the target equals it, so a handler
        // matches its bare target in this direction.
        return this.target.equals(o);
    }
    
    @Override
    public final int hashCode() {
        return this.target.hashCode();
    }
    
    // Resolves the same method in the target's class loader and calls it there.
    @Override
    public final Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
        final ClassLoader classLoader = this.target.getClass().getClassLoader();
        try {
            return Class.forName(method.getDeclaringClass().getName(), true, classLoader).getDeclaredMethod(method.getName(), method.getParameterTypes()).invoke(this.target, args);
        }
        catch (final InvocationTargetException ex) {
            // Unwraps the reflection wrapper so the caller sees the exception the target itself
            // threw.
            throw ex.getTargetException();
        }
        catch (final ReflectiveOperationException ex2) {
            throw new RuntimeException("Reflection failed for method " + method, ex2);
        }
    }
}
