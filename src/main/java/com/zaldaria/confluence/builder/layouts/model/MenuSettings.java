/*
 * Holds a layout's menu markup and menu options as nullable values, and merges them with another
 * MenuSettings through ModelUtils, which reads the declared fields by reflection. A field added
 * here joins overlay and underlay without further code, while the getters and setters are plain
 * accessors.
 */
package com.zaldaria.confluence.builder.layouts.model;

import java.io.Serializable;

/**
 * The menu settings of a layout: the view and edit menu markup and how menus behave.
 */
public class MenuSettings implements Serializable {

	/**
	 * The menu markup and skin are kept as the strings given, and underlay compares them with
	 * String.equals, so any difference in case or spacing keeps a value set.
	 */
	private String viewMenu;
	private String editMenu;
	private String menuSkin;
	private Boolean showIcons;
	/**
	 * These flags are Boolean rather than boolean because underlay sets matched fields to null,
	 * which a primitive field could not hold, and null is what overlay skips.
	 */
	private Boolean electric;
	private Boolean tooltips;
	private Boolean shadow;
	private Boolean smoothShadows;
	private Boolean blink;
	private Boolean lazy;
	private Boolean scroll;

	public MenuSettings() {
	}

	/**
	 * Copies every non-null setting of the given settings onto these.
	 */
	public void overlay(MenuSettings settings) {
		// A null argument changes nothing, since no class level matches it.
		ModelUtils.overlay(this, settings);
	}

	/**
	 * Clears every setting that equals the given settings' one, so it is inherited again.
	 */
	public void underlay(MenuSettings settings) {
		ModelUtils.underlay(this, settings);
	}

	public String getViewMenu() {
		return viewMenu;
	}

	public void setViewMenu(String viewMenu) {
		this.viewMenu = viewMenu;
	}

	public String getEditMenu() {
		return editMenu;
	}

	public void setEditMenu(String editMenu) {
		this.editMenu = editMenu;
	}

	public String getMenuSkin() {
		return menuSkin;
	}

	public void setMenuSkin(String menuSkin) {
		this.menuSkin = menuSkin;
	}

	public Boolean getShowIcons() {
		return showIcons;
	}

	public void setShowIcons(Boolean showIcons) {
		this.showIcons = showIcons;
	}

	public Boolean getElectric() {
		return electric;
	}

	public void setElectric(Boolean electric) {
		this.electric = electric;
	}

	public Boolean getTooltips() {
		return tooltips;
	}

	public void setTooltips(Boolean tooltips) {
		this.tooltips = tooltips;
	}

	public Boolean getShadow() {
		return shadow;
	}

	public void setShadow(Boolean shadow) {
		this.shadow = shadow;
	}

	public Boolean getSmoothShadows() {
		return smoothShadows;
	}

	public void setSmoothShadows(Boolean smoothShadows) {
		this.smoothShadows = smoothShadows;
	}

	public Boolean getBlink() {
		return blink;
	}

	public void setBlink(Boolean blink) {
		this.blink = blink;
	}

	public Boolean getLazy() {
		return lazy;
	}

	public void setLazy(Boolean lazy) {
		this.lazy = lazy;
	}

	public Boolean getScroll() {
		return scroll;
	}

	public void setScroll(Boolean scroll) {
		this.scroll = scroll;
	}
}
