/*
 * Converts site-builder settings stored in the older format into Layout objects and saves them
 * through LayoutManager. Settings come from three routes: one space's stored value when key is
 * set, every space's stored value when key is empty, or an uploaded XML file that is parsed into a
 * nested map. Every route ends in convertToLayout. It builds the layout id from layoutPrefix, key
 * and layoutPostfix, and turns each panel's CSS text into PanelSettings through
 * parsePanelSettings. Request values are bound through the setters before doImport or
 * doUploadImport runs, and failures are reported as action errors with an ERROR result.
 */
package com.zaldaria.confluence.builder.themeadmin;

import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.builder.layouts.model.ContentPanelSettings;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.layouts.model.MenuSettings;
import com.zaldaria.confluence.builder.layouts.model.PanelSettings;
import com.zaldaria.confluence.builder.layouts.model.SidebarSettings;
import com.zaldaria.confluence.builder.layouts.model.SliderSettings;
import com.zaldaria.confluence.compat23.bandana.PseudoBandanaConfiguration;
import com.zaldaria.confluence.compat23.bandana.PseudoBandanaManager;
import com.zaldaria.confluence.sitebuilder.BuilderSettings;
import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.util.io.IOUtils;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.user.User;
import com.atlassian.xwork.FileUploadUtils;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Action class for importing old builder configuration
 */
public class ImportLayoutsAction extends ConfluenceActionSupport
{   
    /**
     * Key under which the older builder settings are stored for each space; ThemeAdminAction also
     * compares a space's theme key against it.
     */
    public final static String THEMEKEY = "com.zaldaria.confluence.themes.sitebuilder:sitebuilder";
    
    /**
     * Built lazily by getPseudoBandanaManager and reused for the rest of this action instance.
     */
    private PseudoBandanaManager pseudoBandanaManager;
    /**
     * Space key from the request. A null or empty value makes doImport walk all spaces, and
     * importAll overwrites it with each space's key in turn so that convertToLayout picks it up.
     */
    private String key;
    /**
     * Only importAll reads this; anything other than Boolean.TRUE, including null, leaves spaces
     * unassociated.
     */
    private Boolean associate;
    /**
     * Placed before the key when the layout id is built; doUploadImport requires it to be
     * non-empty.
     */
    private String layoutPrefix;
    /**
     * Placed after the key when the layout id is built; may be null.
     */
    private String layoutPostfix;
    /**
     * Set through setSpaceManager, or looked up by getSpaceManager while still null.
     */
    private SpaceManager spaceManager;
    

    /**
     * Returns the injected SpaceManager, or looks up the spaceManager component from the container
     * once and caches it in the field.
     */
    private SpaceManager getSpaceManager()
    {
        if (spaceManager == null)
        {
            spaceManager = (SpaceManager) ContainerManager.getComponent("spaceManager");
        }
        return spaceManager;
    }


    /**
     * Setter for IoC use
     */
    public void setSpaceManager(SpaceManager spaceManager)
    {
        this.spaceManager = spaceManager;
    }


    /**
     * Creates the manager on first use from a configuration naming a global and a per-space XML
     * file, then returns the cached instance on later calls for this action.
     */
    private PseudoBandanaManager getPseudoBandanaManager()
    {
        if (pseudoBandanaManager == null)
        {
            PseudoBandanaConfiguration config = new PseudoBandanaConfiguration("builder-global.xml","builder-space.xml");
            pseudoBandanaManager = PseudoBandanaManager.getBandanaManager(config);
        }
        return pseudoBandanaManager;
    }


