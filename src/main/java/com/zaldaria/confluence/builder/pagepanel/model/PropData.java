package com.zaldaria.confluence.builder.pagepanel.model;

/**
 * One property of a page, space or the site as the page panel shows it in the browser.
 */
public class PropData {

	private String id;
	private String value;
	private String type;

	public PropData() {
	}

	public PropData(String id, String value, String type) {
		this.id = id;
		this.value = value;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
