/*
 * Stand-in for the Confluence host: boots the in-memory host, loads the plug-in from its
 * descriptor and dwr.xml, and runs a script of commands, calling the plug-in as Confluence would.
 */
package standin;

import bucket.cache.CacheManager;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.security.delegate.SpacePermissionsDelegate;
import com.atlassian.confluence.themes.ColourScheme;
import com.atlassian.confluence.themes.ColourSchemeManager;
import com.atlassian.confluence.plugin.descriptor.ThemeModuleDescriptor;
import com.atlassian.confluence.themes.GlobalHelper;
import com.atlassian.confluence.themes.ThemeManager;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.confluence.themes.events.ColourSchemeChangedEvent;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.webresource.WebResourceManager;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.model.WebLink;
import com.atlassian.confluence.labels.LabelManager;
import com.atlassian.confluence.labels.Namespace;
import com.atlassian.confluence.mail.Mail;
import com.atlassian.confluence.mail.MailAccountManager;
import com.atlassian.confluence.mail.MailContentManager;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.renderer.wysiwyg.WysiwygConverter;
import com.atlassian.confluence.mail.notification.NotificationManager;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.security.PermissionCheckDispatcher;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.security.delegate.BlogPostPermissionsDelegate;
import com.atlassian.confluence.security.delegate.CommentPermissionsDelegate;
import com.atlassian.confluence.security.delegate.PagePermissionsDelegate;
import com.atlassian.mail.server.MailServerManager;
import com.atlassian.user.User;
import com.atlassian.renderer.links.LinkResolver;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.templates.PageTemplate;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.search.ConfluenceIndexer;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.spring.container.ContainerManager;
import com.opensymphony.module.sitemesh.parser.HTMLPageParser;
import com.opensymphony.webwork.ServletActionContext;
import com.opensymphony.webwork.config.Configuration;
import com.opensymphony.webwork.dispatcher.SessionMap;
import com.opensymphony.webwork.dispatcher.multipart.MultiPartRequestWrapper;
import com.opensymphony.xwork.ActionContext;
import com.opensymphony.xwork.util.InstantiatingNullHandler;
import com.opensymphony.xwork.util.OgnlValueStack;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.customware.license.support.LicenseUtils;

import net.sf.hibernate.Session;
import net.sf.hibernate.SessionFactory;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.orm.hibernate.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import sun.security.x509.X500Name;

public class Host {
    public static final String PLUGIN_KEY = "com.zaldaria.confluence.themes.sitebuilder";
    private static final String[] SINGLETONS = { "com.zaldaria.confluence.builder.layouts.LayoutManager",
            "com.zaldaria.confluence.builder.permissions.BuilderPermissionManager",
            "com.zaldaria.confluence.builder.resources.CssCacheManager",
            "com.zaldaria.confluence.builder.themeadmin.DashboardManager",
            "com.zaldaria.confluence.builder.sortedpages.SortedPageManager",
            "com.zaldaria.confluence.compat23.bandana.PseudoBandanaManager" };

    /** Macro name to class, as the descriptor registers them. */
    final Map macros = new HashMap();
    /** Action path ("/ns/name.action") to its descriptor element. */
    final Map actions = new HashMap();
    /** DWR javascript name to class. */
    final Map dwr = new HashMap();
    final List listeners = new ArrayList();
    /** Velocity context key to the class the descriptor puts there. */
    final Map contextItems = new HashMap();
    /** Decorator name ("main", "printable") to the view that draws it. */
    final Map decorators = new HashMap();

    final UserAccessor userAccessor = new UserAccessor();
    final SpaceManager spaceManager = new SpaceManager();
    final PageManager pageManager = new PageManager();
    final BootstrapManager bootstrapManager = new BootstrapManager();
    final Renderer renderer = new Renderer(this);
    final ColourSchemeManager colourSchemeManager = new ColourSchemeManager();
    final PluginAccessor pluginAccessor = new PluginAccessor();
    final NotificationManager notificationManager = new NotificationManager();
    final LabelManager labelManager = new LabelManager();
    final WebInterfaceManager webInterfaceManager = new WebInterfaceManager();
    final PageTemplateManager pageTemplateManager = new PageTemplateManager();
    final ThemeManager themeManager = new ThemeManager();
    final MailContentManager mailContentManager = new MailContentManager();
    /** The mails the script made, by "KEY:subject". */
    private final Map mails = new HashMap();
    private MockHttpSession session = new MockHttpSession();

