package com.zaldaria.confluence.builder.layouts.model;

/**
 * The slider beside a sidebar, which collapses and expands it.
 */
public class SliderSettings extends PanelSettings {

	private Boolean visible;

	public SliderSettings() {
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}
}
