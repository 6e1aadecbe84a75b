package com.zaldaria.confluence.builder.layouts.model;

/**
 * A panel with wiki content, which may be hidden or rendered later in the browser.
 */
public class ContentPanelSettings extends PanelSettings {

	private String content;
	private Boolean visible;
	private Boolean defer;

	public ContentPanelSettings() {
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public Boolean getDefer() {
		return defer;
	}

	public void setDefer(Boolean defer) {
		this.defer = defer;
	}
}
