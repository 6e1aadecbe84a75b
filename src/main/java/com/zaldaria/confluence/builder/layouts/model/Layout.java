/*
 * Holds one layout's settings as a mutable, serializable bean in which a null field means the
 * setting is unset. Page areas are held in nested settings objects, while page-wide options are
 * nullable Booleans and Strings. overlay merges another layout's set values onto this one, and
 * underlay clears values that match another layout. Both delegate each area to the nested object's
 * own overlay or underlay, creating any missing nested object first. duplicate builds a copy from
 * the four-argument constructor, an overlay of itself and explicit copies of the fields that
 * overlay skips.
 */
package com.zaldaria.confluence.builder.layouts.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Fields fall into two groups for merging: the identity fields, the modified timestamp and the raw
 * customCSS, ieCSS, importCSS and js text, which overlay and underlay never touch, and every other
 * field, which both methods handle.
 */
public class Layout implements Serializable {

	/**
	 * layoutId, parentId, name and description change only through the four-argument constructor
	 * or their setters. overlay and underlay leave them alone, so merging never changes which
	 * layout this object represents.
	 */
	private String layoutId;
	private String parentId;

	private String name;
	private String description;
	/**
	 * Held by reference: setModified stores the caller's Date as given, while duplicate gives the
	 * copy its own Date instance.
	 */
	private Date modified;

	private Permissions permissions;

	/**
	 * Each nested area is merged by calling that object's own overlay or underlay method, so the
	 * field-level rules for an area live in its settings class, not here.
	 */
	private PanelSettings body;
	private PanelSettings page;
	private PanelSettings content;

	private ContentPanelSettings header;
	private ContentPanelSettings menu;
	private ContentPanelSettings navigation;
	private ContentPanelSettings title;
	private ContentPanelSettings footnotes;
	private ContentPanelSettings footer;

	private SidebarSettings leftSidebar;
	private SidebarSettings rightSidebar;

	private SliderSettings leftSlider;
	private SliderSettings rightSlider;

	private String pageAlignment;

	private MenuSettings hmenu;

	private String js;

	/**
	 * Unlike its neighbours this name starts with a capital letter. Its setter assigns it without
	 * "this." because the parameter is spelled pieNG, and the two differ only in case.
	 */
	private Boolean PieNG;
	private Boolean useScriptaculous;
	private Boolean useJquery;
	private Boolean useLazyLoad;
	private Boolean useLabelsJS;
	private Boolean useFirebugLite;

	private Boolean removeDashboard;
	private Boolean removeSpace;
	private Boolean removeHome;

	/**
	 * customCSS, ieCSS and importCSS, like js, take no part in overlay or underlay. Among the CSS
	 * text settings only ieCSSconditional is merged.
	 */
	private String customCSS;
	private String ieCSS;
	private String ieCSSconditional;
	private String importCSS;
	
	private Boolean mergeCSS;
	private Boolean usePanelCSS;
	private Boolean useInbuiltCSS;
	private Boolean useAtlassianCSS;

	private String pageTitle;
	private String htmltag;

	private String pragma;
	private String expires;
	private String favicon;

	private Boolean showDebug;
	private Boolean showVersion;

	private String printableLayout;
	
	private Boolean metaKeywords;
	private Boolean metaDescription;
	private Boolean metaAuthor;

	private Boolean robotsDirectory;
	private Boolean robotsIndex;
	private Boolean robotsFollow;
	private Boolean robotsArchive;
	private Boolean robotsSnippet;
	
	private Boolean minorEdit;

	/**
	 * Leaves every field null, including the nested settings objects. overlay and underlay create
	 * those on demand, but getters such as getBody return null until one of them runs.
	 */
	public Layout() {

	}

	/**
	 * Creates an empty Permissions and an empty nested object for every area, so area getters
	 * return non-null at once. Every scalar option and modified stay null, meaning unset.
	 */
	public Layout(String layoutId, String parentId, String name, String description) {
		this.layoutId = layoutId;
		this.parentId = parentId;
		this.name = name;
		this.description = description;
		this.permissions = new Permissions();
		this.body = new PanelSettings();
		this.page = new PanelSettings();
		this.content = new PanelSettings();
		this.header = new ContentPanelSettings();
		this.menu = new ContentPanelSettings();
		this.navigation = new ContentPanelSettings();
		this.title = new ContentPanelSettings();
		this.footnotes = new ContentPanelSettings();
		this.footer = new ContentPanelSettings();
		this.leftSidebar = new SidebarSettings();
		this.rightSidebar = new SidebarSettings();
		this.leftSlider = new SliderSettings();
		this.rightSlider = new SliderSettings();
		this.hmenu = new MenuSettings();
	}

