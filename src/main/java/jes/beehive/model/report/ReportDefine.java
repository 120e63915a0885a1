package jes.beehive.model.report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanUtils;

import jes.beehive.entity.design.Caliber;
import jes.beehive.entity.design.Col;
import jes.beehive.entity.design.Formula;
import jes.beehive.entity.design.FormulaKey;
import jes.beehive.entity.design.Row;
import jes.beehive.model.report.cell.Cell;
import jes.beehive.model.report.cell.CellKey;
import jes.utils.StringUtil;

/** The design of one caliber: rows, columns, every crossing as a Cell, and the formulas by calc type. */
public class ReportDefine {
	private final Caliber caliber;
	private final Map<String, Row> rows = new LinkedHashMap<String, Row>();
	private final Map<String, Col> cols = new LinkedHashMap<String, Col>();
	private final Map<String, Cell> cells = new HashMap<String, Cell>();
	/**
	 * Filled row by row in sheet order. Two rows or columns sharing a sheet number replace each
	 * other's cells here.
	 */
	private final Map<CellKey, Cell> numKeyOfCells = new LinkedHashMap<CellKey, Cell>();
	/** The formulas as stored, by calc type. */
	private final Map<String, Map<FormulaKey, Formula>> formulasByType = new HashMap<String, Map<FormulaKey, Formula>>();
	/** The formulas by calc type, row-only and column-only ones spread over their cells, in sheet order. */
	private final Map<String, List<Formula>> spread = new HashMap<String, List<Formula>>();

	/**
	 * @param deptIds the departments of a cell (joined with ","), keyed rowId#colId
	 */
	public ReportDefine(Caliber caliber, jes.beehive.entity.design.Report report, List<Row> rowList, List<Col> colList,
			List<jes.beehive.entity.design.Cell> cellList, Map<String, String> deptIds, Collection<Formula> formulas) {
		this.caliber = caliber;
		List<Row> rs = new ArrayList<Row>(rowList);
		// Sorting before filling the LinkedHashMaps gives sheet order. A repeated row id keeps its
		// first position and its last object.
		rs.sort(Comparator.comparingInt(Row::getRealRowNum));
		List<Col> cs = new ArrayList<Col>(colList);
		cs.sort(Comparator.comparingInt(Col::getRealColNum));
		for (Row r : rs)
			rows.put(r.getRowId(), r);
		for (Col c : cs)
			cols.put(c.getColId(), c);
		Map<String, jes.beehive.entity.design.Cell> designs = new HashMap<String, jes.beehive.entity.design.Cell>();
		// A crossing with no stored design still gets a Cell, built from a null design.
		if (cellList != null)
			for (jes.beehive.entity.design.Cell c : cellList)
				designs.put(StringUtil.safeJoin(c.getRowId(), c.getColId()), c);
		for (Row r : rows.values()) {
			for (Col c : cols.values()) {
				String key = StringUtil.safeJoin(r.getRowId(), c.getColId());
				Cell cell = new Cell(designs.get(key), r, c, report);
				if (deptIds != null)
					cell.setDeptId(deptIds.get(key));
				cells.put(key, cell);
				// Both maps hold the same Cell object, so changes made through one show through
				// the other.
				numKeyOfCells.put(new CellKey(r.getRealRowNum(), c.getRealColNum()), cell);
			}
		}
		if (formulas != null)
			for (Formula f : formulas)
				addFormula(f);
		// This runs after all formulas are added. Spread formulas only ever name known rows and
		// columns, so both lookups succeed.
		for (Map.Entry<String, List<Formula>> e : spread.entrySet())
			e.getValue().sort(Comparator.comparingInt((Formula f) -> rows.get(f.getRowId()).getRealRowNum())
					.thenComparingInt(f -> cols.get(f.getColId()).getRealColNum()));
	}

