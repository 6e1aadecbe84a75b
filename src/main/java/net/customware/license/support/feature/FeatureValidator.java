/*
 * Accepts license content only if its extra data names the feature given at construction, and
 * throws LicenseContentException otherwise.
 */
package net.customware.license.support.feature;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;

import java.util.Arrays;

import net.customware.license.support.Validator;

/**
 * Rejects license content whose extra data, a comma-separated list of feature names, lacks the
 * feature.
 */
public class FeatureValidator implements Validator {

    private final Feature feature;

    public FeatureValidator(Feature feature) {
        this.feature = feature;
    }

    public void validate(LicenseContent content) throws LicenseContentException {
        Object extra = content.getExtra();
        // Splitting on commas with any surrounding spaces turns extra "a, b ,c" into [a, b, c];
        // names must match exactly, case included, and a null extra always fails.
        if ( extra == null || !Arrays.asList(extra.toString().split("\\s*,\\s*")).contains(feature.getName()) ) {
            throw new LicenseContentException("The license does not grant the feature " + feature.getName());
        }
    }

}
