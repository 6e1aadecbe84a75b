/*
 * Tests the page macros and the page panel and page tree DWR services on a site with DOC and OTHER
 * spaces. Under DOC's Home sit Intro (sort id 2, with child Deep), Page 10 (sort id 1) and Page 2,
 * and DOC has one blog post; both pages with sort ids are rendered in setup so their setsortid
 * macros have run before the tests. last(...) returns the output of a script's final command.
 */
package com.zaldaria.confluence.builder.macros.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.Scripts.last;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.spring.container.ContainerManager;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import standin.Host;

public class PagesTest {

    private Host host;

    @Before
    public void boot() throws Exception {
        host = new Host();
        host.runScript("user admin admin\nuser alice\nlogin admin\nspace DOC \"Documentation\"\nspace OTHER \"Other\"\n"
                + "page DOC \"Home\"\nHome text\n.\npage OTHER \"Intro\"\nOther intro\n.\n"
                + "page DOC \"Intro\" parent=\"Home\"\n{setsortid:2}Intro text\n.\npage DOC \"Deep\" parent=\"Intro\"\nDeep\n.\n"
                + "page DOC \"Page 10\" parent=\"Home\"\n{setsortid:1}Ten\n.\npage DOC \"Page 2\" parent=\"Home\"\nTwo\n.\n"
                + "blog DOC \"March news\" date=2026-03-05\nnews\n.\n"
                + "render DOC \"Intro\"\nrender DOC \"Page 10\"\n");
    }

    private Page page(String key, String title) {
        // Looks pages up by space key and title; the tests expect null for a missing title.
        return ((PageManager) ContainerManager.getComponent("pageManager")).getPage(key, title);
    }

    private String id(String key, String title) {
        return page(key, title).getIdAsString();
    }

    @Test
    public void childPageIsCreatedOnce() throws Exception {
        // Rendering the creator twice must make only one Notes page from the template, with no
        // "Notes 1" copy.
        last(host, "template Note\nFrom the template\n.\npage DOC \"Creator\" parent=\"Home\"\n{createchild:Notes|template=Note}\n.\n"
                + "render DOC \"Creator\"\nrender DOC \"Creator\"\n");
        assertEquals("From the template", page("DOC", "Notes").getContent());
        assertEquals(page("DOC", "Creator"), page("DOC", "Notes").getParent());
        assertNull(page("DOC", "Notes 1"));
        // A second macro asking for Notes gets "Notes 1" because the name is taken, and
        // portal=news fills it with a portal macro.
        last(host, "page DOC \"Portal\" parent=\"Home\"\n{createchild:Notes|portal=news}\n.\nrender DOC \"Portal\"\n");
        assertEquals("{portal:news}", page("DOC", "Notes 1").getContent());
        // After an anonymous render and then one as alice, the Plain page exists holding the
        // content parameter's text.
        last(host, "page DOC \"Content\" parent=\"Home\"\n{createchild:Plain|content=Hello}\n.\nlogout\nrender DOC \"Content\"\nlogin alice\nrender DOC \"Content\"\n");
        assertEquals("Hello", page("DOC", "Plain").getContent());
        assertTrue(last(host, "page DOC \"Nameless\"\n{createchild}\n.\nrender DOC \"Nameless\"\n").contains("A page name is required"));
    }

    @Test
    public void pagesAreListedInEachDirection() throws Exception {
        // Expected lists: Home's children in creation order, Deep's ancestors from the top,
        // Intro's one descendant, Intro's siblings without itself, then childless Deep twice.
        String out = last(host, "page DOC \"Lists\" parent=\"Home\"\n{listpages:@home}|{listancestors:Deep}|{listdescendants:Intro}|"
                + "{listsiblings:Intro}|{listpages:Deep|default=DOC:Home}|{listpages:Deep}|\n.\nrender DOC \"Lists\"\n");
        assertTrue(out, out.contains("<ul class='listed-pages'><li><a href='/display/DOC/Intro'>Intro</a></li><li><a href='/display/DOC/Page+10'>Page 10</a></li>"
                + "<li><a href='/display/DOC/Page+2'>Page 2</a></li><li><a href='/display/DOC/Lists'>Lists</a></li></ul>|"));
        assertTrue(out, out.contains("|<ul class='listed-pages'><li><a href='/display/DOC/Home'>Home</a></li><li><a href='/display/DOC/Intro'>Intro</a></li></ul>|"
                + "<ul class='listed-pages'><li><a href='/display/DOC/Deep'>Deep</a></li></ul>|"));
        // With default=DOC:Home, a childless page shows the default page's text in a div; without
        // it, nothing.
        assertTrue(out, out.contains("|<ul class='listed-pages'><li><a href='/display/DOC/Page+10'>Page 10</a></li><li><a href='/display/DOC/Page+2'>Page 2</a></li>"
                + "<li><a href='/display/DOC/Lists'>Lists</a></li></ul>|<div class='listed-pages'>Home text</div>||"));
    }

