/* Stand-in for the Confluence host API: the labels in use, and those on content. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LabelManager {
    private final Set labels = new LinkedHashSet();

    public void addLabel(ContentEntityObject content, Label label) {
        labels.add(label);
        if (!content.getLabels().contains(label))
            content.getLabels().add(label);
    }

    /** The team labels of the space, in the order they were added. */
    public List getTeamLabelsForSpace(String spaceKey) {
        List teams = new ArrayList();
        for (Iterator i = labels.iterator(); i.hasNext();) {
            Label label = (Label) i.next();
            if (label.getNamespace() == Namespace.TEAM && spaceKey.equalsIgnoreCase(label.getOwner()))
                teams.add(label);
        }
        return teams;
    }

    /** The label in use that equals the given one, or null. */
    public Label getLabel(Label label) { return labels.contains(label) ? label : null; }
}
