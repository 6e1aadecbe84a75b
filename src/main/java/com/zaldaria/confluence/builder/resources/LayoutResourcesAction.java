/*
 * Builds one text response, CSS or JavaScript, for a single layout, choosing the parts from the
 * `resource` parameter and returning the result through `getOutput`. `execute` loads the flattened
 * layout and sets long-lived caching headers. It then appends sections in a fixed order: bundled
 * script files, import CSS, the inbuilt builder CSS template, panel CSS, custom CSS, and IE CSS.
 * Before CSS sections are stored in `CssCacheManager` under (`key`, `layoutId`, section name),
 * `replaceColours` swaps colour-scheme keys in them for that space's colours, or the global
 * colours. An unknown layout, or a request that produces no content, gets an HTML comment and
 * `ERROR`. The managers are fetched from the container on first use unless a setter supplies them.
 */
package com.zaldaria.confluence.builder.resources;

import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.util.io.IOUtils;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.webwork.ServletActionContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This action outputs CSS and JavaScript based on specified cache key and layoutId
 * 
 */
public class LayoutResourcesAction extends ConfluenceActionSupport {
	
	/**
	 * Name of a request attribute. When it holds `Boolean.TRUE`, `execute` leaves out the
	 * lazy-load scripts even if the layout enables them.
	 */
	public static final String PREVENT_LAZY_LOAD = "com.zaldaria.confluence.builder.resources.preventLazyLoad";

	private static final Logger log = Logger.getLogger(LayoutResourcesAction.class.getName());

	/**
	 * Offset for the Expires header: 1000*60*60*24*365 = 31,536,000,000 ms. The leading `1000L`
	 * makes the arithmetic long, which keeps it from overflowing int.
	 */
	private static final long EXPIRES = 1000L * 60 * 60 * 24 * 365; //1 year

    private String layoutId;

	/**
	 * Used both as the space key for colour lookup in `replaceColours` and as the first part of
	 * every `CssCacheManager` key.
	 */
	private String key;

	private String resource;
	
	/**
	 * Response body set by `execute` on every path, including the error comments.
	 */
	private String output;

	/**
	 * Classpath paths read by `loadTextFile`. Within each array, the order of entries is the order
	 * the files are concatenated.
	 */
	private static final String jqueryJS[] = { "/resources/builder/jQuery/jquery-1.2.1.pack.js", "/resources/builder/jQuery/jquery.cookie.js", "/resources/builder/js/visibility.js" };
	
	private static final String lazyLoadJS[] = { "/resources/builder/jQuery/jquery.dimensions.pack.js", "/resources/builder/jQuery/jquery.lazyload-1.2.1.pack.js" };

	private static final String standardJS[] = { "/resources/builder/js/visibility.js" };

	/**
	 * Appended first for every javascript request, before the jQuery or standard set.
	 */
	private static final String coreJS[] = { "/resources/builder/js/browser_detect.js", "/resources/builder/js/events.js", "/resources/builder/hmenu/src/hmenu.js", "/resources/builder/js/atlassian.js" };
	
	/**
	 * Maps a script path to its loaded text, or to null when the file could not be read. `execute`
	 * creates it before the first `loadJS` call, which needs it to be non-null.
	 */
	private HashMap javascript;

	/**
	 * Builder CSS template text, loaded on first use. It stays null if the file is missing, so
	 * loading is tried again on the next request.
	 */
	private String builderCSSTemplate;
	
	private BootstrapManager bootstrapManager;

	private ColourSchemeManager colourSchemeManager;
	
	private WebResourceManager webResourceManager;
	
	
	private ColourSchemeManager getColourSchemeManager( )
	{
		if ( colourSchemeManager == null )
		{
			colourSchemeManager = (ColourSchemeManager) ContainerManager.getComponent( "colourSchemeManager" );
		}
		
		return colourSchemeManager;
	}

	public void setColourSchemeManager( ColourSchemeManager colourSchemeManager )
	{
		this.colourSchemeManager = colourSchemeManager;
	}
	
	public BootstrapManager getBootstrapManager( )
	{
		if ( bootstrapManager == null )
		{
			bootstrapManager = (BootstrapManager) ContainerManager.getComponent( "bootstrapManager" );
		}
		
		return bootstrapManager;
	}
	
