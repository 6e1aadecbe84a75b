/*
 * One extra license check: validate throws LicenseContentException to reject the content and
 * returns normally to accept it.
 */
package net.customware.license.support;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;

public interface Validator {

    void validate(LicenseContent content) throws LicenseContentException;

}
