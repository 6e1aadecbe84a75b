/*
 * Stores named page layouts, their parent/child hierarchy and each space's layout choice in
 * Confluence's Bandana store as XStream XML, and turns layouts into CSS and script text. Reads go
 * through three in-memory maps that initData fills lazily on first use. Writes go through write,
 * which serialises inside a Spring transaction; each layout write or delete then clears the
 * derived caches. getFlattenedLayout merges a layout over its flattened ancestors recursively, and
 * the CSS and JS getters build on that merged result, caching it by upper-cased layout id. Layout
 * ids are upper-cased before lookup, and space keys are upper-cased before the spaceDefaults map
 * is read or written. The single instance comes from getLayoutManager, which autowires its
 * collaborators.
 */
package com.zaldaria.confluence.builder.layouts;

import bucket.cache.CacheManager;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.model.ContentPanelSettings;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.layouts.model.PanelSettings;
import com.zaldaria.confluence.builder.layouts.model.Permissions;
import com.zaldaria.confluence.builder.layouts.model.SliderSettings;
import com.zaldaria.confluence.builder.layouts.model.SpaceDefault;
import com.zaldaria.confluence.builder.permissions.BuilderPermissionManager;
import com.zaldaria.confluence.builder.resources.CssCacheManager;
import com.zaldaria.confluence.builder.theme.VelocityHelper;
import com.zaldaria.confluence.builder.themeadmin.BestGuessReflectionConverter;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.delegate.SpacePermissionsDelegate;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.links.Link;
import com.atlassian.renderer.links.LinkResolver;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.atlassian.user.impl.cache.Cache;
import com.opensymphony.webwork.ServletActionContext;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.core.JVM;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ServletRequest;

import ognl.Ognl;
import ognl.OgnlException;

import org.apache.log4j.Logger;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Every caller of the single instance shares the three maps below, and writes change them in
 * place.
 */
public class LayoutManager {
	private static final Logger log = Logger.getLogger(LayoutManager.class);
	/**
	 * Key prefix for stored layouts: each layout sits under this prefix plus its upper-cased id,
	 * so a layout saved as "Blue" is stored under the prefix followed by "BLUE".
	 */
	private static final String NAMED_THEMES = "com.zaldaria.confluence.builder.themes.named.";
	/**
	 * Bandana key holding the XML of the hierarchy map, which maps a parent id to a TreeSet of
	 * child ids.
	 */
	private static final String HIERARCHY = "com.zaldaria.confluence.builder.themes.hierarchy";
	/**
	 * Bandana key holding the XML of the spaceDefaults map, which maps an upper-cased space key,
	 * or one of the pseudo keys below, to a SpaceDefault.
	 */
	private static final String SPACE_DEFAULTS = "com.zaldaria.confluence.builder.themes.spaceDefaults";

	/**
	 * Id of the built-in root layout. setLayout ignores it, and a layout saved without a parent is
	 * given this id as its parent.
	 */
	public static final String DEFAULT_LAYOUT_ID = "DEFAULT";
	/**
	 * Pseudo space key used when no space key is given. Its spaceDefaults entry holds the
	 * site-wide layout choice.
	 */
	public static final String GLOBAL_SPACE = "@GLOBAL@";
	/**
	 * spaceDefaults key for the fallback used by non-personal spaces and by the global pseudo
	 * space.
	 */
	public static final String GLOBAL_SPACE_TYPE = "@GLOBAL@SPACE@TYPE@";
	/**
	 * spaceDefaults key for the fallback used by spaces whose isPersonal() is true.
	 */
	public static final String PERSONAL_SPACE_TYPE = "@PERSONAL@SPACE@TYPE@";
	private PlatformTransactionManager transactionManager;
	private BandanaManager bandanaManager;
	private SpaceManager spaceManager;
	/**
	 * One XStream instance serves both reads and writes. The constructor sets its class loader and
	 * adds a converter before first use.
	 */
	private XStream xStream = new XStream();
	private SpacePermissionsDelegate spacePermissionsDelegate;
	private LinkResolver linkResolver;
	private BootstrapManager bootstrapManager;
	private WebResourceManager webResourceManager;
	private CacheManager cacheManager;
	/**
	 * Map from upper-cased id to Layout, holding what was last written or read from the store. It
	 * starts empty rather than preloaded. It is null until initData runs and is set back to null
	 * by resetLayoutData.
	 */
	private HashMap layouts;
	/**
	 * Parent id to TreeSet of child ids. Keys and children are kept in sorted order.
	 */
	private TreeMap hierarchy;
	/**
	 * Upper-cased space key or pseudo key to SpaceDefault. Filled by initData from the store.
	 */
	private TreeMap spaceDefaults;
	
	/**
	 * Names of the six caches that hold derived results keyed by upper-cased layout id.
	 * clearCaches empties all of them together.
	 */
	private static final String FLATTENED_SETTINGS_CACHE = LayoutManager.class.getName()+".flattenedSettings";
	private static final String PANEL_CSS_CACHE          = LayoutManager.class.getName()+".panelCSS";
	private static final String CUSTOM_CSS_CACHE         = LayoutManager.class.getName()+".customCSS";
	private static final String IE_CSS_CACHE             = LayoutManager.class.getName()+".ieCSS";
	private static final String IMPORT_CSS_CACHE         = LayoutManager.class.getName()+".importCSS";
	private static final String JS_CACHE                 = LayoutManager.class.getName()+".js";

	public void setBandanaManager(BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}
	
	/**
	 * Falls back to a container lookup when no manager was injected, and keeps the result for
	 * later calls.
	 */
	private BandanaManager getBandanaManager() {
		if (bandanaManager == null)
			bandanaManager = (BandanaManager) ContainerManager.getComponent("bandanaManager");
		
		return bandanaManager;
	}