	public void setBootstrapManager( BootstrapManager bootstrapManager )
	{
		this.bootstrapManager = bootstrapManager;
	}
	
	public WebResourceManager getWebResourceManager( )
	{
		if ( webResourceManager == null )
		{
			webResourceManager = (WebResourceManager) ContainerManager.getComponent( "webResourceManager" );
		}
		return webResourceManager;
	}
	
	public void setWebResourceManager( WebResourceManager webResourceManager )
	{
		this.webResourceManager = webResourceManager;
	}
	
	/**
	 * Uses the space's colour scheme, falling back to the global one when `spacekey` is null or
	 * the space has no scheme. Each key in `ColourScheme.ORDERED_KEYS` that occurs in the input
	 * has every occurrence replaced by that scheme's value, one key after another in list order.
	 */
	private String replaceColours( String spacekey, String input )
	{
		ColourScheme cs = null;
		
		if ( spacekey != null )
		{
			cs = getColourSchemeManager().getSpaceColourScheme(spacekey);
		}
		
		if ( cs == null )
		{
			cs = getColourSchemeManager().getGlobalColourScheme();
		}
		
		Iterator iterator = ColourScheme.ORDERED_KEYS.iterator();

		while ( iterator.hasNext() )
		{
			String key = (String) iterator.next();

			String value = cs.get(key);
			
			// Skips the regex replacement for keys that do not occur in the text.
			if ( input.indexOf(key) > -1 ) 
			{
				// `replaceAll` treats the key as a regex, so its dots are escaped to match only
				// literal dots. For example, a key "a.b" becomes the pattern "a\.b" and no longer
				// matches "axb".
				key = key.replaceAll("\\.", "\\\\.");
				
				input = input.replaceAll(key, value);
			}
		}
		
		return input;
	}
	
	/**
	 * Renders the text as a Velocity template with the default macro context. Null input returns
	 * null. On a RuntimeException the error is logged and the text is returned unrendered.
	 */
	private String velocityRender( String vtl )
	{		
		if ( vtl == null )
		{
			return null;
		}
		
		try
		{
			return VelocityUtils.getRenderedContent(vtl, MacroUtils.defaultVelocityContext());
		} catch (RuntimeException e){
			log.error(e.getMessage());
			return vtl;
		}
	}
	
	/**
	 * The leading "/" makes `getResourceAsStream` resolve the path from the classpath root. The
	 * method returns null when the resource is absent or a read fails, and otherwise decodes the
	 * bytes as UTF-8.
	 */
	private String loadTextFile( String file )
	{
		InputStream is = this.getClass().getResourceAsStream(file); 
		
		if ( is != null )
		{
			ByteArrayOutputStream str = new ByteArrayOutputStream();
			
			byte[] b = new byte[1];
				
			try 
			{
				while( is.read(b) != -1 ) {
					str.write( b[0] );
				}
			} catch (IOException e) {
				log.error("Error reading file " + e.getMessage());
				return null;
			} finally {
				// Closes the stream whether the read loop finished or threw.
				IOUtils.close(is);
			}
			
			return new String(str.toByteArray(), StandardCharsets.UTF_8);
		}
			
		return null;
	}
	
	/**
	 * Concatenates the given files in array order, adding a newline after each one. Files whose
	 * text is null are skipped without error.
	 */
	private String loadJS( String[] array )
	{
		StringBuffer output = new StringBuffer();
		
		for ( int i = 0; i < array.length; i++ )
		{
			String file = array[i];

			// Null results are stored as well, so a missing file is recorded in the map and not
			// read again by later calls on this instance.
			if ( ! javascript.containsKey(file) )
			{
				javascript.put(file, loadTextFile(file));
			}
			
			if ( javascript.containsKey(file) )
			{
				if ( javascript.get(file) != null )
				{
					output.append(javascript.get(file)).append("\n");
				}
			}
		}
		
		return output.toString();
	}
	
