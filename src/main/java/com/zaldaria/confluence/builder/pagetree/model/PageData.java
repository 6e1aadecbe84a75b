/*
 * Carries one tree node's display data and the user's rights on it, filled either through the
 * ten-argument constructor or through the no-arg constructor and setters.
 */
package com.zaldaria.confluence.builder.pagetree.model;

/**
 * One node of the page tree as the browser gets it: a page, news node, space or the dashboard,
 * with what the user may do to it.
 */
public class PageData {

	/**
	 * parentId links a node to its parent only by value, and nothing here checks that the id
	 * exists.
	 */
	private String id;
	private String parentId;
	private String title;
	private boolean hasChildren;
	private String type;
	private String tooltip;
	private String url;
	/**
	 * The three permission flags are primitives, so a node built with the no-arg constructor
	 * grants no edit, create or administer right until they are set.
	 */
	private boolean editPermission;
	private boolean createPermission;
	private boolean administerPermission;

	public PageData() {
	}

	/**
	 * Arguments are positional and several adjacent ones are Strings (id, parentId, title, then
	 * type, tooltip, url), so a swap compiles unnoticed; keep callers in this order.
	 */
	public PageData(String id, String parentId, String title, boolean hasChildren, String type, String tooltip, String url, boolean editPermission, boolean createPermission, boolean administerPermission) {
		this.id = id;
		this.parentId = parentId;
		this.title = title;
		this.hasChildren = hasChildren;
		this.type = type;
		this.tooltip = tooltip;
		this.url = url;
		this.editPermission = editPermission;
		this.createPermission = createPermission;
		this.administerPermission = administerPermission;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Named isHasChildren so bean tools see a boolean property hasChildren; the flag is stored as
	 * given, not computed.
	 */
	public boolean isHasChildren() {
		return hasChildren;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isEditPermission() {
		return editPermission;
	}

	public void setEditPermission(boolean editPermission) {
		this.editPermission = editPermission;
	}

	public boolean isCreatePermission() {
		return createPermission;
	}

	public void setCreatePermission(boolean createPermission) {
		this.createPermission = createPermission;
	}

	public boolean isAdministerPermission() {
		return administerPermission;
	}

	public void setAdministerPermission(boolean administerPermission) {
		this.administerPermission = administerPermission;
	}
}
