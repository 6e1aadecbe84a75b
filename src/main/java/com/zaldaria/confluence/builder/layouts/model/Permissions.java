package com.zaldaria.confluence.builder.layouts.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The users and groups who may view, edit, make children of and edit panels of a layout; a null
 * list is inherited from the parent layout.
 */
public class Permissions implements Serializable {

	private ArrayList view;
	private ArrayList edit;
	private ArrayList child;
	private ArrayList editpanel;

	public Permissions() {
	}

	/**
	 * Copies every non-null setting of the given settings onto these.
	 */
	public void overlay(Permissions settings) {
		ModelUtils.overlay(this, settings);
	}

	/**
	 * Clears every setting that equals the given settings' one, so it is inherited again.
	 */
	public void underlay(Permissions settings) {
		ModelUtils.underlay(this, settings);
	}

	public ArrayList getView() {
		return view;
	}

	public void setView(ArrayList view) {
		this.view = view;
	}

	public ArrayList getEdit() {
		return edit;
	}

	public void setEdit(ArrayList edit) {
		this.edit = edit;
	}

	public ArrayList getChild() {
		return child;
	}

	public void setChild(ArrayList child) {
		this.child = child;
	}

	public ArrayList getEditpanel() {
		return editpanel;
	}

	public void setEditpanel(ArrayList editpanel) {
		this.editpanel = editpanel;
	}
}
