/*
 * Tests layouts end to end: a Host runs scripts of actions, DWR calls, events and page renders,
 * and assertions also read LayoutManager, BuilderPermissionManager and container components
 * directly. Each test starts from the site that SITE builds, with BLUE under DEFAULT and NAVY
 * under BLUE. outputs(...) returns one entry per script line, login lines included, so out[2] is
 * the third command's output.
 */
package com.zaldaria.confluence.builder.layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.renderer.RenderContext;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.xwork.ActionContext;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.core.JVM;
import com.zaldaria.confluence.builder.BuilderException;
import com.zaldaria.confluence.builder.layouts.model.Layout;
import com.zaldaria.confluence.builder.macros.layouts.UseLayoutMacro;
import com.zaldaria.confluence.builder.permissions.BuilderPermissionManager;
import com.zaldaria.confluence.builder.resources.LayoutResourcesAction;
import com.zaldaria.confluence.builder.theme.VelocityHelper;
import com.zaldaria.confluence.builder.themeadmin.BestGuessReflectionConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import static standin.Scripts.outputs;

import org.junit.Before;
import org.junit.Test;

import standin.Host;

public class LayoutsTest {

    /**
     * Layout ids given in lower case here are read back upper-cased as BLUE and NAVY. NAVY sets
     * only its footer content and IE CSS, so everything else it shows comes from BLUE or DEFAULT.
     */
    private static final String SITE = "user admin admin\nuser alice\nuser bob\nlogin admin\n"
            + "space DOC \"Documentation\"\npage DOC \"Home\"\nHome text\n.\n"
            + "login alice\nspace ~alice \"Alice\"\nlogin admin\n"
            + "dwr ManageLayoutsDWR.setLayout {layoutId=blue,name=Blue,header.backgroundColor=#0000ff,header.content=Blue}\n"
            + "dwr ManageLayoutsDWR.setLayout {layoutId=navy,parentId=BLUE,name=Navy,footer.content=Navy,ieCSS=.ie{}}\n";

    private Host host;

    /**
     * Runs before every test, so each one sees a new Host freshly built by SITE and left logged in
     * as admin.
     */
    @Before
    public void boot() throws Exception {
        host = new Host();
        host.runScript(SITE);
    }

    private LayoutManager layouts() {
        return LayoutManager.getLayoutManager();
    }

    @Test
    public void manageLayoutsPageNeedsTheRight() throws Exception {
        String[] out = outputs(host, "action /builder/manage-layouts.action key=DOC\nlogin alice\naction /builder/manage-layouts.action key=DOC\n");
        // Admin gets DOC's home page, id 1, and DEFAULT as the space layout; alice, whose login is
        // out[1], is refused at out[2].
        assertTrue(out[0], out[0].contains("result: success") && out[0].contains("pageId=1") && out[0].contains("space-layout\">DEFAULT<"));
        assertTrue(out[2], out[2].contains("result: accessDenied") && out[2].contains("You do not have permission"));
        ((SettingsManager) ContainerManager.getComponent("settingsManager")).getGlobalSettings().setSiteHomePage("GONE");
        // With the site home page naming a missing space and no key passed, the page still
        // succeeds and links to the dashboard.
        out = outputs(host, "login admin\naction /builder/manage-layouts.action\n");
        assertTrue(out[1], out[1].contains("result: success") && out[1].contains("/dashboard.action"));
    }

