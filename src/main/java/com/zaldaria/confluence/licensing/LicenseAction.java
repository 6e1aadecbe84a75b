/*
 * Gives the shared license action the plug-in's license manager, taken from the license helper,
 * the name shown on its page, and no end-user agreement path.
 */
package com.zaldaria.confluence.licensing;

import de.schlichtherle.license.LicenseManager;

import net.customware.license.confluence.AbstractLicenseAction;

/**
 * The license page of the theme builder.
 */
public class LicenseAction extends AbstractLicenseAction {

    protected LicenseManager createLicenseManager() {
        return ConfluenceLicenseHelper.getLicenseManager();
    }

    public String getPluginName() {
        return "Theme Builder";
    }

    public String getEulaPath() {
        return null;
    }
}