	/**
	 * Overlays so that only non-null settings from given layout are overlaid on current layout settings
	 * 
	 * @param settings - the layout settings to overlay
	 */
	public void overlay(Layout settings) {
		// Each area takes the same two steps: create the local nested object if it is missing,
		// then merge the other layout's object into it only when that one exists. Every nested
		// field here is therefore non-null after overlay, even when the argument carried none. A
		// null argument fails with a NullPointerException at the first getter call, after
		// permissions may already have been created.
		if (permissions == null) {
			permissions = new Permissions();
		}
		if (settings.getPermissions() != null) {
			permissions.overlay(settings.getPermissions());
		}
		if (body == null) {
			body = new PanelSettings();
		}
		if (settings.getBody() != null) {
			body.overlay(settings.getBody());
		}
		if (page == null) {
			page = new PanelSettings();
		}
		if (settings.getPage() != null) {
			page.overlay(settings.getPage());
		}
		if (content == null) {
			content = new PanelSettings();
		}
		if (settings.getContent() != null) {
			content.overlay(settings.getContent());
		}
		if (header == null) {
			header = new ContentPanelSettings();
		}
		if (settings.getHeader() != null) {
			header.overlay(settings.getHeader());
		}
		if (menu == null) {
			menu = new ContentPanelSettings();
		}
		if (settings.getMenu() != null) {
			menu.overlay(settings.getMenu());
		}
		if (navigation == null) {
			navigation = new ContentPanelSettings();
		}
		if (settings.getNavigation() != null) {
			navigation.overlay(settings.getNavigation());
		}
		if (title == null) {
			title = new ContentPanelSettings();
		}
		if (settings.getTitle() != null) {
			title.overlay(settings.getTitle());
		}
		if (footnotes == null) {
			footnotes = new ContentPanelSettings();
		}
		if (settings.getFootnotes() != null) {
			footnotes.overlay(settings.getFootnotes());
		}
		if (footer == null) {
			footer = new ContentPanelSettings();
		}
		if (settings.getFooter() != null) {
			footer.overlay(settings.getFooter());
		}
		if (leftSidebar == null) {
			leftSidebar = new SidebarSettings();
		}
		if (settings.getLeftSidebar() != null) {
			leftSidebar.overlay(settings.getLeftSidebar());
		}
		if (rightSidebar == null) {
			rightSidebar = new SidebarSettings();
		}
		if (settings.getRightSidebar() != null) {
			rightSidebar.overlay(settings.getRightSidebar());
		}
		if (leftSlider == null) {
			leftSlider = new SliderSettings();
		}
		if (settings.getLeftSlider() != null) {
			leftSlider.overlay(settings.getLeftSlider());
		}
		if (rightSlider == null) {
			rightSlider = new SliderSettings();
		}
		if (settings.getRightSlider() != null) {
			rightSlider.overlay(settings.getRightSlider());
		}
		if (hmenu == null) {
			hmenu = new MenuSettings();
		}
		if (settings.getHmenu() != null) {
			hmenu.overlay(settings.getHmenu());
		}
		// A scalar option is copied only when the other layout has it set, so a null there never
		// clears a value here. For example, if this pageAlignment is "center" and the other's is
		// null, "center" stays; if the other's is "left", this one becomes "left".
		if (settings.getPageAlignment() != null) {
			pageAlignment = settings.getPageAlignment();
		}
		if (settings.getPieNG() != null) {
			PieNG = settings.getPieNG();
		}
		if (settings.getUseScriptaculous() != null) {
			useScriptaculous = settings.getUseScriptaculous();
		}
		if (settings.getUseJquery() != null) {
			useJquery = settings.getUseJquery();
		}
		if (settings.getUseLazyLoad() != null) {
			useLazyLoad = settings.getUseLazyLoad();
		}
		if (settings.getUseLabelsJS() != null) {
			useLabelsJS = settings.getUseLabelsJS();
		}
		if (settings.getUseFirebugLite() != null) {
			useFirebugLite = settings.getUseFirebugLite();
		}
		if (settings.getRemoveDashboard() != null) {
			removeDashboard = settings.getRemoveDashboard();
		}
		if (settings.getRemoveSpace() != null) {
			removeSpace = settings.getRemoveSpace();
		}
		if (settings.getRemoveHome() != null) {
			removeHome = settings.getRemoveHome();
		}
		if (settings.getPageTitle() != null) {
			pageTitle = settings.getPageTitle();
		}
		if (settings.getHtmltag() != null) {
			htmltag = settings.getHtmltag();
		}
		if (settings.getPrintableLayout() != null) {
			printableLayout = settings.getPrintableLayout();
		}
		// ieCSSconditional is merged here, but ieCSS, customCSS and importCSS are not. Overlaying
		// a layout leaves those three text fields as they were.
		if (settings.getIeCSSconditional() != null) {
			ieCSSconditional = settings.getIeCSSconditional();
		}
		if (settings.getMergeCSS() != null) {
			mergeCSS = settings.getMergeCSS();
		}
		if (settings.getUsePanelCSS() != null) {
			usePanelCSS = settings.getUsePanelCSS();
		}
		if (settings.getUseInbuiltCSS() != null) {
			useInbuiltCSS = settings.getUseInbuiltCSS();
		}
		if (settings.getUseAtlassianCSS() != null) {
			useAtlassianCSS = settings.getUseAtlassianCSS();
		}
		if (settings.getPragma() != null) {
			pragma = settings.getPragma();
		}
		if (settings.getExpires() != null) {
			expires = settings.getExpires();
		}
		if (settings.getShowDebug() != null) {
			showDebug = settings.getShowDebug();
		}
		if (settings.getShowVersion() != null) {
			showVersion = settings.getShowVersion();
		}
		if (settings.getFavicon() != null) {
			favicon = settings.getFavicon();
		}
		if (settings.getMetaKeywords() != null) {
			metaKeywords = settings.getMetaKeywords();
		}
		if (settings.getMetaDescription() != null) {
			metaDescription = settings.getMetaDescription();
		}
		if (settings.getMetaAuthor() != null) {
			metaAuthor = settings.getMetaAuthor();
		}
		if (settings.getRobotsDirectory() != null) {
			robotsDirectory = settings.getRobotsDirectory();
		}
		if (settings.getRobotsIndex() != null) {
			robotsIndex = settings.getRobotsIndex();
		}
		if (settings.getRobotsFollow() != null) {
			robotsFollow = settings.getRobotsFollow();
		}
		if (settings.getRobotsArchive() != null) {
			robotsArchive = settings.getRobotsArchive();
		}
		if (settings.getRobotsSnippet() != null) {
			robotsSnippet = settings.getRobotsSnippet();
		}
		// Last of the merged flags. A new nullable option added to the class must also be added
		// here, in underlay and, if overlay skips it, to duplicate's explicit copies.
		if (settings.getMinorEdit() != null) {
			minorEdit = settings.getMinorEdit();
		}
	}

