/* Stand-in for the Confluence host API. */
package com.atlassian.event;

public interface EventListener {
    Class[] getHandledEventClasses();

    void handleEvent(Event event);
}
