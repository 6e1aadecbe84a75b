package com.zaldaria.confluence.builder.layouts.model;

/**
 * A sidebar panel, which may start collapsed.
 */
public class SidebarSettings extends ContentPanelSettings {

	private Boolean collapse;

	public SidebarSettings() {
	}

	public Boolean getCollapse() {
		return collapse;
	}

	public void setCollapse(Boolean collapse) {
		this.collapse = collapse;
	}
}
