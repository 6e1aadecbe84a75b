/*
 * Collects the settings a license manager needs and exposes them through the library's key store
 * and cipher parameter interfaces. The two anonymous parameter objects read this instance's fields
 * on each call, so values set after construction still take effect. Subclasses configure it
 * through the protected setters. Validators are kept in the order they were added, for the
 * validating manager to run.
 */
package net.customware.license.support;

import de.schlichtherle.license.CipherParam;
import de.schlichtherle.license.KeyStoreParam;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import net.customware.license.support.feature.Feature;
import net.customware.license.support.feature.FeatureValidator;

public class SimpleLicenseParam implements ValidatingLicenseParam {

    private String subject = "";
    private String keyAlias,publicPassword,privatePassword;
    /**
     * The store password also serves as the cipher key password: publicPassword feeds both
     * getStorePwd here and getKeyPwd of the cipher parameter. privatePassword only unlocks the key
     * entry.
     */
    private KeyStoreParam keyStoreParam = new KeyStoreParam() {
        public String getAlias() {
            return keyAlias;
        }
        public String getKeyPwd() {
            return privatePassword;
        }
        public String getStorePwd() {
            return publicPassword;
        }
        // Opens a new stream from the store provider on every call, so the provider must be set
        // before the key store is read.
        public InputStream getStream() throws IOException {
            return storeProvider.createInputStream();
        }
    };
    private CipherParam cipherParam = new CipherParam() {
        public String getKeyPwd() {
            return publicPassword;
        }
    };

    /**
     * Created on the first addValidator call; null means no validators have been added.
     */
    private List validators;
    private StoreProvider storeProvider;
    private Preferences preferences;

    public CipherParam getCipherParam() {
        return cipherParam;
    }

    public KeyStoreParam getKeyStoreParam() {
        return keyStoreParam;
    }

    public Preferences getPreferences() {
        return preferences;
    }
    protected void setPreferences(Preferences prefs) {
        this.preferences = prefs;
    }

    public String getSubject() {
        return subject;
    }

    public String getCipherPassword() {
        return publicPassword;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    protected void setKeyAlias(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    protected void setPrivatePassword(String privatePassword) {
        this.privatePassword = privatePassword;
    }

    protected void setPublicPassword(String publicPassword) {
        this.publicPassword = publicPassword;
    }

    protected void setSubject(String subject) {
        this.subject = subject;
    }

    protected void setStoreProvider(StoreProvider provider) {
        this.storeProvider = provider;
    }

    /**
     * Duplicates are kept, so adding the same validator twice runs it twice.
     */
    protected void addValidator(Validator validator) {
        if ( validators == null ) {
            validators = new ArrayList();
        }
        validators.add(validator);
    }

    /**
     * Returns an empty iterator when no validators were added, so this method never returns null.
     */
    public Iterator getValidators() {
        if ( validators == null ) {
            return Collections.EMPTY_LIST.iterator();
        }
        return validators.iterator();
    }

    /**
     * Wraps the feature in a FeatureValidator and registers it like any other validator.
     */
    protected void requireFeature(Feature feature) {
        addValidator(new FeatureValidator(feature));
    }

    /**
     * Replaces any earlier store provider with one that reads from the given bytes.
     */
    protected void setStoreBytes(byte[] storeBytes) {
        setStoreProvider(new ByteArrayStoreProvider(storeBytes));
    }

}
