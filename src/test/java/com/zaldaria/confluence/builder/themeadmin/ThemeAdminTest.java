/*
 * Exercises the Theme Builder admin side through Host scripts. It covers the themeadmin page and
 * its DWR tabs, the per-space grid, global defaults and permissions, backup download and upload,
 * layout deletion and reset, import of old settings, and an unreadable settings file. Setup
 * defines BLUE and NAVY, with NAVY naming BLUE as parent, plus a DOC space with a Home page. Tests
 * read Scripts.last output and sometimes the LayoutManager or DashboardManager singletons
 * directly. A login in one script stays in force for the next script on the same Host.
 */
package com.zaldaria.confluence.builder.themeadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static standin.Scripts.last;

import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.zaldaria.confluence.builder.layouts.LayoutManager;
import com.zaldaria.confluence.compat23.bandana.PseudoBandanaConfiguration;
import com.zaldaria.confluence.compat23.bandana.PseudoBandanaManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Host;

public class ThemeAdminTest {

    /**
     * JUnit gives each test its own directory, removed afterwards, for backup files and the broken
     * settings file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Host host;

    @Before
    public void boot() throws Exception {
        host = new Host();
        host.runScript("user admin admin\nuser alice\nlogin admin\nspace DOC \"Documentation\"\npage DOC \"Home\"\nHome\n.\n"
                + "dwr ManageLayoutsDWR.setLayout {layoutId=blue,name=Blue,header.content=Blue_header,footer.content=Blue_footer}\n"
                + "dwr ManageLayoutsDWR.setLayout {layoutId=navy,parentId=BLUE,name=Navy}\n");
    }

    /**
     * Assertions read layouts through this static accessor and rely on it holding what the Host's
     * commands changed.
     */
    private LayoutManager layouts() {
        return LayoutManager.getLayoutManager();
    }

    @Test
    public void adminPageAndTabs() throws Exception {
        String page = last(host, "action /admin/builder/themeadmin.action\n");
        // NAVY exists only from setup, so its list entry shows the page reads the current layouts.
        assertTrue(page, page.contains("result: success") && page.contains("<li id=\"com.zaldaria.confluence.themes.sitebuilder:sitebuilder\">Theme Builder</li>")
                && page.contains("<li id=\"layout-NAVY\">Navy</li>"));
        // Every known tab id must render markup that carries a themeadmin- class.
        for (String tab : new String[] { "themeadmin-managespacestab", "themeadmin-defaultlayout", "themeadmin-defaultlayout-panel",
                "themeadmin-permissions", "themeadmin-dashboard", "themeadmin-backup" })
            assertTrue(tab, last(host, "dwr ThemeAdminDWR.getTab " + tab + "\n").contains("class=\"themeadmin-"));
        // The backup tab offers each layout as an option, BLUE among them.
        assertTrue(last(host, "dwr ThemeAdminDWR.getTab themeadmin-backup\n").contains("<option value=\"BLUE\">Blue</option>"));
        assertTrue(last(host, "dwr ThemeAdminDWR.getTab nosuch\n").contains("Unable to locate tab with ID : nosuch"));
        // As alice the same tab must be refused and must show no layout id.
        String denied = last(host, "login alice\ndwr ThemeAdminDWR.getTab themeadmin-backup\n");
        assertTrue(denied, denied.contains("You must be a global administrator") && !denied.contains("BLUE"));
    }

