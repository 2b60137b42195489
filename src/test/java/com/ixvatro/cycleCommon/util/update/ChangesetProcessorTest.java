/*
 * Checks that ChangesetProcessor, given two changesets and the stored path IDs, keeps as critical
 * only paths that are stored (3) and moves critical changes of unstored paths (1, 2) to
 * non-critical.
 */
package com.ixvatro.cycleCommon.util.update;

import static org.junit.Assert.assertEquals;

import com.ixvatro.cycleCommon.model.Changeset;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class ChangesetProcessorTest {

	@Test
	public void criticalChangesOfPathsNotStoredBecomeNonCritical() {
		Changeset first = new Changeset();
		first.addNonCritical("1");
		first.addCritical("2");
		Changeset second = new Changeset();
		second.addCritical("1");
		second.addCritical("3");
		ChangesetProcessor processor = new ChangesetProcessor(Arrays.asList(first, second), Arrays.asList(3L));
		processor.process();
		assertEquals(new HashSet<>(Arrays.asList("3")), processor.getCritical());
		assertEquals(new HashSet<>(Arrays.asList("1", "2")), processor.getNonCritical());
		// Three distinct paths occur across both changesets, so the count covers every changed
		// path, critical or not.
		assertEquals(3, processor.numberOfUpdatedCyclePaths());
	}
}
