/*
 * Variant of the licensed macro base for ConfluenceMacro subclasses: execute verifies the license,
 * then calls executeVerified on success or executeUnverified on any failure. The default
 * unverified output is a localized error paragraph built from the license.error.licenseUnverified
 * key with the exception message as its argument.
 */
package net.customware.license.confluence;

import com.atlassian.renderer.v2.macro.MacroException;

import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.NoLicenseInstalledException;

import org.apache.log4j.Logger;
import org.randombits.confluence.support.ConfluenceMacro;
import org.randombits.confluence.support.MacroInfo;

public abstract class LicensedConfluenceMacro extends ConfluenceMacro {

    private static final Logger LOG = Logger.getLogger( LicensedConfluenceMacro.class );
    
    /**
     * Static, so the first manager created by any subclass is cached and reused by all of them.
     */
    private static LicenseManager licenseManager;

	/**
	 * Declared final, so subclasses change behaviour only through executeVerified and
	 * executeUnverified.
	 */
	protected final String execute(MacroInfo info) throws MacroException {
		try {
			getLicenseManager().verify();
		} catch ( NoLicenseInstalledException e ) {
			LOG.info( e.getLocalizedMessage() );
			return executeUnverified(info, e);
		} catch ( Exception e ) {
			LOG.error( e );
			return executeUnverified(info, e);
		}
		
		return executeVerified(info);
	}
	
	protected String executeUnverified( MacroInfo info, Exception e ) throws MacroException {
		return "<p><span class='error'>"
		    	+info.getI18N().getText( "license.error.licenseUnverified", new String [] {e.getLocalizedMessage()} )
		    	+"</span></p>";
	}
	
	protected abstract String executeVerified(MacroInfo info) throws MacroException;
	
	protected LicenseManager getLicenseManager() {
		if ( licenseManager == null ) {
			licenseManager = createLicenseManager();
		}
			
		return licenseManager;
	}
	
	protected abstract LicenseManager createLicenseManager();
}
