/*
 * Tests the menu macros by rendering wiki text as a chosen user and matching fragments of the
 * HTML. render keeps one page per distinct wiki text, made on first use, so a test can render the
 * same text again as another user or after changing the page's state.
 */
package com.zaldaria.confluence.builder.macros.menus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Before;
import org.junit.Test;

import standin.Host;
import standin.Scripts;

public class MenusTest {

    private Host host;

    @Before
    public void boot() throws Exception {
        host = new Host();
        host.runScript("user admin admin\nuser alice\nmailserver smtp\nlogin admin\nspace DOC \"Documentation\"\n"
                + "page DOC \"Home\"\nHome\n.\nlogin alice\nspace ~alice \"Alice\"\nlogin admin\n");
    }

    /** The title of the page that holds the wiki text. */
    private static String title(String wiki) {
        // The title is the hex of the text's hash, so equal texts share one page; a hash of 255
        // gives "Menus ff".
        return "Menus " + Integer.toHexString(wiki.hashCode());
    }

    /** Renders the wiki text as the user (null: anonymous) in a page of its own, made on first use. */
    private String render(String user, String wiki) throws Exception {
        String page = "";
        // The probe renders as admin and the host reports "failed:" when the page is missing; only
        // then is the page line prepended, and it runs while admin is still logged in.
        if (host.runScript("login admin\nrender DOC \"" + title(wiki) + "\"\n").contains("failed:"))
            page = "page DOC \"" + title(wiki) + "\" parent=\"Home\"\n" + wiki + "\n.\n";
        return Scripts.last(host, page + (user == null ? "logout\n" : "login " + user + "\n")
                + "render DOC \"" + title(wiki) + "\"\n");
    }

    @Test
    public void menuBarHoldsItemsAndWikiListSubmenus() throws Exception {
        String out = render("admin", "{menubar:main|tooltips=false}\n{menuitem}{menulink:home}Home{menulink}{menuitem}\n"
                + "{menuitem:class=pages}Pages{wikimenu}\n* [Home]\n* ----\n* ----\n* [DOC:Menus]\n* ----\n{wikimenu}{menuitem}\n{menubar}");
        assertTrue(out, out.contains("<ul class=\"dynarch-horiz-menu\" id=\"menubar-main\">"));
        assertTrue(out, out.contains("<li class=\"menuitem \"><a href=\"/confluence/display/DOC\"  rel=\" home\">Home</a></li>"));
        // In the wiki list, repeated separators collapse to one and the trailing one is dropped,
        // leaving Home, one separator, then Menus.
        assertTrue(out, out.contains("<li class=\"menuitem pages\">Pages<ul class=\"submenu \"><li><a href=\"/confluence/display/DOC/Home\">Home</a></li>"
                + "<li class=\"menu-separator\"> </li><li><a href=\"/confluence/display/DOC/Menus\">Menus</a></li></ul></li>"));
        assertTrue(out, out.contains("DynarchMenu.setup(\"menubar-main\", {electric:250, tooltips:false, shadows:[4,6]"));
        out = render("admin", "{menubar}\n{menuitem}{menulink:home}#set($x = 6 * 7)$x{menulink}{menuitem}\n{menubar}");
        // Link text is output as written; the template directive in it is not evaluated.
        assertTrue(out, out.contains(">#set($x = 6 * 7)$x</a></li>"));
    }

    @Test
    public void itemsWithoutLinksHideUnlessTold() throws Exception {
        String out = render(null, "{menuitem}{menulink:edit}Edit{menulink}{menuitem}|"
                + "{menuitem:autohide=disabled}{menulink:edit}Edit{menulink}{menuitem}|"
                + "{menuitem:hideanon=true}{menulink:home}Home{menulink}{menuitem}|{menubar}{menubar}");
        // As anonymous, the plain edit item vanishes, autohide=disabled keeps it as a disabled
        // item without a link, hideanon removes the home item, and the empty menu bar renders
        // nothing.
        assertTrue(out, out.endsWith("\n|<li class=\"menuitem  disabled\">Edit</li>||\n"));
    }