    /**
     * Turns a list of XML elements into a map keyed by each element's key attribute. An element
     * named map (any case) becomes a nested map built recursively from its children. Any other
     * element contributes its text, with true or false in any case stored as a Boolean and
     * everything else kept as the raw string; a key showHeader with text TRUE gives showHeader ->
     * Boolean.TRUE. A repeated key keeps the last element's value, and an element without a key
     * attribute is stored under a null key.
     */
    private HashMap deserialiseElements(List elements)
    {
        HashMap output = new HashMap();
        
        Iterator iterator = elements.iterator();
        
        while (iterator.hasNext())
        {
            Element e = (Element)iterator.next();
            String key = e.attributeValue("key");

            // The qualified name includes any namespace prefix, so only an unprefixed map element
            // nests.
            if ("map".equalsIgnoreCase(e.getQualifiedName()))
            {
                output.put(key, deserialiseElements(e.elements()));
            }
            else
            {
                String value = e.getText();
                if ("true".equalsIgnoreCase(value))
                {
                    output.put(key, Boolean.TRUE);
                }
                else if ("false".equalsIgnoreCase(value))
                {
                    output.put(key, Boolean.FALSE);
                }
                else 
                {
                    // Text is kept untrimmed and unconverted, so numbers and CSS values stay
                    // strings.
                    output.put(key, e.getText());
                }
            }
        }
        
        return output;
    }
    
    
    private PanelSettings parsePanelSettings(String styleString)
    {
        PanelSettings panelSettings = new PanelSettings();
               
        if (styleString != null && styleString.length() != 0)
        {
            String styleArr[] = styleString.split(";");
            
            HashMap styles = new HashMap();
           
            for (int i=0; i<styleArr.length; i++)
            {
                String s = styleArr[i];
                String style[] = s.split(":(?!/)");
                
                if (style.length > 1)
                {
                    styles.put(style[0].trim(), style[1].trim());
                }
            }
            
            // Each recognised property is copied only when present, so absent ones keep the
            // PanelSettings default. Names are matched exactly, so upper-case names and properties
            // not listed below are parsed but dropped.
            if (styles.containsKey("background-color"))
            {
                panelSettings.setBackgroundColor((String)styles.get("background-color"));
            }
            
            if (styles.containsKey("background-attachment"))
            {
                panelSettings.setBackgroundAttachment((String)styles.get("background-attachment"));
            }
            
            if (styles.containsKey("background-image"))
            {
                panelSettings.setBackgroundImage((String)styles.get("background-image"));
            }
            
            if (styles.containsKey("background-position"))
            {
                panelSettings.setBackgroundPosition((String)styles.get("background-position"));
            }
            
            if (styles.containsKey("background-repeat"))
            {
                panelSettings.setBackgroundRepeat((String)styles.get("background-repeat"));
            }
            
            if (styles.containsKey("border-style"))
            {
                panelSettings.setBorderStyle((String)styles.get("border-style"));
            }
            
            if (styles.containsKey("border-width"))
            {
                panelSettings.setBorderWidth((String)styles.get("border-width"));
            }
            
            if (styles.containsKey("border-color"))
            {
                panelSettings.setBorderColor((String)styles.get("border-color"));
            }
            
            // For the page panel, width and height taken from the CSS are replaced afterwards in
            // convertToLayout by the shell width and height.
            if (styles.containsKey("width"))
            {
                panelSettings.setWidth((String)styles.get("width"));
            }
            
            if (styles.containsKey("max-width"))
            {
                panelSettings.setMaxWidth((String)styles.get("max-width"));
            }
            
            if (styles.containsKey("min-width"))
            {
                panelSettings.setMinWidth((String)styles.get("min-width"));
            }
            
            if (styles.containsKey("height"))
            {
                panelSettings.setHeight((String)styles.get("height"));
            }
            
            if (styles.containsKey("max-height"))
            {
                panelSettings.setMaxHeight((String)styles.get("max-height"));
            }
            
            if (styles.containsKey("min-height"))
            {
                panelSettings.setMinHeight((String)styles.get("min-height"));
            }
            
            if (styles.containsKey("padding"))
            {
                panelSettings.setPadding((String)styles.get("padding"));
            }
            
            if (styles.containsKey("margin"))
            {
                panelSettings.setMargin((String)styles.get("margin"));
            }
            
            if (styles.containsKey("color"))
            {
                panelSettings.setColor((String)styles.get("color"));
            }
            
            if (styles.containsKey("overflow"))
            {
                panelSettings.setOverflow((String)styles.get("overflow"));
            }
            
            if (styles.containsKey("vertical-align"))
            {
                panelSettings.setVerticalAlign((String)styles.get("vertical-align"));
            }
            
            if (styles.containsKey("text-align"))
            {
                panelSettings.setTextAlign((String)styles.get("text-align"));
            }
            
            if (styles.containsKey("font-family"))
            {
                panelSettings.setFontFamily((String)styles.get("font-family"));
            }
            
            if (styles.containsKey("font-variant"))
            {
                panelSettings.setFontVariant((String)styles.get("font-variant"));
            }
            
            if (styles.containsKey("font-size"))
            {
                panelSettings.setFontSize((String)styles.get("font-size"));
            }
            
            if (styles.containsKey("font-weight"))
            {
                panelSettings.setFontWeight((String)styles.get("font-weight"));
            }
            
            if (styles.containsKey("font-style"))
            {
                panelSettings.setFontStyle((String)styles.get("font-style"));
            }
            
            if (styles.containsKey("text-transform"))
            {
                panelSettings.setTextTransform((String)styles.get("text-transform"));
            }
            
            if (styles.containsKey("letter-spacing"))
            {
                panelSettings.setLetterSpacing((String)styles.get("letter-spacing"));
            }
            
            if (styles.containsKey("word-spacing"))
            {
                panelSettings.setWordSpacing((String)styles.get("word-spacing"));
            }
            
            if (styles.containsKey("direction"))
            {
                panelSettings.setDirection((String)styles.get("direction"));
            }
            
            if (styles.containsKey("line-height"))
            {
                panelSettings.setLineHeight((String)styles.get("line-height"));
            }
            
            if (styles.containsKey("white-space"))
            {
                panelSettings.setWhiteSpace((String)styles.get("white-space"));
            }
            
            if (styles.containsKey("text-decoration"))
            {
                panelSettings.setTextDecoration((String)styles.get("text-decoration"));
            }            
        }
        
        return panelSettings;
    }
    
    
    /**
     * Builds a new Layout from a BuilderSettings. It copies the page-wide flags, builds the
     * horizontal menu, and creates one panel per region from that region's panel CSS followed by
     * its text CSS. The id comes from the current layoutPrefix, key and layoutPostfix fields, so
     * key must be set before the call; importAll relies on this when it changes key for each
     * space.
     */
    private Layout convertToLayout(BuilderSettings settings)
    {
        // Work out the layoutId
        String layoutId = "";
        
        // Null parts are skipped. Prefix old-, key DOC and no postfix give old-DOC; when all three
        // are null or empty the id becomes ImportedLayout.
        if (layoutPrefix != null)
        {
            layoutId += layoutPrefix;
        }
        
        if (key != null)
        {
            layoutId += key;
        }
        
        if (layoutPostfix != null)
        {
            layoutId += layoutPostfix;
        }
        
        if (layoutId.length() == 0)
        {
            layoutId = "ImportedLayout";
        }
        
        // The new layout passes LayoutManager.DEFAULT_LAYOUT_ID as its second argument and uses
        // Imported: plus the id for both text arguments, for example Imported: old-DOC.
        Layout layout = new Layout(
                layoutId,
                LayoutManager.DEFAULT_LAYOUT_ID,
                "Imported: " + layoutId,
                "Imported: " + layoutId);
        
        /*
         * Convert settings from old style storage to new style. 
         */
        
        layout.setPieNG(settings.getPieNG());
        // Page-wide options are copied one to one from the old settings.
        layout.setPageAlignment(settings.getPageAlignment());
        layout.setUseScriptaculous(settings.getUseScriptaculous());
        layout.setRemoveDashboard(settings.getRemoveDashboard());
        layout.setRemoveSpace(settings.getRemoveSpace());
        layout.setRemoveHome(settings.getRemoveHome());
        layout.setCustomCSS(settings.getCustomCSS());
        layout.setIeCSS(settings.getIeCSS());
                        
        // Handle H-Menu
        MenuSettings hmenu = new MenuSettings();
        // Horizontal menu options map across directly, with the hMenu_ getters supplying the
        // behaviour flags.
        hmenu.setViewMenu(settings.getViewMenu());
        hmenu.setEditMenu(settings.getEditMenu());
        hmenu.setMenuSkin(settings.getMenuSkin());
        hmenu.setShowIcons(settings.getShowIcons());
        hmenu.setElectric(settings.gethMenu_electric());
        hmenu.setTooltips(settings.gethMenu_tooltips());
        hmenu.setShadow(settings.gethMenu_shadow());
        hmenu.setSmoothShadows(settings.gethMenu_smoothShadows());
        hmenu.setBlink(settings.gethMenu_blink());
        hmenu.setLazy(settings.gethMenu_lazy());
        hmenu.setScroll(settings.gethMenu_scroll());
        
        layout.setHmenu(hmenu);
        
        // Body
        layout.setBody(
                parsePanelSettings(
                        settings.getBodyStyle(BuilderSettings.PANEL_CSS) + settings.getBodyStyle(BuilderSettings.TEXT_CSS)
                )
        );
        
        // Page
        PanelSettings page = parsePanelSettings(
                settings.getPageStyle(BuilderSettings.PANEL_CSS) + settings.getPageStyle(BuilderSettings.TEXT_CSS)
                );

        // Set after parsing so the shell width and height replace any width or height given in the
        // page CSS.
        page.setWidth(settings.getShellWidth());
        page.setHeight(settings.getShellHeight());
        layout.setPage(page);
        
        // Content
        layout.setContent(parsePanelSettings(
                settings.getContentStyle(BuilderSettings.PANEL_CSS) + settings.getContentStyle(BuilderSettings.TEXT_CSS)
        ));
        
        // Header
        ContentPanelSettings header = new ContentPanelSettings();
        // The parsed styles are overlaid first, and then visibility, content and defer are set
        // from the old settings; every content panel below follows the same order.
        header.overlay(
                parsePanelSettings(
                    settings.getHeaderStyle(BuilderSettings.PANEL_CSS) + settings.getHeaderStyle(BuilderSettings.TEXT_CSS)
                )
        );
        header.setVisible(settings.getShowHeader());
        header.setContent(settings.getHeader());
        header.setDefer(settings.getAllowDeferHeader());
        layout.setHeader(header);
        
        // Menu
        ContentPanelSettings menu = new ContentPanelSettings();
        menu.overlay(
                parsePanelSettings(
                        settings.getMenuStyle(BuilderSettings.PANEL_CSS) + settings.getMenuStyle(BuilderSettings.TEXT_CSS)
                )
        );
        menu.setVisible(settings.getShowMenu());
        menu.setContent(settings.getBuilderMenu());
        menu.setDefer(settings.getAllowDeferMenu());
        layout.setMenu(menu);

        // Navigation
        ContentPanelSettings navigation = new ContentPanelSettings();
        navigation.overlay(
                parsePanelSettings(
                        settings.getNavigationStyle(BuilderSettings.PANEL_CSS) + settings.getNavigationStyle(BuilderSettings.TEXT_CSS)
                )
        );
        navigation.setVisible(settings.getShowNavigation());
        navigation.setContent(settings.getNavigation());
        navigation.setDefer(settings.getAllowDeferNavigation());        
        layout.setNavigation(navigation);

        // Title
        ContentPanelSettings title = new ContentPanelSettings();
        title.overlay(
                parsePanelSettings(
                        settings.getTitleStyle(BuilderSettings.PANEL_CSS) + settings.getTitleStyle(BuilderSettings.TEXT_CSS)
                )
        );
        title.setVisible(settings.getShowTitle());
        title.setContent(settings.getTitle());
        title.setDefer(settings.getAllowDeferTitle());        
        layout.setTitle(title);

        // Footnotes
        ContentPanelSettings footnotes = new ContentPanelSettings();
        footnotes.overlay(
                parsePanelSettings(
                        settings.getFootnotesStyle(BuilderSettings.PANEL_CSS) + settings.getFootnotesStyle(BuilderSettings.TEXT_CSS)
                )
        );
        footnotes.setVisible(settings.getShowFootnotes());
        footnotes.setContent(settings.getFootnotes());
        footnotes.setDefer(settings.getAllowDeferFootnotes());        
        layout.setFootnotes(footnotes);

        // Footer
        ContentPanelSettings footer = new ContentPanelSettings();
        footer.overlay(
                parsePanelSettings(
                        settings.getFooterStyle(BuilderSettings.PANEL_CSS) + settings.getFooterStyle(BuilderSettings.TEXT_CSS)
                )
        );
        footer.setVisible(settings.getShowFooter());
        footer.setContent(settings.getFooter());
        footer.setDefer(settings.getAllowDeferFooter());        
        layout.setFooter(footer);

        // Left-Sidebar
        SidebarSettings leftSidebar = new SidebarSettings();
        leftSidebar.overlay(
                parsePanelSettings(
                        settings.getLeftSidebarStyle(BuilderSettings.PANEL_CSS) + settings.getLeftSidebarStyle(BuilderSettings.TEXT_CSS)
                )
        );
        leftSidebar.setVisible(settings.getShowLeftSidebar());
        leftSidebar.setContent(settings.getLeftSidebar());
        leftSidebar.setDefer(settings.getAllowDeferLeftSidebar());
        // Sidebars also carry the collapse flag, which the other content panels do not set.
        leftSidebar.setCollapse(settings.getCollapseLeftSidebar());
        layout.setLeftSidebar(leftSidebar);
        

        // Slider Left        
        SliderSettings leftSlider = new SliderSettings();
        leftSlider.overlay(
                parsePanelSettings(
                        settings.getLeftSliderStyle(BuilderSettings.PANEL_CSS) + settings.getLeftSliderStyle(BuilderSettings.TEXT_CSS)
                )
        );
        // A slider is shown only when its sidebar is visible and the old settings ask for it, so a
        // hidden left sidebar hides the left slider even if showLeftSlider is true. The sidebar's
        // visibility must therefore be set before this line.
        leftSlider.setVisible(leftSidebar.getVisible() && settings.getShowLeftSlider());

        layout.setLeftSlider(leftSlider);
        
        // Right-Sidebar
        SidebarSettings rightSidebar = new SidebarSettings();
        rightSidebar.overlay(
                parsePanelSettings(
                        settings.getRightSidebarStyle(BuilderSettings.PANEL_CSS) + settings.getRightSidebarStyle(BuilderSettings.TEXT_CSS)
                )
        );
        rightSidebar.setVisible(settings.getShowRightSidebar());
        rightSidebar.setContent(settings.getRightSidebar());
        rightSidebar.setDefer(settings.getAllowDeferRightSidebar());
        rightSidebar.setCollapse(settings.getCollapseRightSidebar());        
        layout.setRightSidebar(rightSidebar);
        
        
        // Slider Right        
        SliderSettings rightSlider = new SliderSettings();
        rightSlider.overlay(
                parsePanelSettings(
                        settings.getRightSliderStyle(BuilderSettings.PANEL_CSS) + settings.getRightSliderStyle(BuilderSettings.TEXT_CSS)
                )
        );
        // Same rule as the left slider, using the right sidebar's visibility set just above.
        rightSlider.setVisible(rightSidebar.getVisible() && settings.getShowRightSlider());

        layout.setRightSlider(rightSlider);        

        return layout;
    }


