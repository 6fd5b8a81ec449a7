/*
 * Checks MathUtils.versionStringComparator on equal, longer and shorter versions, suffixes and
 * nulls.
 */
package com.solrodor.pmp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilsTest {

	@Test
	public void versionsCompareSegmentBySegment() {
		assertEquals(0, MathUtils.versionStringComparator("1.0", "1.0"));
		// 1.9 before 1.10 means segments compare as numbers; 1.2 before 1.2.1 means an extra
		// segment ranks higher; null ranks below any version.
		assertTrue(MathUtils.versionStringComparator("1.9", "1.10") < 0);
		assertTrue(MathUtils.versionStringComparator("1.2", "1.2.1") < 0);
		assertTrue(MathUtils.versionStringComparator("2.0.1", "2.0") > 0);
		assertTrue(MathUtils.versionStringComparator("1.0-rc3", "1.0-3") > 0);
		assertTrue(MathUtils.versionStringComparator("1.0-beta", "1.0-alpha") > 0);
		assertTrue(MathUtils.versionStringComparator(null, "1.0") < 0);
		assertTrue(MathUtils.versionStringComparator("1.0", null) > 0);
	}
}
