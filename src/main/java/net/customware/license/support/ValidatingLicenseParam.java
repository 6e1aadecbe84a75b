/*
 * License parameters that also supply, as an iterator of Validator objects, the checks run by the
 * validating license manager.
 */
package net.customware.license.support;

import de.schlichtherle.license.LicenseParam;

import java.util.Iterator;

public interface ValidatingLicenseParam extends LicenseParam {

    Iterator getValidators();

}
