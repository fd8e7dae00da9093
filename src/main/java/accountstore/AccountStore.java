/*
 * Wraps one untyped delegate object and casts it to a different type in each method: account
 * storage, an encrypted AtomicFile, a fragment manager or host, a WebView provider factory, or a
 * service config. An instance built around one kind of delegate only supports the methods that
 * cast to that type; the others throw ClassCastException. getInstance keeps one storage-backed
 * instance for the whole process. The encryption path writes through the AtomicFile delegate,
 * using a key that getSecretKey creates on first use.
 */
package accountstore;

import app.callback.WebViewFactory;

import service.CallbackStub;
import service.ProxyBase;
import service.ServiceClient;
import service.ServiceConfig;
import service.ServiceInterface;

import result.ResultCallback;

import app.shared.util.ParcelUtils;

import remote.KeyTags;

import phenotype.ContextState;
import phenotype.PhenotypeContext;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import android.content.Context;
import android.os.Parcel;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStore;
import androidx.fragment.app.LaunchedFragmentInfo;

import com.selnenor.treetell.preview.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class AccountStore implements WebViewFactory, KeyTags, ActivityResultCallback {
    /**
     * Set only by getInstance, which creates it on the first call and returns the same object
     * afterwards.
     */
    public static AccountStore instance;

    /**
     * Never reassigned after construction; its runtime type decides which methods of this instance
     * work.
     */
    public final Object delegate;

    public AccountStore(Object o) {
        delegate = o;
    }

    public AccountStore(Context context) {
        delegate = AccountsStorage.create(context);
        AccountsStorage accountsStorage = (AccountsStorage) delegate;
        accountsStorage.initialize();
        accountsStorage.load();
    }

    public AccountStore(MainActivity activity) {
        // Same file that encryptAndWrite replaces in full on each call.
        delegate = new AtomicFile(new File(activity.getFilesDir(), "accounts-v1.enc"));
    }

    public static synchronized AccountStore getInstance(Context context) {
        // The application context is used so the long-lived singleton does not hold on to an
        // activity.
        context = context.getApplicationContext();
        // The method is synchronized, so concurrent first calls still build only one instance.
        if (instance == null) {
            instance = new AccountStore(context);
        }
        return instance;
    }

    @Override
    public String[] getFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) delegate).getSupportedFeatures();
    }

    @Override
    public void sendCallback(Object client, Object listener) {
        ResultCallback resultCallback = (ResultCallback) listener;
        ServiceConfig config = (ServiceConfig) delegate;
        // The stub is a binder that carries the remote reply back to resultCallback.
        CallbackStub stub = new CallbackStub(resultCallback);
        ProxyBase proxy = (ServiceInterface) ((ServiceClient) client).getService();
        // The remote side reads the binder first and then the package string, so the write order
        // below must stay the same; 2 is the call code passed to send.
        Parcel parcel = proxy.obtainData();
        parcel.writeStrongBinder(stub);
        parcel.writeString(config.clientPackage);
        proxy.send(parcel, 2);
    }

    @Override // ActivityResultCallback
    public void onActivityResult(Object activityResultObj) {
        ActivityResult result = (ActivityResult) activityResultObj;
        FragmentManager fragmentManager = (FragmentManager) delegate;
        // Pending launches are answered oldest first; an empty queue means the result has no
        // matching request, so it is logged and dropped.
        LaunchedFragmentInfo pending = fragmentManager.launchedFragments.pollFirst();
        if (pending == null) {
            Log.w("FragmentManager", "No IntentSenders were started for " + this);
            return;
        }
        FragmentStore fragmentStore = fragmentManager.fragmentStore;
        String whoString = pending.who;
        // The fragment is looked up by its who string and may no longer exist, in which case the
        // result is discarded.
        androidx.fragment.app.Fragment fragment = fragmentStore.findFragmentByWho(whoString);
        if (fragment == null) {
            Log.w("FragmentManager", "Intent Sender result delivered for unknown Fragment " + whoString);
            return;
        }
        fragment.onActivityResult(pending.requestCode, result.resultCode, result.data);
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The raw object returned by the factory is wrapped in a proxy that implements the
        // boundary interface.
        return (WebViewProviderBoundaryInterface) ParcelUtils.createProxy(
                WebViewProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) delegate).createWebView(webView));
    }

    public FragmentManager getFragmentManager() {
        return ((androidx.fragment.app.FragmentHostCallback) delegate).fragmentManager;
    }

    public void execPendingActions() {
        ((androidx.fragment.app.FragmentHostCallback) delegate).fragmentManager.execPendingActions();
    }

    public void encryptAndWrite(String text) throws
            IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        AtomicFile atomicFile = (AtomicFile) delegate;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one, read back below with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());

        // Encrypt text and write iv + encrypted to atomicFile
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        FileOutputStream fos = null;
        try {
            fos = atomicFile.startWrite();
            // File layout is the IV followed by the ciphertext with its GCM tag, so a reader must
            // split the IV off the front before decrypting.
            fos.write(cipher.getIV());
            fos.write(data);
            // finishWrite commits the new contents atomically; until then the previous file stays
            // intact.
            atomicFile.finishWrite(fos);
        } catch (Exception e) {
            if (fos != null) {
                // failWrite discards the partial write, so a failed call leaves the old contents
                // in place before the exception is rethrown.
                atomicFile.failWrite(fos);
            }
            throw e;
        }
    }

    // Creates the AES key in the Android key store on first use
    public static SecretKey getSecretKey() throws
            IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android key store must be loaded, with no parameters, before any alias can be
        // queried.
        keyStore.load(null);
        // The key is generated only when the alias is missing, so every later call returns the
        // same key.
        if (!keyStore.containsAlias("TreeTell.personal.accounts")) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec spec = new KeyGenParameterSpec
                    .Builder("TreeTell.personal.accounts",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();
            keyGenerator.init(spec);
            keyGenerator.generateKey();
        }
        // Key store keys have no password, so null is passed.
        return (SecretKey) keyStore.getKey("TreeTell.personal.accounts", null);
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) ParcelUtils.createProxy(
                StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) delegate).getStatics());
    }

    public synchronized void clearAccounts() {
        // Holding the storage's own lock as well as this object's monitor keeps the clear from
        // interleaving with other code that takes that lock; apply writes to disk asynchronously.
        ReentrantLock lock = ((AccountsStorage) delegate).lock;
        lock.lock();
        try {
            ((AccountsStorage) delegate).prefs.edit().clear().apply();
        } finally {
            lock.unlock();
        }
    }

    public Object requireContext() {
        // Creates the shared ContextState if needed and briefly takes its lock, but then always
        // throws, so this method never returns a value.
        if (PhenotypeContext.instance == null) {
            PhenotypeContext.instance = new ContextState();
        }
        synchronized (PhenotypeContext.lock) {}
        throw new IllegalStateException("Must call PhenotypeContext.setContext() first");
    }
}
