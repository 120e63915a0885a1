/*
 * Checks the '#'-separated info strings of the design Cell, Row and Col objects: their defaults,
 * parsing an info string, and that writing one out and reading it back gives the same string. It
 * also checks FormulaKey equality and hash codes after copying from a Formula.
 */
package jes.beehive.entity.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class InfoTest {

	@Test
	public void defaultCellInfo() {
		assertEquals("N#-1#-1##N#Y", new Cell().getInfo());
	}

	@Test
	public void cellRoundTrip() {
		Cell c = new Cell("cal", "R1", "C1");
		// The view format #,##0.00% itself contains '#', the field separator, and must still come
		// back whole.
		c.setPropertyByInfo("C#4#2##,##0.00%#Y#N");
		assertEquals("#,##0.00%", c.getViewFormat());
		assertEquals(4, c.getUnit());
		Cell d = new Cell("cal", "R1", "C1");
		d.setPropertyByInfo(c.getInfo());
		assertEquals(c.getInfo(), d.getInfo());
		assertEquals("N", d.getInReport());
	}

	@Test
	public void rowAndColRoundTrip() {
		Row r = new Row("cal", "R3", 3, "资产#合计", "Y");
		r.setPrecisionNum(2);
		r.setViewFormat("#,##0");
		Row r2 = new Row("cal", "", 3);
		r2.setPropertyByInfo(r.getInfo());
		assertEquals("R3", r2.getRowId());
		assertEquals("资产#合计", r2.getRowName());
		assertEquals(r.getInfo(), r2.getInfo());
		Col c = new Col("cal", "C2", 2, "金额", "DATA", "N", "0.00", "N");
		c.setColWidth(30);
		assertEquals("C2", c.getInfo().split("#")[0]);
		Col c2 = new Col("cal", "", 2);
		c2.setPropertyByInfo(c.getInfo());
		assertEquals(c.getInfo(), c2.getInfo());
		assertEquals(30, c2.getColWidth());
	}

	@Test
	public void formulaKeyEquality() {
		FormulaKey a = new FormulaKey();
		FormulaKey b = new FormulaKey();
		// A key copied from a Formula with a null row id must equal a key on which only the
		// caliber and column were set, and it must stop being equal once a group id differs.
		org.springframework.beans.BeanUtils.copyProperties(new Formula("cal", null, "C1"), a);
		b.setCaliberId("cal");
		b.setColId("C1");
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		b.setGroupId("1");
		assertNotEquals(a, b);
	}
}
