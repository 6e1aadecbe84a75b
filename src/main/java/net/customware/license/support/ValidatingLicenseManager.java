/*
 * Adds custom checks to license validation. After the library's own validation passes, each
 * validator from the license parameters runs in order on the license content. A validator rejects
 * a license by throwing LicenseContentException, which also stops the validators after it from
 * running.
 */
package net.customware.license.support;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;
import de.schlichtherle.license.LicenseParam;

import java.util.Iterator;

public class ValidatingLicenseManager extends BundledLicenseManager {

    public ValidatingLicenseManager() {
        super();
    }

    public ValidatingLicenseManager(ValidatingLicenseParam licenseParam) {
        super(licenseParam);
    }

    public ValidatingLicenseManager(ClassLoader classLoader) {
        super(classLoader);
    }

    public ValidatingLicenseManager(ValidatingLicenseParam licenseParam, ClassLoader classLoader) {
        super(licenseParam, classLoader);
    }

    protected synchronized void validate(LicenseContent content) throws LicenseContentException {
        super.validate(content);
        ValidatingLicenseParam licenseParam = getValidatingLicenseParam();
        if ( licenseParam != null ) {
            for ( Iterator i = licenseParam.getValidators(); i.hasNext(); ) {
                ((Validator)i.next()).validate(content);
            }
        }
    }

    /**
     * Parameters that do not implement ValidatingLicenseParam yield null, so only the library's
     * own checks run.
     */
    private ValidatingLicenseParam getValidatingLicenseParam() {
        LicenseParam lp = getLicenseParam();
        if ( lp instanceof ValidatingLicenseParam ) {
            return (ValidatingLicenseParam)lp;
        }
        return null;
    }

}