    @Test
    public void spacesGridSetsEachProperty() throws Exception {
        // Sets name, theme, layout and lock for DOC, then name and layout for the @GLOBAL@ entry.
        last(host, "dwr ThemeAdminDWR.setValue DOC Name Docs\ndwr ThemeAdminDWR.setValue DOC themeId com.zaldaria.confluence.themes.sitebuilder:sitebuilder\n"
                + "dwr ThemeAdminDWR.setValue DOC layoutId NAVY\ndwr ThemeAdminDWR.setValue DOC layoutLock true\n"
                + "dwr ThemeAdminDWR.setValue @GLOBAL@ Name Wiki\ndwr ThemeAdminDWR.setValue @GLOBAL@ layoutId BLUE\n");
        String grid = last(host, "dwr ThemeAdminDWR.getSpaces\n");
        // Each grid row prints as a map with its keys in alphabetical order, and DOC must carry
        // every value just set.
        assertTrue(grid, grid.contains("{key=DOC, layoutId=NAVY, layoutLock=true, name=Docs, selected=true, teams=[], "
                + "themeId=com.zaldaria.confluence.themes.sitebuilder:sitebuilder, type=global}"));
        // @GLOBAL@ keeps layoutLock false, since only DOC was locked.
        assertTrue(grid, grid.contains("{key=@GLOBAL@, layoutId=BLUE, layoutLock=false, name=Wiki,"));
        // The key column is read-only; an unknown space and an unknown property each get their own
        // message below.
        assertTrue(last(host, "dwr ThemeAdminDWR.setValue DOC key X\n").contains("you cant edit that!"));
        assertTrue(last(host, "dwr ThemeAdminDWR.setValue NOSUCH Name X\n").contains("unable to locate space : NOSUCH"));
        assertTrue(last(host, "dwr ThemeAdminDWR.setValue DOC colour X\n").contains("unknown property : colour"));
        // @auto@ and @global@ are stored as written, not resolved, as the next grid shows.
        last(host, "dwr ThemeAdminDWR.setValue DOC layoutId @auto@\ndwr ThemeAdminDWR.setValue DOC themeId @global@\n");
        assertTrue(last(host, "dwr ThemeAdminDWR.getSpaces\n").contains("{key=DOC, layoutId=@auto@, layoutLock=true, name=Docs, selected=true, teams=[], themeId=@global@"));
        // alice stays logged in after this line, so the grid call below ends its output with null.
        assertTrue(last(host, "login alice\ndwr ThemeAdminDWR.setValue DOC Name Mine\n").contains("You must be a global administrator"));
        assertTrue(last(host, "dwr ThemeAdminDWR.getSpaces\n").endsWith("\nnull\n"));
    }

    @Test
    public void defaultsRightsDashboardAndColours() throws Exception {
        // Sets NAVY as the global default, BLUE as the personal default, and locks the global
        // default. It also grants editCSS to alice and editors and writes the dashboard text.
        last(host, "dwr ThemeAdminDWR.setGlobalDefaultLayout NAVY\ndwr ThemeAdminDWR.setPersonalDefaultLayout BLUE\n"
                + "dwr ThemeAdminDWR.lockGlobalDefaultLayout true\ndwr ThemeAdminDWR.setGlobalPermission editCSS [alice,editors]\n"
                + "dwr ThemeAdminDWR.setDashboardContent \"Welcome to the wiki\"\n");
        // NAVY was made without a description, so that field prints as null.
        assertTrue(last(host, "dwr ThemeAdminDWR.getDefaults\n").contains("@GLOBAL@SPACE@TYPE@={name=Navy, description=null, locked=true, layoutId=NAVY}"));
        // DOC was never given its own layout, so it resolves to the global default NAVY.
        assertEquals("NAVY", layouts().getSpaceLayoutId("DOC"));
        assertTrue(last(host, "dwr ThemeAdminDWR.setGlobalDefaultLayout NOSUCH\n").contains("Unable to locate layout with id: NOSUCH"));
        assertTrue(last(host, "dwr ThemeAdminDWR.getGlobalPermissions\n").contains("{editCSS=[alice, editors]}"));
        // view @dashboard must draw the stored dashboard text inside the content div.
        assertTrue(last(host, "view @dashboard\n").contains("<div class=\"atb-content\" id=\"atb-content\">\nWelcome to the wiki\n</div>"));
        assertTrue(last(host, "dwr ThemeAdminDWR.getColourScheme DOC\n").contains("property.style.linkcolour=#003366"));
        // The reply must be a CSS url under the attachment download path.
        assertTrue(last(host, "dwr ThemeAdminDWR.getBackgroundImage DOC:Home^bg.png\n").contains("url(/confluence/download/attachments/"));
        // alice's write is not checked here; the final assertion shows it left the admin's text in
        // place.
        last(host, "login alice\ndwr ThemeAdminDWR.setDashboardContent Mine\n");
        // Each of these admin-only calls must be refused for alice.
        for (String call : new String[] { "setGlobalDefaultLayout BLUE", "lockPersonalDefaultLayout true", "setGlobalPermission editCSS [alice]" })
            assertTrue(call, last(host, "dwr ThemeAdminDWR." + call + "\n").contains("You must be a global administrator"));
        assertTrue(last(host, "dwr ThemeAdminDWR.getDashboardContent\n").contains("Welcome to the wiki"));
    }