	/**
	 * Underlays so that only settings of the current layout that differ from the given layout are retained, by
	 * clearing current settings equal to those of the given layout
	 * 
	 * @param settings - the layout settings to underlay
	 */
	public void underlay(Layout settings) {

		// Nested objects are handled as in overlay: a missing local one is created first, then the
		// other layout's object, if present, is passed to its underlay method. Even when the
		// underlay clears every setting, every nested field is left non-null.
		if (permissions == null) {
			permissions = new Permissions();
		}
		if (settings.getPermissions() != null) {
			permissions.underlay(settings.getPermissions());
		}

		if (body == null) {
			body = new PanelSettings();
		}
		if (settings.getBody() != null) {
			body.underlay(settings.getBody());
		}

		if (page == null) {
			page = new PanelSettings();
		}
		if (settings.getPage() != null) {
			page.underlay(settings.getPage());
		}

		if (content == null) {
			content = new PanelSettings();
		}
		if (settings.getContent() != null) {
			content.underlay(settings.getContent());
		}

		if (header == null) {
			header = new ContentPanelSettings();
		}
		if (settings.getHeader() != null) {
			header.underlay(settings.getHeader());
		}

		if (menu == null) {
			menu = new ContentPanelSettings();
		}
		if (settings.getMenu() != null) {
			menu.underlay(settings.getMenu());
		}

		if (navigation == null) {
			navigation = new ContentPanelSettings();
		}
		if (settings.getNavigation() != null) {
			navigation.underlay(settings.getNavigation());
		}

		if (title == null) {
			title = new ContentPanelSettings();
		}
		if (settings.getTitle() != null) {
			title.underlay(settings.getTitle());
		}

		if (footnotes == null) {
			footnotes = new ContentPanelSettings();
		}
		if (settings.getFootnotes() != null) {
			footnotes.underlay(settings.getFootnotes());
		}

		if (footer == null) {
			footer = new ContentPanelSettings();
		}
		if (settings.getFooter() != null) {
			footer.underlay(settings.getFooter());
		}

		if (leftSidebar == null) {
			leftSidebar = new SidebarSettings();
		}
		if (settings.getLeftSidebar() != null) {
			leftSidebar.underlay(settings.getLeftSidebar());
		}

		if (rightSidebar == null) {
			rightSidebar = new SidebarSettings();
		}
		if (settings.getRightSidebar() != null) {
			rightSidebar.underlay(settings.getRightSidebar());
		}

		if (leftSlider == null) {
			leftSlider = new SliderSettings();
		}
		if (settings.getLeftSlider() != null) {
			leftSlider.underlay(settings.getLeftSlider());
		}

		if (rightSlider == null) {
			rightSlider = new SliderSettings();
		}
		if (settings.getRightSlider() != null) {
			rightSlider.underlay(settings.getRightSlider());
		}

		if (hmenu == null) {
			hmenu = new MenuSettings();
		}
		if (settings.getHmenu() != null) {
			hmenu.underlay(settings.getHmenu());
		}

		// A scalar is cleared only when it is set here and equal to the other layout's value.
		// Unset values stay null, and a set value whose counterpart is null is kept because
		// equals(null) is false. With useJquery TRUE here and TRUE there it becomes null; with
		// TRUE here and FALSE or null there it stays TRUE.
		if (pageAlignment != null && pageAlignment.equals(settings.getPageAlignment())) {
			pageAlignment = null;
		}
		if (PieNG != null && PieNG.equals(settings.getPieNG())) {
			PieNG = null;
		}
		if (useScriptaculous != null && useScriptaculous.equals(settings.getUseScriptaculous())) {
			useScriptaculous = null;
		}
		if (useJquery != null && useJquery.equals(settings.getUseJquery())) {
			useJquery = null;
		}
		if (useLazyLoad != null && useLazyLoad.equals(settings.getUseLazyLoad())) {
			useLazyLoad = null;
		}
		if (useLabelsJS != null && useLabelsJS.equals(settings.getUseLabelsJS())) {
			useLabelsJS = null;
		}
		if (useFirebugLite != null && useFirebugLite.equals(settings.getUseFirebugLite())) {
			useFirebugLite = null;
		}
		if (removeDashboard != null && removeDashboard.equals(settings.getRemoveDashboard())) {
			removeDashboard = null;
		}
		if (removeSpace != null && removeSpace.equals(settings.getRemoveSpace())) {
			removeSpace = null;
		}
		if (removeHome != null && removeHome.equals(settings.getRemoveHome())) {
			removeHome = null;
		}
		// String options are compared with equals, which is case-sensitive. A pageTitle of "Home"
		// here against "home" there counts as a difference and is kept.
		if (pageTitle != null && pageTitle.equals(settings.getPageTitle())) {
			pageTitle = null;
		}
		if (htmltag != null && htmltag.equals(settings.getHtmltag())) {
			htmltag = null;
		}
		if (printableLayout != null && printableLayout.equals(settings.getPrintableLayout())) {
			printableLayout = null;
		}
		if (ieCSSconditional != null && ieCSSconditional.equals(settings.getIeCSSconditional())) {
			ieCSSconditional = null;
		}
		if (mergeCSS != null && mergeCSS.equals(settings.getMergeCSS())) {
			mergeCSS = null;
		}
		if (usePanelCSS != null && usePanelCSS.equals(settings.getUsePanelCSS())) {
			usePanelCSS = null;
		}
		if (useInbuiltCSS != null && useInbuiltCSS.equals(settings.getUseInbuiltCSS())) {
			useInbuiltCSS = null;
		}
		if (useAtlassianCSS != null && useAtlassianCSS.equals(settings.getUseAtlassianCSS())) {
			useAtlassianCSS = null;
		}
		if (pragma != null && pragma.equals(settings.getPragma())) {
			pragma = null;
		}
		if (expires != null && expires.equals(settings.getExpires())) {
			expires = null;
		}
		if (showDebug != null && showDebug.equals(settings.getShowDebug())) {
			showDebug = null;
		}
		if (showVersion != null && showVersion.equals(settings.getShowVersion())) {
			showVersion = null;
		}

		// Only differing values survive, so overlaying the result onto a copy of the given layout
		// yields this layout's scalar values again, as long as they were set. Values that were
		// null here come back as the given layout's values instead.
		if (favicon != null && favicon.equals(settings.getFavicon())) {
			favicon = null;
		}
		if (metaKeywords != null && metaKeywords.equals(settings.getMetaKeywords())) {
			metaKeywords = null;
		}
		if (metaDescription != null && metaDescription.equals(settings.getMetaDescription())) {
			metaDescription = null;
		}
		if (metaAuthor != null && metaAuthor.equals(settings.getMetaAuthor())) {
			metaAuthor = null;
		}
		if (robotsDirectory != null && robotsDirectory.equals(settings.getRobotsDirectory())) {
			robotsDirectory = null;
		}
		if (robotsIndex != null && robotsIndex.equals(settings.getRobotsIndex())) {
			robotsIndex = null;
		}
		if (robotsFollow != null && robotsFollow.equals(settings.getRobotsFollow())) {
			robotsFollow = null;
		}
		if (robotsArchive != null && robotsArchive.equals(settings.getRobotsArchive())) {
			robotsArchive = null;
		}
		if (robotsSnippet != null && robotsSnippet.equals(settings.getRobotsSnippet())) {
			robotsSnippet = null;
		}
		if (minorEdit != null && minorEdit.equals(settings.getMinorEdit())) {
			minorEdit = null;
		}
	}

