/*
 * Extends the license manager so that installing, verifying and storing a license run with the
 * thread's context class loader set to a chosen loader. By default that loader is the one that
 * loaded this class. Each overridden operation saves the current context loader, swaps in the
 * bundled one and delegates to the superclass. It then restores the saved loader in a finally
 * block, so the swap does not outlast the call even when it throws. The operations are
 * synchronized on the manager, so one manager runs only one of them at a time.
 */
package net.customware.license.support;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.LicenseNotary;
import de.schlichtherle.license.LicenseParam;

import java.io.File;

public class BundledLicenseManager extends LicenseManager {

    /**
     * Loader swapped in around each operation. It is null until a constructor sets it or
     * getClassLoader fills it in on first use.
     */
    private ClassLoader bundledClassLoader;

    public BundledLicenseManager() {
        super();
    }

    public BundledLicenseManager(LicenseParam licenseParam) {
        super(licenseParam);
    }

    /**
     * Calls the superclass's no-argument constructor implicitly, so no license parameters are
     * passed here.
     */
    public BundledLicenseManager(ClassLoader classLoader) {
        this.bundledClassLoader = classLoader;
    }

    public BundledLicenseManager(LicenseParam licenseParam, ClassLoader classLoader) {
        super(licenseParam);
        this.bundledClassLoader = classLoader;
    }

    /**
     * Without the finally restore, later code on the same thread would keep resolving classes
     * through the bundled loader.
     */
    protected synchronized LicenseContent install(byte[] key, LicenseNotary notary) throws Exception {
        ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        try {
            LicenseContent content = super.install(key, notary);
            return content;
        } finally {
            Thread.currentThread().setContextClassLoader(ctxClassLoader);
        }
    }

    protected synchronized LicenseContent verify(byte[] key, LicenseNotary notary) throws Exception {
        ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        try {
            LicenseContent content = super.verify(key, notary);
            return content;
        } finally {
            Thread.currentThread().setContextClassLoader(ctxClassLoader);
        }
    }

    protected synchronized LicenseContent verify(LicenseNotary notary) throws Exception {
        ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        try {
            LicenseContent content = super.verify(notary);
            return content;
        } finally {
            Thread.currentThread().setContextClassLoader(ctxClassLoader);
        }
    }


    protected synchronized void store(LicenseContent content, LicenseNotary notary, File file) throws Exception {
        ClassLoader ctxClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(getClassLoader());
        try {
            super.store(content, notary, file);
        } finally {
            Thread.currentThread().setContextClassLoader(ctxClassLoader);
        }
    }

    /**
     * Falls back to the loader of the runtime class, which for a subclass is the subclass's
     * loader, and caches it in the field.
     */
    private ClassLoader getClassLoader() {
        if ( bundledClassLoader == null ) {
            bundledClassLoader = getClass().getClassLoader();
        }
        return bundledClassLoader;
    }
}