    @Test
    public void viewAndEditMenusComeFromTheLayout() throws Exception {
        // The layout carries the view and edit menus that the macros render.
        host.runScript("dwr ManageLayoutsDWR.setLayout {layoutId=menus,name=Menus,hmenu.viewMenu=[Home],hmenu.editMenu={menulink:edit}Edit{menulink}}\n");
        String out = render("alice", "{uselayout:menus}{viewmenu}|{editmenu}|{editmenu:hideanon=true}");
        assertTrue(out, out.contains("<a href=\"/confluence/display/DOC/Home\">Home</a>|<a href=\"/confluence/pages/editpage.action?pageId="));
        out = render(null, "{uselayout:menus}{editmenu}|{editmenu:hideanon=true}|");
        // Anonymous users get the edit menu's text without a link, and hideanon=true removes it.
        assertTrue(out, out.endsWith("\nEdit||\n"));
    }

    @Test
    public void iconsFollowTheLayout() throws Exception {
        String out = render("admin", "{menuicon:house}|{menuicon}|{menuicon:pdf|size=20px|tooltip=PDF}");
        // Named icons come from the plug-in's resources at a default size of 16; a missing name
        // renders an error instead.
        assertTrue(out, out.contains("sitebuilder/icons/house.png\" style=\"width: 16;height:16;vertical-align:absmiddle;\" />|"
                + "<span class=\"error\">An icon name is required.</span>|"));
        assertTrue(out, out.contains("icons/pdf.gif\" style=\"width: 20px;height:20px;vertical-align:absmiddle;\"  title=\"PDF\" alt=\"\"/>"));
        out = render("admin", "{menuicon:x\"><b>y}");
        // The icon name is HTML-escaped in the src, so no markup gets through.
        assertTrue(out, out.contains("icons/x&quot;&gt;&lt;b&gt;y.png\"") && !out.contains("<b>"));
        host.runScript("dwr ManageLayoutsDWR.setLayout {layoutId=noicons,name=No_icons,hmenu.showIcons=false}\n");
        out = render("admin", "{uselayout:noicons}{menuicon:house}|{menuicon:house|force=true}");
        // With showIcons=false on the layout, the icon is left out unless force=true.
        assertTrue(out, out.contains("\n|<img src=\"/confluence/download/resources/com.zaldaria.confluence.themes.sitebuilder:sitebuilder/icons/house.png\""));
    }

    @Test
    public void watchItemShowsWhetherThePageIsWatched() throws Exception {
        String wiki = "{watchmenu}{menulink:watch}%Watch% this %page%{menulink}{watchmenu}";
        String unwatched = render("alice", wiki);
        // %Watch% and %page% take the watch state's wording: unwatched shows eye-off, an
        // add-notification link and "Watch this page".
        assertTrue(unwatched, unwatched.contains("icons/eye-off.png") && unwatched.contains("/pages/addpagenotification.action?pageId=")
                && unwatched.contains(">Watch this page</a></li>"));
        // After alice watches the page, the eye icon and "Unwatch" wording appear.
        host.runScript("login alice\nwatch DOC \"" + title(wiki) + "\"\n");
        String watched = render("alice", wiki);
        assertTrue(watched, watched.contains("icons/eye.png") && watched.contains(">Unwatch this page</a></li>"));
        // For anonymous users nothing is rendered after the echoed command.
        assertTrue(render(null, wiki).endsWith("\"\n\n"));
    }