    @Test
    public void backupAndRestore() throws Exception {
        // A single-layout backup is sent as an attachment whose file name starts with the layout
        // id.
        String backup = last(host, "action /admin/builder/downloadbackup.action layoutId=NAVY\n");
        assertTrue(backup, backup.contains("attachment; filename=BuilderBackup.NAVY_") && backup.contains("<name>Navy</name>"));
        // @all@ also carries the dashboard text, kept under the @dashboard@ key, as well as every
        // layout.
        String all = last(host, "dwr ThemeAdminDWR.setDashboardContent Board\naction /admin/builder/downloadbackup.action layoutId=@all@\n");
        assertTrue(all, all.contains("<string>@dashboard@</string>\n    <string>Board</string>") && all.contains("<name>Blue</name>"));
        File file = folder.newFile("backup.xml");
        // Only the XML from the first <map> onward is saved, dropping what the action printed
        // before it.
        Files.write(file.toPath(), all.substring(all.indexOf("<map>")).getBytes("UTF-8"));

        // BLUE and the dashboard are changed so the restore has something to put back.
        last(host, "dwr ManageLayoutsDWR.setLayout {layoutId=blue,name=Changed,header.content=Changed_header}\ndwr ThemeAdminDWR.setDashboardContent Other\n");
        assertTrue(last(host, "action /admin/builder/uploadbackup.action file:file=" + file + "\n").contains("result: success"));
        // The restore must bring back the header from the file while the name stays Changed.
        assertEquals("Blue_header", layouts().getLayout("BLUE").getHeader().getContent());
        assertEquals("Changed", layouts().getLayout("BLUE").getName());
        assertEquals("Board", DashboardManager.getDashboardManager().getDashboardContent());

        // A title exists now that the backup file lacks. clear=true must leave it null, while
        // clear=false keeps Own_title.
        last(host, "dwr ManageLayoutsDWR.setLayout {layoutId=blue,name=Blue,header.content=Blue_header,title.content=Own_title}\n");
        last(host, "action /admin/builder/uploadbackup.action clear=true file:file=" + file + "\n");
        assertNull(layouts().getLayout("BLUE").getTitle().getContent());
        last(host, "dwr ManageLayoutsDWR.setLayout {layoutId=blue,name=Blue,header.content=Blue_header,title.content=Own_title}\n");
        last(host, "action /admin/builder/uploadbackup.action clear=false file:file=" + file + "\n");
        assertEquals("Own_title", layouts().getLayout("BLUE").getTitle().getContent());

        // An upload with no file is answered with Invalid request.
        assertTrue(last(host, "action /admin/builder/uploadbackup.action\n").contains("Invalid request"));
        // Once logged out, even the download is refused.
        assertTrue(last(host, "logout\naction /admin/builder/downloadbackup.action layoutId=BLUE\n").contains("You must be logged in"));
    }