    @Test
    public void layoutsAreManagedFromTheBrowser() throws Exception {
        // Commands in order: the hierarchy, two clears, the second with a malformed property name,
        // a reparent, the hierarchy again, then two tab lookups.
        String[] out = outputs(host, "dwr ManageLayoutsDWR.getHierarchy\n"
                + "dwr ManageLayoutsDWR.clearValue NAVY footer.content\n"
                + "dwr ManageLayoutsDWR.clearValue NAVY footer.content)+(1\n"
                + "dwr ManageLayoutsDWR.reparentLayout NAVY DEFAULT\n"
                + "dwr ManageLayoutsDWR.getHierarchy\n"
                + "dwr ManageLayoutsDWR.getTab permissionsTab\n"
                + "dwr ManageLayoutsDWR.getTab nosuchTab\n");
        // The hierarchy maps each parent to its children.
        assertTrue(out[0], out[0].contains("{BLUE=[NAVY], DEFAULT=[BLUE]}"));
        // With its own footer content cleared, NAVY falls through BLUE, which sets none, to
        // DEFAULT's footer text.
        assertEquals("Example Site Designer", layouts().getFlattenedLayout("NAVY").getFooter().getContent());
        // After moving under DEFAULT, NAVY no longer picks up BLUE's header background.
        assertNull(layouts().getFlattenedLayout("NAVY").getHeader().getBackgroundColor());
        assertTrue(out[2], out[2].contains("Invalid property"));
        assertTrue(out[4], out[4].contains("{BLUE=[], DEFAULT=[BLUE, NAVY]}"));
        assertTrue(out[5], out[5].contains("permissions.view"));
        assertTrue(out[6], out[6].trim().endsWith("\nnull"));
        // Deleting twice: the first call removes NAVY, and the second, at out[1], reports the id
        // as invalid.
        out = outputs(host, "dwr ManageLayoutsDWR.deleteLayout NAVY\ndwr ManageLayoutsDWR.deleteLayout NAVY\n");
        assertNull(layouts().getLayout("NAVY"));
        assertTrue(out[1], out[1].contains("Invalid layoutId: NAVY"));
    }

    @Test
    public void childInheritsWhatItDoesNotSet() {
        // Flattening merges NAVY with its ancestors: footer from NAVY, header text and colour from
        // BLUE, menu background from DEFAULT.
        Layout navy = layouts().getFlattenedLayout("NAVY");
        assertEquals("Navy", navy.getFooter().getContent());
        assertEquals("Blue", navy.getHeader().getContent());
        assertEquals("#0000ff", navy.getHeader().getBackgroundColor());
        assertEquals("#EAEDE0", navy.getMenu().getBackgroundColor());
        // stored values equal to the parent's are dropped, so a later change of the parent shows
        assertNull(layouts().getLayout("NAVY").getMenu().getBackgroundColor());
        assertEquals(".ie{}", navy.getIeCSS());
    }

    @Test
    public void resourcesAreServedAndCached() throws Exception {
        // The colour scheme event falls between the two buildercss requests, at out[2] and out[4].
        String[] out = outputs(host, "action /plugins/builder/layoutresources.action layoutId=NAVY key=DOC resource=panelcss\n"
                + "action /plugins/builder/layoutresources.action layoutId=NAVY key=DOC resource=iecss\n"
                + "action /plugins/builder/layoutresources.action layoutId=NAVY key=DOC resource=buildercss\n"
                + "event colourscheme property.style.linkcolour=#ff0000\n"
                + "action /plugins/builder/layoutresources.action layoutId=NAVY key=DOC resource=buildercss\n"
                + "action /plugins/builder/layoutresources.action layoutId=NAVY key=DOC resource=javascript\n"
                + "action /plugins/builder/layoutresources.action layoutId=NOSUCH resource=panelcss\n"
                + "action /plugins/builder/layoutresources.action layoutId=NAVY resource=nosuch\n");
        assertTrue(out[0], out[0].contains(".atb-header {background-color:#0000ff;}") && out[0].contains("header: Pragma: cache"));
        assertTrue(out[1], out[1].contains(".ie{}"));
        assertTrue(out[2], out[2].contains("color: #003366; }") && !out[2].contains("property.style"));
        // After the event sets the link colour to red, the next buildercss response shows it
        // instead of the earlier default.
        assertTrue(out[4], out[4].contains("a:visited { color: #ff0000; }"));
        assertTrue(out[5], out[5].contains("var Visibility"));
        // Unknown layout ids and resource names give the error result, with messages matched word
        // for word.
        assertTrue(out[6], out[6].contains("result: error") && out[6].contains("error locating settings for id : 'NOSUCH"));
        assertTrue(out[7], out[7].contains("result: error") && out[7].contains("Unable to locate resoure 'nosuch'"));
    }