    @Test
    public void pagePanelReadsAndChangesProperties() throws Exception {
        String intro = id("DOC", "Intro");
        // Properties come back as id, type and value maps.
        assertTrue(last(host, "dwr PagePanelDWR.getProps " + intro + "\n").contains("[{id=Title, type=string, value=Intro}, {id=Sort Id, type=string, value=2}]"));
        // setProp accepts a page id, a space key or @DASHBOARD@ for the site; a quoted name
        // reaches the Sort Id property.
        last(host, "dwr PagePanelDWR.setProp " + intro + " Title Introduction\ndwr PagePanelDWR.setProp " + intro + " \"Sort Id\" 7\n"
                + "dwr PagePanelDWR.setProp DOC Title Docs\ndwr PagePanelDWR.setProp @DASHBOARD@ Title Wiki\n");
        assertTrue(last(host, "dwr PagePanelDWR.getProps " + intro + "\n").contains("value=Introduction}, {id=Sort Id, type=string, value=7}"));
        assertTrue(last(host, "dwr PagePanelDWR.getProps DOC\n").contains("value=Docs}"));
        assertTrue(last(host, "dwr PagePanelDWR.getProps @DASHBOARD@\n").contains("value=Wiki}"));
        // alice and anonymous users get null back, and DOC keeps the title admin gave it.
        assertTrue(last(host, "login alice\ndwr PagePanelDWR.setProp DOC Title Mine\n").endsWith("\nnull\n"));
        assertTrue(last(host, "logout\ndwr PagePanelDWR.setProp " + intro + " Title Gone\n").endsWith("\nnull\n"));
        assertTrue(last(host, "dwr PagePanelDWR.getProps DOC\n").contains("value=Docs}"));
        String panel = last(host, "login admin\npage DOC \"Panel\"\n{pagepanel}\n.\nrender DOC \"Panel\"\n");
        // The macro pulls in the DWR script and an element named after the page's id.
        assertTrue(panel, panel.contains("PagePanelDWR.js") && panel.contains("pagepanel-props-" + id("DOC", "Panel")));
    }

    @Test
    public void pageTreeHasSpacesPagesAndNews() throws Exception {
        String dashboard = last(host, "dwr PageTreeDWR.getChildren @DASHBOARD@\n");
        // The dashboard's children are the spaces; a space's are its home page, typed homepage,
        // and a news node.
        assertTrue(dashboard, dashboard.contains("id=DOC, parentId=@DASHBOARD@, title=Documentation") && dashboard.contains("id=OTHER"));
        String space = last(host, "dwr PageTreeDWR.getChildren DOC\n");
        assertTrue(space, space.contains("title=Home") && space.contains("type=homepage") && space.contains("id=@news-DOC"));
        // Home's children come ordered by sort id, Page 10 (1) before Intro (2), then Page 2,
        // which has none.
        assertTrue(last(host, "dwr PageTreeDWR.getChildren " + id("DOC", "Home") + "\n").matches("(?s).*title=Page 10.*title=Intro.*title=Page 2.*"));
        // News nodes nest year, month and day, their ids built as @newsY-, @newsM- and @newsD-
        // followed by the space key and date parts, with the post under its day.
        assertTrue(last(host, "dwr PageTreeDWR.getChildren @news-DOC\n").contains("id=@newsY-DOC-2026"));
        assertTrue(last(host, "dwr PageTreeDWR.getChildren @newsY-DOC-2026\n").contains("id=@newsM-DOC-2026-03, parentId=@newsY-DOC-2026, title=March"));
        assertTrue(last(host, "dwr PageTreeDWR.getChildren @newsM-DOC-2026-03\n").contains("id=@newsD-DOC-2026-03-05"));
        assertTrue(last(host, "dwr PageTreeDWR.getChildren @newsD-DOC-2026-03-05\n").contains("title=March news"));
        String tree = last(host, "page DOC \"Tree\"\n{pagetree:@home}\n.\nrender DOC \"Tree\"\n");
        // @home resolves to the space home page's id as the tree's root.
        assertTrue(tree, tree.contains("PageTree.create({rootpage: \"" + id("DOC", "Home") + "\"") && tree.contains("<a href=\"/confluence/display/DOC/Home\""));
        tree = last(host, "page DOC \"Q: and A\"\nQA\n.\npage DOC \"Colon\"\n{pagetree:DOC:Q: and A}\n.\nrender DOC \"Colon\"\n");
        // A title containing a colon still resolves when prefixed with a space key, so only the
        // first colon separates the key.
        assertTrue(tree, tree.contains("PageTree.create({rootpage: \"" + id("DOC", "Q: and A") + "\""));
    }

