/* Stand-in for the Confluence host API: a colour scheme was changed. */
package com.atlassian.confluence.themes.events;

import com.atlassian.event.Event;

public class ColourSchemeChangedEvent extends Event {
    public ColourSchemeChangedEvent(Object source) { super(source); }
}
