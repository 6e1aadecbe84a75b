/*
 * Pairs a theme's complete key with its display name for the administration list.
 */
package com.zaldaria.confluence.builder.themeadmin.model;

import com.zaldaria.confluence.builder.themeadmin.BuilderModel;

/**
 * A theme that spaces may use, as the theme administration lists it.
 */
public class ThemeData implements BuilderModel {

	private String completeKey;
	private String name;

	public ThemeData() {
	}

	/**
	 * Both values are stored as given, and nothing checks the key's form or that the theme exists.
	 */
	public ThemeData(String completeKey, String name) {
		this.completeKey = completeKey;
		this.name = name;
	}

	public String getCompleteKey() {
		return completeKey;
	}

	public void setCompleteKey(String completeKey) {
		this.completeKey = completeKey;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
