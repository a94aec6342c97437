/*
 * Holds two independent static helpers. PIN hashing checks the format, draws a fresh 16-byte salt
 * and runs PBKDF2 through deriveKey. The provider-factory path loads a glue class through the
 * WebView implementation's class loader and returns the InvocationHandler that its static factory
 * method yields.
 */
package app.pin;

import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public abstract class WebViewLoader
{
    // Hashes a six-digit PIN; returns "salt:hash", both Base64.
    public static String hashPassword(String pin) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Exactly six ASCII digits are accepted; a null pin throws NullPointerException here.
        if (!pin.matches("[0-9]{6}")) {
            throw new IllegalArgumentException();
        }
        final byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        // The 16-byte salt encodes to 24 Base64 characters and the 32-byte key to 44, so the
        // result is 69 characters long.
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(deriveKey(pin, salt));
    }
    
    public static InvocationHandler createProviderFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return (InvocationHandler)Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, getWebViewClassLoader()).getDeclaredMethod("createWebViewProviderFactory", new Class[0]).invoke(null, new Object[0]);
    }
    
    public static ClassLoader getWebViewClassLoader() {
        // API 28 and later expose the loader directly; older versions call WebView's hidden static
        // getFactory and take the loader of the returned object's class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return WebView.getWebViewClassLoader();
        }
        try {
            final Method getFactory = WebView.class.getDeclaredMethod("getFactory", new Class[0]);
            getFactory.setAccessible(true);
            return getFactory.invoke(null, new Object[0]).getClass().getClassLoader();
        }
        catch (final NoSuchMethodException | InvocationTargetException | IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }
    
    public static byte[] deriveKey(final String pin, final byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // 120000 iterations and a 256-bit length give a 32-byte key.
        final PBEKeySpec pbeKeySpec = new PBEKeySpec(pin.toCharArray(), salt, 120000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(pbeKeySpec).getEncoded();
        }
        finally {
            // Runs even when derivation throws, wiping the spec's copy of the PIN characters.
            pbeKeySpec.clearPassword();
        }
    }
}