    @Test
    public void xmlApiListsAndLocks() throws Exception {
        // out[3] is bob's login, so his lock request on alice's space is out[4].
        String[] out = outputs(host, "action /plugins/builder/xmlapi.action command=getLayoutNames\n"
                + "action /plugins/builder/xmlapi.action command=lockLayout key=DOC\n"
                + "action /plugins/builder/xmlapi.action command=lockLayout key=NOSUCH\n"
                + "login bob\naction /plugins/builder/xmlapi.action command=lockLayout key=~alice\n"
                + "action /plugins/builder/xmlapi.action command=other\n");
        assertTrue(out[0], out[0].contains("<string>NAVY</string>\n    <string>Navy</string>"));
        assertTrue(out[1], out[1].contains("result: success\nsuccess"));
        // The DOC lock is checked in stored state as well as in the response.
        assertTrue(layouts().getSpaceLayoutLock("DOC"));
        assertTrue(out[2], out[2].contains("Invalid space: NOSUCH"));
        assertTrue(out[4], out[4].contains("Insufficient Priveleges"));
        assertTrue(out[5], out[5].contains("result: error\nUnrecognised command : other"));
    }

    @Test
    public void macrosForceLayoutAndStopLazyLoading() throws Exception {
        // Rendering prints nothing beyond the echoed command; the macros only leave state on the
        // request and session.
        String[] out = outputs(host, "page DOC \"Forced\"\n{uselayout:navy|latch=true}{preventlazyload}\n.\nrender DOC \"Forced\"\n");
        assertEquals("render DOC \"Forced\"", out[1].trim());
        // The id is kept as written, in lower case, and latch=true also puts it in the session.
        assertEquals("navy", ServletActionContext.getRequest().getAttribute(VelocityHelper.LAYOUT_ID));
        assertEquals("navy", ActionContext.getContext().getSession().get(VelocityHelper.LAYOUT_ID));
        assertEquals(Boolean.TRUE, ServletActionContext.getRequest().getAttribute(LayoutResourcesAction.PREVENT_LAZY_LOAD));
        out = outputs(host, "page DOC \"Wrong\"\n{uselayout:nosuch}\n.\nrender DOC \"Wrong\"\n");
        assertTrue(out[1], out[1].contains("Unable to locate layout with id: nosuch"));
        // With no servlet request on the thread, running the macro directly must still return
        // without throwing.
        ServletActionContext.setRequest(null);
        new UseLayoutMacro().execute(new HashMap(Collections.singletonMap("0", "blue")), "", new RenderContext());
    }

    @Test
    public void spaceLayoutFallsBackFromSpaceToTypeToSiteToDefault() throws Exception {
        assertEquals("DEFAULT", layouts().getSpaceLayoutId("DOC"));
        // A null space key sets the site-wide layout, which alice's personal space then inherits;
        // space keys match regardless of case.
        layouts().setSpaceLayoutId(null, "BLUE");
        assertEquals("BLUE", layouts().getSpaceLayoutId("~ALICE"));
        // Locking the personal space type stops the fall-through at the type, whose layout is
        // unset, so ~alice gets DEFAULT rather than the site's BLUE.
        layouts().setSpaceLayoutLock(LayoutManager.PERSONAL_SPACE_TYPE, true);
        assertEquals("DEFAULT", layouts().getSpaceLayoutId("~alice"));
        assertTrue(layouts().getSpaceLayoutLock("~alice"));
        assertFalse(layouts().getSpaceLayoutLock("DOC"));
        // Ids are stored upper-cased and space keys looked up regardless of case.
        layouts().setSpaceLayoutId("DOC", "navy");
        assertEquals("NAVY", layouts().getSpaceLayoutId("doc"));
        assertEquals("BLUE", layouts().getSpaceLayoutId(null));
        // From here bob is the current user, so the change must throw BuilderException.
        AuthenticatedUserThreadLocal.setUser(userAccessor().getUser("bob"));
        try {
            layouts().setSpaceLayoutId("DOC", "BLUE");
            throw new AssertionError("a non-administrator set a space's layout");
        } catch (BuilderException expected) {
        }
    }