    @Test
    public void linksFollowTheUsersRights() throws Exception {
        String links = "{menulink:edit}Edit{menulink}|{menulink:newpage}New{menulink}|{menulink:login}In{menulink}|"
                + "{menulink:logout}Out{menulink}|{menulink:siteadmin}Admin{menulink}|{menulink:spaceadmin}Space{menulink}|"
                + "{menulink:favourite}Fav{menulink}|{menulink:label|label=intro}Intro{menulink}|{menulink:nosuch}X{menulink}";
        String anonymous = render(null, links);
        // Anonymous users get a link only for login; up to Fav, each other type shows just its
        // text.
        assertTrue(anonymous, anonymous.contains("\nEdit|New|<a href=\"/confluence/login.action\"  rel=\"nofollow\">In</a>|Out|Admin|Space|Fav|"));
        String alice = render("alice", links);
        // alice gets edit, new-page, logout and favourite links, but plain text for login and the
        // admin types.
        assertTrue(alice, alice.contains("/pages/editpage.action?pageId=") && alice.contains("/pages/createpage.action?spaceKey=DOC"));
        assertTrue(alice, alice.contains("|In|<a href=\"/confluence/logout.action\"  rel=\"nofollow\">Out</a>|Admin|Space|"));
        assertTrue(alice, alice.contains("icons/star_grey.png") && alice.contains("/labels/addfavourite.action?entityId="));
        assertTrue(alice, alice.contains("<a href=\"/confluence/label/DOC/intro\""));
        // Quotes in the space parameter are URL-encoded as %22, and "$1" in the text is output
        // literally.
        String quoted = render("alice", "{menulink:advanced|space=A\"onclick=\"x}$1 on %ceotitle%{menulink}");
        assertTrue(quoted, quoted.contains("<a href=\"/confluence/spaces/viewspacesummary.action?key=A%22onclick=%22x\"  rel=\"nofollow\">$1 on "));
        assertTrue(alice, alice.contains("<span class=\"error\">unrecognised link type &#39;nosuch&#39;.</span>"));
        String admin = render("admin", links);
        // Admin additionally gets the site and space administration links.
        assertTrue(admin, admin.contains("/admin/console.action") && admin.contains("/spaces/spaceadmin.action?key=DOC"));
        host.runScript("login admin\nfavourite DOC \"" + title(links) + "\"\n");
        // Once favoured, the page's link switches to removing the favourite.
        assertTrue(render("admin", links).contains("/labels/removefavourite.action?entityId="));
    }

    @Test
    public void layoutSwitchLinksLatchTheLayout() throws Exception {
        String out = render("alice", "{menulink:home|layout=BLUE|latch=true}Blue{menulink}|{menulink:use-layout|layoutId=BLUE|latch=false}X{menulink}");
        // layout and latch, or layoutId and latch for use-layout, become query parameters of the
        // link.
        assertTrue(out, out.contains("/display/DOC?layoutId=BLUE&latch=true\""));
        assertTrue(out, out.contains("decorator=normal&layoutId=BLUE&latch=false"));
        assertFalse(out, out.contains("latchLayout"));
    }

    @Test
    public void webItemsAreLinkedInsideAPanel() throws Exception {
        String[] out = host.runScript("webitem system.page/info history /pages/viewpreviousversions.action?pageId=$helper.page.id \"Page history\"\n"
                + "dwr ManageLayoutsDWR.setLayout {layoutId=web,name=Web,footer.content={menulink:webui|location=system.page|key=history}{menulink}}\n"
                + "page DOC \"Web\"\n{uselayout:web}{menulink:webui|location=system.page|key=history}{menulink}\n.\nview DOC \"Web\"\n").split("\n== ");
        // The script output is split on the "== " marker lines, and the page view is the last
        // part.
        String view = out[out.length - 1];
        // Inside the layout's footer panel the web item becomes its link with the page id filled
        // in; in the page body it renders an error.
        assertTrue(view, view.matches("(?s).*<div class=\"atb-footer\" id=\"atb-footer\"><a href=\"/confluence/pages/viewpreviousversions.action\\?pageId=\\d+\"  rel=\"\">Page history</a></div>.*"));
        assertTrue(view, view.contains("This menuitem may only be used within a builder panel"));
    }
}