	/**
	 * Returns a copy that shares no nested settings object with this layout. The constructor
	 * creates fresh ones, and overlay only calls methods on them, so this layout's instances are
	 * never assigned to the clone's fields.
	 */
	public Layout duplicate() {
		Layout clone = new Layout(layoutId, parentId, name, description);

		// Copying the time into a new Date keeps later changes to either date from reaching the
		// other. A missing timestamp becomes the current time, so a duplicate always has modified
		// set.
		if (modified != null) {
			clone.setModified(new Date(modified.getTime()));
		} else {
			clone.setModified(new Date());
		}

		// Overlaying this layout onto the fresh clone copies every set scalar option and merges
		// each nested object into the clone's empty one. Options unset here stay null on the
		// clone.
		clone.overlay(this);

		// overlay skips these four text fields, so they must be copied here or the clone would
		// lose them. Strings are immutable, so the clone and this layout can hold the same
		// instances.
		clone.setCustomCSS(customCSS);
		clone.setIeCSS(ieCSS);
		clone.setImportCSS(importCSS);
		clone.setJs(js);

		return clone;
	}

	public Date getModified() {
		return modified;
	}

	/**
	 * Stores the given Date itself, so later changes the caller makes to that Date show up in this
	 * layout.
	 */
	public void setModified(Date modified) {
		this.modified = modified;
	}

