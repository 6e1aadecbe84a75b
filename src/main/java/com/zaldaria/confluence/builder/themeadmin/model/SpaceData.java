/*
 * Holds one spaces-grid row as a mutable bean: the space's identity, the theme and layout chosen
 * for it, its teams and whether its layout is locked.
 */
package com.zaldaria.confluence.builder.themeadmin.model;

import com.zaldaria.confluence.builder.themeadmin.BuilderModel;

import java.util.ArrayList;

/**
 * One row of the spaces grid of the theme administration: a space, or the site as "@GLOBAL@".
 */
public class SpaceData implements BuilderModel {

	/**
	 * selected and layoutLock are primitives and default to false on a new row.
	 */
	private boolean selected;
	private String key;
	private String name;
	private String type;
	private String themeId;
	private String layoutId;
	/**
	 * The list is raw, so its element type is set by whoever fills it.
	 */
	private ArrayList teams;
	private boolean layoutLock;

	public SpaceData() {
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getThemeId() {
		return themeId;
	}

	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}

	public String getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	/**
	 * Returns the held list itself, so changes made through it alter this row; setTeams likewise
	 * keeps the caller's list.
	 */
	public ArrayList getTeams() {
		return teams;
	}

	public void setTeams(ArrayList teams) {
		this.teams = teams;
	}

	public boolean isLayoutLock() {
		return layoutLock;
	}

	public void setLayoutLock(boolean layoutLock) {
		this.layoutLock = layoutLock;
	}
}
