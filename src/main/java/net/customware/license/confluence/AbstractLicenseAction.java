package net.customware.license.confluence;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import java.io.File;

import net.customware.license.support.LicenseUtils;

/**
 * Superclass for license-optional actions.
 */
public abstract class AbstractLicenseAction extends ConfluenceActionSupport {
	
	private static final long MILLIS_PER_DAY = (1000 * 60 * 60 * 24);
	
    private static LicenseManager licenseManager = null;
	
    /**
     * The cached multi-part request wrapper.
     */
    private MultiPartRequestWrapper multiPartRequest = null;

    /**
     * The uploaded files button.
     */
    private String upload;
    
    /**
     * The uninstall license button.
     */
    private String uninstall;

    
    /**
     * Retrieves the multi-part request wrapper and caches it locally.
     * 
     * @return the request.
     */
    protected MultiPartRequestWrapper getMultiPartRequest() {
    	if ( multiPartRequest == null && ServletActionContext.getRequest() 
    			instanceof MultiPartRequestWrapper ) {
        	multiPartRequest = 
        		(MultiPartRequestWrapper) ServletActionContext.getRequest();
        }
        return multiPartRequest;
    }

    /**
     * Handles the uninstall and upload buttons.
     */
	public String execute() {
        if ( uninstall != null )
        	return doUninstall();
		if ( upload != null )
			return doInstall();
		else
			return INPUT;
	}
	
	/**
	 * Uninstalls the given license.
	 * 
	 * @return SUCCESS or ERROR
	 */
	protected String doUninstall() {
		try {
    		getLicenseManager().uninstall();
    		return SUCCESS;
        } catch (Exception e) {
        	e.printStackTrace();
        	addActionError(getText(e.getLocalizedMessage()));
        	return ERROR;
        }
	}
	
	/**
	 * Installs the given license.
	 * 
	 * @return SUCCESS or ERROR
	 */
	protected String doInstall() {
        File[] licenseFiles = getMultiPartRequest().getFiles(
        		"licenseFile");
        if ((licenseFiles == null) || ( 
        		(licenseFiles.length < 1) || (licenseFiles[0] == null) ) ) {
        	addActionError(getText("license.error.uploadFileRequired"));
        	return ERROR;
        } else {
        	// Install the license
            //
        	File file = licenseFiles[0];
        	try {
        		getLicenseManager().install(file);
        		return SUCCESS;
            } catch (Exception e) {
            	e.printStackTrace();
            	addActionError(getText(e.getLocalizedMessage()));
            	return ERROR;
            }
        }
	}
    public LicenseContent getLicenseContent() {
    	try {
    		return getLicenseManager().verify();
        } catch (Exception e) {
        	return null;
        }
    }
    
    public String getLicenseHolder() {
    	LicenseContent content = getLicenseContent();
    	if (content != null)
			return LicenseUtils.formatX500Principal(content.getHolder());
    	else
    		return null;
    }
    
    public String getLicenseIssuer() {
    	LicenseContent content = getLicenseContent();
    	if (content != null)
			return LicenseUtils.formatX500Principal(content.getIssuer());
    	else
    		return null;
    }

	/**
	 * Returns the number of days until the license expires.  If there is no
	 * license installed, and infinite days is assumed.  A negative number means
	 * the days have elapsed since the license expired.
	 * @return int - the number of days until the license expires.
	 */
	public int getLicenseExpiring() {
		LicenseContent lc = getLicenseContent();
		if (lc != null && lc.getNotAfter() != null) {
			long now = System.currentTimeMillis();
			long expires = lc.getNotAfter().getTime();
			return (int) ((expires - now) / MILLIS_PER_DAY);
		}
    	return Integer.MAX_VALUE;
    }
	
    public String getUpload() {
		return upload;
	}
    public void setUpload(String upload) {
		this.upload = upload;
	}
    
	protected LicenseManager getLicenseManager() {
		if (licenseManager == null)
			licenseManager = createLicenseManager();
			
		return licenseManager;
	}
	
	public String getUninstall() {
		return uninstall;
	}
	
	public void setUninstall(String uninstall) {
		this.uninstall = uninstall;
	}
	
	/**
	 * Gets the 'absolute' EULA path. A path starting with '/' is prefixed
	 * with the Confluence base URL; any other value is returned unchanged.
	 * 
	 * @return the full EULA path or <code>null</code>.
	 */
	public String getAbsoluteEulaPath() {
		String eulaPath = getEulaPath();
		if ( eulaPath != null && eulaPath.startsWith( "/" ) ) {
			// Make sure we include the appropriate base url.
			//
			eulaPath = getGlobalSettings().getBaseUrl() + eulaPath;
		}
		return eulaPath;
	}

	protected abstract LicenseManager createLicenseManager();

	public abstract String getPluginName();

	public abstract String getEulaPath();
	
}
