package jes.beehive.entity.design;

import java.util.List;

import jes.pub.model.TreeNodeModel;

/** A tree node for a report (id reportId) with its calibers as leaf children (id caliberId, other reportId). */
public class CaliberTreeNode extends TreeNodeModel {

	public CaliberTreeNode(Report report) {
		// The label is the id alone when there is no name. Otherwise it is the id, a space, then
		// the name.
		super(report.getReportId(), report.getReportName() == null ? report.getReportId()
				: report.getReportId() + " " + report.getReportName(), false, null, null);
		setOther(report.getReportId());
	}

	public void addCalibers(List<Caliber> calibers) {
		for (Caliber c : calibers) {
			TreeNodeModel node = new TreeNodeModel(c.getCaliberId(), c.getStartDate() + " ~ " + c.getEndDate(), true, null, null);
			node.setOther(c.getReportId());
			getChildren().add(node);
		}
		// Calibers are appended, not replaced. A report with no calibers stays a leaf.
		setLeaf(getChildren().isEmpty());
	}
}
