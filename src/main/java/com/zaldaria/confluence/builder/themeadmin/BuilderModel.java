package com.zaldaria.confluence.builder.themeadmin;

/**
 * Marker interface for the builder model.
 */
public interface BuilderModel {

}
