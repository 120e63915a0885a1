package jes.pub.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.annotation.JsonValue;

/** Serialised as the list of root nodes, the form a tree client reads. */
public class TreeModel {
	private final List<TreeNodeModel> nodes = new ArrayList<TreeNodeModel>();
	/**
	 * Ids of every node added, at any depth. Uniqueness therefore holds across the whole tree, not
	 * per parent.
	 */
	private final Set<String> ids = new HashSet<String>();

	/** Adds the node under the parent (null: as a root); node ids are unique, so a second node with an id is left out. */
	public void addNode(TreeNodeModel node, TreeNodeModel parent) {
		if (!ids.add(node.getId())) {
			return;
		}
		if (parent == null) {
			nodes.add(node);
		} else {
			// The parent is not checked against the tree. A node under a parent that was never
			// added cannot be reached from the roots, yet its id stays taken.
			parent.getChildren().add(node);
		}
	}

	@JsonValue
	public List<TreeNodeModel> getNodes() {
		return nodes;
	}
}
