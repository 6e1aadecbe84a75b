/*
 * Holds a site builder's theme settings in one untyped HashMap keyed by fixed strings, with a
 * getter and a setter for each setting. Getters read the map and fall back to a built-in default
 * when a key is absent, without storing that default. Style getters take a bit mask that selects a
 * panel part, a text part or both, and join the selected parts. Most setters first compare the new
 * value with what the getter returns, including its default, and only on a difference write a
 * fresh modifiedDate into the same map before storing. Multi-line text has its carriage returns
 * stripped before that comparison, so stored text uses bare line feeds.
 */
package com.zaldaria.confluence.sitebuilder;

import java.util.Date;
import java.util.HashMap;

/**
 * All state lives in the single settings map, so persisting or swapping that map captures every
 * value, modifiedDate included; the class has no other instance state.
 */
public class BuilderSettings {

    /**
     * Values are Date, Integer, Boolean, String, or a nested HashMap for each style group whose
     * keys are "1" and "2". Getters cast on read, so a value of the wrong type under a key
     * surfaces as a ClassCastException in that getter.
     */
    private HashMap settings = new HashMap();

    // Specified flags for getStyle and setStyle calls, indicating which elements in the style should be
    // returned (bit 1 is for panel styles and bit 2 is for text styles; bit 1 = 1, bit 2 = 2)
    public static int PANEL_CSS = 1;
    /**
     * An id of 3 (PANEL_CSS | TEXT_CSS) selects both parts, returned panel first. Integer.toString
     * of these constants also forms the inner style-map keys "1" and "2".
     */
    public static int TEXT_CSS = 2;

    /**
     * A regex replace turns "a\r\nb" into "a\nb" and leaves line feeds in place. s must be
     * non-null, or replaceAll throws NullPointerException, so every setter that calls this rejects
     * null that way.
     */
    private String prepareString(String s) {
        // Removes any DOS carriage returns so that multi-line values can be compared
        return s.replaceAll("\r", "");
    }

    /**
     * Returns the live map rather than a copy; writes made through it skip the equality checks and
     * the modifiedDate stamp that the setters apply.
     */
    public HashMap getSettings() {
        return settings;
    }

    /**
     * The caller's map is adopted by reference, so the stamp that follows writes modifiedDate into
     * that very map, and later setter calls keep mutating it.
     */
    public void setSettings(HashMap settings) {
        this.settings = settings;
        // Stamping after the swap places the timestamp in the new map; stamping before it would be
        // lost with the old map.
        setModifiedDate();
    }

    public Date getModifiedDate() {
        // When the key is absent, a new Date is built on every call and never stored, so two calls
        // on an untouched instance can return different times.
        Date modifiedDate = (Date) settings.get("modifiedDate");
        if (modifiedDate == null) {
            // No modified date stored, so create a new one and return that instead
            // (this can always be defaulted)
            modifiedDate = new Date();
        }
        return modifiedDate;
    }

    public void setModifiedDate() {
        // Change-detecting setters call this only after their no-change test, so passing the
        // current value leaves the timestamp as it was.
        settings.put("modifiedDate", new Date());
    }

    // -----------
    // EULA
    // -----------

    public Integer getAcceptedEULA() {
        // A stored null, which setAcceptedEULA(null) puts, reads back as 0 just like a missing
        // key.
        Integer acceptedEULA = (Integer) settings.get("acceptedEULA");
        if (acceptedEULA == null) {
            // No EULA acceptance stored, so default to 0
            acceptedEULA = new Integer(0);
        }
        return acceptedEULA;
    }

    public void setAcceptedEULA(Integer acceptedEULA) {
        // No equality test here, so every call refreshes modifiedDate even when the value is
        // unchanged.
        setModifiedDate();
        settings.put("acceptedEULA", acceptedEULA);
    }

    // --------------------
    // Custom body and page styles
    // --------------------

