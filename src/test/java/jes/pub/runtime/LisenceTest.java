/*
 * With an empty licence string there is no mode, and the report controls fall back to ordinary
 * use: uploadReport allowed, newReport and addReport not.
 */
package jes.pub.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import jes.queen.model.ReportControl;

public class LisenceTest {
	@Test
	public void withoutVerifiableLicenceTheControlsAreThoseOfOrdinaryUse() {
		assertNull(Lisence.valueOf("").getMode());
		assertFalse(ReportControl.getControlMap().get("newReport"));
		assertFalse(ReportControl.getControlMap().get("addReport"));
		assertEquals(Boolean.TRUE, ReportControl.getControlMap().get("uploadReport"));
	}
}
