package com.zaldaria.confluence.builder.managelayouts.model;

import com.zaldaria.confluence.builder.layouts.model.Layout;

/**
 * Pairs a Layout with four permission flags. Nothing here derives or checks the flags; they are
 * stored exactly as passed, and the layout may be null.
 */
public class ManagedLayout {
	private Layout layout;
	private boolean viewPermission;
	private boolean editPermission;
	private boolean editPanelPermission;
	private boolean childPermission;
	
	/**
	 * All four flags are booleans, so passing them in the wrong order still compiles. The order is
	 * view, edit, edit panel, then child.
	 */
	public ManagedLayout(Layout layout, boolean viewPermission, boolean editPermission, boolean editPanelPermission,boolean childPermission) {
		this.layout=layout;
		this.viewPermission=viewPermission;
		this.editPermission=editPermission;
		this.editPanelPermission=editPanelPermission;
		this.childPermission=childPermission;
	}
	/**
	 * @return Returns the layout.
	 */
	public Layout getLayout() {
		return layout;
	}
	/**
	 * @param layout The layout to set.
	 */
	public void setLayout(Layout layout) {
		this.layout = layout;
	}
	/**
	 * @return Returns the viewPermission.
	 */
	public boolean isViewPermission() {
		return viewPermission;
	}
	/**
	 * @param viewPermission The viewPermission to set.
	 */
	public void setViewPermission(boolean viewPermission) {
		this.viewPermission = viewPermission;
	}
	/**
	 * @return Returns the editPermission.
	 */
	public boolean isEditPermission() {
		return editPermission;
	}
	/**
	 * @param editPermission The editPermission to set.
	 */
	public void setEditPermission(boolean editPermission) {
		this.editPermission = editPermission;
	}
	/**
	 * @return Returns the editPanelPermission.
	 */
	public boolean isEditPanelPermission() {
		return editPanelPermission;
	}
	/**
	 * @param editPanelPermission The editPanelPermission to set.
	 */
	public void setEditPanelPermission(boolean editPanelPermission) {
		this.editPanelPermission = editPanelPermission;
	}
	/**
	 * @return Returns the childPermission.
	 */
	public boolean isChildPermission() {
		return childPermission;
	}
	/**
	 * @param childPermission The childPermission to set.
	 */
	public void setChildPermission(boolean childPermission) {
		this.childPermission = childPermission;
	}
	
}