    /* (non-Javadoc)
     * @see com.atlassian.confluence.core.ConfluenceActionSupport#doDefault()
     */
    public String doDefault()
    {
        // Renders the form without importing anything.
        return SUCCESS;
    }
    
    
    /**
     * Imports the stored settings of the single space named by key. It fails with an action error
     * when the space does not exist, when nothing is stored for it under THEMEKEY, or when saving
     * the layout throws BuilderException. The layout is saved but never linked to the space,
     * whatever associate holds.
     */
    private String importSpace()
    {
        Space space = getSpaceManager().getSpace(key);
        
        if (space == null)
        {
            addActionError("Unable to locate space with key : " + key);
            return ERROR;
        }
        
        // Find existing settings
        ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext(key);
        
        // Reads the value stored for this space under THEMEKEY from the pseudo bandana store.
        Object data = getPseudoBandanaManager().getValue(
                bandanaContext, 
                THEMEKEY,
                false
                );
        
        if (data == null)
        {
            addActionError("No settings were found for spacekey : " + key);
            return ERROR;
        }
        
        // A stored value of any other type is ignored, and the method still returns SUCCESS
        // without saving anything.
        if (data instanceof BuilderSettings)
        {
            Layout layout = convertToLayout((BuilderSettings)data);
            
            try 
            {
                LayoutManager.getLayoutManager().setLayout(layout);
            }
            catch (BuilderException e)
            {
                // The exception message is shown unchanged and the method ends with ERROR.
                addActionError(e.getMessage());
                return ERROR;
            }
        }
        
        return SUCCESS;
    }
    
    
    /**
     * Imports every space that has BuilderSettings stored under THEMEKEY and skips spaces with
     * nothing or another type stored. Each layout is saved and, when associate is true, linked to
     * its space. The first BuilderException stops the loop with ERROR, and layouts saved before it
     * stay saved.
     */
    private String importAll()
    {
        List spaces = spaceManager.getAllSpaces();
        Iterator iterator = spaces.iterator();
        while (iterator.hasNext())
        {
            Space s = (Space)iterator.next();
            // Overwrites the key field so that convertToLayout names this layout after the current
            // space; after the loop, key holds the last space's key.
            key = s.getKey();
            
            // Find existing settings
            ConfluenceBandanaContext bandanaContext = new ConfluenceBandanaContext(key);
            
            Object data = getPseudoBandanaManager().getValue(
                    bandanaContext, 
                    THEMEKEY,
                    false
                    );
            
            if (data != null && data instanceof BuilderSettings)
            {
                Layout layout = convertToLayout((BuilderSettings)data);
                
                try 
                {
                    LayoutManager.getLayoutManager().setLayout(layout);
                    
                    // Only an explicit Boolean.TRUE links the layout to the space; null counts as
                    // false.
                    if (Boolean.TRUE.equals(associate))
                    {
                        /* 
                         * Create assocation between layoutId and spaceKey
                         */
                        LayoutManager.getLayoutManager().setSpaceLayoutId(key, layout.getLayoutId());
                    }
                }
                catch (BuilderException e)
                {
                    addActionError(e.getMessage());
                    return ERROR;
                }
            }
        }
        
        // ERROR is also returned when any action error is already recorded on this action.
        return hasErrors() ? ERROR : SUCCESS;
    }
    

