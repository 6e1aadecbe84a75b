package net.customware.license.support.feature;

/**
 * A named feature that a license must grant.
 */
public class Feature {

    private final String name;

    public Feature(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