    @Test
    public void layoutPermissionListsAndGlobalRights() throws Exception {
        BuilderPermissionManager rights = BuilderPermissionManager.getBuilderPermissionManager();
        Layout blue = layouts().getLayout("BLUE");
        // A padded name and an empty entry; alice still matches, so entries are trimmed before
        // they are compared.
        blue.getPermissions().setView(new ArrayList(Arrays.asList(new String[] { " alice ", "" })));
        blue.getPermissions().setEdit(new ArrayList(Arrays.asList(new String[] { "editors" })));
        layouts().setLayout(blue);
        userAccessor().addMembership("editors", "bob");
        // NAVY sets no permissions, so alice's view right on it comes from BLUE.
        assertTrue(rights.hasLayoutPermission(userAccessor().getUser("alice"), "viewPermission", "NAVY"));
        // bob's group is only on the edit list: he may edit BLUE and add children to it but not
        // view it.
        assertFalse(rights.hasLayoutPermission(userAccessor().getUser("bob"), "viewPermission", "BLUE"));
        assertTrue(rights.hasLayoutPermission(userAccessor().getUser("bob"), "editPermission", "BLUE"));
        assertTrue(rights.hasLayoutPermission(userAccessor().getUser("bob"), "childPermission", "BLUE"));
        // Unknown permission names are refused.
        assertFalse(rights.hasLayoutPermission(userAccessor().getUser("bob"), "other", "BLUE"));

        assertFalse(rights.hasGlobalPermission(userAccessor().getUser("bob"), "editCSS"));
        // manageLayouts, granted to editors written with a trailing space, implies editCSS until
        // editCSS gets its own list, which then decides alone.
        rights.setGlobalPermission("manageLayouts", new ArrayList(Arrays.asList(new String[] { "editors " })));
        assertTrue(rights.hasGlobalPermission(userAccessor().getUser("bob"), "editCSS"));
        rights.setGlobalPermission("editCSS", new ArrayList(Arrays.asList(new String[] { "alice" })));
        assertFalse(rights.hasGlobalPermission(userAccessor().getUser("bob"), "editCSS"));
        AuthenticatedUserThreadLocal.setUser(userAccessor().getUser("bob"));
        try {
            rights.setGlobalPermission("editCSS", new ArrayList());
            throw new AssertionError("a non-administrator changed the global rights");
        } catch (BuilderException expected) {
        }
        // alice holds no global right to manage layouts, so the interface refuses her.
        String[] out = outputs(host, "login alice\ndwr ManageLayoutsDWR.setLayout {layoutId=blue,name=Mine}\n");
        assertTrue(out[1], out[1].contains("You do not have permission to use this interface"));
    }

    @Test
    public void backgroundImagesBecomeUrls() throws Exception {
        // Three image references in different forms, then a layout whose panel CSS is fetched at
        // out[4].
        String[] out = outputs(host, "dwr ManageLayoutsDWR.getBackgroundImage DOC:Home^bg.png\n"
                + "dwr ManageLayoutsDWR.getBackgroundImage /images/bg.png\n"
                + "dwr ManageLayoutsDWR.getBackgroundImage url(x.png)\n"
                + "dwr ManageLayoutsDWR.setLayout {layoutId=blue,name=Blue,page.backgroundImage=/img/b.png}\n"
                + "action /plugins/builder/layoutresources.action layoutId=BLUE resource=panelcss\n");
        // A SPACE:Page^file reference becomes the attachment's download URL under page 1.
        assertTrue(out[0], out[0].contains("url(/confluence/download/attachments/1"));
        // A plain path is wrapped in url(...), while a value already in that form passes through
        // unchanged.
        assertTrue(out[1], out[1].contains("\nurl(/images/bg.png)"));
        assertTrue(out[2], out[2].contains("\nurl(x.png)"));
        assertTrue(out[4], out[4].contains("background-image:url(/img/b.png);"));
    }

    /** Stored layouts read back even when they hold fields the classes no longer have. */
    @Test
    public void unknownStoredFieldsArePassedOver() {
        XStream xStream = new XStream();
        xStream.registerConverter(new BestGuessReflectionConverter(xStream.getClassMapper(), new JVM().bestReflectionProvider()), -19);
        // Adds an element that no Layout field matches, with a nested child, right after the name.
        String xml = xStream.toXML(layouts().getLayout("BLUE")).replace("<name>Blue</name>", "<name>Blue</name><retired><x>1</x></retired>");
        Layout read = (Layout) xStream.fromXML(xml);
        assertEquals("Blue", read.getName());
        assertEquals("#0000ff", read.getHeader().getBackgroundColor());
    }

    private UserAccessor userAccessor() {
        return (UserAccessor) ContainerManager.getComponent("userAccessor");
    }
}