    /**
     * Import single or multiple layouts
     */
    public String doImport()
    {
        // A null or empty key selects the import of all spaces; any other value imports just that
        // space.
        if (key == null || key.length() == 0)
        {
            return importAll();
        }
        else
        {
            return importSpace();
        }
        
    }
    
    
    /**
     * Reads the first uploaded file as XML and turns the root element's children into a settings
     * map. It wraps that map in a BuilderSettings and saves the converted layout. A failure at any
     * step (upload, opening, parsing, closing or saving) adds an action error and returns ERROR.
     */
    private String importFile(MultiPartRequestWrapper request)
    {
        List uploadedFiles;
        try
        {                          
            // Upload problems arrive as a FileUploadException handled below; on success the
            // returned array is copied into a list.
            uploadedFiles = new ArrayList(Arrays.asList(FileUploadUtils.handleFileUpload(request, true)));                        
        }
        catch (FileUploadUtils.FileUploadException e)
        {
            // Each error carried by the exception becomes its own message through
            // GeneralUtil.getUploadFileTooLargeMessage.
            for (int j=0; j<e.getErrors().length; j++)
            {
                addActionError(GeneralUtil.getUploadFileTooLargeMessage(e.getErrors()[j]));
            }
            return ERROR;
        }
        
        // Only import the first uploaded file, if multiple are returned        
        FileUploadUtils.UploadedFile uploadedFile = (FileUploadUtils.UploadedFile)uploadedFiles.get(0);
        
        
        
        FileInputStream fis;
        try
        {
            // From here the stream has to be closed on every path; the two parse-error branches
            // and the normal path each close it.
            fis = new FileInputStream(uploadedFile.getFile());
        }
        catch (IOException e)
        {
            addActionError("Error reading file");
            return ERROR;
        }
        
        
        SAXReader reader = new SAXReader();
        Document doc;
        try
        {
            // Do not resolve external entities or DTDs from the uploaded file
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The whole document is read into memory before the stream is closed below.
            doc = reader.read(fis);
        }
        catch (SAXException e)
        {
            // Closed here because returning from a parse failure skips the close further down.
            IOUtils.close(fis);
            addActionError("Error parsing file");
            return ERROR;
        }
        catch (DocumentException e)
        {
            IOUtils.close(fis);
            addActionError("Error parsing file");
            return ERROR;
        }
        
        try
        {
            // A failure to close counts as an error even though the document has already been
            // parsed.
            fis.close();
        }
        catch (IOException e)
        {
            addActionError("Error closing file");
            return ERROR;
        }
        
        // Only the root's direct children are read; the root element's own name and attributes are
        // not checked.
        List elements = doc.getRootElement().elements();

        HashMap newSettings = deserialiseElements(elements);

        BuilderSettings builderSettings = new BuilderSettings();
        // The map is handed to the settings object whose getters convertToLayout then reads.
        builderSettings.setSettings(newSettings);
        
        // The id is built from layoutPrefix, any key that was bound, and layoutPostfix, as in the
        // other imports.
        Layout layout = convertToLayout(builderSettings);
        
        try 
        {
            // The uploaded layout is only saved; nothing links it to a space.
            LayoutManager.getLayoutManager().setLayout(layout);
        }
        catch (BuilderException e)
        {
            addActionError(e.getMessage());
            return ERROR;
        }
                
        return SUCCESS;
    }
    
    
    /**
     * Import the old format by directly uploading an XML file instead of reading it from bandana
     */
    public String doUploadImport()
    {
        // Requires a signed-in user, so anonymous requests stop before any upload is read.
        User user = AuthenticatedUserThreadLocal.getUser();
        
        if (user == null)
        {
            addActionError ("You must be logged in to use this action");
            return ERROR;
        }
        
        // Check LayoutId was provided
        if (layoutPrefix == null || layoutPrefix.length() == 0)
        {
            // A non-empty layoutPrefix guarantees the uploaded layout never falls back to the
            // ImportedLayout id.
            addActionError ("A layoutId is required");
            return ERROR;
        }
        
        HttpServletRequest request = ServletActionContext.getRequest();
        
        // Only a multipart request carries a file; any other request type ends with the No file
        // selected error.
        if (request instanceof MultiPartRequestWrapper)
        {
            return importFile((MultiPartRequestWrapper)request);
        }
        
        addActionError ("No file selected");
        return ERROR;
    }
    

    /**
     * @param layoutPrefix The layoutPrefix to set.
     */
    public void setLayoutPrefix(String layoutPrefix)
    {
        this.layoutPrefix = layoutPrefix;
    }
    
    
    /**
     * @param layoutPostfix The layoutPostfix to set.
     */
    public void setLayoutPostfix(String layoutPostfix)
    {
        this.layoutPostfix = layoutPostfix;
    }
    
    
    /**
     * @param key The key to set.
     */
    public void setKey(String key)
    {
        // Leaving this empty makes doImport process every space.
        this.key = key;
    }
    
    
    public void setAssociate(Boolean associate)
    {
        this.associate = associate;
    }   
}
