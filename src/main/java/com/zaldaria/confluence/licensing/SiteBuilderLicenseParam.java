package com.zaldaria.confluence.licensing;

import net.customware.license.confluence.prefs.ConfluencePreferencesFactory;
import net.customware.license.support.ResourceStoreProvider;
import net.customware.license.support.SimpleLicenseParam;

/**
 * The license parameters of the theme builder: licenses are issued for the plug-in key and checked
 * against the public key store that ships with a licensed build.
 */
public class SiteBuilderLicenseParam extends SimpleLicenseParam {

    public static final String PLUGIN_KEY = "com.zaldaria.confluence.themes.sitebuilder";

    public SiteBuilderLicenseParam() {
        setSubject(PLUGIN_KEY);
        setKeyAlias("sitebuilder");
        setPublicPassword("sitebuilder1");
        setStoreProvider(new ResourceStoreProvider("/sitebuilder-public.keystore", SiteBuilderLicenseParam.class));
        setPreferences(new ConfluencePreferencesFactory().systemRoot().node(PLUGIN_KEY.replace('.', '/')));
    }

}