	public void setTransactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}

	public void setSpacePermissionsDelegate(SpacePermissionsDelegate spacePermissionsDelegate) {
		this.spacePermissionsDelegate = spacePermissionsDelegate;
	}

	public void setLinkResolver(LinkResolver linkResolver) {
		this.linkResolver = linkResolver;
	}

	public void setBootstrapManager(BootstrapManager bootstrapManager) {
		this.bootstrapManager = bootstrapManager;
	}

	public void setWebResourceManager(WebResourceManager webResourceManager) {
        this.webResourceManager = webResourceManager;
    }
	
	public void setCacheManager(CacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}

	private User getUser() {
		return AuthenticatedUserThreadLocal.getUser();
	}

	/**
	 * Casts the injected cache manager to the user-library CacheManager type so a cache can be
	 * fetched by name. removeAll then empties every entry in it.
	 */
	private void clearCache(String key) {
		Cache cache = ((com.atlassian.user.impl.cache.CacheManager)cacheManager).getCache(key);
		cache.removeAll();
	}

	/**
	 * Clears every derived cache, not just the entries of one id. A child's flattened layout and
	 * CSS include its ancestors, so a change to a parent must also invalidate the results of all
	 * its descendants.
	 */
	private void clearCaches() {
		clearCache(FLATTENED_SETTINGS_CACHE);
		clearCache(PANEL_CSS_CACHE);			
		clearCache(CUSTOM_CSS_CACHE);			
		clearCache(IE_CSS_CACHE);				
		clearCache(IMPORT_CSS_CACHE);			
		clearCache(JS_CACHE);
		CssCacheManager.getCssCacheManager().clearCaches();
	}

	/**
	 * Loads each map only while it is null, so repeated calls are cheap. On first use the DEFAULT
	 * layout is rebuilt from code and written back to the store, replacing whatever was stored
	 * under its key.
	 */
	private void initData() {
		if (layouts == null) {
			clearCaches();

			// The map must be assigned before writeLayout runs. writeLayout calls initData again,
			// and a still-null map would send it back into this branch without end.
			layouts = new HashMap();
			writeLayout(getDefaultLayout());
		}
		if (hierarchy == null) {
			hierarchy = loadTreeMap(HIERARCHY);
			// An empty stored hierarchy is seeded with DEFAULT as a root with no children, so
			// getLayoutNames always has at least that id to offer.
			if (hierarchy.size() == 0)
				hierarchy.put(DEFAULT_LAYOUT_ID, new TreeSet());
		}
		if (spaceDefaults == null)
			spaceDefaults = loadTreeMap(SPACE_DEFAULTS);
	}

	/**
	 * Returns a new empty TreeMap when the stored value is missing, is not a String, fails XStream
	 * conversion, or deserialises to another type, so callers never receive null. A conversion
	 * failure is logged with only the key.
	 */
	private TreeMap loadTreeMap(String bandanaKey) {
		Object data = getBandanaManager().getValue(new ConfluenceBandanaContext(), bandanaKey);
		TreeMap treeMap = null;

		if (data instanceof String) {
			Object deserialisedData = null;

			try {
				deserialisedData = xStream.fromXML((String)data);
			} catch (ConversionException e) {
				log.error("Failed to deserialise treeMap: "+bandanaKey);
			}

			if (deserialisedData instanceof TreeMap)
				treeMap = (TreeMap) deserialisedData;
		}

		if (treeMap == null)
			treeMap = new TreeMap();

		return treeMap;
	}

	/**
	 * Each call runs in its own transaction built from the injected manager and writes the XML of
	 * the whole object under the key. deleteLayout passes null here, which stores a value that
	 * does not deserialise to a Layout.
	 */
	private void write(String key, Object data) {
	    TransactionTemplate tt = new TransactionTemplate();
	    tt.setTransactionManager(transactionManager);
	    tt.execute(new BuilderTransaction(key, data, getBandanaManager(), xStream));
	}

	/**
	 * Moves layoutId from the old parent's child set to the new parent's, creating either set if
	 * it is missing, then rewrites the whole map. For example, moving "B" from "A" to DEFAULT
	 * takes B out of A's set and adds it to DEFAULT's. When both parents are the same, the remove
	 * and add cancel out. An emptied parent set is kept under its key.
	 */
	private void maintainHierarchy(String layoutId, String parentId, String oldParentId) {
		if (oldParentId != null) {
			TreeSet children = null;

			if (hierarchy.containsKey(oldParentId))
				children = (TreeSet) hierarchy.get(oldParentId);
			if (children == null)
				children = new TreeSet(); 

			children.remove(layoutId);
			hierarchy.put(oldParentId, children);
		}

		if (parentId != null) {
			TreeSet children = null;

			if (hierarchy.containsKey(parentId))
				children = (TreeSet) hierarchy.get(parentId);
			if (children == null)
				children = new TreeSet(); 

			children.add(layoutId);
			hierarchy.put(parentId, children);
		}

		write(HIERARCHY, hierarchy);
	}

	/**
	 * No permission check is made here; setLayout and initData are the callers. The old parent
	 * must be read before the map is updated, because after the put getLayout would report the new
	 * parent and the layout would never be removed from the old parent's set.
	 */
	private void writeLayout(Layout settings) {
		settings.setLayoutId(settings.getLayoutId().toUpperCase());
		initData();
		String oldParentId = null;
		Layout oldSettings = getLayout(settings.getLayoutId());
		if (oldSettings != null) 
			oldParentId = oldSettings.getParentId();
		// DEFAULT keeps the fixed modified value set by getDefaultLayout. Every other layout is
		// stamped with the current time on each save.
		if (!DEFAULT_LAYOUT_ID.equalsIgnoreCase(settings.getLayoutId()))
			settings.setModified(new Date());
		layouts.put(settings.getLayoutId(), settings);
		write(NAMED_THEMES+settings.getLayoutId(), settings);
		maintainHierarchy(settings.getLayoutId(), settings.getParentId(), oldParentId);
		clearCaches();
	}

	/**
	 * Gathers every id that is either a hierarchy key or a child of one, using map keys to drop
	 * duplicates. It then keeps the ids the current user may view whose layout still loads. The
	 * result maps id to display name.
	 */
	public HashMap getLayoutNames() {
		HashMap layoutMap = new HashMap();
		Map hierarchy = getHierarchy();
		
		for (Iterator iterator = hierarchy.keySet().iterator();iterator.hasNext();) {
			String key = (String) iterator.next();

			
			layoutMap.put(key,key);
			Set children = (Set)hierarchy.get(key);
			// Reading one level below each key is enough, because every parent of a deeper layout
			// is itself a key.
			for (Iterator childIterator = children.iterator();childIterator.hasNext();) {
				String childId = (String) childIterator.next();
				layoutMap.put(childId,childId);
			}
		}

		HashMap viewable = new HashMap();
		User user = getUser();
		BuilderPermissionManager bpm = BuilderPermissionManager.getBuilderPermissionManager();
		for (Iterator iterator = layoutMap.keySet().iterator();iterator.hasNext();) {
			String key = (String) iterator.next();
			if (bpm.hasLayoutPermission(user, BuilderPermissionManager.VIEW_PERMISSION, key)) {
				Layout layout = getLayout(key);
				
				if (layout != null)
					viewable.put(key, layout.getName());
			}
		}
		
		return viewable;
	}

	/**
	 * Ids are upper-cased first. The permission check runs before the existence check, so a user
	 * without edit rights gets the privilege error even for an unknown id. A BuilderException is
	 * thrown in either case.
	 */
	public void deleteLayout(String layoutId) throws BuilderException {
		if (layoutId != null)
			layoutId = layoutId.toUpperCase();
		
		initData();
		if (!BuilderPermissionManager.getBuilderPermissionManager().hasLayoutPermission(getUser(), BuilderPermissionManager.EDIT_PERMISSION, layoutId))
			throw new BuilderException("Insufficient priveledges");

		Layout settings = getLayout(layoutId);
		if (settings == null)
			throw new BuilderException("Invalid layoutId: " + layoutId);
		if (layouts.containsKey(layoutId))
			layouts.remove(layoutId);
		// Detaches the id from its recorded parent's child set. Passing null as the new parent
		// adds it to no set.
		maintainHierarchy(layoutId, null, settings.getParentId());
		write(NAMED_THEMES+settings.getLayoutId(), null);
		clearCaches();
	}

	/**
	 * Checks memory first and falls back to the stored XML. A layout read from the store is cached
	 * under the id it carries, not under the requested key. Returns null when nothing is stored or
	 * the XML does not yield a Layout. Callers receive the result of duplicate() rather than the
	 * stored object.
	 */
	public Layout getLayout(String layoutId) {
		if (layoutId!=null)
			layoutId = layoutId.toUpperCase();
		
		initData();
		Layout settings = (Layout)layouts.get(layoutId);
		if (settings != null)
			return settings.duplicate();

		Object data = getBandanaManager().getValue(new ConfluenceBandanaContext(), NAMED_THEMES+layoutId);
		if (data instanceof String) {
			Object deserialisedData = null;

			try {
				deserialisedData = xStream.fromXML((String)data);
			} catch (ConversionException e) {
				log.error("Failed to deserialise layout: "+layoutId);
			}

			if (deserialisedData instanceof Layout) {
				settings = (Layout) deserialisedData;
				layouts.put(settings.getLayoutId(), settings);
			}
		}

		if (settings == null)
			return null;
		
		return settings.duplicate();
	}

	/**
	 * Serves from the flattened cache when possible. Otherwise it starts from a new Layout holding
	 * only the identity fields, overlays the parent's flattened layout and then the layout itself,
	 * so own values are applied after inherited ones. Recursion ends at a layout with no parent
	 * id.
	 */
	public Layout getFlattenedLayout(String layoutId) {
		if (layoutId!=null)
			layoutId = layoutId.toUpperCase();
		
		initData();
		Cache flattenedSettings = ((com.atlassian.user.impl.cache.CacheManager)cacheManager).getCache(FLATTENED_SETTINGS_CACHE);
		Layout layout = (Layout) flattenedSettings.get(layoutId);

		if (layout != null)
			return layout.duplicate();

		layout = getLayout(layoutId);
		if (layout != null) {
			Layout settings = new Layout(layout.getLayoutId(), layout.getParentId(), layout.getName(), layout.getDescription());
			settings.setModified(layout.getModified());
	
			if (layout.getParentId() != null) {
				Layout parent = getFlattenedLayout(layout.getParentId());
				if (parent != null) {
					settings.overlay(parent);
	
					// The result takes the later of its own and its parent's modified times. If an
					// ancestor was edited after the child, the child reports the ancestor's time,
					// so an edit anywhere up the chain shows on every descendant.
					if (parent.getModified().compareTo(settings.getModified()) > 0)
						settings.setModified(parent.getModified());
				}
			}
	
			settings.overlay(layout);
	
			// These four text fields are set from the layout itself after both overlays, including
			// null, so a layout's own values are what remain here. Combining them with ancestors
			// is left to getCustomCSS, getIeCSS, getImportCSS and getJs.
			settings.setCustomCSS(layout.getCustomCSS());
			settings.setIeCSS(layout.getIeCSS());
			settings.setImportCSS(layout.getImportCSS());
			settings.setJs(layout.getJs());
	
			// Cached under the upper-cased requested id until the next clearCaches.
			flattenedSettings.put(layoutId, settings);
	
			return settings.duplicate();
		}		

		return null;
	}

	/**
	 * Takes the request from the render context, or from the current action context when the
	 * context has none. The resolved id is stored on the request, so later calls in the same
	 * request skip resolving the space.
	 */
	public Layout getFlattenedLayout(RenderContext renderContext) {
		ServletRequest req = (ServletRequest) renderContext.getParam(VelocityHelper.REQUEST);
		String layoutId = null;
		
		if (req == null)
			req = ServletActionContext.getRequest();
		layoutId = (String)req.getAttribute(VelocityHelper.LAYOUT_ID);
		
		if (layoutId == null) {
			String spacekey = null;
			// A page context supplies its own space key. Other contexts rely on a space key the
			// request already carries, and a null key resolves as the global pseudo space.
			if (renderContext instanceof PageContext)
				spacekey = ((PageContext)renderContext).getSpaceKey();
			else
				spacekey = (String) req.getAttribute(VelocityHelper.SPACE_KEY);

			layoutId = getSpaceLayoutId(spacekey);
			req.setAttribute(VelocityHelper.LAYOUT_ID, layoutId);
		}
		
		Layout layout = getFlattenedLayout(layoutId);
		
		// An id that resolves to no layout falls back to a freshly built default layout instead of
		// returning null.
		if (layout == null)
			layout = getDefaultLayout();
		
		return layout;
	}

	/**
	 * Trims each entry and drops entries that end up empty; a null list gives an empty list. For
	 * example [" a ", "", "b"] becomes ["a", "b"]. Entries must be Strings or the cast fails.
	 */
	private ArrayList trimList(ArrayList list) {
		ArrayList output = new ArrayList();
		if (list != null) {
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				String s = ((String) iterator.next()).trim();
				if (!s.equals(""))
					output.add(s);
			}
		}
		return output;
	}

	/**
	 * Saving under DEFAULT does nothing and throws nothing, so the built-in layout cannot be
	 * changed through this method. For other ids the edit permission is checked against the
	 * upper-cased id before anything is stored.
	 */
	public void setLayout(Layout settings) throws BuilderException {
		settings.setLayoutId(settings.getLayoutId().toUpperCase());
		initData();
		if (!DEFAULT_LAYOUT_ID.equalsIgnoreCase(settings.getLayoutId())) {
			if (!BuilderPermissionManager.getBuilderPermissionManager().hasLayoutPermission(getUser(), BuilderPermissionManager.EDIT_PERMISSION, settings.getLayoutId()))
				throw new BuilderException("Insufficient priveledges");
	
			if (settings.getParentId() == null) 
				settings.setParentId(DEFAULT_LAYOUT_ID);
	
			Permissions permissions = settings.getPermissions();
			if (permissions == null)
				permissions = new Permissions();
			// Each permission list is trimmed so stray whitespace or blank entries from a form
			// never reach permission checks.
			permissions.setView(trimList(permissions.getView()));
			permissions.setEdit(trimList(permissions.getEdit()));
			permissions.setChild(trimList(permissions.getChild()));
			permissions.setEditpanel(trimList(permissions.getEditpanel()));
	
			// The parent is flattened first, so underlay receives values from the whole ancestor
			// chain, not just the direct parent.
			Layout parentSettings = getFlattenedLayout(settings.getParentId());
			settings.underlay(parentSettings);
			writeLayout(settings);
		}
	}

	/**
	 * Returns the live map, so changes made by a caller alter the in-memory hierarchy.
	 */
	public Map getHierarchy() {
		initData();
		return hierarchy;
	}
	
	/**
	 * Uses the key exactly as given, with no upper-casing, while stored keys are upper-case. The
	 * map is filled only after another method has called initData.
	 */
	public SpaceDefault getSpaceDefault(String spacekey) {
		return (SpaceDefault) spaceDefaults.get(spacekey);
	}

	public String getSpaceLayoutId(String spacekey) {
		return getSpaceLayoutId(spacekey, false);
	}

	/**
	 * Resolution order: the space's own entry, then null if preventDefault, then the personal or
	 * global type entry, then for a real space the global pseudo space's own resolution, and
	 * finally DEFAULT. For example, non-personal space "DOC" with no entries anywhere goes through
	 * GLOBAL_SPACE_TYPE, then the global pseudo space, and ends at DEFAULT. An entry with a null
	 * layout id, such as one created only to hold a lock, falls through like a missing one.
	 */
	public String getSpaceLayoutId(String spacekey, boolean preventDefault) {
		initData();
		if (spacekey == null)
			spacekey = GLOBAL_SPACE;
		spacekey = spacekey.toUpperCase();

		if (spaceDefaults.containsKey(spacekey)) {
			SpaceDefault spaceDefault = (SpaceDefault) spaceDefaults.get(spacekey);
			if (spaceDefault != null && spaceDefault.getLayoutId() != null)
				return spaceDefault.getLayoutId();
		}
		
		if (preventDefault)
			return null;

		String type = GLOBAL_SPACE_TYPE;
		Space space = null;
		// The global pseudo key is not a real space, so no space lookup is made for it.
		if (!spacekey.equalsIgnoreCase(LayoutManager.GLOBAL_SPACE))
			space = spaceManager.getSpace(spacekey);
		if (space != null && space.isPersonal())
			type = PERSONAL_SPACE_TYPE;

		SpaceDefault spaceDefault = (SpaceDefault) spaceDefaults.get(type);
		if (spaceDefault != null && spaceDefault.getLayoutId() != null)
			return spaceDefault.getLayoutId();

		// Recursion goes at most one level deep, because the inner call resolves the global pseudo
		// space, which skips this branch.
		if (!spacekey.equalsIgnoreCase(LayoutManager.GLOBAL_SPACE))
			return getSpaceLayoutId(null);
		
		return DEFAULT_LAYOUT_ID;
	}
	
	
	/**
	 * A null layoutId clears the space's choice and keeps its lock flag. The global choice needs
	 * site administrator rights; a real space needs space admin rights, and its space is looked up
	 * with the key as given.
	 */
	public void setSpaceLayoutId(String spacekey, String layoutId) throws BuilderException {
		if (layoutId!=null)
			layoutId = layoutId.toUpperCase();

		initData();
		if (layoutId != null)
			getLayout(layoutId);
		if (spacekey == null) {
			spacekey = GLOBAL_SPACE;
			if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(getUser()))
				throw new BuilderException("Insufficient priveledges");
		} else {
			Space space = spaceManager.getSpace(spacekey);
			if (!spacePermissionsDelegate.canAdminister(getUser(), space))
				throw new BuilderException("Insufficient priveledges");
		}

		spacekey = spacekey.toUpperCase();
		SpaceDefault spaceDefault = (SpaceDefault) spaceDefaults.get(spacekey);

		if (spaceDefault == null)
			spaceDefault = new SpaceDefault(layoutId, false);
		else
			spaceDefault.setLayoutId(layoutId);
		spaceDefaults.put(spacekey, spaceDefault);

		write(SPACE_DEFAULTS, spaceDefaults);
		// Only the CSS cache manager is cleared here. The named caches are keyed by layout id, and
		// a space's choice changes which id is asked for, not what an id produces.
		CssCacheManager.getCssCacheManager().clearCaches();
	}

	/**
	 * A null or empty key means the global pseudo space. The type entry is consulted only when the
	 * space has no entry at all, so an existing unlocked entry returns false even when its type
	 * entry is locked. Returns false when nothing is stored.
	 */
	public boolean getSpaceLayoutLock(String spacekey) {
		initData();
		if (spacekey == null || spacekey.length() == 0)
		    spacekey = GLOBAL_SPACE;
		spacekey = spacekey.toUpperCase();

		SpaceDefault spaceDefault = (SpaceDefault) spaceDefaults.get(spacekey);

		if (spaceDefault == null) {
			String type = GLOBAL_SPACE_TYPE;
			Space space = null;
			if (!spacekey.equalsIgnoreCase(LayoutManager.GLOBAL_SPACE))
				space = spaceManager.getSpace(spacekey);
			if (space != null && space.isPersonal())
				type = PERSONAL_SPACE_TYPE;
			spaceDefault = (SpaceDefault) spaceDefaults.get(type);
		}

		if (spaceDefault != null)
			return spaceDefault.isLocked();

		return false;    
	}

	public void setSpaceLayoutLock(String spacekey, boolean locked) throws BuilderException {
		initData();
		// The global pseudo key and both type keys need site administrator rights. Any other key
		// is checked against space admin rights for that space.
		if (spacekey == null || GLOBAL_SPACE_TYPE.equalsIgnoreCase(spacekey) || PERSONAL_SPACE_TYPE.equalsIgnoreCase(spacekey)) {
			if (spacekey == null)
			    spacekey = GLOBAL_SPACE;
			if (!BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(getUser()))
				throw new BuilderException("Insufficient priveledges");
		} else {
			Space space = spaceManager.getSpace(spacekey);
			if (!spacePermissionsDelegate.canAdminister(getUser(), space))
				throw new BuilderException("Insufficient priveledges");
		}
		spacekey = spacekey.toUpperCase();
		
		SpaceDefault spaceDefault = (SpaceDefault) spaceDefaults.get(spacekey);

		// A new entry records DEFAULT as its layout id, so after locking, getSpaceLayoutId returns
		// DEFAULT for that key instead of falling through to the type defaults.
		if (spaceDefault == null)
			spaceDefault = new SpaceDefault(DEFAULT_LAYOUT_ID, locked);
		else
			spaceDefault.setLocked(locked);
		spaceDefaults.put(spacekey, spaceDefault);

		write(SPACE_DEFAULTS, spaceDefaults);
	}

	/**
	 * Emits only width and height, each marked !important, and returns an empty string when
	 * neither is set.
	 */
	private String buildPanelWidthCSS(PanelSettings settings) {
		StringBuffer output = new StringBuffer();

		if (settings.getWidth() != null)
			output.append("width:").append(settings.getWidth()).append(" !important;");
		if (settings.getHeight() != null)
			output.append("height:").append(settings.getHeight()).append(" !important;");

		return output.toString();
	}


	/**
	 * Emits one declaration for each non-null property in a fixed order. Returns an empty string
	 * when none is set.
	 */
	private String buildPanelCSS(PanelSettings settings) {
		StringBuffer output = new StringBuffer();

		if (settings.getBackgroundColor() != null)
			output.append("background-color:").append(settings.getBackgroundColor()).append(";");

		if (settings.getBackgroundAttachment() != null)
			output.append("background-attachment:").append(settings.getBackgroundAttachment()).append(";");

		if (settings.getBackgroundImage() != null) {
			String img = settings.getBackgroundImage();
			String url = null;

			// A value with a caret, optionally preceded by one colon-terminated prefix, is treated
			// as Confluence link syntax, such as "SPACE:Page^bg.png" or "Page^bg.png". It is
			// resolved with a blank page context.
			if (img.matches("([^:]*:){0,1}[^\\^]*\\^.*")) {
				Link confLink;
				String linkUrl;

				confLink = linkResolver.createLink(new PageContext(), img);

				// relative links are prefixed with the web app context path
				if (confLink.isRelativeUrl())
					linkUrl = bootstrapManager.getWebAppContextPath() + confLink.getUrl();
				else
					linkUrl = confLink.getUrl();
		
				url = "url("+linkUrl+")";
			} else if (img.matches("([\\/\\\\][^/\\\\]*)+") || img.matches("http(s{0,1}):\\/\\/.*"))
				url = "url("+img+")";
			else if (img.matches("url\\([^)]+\\)")) {
				url = img;
			}

			if (url != null)
				output.append("background-image:").append(url).append(";");
		}

		if (settings.getBackgroundPosition() != null)
			output.append("background-position:").append(settings.getBackgroundPosition()).append(";");

		if (settings.getBackgroundRepeat() != null)
			output.append("background-repeat:").append(settings.getBackgroundRepeat()).append(";");

		if (settings.getBorderStyle() != null)
			output.append("border-style:").append(settings.getBorderStyle()).append(";");

		if (settings.getBorderWidth() != null)
			output.append("border-width:").append(settings.getBorderWidth()).append(";");

		if (settings.getBorderColor() != null)
			output.append("border-color:").append(settings.getBorderColor()).append(";");

		if (settings.getPadding() != null)
			output.append("padding:").append(settings.getPadding()).append(";");

		if (settings.getMargin() != null)
			output.append("margin:").append(settings.getMargin()).append(";");

		if (settings.getOverflow() != null)
			output.append("overflow:").append(settings.getOverflow()).append(";");

		if (settings.getVerticalAlign() != null)
			output.append("vertical-align:").append(settings.getVerticalAlign()).append(";");

		if (settings.getTextAlign() != null)
			output.append("text-align:").append(settings.getTextAlign()).append(";");

		if (settings.getMaxWidth() != null)
			output.append("max-width:").append(settings.getMaxWidth()).append(";");

		if (settings.getMinWidth() != null)
			output.append("min-width:").append(settings.getMinWidth()).append(";");

		if (settings.getMaxHeight() != null)
			output.append("max-height:").append(settings.getMaxHeight()).append(";");

		if (settings.getMinHeight() != null)
			output.append("min-height:").append(settings.getMinHeight()).append(";");

		return output.toString();
	}

	/**
	 * Builds the font and text declarations separately from the box ones, because
	 * generatePanelStyles applies them to a wider selector list.
	 */
	private String buildTextCSS(PanelSettings settings) {
		StringBuffer output = new StringBuffer();

		if (settings.getFontFamily() != null)
			output.append("font-family:").append(settings.getFontFamily()).append(";");

		if (settings.getFontVariant() != null)
			output.append("font-variant:").append(settings.getFontVariant()).append(";");

		if (settings.getTextTransform() != null)
			output.append("text-transform:").append(settings.getTextTransform()).append(";");

		if (settings.getFontSize() != null)
			output.append("font-size:").append(settings.getFontSize()).append(";");

		if (settings.getFontWeight() != null)
			output.append("font-weight:").append(settings.getFontWeight()).append(";");

		if (settings.getLetterSpacing() != null)
			output.append("letter-spacing:").append(settings.getLetterSpacing()).append(";");

		if (settings.getWordSpacing() != null)
			output.append("word-spacing:").append(settings.getWordSpacing()).append(";");

		if (settings.getDirection() != null)
			output.append("direction:").append(settings.getDirection()).append(";");

		if (settings.getLineHeight() != null)
			output.append("line-height:").append(settings.getLineHeight()).append(";");

		if (settings.getWhiteSpace() != null)
			output.append("white-space:").append(settings.getWhiteSpace()).append(";");

		if (settings.getTextDecoration() != null)
			output.append("text-decoration:").append(settings.getTextDecoration()).append(";");

		if (settings.getFontStyle() != null)
			output.append("font-style:").append(settings.getFontStyle()).append(";");

		if (settings.getColor() != null)
			output.append("color:").append(settings.getColor()).append(";");

		return output.toString();
	}

	/**
	 * Content panels and sliders whose visible flag is explicitly FALSE produce no CSS; a null
	 * flag counts as visible. Width and height are left out for the page panel. They are also
	 * emitted only when at least one other box property is set, so a panel with only a width
	 * produces no box rule.
	 */
	private String generatePanelStyles(String panelname, PanelSettings settings) {
		StringBuffer output = new StringBuffer();

		if (!(settings instanceof ContentPanelSettings && Boolean.FALSE.equals(((ContentPanelSettings)settings).getVisible())) &&
		    !(settings instanceof SliderSettings && Boolean.FALSE.equals(((SliderSettings)settings).getVisible()))) {
			String panelcss = buildPanelCSS(settings);
			String panelWidthCss = "page".equalsIgnoreCase(panelname) ? "" : buildPanelWidthCSS(settings);

			if (panelcss != null && panelcss.length() > 0) {
				output.append(".atb-");
				output.append(panelname);
				output.append(" {");
				output.append(panelcss).append(panelWidthCss);
				output.append("}\n");
			}

			String textcss = buildTextCSS(settings);
			// The text rule names the panel and its common descendant elements, so each element
			// receives the declarations directly. For "menu" the selector starts ".atb-menu,
			// .atb-menu p, .atb-menu td".
			if (textcss != null && textcss.length() > 0)
				output.append(".atb-").append(panelname).append(", .atb-").append(panelname).append(" p, .atb-").append(panelname).append(" td, .atb-").append(panelname)
				  .append(" th, .atb-").append(panelname).append(" div, .atb-").append(panelname).append(" span, .atb-").append(panelname)
				  .append(" div.dynarch-horiz-menu, .atb-").append(panelname).append(" div.dynarch-horiz-menu table, .atb-").append(panelname)
				  .append(" input, .atb-").append(panelname).append(" select {")
				  .append(textcss).append("}\n");
		}

		return output.toString();
	}

	/**
	 * A cache hit counts only for a non-empty string, so an empty result is rebuilt on every call.
	 * An unknown id returns an empty string and caches nothing. Panels are emitted in a fixed
	 * order.
	 */
	public String getPanelCSS(String layoutId) {
		if (layoutId!=null)
			layoutId = layoutId.toUpperCase();
		Cache panelCSS = ((com.atlassian.user.impl.cache.CacheManager)cacheManager).getCache(PANEL_CSS_CACHE);
		String cachedValue = (String) panelCSS.get(layoutId);
		if (cachedValue != null && cachedValue.length() > 0)
			return cachedValue;

		Layout layout = getFlattenedLayout(layoutId);

		StringBuffer css = new StringBuffer();
		if (layout != null) {

			css.append(generatePanelStyles("body", layout.getBody())); 
			css.append(generatePanelStyles("page", layout.getPage())); 
			css.append(generatePanelStyles("header", layout.getHeader())); 
			css.append(generatePanelStyles("menu", layout.getMenu())); 
			css.append(generatePanelStyles("navigation", layout.getNavigation())); 
			css.append(generatePanelStyles("leftSidebar", layout.getLeftSidebar())); 
			css.append(generatePanelStyles("leftslider", layout.getLeftSlider())); 
			css.append(generatePanelStyles("rightSidebar", layout.getRightSidebar())); 
			css.append(generatePanelStyles("rightslider", layout.getRightSlider())); 
			css.append(generatePanelStyles("title", layout.getTitle())); 
			css.append(generatePanelStyles("content", layout.getContent())); 
			css.append(generatePanelStyles("footnote", layout.getFootnotes())); 
			css.append(generatePanelStyles("footer", layout.getFooter())); 

			// The slider arrow rules are added when either slider is visible, and each uses an
			// icon URL taken from the plugin's static resources.
			if (Boolean.TRUE.equals(layout.getLeftSlider().getVisible()) || Boolean.TRUE.equals(layout.getRightSlider().getVisible())) {
				css.append(".atb-leftslider.collapsed  img.atb-slider-img {background-image: url(").append(webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/arrow-black-1.gif")).append(");}\n");
				css.append(".atb-leftslider.expanded   img.atb-slider-img {background-image: url(").append(webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/arrow-black-0.gif")).append(");}\n");
				css.append(".atb-rightslider.collapsed img.atb-slider-img {background-image: url(").append(webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/arrow-black-0.gif")).append(");}\n");
				css.append(".atb-rightslider.expanded  img.atb-slider-img {background-image: url(").append(webResourceManager.getStaticPluginResource("com.zaldaria.confluence.themes.sitebuilder:sitebuilder", "icons/arrow-black-1.gif")).append(");}\n");
			}
			panelCSS.put(layoutId, css.toString());

		}

		return css.toString();
	}


	/**
	 * With mergeCSS TRUE on the flattened layout, the parent's result is placed first, so the text
	 * runs root-first down the chain. For example, if B has mergeCSS TRUE and its own script "b",
	 * its output is its parent's output followed by "b" and a newline. Only non-empty results are
	 * served from the cache.
	 */
	public String getJs(String layoutId) {
		if (layoutId!=null)
			layoutId = layoutId.toUpperCase();

		Cache js = ((com.atlassian.user.impl.cache.CacheManager)cacheManager).getCache(JS_CACHE);
		String cachedValue = (String) js.get(layoutId);
		if (cachedValue != null && cachedValue.length() > 0)
			return cachedValue;

		Layout layout = getFlattenedLayout(layoutId);
		
		StringBuffer output = new StringBuffer();
		
		if (layout != null) {
			if (Boolean.TRUE.equals(layout.getMergeCSS()))
				output.append(getJs(layout.getParentId()));
			if (layout.getJs() != null)
				output.append(layout.getJs()).append("\n");
			js.put(layoutId, output.toString());
		}
		
		return output.toString();
	}
	
	
	/**
	 * Built the same way as getJs: the parent's result comes first when mergeCSS is TRUE, then
	 * this layout's own custom CSS plus a newline.
	 */
	public String getCustomCSS(String layoutId) {
		if (layoutId!=null)
			layoutId = layoutId.toUpperCase();

		Cache customCSS = ((com.atlassian.user.impl.cache.CacheManager)cacheManager).getCache(CUSTOM_CSS_CACHE);
		String cachedValue = (String) customCSS.get(layoutId);
		if (cachedValue != null && cachedValue.length() > 0)
			return cachedValue;

		Layout layout = getFlattenedLayout(layoutId);
		
		StringBuffer output = new StringBuffer();
		
		if (layout != null) {
			if (Boolean.TRUE.equals(layout.getMergeCSS()))
				output.append(getCustomCSS(layout.getParentId()));
			if (layout.getCustomCSS() != null)
				output.append(layout.getCustomCSS()).append("\n");
			customCSS.put(layoutId, output.toString());
		}
		
		return output.toString();
	}

	/**
	 * Same pattern for the conditional IE stylesheet text, also controlled by mergeCSS.
	 */
	public String getIeCSS(String layoutId) {
		if (layoutId != null)
			layoutId = layoutId.toUpperCase();
		
		Cache ieCSS = ((com.atlassian.user.impl.cache.CacheManager)cacheManager).getCache(IE_CSS_CACHE);
		String cachedValue = (String) ieCSS.get(layoutId);
		if (cachedValue != null && cachedValue.length() > 0)
			return cachedValue;

		Layout layout = getFlattenedLayout(layoutId);
		
		StringBuffer output = new StringBuffer();
		
		if (layout != null) {
			if (Boolean.TRUE.equals(layout.getMergeCSS()))
				output.append(getIeCSS(layout.getParentId()));
			if (layout.getIeCSS() != null)
				output.append(layout.getIeCSS()).append("\n");
			ieCSS.put(layoutId, output.toString());
		}
		
		return output.toString();
	}

	/**
	 * Same pattern for the import CSS text, also controlled by mergeCSS.
	 */
	public String getImportCSS(String layoutId) {
		if (layoutId != null)
			layoutId = layoutId.toUpperCase();

		Cache importCSS = ((com.atlassian.user.impl.cache.CacheManager)cacheManager).getCache(IMPORT_CSS_CACHE);
		String cachedValue = (String) importCSS.get(layoutId);
		if (cachedValue != null && cachedValue.length() > 0)
			return cachedValue;

		Layout layout = getFlattenedLayout(layoutId);
		
		StringBuffer output = new StringBuffer();
		
		if (layout != null) {
			if (Boolean.TRUE.equals(layout.getMergeCSS()))
				output.append(getImportCSS(layout.getParentId()));
			if (layout.getImportCSS() != null)
				output.append(layout.getImportCSS()).append("\n");
			importCSS.put(layoutId, output.toString());
		}
		
		return output.toString();
	}

	/**
	 * The single instance, created and published only by getLayoutManager.
	 */
	private static LayoutManager layoutManager;

	/**
	 * Private, so getLayoutManager is the only way to obtain an instance. The class loader is set
	 * to this class's loader so XStream can resolve the model classes when reading stored XML.
	 */
	private LayoutManager() {
		xStream.setClassLoader(this.getClass().getClassLoader());
		// The converter is registered at a priority below XStream's normal zero, so converters
		// with normal priority are tried before it.
		xStream.registerConverter(new BestGuessReflectionConverter(xStream.getClassMapper(), new JVM().bestReflectionProvider()), -19);
	} 

	/**
	 * Synchronized lazy creation. The instance is autowired before it is assigned to the field, so
	 * this method never returns an unwired manager.
	 */
	public static synchronized LayoutManager getLayoutManager() {
		if (layoutManager == null) {
			LayoutManager manager = new LayoutManager();
			ContainerManager.autowireComponent(manager);
			layoutManager = manager;
		}
		return layoutManager;
	}


	/**
	 * Builds a new layout on every call. Values are set by OGNL path, where "body.backgroundColor"
	 * sets backgroundColor on the object returned by getBody. An OgnlException stops at the
	 * failing path and is logged, and the partly filled layout is still returned.
	 */
	public Layout getDefaultLayout() {
		
		Layout settings = new Layout(DEFAULT_LAYOUT_ID, null, "Default layout","Default layout");
		
		try {
			Date date = null;
			try {
				// The modified value is parsed from a fixed string. If parsing fails, null is what
				// gets set.
				date = new SimpleDateFormat("ddMMyyy").parse("04022008");
			} catch (ParseException e) {
				log.error("Unable to parse the DEFAULT layout release date.", e);
			}
			
			Ognl.setValue("modified", settings, date);
	
			Ognl.setValue("PieNG", 						settings, Boolean.TRUE);
			Ognl.setValue("pageAlignment", 				settings, "left");
			Ognl.setValue("useScriptaculous", 			settings, Boolean.TRUE);
	
			Ognl.setValue("removeDashboard", 			settings, Boolean.FALSE);
			Ognl.setValue("removeSpace", 				settings, Boolean.FALSE);
			Ognl.setValue("removeHome",					settings, Boolean.FALSE);
	
			Ognl.setValue("customCSS", 					settings, "/* empty */");
			Ognl.setValue("ieCSS", 						settings, "/* empty */");
			Ognl.setValue("ieCSSconditional", 			settings, "if gte IE 5.5000");
			Ognl.setValue("importCSS",			        settings, "/* empty */");
			
			Ognl.setValue("mergeCSS", 					settings, Boolean.TRUE);
			Ognl.setValue("usePanelCSS", 				settings, Boolean.TRUE);
			Ognl.setValue("useInbuiltCSS", 				settings, Boolean.TRUE);
			Ognl.setValue("useAtlassianCSS", 			settings, Boolean.TRUE);
	
			Ognl.setValue("useLabelsJS", 				settings, Boolean.TRUE);
			
			Ognl.setValue("showDebug", 					settings, Boolean.TRUE);
			Ognl.setValue("showVersion", 				settings, Boolean.TRUE);
			
			Ognl.setValue("pageTitle", 					settings, "{builder-pagetitle} - {builder-spacetitle} {builder-spacetitle:sitetitle=true|global=false|prefix=-&nbsp;}");
			Ognl.setValue("pragma", 					settings, "no-cache");
	
			Ognl.setValue("metaKeywords", 				settings, Boolean.TRUE);
			Ognl.setValue("metaDescription", 			settings, Boolean.TRUE);
			Ognl.setValue("metaAuthor", 				settings, Boolean.FALSE);
			Ognl.setValue("robotsDirectory", 			settings, Boolean.FALSE);
	
			Ognl.setValue("robotsIndex", 				settings, Boolean.TRUE);
			Ognl.setValue("robotsFollow", 				settings, Boolean.TRUE);
			Ognl.setValue("robotsArchive", 				settings, Boolean.TRUE);
			Ognl.setValue("robotsSnippet", 				settings, Boolean.TRUE);
	

			Ognl.setValue("body.backgroundColor", 		settings, "#446677"); // body
			Ognl.setValue("body.textAlign", 			settings, "left");
			Ognl.setValue("body.width", 				settings, "98%");
			Ognl.setValue("body.padding", 				settings, "0px");
			Ognl.setValue("body.margin", 				settings, "0px");
	
			Ognl.setValue("body.padding", 				settings, "0px");
			Ognl.setValue("body.fontFamily", 			settings, "sans-serif");
			Ognl.setValue("body.fontSize", 				settings, "12px");
			Ognl.setValue("body.lineHeight", 			settings, "1.6em");
	
			Ognl.setValue("page.backgroundColor", 		settings, "#FFFFFF"); // page	
			Ognl.setValue("page.width", 				settings, "100%");
	
			// The content values are wiki markup with macros, rendered later as each panel's body.
			Ognl.setValue("header.content", 			settings, "{menulink:home}{builder-logo}{menulink}"); // header	
			Ognl.setValue("header.visible", 			settings, Boolean.TRUE);
			Ognl.setValue("header.defer", 				settings, Boolean.FALSE);
	
			Ognl.setValue("navigation.content", 		settings, "{table:width=100%|cellpadding=0|cellspacing=0|border=0}\n{tr}\n{td:valign=middle}\n{builder-breadcrumbs}\n{td}\n{td:align=right|valign=middle}\n{search-box}\n{td}\n{tr}\n{table}"); // navigation	
			Ognl.setValue("navigation.visible", 		settings, Boolean.TRUE);
			Ognl.setValue("navigation.defer",			settings, Boolean.FALSE);
			Ognl.setValue("navigation.backgroundColor",	settings, "#EAEDE0");
			Ognl.setValue("navigation.borderStyle",		settings, "outset");
			Ognl.setValue("navigation.borderWidth",		settings, "1px");
			Ognl.setValue("navigation.borderColor",		settings, "#F3F4EC");
			Ognl.setValue("navigation.padding",			settings, "2px");
	
			Ognl.setValue("menu.content", 				settings, "{menubar}\n{menuitem}{menulink:home}Home{menulink}{menuitem}\n{viewmenu}\n{editmenu}\n{menubar}");	// menu	
			Ognl.setValue("menu.visible", 				settings, Boolean.TRUE);
			Ognl.setValue("menu.defer",					settings, Boolean.FALSE);
			Ognl.setValue("menu.backgroundColor",		settings, "#EAEDE0");
			Ognl.setValue("menu.borderStyle",			settings, "outset");
			Ognl.setValue("menu.borderWidth",			settings, "1px");
			Ognl.setValue("menu.borderColor",			settings, "#F3F4EC");
			Ognl.setValue("menu.color",					settings, "#000000");
	
			Ognl.setValue("leftSidebar.content", 		settings, "Left Sidebar"); // leftSidebar	
			Ognl.setValue("leftSidebar.visible", 		settings, Boolean.FALSE);
			Ognl.setValue("leftSidebar.defer", 			settings, Boolean.FALSE);
			Ognl.setValue("leftSidebar.collapse", 		settings, Boolean.FALSE);
			Ognl.setValue("leftSidebar.backgroundColor", settings, "#F3F4EC");
			Ognl.setValue("leftSidebar.borderStyle",	settings, "outset");
			Ognl.setValue("leftSidebar.borderWidth",	settings, "1px");
			Ognl.setValue("leftSidebar.borderColor",	settings, "#F3F4EC");
			Ognl.setValue("leftSidebar.padding",		settings, "5px");
			Ognl.setValue("leftSidebar.overflow",		settings, "auto");
			Ognl.setValue("leftSidebar.width",			settings, "150px");
	
			Ognl.setValue("leftSlider.visible", 		settings, Boolean.FALSE); // leftSlider	
			Ognl.setValue("leftSlider.backgroundColor",	settings, "#F3F4EC");
			Ognl.setValue("leftSlider.borderStyle",		settings, "outset");
			Ognl.setValue("leftSlider.borderWidth",		settings, "1px");
			Ognl.setValue("leftSlider.borderColor",		settings, "#F3F4EC");
			Ognl.setValue("leftSlider.width",			settings, "9px");
	
			Ognl.setValue("rightSidebar.content", 		settings, "Right Sidebar"); // rightSidebar	
			Ognl.setValue("rightSidebar.visible", 		settings, Boolean.FALSE);
			Ognl.setValue("rightSidebar.defer",			settings, Boolean.FALSE);
			Ognl.setValue("rightSidebar.collapse",		settings, Boolean.FALSE);
			Ognl.setValue("rightSidebar.backgroundColor",settings, "#F3F4EC");
			Ognl.setValue("rightSidebar.borderStyle",	settings, "outset");
			Ognl.setValue("rightSidebar.borderWidth",	settings, "1px");
			Ognl.setValue("rightSidebar.borderColor",	settings, "#F3F4EC");
			Ognl.setValue("rightSidebar.padding",		settings, "5px");
			Ognl.setValue("rightSidebar.overflow",		settings, "auto");
			Ognl.setValue("rightSidebar.width",			settings, "150px");
	
			Ognl.setValue("rightSlider.backgroundColor",settings, "#F3F4EC");
			Ognl.setValue("rightSlider.visible", 		settings, Boolean.FALSE);
			Ognl.setValue("rightSlider.borderStyle",	settings, "outset");
			Ognl.setValue("rightSlider.borderWidth",	settings, "1px");
			Ognl.setValue("rightSlider.borderColor",	settings, "#F3F4EC");
			Ognl.setValue("rightSlider.width",			settings, "9px");
	
			Ognl.setValue("title.content", 				settings, "h1. {builder-pagetitle}\n{builder-show:context=page,blogpost|mode=view}\n{table:cellspacing=0|cellpadding=0|border=0|width=100%|class=pageEditInfoOptions}\n{tr}\n{td}\nAdded by {page-info:created-user}, last edited by {page-info:modified-user} on {page-info:modified-date}\n{builder-labels}\n{td}\n{td:align=right|class=greyLinks}\n{builder-favicon}{builder-watchicon}\n{td}\n{tr}\n{table}\n{builder-show}"); // title	
			Ognl.setValue("title.visible", 				settings, Boolean.TRUE);
			Ognl.setValue("title.defer", 				settings, Boolean.FALSE);
			Ognl.setValue("title.overflow", 			settings, "visible");
			Ognl.setValue("title.padding", 				settings, "5px");
			Ognl.setValue("title.height", 				settings, "10px");
			Ognl.setValue("title.width", 				settings, "98%");
	
			Ognl.setValue("content.overflow", 			settings, "visible"); // content	
			Ognl.setValue("content.padding", 			settings, "5px");
			Ognl.setValue("content.verticalAlign", 		settings, "top");
			Ognl.setValue("content.width", 				settings, "98%");
	
			Ognl.setValue("footnotes.content", 			settings, "{builder-children}\n{builder-comments}"); // footnotes	
			Ognl.setValue("footnotes.visible", 			settings, Boolean.TRUE);
			Ognl.setValue("footnotes.defer", 			settings, Boolean.FALSE);
			Ognl.setValue("footnotes.overflow", 		settings, "visible");
			Ognl.setValue("footnotes.padding", 			settings, "5px");
			Ognl.setValue("footnotes.height", 			settings, "10px");
			Ognl.setValue("footnotes.width", 			settings, "98%");
	
			Ognl.setValue("footer.content", 			settings, "Example Site Designer"); // footer	
			Ognl.setValue("footer.visible", 			settings, Boolean.TRUE);
			Ognl.setValue("footer.defer", 				settings, Boolean.FALSE);
			Ognl.setValue("footer.backgroundColor",		settings, "#EAEDE0");
			Ognl.setValue("footer.borderStyle",			settings, "outset");
			Ognl.setValue("footer.borderWidth",			settings, "1px");
			Ognl.setValue("footer.borderColor",			settings, "#F3F4EC");
			Ognl.setValue("footer.padding",				settings, "2px");
			Ognl.setValue("footer.textAlign",			settings, "center");
	
			// The two menu values are markup for the view and edit menus. The menu macros in the
			// default menu content draw on them.
			Ognl.setValue("hmenu.viewMenu", 			settings, "{menu}View\n {submenu}{menuicon:document}This page\n  {compound-menuitem:normalView|icon=document_plain|caption=Normal view}\n  {compound-menuitem:printableView|icon=printer|caption=Printable view}\n  {menuseparator}\n  {compound-menuitem:exportPDF|icon=pdf|caption=Export to Adobe Acrobat (PDF)}\n  {compound-menuitem:exportWord|icon=word|caption=Export to Microsoft Word}\n  {compound-menuitem:exportMail|icon=mail|caption=Export mail to page}\n  {compound-menuitem:emailpage|icon=mail2|caption=Email this page}\n  {menuseparator}\n  {compound-menuitem:information|icon=about|caption=%Page% information}\n  {compound-menuitem:favourite|caption=%Add% %page% as favourite}\n  {compound-menuitem:watch|caption=%Watch% this %page%}\n {submenu}\n {submenu}{menuicon:documents}Other pages\n  {compound-menuitem:home|icon=house|caption=Home page}\n  {compound-menuitem:dashboard|icon=presentation|caption=Dashboard}\n  {menuseparator}\n  {compound-menuitem:news|icon=news|caption=News}\n  {compound-menuitem:recent|icon=document_new|caption=Recent updates}\n  {compound-menuitem:RSS|icon=magic-wand|caption=RSS feed builder}\n  {menuseparator}\n  {compound-menuitem:index|icon=index|caption=Index}\n  {compound-menuitem:map|icon=document_into|caption=Site map}\n  {compound-menuitem:labels|icon=bookmark|caption=Labels}\n  {menuseparator}\n  {compound-menuitem:spaceattachments|icon=paperclip|caption=Attachments index}\n  {compound-menuitem:activity|icon=line-chart|caption=%Space% activity}\n  {compound-menuitem:people|icon=users3|caption=People Directory}\n {submenu}\n {menuseparator}\n {submenu}{menuicon:user1}Account\n  {compound-menuitem:profile|icon=id_card|caption=Preferences: %user%}\n  {compound-menuitem:login|icon=user1_into|caption=Log in}\n  {menuseparator}\n  {compound-menuitem:signup|icon=user1_add|caption=Sign up}\n  {compound-menuitem:history|icon=clock|caption=History}\n  {compound-menuitem:logout|icon=door2|caption=Log out}\n {submenu}\n {menuseparator}\n {compound-menuitem:mail|icon=mail|caption=Mail}\n {menuseparator}\n {compound-menuitem:children|caption=Show children (%count%)}\n {compound-menuitem:comments|caption=Show comments (%count%)}\n{menu}");	// viewMenu	
			Ognl.setValue("hmenu.editMenu", 			settings, "{menu}Edit\n {submenu}{menuicon:add2}New\n  {compound-menuitem:newpage|icon=document_add|caption=Page...}\n  {menuseparator}\n  {compound-menuitem:newnews|icon=news_add|caption=News...}\n  {menuseparator}\n  {compound-menuitem:newspace|icon=earth_add|caption=Space...}\n  {menuseparator}\n  {compound-menuitem:newcomment|icon=note_add|caption=Comment...}\n {submenu}\n {menuseparator}\n {compound-menuitem:edit|icon=document_edit|caption=Edit this %page%...}\n {menuseparator}\n {compound-menuitem:copy|icon=documents_new|caption=Copy this Page...}\n {compound-menuitem:remove|icon=document_delete|caption=Remove this %page%...}\n {menuseparator}\n {compound-menuitem:pageattachments|icon=document_attachment|caption=Attachments (%count%)}\n {menuseparator}\n {submenu}{menuicon:registry}Administration\n  {compound-menuitem:spacetemplates|icon=folder_document|caption=Templates}\n  {compound-menuitem:globaltemplates|icon=folder_document|caption=Global templates}\n  {menuseparator}\n  {compound-menuitem:confguretheme|icon=colors|caption=Choose Layout}\n  {compound-menuitem:colourscheme|icon=colors|caption=Colour Scheme}\n  {compound-menuitem:advanced|icon=server_document|caption=Advanced}\n  {menuseparator}\n  {compound-menuitem:spaceadmin|icon=earth|caption=Space administration}\n  {compound-menuitem:siteadmin|icon=server|caption=Site administration}\n {submenu}\n{menu}");	// editMenu	
	
			Ognl.setValue("hmenu.menuSkin", 			settings, "skin-longhorn.css");
			Ognl.setValue("hmenu.showIcons",			settings, Boolean.TRUE);
			Ognl.setValue("hmenu.electric",				settings, Boolean.TRUE);
			Ognl.setValue("hmenu.tooltips",				settings, Boolean.TRUE);
			Ognl.setValue("hmenu.shadow",				settings, Boolean.TRUE);
			Ognl.setValue("hmenu.smoothShadows",		settings, Boolean.TRUE);
			Ognl.setValue("hmenu.blink",				settings, Boolean.FALSE);
			Ognl.setValue("hmenu.lazy",					settings, Boolean.FALSE);
			Ognl.setValue("hmenu.scroll",				settings, Boolean.TRUE);
		} catch(OgnlException e) {
			log.error(e,e);
		}

		return settings;
	}
	
	/**
	 * Method to clear all data in the Hierarchy, Space Defaults and DEFAULT Layout bandana LOBs.  
	 * Logged in Administrators only.
	 */
	public void resetLayoutData() {
		User user =  AuthenticatedUserThreadLocal.getUser();
		// Anonymous and non-administrator calls do nothing and raise no error.
		if (user != null && BuilderPermissionManager.getBuilderPermissionManager().isConfluenceAdministrator(user)) {
			// These three values are written directly, without the transaction and XStream path
			// that write uses.
			getBandanaManager().setValue(new ConfluenceBandanaContext(), HIERARCHY, null);
			getBandanaManager().setValue(new ConfluenceBandanaContext(), SPACE_DEFAULTS, null);
			getBandanaManager().setValue(new ConfluenceBandanaContext(), NAMED_THEMES+DEFAULT_LAYOUT_ID, null);

			// Nulling the maps makes initData rebuild them. Layouts stored under other ids stay in
			// the store and can still be read through getLayout, even though the reset hierarchy
			// no longer lists them.
			layouts = null;
			hierarchy = null;
			spaceDefaults = null;

			clearCaches();
			
			// Reinitialising writes DEFAULT back and reseeds the hierarchy, so the store is left
			// with usable data rather than empty keys.
			initData();
		}
	}

	/**
	 * Callback run by the TransactionTemplate in write. It stores the XML of one value under one
	 * key.
	 */
	private class BuilderTransaction implements TransactionCallback {
		private String key;
		private Object obj;
		private BandanaManager bandanaManager;
		private XStream xStream;
		public BuilderTransaction(String key, Object obj, BandanaManager bandanaManager, XStream xStream) {
			this.key = key;
			this.obj = obj;
			this.bandanaManager = bandanaManager;
			this.xStream = xStream;
		}
		/**
		 * Returns null because the caller uses no result.
		 */
		public Object doInTransaction(TransactionStatus transactionStatus) {
			doInTransactionWithoutResult(transactionStatus);
			return null;
		}
		protected void doInTransactionWithoutResult(TransactionStatus transactionStatus) {
			// Stores the full XML string each time, replacing the previous value under the key.
			bandanaManager.setValue(new ConfluenceBandanaContext(), key, xStream.toXML(obj));
		}
	}
}
