/*
 * Registers interest in a single event class and, on receiving it, empties the shared CSS cache
 * held by the CssCacheManager singleton, so entries built before a colour change are not served
 * afterwards.
 */
package com.zaldaria.confluence.builder.resources;

import com.atlassian.confluence.themes.events.ColourSchemeChangedEvent;
import com.atlassian.event.Event;
import com.atlassian.event.EventListener;

/**
 * Listens for the ColourSchemeChangedEvent and clears the css cache when it occurs.
 */
public class ColourSchemeChangeListener implements EventListener {

    /**
     * One shared array returned to every caller.
     */
    private static final Class[] HANDLED_EVENTS = new Class[]{ColourSchemeChangedEvent.class};

    public Class[] getHandledEventClasses() {
        return HANDLED_EVENTS;
    }

    public void handleEvent(Event event) {
        // Guards against any event of another class reaching this listener.
        if (event instanceof ColourSchemeChangedEvent) {
            CssCacheManager.getCssCacheManager().clearCaches();
        }
    }
}
