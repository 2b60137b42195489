/*
 * Runs an A* search whose successors, step costs, g and h values and goal test come from an
 * IProblem set through setProblem, which must happen before search. search repeatedly pops the
 * lowest-f node from an OpenList and either returns the processed goal or expands the node.
 * expandNode scores each successor and then inserts it into that list or improves its entry there.
 * The static counters accumulate across every instance and run.
 */
package com.ixvatro.offline.astar;

import java.util.ArrayList;

public class AStar {

	public static int expandNodeCalls = 0;
	public static long expandNodeDuration = 0;
	
	public static void DumpCallStatistics()	{
		System.out.println("***CALL: #AStar expandNode=" + expandNodeCalls);
		System.out.println("***TIME: #AStar.expandNode()=" + expandNodeDuration);
	}
	
	private int maxDepth = Integer.MAX_VALUE;
	private int maxOpenNodes = Integer.MAX_VALUE;
	private OpenList open = new OpenList();
	
	
	private IProblem myProblem;

	/**
	 * Scores a successor as f = g(node) + cost + h(successor); for example 10 + 5 + 3 = 18. If an
	 * open entry with the same key has f 20, it is lowered to 18; if that entry has f 17, the
	 * successor is skipped.
	 */
	protected void expandNode(INode node) throws Exception {
	
		expandNodeCalls++;
		long t = System.currentTimeMillis();
		
		ArrayList succ = myProblem.getSuccessors(node);
		
		if (succ == null) {
			expandNodeDuration = expandNodeDuration + (System.currentTimeMillis() - t);
			return;
		}

		for(int i=0; i < succ.size(); i++){
			INode successor = (INode)succ.get(i);
			int cost = myProblem.cost(node, successor);
			
			// A cost of Integer.MAX_VALUE marks a successor as unreachable, and skipping it also
			// keeps the f sum from overflowing.
			if (cost != Integer.MAX_VALUE) {
				int g = myProblem.g(node);
				int h = myProblem.h(successor);
				int f =  g + cost + h;
				
				INode nodeInList = open.find(successor);
				
				if (nodeInList==null || f < nodeInList.getF()){
				
					successor.setF(f);
					successor.setPredecessor(node);
					myProblem.updateCostInternal(successor);
					
					if(nodeInList != null) {
						open.decreaseKey(successor, f);
					}
					else {
						open.enqueue(successor);
					}
				}
			}
		}
		
		expandNodeDuration = expandNodeDuration + (System.currentTimeMillis() - t);
	}

	public int getMaxDepth() {
		return this.maxDepth;
	}

	public int getMaxOpenNodes() {
		return this.maxOpenNodes;
	}
	public IProblem getProblem() {
		
		return myProblem;
	}
	public INode search(INode[] initial) throws Exception
	{
		// initial must be non-empty, because popMin reads index 0 of the list before any size
		// check.
		open = new OpenList();

		for(int i = 0; i < initial.length; i++)
			open.enqueue(initial[i]);
	
		//Count of expanded nodes
		int numExpandedNodes = 0;
		
		
		INode node = null;

		do {
			INode current = open.popMin();

			if(myProblem.isGoal(current)) {
				node = myProblem.processGoalNode(current);
				
				System.out.println("A* expanded " + numExpandedNodes + " nodes.");
				return node;
			}
			
			// A node beyond either limit is dropped without being expanded, so its successors are
			// never generated.
			if (current.getDepth() < maxDepth && open.size() < maxOpenNodes) {
				expandNode(current);
				++ numExpandedNodes;
			}

		} while(open.size()>0);

		return null;
	}

	public void setMaxDepth(int maxDepth) {

		this.maxDepth = maxDepth;

	}
	public void setMaxOpenNodes(int maxOpenNodes) {
		this.maxOpenNodes = maxOpenNodes;

	}

	public void setProblem(IProblem problem) {
		myProblem = problem;
	}
}
