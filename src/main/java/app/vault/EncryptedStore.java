/*
 * One class plays several roles, chosen by what target holds: a WebView provider factory for
 * start-up and feature listing, a Context for the encrypted record store, a ProviderHolder for
 * start-up configuration, a VoiceEventSender for the start-up callback, or a start-up result.
 * Methods cast target to the role they need, so calling one on an instance built for another role
 * throws ClassCastException. Plain records are encrypted with AES-GCM under a single key-store
 * key, bind the record key as associated data and are written atomically to files named by its
 * hash. Workspace scopes go to WorkspaceStore instead, with this instance passed along.
 */
package app.vault;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import app.flowui.WorkspaceStore;
import app.pagewait.AppSetup;
import app.pagewait.ProviderHolder;
import app.pin.DelegatingInvocationHandler;
import app.pin.WebViewLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpCallbackBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpConfigBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewStartUpResultBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

public final class EncryptedStore implements WebViewStartUpCallbackBoundaryInterface, SupportProvider, WebViewStartUpConfigBoundaryInterface
{
    /**
     * Its role depends on which constructor call built the instance: factory, Context,
     * ProviderHolder, VoiceEventSender or start-up result.
     */
    public final Object target;
    
    public EncryptedStore(final Object target) {
        this.target = target;
    }
    
