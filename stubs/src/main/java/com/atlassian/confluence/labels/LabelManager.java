/* Stand-in for the Confluence host API: the labels in use, and those on content. */
package com.atlassian.confluence.labels;

import com.atlassian.confluence.core.ContentEntityObject;

import java.util.HashSet;
import java.util.Set;

public class LabelManager {
    private final Set labels = new HashSet();

    public void addLabel(ContentEntityObject content, Label label) {
        labels.add(label);
        if (!content.getLabels().contains(label))
            content.getLabels().add(label);
    }

    /** The label in use that equals the given one, or null. */
    public Label getLabel(Label label) { return labels.contains(label) ? label : null; }
}
