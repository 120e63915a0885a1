package jes.pub.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonValue;

/** Serialised as the list of root nodes, the form a tree client reads. */
public class TreeModel {
	private final List<TreeNodeModel> nodes = new ArrayList<TreeNodeModel>();

	public void addNode(TreeNodeModel node, TreeNodeModel parent) {
		if (parent == null) {
			nodes.add(node);
		} else {
			parent.getChildren().add(node);
		}
	}

	@JsonValue
	public List<TreeNodeModel> getNodes() {
		return nodes;
	}
}
