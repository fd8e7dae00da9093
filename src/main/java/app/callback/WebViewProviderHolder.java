/*
 * Holds the process-wide WebView provider factory, built once when the class is first initialized.
 * The glue layer's provider factory handler is wrapped in a
 * WebViewProviderFactoryBoundaryInterface proxy inside an AccountStore. A missing glue class falls
 * back to FallbackProviderFactory, while other reflection failures are rethrown unchecked and fail
 * the class initialization.
 */
package app.callback;

import accountstore.AccountStore;

import app.shared.util.ParcelUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public abstract class WebViewProviderHolder {
    public static final WebViewFactory providerFactory;

    static {
        WebViewFactory factory;
        try {
            InvocationHandler handler = ParcelUtils.getWebViewProviderFactory();
            factory = new AccountStore((WebViewProviderFactoryBoundaryInterface)
                    ParcelUtils.createProxy(WebViewProviderFactoryBoundaryInterface.class, handler));
        } catch (ClassNotFoundException e) {
            // no WebView glue layer is present
            factory = new FallbackProviderFactory();
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        providerFactory = factory;
    }
}