	public String getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Nested getters return the live object, so changes made through it alter this layout
	 * directly. They can return null after the no-argument constructor or a setter call with null,
	 * until the next overlay or underlay.
	 */
	public PanelSettings getPage() {
		return page;
	}

	/**
	 * null is accepted. The next overlay or underlay replaces it with an empty PanelSettings
	 * before merging.
	 */
	public void setPage(PanelSettings page) {
		this.page = page;
	}

	public PanelSettings getBody() {
		return body;
	}

	public void setBody(PanelSettings body) {
		this.body = body;
	}

	public ContentPanelSettings getHeader() {
		return header;
	}

	public void setHeader(ContentPanelSettings header) {
		this.header = header;
	}

	public ContentPanelSettings getMenu() {
		return menu;
	}

	public void setMenu(ContentPanelSettings menu) {
		this.menu = menu;
	}

	public ContentPanelSettings getNavigation() {
		return navigation;
	}

	public void setNavigation(ContentPanelSettings navigation) {
		this.navigation = navigation;
	}

	public ContentPanelSettings getTitle() {
		return title;
	}

	public void setTitle(ContentPanelSettings title) {
		this.title = title;
	}

	public ContentPanelSettings getFootnotes() {
		return footnotes;
	}

	public void setFootnotes(ContentPanelSettings footnotes) {
		this.footnotes = footnotes;
	}

