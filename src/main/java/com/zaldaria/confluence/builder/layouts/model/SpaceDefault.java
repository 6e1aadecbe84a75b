package com.zaldaria.confluence.builder.layouts.model;

import java.io.Serializable;

/**
 * The layout chosen for a space, a space type or the whole site, and whether it is locked.
 */
public class SpaceDefault implements Serializable {

	private String layoutId;
	private boolean locked;

	public SpaceDefault() {
	}

	public SpaceDefault(String layoutId, boolean locked) {
		this.layoutId = layoutId;
		this.locked = locked;
	}

	public String getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(String layoutId) {
		this.layoutId = layoutId;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}
}