	public String execute()
	{
        HttpServletResponse response = ServletActionContext.getResponse();
		
		// The flattened layout supplies the flags and the modification time used below. A null
		// result ends the request before any cache headers are set.
		Layout layout = LayoutManager.getLayoutManager().getFlattenedLayout(layoutId); 
		    			
		if ( layout == null )
		{
			if ( response != null )
				response.setContentType("text/html");
			
			// `layoutId` is encoded so request text cannot close the HTML comment or inject
			// markup.
			output = "<!--error locating settings for id : '" + htmlEncode(layoutId) + "-->";
			
			return ERROR; //don't cache this
		}
		
		if ( response != null )
		{
			// Public caching headers, with validators taken from the layout's modification time.
			response.setHeader("Pragma", "cache"); //http 1.0
			response.setHeader("Cache-Control", "public"); //Http 1.1
			response.setDateHeader("Last-Modified", layout.getModified().getTime());
			response.setDateHeader("Expires", new Date().getTime() + EXPIRES);
			
			response.setHeader("Vary", "Accept-Encoding");
			response.setHeader("Accept-Encoding", "compress, gzip, deflate");
			
			// The ETag is the modification time in base 32. For example, 1024 ms gives 1*32^2,
			// which is "100".
			response.setHeader("ETag", Long.toString(layout.getModified().getTime(),32));
		}

		boolean velocityRender = false;
		
		String contentType = "text/css";
		
		//Generate combined resource
		StringBuffer content = new StringBuffer();	
		
		//Java script
		if ( "javascript".equalsIgnoreCase(resource) )
		{
			// Script order is: core files, then the jQuery set (with optional lazy load) or the
			// standard set, then the layout's own JavaScript.
			contentType = "text/javascript";
			
			if ( javascript == null )
			{
				javascript = new HashMap();
			}
			
			content.append(loadJS(coreJS));

			// `Boolean.TRUE.equals` counts a null flag as false.
			if ( Boolean.TRUE.equals(layout.getUseJquery()) )
			{
				content.append(loadJS(jqueryJS));
				
				HttpServletRequest request = ServletActionContext.getRequest();
								
				// A null request, meaning there is no servlet context, counts as not flagged, so
				// lazy loading stays on.
				if ( Boolean.TRUE.equals(layout.getUseLazyLoad()) && ( request == null || ! Boolean.TRUE.equals(request.getAttribute(PREVENT_LAZY_LOAD) )) ) 
				{
					content.append(loadJS(lazyLoadJS));
				
					// Adds an inline start-up script that applies lazyload to images under
					// `.atb-content`, using a static plugin resource URL as the placeholder image.
					content.append("jQuery(function() {jQuery(\".atb-content img\").lazyload({ threshold : 100, placeholder : \"").append(getWebResourceManager().getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/close.gif")).append("\" });});");
				}
			} else {
				content.append(loadJS(standardJS));
			}
			
			content.append(LayoutManager.getLayoutManager().getJs(layout.getLayoutId()));
		}
		
		//CSS @import file
		if ( "combinedcss".equalsIgnoreCase(resource) || "importcss".equalsIgnoreCase(resource) )
		{				
			// For combinedcss this section comes before all other CSS, which keeps any @import
			// rules it holds ahead of the other rules, as CSS requires.
			content.append(LayoutManager.getLayoutManager().getImportCSS(layoutId));
			content.append("\n");
		}

		//Inbuilt builder CSS
		if ( "combinedcss".equalsIgnoreCase(resource) || "buildercss".equalsIgnoreCase(resource) )
		{
			if ( Boolean.TRUE.equals(layout.getUseInbuiltCSS()) )
			{
				//Cache this template for future use
				if ( builderCSSTemplate == null )
				{
					// Loaded once per action instance. A cached CSS result below skips the colour
					// replacement but still needs this template to be non-null.
					builderCSSTemplate = loadTextFile("/resources/builder/css/builder.css");
				}

				if ( builderCSSTemplate != null )
				{
					// On a cache miss the template's colours are replaced for this space key and
					// the result is stored, so later requests with the same key and layout reuse
					// it.
					String builderCSS = CssCacheManager.getCssCacheManager().retrieve(key, layoutId, "buildercss");
					
					if ( builderCSS == null )
					{
						builderCSS = replaceColours(key, builderCSSTemplate);
						
						CssCacheManager.getCssCacheManager().cache(key, layoutId, "buildercss", builderCSS);
					}
					
					content.append(builderCSS);
					content.append("\n");
				}
			}
		}
		
		//Panel specific CSS
		if ( "combinedcss".equalsIgnoreCase(resource) || "panelcss".equalsIgnoreCase(resource) )
		{				
			if ( Boolean.TRUE.equals(layout.getUsePanelCSS()) )
			{
				// Same retrieve-or-build-and-cache pattern as the builder CSS, with the layout's
				// panel CSS as the source.
				String panelCSS = CssCacheManager.getCssCacheManager().retrieve(key, layoutId, "panelcss");
				
				if ( panelCSS == null )
				{
					panelCSS = LayoutManager.getLayoutManager().getPanelCSS(layoutId); 
					
					panelCSS = replaceColours(key, panelCSS);
					
					CssCacheManager.getCssCacheManager().cache(key, layoutId, "panelcss", panelCSS);
				}
				
				content.append( panelCSS );
				content.append("\n");
			}
		}
		
		//Custom CSS
		if ( "combinedcss".equalsIgnoreCase(resource) || "customcss".equalsIgnoreCase(resource) )
		{
			String customCSS = CssCacheManager.getCssCacheManager().retrieve(key, layoutId, "customcss");
			
			if ( customCSS == null )
			{
				customCSS = LayoutManager.getLayoutManager().getCustomCSS(layoutId);
				
				if ( customCSS != null && customCSS.length() != 0 )
				{
					customCSS = replaceColours(key, customCSS);
				} else {
					customCSS = "/* empty */";
				}
				
				CssCacheManager.getCssCacheManager().cache(key, layoutId, "customcss", customCSS);
			}
			
			content.append( customCSS );
			
			content.append("\n");
		}

		if ( "iecss".equalsIgnoreCase(resource) )
		{
			// IE CSS is produced only for an explicit iecss request. combinedcss does not include
			// it.
			String ieCSS = CssCacheManager.getCssCacheManager().retrieve(key, layoutId, "iecss");
			
			if ( ieCSS == null )
			{
				ieCSS = LayoutManager.getLayoutManager().getIeCSS(layoutId);
				
				if ( ieCSS != null && ieCSS.length() != 0 )
				{
					ieCSS = replaceColours(key, ieCSS);
				} else {
					ieCSS = "/* empty */";
				}
				
				CssCacheManager.getCssCacheManager().cache(key, layoutId, "iecss", ieCSS);
			}
			
			content.append( ieCSS );
			content.append("\n");
		}
		
		// Empty content leads to an error. For example, `resource`="buildercss" on a layout with
		// inbuilt CSS turned off appends nothing, so the request returns `ERROR` with the HTML
		// comment below.
		if ( content.length() > 0 )
		{
			// Here `contentType` is still "text/css" unless the javascript branch changed it.
			if ( response != null )
				response.setContentType(contentType);
					
			if ( velocityRender )
			{
				output = velocityRender(content.toString());
			} else {
				output = content.toString();
			}
		} else {
			if ( response != null )
				response.setContentType("text/html");
			
			output = "<!--Unable to locate resoure '" + htmlEncode(resource) + "' for layout '" + htmlEncode(layoutId) + "'-->";
			
			return ERROR;
		}
		
        return SUCCESS;
    }

    /**
     * Null gives the text "null". '-' is encoded as well, so a value cannot form "-->" inside the
     * surrounding HTML comment. For example, "a-->" becomes "a&#45;&#45;&gt;".
     */
    private static String htmlEncode( String value )
    {
    	if ( value == null )
    	{
    		return String.valueOf(value);
    	}
    	StringBuffer sb = new StringBuffer(value.length());
    	for ( int i = 0; i < value.length(); i++ )
    	{
    		char c = value.charAt(i);
    		switch ( c )
    		{
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '&': sb.append("&amp;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			case '-': sb.append("&#45;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }

    public String getLayoutId() {
    	return layoutId;
    }

    public void setLayoutId(String id) {
    	this.layoutId = id;
    }

	public String getResource() {
		return resource;
	}

	public void setResource(String resource) {
		this.resource = resource;
	}

	public String getOutput() {
		return output;
	}

	/**
	 * `key` has no getter and is read only inside `execute`.
	 */
	public void setKey(String key) {
		this.key = key;
	}

}