	public ContentPanelSettings getFooter() {
		return footer;
	}

	public void setFooter(ContentPanelSettings footer) {
		this.footer = footer;
	}

	public SidebarSettings getLeftSidebar() {
		return leftSidebar;
	}

	public void setLeftSidebar(SidebarSettings leftSidebar) {
		this.leftSidebar = leftSidebar;
	}

	public SidebarSettings getRightSidebar() {
		return rightSidebar;
	}

	public void setRightSidebar(SidebarSettings rightSidebar) {
		this.rightSidebar = rightSidebar;
	}

	public String getPageAlignment() {
		return pageAlignment;
	}

	public void setPageAlignment(String pageAlignment) {
		this.pageAlignment = pageAlignment;
	}

	public MenuSettings getHmenu() {
		return hmenu;
	}

	public void setHmenu(MenuSettings hmenu) {
		this.hmenu = hmenu;
	}

	public Boolean getPieNG() {
		return PieNG;
	}

	/**
	 * Assigns the capitalised field. With no "this." the assignment still resolves, because pieNG
	 * and PieNG are distinct identifiers.
	 */
	public void setPieNG(Boolean pieNG) {
		PieNG = pieNG;
	}

	public Boolean getUseScriptaculous() {
		return useScriptaculous;
	}

	public void setUseScriptaculous(Boolean useScriptaculous) {
		this.useScriptaculous = useScriptaculous;
	}

	public Boolean getRemoveDashboard() {
		return removeDashboard;
	}

	public void setRemoveDashboard(Boolean removeDashboard) {
		this.removeDashboard = removeDashboard;
	}

	public Boolean getRemoveSpace() {
		return removeSpace;
	}

	public void setRemoveSpace(Boolean removeSpace) {
		this.removeSpace = removeSpace;
	}

	public Boolean getRemoveHome() {
		return removeHome;
	}

	public void setRemoveHome(Boolean removeHome) {
		this.removeHome = removeHome;
	}

	public String getCustomCSS() {
		return customCSS;
	}

	/**
	 * customCSS is outside overlay and underlay, so only this setter and duplicate's explicit copy
	 * ever change it.
	 */
	public void setCustomCSS(String customCSS) {
		this.customCSS = customCSS;
	}

	public String getIeCSS() {
		return ieCSS;
	}

	public void setIeCSS(String ieCSS) {
		this.ieCSS = ieCSS;
	}

	public PanelSettings getContent() {
		return content;
	}

	public void setContent(PanelSettings content) {
		this.content = content;
	}

	public SliderSettings getLeftSlider() {
		return leftSlider;
	}

	public void setLeftSlider(SliderSettings leftSlider) {
		this.leftSlider = leftSlider;
	}

	public SliderSettings getRightSlider() {
		return rightSlider;
	}

