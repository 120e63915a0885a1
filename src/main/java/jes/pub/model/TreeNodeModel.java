/*
 * One node of a tree sent to a client: id, display text, leaf flag, icon class, a spare text field
 * and child nodes. TreeModel builds the tree by appending nodes to the list that getChildren()
 * returns, and Jackson serialises the nodes through their getters.
 */
package jes.pub.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonInclude;

public class TreeNodeModel {
	private String id;
	private String text;
	private boolean leaf;
	private String iconCls;
	/**
	 * The constructor does not set it, so it stays null until setOther is called.
	 */
	private String other;
	private List<TreeNodeModel> children;

	public TreeNodeModel(String id, String text, boolean leaf, String iconCls, List<TreeNodeModel> children) {
		this.id = id;
		this.text = text;
		this.leaf = leaf;
		this.iconCls = iconCls;
		// The given list is kept as the same reference, so later changes to it show up in this
		// node; null is allowed and is replaced on the first getChildren() call.
		this.children = children;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isLeaf() {
		return leaf;
	}

	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public String getIconCls() {
		return iconCls;
	}

	public void setIconCls(String iconCls) {
		this.iconCls = iconCls;
	}

	public String getOther() {
		return other;
	}

	public void setOther(String other) {
		this.other = other;
	}

	/** Created on first use; left out of the JSON while empty, so a client loads the children by the node id. */
	@JsonInclude(JsonInclude.Include.NON_EMPTY)
	public List<TreeNodeModel> getChildren() {
		if (children == null) {
			children = new ArrayList<TreeNodeModel>();
		}
		return children;
	}

	public void setChildren(List<TreeNodeModel> children) {
		this.children = children;
	}
}
