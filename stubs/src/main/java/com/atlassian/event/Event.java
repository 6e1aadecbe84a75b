/* Stand-in for the Confluence host API. */
package com.atlassian.event;

import java.util.EventObject;

public class Event extends EventObject {
    public Event(Object source) { super(source); }
}
