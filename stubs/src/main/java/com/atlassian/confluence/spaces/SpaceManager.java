/* Stand-in for the Confluence host API: spaces kept in memory, keys looked up case-insensitively. */
package com.atlassian.confluence.spaces;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpaceManager {
    private final Map spaces = new LinkedHashMap();

    public void saveSpace(Space space) {
        spaces.put(space.getKey().toUpperCase(), space);
    }

    public Space getSpace(String key) {
        return key == null ? null : (Space) spaces.get(key.toUpperCase());
    }

    public Space getPersonalSpace(String userName) {
        return getSpace("~" + userName);
    }

    public List getAllSpaces() {
        return new ArrayList(spaces.values());
    }
}
