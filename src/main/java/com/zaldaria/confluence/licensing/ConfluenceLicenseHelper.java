package com.zaldaria.confluence.licensing;

import de.schlichtherle.license.LicenseManager;

import net.customware.license.support.ValidatingLicenseManager;

/**
 * Holds the one license manager of the plug-in and answers whether a license verifies.
 */
public class ConfluenceLicenseHelper {

    private static LicenseManager licenseManager;

    public static synchronized LicenseManager getLicenseManager() {
        if (licenseManager == null)
            licenseManager = new ValidatingLicenseManager(new SiteBuilderLicenseParam());
        return licenseManager;
    }

    public static boolean isLicensed() {
        return getLicenseStatus().getStatus() >= 0;
    }

    /**
     * @return the state of the installed license; never null.
     */
    public static ConfluenceLicenseStatus getLicenseStatus() {
        try {
            return new ConfluenceLicenseStatus(getLicenseManager().verify());
        } catch (Exception e) {
            return new ConfluenceLicenseStatus(null);
        }
    }
}