	public void setRightSlider(SliderSettings rightSlider) {
		this.rightSlider = rightSlider;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrintableLayout() {
		return printableLayout;
	}

	public void setPrintableLayout(String printableLayout) {
		this.printableLayout = printableLayout;
	}

	public Boolean getMergeCSS() {
		return mergeCSS;
	}

	public void setMergeCSS(Boolean mergeCSS) {
		this.mergeCSS = mergeCSS;
	}

	public Boolean getUsePanelCSS() {
		return usePanelCSS;
	}

	public void setUsePanelCSS(Boolean usePanelCSS) {
		this.usePanelCSS = usePanelCSS;
	}

	public Boolean getUseInbuiltCSS() {
		return useInbuiltCSS;
	}

	public void setUseInbuiltCSS(Boolean useInbuiltCSS) {
		this.useInbuiltCSS = useInbuiltCSS;
	}

	public Boolean getShowDebug() {
		return showDebug;
	}

	public void setShowDebug(Boolean showDebug) {
		this.showDebug = showDebug;
	}

	public Boolean getShowVersion() {
		return showVersion;
	}

	public void setShowVersion(Boolean showVersion) {
		this.showVersion = showVersion;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getHtmltag() {
		return htmltag;
	}

	public void setHtmltag(String htmltag) {
		this.htmltag = htmltag;
	}

	/**
	 * Returns the live Permissions object, which overlay and underlay create when it is missing
	 * before merging into it.
	 */
	public Permissions getPermissions() {
		return permissions;
	}

	public void setPermissions(Permissions permissions) {
		this.permissions = permissions;
	}

	public String getImportCSS() {
		return importCSS;
	}

	public void setImportCSS(String importCSS) {
		this.importCSS = importCSS;
	}

	public String getPragma() {
		return pragma;
	}

	public void setPragma(String pragma) {
		this.pragma = pragma;
	}

	public String getExpires() {
		return expires;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public String getFavicon() {
		return favicon;
	}

	public void setFavicon(String favicon) {
		this.favicon = favicon;
	}

	public Boolean getMetaKeywords() {
		return metaKeywords;
	}

	public void setMetaKeywords(Boolean metaKeywords) {
		this.metaKeywords = metaKeywords;
	}

	public Boolean getMetaDescription() {
		return metaDescription;
	}

	public void setMetaDescription(Boolean metaDescription) {
		this.metaDescription = metaDescription;
	}

	public Boolean getMetaAuthor() {
		return metaAuthor;
	}

	public void setMetaAuthor(Boolean metaAuthor) {
		this.metaAuthor = metaAuthor;
	}

	public Boolean getRobotsDirectory() {
		return robotsDirectory;
	}

	public void setRobotsDirectory(Boolean robotsDirectory) {
		this.robotsDirectory = robotsDirectory;
	}

	public Boolean getRobotsIndex() {
		return robotsIndex;
	}

	public void setRobotsIndex(Boolean robotsIndex) {
		this.robotsIndex = robotsIndex;
	}

	public Boolean getRobotsFollow() {
		return robotsFollow;
	}

	public void setRobotsFollow(Boolean robotsFollow) {
		this.robotsFollow = robotsFollow;
	}

	public Boolean getRobotsArchive() {
		return robotsArchive;
	}

	public void setRobotsArchive(Boolean robotsArchive) {
		this.robotsArchive = robotsArchive;
	}

	public Boolean getRobotsSnippet() {
		return robotsSnippet;
	}

	public void setRobotsSnippet(Boolean robotsSnippet) {
		this.robotsSnippet = robotsSnippet;
	}

	public Boolean getMinorEdit() {
		return minorEdit;
	}

	/**
	 * minorEdit follows the usual null-means-unset rule: overlay keeps the current value when the
	 * other layout's is null, and underlay clears it when both are equal.
	 */
	public void setMinorEdit(Boolean minorEdit) {
		this.minorEdit = minorEdit;
	}

	public Boolean getUseAtlassianCSS() {
		return useAtlassianCSS;
	}

	public void setUseAtlassianCSS(Boolean useAtlassianCSS) {
		this.useAtlassianCSS = useAtlassianCSS;
	}

	public Boolean getUseJquery() {
		return useJquery;
	}

	public void setUseJquery(Boolean useJquery) {
		this.useJquery = useJquery;
	}

	public Boolean getUseLazyLoad() {
		return useLazyLoad;
	}

	public void setUseLazyLoad(Boolean useLazyLoad) {
		this.useLazyLoad = useLazyLoad;
	}

	public Boolean getUseLabelsJS() {
		return useLabelsJS;
	}

	public void setUseLabelsJS(Boolean useLabelsJS) {
		this.useLabelsJS = useLabelsJS;
	}

	public Boolean getUseFirebugLite() {
		return useFirebugLite;
	}

	public void setUseFirebugLite(Boolean useFirebugLite) {
		this.useFirebugLite = useFirebugLite;
	}

	public String getIeCSSconditional() {
		return ieCSSconditional;
	}

	/**
	 * Unlike ieCSS, this value is merged by overlay and cleared by underlay when it equals the
	 * other layout's value.
	 */
	public void setIeCSSconditional(String ieCSSconditional) {
		this.ieCSSconditional = ieCSSconditional;
	}

	public String getJs() {
		return js;
	}

	/**
	 * js is copied only by duplicate. Neither overlay nor underlay reads or writes it.
	 */
	public void setJs(String js) {
		this.js = js;
	}
}