    // AES-256/GCM key kept in the Android key store, created on first use.
    public static Key getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android key store must be loaded, with no stream, before its aliases can be queried.
        keyStore.load(null);
        if (!keyStore.containsAlias("brivarel.flow.data.v1")) {
            final KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // GCM with no padding and a 256-bit size must match the cipher string used by
            // readEncrypted and writeRecord.
            keyGenerator.init(new KeyGenParameterSpec.Builder("brivarel.flow.data.v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes(new String[] { "GCM" }).setEncryptionPaddings(new String[] { "NoPadding" }).setKeySize(256).build());
            keyGenerator.generateKey();
        }
        // Every later call returns the same alias, so all records share one key; Android key store
        // entries take no password.
        return keyStore.getKey("brivarel.flow.data.v1", null);
    }
    
    /**
     * Wraps the holder and a VoiceEventSender in new instances behind DelegatingInvocationHandler,
     * so the factory, which may live in another class loader, reaches the config methods on the
     * first and onSuccess on the second.
     */
    @Override
    public void resumeSession(final ProviderHolder holder, final AppSetup setup) {
        ((WebViewProviderFactoryBoundaryInterface)this.target).startUpWebView(new DelegatingInvocationHandler(new EncryptedStore(holder)), new DelegatingInvocationHandler(new EncryptedStore(new VoiceEventSender(setup))));
    }
    
    @Override
    public String[] listFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface)this.target).getSupportedFeatures();
    }
    
    /**
     * Uses the three-argument startUpWebView overload with ResultConsumer objects instead of
     * wrapped EncryptedStore instances.
     */
    @Override
    public void startSession(final ProviderHolder holder, final AppSetup setup) {
        ((WebViewProviderFactoryBoundaryInterface)this.target).startUpWebView(new ResultConsumer(holder, 2), new ResultConsumer(setup, 0), new ResultConsumer(setup, 1));
    }
    
    // What a removed workspace scope is overwritten with; it reads back as not found.
    public static String blankValue() {
        return "";
    }

    // Records live under files/flow-vault, named by the SHA-256 hex of the record key.
    public File vaultFile(final String key) throws IOException, NoSuchAlgorithmException {
        // Only keys starting with "brivarel.flow" and at most 512 chars are accepted. Null or any
        // other key throws before any file is touched.
        if (key == null || !key.startsWith("brivarel.flow") || key.length() > 512) {
            throw new IOException("Invalid key");
        }
        // The directory is created on first use under the app's private files directory; if it
        // cannot be created, an IOException is thrown.
        final File directory = new File(((Context)this.target).getFilesDir(), "flow-vault");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Storage unavailable");
        }
        // SHA-256 yields 32 bytes, so every file name is 64 hex characters plus .bin, whatever the
        // key length.
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        final StringBuilder sb = new StringBuilder();
        for (final byte b : digest) {
            // Masking gives a value from 0 to 255, so a byte of -1 prints as ff and each byte
            // becomes exactly two digits.
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return new File(directory, sb + ".bin");
    }
    
    /**
     * Shares the instance lock with writeRecord, so a read never overlaps a write through the same
     * object.
     */
    public synchronized String readRecord(final String key) {
        try {
            if (WorkspaceStore.isValidScope(key)) {
                return WorkspaceStore.getInstance((Context)this.target).loadWorkspace(key, getOrCreateKey(), this).toString();
            }
            // Plain records come back as JSON text, either found false or found true with the
            // decrypted value.
            return this.readEncrypted(key).toString();
        }
        catch (final Exception ex) {
            // Any failure, including a rejected key or a record that fails authentication, yields
            // this fixed error JSON; the file is left in place.
            return "{\"error\":\"No se pudo abrir el registro protegido. Conservamos el archivo.\"}";
        }
    }
    
    public JSONObject readEncrypted(final String key) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        final AtomicFile atomicFile = new AtomicFile(this.vaultFile(key));
        // A record counts as present if either the base file or AtomicFile's .bak backup exists,
        // since an interrupted write can leave only the backup.
        if (!atomicFile.getBaseFile().exists() && !new File(atomicFile.getBaseFile() + ".bak").exists()) {
            return new JSONObject().put("found", false);
        }
        final byte[] record = atomicFile.readFully();
        // 29 = 1 format byte + 12 IV bytes + 16 tag bytes; an empty value has no ciphertext bytes.
        if (record.length < 29 || record.length > 40000000 || record[0] != 1) {
            throw new IOException("Invalid encrypted record");
        }
        final byte[] iv = Arrays.copyOfRange(record, 1, 13);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag matches the 16 tag bytes counted in the minimum length.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
        // The record key is the associated data, so a file renamed to another key's hash fails
        // authentication with an exception instead of decrypting.
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("found", true).put("value", new String(cipher.doFinal(record, 13, record.length - 13), StandardCharsets.UTF_8));
    }

    @Override
    public Executor getBackgroundExecutor() {
        // In the ProviderHolder role, this hands the factory the holder's delegate as its
        // background executor.
        return ((ProviderHolder)this.target).delegate;
    }

    /**
     * Returns null; the cast only checks that target is a ProviderHolder.
     */
    @Override
    public Set getProfileNamesToLoad() {
        ((ProviderHolder)this.target).getClass();
        return null;
    }

    public synchronized boolean writeRecord(final String key, final String value) {
        // Workspace scopes are handled before the null check, so a null value still reaches
        // saveWorkspace; any exception there returns false.
        if (WorkspaceStore.isValidScope(key)) {
            try {
                WorkspaceStore.getInstance((Context)this.target).saveWorkspace(key, value, getOrCreateKey(), this);
                return true;
            }
            catch (final Exception ex) {
                return false;
            }
        }

        if (value == null) {
            return false;
        }

        FileOutputStream output = null;
        AtomicFile file = null;
        try {
            // Capped at 8,000,000 chars: even at 3 UTF-8 bytes each, that is 24,000,000 bytes plus
            // 29 bytes of overhead, under readEncrypted's 40,000,000-byte limit.
            if (value.length() > 8000000) return false;
            file = new AtomicFile(this.vaultFile(key));
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher picks a fresh random one for each write, which is
            // read back with getIV.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
            cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            final byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            final byte[] iv = cipher.getIV();
            // readEncrypted assumes exactly 12 IV bytes at offset 1, so any other length is
            // refused before the file is opened for writing.
            if (iv.length != 12) {
                return false;
            }
            // Record layout: format byte 1, 12-byte IV, then ciphertext with tag.
            output = file.startWrite();
            output.write(1);
            output.write(iv);
            output.write(ciphertext);
            // finishWrite commits the new file; until then the previous record stays readable.
            file.finishWrite(output);
            return true;
        }
        catch (final Exception ex2) {
            // A failure before startWrite, such as a rejected key or a cipher error, leaves
            // nothing to roll back.
            if (file == null || output == null) {
                return false;
            }
            // failWrite discards the partial file so the previous content remains.
            file.failWrite(output);
            return false;
        }
    }

    /**
     * Always returns true; the cast only checks that target is a ProviderHolder.
     */
    @Override
    public boolean shouldRunUiThreadStartUpTasks() {
        ((ProviderHolder)this.target).getClass();
        return true;
    }

    /**
     * Wraps the given handler in a proxy of the result interface from this app's class loader; a
     * null handler throws NullPointerException at the requireNonNull check.
     */
    @Override
    public void onSuccess(final InvocationHandler invocationHandler) {
        ArrayList asyncLocations = null;
        WebViewStartUpResultBoundaryInterface webViewStartUpResultBoundaryInterface;
        if (invocationHandler == null) {
            webViewStartUpResultBoundaryInterface = null;
        }
        else {
            webViewStartUpResultBoundaryInterface = WebViewStartUpResultBoundaryInterface.class.cast(Proxy.newProxyInstance(WebViewLoader.class.getClassLoader(), new Class[] { WebViewStartUpResultBoundaryInterface.class }, invocationHandler));
        }
        Objects.requireNonNull(webViewStartUpResultBoundaryInterface);
        final List<Throwable> blockingStartUpLocations = webViewStartUpResultBoundaryInterface.getBlockingStartUpLocations();
        final ArrayList blockingLocations = new ArrayList<>();
        // Adds one NullProvider per reported blocking location; the Throwables themselves are not
        // kept.
        for (final Throwable location : blockingStartUpLocations) {
            blockingLocations.add(new NullProvider());
        }
        // Async locations are only queried when that feature check is enabled; otherwise
        // asyncLocations stays null.
        if (FeatureChecks.ASYNC_STARTUP_LOCATIONS.isEnabled()) {
            final List<Throwable> asyncStartUpLocations = webViewStartUpResultBoundaryInterface.getAsyncStartUpLocations();
            asyncLocations = new ArrayList<>();
            for (final Throwable location : asyncStartUpLocations) {
                asyncLocations.add(new NullProvider());
            }
        }
        new EncryptedStore(blockingLocations, asyncLocations, webViewStartUpResultBoundaryInterface);
        Object activity = ((VoiceEventSender)this.target).activity;
        new Handler(Looper.getMainLooper()).post(new NoopTask());
    }

    // Wraps a start-up result; the location lists are not kept.
    public EncryptedStore(final ArrayList blockingLocations, final ArrayList asyncLocations, final WebViewStartUpResultBoundaryInterface result) {
        this.target = result;
    }
}
