/*
 * Base macro that gates rendering on a license check: execute verifies the license first and hands
 * off to executeVerified only when verification succeeds, otherwise to executeUnverified, whose
 * default output is an inline error paragraph. Subclasses supply the license manager and the
 * licensed behaviour.
 */
package net.customware.license.confluence;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import de.schlichtherle.license.LicenseManager;
import de.schlichtherle.license.NoLicenseInstalledException;

import java.util.Map;

import org.apache.log4j.Logger;

public abstract class LicensedBaseMacro extends BaseMacro {

    private static final Logger LOG = Logger.getLogger( LicensedBaseMacro.class );
    
    /**
     * Static, so it is shared by every subclass: the first createLicenseManager result is cached
     * and reused by all of them.
     */
    private static LicenseManager licenseManager;

	/**
	 * Declared final, so subclasses change behaviour only through executeVerified and
	 * executeUnverified.
	 */
	public final String execute(Map params, String body, RenderContext ctx) throws MacroException {
		try {
			getLicenseManager().verify();
		} catch ( NoLicenseInstalledException e ) {
			LOG.info( e.getLocalizedMessage() );
			return executeUnverified(params, body, ctx, e);
		} catch ( Exception e ) {
			LOG.error( e );
			return executeUnverified(params, body, ctx, e);
		}
		
		return executeVerified(params, body, ctx);
	}
	
	protected String executeUnverified( Map params, String body, RenderContext ctx, Exception e ) throws MacroException {
		return "<p><span class='error'>The license could not be verified: "
		    	+e.getLocalizedMessage()+"</span></p>";
	}
	
	protected abstract String executeVerified( Map params, String body, RenderContext ctx ) throws MacroException;

	protected LicenseManager getLicenseManager() {
		if ( licenseManager == null ) {
			licenseManager = createLicenseManager();
		}
			
		return licenseManager;
	}
	
	protected abstract LicenseManager createLicenseManager();
}
