package jes.ioc.s.beehive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Row;
import jes.ioc.dao.beehive.ReportMapper;
import jes.utils.StringUtil;

/** Formula descriptions: the v(...) references shown by the names of their rows and columns. */
@Service
public class FunctionParserService {
	/**
	 * Matches v(...) with no parentheses inside. v(sum(1,2), 'C1') does not match and stays
	 * unchanged.
	 */
	private static final Pattern V = Pattern.compile("\\bv\\s*\\(([^()]*)\\)");
	/**
	 * One argument: text in single or double quotes, or a plain id of word characters, dots and
	 * hyphens, with spaces around it. v('R1', C2) gives [R1, C2].
	 */
	private static final Pattern LITERAL = Pattern.compile("\\s*(?:'([^']*)'|\"([^\"]*)\"|([\\w.\\-]+))\\s*");
	/**
	 * Static and set through the setter, so createDesc works only after the bean has been created.
	 */
	private static ReportMapper reportMapper;

	@Autowired
	public void setReportMapper(ReportMapper mapper) {
		reportMapper = mapper;
	}

	/**
	 * The content with each v(rowId, colId) replaced by [row name,column name] of the caliber and each
	 * v(reportId, rowId, colId) by report name[row name,column name] of that report's caliber valid at startDate;
	 * everything else (also references with other arguments) unchanged.
	 */
	public static String createDesc(String content, String startDate, String caliberId) {
		if (content == null)
			return null;
		String ownReportId = Caliber.getReportIdByCaliberId(caliberId);
		Map<String, Names> names = new HashMap<String, Names>();
		Matcher m = V.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			List<String> args = literals(m.group(1));
			String desc = m.group();
			// v() and references with an expression argument stay unchanged.
			if (args != null && (args.size() == 2 || args.size() == 3)) {
				String reportId = args.size() == 3 ? args.get(0) : ownReportId;
				// Names are loaded once per report in one call. The own report uses the given
				// caliber; other reports use their caliber valid at startDate.
				Names n = names.computeIfAbsent(reportId, r -> load(r, r.equals(ownReportId) ? caliberId : null, startDate));
				String rowId = args.get(args.size() - 2), colId = args.get(args.size() - 1);
				// Row name "Loans" and column name "Amount" give [Loans,Amount]. A name that is
				// unknown or blank shows the id instead.
				desc = (args.size() == 3 ? name(n.report, reportId) : "") + "[" + name(n.rows.get(rowId), rowId) + ","
						+ name(n.cols.get(colId), colId) + "]";
			}
			// quoteReplacement keeps a $ or \ in a name from being read as a group reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(desc));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static String name(String name, String id) {
		return StringUtil.isBlank(name) ? id : name;
	}

	/** The literal arguments (quoted or plain ids), null when one is an expression. */
	private static List<String> literals(String args) {
		List<String> l = new ArrayList<String>();
		// Empty arguments, as in v(), give an empty list.
		if (args.trim().isEmpty())
			return l;
		// -1 keeps empty trailing parts, so "R1," yields an empty argument. That fails LITERAL and
		// leaves the reference unchanged.
		for (String a : args.split(",", -1)) {
			Matcher m = LITERAL.matcher(a);
			if (!m.matches())
				return null;
			l.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
		}
		return l;
	}

	private static class Names {
		String report;
		final Map<String, String> rows = new HashMap<String, String>();
		final Map<String, String> cols = new HashMap<String, String>();
	}

	/** Names of the report and of the rows and columns of the caliber (or of its caliber valid at date). */
	private static Names load(String reportId, String caliberId, String date) {
		Names n = new Names();
		jes.beehive.entity.design.Report report = reportMapper.getReportById(reportId);
		// A missing report leaves the name null, so its id is shown.
		n.report = report == null ? null : report.getReportName();
		// Dates are compared as text, so they must share one fixed format. An empty end date means
		// open-ended. Every match overwrites caliberId, so with overlapping calibers the last in
		// list order wins. With no match, rows and columns stay empty and their ids are shown.
		if (caliberId == null && date != null)
			for (Caliber c : reportMapper.getCalibersNoTemplate(reportId))
				if (c.getStartDate().compareTo(date) <= 0 && (StringUtil.isEmpty(c.getEndDate()) || date.compareTo(c.getEndDate()) <= 0))
					caliberId = c.getCaliberId();
		if (caliberId != null) {
			for (Row r : reportMapper.getRows(caliberId))
				n.rows.put(r.getRowId(), r.getRowName());
			for (Col c : reportMapper.getCols(caliberId))
				n.cols.put(c.getColId(), c.getColName());
		}
		return n;
	}
}
