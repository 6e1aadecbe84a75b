/* Stand-in for the Confluence host API: renders views with the real Velocity engine. */
package com.atlassian.confluence.util.velocity;

import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityUtils {
    private static VelocityEngine engine;

    public static synchronized VelocityEngine getVelocityEngine() {
        if (engine == null) {
            try {
                engine = new VelocityEngine();
                // Templates load only from the class path and Velocity's log is discarded, unlike
                // Confluence, which sets up its engine with its own resource loaders.
                engine.setProperty("resource.loader", "class");
                engine.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
                engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogSystem");
                engine.init();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return engine;
    }

    public static String getRenderedTemplate(String templateName, Map context) {
        try {
            StringWriter out = new StringWriter();
            getVelocityEngine().mergeTemplate(templateName, "UTF-8", new VelocityContext(context), out);
            return out.toString();
        } catch (Exception e) {
            throw new RuntimeException("Rendering " + templateName + " failed", e);
        }
    }

    public static String getRenderedContent(String template, Map context) {
        try {
            StringWriter out = new StringWriter();
            getVelocityEngine().evaluate(new VelocityContext(context), out, "content", template);
            return out.toString();
        } catch (Exception e) {
            throw new RuntimeException("Rendering content failed", e);
        }
    }
}
