/*
 * Stand-in for the Confluence host's wiki renderer: runs the macros found in markup by the names
 * the plug-in registers, and turns "*" lists, [links] and "----" (also as a list item) into HTML;
 * other text passes.
 */
package standin;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.renderer.v2.macro.BaseMacro;
import com.atlassian.renderer.v2.macro.MacroException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Renderer implements WikiStyleRenderer, SubRenderer {
    private static final Pattern MACRO = Pattern.compile("\\{([a-zA-Z][\\w-]*)(?::([^}]*))?\\}");
    private static final Pattern LINK = Pattern.compile("\\[(?:([^\\]|]*)\\|)?([^\\]]+)\\]");
    private static final Pattern LIST_ITEM = Pattern.compile("^\\s*(\\*+)\\s+(.*)$");
    private final Host host;

    Renderer(Host host) {
        this.host = host;
    }

    public String convertWikiToXHtml(RenderContext context, String wiki) {
        return render(wiki, context, RenderMode.ALL);
    }

    public String render(String wiki, RenderContext context) {
        return render(wiki, context, RenderMode.ALL);
    }

    /**
     * The mode argument is only handed on to nested macro bodies and never limits what this stub
     * converts, unlike the Atlassian renderer, where a RenderMode decides which kinds of markup
     * get rendered.
     */
    public String render(String wiki, RenderContext context, RenderMode mode) {
        if (wiki == null)
            return "";
        List pieces = new ArrayList();
        StringBuffer text = new StringBuffer();
        Matcher m = MACRO.matcher(wiki);
        int pos = 0;
        while (m.find(pos)) {
            text.append(wiki, pos, m.start());
            String name = m.group(1);
            Class type = (Class) host.macros.get(name);
            String html;
            pos = m.end();
            if (type == null) {
                html = "<span class=\"error\">Unknown macro: {" + name + "}</span>";
            } else {
                try {
                    BaseMacro macro = (BaseMacro) host.create(type);
                    String body = null;
                    if (macro.hasBody()) {
                        Matcher end = Pattern.compile("\\{" + Pattern.quote(name) + "(:[^}]*)?\\}").matcher(wiki);
                        int depth = 1;
                        for (int from = pos; depth > 0 && end.find(from); from = end.end())
                            if ((depth += end.group(1) != null ? 1 : -1) == 0) {
                                body = wiki.substring(pos, end.start());
                                pos = end.end();
                            }
                        RenderMode bodyMode = macro.getBodyRenderMode();
                        if (body != null && bodyMode != null && bodyMode != RenderMode.NO_RENDER)
                            body = render(body, context, bodyMode);
                    }
                    html = macro.execute(params(m.group(2)), body, context);
                } catch (MacroException e) {
                    html = "<span class=\"error\">" + GeneralUtil.htmlEncode(e.getMessage()) + "</span>";
                } catch (Exception e) {
                    html = "<span class=\"error\">Error formatting macro: " + name + ": " + GeneralUtil.htmlEncode(String.valueOf(e)) + "</span>";
                }
            }
            text.append('\uE000').append(pieces.size()).append('\uE000');
            pieces.add(html);
        }
        text.append(wiki.substring(pos));
        String html = lines(text.toString(), context);
        for (int i = pieces.size() - 1; i >= 0; i--)
            html = html.replace("\uE000" + i + "\uE000", String.valueOf(pieces.get(i)));
        return html;
    }

    /** "default|a=b|c=d": the first part without "=" is parameter "0". */
    static Map params(String text) {
        Map params = new HashMap();
        if (text != null)
            for (String part : text.split("\\|")) {
                int eq = part.indexOf('=');
                if (eq < 0)
                    params.put("0", part.trim());
                else
                    params.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        return params;
    }

    private String lines(String text, RenderContext context) {
        StringBuffer out = new StringBuffer();
        int depth = 0;
        for (String line : text.split("\n", -1)) {
            Matcher item = LIST_ITEM.matcher(line);
            int level = item.matches() ? item.group(1).length() : 0;
            for (; depth > level; depth--)
                out.append("</li></ul>");
            if (level > 0) {
                if (level > depth) {
                    for (; depth < level; depth++)
                        out.append("<ul><li>");
                } else
                    out.append("</li><li>");
                out.append(item.group(2).trim().equals("----") ? "<hr/>" : links(item.group(2), context));
            } else if (line.trim().equals("----"))
                out.append("<hr/>\n");
            else if (line.length() > 0)
                out.append(links(line, context)).append('\n');
        }
        for (; depth > 0; depth--)
            out.append("</li></ul>");
        return out.toString().trim();
    }

    /** [title], [KEY:title], [alias|target] and [alias|http://...] as links. */
    private String links(String line, RenderContext context) {
        Matcher m = LINK.matcher(line);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String target = m.group(2).trim();
            String href;
            if (target.matches("[a-z]+://.*")) {
                href = target;
            } else {
                String key = context instanceof PageContext ? ((PageContext) context).getSpaceKey() : null;
                String title = target;
                if (target.indexOf(':') > 0) {
                    key = target.substring(0, target.indexOf(':'));
                    title = target.substring(target.indexOf(':') + 1);
                }
                href = host.bootstrapManager.getWebAppContextPath() + "/display/" + key + "/" + GeneralUtil.urlEncode(title);
                target = title;
            }
            String label = m.group(1) != null ? m.group(1) : target;
            m.appendReplacement(out, Matcher.quoteReplacement("<a href=\"" + href + "\">" + label + "</a>"));
        }
        m.appendTail(out);
        return out.toString();
    }
}