	/**
	 * Stores the formula by type, then attaches it to every cell it covers.
	 */
	private void addFormula(Formula f) {
		String type = f.getCalcType();
		FormulaKey key = new FormulaKey();
		BeanUtils.copyProperties(f, key);
		formulasByType.computeIfAbsent(type, t -> new LinkedHashMap<FormulaKey, Formula>()).put(key, f);
		// Blank, not just null, ids mean "whole column" or "whole row".
		boolean noRow = StringUtil.isBlank(f.getRowId()), noCol = StringUtil.isBlank(f.getColId());
		// A formula with neither id is kept by type only. It reaches no cell and is not spread.
		if (noRow && noCol)
			return;
		// An unknown row or column id gives an empty list. The formula is then stored but reaches
		// no cell.
		Collection<Row> rs = noRow ? rows.values() : single(rows.get(f.getRowId()));
		Collection<Col> cs = noCol ? cols.values() : single(cols.get(f.getColId()));
		for (Row r : rs) {
			for (Col c : cs) {
				Formula copy = f;
				// Each spread copy carries the ids of its own cell. A formula on a single cell is
				// shared as the same object.
				if (noRow || noCol) {
					copy = new Formula();
					BeanUtils.copyProperties(f, copy);
					copy.setRowId(r.getRowId());
					copy.setColId(c.getColId());
				}
				spread.computeIfAbsent(type, t -> new ArrayList<Formula>()).add(copy);
				// The lookup cannot miss, because r and c come from rows and cols and every
				// crossing was built above.
				cells.get(StringUtil.safeJoin(r.getRowId(), c.getColId())).getFormulas()
						.computeIfAbsent(type, t -> new ArrayList<Formula>()).add(copy);
			}
		}
	}

	private static <T> List<T> single(T t) {
		List<T> l = new ArrayList<T>();
		if (t != null)
			l.add(t);
		return l;
	}

	public Caliber getCaliber() {
		return caliber;
	}

	/** The rows by row id, in sheet order. */
	public Map<String, Row> getRows() {
		return rows;
	}

	public Iterable<Row> getRowValues() {
		return rows.values();
	}

	public Iterable<Col> getColValues() {
		return cols.values();
	}

	public Col getCol(String colId) {
		return cols.get(colId);
	}

	public Row getFirstRow() {
		return rows.isEmpty() ? null : rows.values().iterator().next();
	}

	public Col getFirstCol() {
		return cols.isEmpty() ? null : cols.values().iterator().next();
	}

	/** The column after colId in sheet order, null after the last one. */
	public Col getNextCol(String colId) {
		// Returns null both after the last column and for an unknown colId.
		boolean found = false;
		for (Col c : cols.values()) {
			if (found)
				return c;
			found = c.getColId().equals(colId);
		}
		return null;
	}

	/** The crossing of a row and a column, null when either is unknown. */
	public Cell getCell(String rowId, String colId) {
		return cells.get(StringUtil.safeJoin(rowId, colId));
	}

	/** The cell at 1-based sheet numbers, null when none. */
	public Cell testCell(int realRow, int realCol) {
		return numKeyOfCells.get(new CellKey(realRow, realCol));
	}

	/** Every crossing keyed by its 1-based sheet numbers. */
	public Map<CellKey, Cell> getNumKeyOfCells() {
		return numKeyOfCells;
	}

	/** A copy of that type's formulas as stored, null when there are none. */
	public Map<FormulaKey, Formula> getFormulasByType(String type) {
		Map<FormulaKey, Formula> m = formulasByType.get(type);
		// Only the map is copied; the Formula objects are shared with this design.
		return m == null ? null : new LinkedHashMap<FormulaKey, Formula>(m);
	}

	/** That type's formulas by row id in sheet order, row-only and column-only ones spread over their cells. */
	public Map<String, List<Formula>> getFormulaAsRow(String operId) {
		// Rows follow the sheet order of the sorted formulas. Rows without formulas of this type
		// are absent.
		Map<String, List<Formula>> result = new LinkedHashMap<String, List<Formula>>();
		List<Formula> l = spread.get(operId);
		if (l != null)
			for (Formula f : l)
				result.computeIfAbsent(f.getRowId(), r -> new ArrayList<Formula>()).add(f);
		return result;
	}
}