    public Host() throws Exception {
        ContainerManager.register("userAccessor", userAccessor);
        ContainerManager.register("spaceManager", spaceManager);
        ContainerManager.register("pageManager", pageManager);
        ContainerManager.register("contentEntityManager", pageManager);
        ContainerManager.register("bootstrapManager", bootstrapManager);
        ContainerManager.register("settingsManager", new SettingsManager());
        ContainerManager.register("bandanaManager", new BandanaManager());
        ContainerManager.register("permissionManager", new PermissionManager());
        ContainerManager.register("i18NBeanFactory", new I18NBeanFactory());
        ContainerManager.register("wikiStyleRenderer", renderer);
        ContainerManager.register("subRenderer", renderer);
        ContainerManager.register("cacheManager", new CacheManager());
        ContainerManager.register("transactionManager", new NoTransactionManager());
        ContainerManager.register("spacePermissionsDelegate", new SpacePermissionsDelegate());
        ContainerManager.register("linkResolver", new LinkResolver());
        ContainerManager.register("webResourceManager", new WebResourceManager());
        ContainerManager.register("colourSchemeManager", colourSchemeManager);
        ContainerManager.register("themeManager", themeManager);
        ContainerManager.register("localeManager", new LocaleManager());
        ContainerManager.register("contentPropertyManager", new ContentPropertyManager());
        ContainerManager.register("pluginAccessor", pluginAccessor);
        ContainerManager.register("spacePermissionManager", new SpacePermissionManager());
        ContainerManager.register("pagePermissionsDelegate", new PagePermissionsDelegate());
        ContainerManager.register("blogPostPermissionsDelegate", new BlogPostPermissionsDelegate());
        ContainerManager.register("commentPermissionsDelegate", new CommentPermissionsDelegate());
        ContainerManager.register("permissionCheckDispatcher", new PermissionCheckDispatcher());
        ContainerManager.register("notificationManager", notificationManager);
        ContainerManager.register("labelManager", labelManager);
        ContainerManager.register("mailAccountManager", new MailAccountManager());
        ContainerManager.register("mailServerManager", new MailServerManager());
        ContainerManager.register("attachmentManager", new AttachmentManager());
        ContainerManager.register("webInterfaceManager", webInterfaceManager);
        ContainerManager.register("pageTemplateManager", pageTemplateManager);
        ContainerManager.register("mailContentManager", mailContentManager);
        ContainerManager.register("wysiwygConverter", new WysiwygConverter());
        ContainerManager.register("indexer", new ConfluenceIndexer());
        ContainerManager.register("sessionFactory", sessionFactory());
        for (String name : new String[] { "spacePermissionsDelegate", "linkResolver", "webResourceManager", "spacePermissionManager",
                "pagePermissionsDelegate", "blogPostPermissionsDelegate", "commentPermissionsDelegate", "mailContentManager" })
            ContainerManager.autowireComponent(ContainerManager.getComponent(name));
        Configuration.set("webwork.multipart.parser", "jakarta");
        AuthenticatedUserThreadLocal.setUser(null);
        resetSingletons();
        loadDescriptor();
    }