    public HashMap getBodyStyle() {
        // With a stored map, that live map is returned and edits to it change the settings
        // directly. Without one, a fresh map is built from the per-part defaults and returned
        // unsaved; edits to it do nothing until it is passed to setBodyStyle(HashMap).
        HashMap m = (HashMap) settings.get("bodystyle");
        if (m == null) {
            // Create a default body style hashmap
            m = new HashMap();
            // getBodyStyle(int) starts from an empty string and only appends, so it never returns
            // null and both keys are always filled here.
            String style = getBodyStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getBodyStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * Appends each selected part in panel-then-text order, each taken from the stored inner map or
     * else from its own default. Example: with only key "2" stored as "color:red;", id 3 yields
     * the panel default followed by "color:red;". An id with neither bit set, such as 0 or 4,
     * returns the empty string.
     */
    public String getBodyStyle(int id) {
        HashMap m = (HashMap) settings.get("bodystyle");
        String s = "";
        // A bit test rather than an equality test, so id 3 enters both branches.
        if ((id & PANEL_CSS) == PANEL_CSS) {
            // Retrieve the panel CSS
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            // Parts fall back independently: storing only the text part still yields the default
            // panel part.
            if (value == null) {
                value = "background-color:#446677;width:100%;padding:0px;margin:0px;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            // Retrieve the text CSS
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "font-family:sans-serif;font-size:12px;line-height:1.6em;";
            }
            s = s + value;
        }
        return s;
    }

    public void setBodyStyle(HashMap m) {
        // The stamp comes before the comparison, so even passing a map equal to the stored one
        // counts as a modification.
        setModifiedDate();
        HashMap m2 = (HashMap) settings.get("bodystyle");
        // HashMap.equals compares entries, so an equal map leaves the stored instance in place and
        // the caller's map is not adopted; later edits to the caller's map then do not reach the
        // settings.
        if (m2 == null || !m2.equals(m)) {
            settings.put("bodystyle", m);
        }
    }

    /**
     * Null or empty input is ignored, so this method cannot clear a part. The comparison uses
     * getBodyStyle(id), defaults included: setting the text part to exactly its default on an
     * empty store returns early and stores nothing. id becomes the inner key, and the getter reads
     * only "1" and "2", so callers pass PANEL_CSS or TEXT_CSS on their own.
     */
    public void setBodyStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        if (s.equals(getBodyStyle(id))) {
            return;
        }
        setModifiedDate();
        // An existing inner map is changed in place, so a map earlier returned by getBodyStyle()
        // sees the change; the put matters only when a new map was just created.
        HashMap m = (HashMap) settings.get("bodystyle");
        if (m == null) {
            m = new HashMap();
        }
        m.put(Integer.toString(id), s);
        settings.put("bodystyle", m);
    }

    public HashMap getPageStyle() {
        // Same scheme as getBodyStyle(): the live stored map, or an unsaved map built from the
        // getPageStyle(int) defaults.
        HashMap m = (HashMap) settings.get("pagestyle");
        if (m == null) {
            // Create a default page style hashmap
            m = new HashMap();
            String style = getPageStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getPageStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * Only the panel part has a non-empty default. On an empty store, TEXT_CSS returns "" and id 3
     * returns just the panel default.
     */
    public String getPageStyle(int id) {
        HashMap m = (HashMap) settings.get("pagestyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "background-color:#FFFFFF;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "";
            }
            s = s + value;
        }
        return s;
    }

    public void setPageStyle(HashMap m) {
        // Unlike setBodyStyle(HashMap), this replaces any stored map with the caller's map without
        // comparing them; the stamp is always written.
        setModifiedDate();
        settings.put("pagestyle", m);
    }

    /**
     * Follows the rules of setBodyStyle(String, int): null or empty input is ignored, a value
     * equal to the current or default part is skipped, and the stored inner map is changed in
     * place.
     */
    public void setPageStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        // The comparison includes the white-background panel default, so storing exactly that
        // default on an empty store leaves the key absent.
        if (s.equals(getPageStyle(id))) {
            // No change
            return;
        }
        setModifiedDate();
        HashMap m = (HashMap) settings.get("pagestyle");
        if (m == null) {
            m = new HashMap();
        }
        m.put(Integer.toString(id), s);
        settings.put("pagestyle", m);
    }

    public Boolean getPieNG() {
        // A missing key and an explicitly stored TRUE are indistinguishable to callers.
        Boolean b = (Boolean) settings.get("PieNG");
        if (b == null) {
            // No PieNG compatibility setting stored, so we default to TRUE
            b = Boolean.TRUE;
        }
        return b;
    }

    public void setPieNG(Boolean b) {
        // b must be non-null: equals is called on it, so null throws NullPointerException before
        // anything is stored. The comparison is against the defaulted getter, so setting TRUE on
        // an empty store leaves the key absent and modifiedDate untouched.
        if (b.equals(getPieNG())) {
            return;
        }
        setModifiedDate();
        settings.put("PieNG", b);
    }

    // -----------
    // Theme view options
    // -----------

    public String getShellWidth() {
        // The width is kept as a CSS length string with its unit; nothing here parses it.
        String shellWidth = (String) settings.get("shellWidth");
        if (shellWidth == null) {
            // No shell width stored, so we default to 750 pixels
            shellWidth = "750px";
        }
        return shellWidth;
    }

    public void setShellWidth(String s) {
        // The value is stored as given, with no unit check. Setting "750px" on an empty store
        // matches the default and is skipped, and a null argument throws NullPointerException from
        // equals.
        if (s.equals(getShellWidth())) {
            return;
        }
        setModifiedDate();
        settings.put("shellWidth", s);
    }

    public String getShellHeight() {
        // No default: null when no shell height is stored
        String shellHeight = (String) settings.get("shellHeight");
        return shellHeight;
    }

    public void setShellHeight(String s) {
        // The getter yields null when nothing is stored, so the first non-null value always
        // differs and is stored; s itself must be non-null.
        if (s.equals(getShellHeight())) {
            return;
        }
        setModifiedDate();
        settings.put("shellHeight", s);
    }

    public String getPageAlignment() {
        // Any string may be stored here; the getter does not restrict the value to known
        // alignments.
        String pageAlignment = (String) settings.get("pageAlignment");
        if (pageAlignment == null) {
            // No page alignment stored, so we default to center
            pageAlignment = "center";
        }
        return pageAlignment;
    }

    public void setPageAlignment(String s) {
        // Only equality with the current value, or with "center" when nothing is stored, stops the
        // write.
        if (s.equals(getPageAlignment())) {
            return;
        }
        setModifiedDate();
        settings.put("pageAlignment", s);
    }

    public Boolean getUseScriptaculous() {
        Boolean b = (Boolean) settings.get("UseScriptaculous");
        if (b == null) {
            // No Scriptaculous effects flag stored, so default to TRUE
            b = Boolean.TRUE;
        }
        return b;
    }

    public void setUseScriptaculous(Boolean b) {
        // Same pattern as the other Boolean setters: null throws from equals, and a value matching
        // the TRUE default on an empty store is not written.
        if (b.equals(getUseScriptaculous())) {
            return;
        }
        setModifiedDate();
        settings.put("UseScriptaculous", b);
    }

    public Boolean getShowHeader() {
        Boolean b = (Boolean) settings.get("showheader");
        if (b == null) {
            // No header flag stored, so default to TRUE
            b = Boolean.TRUE;
        }
        return b;
    }

    public void setShowHeader(Boolean b) {
        // Only an actual change of the shown flag, against a TRUE default, stamps modifiedDate.
        if (b.equals(getShowHeader())) {
            return;
        }
        setModifiedDate();
        settings.put("showheader", b);
    }

    public String getHeader() {
        // The default header is wiki-style markup returned verbatim; this class neither parses nor
        // validates it.
        String s = (String) settings.get("header");
        if (s == null) {
            // No header setting, so default to the standard header setting
            s = "{menulink:home}{builder-logo}{menulink}";
        }
        return s;
    }

    public void setHeader(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        // The test runs on the cleaned text, so a CRLF copy of the current header counts as
        // unchanged and leaves modifiedDate alone.
        if (s.equals(getHeader())) {
            return;
        }
        setModifiedDate();
        settings.put("header", s);
    }

    public HashMap getHeaderStyle() {
        // Both part defaults are empty, so on an empty store this returns a new unsaved map with
        // "1" and "2" mapped to empty strings.
        HashMap m = (HashMap) settings.get("headerstyle");
        if (m == null) {
            // Create a default header style hashmap
            m = new HashMap();
            String style = getHeaderStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getHeaderStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * Both parts default to "", so any id returns "" until a part is stored.
     */
    public String getHeaderStyle(int id) {
        HashMap m = (HashMap) settings.get("headerstyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "";
            }
            s = s + value;
        }
        return s;
    }

    public void setHeaderStyle(HashMap m) {
        // The caller's map replaces any stored header style map outright.
        setModifiedDate();
        settings.put("headerstyle", m);
    }

    public void setHeaderStyle(String s, int id) {

        // Since both defaults are empty and empty input is rejected here, the first non-empty
        // value for a part always differs and is stored.
        if (s == null || s.length() < 1) {
            return;
        }

        if (s.equals(getHeaderStyle(id))) {
            // No change
            return;
        }

        setModifiedDate();
        HashMap m = (HashMap) settings.get("headerstyle");
        if (m == null) {
            m = new HashMap();
        }
        // The key is the decimal text of id, so id 3 would land under "3", which
        // getHeaderStyle(int) never reads.
        m.put(Integer.toString(id), s);
        settings.put("headerstyle", m);

    }

    public Boolean getAllowDeferHeader() {
        // The allow-defer flags all default to FALSE, unlike most show flags, which default to
        // TRUE.
        Boolean b = (Boolean) settings.get("allowdeferheader");
        if (b == null) {
            // No allow defer header setting stored, so default to FALSE
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setAllowDeferHeader(Boolean b) {
        // Setting FALSE on an empty store matches the default and writes nothing.
        if (b.equals(getAllowDeferHeader())) {
            return;
        }
        setModifiedDate();
        settings.put("allowdeferheader", b);
    }

    public Boolean getShowNavigation() {
        Boolean b = (Boolean) settings.get("shownavigation");
        if (b == null) {
            // No navigation flag stored, so default to TRUE
            b = Boolean.TRUE;
        }
        return b;
    }

    public void setShowNavigation(Boolean b) {
        // Null throws from equals; TRUE on an empty store is skipped as equal to the default.
        if (b.equals(getShowNavigation())) {
            return;
        }
        setModifiedDate();
        settings.put("shownavigation", b);
    }

    public String getNavigation() {
        // The default builds a two-cell layout in wiki table markup; it is returned as one line
        // with no line breaks.
        String s = (String) settings.get("navigation");
        if (s == null) {
            // No Navigation setting stored, so default to the standard Navigation setting
            s = "{table:width=100%|cellpadding=0|cellspacing=0|border=0}{table-row}{table-cell:valign=middle}{builder-breadcrumbs}{table-cell}{table-cell:align=right|valign=middle}{search-box}{table-cell}{table-row}{table}";
        }
        return s;
    }

    public void setNavigation(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        if (s.equals(getNavigation())) {
            return;
        }
        setModifiedDate();
        settings.put("navigation", s);
    }

    public HashMap getNavigationStyle() {
        // Returns the live stored map, or a new unsaved map built from the getNavigationStyle(int)
        // defaults.
        HashMap m = (HashMap) settings.get("navigationstyle");
        if (m == null) {
            // Create a default navigation style hashmap
            m = new HashMap();
            String style = getNavigationStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getNavigationStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * The panel part has a non-empty default and the text part defaults to empty, so id 3 on an
     * empty store equals the panel default alone.
     */
    public String getNavigationStyle(int id) {
        HashMap m = (HashMap) settings.get("navigationstyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "background-color:#EAEDE0;border-style:outset;border-width:1px;border-color:#F3F4EC;padding:2px;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "";
            }
            s = s + value;
        }
        return s;
    }

    public void setNavigationStyle(HashMap m) {
        // Replaces the stored map without comparing it, and always stamps.
        setModifiedDate();
        settings.put("navigationstyle", m);
    }

    public void setNavigationStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        // The current value here includes defaults, so re-saving the default panel CSS on an empty
        // store is a no-op.
        if (s.equals(getNavigationStyle(id))) {
            // No change
            return;
        }
        setModifiedDate();
        HashMap m = (HashMap) settings.get("navigationstyle");
        if (m == null) {
            m = new HashMap();
        }
        // Changes the stored inner map in place; maps already handed out by getNavigationStyle()
        // reflect this.
        m.put(Integer.toString(id), s);
        settings.put("navigationstyle", m);
    }

    public Boolean getAllowDeferNavigation() {
        Boolean b = (Boolean) settings.get("allowdefernavigation");
        if (b == null) {
            // No allow defer navigation setting stored, so default to FALSE
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setAllowDeferNavigation(Boolean b) {
        // A null argument throws; FALSE on an empty store is skipped.
        if (b.equals(getAllowDeferNavigation())) {
            return;
        }
        setModifiedDate();
        settings.put("allowdefernavigation", b);
    }

    public Boolean getRemoveDashboard() {
        // Unlike most keys here, this one is camel case, "removeDashboard", so code reading the
        // map directly must match that exact case.
        Boolean b = (Boolean) settings.get("removeDashboard");
        if (b == null) {
            // No dashboard flag stored, so default to FALSE (shown)
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setRemoveDashboard(Boolean b) {
        // Only a change relative to the FALSE default, or to a stored value, is written.
        if (b.equals(getRemoveDashboard())) {
            return;
        }
        setModifiedDate();
        settings.put("removeDashboard", b);
    }

    public Boolean getRemoveSpace() {
        Boolean b = (Boolean) settings.get("removespace");
        if (b == null) {
            // No space flag stored, so default to FALSE (shown)
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setRemoveSpace(Boolean b) {
        // Null throws from equals; FALSE on an empty store writes nothing.
        if (b.equals(getRemoveSpace())) {
            return;
        }
        setModifiedDate();
        settings.put("removespace", b);
    }

    public Boolean getRemoveHome() {
        Boolean b = (Boolean) settings.get("removehome");
        if (b == null) {
            // No home flag stored, so default to FALSE (shown)
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setRemoveHome(Boolean b) {
        // Same rule: the value is compared against the defaulted getter before modifiedDate is
        // touched.
        if (b.equals(getRemoveHome())) {
            return;
        }
        setModifiedDate();
        settings.put("removehome", b);
    }

    public Boolean getShowLeftSidebar() {
        // The left sidebar is hidden by default, while its slider flag defaults to TRUE; the two
        // are stored separately.
        Boolean b = (Boolean) settings.get("showleftsidebar");
        if (b == null) {
            // No left sidebar flag stored, so default to FALSE
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setShowLeftSidebar(Boolean b) {
        // Setting FALSE on an empty store is skipped as equal to the default.
        if (b.equals(getShowLeftSidebar())) {
            return;
        }
        setModifiedDate();
        settings.put("showleftsidebar", b);
    }

    public String getLeftSidebar() {
        // The default is placeholder text returned as is.
        String s = (String) settings.get("leftsidebar");
        if (s == null) {
            // No left sidebar setting, so default to the standard left sidebar setting
            s = "Left Sidebar";
        }
        return s;
    }

    public void setLeftSidebar(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        if (s.equals(getLeftSidebar())) {
            return;
        }
        setModifiedDate();
        settings.put("leftsidebar", s);
    }

    public HashMap getLeftSidebarStyle() {
        // Returns the live stored map, or an unsaved map built from the getLeftSidebarStyle(int)
        // defaults.
        HashMap m = (HashMap) settings.get("leftsidebarstyle");
        if (m == null) {
            // Create a default left sidebar style hashmap
            m = new HashMap();
            String style = getLeftSidebarStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getLeftSidebarStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * Only the panel part has a non-empty default; the text part defaults to "".
     */
    public String getLeftSidebarStyle(int id) {
        HashMap m = (HashMap) settings.get("leftsidebarstyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "background-color:#F3F4EC;border-style:outset;border-width:1px;border-color:#F3F4EC;padding:5px;overflow:auto;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "";
            }
            s = s + value;
        }
        return s;
    }

    public void setLeftSidebarStyle(HashMap m) {
        // The caller's map is stored directly, replacing any inner map already held.
        setModifiedDate();
        settings.put("leftsidebarstyle", m);
    }

    public void setLeftSidebarStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        // The comparison includes the panel default, so saving it unchanged on an empty store
        // stores nothing.
        if (s.equals(getLeftSidebarStyle(id))) {
            // No change
            return;
        }
        setModifiedDate();
        HashMap m = (HashMap) settings.get("leftsidebarstyle");
        if (m == null) {
            m = new HashMap();
        }
        // Use PANEL_CSS or TEXT_CSS alone as id, since the getter reads only the keys "1" and "2".
        m.put(Integer.toString(id), s);
        settings.put("leftsidebarstyle", m);
    }

    public Boolean getCollapseLeftSidebar() {
        // The stored key name differs from the method name, so persisted data and any direct map
        // access must use "leftsidebardefaultvisibility".
        Boolean b = (Boolean) settings.get("leftsidebardefaultvisibility");
        if (b == null) {
            // No left sidebar visibility setting stored, so default to FALSE (shown)
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setCollapseLeftSidebar(Boolean b) {
        // Null throws from equals; FALSE on an empty store is skipped and the key stays absent.
        if (b.equals(getCollapseLeftSidebar())) {
            return;
        }
        setModifiedDate();
        settings.put("leftsidebardefaultvisibility", b);
    }

    public Boolean getAllowDeferLeftSidebar() {
        Boolean b = (Boolean) settings.get("allowdeferleftsidebar");
        if (b == null) {
            // No allow defer left sidebar setting stored, so default to FALSE
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setAllowDeferLeftSidebar(Boolean b) {
        // Only a real change against the FALSE default stamps modifiedDate.
        if (b.equals(getAllowDeferLeftSidebar())) {
            return;
        }
        setModifiedDate();
        settings.put("allowdeferleftsidebar", b);
    }

    public Boolean getShowLeftSlider() {
        Boolean b = (Boolean) settings.get("showleftslider");
        if (b == null) {
            // No left slider flag stored, so default to TRUE
            b = Boolean.TRUE;
        }
        return b;
    }

    public void setShowLeftSlider(Boolean b) {
        // Setting TRUE on an empty store matches the default and writes nothing.
        if (b.equals(getShowLeftSlider())) {
            return;
        }
        setModifiedDate();
        settings.put("showleftslider", b);
    }

    public HashMap getLeftSliderStyle() {
        // Returns the live stored map, or an unsaved map filled from the getLeftSliderStyle(int)
        // defaults.
        HashMap m = (HashMap) settings.get("leftsliderstyle");
        if (m == null) {
            // Create a default left slider style hashmap
            m = new HashMap();
            String style = getLeftSliderStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getLeftSliderStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * The panel default sets a fixed narrow width for the slider; the text part defaults to "".
     */
    public String getLeftSliderStyle(int id) {
        HashMap m = (HashMap) settings.get("leftsliderstyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "background-color:#F3F4EC;border-style:outset;border-width:1px;border-color:#F3F4EC;width:9px;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "";
            }
            s = s + value;
        }
        return s;
    }

    public void setLeftSliderStyle(HashMap m) {
        // Replaces the stored slider style map without comparison.
        setModifiedDate();
        settings.put("leftsliderstyle", m);
    }

    public void setLeftSliderStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        // Values equal to the current or default part are skipped, so only real edits stamp
        // modifiedDate.
        if (s.equals(getLeftSliderStyle(id))) {
            // No change
            return;
        }
        setModifiedDate();
        HashMap m = (HashMap) settings.get("leftsliderstyle");
        if (m == null) {
            m = new HashMap();
        }
        m.put(Integer.toString(id), s);
        settings.put("leftsliderstyle", m);
    }

    public Boolean getShowRightSidebar() {
        // Mirrors the left sidebar flag: hidden unless set to TRUE.
        Boolean b = (Boolean) settings.get("showrightsidebar");
        if (b == null) {
            // No right sidebar flag stored, so default to FALSE
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setShowRightSidebar(Boolean b) {
        // Null throws; FALSE on an empty store is skipped.
        if (b.equals(getShowRightSidebar())) {
            return;
        }
        setModifiedDate();
        settings.put("showrightsidebar", b);
    }

    public String getRightSidebar() {
        // Placeholder default returned verbatim when no right sidebar text is stored.
        String s = (String) settings.get("rightsidebar");
        if (s == null) {
            // No right sidebar setting, so default to the standard right sidebar setting
            s = "Right Sidebar";
        }
        return s;
    }

    public void setRightSidebar(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        if (s.equals(getRightSidebar())) {
            return;
        }
        setModifiedDate();
        settings.put("rightsidebar", s);
    }

    public HashMap getRightSidebarStyle() {
        // Returns the live stored map, or an unsaved map built from the getRightSidebarStyle(int)
        // defaults.
        HashMap m = (HashMap) settings.get("rightsidebarstyle");
        if (m == null) {
            // Create a default right sidebar style hashmap
            m = new HashMap();
            String style = getRightSidebarStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getRightSidebarStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * The defaults match those of the left sidebar: a non-empty panel part and an empty text part.
     */
    public String getRightSidebarStyle(int id) {
        HashMap m = (HashMap) settings.get("rightsidebarstyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "background-color:#F3F4EC;border-style:outset;border-width:1px;border-color:#F3F4EC;padding:5px;overflow:auto;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "";
            }
            s = s + value;
        }
        return s;
    }

    public void setRightSidebarStyle(HashMap m) {
        // The caller's map replaces any stored right sidebar style map.
        setModifiedDate();
        settings.put("rightsidebarstyle", m);
    }

    public void setRightSidebarStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        // Comparison against the defaulted getter means saving the default panel CSS on an empty
        // store is a no-op.
        if (s.equals(getRightSidebarStyle(id))) {
            // No change
            return;
        }
        setModifiedDate();
        HashMap m = (HashMap) settings.get("rightsidebarstyle");
        if (m == null) {
            m = new HashMap();
        }
        // The stored inner map is changed in place; the put only matters when a new map was
        // created above.
        m.put(Integer.toString(id), s);
        settings.put("rightsidebarstyle", m);
    }

    public Boolean getCollapseRightSidebar() {
        // Reads "rightsidebardefaultvisibility", a key name unlike the method name; direct map
        // users must use that key.
        Boolean b = (Boolean) settings.get("rightsidebardefaultvisibility");
        if (b == null) {
            // No right sidebar visibility setting stored, so default to FALSE (shown)
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setCollapseRightSidebar(Boolean b) {
        // A null argument throws from equals; FALSE on an empty store writes nothing.
        if (b.equals(getCollapseRightSidebar())) {
            return;
        }
        setModifiedDate();
        settings.put("rightsidebardefaultvisibility", b);
    }

    public Boolean getAllowDeferRightSidebar() {
        Boolean b = (Boolean) settings.get("allowdeferrightsidebar");
        if (b == null) {
            // No allow defer right sidebar setting stored, so default to FALSE
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setAllowDeferRightSidebar(Boolean b) {
        // Only a change from the FALSE default, or from a stored value, is written.
        if (b.equals(getAllowDeferRightSidebar())) {
            return;
        }
        setModifiedDate();
        settings.put("allowdeferrightsidebar", b);
    }

    public Boolean getShowRightSlider() {
        Boolean b = (Boolean) settings.get("showrightslider");
        if (b == null) {
            // No right slider flag stored, so default to TRUE
            b = Boolean.TRUE;
        }
        return b;
    }

    public void setShowRightSlider(Boolean b) {
        // TRUE on an empty store equals the default and is skipped.
        if (b.equals(getShowRightSlider())) {
            return;
        }
        setModifiedDate();
        settings.put("showrightslider", b);
    }

    public HashMap getRightSliderStyle() {
        // Returns the live stored map, or an unsaved map from the getRightSliderStyle(int)
        // defaults.
        HashMap m = (HashMap) settings.get("rightsliderstyle");
        if (m == null) {
            // Create a default right slider style hashmap
            m = new HashMap();
            String style = getRightSliderStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getRightSliderStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * Same defaults as the left slider: a narrow fixed-width panel part and an empty text part.
     */
    public String getRightSliderStyle(int id) {
        HashMap m = (HashMap) settings.get("rightsliderstyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "background-color:#F3F4EC;border-style:outset;border-width:1px;border-color:#F3F4EC;width:9px;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "";
            }
            s = s + value;
        }
        return s;
    }

    public void setRightSliderStyle(HashMap m) {
        // The caller's map is stored as the right slider style, replacing any previous map.
        setModifiedDate();
        settings.put("rightsliderstyle", m);
    }

    public void setRightSliderStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        // Skips values equal to the current or default part, so modifiedDate moves only on real
        // edits.
        if (s.equals(getRightSliderStyle(id))) {
            // No change
            return;
        }
        setModifiedDate();
        HashMap m = (HashMap) settings.get("rightsliderstyle");
        if (m == null) {
            m = new HashMap();
        }
        m.put(Integer.toString(id), s);
        settings.put("rightsliderstyle", m);
    }

    public Boolean getShowTitle() {
        Boolean b = (Boolean) settings.get("showtitle");
        if (b == null) {
            // No title flag stored, so default to TRUE
            b = Boolean.TRUE;
        }
        return b;
    }

    public void setShowTitle(Boolean b) {
        // Null throws; TRUE on an empty store is skipped as the default.
        if (b.equals(getShowTitle())) {
            return;
        }
        setModifiedDate();
        settings.put("showtitle", b);
    }

    public String getTitle() {
        // The default is one long line of wiki markup, a heading followed by a table of page
        // details, returned verbatim.
        String s = (String) settings.get("title");
        if (s == null) {
            // No title setting stored, so default to the standard Title setting
            s = "h1. {builder-pagetitle}{builder-show:context=page,blogpost|mode=view}{table:cellspacing=0|cellpadding=0|border=0|width=100%|class=pageEditInfoOptions}{table-row}{table-cell}Added by {page-info:created-user}, last edited by {page-info:modified-user} on {page-info:modified-date}{builder-labels}{table-cell}{table-cell:align=right|class=greyLinks}{builder-favicon}{builder-watchicon}{table-cell}{table-row}{table}{builder-show}";
        }
        return s;
    }

    public void setTitle(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        if (s.equals(getTitle())) {
            return;
        }
        setModifiedDate();
        settings.put("title", s);
    }

    public HashMap getTitleStyle() {
        // Returns the live stored map, or an unsaved map built from the getTitleStyle(int)
        // defaults.
        HashMap m = (HashMap) settings.get("titlestyle");
        if (m == null) {
            // Create a default title style hashmap
            m = new HashMap();
            String style = getTitleStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getTitleStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * The panel part defaults to non-empty padding and height rules; the text part defaults to "".
     */
    public String getTitleStyle(int id) {
        HashMap m = (HashMap) settings.get("titlestyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "overflow:visible;padding:5px;height:10px;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "";
            }
            s = s + value;
        }
        return s;
    }

    public void setTitleStyle(HashMap m) {
        // Replaces the stored title style map with the caller's map without comparing.
        setModifiedDate();
        settings.put("titlestyle", m);
    }

    public void setTitleStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        // Values equal to the current or default part return early without stamping modifiedDate.
        if (s.equals(getTitleStyle(id))) {
            // No change
            return;
        }
        setModifiedDate();
        HashMap m = (HashMap) settings.get("titlestyle");
        if (m == null) {
            m = new HashMap();
        }
        m.put(Integer.toString(id), s);
        settings.put("titlestyle", m);
    }

    public Boolean getAllowDeferTitle() {
        Boolean b = (Boolean) settings.get("allowdefertitle");
        if (b == null) {
            // No allow defer title setting stored, so default to FALSE
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setAllowDeferTitle(Boolean b) {
        // FALSE on an empty store matches the default and writes nothing; null throws.
        if (b.equals(getAllowDeferTitle())) {
            return;
        }
        setModifiedDate();
        settings.put("allowdefertitle", b);
    }

    public HashMap getContentStyle() {
        // The content area has style settings only; this class stores no show flag or text for it.
        HashMap m = (HashMap) settings.get("contentstyle");
        if (m == null) {
            // Create a default content style hashmap
            m = new HashMap();
            String style = getContentStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getContentStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * The panel part defaults to padding and top alignment; the text part defaults to "".
     */
    public String getContentStyle(int id) {
        HashMap m = (HashMap) settings.get("contentstyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "padding:5px;vertical-align:top;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "";
            }
            s = s + value;
        }
        return s;
    }

    public void setContentStyle(HashMap m) {
        // The caller's map is stored as the content style, replacing any earlier one.
        setModifiedDate();
        settings.put("contentstyle", m);
    }

    public void setContentStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        // A value equal to the current or default part leaves the store and modifiedDate
        // unchanged.
        if (s.equals(getContentStyle(id))) {
            // No change
            return;
        }
        setModifiedDate();
        HashMap m = (HashMap) settings.get("contentstyle");
        if (m == null) {
            m = new HashMap();
        }
        m.put(Integer.toString(id), s);
        settings.put("contentstyle", m);
    }

    public Boolean getShowFootnotes() {
        Boolean b = (Boolean) settings.get("showfootnotes");
        if (b == null) {
            // No footnotes flag stored, so default to TRUE
            b = Boolean.TRUE;
        }
        return b;
    }

    public void setShowFootnotes(Boolean b) {
        // Null throws from equals; TRUE on an empty store is skipped.
        if (b.equals(getShowFootnotes())) {
            return;
        }
        setModifiedDate();
        settings.put("showfootnotes", b);
    }

    public String getFootnotes() {
        // The default combines two builder macros and is returned as is.
        String s = (String) settings.get("footnotes");
        if (s == null) {
            // No Footnotes setting stored, so default to the standard Footnotes setting
            s = "{builder-children}{builder-comments}";
        }
        return s;
    }

    public void setFootnotes(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        if (s.equals(getFootnotes())) {
            return;
        }
        setModifiedDate();
        settings.put("footnotes", s);
    }

    public HashMap getFootnotesStyle() {
        // Returns the live stored map, or an unsaved map from the getFootnotesStyle(int) defaults.
        HashMap m = (HashMap) settings.get("footnotesstyle");
        if (m == null) {
            // Create a default footnotes style hashmap
            m = new HashMap();
            String style = getFootnotesStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getFootnotesStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * Only padding is set by the panel default; the text part defaults to "".
     */
    public String getFootnotesStyle(int id) {
        HashMap m = (HashMap) settings.get("footnotesstyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "padding:5px;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "";
            }
            s = s + value;
        }
        return s;
    }

    public void setFootnotesStyle(HashMap m) {
        // Replaces the stored footnotes style map without comparison.
        setModifiedDate();
        settings.put("footnotesstyle", m);
    }

    public void setFootnotesStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        // Saving the default or current value for a part is a no-op.
        if (s.equals(getFootnotesStyle(id))) {
            // No change
            return;
        }
        setModifiedDate();
        HashMap m = (HashMap) settings.get("footnotesstyle");
        if (m == null) {
            m = new HashMap();
        }
        m.put(Integer.toString(id), s);
        settings.put("footnotesstyle", m);
    }

    public Boolean getAllowDeferFootnotes() {
        Boolean b = (Boolean) settings.get("allowdeferfootnotes");
        if (b == null) {
            // No allow defer footnotes setting stored, so default to FALSE
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setAllowDeferFootnotes(Boolean b) {
        // Null throws; FALSE on an empty store writes nothing.
        if (b.equals(getAllowDeferFootnotes())) {
            return;
        }
        setModifiedDate();
        settings.put("allowdeferfootnotes", b);
    }

    public Boolean getShowFooter() {
        Boolean b = (Boolean) settings.get("showfooter");
        if (b == null) {
            // No footer flag stored, so default to TRUE
            b = Boolean.TRUE;
        }
        return b;
    }

    public void setShowFooter(Boolean b) {
        // TRUE on an empty store equals the default and is skipped.
        if (b.equals(getShowFooter())) {
            return;
        }
        setModifiedDate();
        settings.put("showfooter", b);
    }

    public String getFooter() {
        // The footer text is stored under "customFooter", not "footer", so direct map access must
        // use that key.
        String s = (String) settings.get("customFooter");
        if (s == null) {
            // No footer setting, so default to the standard footer setting
            s = "Example Footer";
        }
        return s;
    }

    public void setFooter(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        // Remove any carriage returns
        s = prepareString(s);
        if (s.equals(getFooter())) {
            return;
        }
        setModifiedDate();
        settings.put("customFooter", s);
    }

    public HashMap getFooterStyle() {
        // Returns the live stored map, or an unsaved map built from the getFooterStyle(int)
        // defaults.
        HashMap m = (HashMap) settings.get("footerstyle");
        if (m == null) {
            // Create a default footer style hashmap
            m = new HashMap();
            String style = getFooterStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getFooterStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * Both parts have non-empty defaults here, so on an empty store id 3 returns the centred panel
     * rules followed by the small font-size rule.
     */
    public String getFooterStyle(int id) {
        HashMap m = (HashMap) settings.get("footerstyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "background-color:#EAEDE0;border-style:outset;border-width:1px;border-color:#F3F4EC;padding:2px;text-align:center;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "font-size:11px;";
            }
            s = s + value;
        }
        return s;
    }

    public void setFooterStyle(HashMap m) {
        // The caller's map is stored as the footer style, replacing any previous map.
        setModifiedDate();
        settings.put("footerstyle", m);
    }

    public void setFooterStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        // Compared with the defaulted part, so re-saving either default on an empty store stores
        // nothing.
        if (s.equals(getFooterStyle(id))) {
            // No change
            return;
        }
        setModifiedDate();
        HashMap m = (HashMap) settings.get("footerstyle");
        if (m == null) {
            m = new HashMap();
        }
        m.put(Integer.toString(id), s);
        settings.put("footerstyle", m);
    }

    public Boolean getAllowDeferFooter() {
        // The flag lives under "allowdefercustomFooter", which follows the footer's "customFooter"
        // key rather than the method name.
        Boolean b = (Boolean) settings.get("allowdefercustomFooter");
        if (b == null) {
            // No allow defer footer setting stored, so default to FALSE
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setAllowDeferFooter(Boolean b) {
        // Null throws; FALSE on an empty store is skipped as equal to the default.
        if (b.equals(getAllowDeferFooter())) {
            return;
        }
        setModifiedDate();
        settings.put("allowdefercustomFooter", b);
    }

    public String getBuilderMenu() {
        // A stored builderMenu wins outright. Otherwise the menu is derived on each call from the
        // "customMenu" and "customPostMenu" keys and is not saved. With neither key present the
        // result is
        // "{menubar}\n{menuitem}{menulink:home}Home{menulink}{menuitem}\n{viewmenu}\n{editmenu}\n\n{menubar}",
        // where the blank line comes from the empty post menu.
        String builderMenu = (String) settings.get("builderMenu");
        if (builderMenu == null) {
            String customMenu = (String) settings.get("customMenu");
            if (customMenu == null) {
                customMenu = "{menuitem}{menulink:home}Home{menulink}{menuitem}";
            } else {
                // A stored custom menu is wrapped in {wikimenu} lines; e.g. "X" becomes
                // "{wikimenu}\nX\n{wikimenu}", and it replaces the Home item rather than adding to
                // it.
                customMenu = "{wikimenu}\n" + customMenu + "\n{wikimenu}";
            }
            String customPostMenu = (String) settings.get("customPostMenu");
            if (customPostMenu == null) {
                // With no post menu, an empty string is used, so the assembled menu has an empty
                // line between {editmenu} and the closing {menubar}.
                customPostMenu = "";
            } else {
                customPostMenu = "{wikimenu}\n" + customPostMenu + "\n{wikimenu}";
            }
            // The fixed order is custom menu, view menu, edit menu, then post menu, inside one
            // {menubar} pair.
            builderMenu = "{menubar}\n" + customMenu + "\n{viewmenu}\n{editmenu}\n" + customPostMenu + "\n{menubar}";

        }
        return builderMenu;
    }

    public void setBuilderMenu(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        // The comparison is against the derived menu, so saving exactly what getBuilderMenu
        // produced stores nothing. Once a different value is stored, customMenu and customPostMenu
        // no longer affect the result.
        if (s.equals(getBuilderMenu())) {
            return;
        }
        setModifiedDate();
        settings.put("builderMenu", s);
    }

    public String getViewMenu() {
        String viewMenu = (String) settings.get("viewMenu");
        if (viewMenu == null) {
            // The default view menu is one string with embedded line feeds and leading spaces that
            // indent nested submenus; its %...% placeholders are passed through untouched.
            viewMenu = "{menu}View\n {submenu}{menuicon:document}This page\n  {menuitem}{menuicon:document_plain}{menulink:normalView}Normal view{menulink}{menuitem}\n  {menuitem}{menuicon:printer}{menulink:printableView}Printable view{menulink}{menuitem}\n  {menuseparator}\n  {menuitem}{menuicon:pdf}{menulink:exportPDF}Export to Adobe Acrobat (PDF){menulink}{menuitem}\n  {menuitem}{menuicon:word}{menulink:exportWord}Export to Microsoft Word{menulink}{menuitem}\n  {menuitem}{menuicon:mail}{menulink:exportMail}Export mail to page{menulink}{menuitem}\n  {menuseparator}\n  {menuitem}{menuicon:about}{menulink:information}%page% information{menulink}{menuitem}\n  {menuitem}{menulink:favourite}%add% %page% as favourite{menulink}{menuitem}\n  {menuitem}{menulink:watch}%watch% this %page%{menulink}{menuitem}\n {submenu}\n {submenu}{menuicon:documents}Other pages\n  {menuitem}{menuicon:house}{menulink:home}Home page{menulink}{menuitem}\n  {menuitem}{menuicon:presentation}{menulink:dashboard}Dashboard{menulink}{menuitem}\n  {menuseparator}\n  {menuitem}{menuicon:news}{menulink:news}News{menulink}{menuitem}\n  {menuitem}{menuicon:document_new}{menulink:recent}Recent updates{menulink}{menuitem}\n  {menuitem}{menuicon:magic-wand}{menulink:RSS}RSS feed builder{menulink}{menuitem}\n  {menuseparator}\n  {menuitem}{menuicon:index}{menulink:index}Index{menulink}{menuitem}\n  {menuitem}{menuicon:document_into}{menulink:map}Site map{menulink}{menuitem}\n  {menuitem}{menuicon:bookmark}{menulink:labels}Labels{menulink}{menuitem}\n  {menuseparator}\n  {menuitem}{menuicon:paperclip}{menulink:spaceattachments}Attachments index{menulink}{menuitem}\n {submenu}\n {menuseparator}\n {submenu}{menuicon:user1}Account\n  {menuitem}{menuicon:id_card}{menulink:profile}Preferences: %user%{menulink}{menuitem}\n  {menuitem}{menuicon:user1_into}{menulink:login}Log in{menulink}{menuitem}\n  {menuseparator}\n  {menuitem}{menuicon:user1_add}{menulink:signup}Sign up{menulink}{menuitem}\n  {menuitem}{menuicon:clock}{menulink:history}History{menulink}{menuitem}\n  {menuitem}{menuicon:door2}{menulink:logout}Log out{menulink}{menuitem}\n {submenu}\n {menuseparator}\n {menuitem}{menuicon:mail}{menulink:mail}Mail{menulink}{menuitem}\n {menuseparator}\n {menuitem}{menulink:children}Show children (%count%){menulink}{menuitem}\n {menuitem}{menulink:comments}Show comments (%count%){menulink}{menuitem}\n{menu}";
        }
        return viewMenu;
    }

    public void setViewMenu(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        if (s.equals(getViewMenu())) {
            return;
        }
        setModifiedDate();
        settings.put("viewMenu", s);
    }

    public String getEditMenu() {
        String editMenu = (String) settings.get("editMenu");
        if (editMenu == null) {
            // The default edit menu is returned verbatim; like the view menu, its nesting is
            // expressed by leading spaces after each line feed.
            editMenu = "{menu}Edit\n {submenu}{menuicon:add2}New\n  {menuitem}{menuicon:document_add}{menulink:newpage}Page...{menulink}{menuitem}\n  {menuseparator}\n  {menuitem}{menuicon:news_add}{menulink:newnews}News...{menulink}{menuitem}\n  {menuseparator}\n  {menuitem}{menuicon:earth_add}{menulink:newspace}Space...{menulink}{menuitem}\n  {menuseparator}\n  {menuitem}{menuicon:note_add}{menulink:newcomment}Comment...{menulink}{menuitem}\n {submenu}\n {menuseparator}\n {menuitem}{menuicon:document_edit}{menulink:edit}Edit this %page%...{menulink}{menuitem}\n {menuseparator}\n {menuitem}{menuicon:documents_new}{menulink:copy}Copy this %page%...{menulink}{menuitem}\n {menuitem}{menuicon:document_delete}{menulink:remove}Remove this %page%...{menulink}{menuitem}\n {menuseparator}\n {menuitem}{menuicon:document_attachment}{menulink:pageattachments}Attachments{menulink}{menuitem}\n {menuseparator}\n {submenu}{menuicon:registry}Administration\n  {menuitem}{menuicon:folder_document}{menulink:spacetemplates}Templates{menulink}{menuitem}\n  {menuitem}{menuicon:folder_document}{menulink:globaltemplates}Global templates{menulink}{menuitem}\n  {menuseparator}\n  {menuitem}{menuicon:colors}{menulink:confguretheme}Configure theme{menulink}{menuitem}\n  {menuitem}{menuicon:server_document}{menulink:advanced}Advanced{menulink}{menuitem}\n  {menuseparator}\n  {menuitem}{menuicon:earth}{menulink:spaceadmin}Space administration{menulink}{menuitem}\n  {menuitem}{menuicon:server}{menulink:siteadmin}Site administration{menulink}{menuitem}\n {submenu}\n{menu}";
        }
        return editMenu;
    }

    public void setEditMenu(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        if (s.equals(getEditMenu())) {
            return;
        }
        setModifiedDate();
        settings.put("editMenu", s);
    }

    public Boolean getShowMenu() {
        // The flag is stored under "showmenubar", not a key matching the method name.
        Boolean b = (Boolean) settings.get("showmenubar");
        if (b == null) {
            // No menu bar flag stored, so default to TRUE
            b = Boolean.TRUE;
        }
        return b;
    }

    public void setShowMenu(Boolean b) {
        // Null throws from equals; TRUE on an empty store is skipped.
        if (b.equals(getShowMenu())) {
            return;
        }
        setModifiedDate();
        settings.put("showmenubar", b);
    }

    public Boolean getAllowDeferMenu() {
        Boolean b = (Boolean) settings.get("allowdefermenu");
        if (b == null) {
            // No allow defer menu bar setting stored, so default to FALSE
            b = Boolean.FALSE;
        }
        return b;
    }

    public void setAllowDeferMenu(Boolean b) {
        // FALSE on an empty store matches the default and writes nothing.
        if (b.equals(getAllowDeferMenu())) {
            return;
        }
        setModifiedDate();
        settings.put("allowdefermenu", b);
    }

    public String getMenuSkin() {
        // The value is a stylesheet file name returned as a plain string; nothing here checks that
        // the file exists.
        String menuSkin = (String) settings.get("menuSkin");
        if (menuSkin == null) {
            // No menu skin stored, so default to standard skin file
            menuSkin = "skin-longhorn.css";
        }
        return menuSkin;
    }

    public void setMenuSkin(String s) {
        // Any file name is accepted; only equality with the current or default name stops the
        // write, and null throws.
        if (s.equals(getMenuSkin())) {
            return;
        }
        setModifiedDate();
        settings.put("menuSkin", s);
    }

    public HashMap getMenuStyle() {
        // Returns the live stored map, or an unsaved map built from the getMenuStyle(int)
        // defaults.
        HashMap m = (HashMap) settings.get("menustyle");
        if (m == null) {
            // Create a default menu style hashmap
            m = new HashMap();
            String style = getMenuStyle(PANEL_CSS);
            if (style != null) {
                m.put(Integer.toString(PANEL_CSS), style);
            }
            style = getMenuStyle(TEXT_CSS);
            if (style != null) {
                m.put(Integer.toString(TEXT_CSS), style);
            }
        }
        return m;
    }

    /**
     * Both parts default to non-empty CSS, so on an empty store id 3 returns the bordered panel
     * rules followed by "color:#000000;".
     */
    public String getMenuStyle(int id) {
        HashMap m = (HashMap) settings.get("menustyle");
        String s = "";
        if ((id & PANEL_CSS) == PANEL_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(PANEL_CSS));
            }
            if (value == null) {
                value = "background-color:#EAEDE0;border-style:outset;border-width:1px;border-color:#F3F4EC;";
            }
            s = s + value;
        }
        if ((id & TEXT_CSS) == TEXT_CSS) {
            String value = null;
            if (m != null) {
                value = (String) m.get(Integer.toString(TEXT_CSS));
            }
            if (value == null) {
                value = "color:#000000;";
            }
            s = s + value;
        }
        return s;
    }

    public void setMenuStyle(HashMap m) {
        // Replaces the stored menu style map with the caller's map, unconditionally.
        setModifiedDate();
        settings.put("menustyle", m);
    }

    public void setMenuStyle(String s, int id) {
        if (s == null || s.length() < 1) {
            return;
        }
        // Re-saving either default part on an empty store returns early without writing.
        if (s.equals(getMenuStyle(id))) {
            // No change
            return;
        }
        setModifiedDate();
        HashMap m = (HashMap) settings.get("menustyle");
        if (m == null) {
            m = new HashMap();
        }
        m.put(Integer.toString(id), s);
        settings.put("menustyle", m);
    }

    public Boolean getShowIcons() {
        Boolean showIcons = (Boolean) settings.get("showIcons");
        if (showIcons == null) {
            // No icons flag stored, so default to TRUE
            showIcons = Boolean.TRUE;
        }
        return showIcons;
    }

    public void setShowIcons(Boolean b) {
        // Null throws; TRUE on an empty store is skipped as the default.
        if (b.equals(getShowIcons())) {
            return;
        }
        setModifiedDate();
        settings.put("showIcons", b);
    }

    public Boolean gethMenu_electric() {
        // Is menu electric?
        Boolean hMenu_electric = (Boolean) settings.get("hMenu_electric");
        if (hMenu_electric == null) {
            // No electric flag stored, so default to TRUE
            hMenu_electric = Boolean.TRUE;
        }
        return hMenu_electric;
    }

    public void sethMenu_electric(Boolean b) {
        // Compared with the defaulted getter, so TRUE on an empty store leaves "hMenu_electric"
        // absent.
        if (b.equals(gethMenu_electric())) {
            return;
        }
        setModifiedDate();
        settings.put("hMenu_electric", b);
    }

    public Boolean gethMenu_tooltips() {
        // Boolean:
        // Use tooltips for menu items?
        Boolean hMenu_tooltips = (Boolean) settings.get("hMenu_tooltips");
        if (hMenu_tooltips == null) {
            // No tooltips flag stored, so default to TRUE
            hMenu_tooltips = Boolean.TRUE;
        }
        return hMenu_tooltips;
    }

    public void sethMenu_tooltips(Boolean b) {
        // The key matches the method suffix, "hMenu_tooltips"; TRUE on an empty store writes
        // nothing.
        if (b.equals(gethMenu_tooltips())) {
            return;
        }
        setModifiedDate();
        settings.put("hMenu_tooltips", b);
    }

    public Boolean gethMenu_shadow() {
        // Boolean:
        // Should hMenus cast shadow?
        Boolean hMenu_shadow = (Boolean) settings.get("hMenu_shadow");
        if (hMenu_shadow == null) {
            // No shadow flag stored, so default to TRUE
            hMenu_shadow = Boolean.TRUE;
        }
        return hMenu_shadow;
    }

    public void sethMenu_shadow(Boolean b) {
        // Only a change against the TRUE default, or against a stored value, stamps modifiedDate.
        if (b.equals(gethMenu_shadow())) {
            return;
        }
        setModifiedDate();
        settings.put("hMenu_shadow", b);
    }

    public Boolean gethMenu_smoothShadows() {
        // Boolean:
        // Menu shadow smooth to darker?
        Boolean hMenu_smoothShadows = (Boolean) settings.get("hMenu_smoothShadows");
        if (hMenu_smoothShadows == null) {
            // No smooth shadow flag stored, so default to TRUE
            hMenu_smoothShadows = Boolean.TRUE;
        }
        return hMenu_smoothShadows;
    }

    public void sethMenu_smoothShadows(Boolean b) {
        // Null throws from equals before any write.
        if (b.equals(gethMenu_smoothShadows())) {
            return;
        }
        setModifiedDate();
        settings.put("hMenu_smoothShadows", b);
    }

    public Boolean gethMenu_blink() {
        // Boolean:
        // Links blinking?
        Boolean hMenu_blink = (Boolean) settings.get("hMenu_blink");
        if (hMenu_blink == null) {
            // No blink flag stored, so default to FALSE
            hMenu_blink = Boolean.FALSE;
        }
        return hMenu_blink;
    }

    public void sethMenu_blink(Boolean b) {
        // The default is FALSE here, so FALSE on an empty store is the no-op case.
        if (b.equals(gethMenu_blink())) {
            return;
        }
        setModifiedDate();
        settings.put("hMenu_blink", b);
    }

    public Boolean gethMenu_lazy() {
        // Boolean:
        // Submenus appear when moused over?
        Boolean hMenu_lazy = (Boolean) settings.get("hMenu_lazy");
        if (hMenu_lazy == null) {
            // No lazy submenu flag stored, so default to FALSE
            hMenu_lazy = Boolean.FALSE;
        }
        return hMenu_lazy;
    }

    public void sethMenu_lazy(Boolean b) {
        // FALSE on an empty store matches the default and is skipped.
        if (b.equals(gethMenu_lazy())) {
            return;
        }
        setModifiedDate();
        settings.put("hMenu_lazy", b);
    }

    public Boolean gethMenu_scroll() {
        // Boolean:
        // Use scrolling menus (hMenu only)?
        Boolean hMenu_scroll = (Boolean) settings.get("hMenu_scroll");
        if (hMenu_scroll == null) {
            // No scrolling menu flag stored, so default to TRUE
            hMenu_scroll = Boolean.TRUE;
        }
        return hMenu_scroll;
    }

    public void sethMenu_scroll(Boolean b) {
        // TRUE on an empty store matches the default and leaves the key absent.
        if (b.equals(gethMenu_scroll())) {
            return;
        }
        setModifiedDate();
        settings.put("hMenu_scroll", b);
    }

    // -----------
    // Custom CSS
    // -----------

    public String getCustomCSS() {
        // No default: returns null until a non-empty value has been stored.
        String s = (String) settings.get("customCSS");
        return s;
    }

    public void setCustomCSS(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        // With nothing stored, the getter returns null, which no string equals, so this test only
        // short-circuits once a value exists.
        if (s.equals(getCustomCSS())) {
            return;
        }
        // Empty text after stripping is rejected, so this setter can neither clear nor blank a
        // stored value; a value consisting only of carriage returns also ends up rejected here.
        if (s.length() < 1) {
            return;
        }
        setModifiedDate();
        settings.put("customCSS", s);
    }

    public String getIeCSS() {
        // Null until a non-empty value is stored; there is no default text.
        String s = (String) settings.get("ieCSS");
        return s;
    }

    public void setIeCSS(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        if (s.equals(getIeCSS())) {
            return;
        }
        // As with setCustomCSS, an empty string, including one that was only carriage returns,
        // leaves any stored value in place.
        if (s.length() < 1) {
            return;
        }
        setModifiedDate();
        settings.put("ieCSS", s);
    }

    public String getGeneralCSS() {
        String s = (String) settings.get("generalCSS");
        // The default is a full stylesheet string with embedded line feeds, returned verbatim and
        // never parsed here.
        if (s == null) {
            // No General CSS setting stored, so default to the standard General CSS setting
            s = "/* ----- menu theme override in menu bar ----- */\n\n.atb-menu div.dynarch-horiz-menu {\n background-color: transparent;\n background-image: none;\n border-style: none;\n}\n\n/* ----- no borders around linked images ----- */\n\na img {\n border-style: none;\n}\n\n/* ----- label autocomplete ----- */\n\ndiv.auto_complete {\n width: 350px;\n background: #fff;\n}\ndiv.auto_complete ul {\n border: 1px solid #888;\n margin: 0;\n padding: 0;\n width: 100%;\n list-style-type: none;\n}\ndiv.auto_complete ul li {\n margin: 0;\n padding: 3px;\n}\ndiv.auto_complete ul li.selected {\n background-color: #ffb;\n}\ndiv.auto_complete ul strong.highlight {\n color: #800;\n margin: 0;\n padding: 0;\n}\n\n/* remove margins from forms */\n.marginlessForm {\n margin: 0px;\n}\n\n/* ----- labels heat-map ----- */\n/* NB: Also used by in-page macros so needs to be in this general css section */\n\n.heatmap {\n list-style:none;\n width: 100%;\n margin: 0px auto;\n}\n.heatmap a {\n text-decoration:none;\n}\n.heatmap a:hover {\n text-decoration:underline;\n}\n.heatmap li {\n display: inline;\n}\n\n/* ----- inline control links ----- */\n\n/* default state */\nspan.inline-control-link {\n padding: 1px;\n border: 1px outset #808080;\n background-color: #E0E0E0;\n}\n/* mouse hover */\nspan.inline-control-link:hover {\n border: 1px outset #808080;\n background-color: #F3F5F4;\n}\n/* active or pressed */\nspan.inline-control-link:active {\n border: 1px inset #808080;\n background-color: #E0E0E0;\n}\n/* remove text decoration */\nspan.inline-control-link a {\n text-decoration: none;\n}\n\n/* ----- ui table (e.g. attachments list) ----- */\n\n/* heading */\n.tableview th, div.tabletitle {\n text-align: left;\n font-weight: bold;\n padding: 15px 0px 3px 4px;\n border-bottom: 1px solid #467;\n font-size: 12px;\n}\n/* cell */\n.tableview td {\n text-align: left;\n border-bottom: 1px dashed #ccc;\n padding: 3px 10px 3px 4px;\n}\n/* alternate row highlight */\n.rowAlternate {\n background-color: #f7f7f7;\n}\n\n/* ----- confluence panels ----- */\n\n/* grey outline box (eg. theme thumbnails) */\n.greybox {\n border: 1px solid #ddd;\n padding: 3px;\n margin: 1px 1px 10px 1px;\n}\n/* labels in grey boxes */\n.greybox .label {\n font-weight: bold;\n color: #003366;\n}\n/* grey filled box (eg. edit space details) */\n.greyboxfilled, .borderedGreyBox {\n border: 1px solid #ddd;\n background: #f0f0f0;\n padding: 3px;\n margin: 1px 1px 10px 1px;\n}\n/* labels in filled grey boxes */\n.greyboxfilled .label {\n font-weight: bold;\n color: #003366;\n}\n\n/* ----- macro panels ----- */\n\n/* warning panel */\n.warningPanel {\n background: #FFFFCE;\n border:#F0C000 1px solid;\n padding: 8px;\n margin: 10px;\n}\n/* alert panel */\n.alertPanel {\n background: #FFCCCC;\n border:#C00 1px solid;\n padding: 8px;\n margin: 10px;\n}\n/* info panel */\n.infoPanel {\n background: #D8E4F1;\n border:#3c78b5 1px solid;\n padding: 8px;\n margin: 10px;\n}\n\n/* ----- information macros ----- */\n\n.noteMacro {\n border: 1px solid #F0C000;\n background-color: #FFFFCE;\n text-align:left;\n margin-top: 5px;\n margin-bottom: 5px;\n}\n.warningMacro {\n border: 1px solid #c00;\n background-color: #fcc;\n text-align:left;\n margin-top: 5px;\n margin-bottom: 5px;\n}\n.infoMacro {\n border: 1px solid #3c78b5;\n background-color: #D8E4F1;\n text-align:left;\n margin-top: 5px;\n margin-bottom: 5px;\n}\n.tipMacro {\n border: 1px solid #090;\n background-color: #dfd;\n text-align:left;\n margin-top: 5px;\n margin-bottom: 5px;\n}\n.informationMacroPadding {\n padding: 5px 0 0 5px;\n}\ntable.infoMacro td, table.warningMacro td, table.tipMacro td, table.noteMacro td, table.sectionMacro td {\n    border: none;\n}\n\n/* ----- comments ----- */\n\n/* comments layout */\n.commentBox, .focusedComment {\n padding: 10px;\n margin: 5px 0px 5px 0px;\n border: 1px #bbb solid;\n}\n/* a focussed comment */\n.focusedComment {\n background: #ffffce;\n}\n\n/* ----- builder panels ----- */\n\n/* hide content in head */\n\nhead {\n display: none;\n visibility: false;\n}\n\n/* hide accessibility features by default */\n\n.accessibility {\n visibility: false;\n display: none;\n}\n\n/* left slider */\n\n.atb-leftslider {\n cursor: w-resize !important;\n}\n\n/* right slider */\n\n.atb-rightslider {\n cursor: e-resize !important;\n}\n\n/* allow special effects on tables, etc. */\n\n.layout {\n writingMode:tb-rl;\n}\n\n/* inhibit selection where possible */\n\n.noselect {\n -moz-user-select: none;\n cursor: default;\n}\n\n/* links */\n\nA:link, A:visited, A:active, A:hover {\n color: #003366;\n}\n\n/* line spacing */\n\nbody, p, li {\n line-height:1.6em;\n}\n\nul {\n line-height:1.6em;\n}\n\n/* heading styles */\n\nh1, h2, h3, h4, h5, h6 {\n font-family: trebuchet ms, arial, verdana, lucida grande, sans-serif;\n line-height: normal;\n font-weight: bold;\n background-color: transparent;\n border-bottom: none;\n}\n\nh1 {\n font-size: 22px;\n color: #003366;\n padding: 0px;\n padding-bottom: 4px;\n padding-top: 12px;\n margin: 12px 0px 4px 0px;\n}\n\nh1 a img {\n position: relative;\n top: -3px;\n}\n\nh1 A:hover {\n border-bottom: none;\n}\n\nh2, h6 {\n font-size: 16px;\n color: #008000;\n padding: 0px;\n margin: 12px 0px 4px 0px;\n}\n\nh2 A:hover, h6 A:hover {\n color: #008000;\n}\n\nh3 {\n font-size: 14px;\n color: #003366;\n padding: 0px;\n margin: 12px 0px 4px 0px;\n}\n\nh3 A:hover {\n color: #003366;\n}\n\nh4 {\n font-size: 14px;\n font-weight: normal;\n color: #003366;\n padding: 0px;\n margin: 12px 0px 4px 0px;\n}\n\nh4 A:hover {\n color: #003366;\n}\n\nh5 {\n font-size: 12px;\n color: #000000;\n padding: 0px;\n margin: 10px 0px 4px 0px;\n}\n\n/* citation */\n\ncite:before { content: \"\\\"\"; }\ncite:after { content: \"\\\"\"; }\ncite, cite:before, cite:after {\n font-family: Georgia, \"Times New Roman\", serif;\n font-style: italic;\n}\n\n/* insertions and deletions */\n\nins {\n background-color: #DBFFDB;\n}\n\ndel {\n background-color: #FFE5E5;\n}\n\n/* make italics more readable */\n\ni, em {\n letter-spacing: 1px;\n}\n\n/* ----- centered divs / spans ----- */\n\n.centered {\n text-align: center;\n margin: 10px;\n}\n\n/* ----- breadcrumbs and search box ----- */\n\n/* Breadcrumb text color */\n\n.breadcrumbs a:link, .breadcrumbs a:visited, .breadcrumbs a:active, .breadcrumbs a:hover, .breadcrumbs {\n color: #446677;\n}\n\n.breadcrumbs {\n padding-left: 7px;\n}\n\n/* ----- blog posts ----- */\n\n/* blog heading (news page) */\n.blogHeading {\n font-size: 14px;\n font-weight: bold;\n}\n/* link in blog heading (news page) */\n.blogHeading a {\n text-decoration: none;\n color: black;\n}\n/* default settings for calendar */\n.blogcalendar * {\n font-family:verdana, arial, sans-serif;\n font-size:x-small;\n font-weight:normal;\n line-height:140%;\n padding:2px;\n}\n/* border around calendar table */\ntable.blogcalendar {\n border: 1px solid #3c78b5;\n}\n/* general settings for calendar */\n.blogcalendar th.calendarhead, a.calendarhead {\n font-size:x-small;\n font-weight:bold;\n padding:2px;\n text-transform:uppercase;\n background-color: #3c78b5;\n color: #ffffff;\n letter-spacing: .3em;\n text-transform: uppercase;\n}\n/* links in calendar heading */\n.calendarhead:visited, .calendarhead:active, calendarhead:hover {\n color: white;\n}\n/* heading in blog calendar */\n.blogcalendar th {\n    font-size:x-small;\n    font-weight:bold;\n    padding:2px;\n    background-color:#f0f0f0;\n}\n/* cell in blog calendar */\n.blogcalendar td {\n    font-size:x-small;\n    font-weight:normal;\n}\n\n/* ----- tabbed displays ----- */\n\n/* list page navigational tabs */\n#foldertab {\npadding: 3px 0px 3px 8px;\nmargin: 0px;\nborder-bottom: 1px solid #3c78b5;\nfont: bold 11px Verdana, sans-serif;\n}\n#foldertab li {\nlist-style: none;\nmargin: 0px;\ndisplay: inline;\n}\n#foldertab li a {\npadding: 3px 0.5em;\nmargin-left: 3px;\nborder-bottom: none;\nborder: 1px solid #3c78b5;\nbackground: #3c78b5;\ntext-decoration: none;\n}\n#foldertab li a:link { color: #ffffff; }\n#foldertab li a:visited { color: #ffffff; }\n#foldertab li a:hover {\ncolor: #ffffff;\nbackground: #003366;\nborder-color: #003366;\n}\n#foldertab li a.current {\nbackground: white;\nborder-bottom: 1px solid white;\ncolor: black;\n}\n#foldertab li a.current:link { color: black; }\n#foldertab li a.current:visited { color: black; }\n#foldertab li a.current:hover {\nbackground: white;\nborder-bottom: 1px solid white;\ncolor: black;\n}\nul#foldertab, ul#foldertab li {\n line-height: 1.0em;\n}\n.confluenceTable {\nborder-collapse: collapse;\nborder: 1px solid #B2B2B2;\n}\n.confluenceTable th.confluenceTh {\nborder: 1px dotted #B2B2B2;\npadding: 3px 4px 3px 4px;\nbackground-color: #F5F5F5;\nfont-weight: bold;\nfont-size: small;\n}\n.confluenceTable .confluenceTd {\nborder: 1px dotted #B2B2B2;\npadding: 3px 4px 3px 4px;\n}\n.blockquote {\nmargin-left: 10px;\npadding-top: 0px;\npadding-left: 10px;\npadding-bottom: 0px;\nborder-left: 2px solid #cccccc;\n}\n.sectionMacroWithBorder td {\n border: 1px solid #B2B2B2;\n}\n.panel {\n border: 1px dashed #3c78b5;\n margin: 10px;\n margin-top: 0px;\n}\n.panelHeader {\n background-color: #f0f0f0;\n border-bottom: 1px dashed #3c78b5;\n padding: 3px;\n text-align: center;\n}\n.panelContent {\n background-color: #f0f0f0;\n padding: 5px;\n}\n.smalltext {\n color: #666666;\n font-size: 10px;\n}\n.smalltext a {\n color: #666666;\n}\n.smalltext-blue {\n color: #3c78b5;\n font-size: 10px;\n}";
        }
        return s;
    }

    public void setGeneralCSS(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        // Unlike setCustomCSS, an empty string is accepted: it differs from the non-empty default,
        // so it is stored and the getter then returns "" instead of falling back.
        if (s.equals(getGeneralCSS())) {
            return;
        }
        setModifiedDate();
        settings.put("generalCSS", s);
    }

    public String getExtendedCSS() {
        String s = (String) settings.get("extendedcss");
        // Stored under the lowercase key "extendedcss"; when absent, the long default stylesheet
        // is returned as is.
        if (s == null) {
            // No Extended CSS setting stored, so default to the standard Extended CSS setting
            s = "/* ----- edit page styles ----- */\n#headerRow {\n padding: 10px;\n margin-right: 5px;\n}\n.toogleFormDiv{\n    border:1px solid #A7A6AA;\n    background-color:white;\n    padding:5px;\n    margin-top: 5px;\n}\n.toogleInfoDiv{\n    border:1px solid #A7A6AA;\n    background-color:white;\n    display:none;\n    padding:5px;\n    margin-top: 10px;\n}\n.inputSection{\n    margin-bottom:20px;\n}\n#editBox{\n   border:1px solid lightgray;\n   background-color:#F0F0F0;\n}\n\n/* ----- mini tabs (e.g. editing pages) ----- */\n\n.minitab {\npadding: 3px 0px 3px 8px;\nmargin-left: 0;\nmargin-top: 1px;\nmargin-bottom: 0px;\nborder-bottom: 1px solid #3c78b5;\nfont: bold 9px Verdana, sans-serif;\ntext-decoration: none;\nfloat:none;\n}\n.selectedminitab {\npadding: 3px 0.5em;\nmargin-left: 3px;\nmargin-top: 1px;\nborder: 1px solid #3c78b5;\nbackground: white;\nborder-bottom: 1px solid white;\ncolor: #000000;\ntext-decoration: none;\n}\n.unselectedminitab {\npadding: 3px 0.5em;\nmargin-left: 3px;\nmargin-top: 1px;\nborder: 1px solid #3c78b5;\nborder-bottom: none;\nbackground: #3c78b5;\ncolor: #ffffff;\ntext-decoration: none;\n}\na.unselectedminitab:hover {\ncolor: #ffffff;\nbackground: #003366;\nborder-color: #003366;\n}\na.unselectedminitab:link { color: white; }\na.unselectedminitab:visited { color: white; }\na.selectedminitab:link { color: black; }\na.selectedminitab:visited { color: black; }\n\n/* ----- help panels (e.g. wiki quick help) ----- */\n\n/* help panel heading */\ndiv#helpheading {\n background-color: #5A6B7D;\n color: #ffffff;\n text-align: center;\n padding: 3px;\n}\n/* hide ugly help icon */\ndiv#helpheading img {\n visible: hidden;\n display: none;\n}\n/* help panel content */\ndiv#helpcontent {\n border: 1px solid #5A6B7D;\n background-color: #F3F5F4;\n padding: 4px;\n}\n\n/* ----- text labels ----- */\n\nform label, .basicPanelBody .label {\n font-weight: bold;\n color: #003366;\n}\n\n/* ----- basic panels (e.g. diffs) ----- */\n\n.basicPanelContainer {\n border: 1px solid #3c78b5;\n margin-top: 2px;\n margin-bottom: 8px;\n width: 100%\n}\n.basicPanelTitle {\n padding: 5px;\n margin: 0px;\n background-color: #f0f0f0;\n color: black;\n font-weight: bold;\n}\n.basicPanelBody {\n padding: 5px;\n margin: 0px\n}\n\n/* ----- site search ----- */\n\n/* group of options */\n.searchGroup {\n padding: 0px 0px 10px 0px;\n background: #f0f0f0;\n}\n/* heading for group of options */\n.searchGroupHeading {\n font-size: 10px;\n font-weight: bold;\n color: #ffffff;\n background-color: #3c78b5;\n padding: 2px 4px 1px 4px;\n}\n/* search option */\n.searchItem {\n padding: 1px 4px 1px 4px;\n}\n/* selected search option */\n.searchItemSelected {\n padding: 1px 4px 1px 4px;\n font-weight: bold !important;\n}\n\n/* ----- alphabetical index ----- */\n\n/* alphabet list */\nul#squaretab {\nmargin-left: 0;\npadding-left: 0;\nwhite-space: nowrap;\nfont: bold 8px Verdana, sans-serif;\n}\n\nul#squaretab li {\ndisplay: inline;\nlist-style-type: none;\n}\n\nul#squaretab a {\npadding: 2px 6px;\nborder: 1px solid #3c78b5;\n}\n\nul#squaretab a:link, ul#squaretab a:visited {\ncolor: #fff;\nbackground-color: #3c78b5;\ntext-decoration: none;\n}\n\nul#squaretab a:hover {\ncolor: #ffffff;\nbackground-color: #003366;\nborder-color: #003366;\ntext-decoration: none;\n}\n\nul#squaretab li a#current {\nbackground: white;\ncolor: black;\n}\n\n/* ----- extended selection links ----- */\n\n.sectionBottom {\n border-bottom: 1px solid #467;\n}\n\n.greyLinks a:link, .greyLinks a:visited, .greyLinks a:active, .greyLinks a:hover {\n color: #666666;\n text-decoration: underline;\n}\n.greyLinks {\n color: #666666;\n display: block;\n padding: 10px 0px 10px 0px;\n}\n\n/* ----- diffs ----- */\n\n/* a line that's been added */\n.diffadded {\n background-color: #ddffdd;\n padding: 1px 1px 1px 4px;\n border-left: 4px solid darkgreen;\n}\n/* a line that's been deleted */\n.diffdeleted {\n color: #999;\n background-color: #ffdddd;\n padding: 1px 1px 1px 4px;\n border-left: 4px solid darkred;\n}\n/* a line that's not changed */\n.diffnochange {\n padding: 1px 1px 1px 4px;\n border-left: 4px solid lightgrey;\n}\n/* a merge error */\n.differror {\n background-color: yellow;\n}\n/* monospaced div text */\n.diff {\n font-family: lucida console, courier new, fixed-width;\n font-size: 12px;\n line-height: 14px;\n}\n/* characters that have been added */\n.diffaddedchars {\n background-color: #99ff99;\n font-weight: bolder;\n}\n/* characters that have been removed */\n.diffremovedchars {\n background-color: #ff9999;\n text-decoration: line-through;\n font-weight: bolder;\n}\n\n/* ----- permissions pages ----- */\n\n.permissionHeading {\n border-bottom: #bbb;\n border-width: 0 0 1px 0;\n border-style: solid;\n font-size: 16px;\n}\n.permissionTab {\n border-width: 0 0 0 1px;\n border-style: solid;\n background-color: #3c78b5;\n color: #ffffff;\n font-size: 10px;\n}\n.permissionSuperTab {\n border-width: 0 0 0 1px;\n border-style: solid;\n background-color: #003366;\n color: #ffffff;\n}\n.permissionCell {\n border-left: #bbb;\n border-width: 0 0 0 1px;\n border-style: solid;\n}\n\n/* ----- form blocks (eg. choose theme) ----- */\n\n/* form block panel */\n.form-block {\n padding: 6px;\n}\n/* title of a form block */\n.formtitle {\n font-weight: bold;\n color: #003366;\n}\n/* error block */\n.form-error-block {\n padding: 6px;\n background: #fcc;\n border-top: #f0f0f0 1px solid;\n border-bottom: #f0f0f0 1px solid;\n margin-bottom: 6px;\n padding: 0 12px 0 12px;\n}\n/* large form element */\n.form-element-large {\n font-size: 16px;\n font-weight: bold;\n color: #003366;\n}\n/* small form element */\n.form-element-small {\n font-weight: bold;\n color: #003366;\n}\n/* form navigation */\n.form-navigation {\n background: lightyellow;\n border-top: #f0f0f0 1px solid;\n border-bottom: #f0f0f0 1px solid;\n margin-bottom: 6px;\n padding: 0 12px 0 12px;\n}\n/* general formatting */\n.form-navigation p, .form-block p, .form-error-block p {\n line-height: normal;\n margin: 12px 0 12px 0;\n}\n/* example within a form block */\n.form-example {\n color: #888;\n font-size: 11px;\n}\n/* form divider line */\n.form-divider {\n border-bottom: #ccc 1px solid;\n margin-bottom: 6px;\n}\n/* buttons in a form block */\n.form-buttons {\n margin-top: 6px;\n border-top: #ccc 1px solid;\n border-bottom: #ccc 1px solid;\n background: #f0f0f0;\n padding: 10px;\n text-align: center;\n}\n/* input fields */\n.form-buttons input {\n width: 100px;\n}\n/* error within a form block */\n.form-block .error {\n padding: 6px;\n margin-bottom: 6px;\n}\n\n/* ----- confluence navigation menus (space admin, etc) ----- */\n\n/* menu wrapper */\n.navmenu {\n}\n/* a heading (section within the menu) */\n.menuheading {\n background-color: #5A6B7D;\n color: #ffffff;\n text-align: center;\n padding: 3px;\n}\n/* a block of items below the menu heading */\n.menuitems {\n border: 1px solid #5A6B7D;\n margin-bottom: 5px;\n}\n/* an unselected option */\n.optionPadded {\n background-color: #F3F5F4;\n padding: 2px;\n}\n/* the selected option */\n.optionSelected {\n border: 1px solid #5A6B7D !important;\n border-top: none !important;\n border-bottom: none !important;\n background: #aadaed url(/download/resources/com.zaldaria.confluence.themes.sitebuilder:sitebuilder/hmenu/src/img/longhorn/rarrow-hover.gif) no-repeat center right !important;\n padding: 2px;\n}\n\n/* ----- help panels ----- */\n\n/* help panel heading */\n.helpheading {\n font-weight: bold;\n background-color: #D0D9BD;\n border-bottom: 1px solid #3c78b5;\n padding: 4px 4px 4px 4px;\n margin: 0px;\n margin-top: 10px;\n}\n/* help panel content */\n.helpcontent {\n padding: 4px 4px 20px 4px;\n background-color: #f5f7f1;\n}\n\n/* ----- configuration screens (e.g. theme config) ----- */\n\n/* an option's label text */\n/* WARNING: Also affects menus */\nlabel {\n font-weight: normal;\n}\n/* the title of a section */\ndiv.steptitle {\n font-size: 18px !important;\n font-weight: bold !important;\n}\n/* the description of a section */\n.stepdesc {\n color: #666666;\n font-size: 12px;\n font-weight: normal;\n padding: 5px 0px 5px 0px;\n}\n/* a field within a section */\n.stepfield {\n background-color: #F5F5F5;\n font-size: 12px;\n padding: 5px;\n}";
        }
        return s;
    }

    public void setExtendedCSS(String s) {
        // Remove any carriage returns
        s = prepareString(s);
        // Empty input is stored like any other value, so "" replaces the default on later reads.
        if (s.equals(getExtendedCSS())) {
            return;
        }
        setModifiedDate();
        settings.put("extendedcss", s);
    }

    public void setCustomMenu(String customMenu) {
        // Feeds getBuilderMenu only while no "builderMenu" value is stored. There is no comparison
        // and no modifiedDate stamp, and a null argument is stored, which the getter treats the
        // same as absent.
        settings.put("customMenu", customMenu);
    }

    public void setCustomPostMenu(String customPostMenu) {
        // Same role for the text appended after the edit menu; it writes directly, without
        // comparison or a timestamp.
        settings.put("customPostMenu", customPostMenu);
    }

    public void setShowPageInfoBar(Boolean b) {
        // Writes straight into the map without an equality test or a modifiedDate stamp; a null b
        // is stored as given.
        settings.put("showPageInfoBar", b);
    }

}