    @Test
    public void newsIsFiledByPostingDate() throws Exception {
        ContentEntityObject news = (ContentEntityObject) ((PageManager) ContainerManager.getComponent("pageManager"))
                .getBlogPosts(((SpaceManager) ContainerManager.getComponent("spaceManager")).getSpace("DOC"), true).get(0);
        // Moving the post's last modification date later leaves it filed under its posting year,
        // month and day.
        news.setLastModificationDate(new SimpleDateFormat("yyyy-MM-dd").parse("2027-06-07"));
        String years = last(host, "dwr PageTreeDWR.getChildren @news-DOC\n");
        assertTrue(years, years.contains("id=@newsY-DOC-2026") && !years.contains("2027"));
        assertTrue(last(host, "dwr PageTreeDWR.getChildren @newsM-DOC-2026-03\n").contains("id=@newsD-DOC-2026-03-05"));
    }

    @Test
    public void pagesMoveToOtherParentsAndSpaces() throws Exception {
        assertTrue(last(host, "dwr PageTreeDWR.setPageParent " + id("DOC", "Page 2") + " " + id("DOC", "Intro") + "\n").endsWith("\ntrue\n"));
        assertEquals(page("DOC", "Intro"), page("DOC", "Page 2").getParent());
        String deep = id("DOC", "Deep");
        // Moving Intro to the OTHER space key, which already has an Intro, renames it "Intro (1)"
        // at top level, and Deep follows it keeping its id.
        assertTrue(last(host, "dwr PageTreeDWR.setPageParent " + id("DOC", "Intro") + " OTHER\n").endsWith("\ntrue\n"));
        assertEquals("Intro (1)", page("OTHER", "Intro (1)").getTitle());
        assertNull(page("OTHER", "Intro (1)").getParent());
        assertEquals("OTHER", page("OTHER", "Deep").getSpaceKey());
        assertEquals(deep, id("OTHER", "Deep"));
        // An unknown target and an anonymous caller both get false, and Deep stays in OTHER.
        assertTrue(last(host, "dwr PageTreeDWR.setPageParent " + deep + " NOSUCH\n").endsWith("\nfalse\n"));
        assertTrue(last(host, "logout\ndwr PageTreeDWR.setPageParent " + deep + " DOC\n").endsWith("\nfalse\n"));
        assertEquals("OTHER", page("OTHER", "Deep").getSpaceKey());
    }

    @Test
    public void childrenAreOrderedBySortIdNaturallyOrAsStored() throws Exception {
        String out = last(host, "page DOC \"Sorted\"\n{sortedchildren:@home}|{sortedchildren:@home|sort=natural}|{sortedchildren:@home|sort=confluence}\n.\nrender DOC \"Sorted\"\n");
        // Default sorting by sort id gives Page 10, Intro, Page 2; natural compares numbers within
        // titles, putting Page 2 before Page 10; confluence keeps plain title order.
        assertTrue(out, out.matches("(?s).*Page 10.*Intro.*Page 2.*\\|.*Intro.*Page 2.*Page 10.*\\|.*Intro.*Page 10.*Page 2.*"));
        // A setsortid without a value renders an error, matched as written.
        assertTrue(last(host, "page DOC \"Bad\"\n{setsortid}\n.\nrender DOC \"Bad\"\n").contains("A sort id is requirted"));
    }
}
