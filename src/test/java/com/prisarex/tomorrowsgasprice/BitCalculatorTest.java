/*
 * Checks that after init(3) the static BitCalculator's addBit answers false while positions 1 and
 * 2 are added, and true once 0 completes the set.
 */
package com.prisarex.tomorrowsgasprice;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prisarex.tomorrowsgasprice.utils.BitCalculator;

import org.junit.Test;

public class BitCalculatorTest {
	@Test
	public void addBitIsTrueOnlyOnceEveryPositionIsSet() {
		BitCalculator.init(3);
		assertFalse(BitCalculator.addBit(1));
		assertFalse(BitCalculator.addBit(2));
		assertTrue(BitCalculator.addBit(0));
	}
}
