package com.ixvatro.offline.astar;

import java.util.ArrayList;

/**
 * The problem an AStar searches: successors, edge costs, the costs so far (g), the estimate to the
 * goal (h) and the goal test.
 */
public interface IProblem {

	/** the successor nodes, null for none */
	ArrayList getSuccessors(INode node) throws Exception;

	/** the cost of the edge, Integer.MAX_VALUE if it can't be taken */
	int cost(INode node, INode successor);

	/**
	 * Cost from the start to the node along its current predecessors.
	 */
	int g(INode node);

	/**
	 * A* only returns cheapest paths if this never overestimates the remaining cost.
	 */
	int h(INode node);

	/** called when the node got a new predecessor and f */
	void updateCostInternal(INode node);

	boolean isGoal(INode node);

	/** the result of the search for the goal node reached */
	INode processGoalNode(INode node) throws Exception;
}