    @Test
    public void deleteWithChildrenAndReset() throws Exception {
        // Delete and reset must name this base URL, and a different one is refused before anything
        // else is checked.
        String base = " baseURL=http://localhost:8080/confluence\n";
        assertTrue(last(host, "action /admin/builder/deletelayout.action layoutId=BLUE baseURL=http://other\n").contains("Incorrect base URL: http://other"));
        assertTrue(last(host, "action /admin/builder/deletelayout.action layoutId=DEFAULT" + base).contains("You cannot delete the default layout"));
        assertTrue(last(host, "action /admin/builder/deletelayout.action layoutId=NOSUCH" + base).contains("Unable to locate layout with Id: NOSUCH"));
        // Deleting BLUE must also remove NAVY, whose parent it was.
        assertTrue(last(host, "action /admin/builder/deletelayout.action layoutId=BLUE" + base).contains("result: success"));
        assertNull(layouts().getLayout("BLUE"));
        assertNull(layouts().getLayout("NAVY"));
        // GREEN is given to DOC so the reset can be seen moving DOC back to DEFAULT.
        last(host, "dwr ManageLayoutsDWR.setLayout {layoutId=green,name=Green}\ndwr ThemeAdminDWR.setValue DOC layoutId GREEN\n");
        // As alice the reset is refused; the message is matched with its own spelling.
        assertTrue(last(host, "login alice\naction /admin/builder/resetlayouts.action" + base).contains("Insufficient Priveledges"));
        // deleteAll=true must remove GREEN too and leave DOC on DEFAULT.
        assertTrue(last(host, "login admin\naction /admin/builder/resetlayouts.action deleteAll=true" + base).contains("result: success"));
        assertNull(layouts().getLayout("GREEN"));
        assertEquals("DEFAULT", layouts().getSpaceLayoutId("DOC"));
    }

    @Test
    public void oldSettingsAreImported() throws Exception {
        // home points the Host at a sample home. Importing DOC with prefix OLD makes a layout
        // whose id is the prefix plus the key, OLDDOC.
        last(host, "home stubs/example-home\naction /admin/builder/doimportlayouts.action key=DOC layoutPrefix=OLD\n");
        assertEquals("Old space header", layouts().getLayout("OLDDOC").getHeader().getContent());
        assertEquals("#336699", layouts().getLayout("OLDDOC").getHeader().getBackgroundColor());
        assertEquals("bold", layouts().getLayout("OLDDOC").getHeader().getFontWeight());
        assertTrue(last(host, "action /admin/builder/doimportlayouts.action key=NOSUCH\n").contains("Unable to locate space with key : NOSUCH"));
        // An uploaded old settings file becomes a layout whose id is the prefix alone, UP.
        last(host, "action /admin/builder/uploadimport.action layoutPrefix=UP file:file=stubs/example-old-settings.xml\n");
        assertEquals("Old header", layouts().getLayout("UP").getHeader().getContent());
        assertEquals("3px", layouts().getLayout("UP").getHeader().getPadding());
        assertEquals("14px", layouts().getLayout("UP").getHeader().getFontSize());
        // Without layoutPrefix the upload is refused.
        assertTrue(last(host, "action /admin/builder/uploadimport.action file:file=stubs/example-old-settings.xml\n").contains("A layoutId is required"));
    }

    @Test
    public void unreadableOldSettingsAreNotOverwritten() throws Exception {
        // A truncated XML file sits at config/DOC/builder-space.xml under the new home, which
        // matches the space file name given to PseudoBandanaConfiguration below.
        File settings = new File(folder.getRoot(), "config/DOC/builder-space.xml");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), "<confluence-config-map><broken".getBytes("UTF-8"));
        last(host, "home " + folder.getRoot() + "\n");
        try {
            // Writing any key for DOC must throw IllegalStateException rather than save over a
            // file it could not read.
            PseudoBandanaManager.getBandanaManager(new PseudoBandanaConfiguration("builder-global.xml", "builder-space.xml"))
                    .setValue(new ConfluenceBandanaContext("DOC"), "other", "value");
            fail();
        } catch (IllegalStateException expected) {
        }
        // The broken bytes must be unchanged, so no write reached the file.
        assertEquals("<confluence-config-map><broken", new String(Files.readAllBytes(settings.toPath()), "UTF-8"));
    }
}
