package com.zaldaria.confluence.licensing;

import com.atlassian.renderer.v2.macro.BaseMacro;

/**
 * Base of the macros that check the plug-in's license.
 */
public abstract class ConfluenceLicenseMacro extends BaseMacro {

    public boolean isLicensed() {
        return ConfluenceLicenseHelper.isLicensed();
    }
}
