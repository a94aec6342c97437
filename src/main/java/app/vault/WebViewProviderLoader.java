/*
 * Chooses the process-wide SupportProvider once, during class initialization. When the loader
 * returns an invocation handler, it is wrapped in a dynamic proxy implementing the boundary
 * factory interface; otherwise the factory stays null. Either way an EncryptedStore wraps the
 * factory, while a ClassNotFoundException falls back to a NullProvider.
 */
package app.vault;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import app.pin.WebViewLoader;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public abstract class WebViewProviderLoader {
    public static final SupportProvider provider;

    static {
        SupportProvider nullProvider;
        try {
            InvocationHandler handler = WebViewLoader.createProviderFactory();
            WebViewProviderFactoryBoundaryInterface factory = null;
            if (handler != null) {
                ClassLoader classLoader = WebViewLoader.class.getClassLoader();
                Class<?>[] interfaces =
                        new Class[]{WebViewProviderFactoryBoundaryInterface.class};
                factory = WebViewProviderFactoryBoundaryInterface.class.cast(Proxy.newProxyInstance(classLoader, interfaces, handler));
            }
            nullProvider = new EncryptedStore(factory);
        } catch (ClassNotFoundException unused) {
            nullProvider = new NullProvider();
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Other reflection failures are rethrown unchecked, which fails class initialization,
            // so every later access to provider throws as well.
            throw new RuntimeException(e);
        }
        provider = nullProvider;
    }
}
