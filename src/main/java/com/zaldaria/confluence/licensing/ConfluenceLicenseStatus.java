package com.zaldaria.confluence.licensing;

import de.schlichtherle.license.LicenseContent;

/**
 * The state of a license: -1 when none verifies, 2 for an evaluation license, 1 for any other.
 * The license's info names the kind of license, such as "academic" or "free".
 */
public class ConfluenceLicenseStatus {

    public static final int INVALID = -1;
    public static final int LICENSED = 1;
    public static final int EVALUATION = 2;

    private final LicenseContent licenseContent;

    public ConfluenceLicenseStatus(LicenseContent licenseContent) {
        this.licenseContent = licenseContent;
    }

    public int getStatus() {
        if (licenseContent == null)
            return INVALID;
        return "evaluation".equals(licenseContent.getInfo()) ? EVALUATION : LICENSED;
    }

    public String getParentAppStatus() {
        return licenseContent == null ? null : licenseContent.getInfo();
    }

    public LicenseContent getLicenseContent() {
        return licenseContent;
    }
}
