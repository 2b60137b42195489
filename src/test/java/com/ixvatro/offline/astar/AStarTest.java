/*
 * Runs AStar on LegsProblem, a small problem whose nodes are LeastTimeNode objects, each holding a
 * partial route from one stop to the next on a line. getSuccessors expands along the legs that
 * leave a node's destination. cost adds a penalty when the line changes, and g and
 * updateCostInternal keep the accumulated times in a map keyed by node key. One test expects the
 * quickest path even though it has more legs; the other sets a depth limit so that only the direct
 * leg is left.
 */
package com.ixvatro.offline.astar;

import static org.junit.Assert.assertEquals;

import com.ixvatro.offline.astar.leastTime.LeastTimeNode;
import com.ixvatro.offline.calculation.KernelPartialRoute;
import com.ixvatro.offline.data.Line;
import com.ixvatro.offline.data.Stop;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class AStarTest {

	private static final int INTERCHANGE_MINUTES = 2;

	/**
	 * Least travel time between stops over timetable legs {from, to, line, minutes}; changing the
	 * line costs INTERCHANGE_MINUTES. No estimate (h = 0).
	 */
	static class LegsProblem implements IProblem {
		private final int[][] legs;
		private final int goal;
		/**
		 * Filled by updateCostInternal; a key that is missing reads as 0 in g, as it does for the
		 * start node.
		 */
		private final HashMap<String, Integer> timeTo = new HashMap<String, Integer>();

		LegsProblem(int goal, int[]... legs) {
			this.goal = goal;
			this.legs = legs;
		}

		@Override
		public ArrayList getSuccessors(INode node) {
			ArrayList result = new ArrayList();
			KernelPartialRoute at = ((LeastTimeNode) node).pr;
			for (int[] leg : legs) {
				// Adds one successor per leg that starts at this node's destination; the
				// successor's stops are new objects each time, and only their ids are compared.
				if (leg[0] == at.destination.id) {
					result.add(node(at.destination, new Stop(leg[1], "S" + leg[1], (short) 1), leg[2]));
				}
			}
			return result;
		}

		@Override
		public int cost(INode node, INode successor) {
			KernelPartialRoute from = ((LeastTimeNode) node).pr, to = ((LeastTimeNode) successor).pr;
			for (int[] leg : legs) {
				if (leg[0] == to.origin.id && leg[1] == to.destination.id && leg[2] == to.line.id) {
					// The start node has no line (lineID 0 leaves it null), so its first leg never
					// counts as a change.
					boolean change = from.line != null && from.line.id != to.line.id;
					return leg[3] + (change ? INTERCHANGE_MINUTES : 0);
				}
			}
			// Returns MAX_VALUE when no leg joins the two nodes.
			return Integer.MAX_VALUE;
		}

		@Override
		public int g(INode node) {
			Integer t = timeTo.get(node.getKey());
			return t == null ? 0 : t;
		}

		@Override
		public int h(INode node) {
			return 0;
		}

		@Override
		public void updateCostInternal(INode node) {
			timeTo.put(node.getKey(), g(node.getPredecessor()) + cost(node.getPredecessor(), node));
		}

		@Override
		public boolean isGoal(INode node) {
			return ((LeastTimeNode) node).pr.destination.id == goal;
		}

		@Override
		public INode processGoalNode(INode node) {
			return node;
		}
	}

	static LeastTimeNode node(Stop origin, Stop destination, int lineID) {
		LeastTimeNode n = new LeastTimeNode();
		n.pr = new KernelPartialRoute();
		n.pr.origin = origin;
		n.pr.destination = destination;
		if (lineID > 0) {
			n.pr.line = new Line();
			n.pr.line.id = (short) lineID;
		}
		return n;
	}

	/** from 1 to 2: direct with line 4 in 40 min, or with lines 1, 2, 3 over 3 and 4 in 5 + 7 + 7 min */
	private static AStar search(int maxDepth) {
		AStar astar = new AStar();
		astar.setProblem(new LegsProblem(2, new int[] { 1, 2, 4, 40 }, new int[] { 1, 3, 1, 5 },
				new int[] { 3, 4, 2, 5 }, new int[] { 4, 2, 3, 5 }));
		astar.setMaxDepth(maxDepth);
		return astar;
	}

	private static String stopsOf(INode goal) {
		String s = "";
		for (INode n = goal; n != null; n = n.getPredecessor()) {
			// Walks from the goal back through the predecessors and puts each id in front, so the
			// string reads from the start; the start node's destination is stop 1.
			s = ((LeastTimeNode) n).pr.destination.id + (s.length() > 0 ? "," : "") + s;
		}
		return s;
	}

	@Test
	public void findsTheQuickestConnectionNotTheOneWithFewestLegs() throws Exception {
		INode start = node(null, new Stop(1, "S1", (short) 1), 0);
		INode goal = search(Integer.MAX_VALUE).search(new INode[] { start });

		assertEquals("1,3,4,2", stopsOf(goal));
		// 19 minutes over three legs beats the 40-minute direct leg.
		assertEquals(19, goal.getF());
		assertEquals("two changes of line", 2, goal.getDepth());
	}

	@Test
	public void maxDepthLimitsTheChangesOfLine() throws Exception {
		INode start = node(null, new Stop(1, "S1", (short) 1), 0);
		INode goal = search(1).search(new INode[] { start });

		assertEquals("1,2", stopsOf(goal));
		// With depth limit 1, the three-leg route at depth 2 is cut off, leaving the direct leg at
		// 40 minutes.
		assertEquals(40, goal.getF());
	}
}
