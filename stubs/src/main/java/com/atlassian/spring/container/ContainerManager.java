/* Stand-in for the Confluence host API: the component registry and autowiring by setter name. */
package com.atlassian.spring.container;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class ContainerManager {
    private static final Map components = new HashMap();

    public static void register(String name, Object component) {
        components.put(name, component);
    }

    public static Object getComponent(String name) {
        return components.get(name);
    }

    /** Calls every one-argument setXxx whose bean name xxx is registered with a fitting component. */
    public static void autowireComponent(Object object) {
        Method[] methods = object.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = m.getName();
            if (!name.startsWith("set") || name.length() < 4 || m.getParameterTypes().length != 1)
                continue;
            Object component = components.get(Character.toLowerCase(name.charAt(3)) + name.substring(4));
            if (component != null && m.getParameterTypes()[0].isInstance(component)) {
                try {
                    m.invoke(object, new Object[] { component });
                } catch (Exception e) {
                    throw new RuntimeException("Autowiring " + name + " failed", e);
                }
            }
        }
    }
}