    /**
     * A Hibernate session factory whose one session, bound to this thread as Spring binds it, does
     * nothing: the stand-in keeps its data in memory.
     */
    private static Object sessionFactory() {
        java.lang.reflect.InvocationHandler nothing = (proxy, method, args) -> {
            Class type = method.getReturnType();
            if (method.getName().equals("equals"))
                return proxy == args[0];
            if (method.getName().equals("hashCode"))
                return System.identityHashCode(proxy);
            if (type == boolean.class)
                return method.getName().equals("isOpen") || method.getName().equals("isConnected");
            return type.isPrimitive() && type != void.class ? 0 : null;
        };
        ClassLoader loader = Host.class.getClassLoader();
        Object factory = java.lang.reflect.Proxy.newProxyInstance(loader, new Class[] { SessionFactory.class }, nothing);
        Session session = (Session) java.lang.reflect.Proxy.newProxyInstance(loader, new Class[] { Session.class }, nothing);
        TransactionSynchronizationManager.bindResource(factory, new SessionHolder(session));
        return factory;
    }

    /** A fresh start of the plug-in: its singletons are made again, from this host's components. */
    private static void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Class type = Class.forName(name);
            for (java.lang.reflect.Field field : type.getDeclaredFields())
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                } else if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) && field.getType() == HashMap.class) {
                    field.setAccessible(true);
                    ((Map) field.get(null)).clear();
                }
        }
    }

    private void loadDescriptor() throws Exception {
        Document plugin = new SAXReader().read(getClass().getClassLoader().getResource("atlassian-plugin.xml"));
        pluginAccessor.addPlugin(new Plugin(plugin.getRootElement().attributeValue("key"), plugin.getRootElement().element("plugin-info").elementText("version")));
        for (Iterator i = plugin.getRootElement().elements().iterator(); i.hasNext();) {
            Element module = (Element) i.next();
            String kind = module.getName();
            if (kind.equals("resource") && "i18n".equals(module.attributeValue("type")))
                I18NBean.addLocation(module.attributeValue("location"));
            else if (kind.equals("macro"))
                macros.put(module.attributeValue("name"), Class.forName(module.attributeValue("class")));
            else if (kind.equals("theme"))
                themeManager.addThemeDescriptor(new ThemeModuleDescriptor(PLUGIN_KEY, module.attributeValue("key"), module.attributeValue("name")));
            else if (kind.equals("velocity-context-item"))
                contextItems.put(module.attributeValue("context-key"), Class.forName(module.attributeValue("class")));
            else if (kind.equals("layout"))
                decorators.put(module.attributeValue("overrides").replaceAll(".*/|\\.vmd$", ""), module.element("resource").attributeValue("location"));
            else if (kind.equals("listener"))
                listeners.add(create(Class.forName(module.attributeValue("class"))));
            else if (kind.equals("xwork"))
                for (Iterator p = module.elements("package").iterator(); p.hasNext();) {
                    Element pkg = (Element) p.next();
                    for (Iterator a = pkg.elements("action").iterator(); a.hasNext();) {
                        Element action = (Element) a.next();
                        actions.put(pkg.attributeValue("namespace") + "/" + action.attributeValue("name") + ".action", action);
                    }
                }
        }
        Document dwrXml = new SAXReader().read(getClass().getClassLoader().getResource("dwr.xml"));
        for (Iterator i = dwrXml.getRootElement().element("allow").elements("create").iterator(); i.hasNext();) {
            Element create = (Element) i.next();
            dwr.put(create.attributeValue("javascript"), Class.forName(create.element("param").attributeValue("value")));
        }
    }

    /** Creates and autowires an object, as Confluence does for every plug-in module. */
    Object create(Class type) throws Exception {
        Object object = type.getDeclaredConstructor().newInstance();
        ContainerManager.autowireComponent(object);
        return object;
    }

    public static void main(String[] args) throws Exception {
        Host host = new Host();
        System.out.print(host.runScript(new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8")));
        System.exit(0);
    }

    /** Runs every command of the script and returns what each printed, under the command's line. */
    public String runScript(String script) throws Exception {
        BufferedReader in = new BufferedReader(new StringReader(script));
        StringBuffer out = new StringBuffer();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#"))
                continue;
            out.append("== ").append(line).append('\n');
            try {
                out.append(run(line, in)).append('\n');
            } catch (Exception e) {
                out.append("failed: ").append(e).append('\n');
            }
        }
        return out.toString();
    }

    /** Splits a command line into words; a quoted part (also after "name=") stays one word. */
    static List words(String line) {
        List words = new ArrayList();
        Matcher m = Pattern.compile("(\\S*?)\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find())
            words.add(m.group(3) != null ? m.group(3) : m.group(1) + m.group(2));
        return words;
    }

    /** The name=value words from index on, "id:KEY:TITLE" values resolved. */
    Map params(List words, int from) {
        Map params = new LinkedHashMap();
        for (int i = from; i < words.size(); i++) {
            String word = (String) words.get(i);
            int eq = word.indexOf('=');
            if (eq > 0)
                params.put(word.substring(0, eq), resolve(word.substring(eq + 1)));
        }
        return params;
    }

    /** The lines up to one holding only ".". */
    static String body(BufferedReader in) throws Exception {
        StringBuffer body = new StringBuffer();
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("."))
            body.append(body.length() > 0 ? "\n" : "").append(line);
        return body.toString();
    }

    public String run(String line, BufferedReader in) throws Exception {
        List w = words(line);
        String command = (String) w.get(0);
        if (command.equals("user")) {
            userAccessor.addUser((String) w.get(1));
            if (w.size() > 2 && w.get(2).equals("admin"))
                userAccessor.addMembership(UserAccessor.CONFLUENCE_ADMINS, (String) w.get(1));
            return "user " + w.get(1);
        }
        if (command.equals("login")) {
            AuthenticatedUserThreadLocal.setUser(userAccessor.getUser((String) w.get(1)));
            session = new MockHttpSession();
            return "logged in as " + AuthenticatedUserThreadLocal.getUser();
        }
        if (command.equals("logout")) {
            AuthenticatedUserThreadLocal.setUser(null);
            session = new MockHttpSession();
            return "logged out";
        }
        if (command.equals("home")) {
            bootstrapManager.setConfluenceHome(new File((String) w.get(1)).getAbsolutePath());
            return "home " + bootstrapManager.getConfluenceHome();
        }
        if (command.equals("space")) {
            Space space = new Space((String) w.get(1));
            space.setName((String) w.get(2));
            space.setCreatorName(currentUserName());
            space.getDescription().setCreatorName(currentUserName());
            spaceManager.saveSpace(space);
            return "space " + space.getKey();
        }
        if (command.equals("template")) {
            Space space = w.size() > 2 ? spaceManager.getSpace((String) w.get(2)) : null;
            pageTemplateManager.savePageTemplate(new PageTemplate((String) w.get(1), body(in), space));
            return "template " + w.get(1);
        }
        if (command.equals("page") || command.equals("blog")) {
            Space space = spaceManager.getSpace((String) w.get(1));
            AbstractPage page = command.equals("blog") ? (AbstractPage) new BlogPost() : new Page();
            page.setSpace(space);
            page.setTitle((String) w.get(2));
            page.setCreatorName(currentUserName());
            Map params = params(w, 3);
            if (params.get("parent") != null)
                ((Page) page).setParent(pageManager.getPage(space.getKey(), (String) params.get("parent")));
            if (params.get("date") != null) {
                page.setCreationDate(new java.text.SimpleDateFormat("yyyy-MM-dd").parse((String) params.get("date")));
                page.setLastModificationDate(page.getCreationDate());
            }
            if (params.get("labels") != null)
                for (String label : ((String) params.get("labels")).split(","))
                    page.getLabels().add(new Label(label));
            page.setContent(body(in));
            pageManager.saveContentEntity(page, null);
            return command + " " + page.getId() + " " + page.getTitle();
        }
        if (command.equals("render")) {
            ContentEntityObject page = pageManager.getPage((String) w.get(1), (String) w.get(2));
            request(params(w, 3), null);
            return renderer.convertWikiToXHtml(page.toPageContext(), page.getContent());
        }
        if (command.equals("watch") || command.equals("favourite")) {
            Space space = spaceManager.getSpace((String) w.get(1));
            Page page = w.size() > 2 ? pageManager.getPage(space.getKey(), (String) w.get(2)) : null;
            User user = AuthenticatedUserThreadLocal.getUser();
            if (command.equals("favourite"))
                labelManager.addLabel(page != null ? (ContentEntityObject) page : space.getDescription(), new Label("favourite", Namespace.PERSONAL, user.getName()));
            else if (page != null)
                notificationManager.addPageNotification(user, page);
            else
                notificationManager.addSpaceNotification(user, space);
            return command + " " + (page != null ? page.getTitle() : space.getKey()) + " for " + user;
        }
        if (command.equals("mail")) {
            Mail mail = new Mail();
            mail.setSpace(spaceManager.getSpace((String) w.get(1)));
            mail.setSubject((String) w.get(2));
            Map params = params(w, 3);
            mail.setFrom((String) params.get("from"));
            mail.setRecipients((String) params.get("to"));
            mail.setMessageId("<" + mail.getId() + "@example.com>");
            mail.setInReplyTo((String) params.get("inreplyto"));
            mail.setSentDate(mail.getCreationDate());
            mail.setContent(body(in));
            AttachmentManager attachments = (AttachmentManager) ContainerManager.getComponent("attachmentManager");
            if (params.get("attach") != null)
                for (String path : ((String) params.get("attach")).split(",")) {
                    File file = new File(path);
                    Attachment attachment = new Attachment(file.getName(), "application/octet-stream", file.length(), "From the mail");
                    mail.addAttachment(attachment);
                    attachments.saveAttachment(attachment, null, new java.io.FileInputStream(file));
                }
            mailContentManager.saveMail(mail);
            mails.put(mail.getSpaceKey().toUpperCase() + ":" + mail.getSubject(), mail);
            return "mail " + mail.getId() + " " + mail.getSubject();
        }
        if (command.equals("mailserver")) {
            ((MailServerManager) ContainerManager.getComponent("mailServerManager")).addServer((String) w.get(1));
            return "mail server " + w.get(1);
        }
        if (command.equals("webitem")) {
            WebItemModuleDescriptor item = new WebItemModuleDescriptor();
            item.setKey((String) w.get(2));
            item.setDescription((String) w.get(4));
            item.setLink(new WebLink((String) w.get(3), item));
            webInterfaceManager.addItem((String) w.get(1), item);
            return "web item " + item.getKey();
        }
        if (command.equals("view"))
            return view((String) w.get(1), w.size() > 2 ? (String) w.get(2) : null, params(w, 2));
        if (command.equals("action"))
            return action((String) w.get(1), params(w, 2), w);
        if (command.equals("dwr"))
            return dwr(w);
        if (command.equals("event"))
            return event(w);
        if (command.equals("certificate"))
            return certificate((String) w.get(1), (String) w.get(2), (String) w.get(3));
        throw new IllegalArgumentException("unknown command " + command);
    }

    private String currentUserName() {
        return AuthenticatedUserThreadLocal.getUser() == null ? null : AuthenticatedUserThreadLocal.getUser().getName();
    }

    /**
     * Makes the request of one command and binds it, with a fresh response, for the plug-in. A
     * file word "file:FIELD=PATH" posts that file in a multipart request; with no path, the form is
     * posted with the file field left empty.
     */
    HttpServletRequest request(Map params, String fileWord) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/");
        request.setContextPath(bootstrapManager.getWebAppContextPath());
        request.setSession(session);
        if (AuthenticatedUserThreadLocal.getUser() != null)
            request.setRemoteUser(AuthenticatedUserThreadLocal.getUser().getName());
        for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            request.addParameter((String) e.getKey(), (String) e.getValue());
        }
        HttpServletRequest result = request;
        if (fileWord != null) {
            String field = fileWord.substring(5, fileWord.indexOf('='));
            String path = fileWord.substring(fileWord.indexOf('=') + 1);
            File file = new File(path);
            String boundary = "----standin";
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
            }
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + (path.length() == 0 ? "" : file.getName())
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            if (path.length() > 0)
                body.write(Files.readAllBytes(file.toPath()));
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            request.setMethod("POST");
            request.setContentType("multipart/form-data; boundary=" + boundary);
            request.setContent(body.toByteArray());
            result = new MultiPartRequestWrapper(request, System.getProperty("java.io.tmpdir"), 10 * 1024 * 1024);
        }
        ActionContext.setContext(new ActionContext(new HashMap()));
        ActionContext.getContext().setParameters(new HashMap(request.getParameterMap()));
        ActionContext.getContext().setSession(new SessionMap(request));
        ServletActionContext.setRequest(result);
        ServletActionContext.setResponse(new MockHttpServletResponse());
        return result;
    }

    /** Creates, autowires and fills the action as xwork does, runs its method and renders its view. */
    String action(String path, Map params, List words) throws Exception {
        Element config = (Element) actions.get(path.replaceAll("\\?.*", ""));
        if (config == null)
            throw new IllegalArgumentException("no action " + path);
        String fileWord = null;
        for (Iterator i = words.iterator(); i.hasNext();) {
            String word = (String) i.next();
            if (word.startsWith("file:"))
                fileWord = word;
        }
        HttpServletRequest request = request(params, fileWord);
        Object action = create(Class.forName(config.attributeValue("class")));
        OgnlValueStack stack = stack(action);
        for (Iterator i = params.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            stack.setValue((String) e.getKey(), new String[] { (String) e.getValue() });
        }
        String method = config.attributeValue("method") == null ? "execute" : config.attributeValue("method");
        String result = (String) action.getClass().getMethod(method).invoke(action);
        StringBuffer out = new StringBuffer("result: " + result + "\n");
        MockHttpServletResponse response = (MockHttpServletResponse) ServletActionContext.getResponse();
        for (Iterator i = response.getHeaderNames().iterator(); i.hasNext();) {
            String name = (String) i.next();
            out.append("header: ").append(name).append(": ").append(response.getHeader(name)).append('\n');
        }
        if (response.getContentAsString().length() > 0)
            out.append(response.getContentAsString()).append('\n');
        for (Iterator i = config.elements("result").iterator(); i.hasNext();) {
            Element view = (Element) i.next();
            if (view.attributeValue("name").equals(result)) {
                Map context = new HashMap();
                context.put("action", action);
                context.put("req", request);
                out.append(VelocityUtils.getRenderedTemplate(view.getTextTrim(), context));
            }
        }
        return out.toString();
    }

    /**
     * Shows a page as Confluence does: renders its body in the page's context, then draws it
     * through the theme's decorator ("decorator=printable" picks the printable one).
     */
    String view(String key, String title, Map params) throws Exception {
        if (key.equals("@dashboard"))
            return dashboard(params);
        Page page = pageManager.getPage(key, title);
        HttpServletRequest request = request(params, null);
        String body = renderer.convertWikiToXHtml(page.toPageContext(), page.getContent());
        String html = "<html><head><title>" + GeneralUtil.htmlEncode(page.getTitle()) + "</title></head><body><content tag=\"spacekey\">"
                + page.getSpaceKey() + "</content>" + body + "</body></html>";
        com.opensymphony.module.sitemesh.parser.AbstractPage sitemeshPage =
                (com.opensymphony.module.sitemesh.parser.AbstractPage) new HTMLPageParser().parse(html.toCharArray());
        String decorator = params.get("decorator") == null ? "main" : (String) params.get("decorator");
        StringBuffer labels = new StringBuffer();
        for (Iterator i = page.getLabels().iterator(); i.hasNext();)
            labels.append(((Label) i.next()).getName()).append(i.hasNext() ? " " : "");
        StringBuffer breadcrumbs = new StringBuffer("<span id=\"breadcrumbs\"><a href=\"/dashboard.action\">Dashboard</a>");
        breadcrumbs.append(" &gt; <a href=\"/display/" + key + "\">" + page.getSpace().getName() + "</a>");
        List trail = page.getAncestors();
        trail.add(page);
        for (Iterator i = trail.iterator(); i.hasNext();) {
            Page p = (Page) i.next();
            breadcrumbs.append(" &gt; <a href=\"" + p.getUrlPath() + "\">" + GeneralUtil.htmlEncode(p.getTitle()) + "</a>");
        }
        return decorate(request, new GlobalHelper(page, page.getSpace()), sitemeshPage, labels.toString(), "page", decorator,
                breadcrumbs.append("</span>").toString());
    }

    /** The dashboard, drawn by the theme's dashboard decorator ("view @dashboard"). */
    String dashboard(Map params) throws Exception {
        HttpServletRequest request = request(params, null);
        String html = "<html><head><title>Dashboard</title></head><body></body></html>";
        return decorate(request, new GlobalHelper(null, null), (com.opensymphony.module.sitemesh.parser.AbstractPage) new HTMLPageParser().parse(html.toCharArray()),
                "", "dashboard", "dashboard", "<span id=\"breadcrumbs\"><a href=\"/dashboard.action\">Dashboard</a></span>");
    }

    /** Draws a page through a decorator with what Confluence puts in a decorator's context. */
    private String decorate(HttpServletRequest request, GlobalHelper helper, com.opensymphony.module.sitemesh.parser.AbstractPage sitemeshPage,
            String labels, String kind, String decorator, String breadcrumbs) throws Exception {
        Map context = new HashMap();
        context.put("req", request);
        context.put("helper", helper);
        context.put("sitemeshPage", sitemeshPage);
        context.put("body", sitemeshPage.getBody());
        context.put("title", sitemeshPage.getTitle());
        context.put("labels", labels);
        context.put("mode", "view");
        context.put("context", kind);
        context.put("decorator", decorator);
        context.put("breadcrumbs", breadcrumbs);
        context.put("generalUtil", new GeneralUtil());
        for (Iterator i = contextItems.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            context.put(e.getKey(), create((Class) e.getValue()));
        }
        return VelocityUtils.getRenderedTemplate((String) decorators.get(decorator), context);
    }

    /**
     * "event colourscheme [KEY] [colour=value ...]": changes the site's (or the space's own)
     * colour scheme and tells the listeners, as Confluence does.
     */
    String event(List w) {
        String key = w.size() > 2 && ((String) w.get(2)).indexOf('=') < 0 ? (String) w.get(2) : null;
        ColourScheme scheme = key == null ? colourSchemeManager.getGlobalColourScheme() : colourSchemeManager.getOrCreateSpaceColourScheme(key);
        for (Iterator i = params(w, 2).entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            scheme.set((String) e.getKey(), (String) e.getValue());
        }
        Event event = new ColourSchemeChangedEvent(scheme);
        int told = 0;
        for (Iterator i = listeners.iterator(); i.hasNext();) {
            EventListener listener = (EventListener) i.next();
            if (java.util.Arrays.asList(listener.getHandledEventClasses()).contains(event.getClass())) {
                listener.handleEvent(event);
                told++;
            }
        }
        return "colour scheme changed; listeners told: " + told;
    }

    /**
     * Creates a self-signed certificate in a new key store at the path, imports it into that store
     * again under "ALIAS-imported", and lists the store.
     */
    String certificate(String path, String alias, String name) throws Exception {
        java.security.cert.Certificate cert;
        try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
            cert = LicenseUtils.createCertificate(alias, "storepass", "keypass", new X500Name(name), null, out);
        }
        byte[] store = Files.readAllBytes(new File(path).toPath());
        try (java.io.OutputStream out = new java.io.FileOutputStream(path)) {
            LicenseUtils.importCertificate(alias + "-imported", "storepass", cert, new java.io.ByteArrayInputStream(store), out);
        }
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("JKS");
        try (java.io.InputStream in = new java.io.FileInputStream(path)) {
            keyStore.load(in, "storepass".toCharArray());
        }
        StringBuffer out = new StringBuffer("certificate " + ((java.security.cert.X509Certificate) cert).getSubjectX500Principal());
        out.append("\nholder " + LicenseUtils.formatX500Principal(((java.security.cert.X509Certificate) cert).getSubjectX500Principal()));
        for (String a : java.util.Collections.list(keyStore.aliases()))
            out.append("\n" + a + (keyStore.isKeyEntry(a) ? " key" : " trusted certificate"));
        return out.toString();
    }

    /**
     * Calls a method of a DWR object with arguments converted to its parameter types.
     */
    String dwr(List w) throws Exception {
        String call = (String) w.get(1);
        Class type = (Class) dwr.get(call.substring(0, call.indexOf('.')));
        String name = call.substring(call.indexOf('.') + 1);
        request(new HashMap(), null);
        Object target = create(type);
        Method[] methods = type.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] types = methods[i].getParameterTypes();
            if (methods[i].getName().equals(name) && types.length == w.size() - 2) {
                Object[] args = new Object[types.length];
                for (int a = 0; a < args.length; a++) {
                    args[a] = convert(resolve((String) w.get(a + 2)), types[a]);
                }
                return show(methods[i].invoke(target, args));
            }
        }
        throw new IllegalArgumentException("no method " + call);
    }

    /** A value stack on the object that, as xwork's parameters do, makes nested beans it meets null. */
    static OgnlValueStack stack(Object object) {
        OgnlValueStack stack = new OgnlValueStack();
        stack.getContext().put(InstantiatingNullHandler.CREATE_NULL_OBJECTS, Boolean.TRUE);
        stack.push(object);
        return stack;
    }

    /** "id:KEY:TITLE" as the id of that page, or of the mail of that subject; other words as they are. */
    String resolve(String word) {
        if (!word.startsWith("id:"))
            return word;
        String key = word.split(":")[1];
        String title = word.substring(word.indexOf(':', 3) + 1);
        Mail mail = (Mail) mails.get(key.toUpperCase() + ":" + title);
        return mail != null ? mail.getIdAsString() : pageManager.getPage(key, title).getIdAsString();
    }

    /** Turns a script word into a value of the type: "null", numbers, booleans, [a,b] lists, {a=b} beans. */
    static Object convert(String word, Class type) throws Exception {
        if (word.equals("null"))
            return null;
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(word);
        if (type == long.class || type == Long.class)
            return Long.valueOf(word);
        if (type == boolean.class || type == Boolean.class)
            return Boolean.valueOf(word);
        if (word.startsWith("[") && (type.isAssignableFrom(ArrayList.class) || type.isArray())) {
            List list = new ArrayList();
            String inner = word.substring(1, word.length() - 1);
            if (inner.length() > 0)
                for (String s : inner.split(","))
                    list.add(s.trim());
            return type.isArray() ? list.toArray(new String[0]) : list;
        }
        if (word.startsWith("{") && type != String.class) {
            Object bean = type.getDeclaredConstructor().newInstance();
            OgnlValueStack stack = stack(bean);
            String inner = word.substring(1, word.length() - 1);
            if (inner.length() > 0)
                for (String pair : inner.split(",(?![^\\[]*\\])")) {
                    String value = pair.substring(pair.indexOf('=') + 1);
                    stack.setValue(pair.substring(0, pair.indexOf('=')).trim(), value.startsWith("[") ? convert(value, ArrayList.class) : value);
                }
            return bean;
        }
        return word;
    }

    /** Prints a returned value: lists and maps by their entries, the plug-in's beans by their properties. */
    static String show(Object value) throws Exception {
        if (value instanceof Collection) {
            StringBuffer out = new StringBuffer("[");
            for (Iterator i = ((Collection) value).iterator(); i.hasNext();)
                out.append(show(i.next())).append(i.hasNext() ? ", " : "");
            return out.append("]").toString();
        }
        if (value instanceof Object[])
            return show(java.util.Arrays.asList((Object[]) value));
        if (value != null && value.getClass().getName().startsWith("com.zaldaria.")) {
            StringBuffer out = new StringBuffer("{");
            PropertyDescriptor[] props = Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors();
            for (int i = 0; i < props.length; i++)
                if (props[i].getReadMethod() != null)
                    out.append(i > 0 ? ", " : "").append(props[i].getName()).append('=').append(show(props[i].getReadMethod().invoke(value)));
            return out.append("}").toString();
        }
        return String.valueOf(value);
    }
}
