/*
 * Models an A* node that wraps a KernelPartialRoute; only the route's destination id forms the key
 * that OpenList matches on. Its depth grows with each line change, or missing route, along the
 * predecessor chain, so AStar's maxDepth limits that count. The static counters tally calls and
 * elapsed time over all instances.
 */
package com.ixvatro.offline.astar.leastTime;

import com.ixvatro.offline.astar.INode;
import com.ixvatro.offline.calculation.KernelPartialRoute;

public class LeastTimeNode implements INode {

	public static int equalsCalls = 0;
	public static int getKeyCalls = 0;
	public static long getKeyDuration = 0;
	public static int getPredecessorCalls = 0;
	public static long InstanceCount = 0;
	public static int setPredecessorCalls = 0;
	public static long setPredecessorDuration = 0;
	
	static public void DumpCallStatistics() {
		System.out.println("***MEM: #LeastTimeNode instances=" + InstanceCount);
		System.out.println("***CALLS: #LeastTimeNode.getKey()=" + getKeyCalls);
		System.out.println("***CALLS: #LeastTimeNode.getPredecessor()=" + getPredecessorCalls);
		System.out.println("***CALLS: #LeastTimeNode.setPredecessor()=" + setPredecessorCalls);
		System.out.println("***CALLS: #LeastTimeNode.equalsKey()=" + equalsCalls);
		System.out.println("***TIME: #LeastTimeNode.getKey()=" + getKeyDuration);
		System.out.println("***TIME: #LeastTimeNode.setPredecessor()=" + setPredecessorDuration);
	}
	
	private int depth = 0;
	
	private int f = 0;
	public KernelPartialRoute pr = null;
	private INode predecessor = null;
	
	public LeastTimeNode(){
		InstanceCount++;
	}

	/**
	 * Matches only another LeastTimeNode of equal depth whose origin, destination and line are
	 * each null on both sides or share an id. pr must be non-null on both nodes.
	 */
	@Override
	public boolean equals(INode comp){
	
		boolean result = false;
		equalsCalls++ ;
		
		if (comp instanceof LeastTimeNode) {
			LeastTimeNode compNode = (LeastTimeNode) comp;
			if (	(pr.origin != null || compNode.pr.origin == null)	&&	
					(pr.origin == null || compNode.pr.origin != null)	&&
					(pr.origin == null || compNode.pr.origin == null || pr.origin.id == compNode.pr.origin.id) &&
					(pr.destination != null || compNode.pr.destination == null) &&
					(pr.destination == null || compNode.pr.destination != null) &&
					(pr.destination == null || compNode.pr.destination == null || pr.destination.id == compNode.pr.destination.id) &&
					(pr.line != null || compNode.pr.line == null) &&
					(pr.line == null || compNode.pr.line != null) &&
					(pr.line == null || compNode.pr.line == null || pr.line.id == compNode.pr.line.id) &&
					(depth == comp.getDepth())
				) 
					result = true;
		}
			
		return result;
	}

	@Override
	public int getDepth(){
		return depth;
	}
	
	@Override
	public int getF() {
		return f;
	}

	@Override
	public String getKey() {
		
		getKeyCalls++ ;
		
		long t = System.currentTimeMillis();
		
		String s;
		String prefix = "";
		
		// Only the destination id enters the key, for example "42;", so nodes reaching the same
		// destination by different lines or origins share one entry in OpenList's index.
		if (pr != null) {

			if(pr.destination!=null)
				s = prefix + pr.destination.id + ";";
			else
				s = prefix + "null" + ";";
			
			getKeyDuration = getKeyDuration + (System.currentTimeMillis() - t);
		}
		else {
			getKeyDuration = getKeyDuration + (System.currentTimeMillis() - t);
			s = "empty";
		}
		
		return s;
	}

	@Override
	public INode getPredecessor() {
		getPredecessorCalls++ ;
		return predecessor;
	}

	@Override
	public void setF(int f) {
		this.f = f;
	}
	
	@Override 
	public void setPredecessor(INode pred)	{
		setPredecessorCalls++ ;
		
		long t = System.currentTimeMillis();
		
		// Depth is reset to the predecessor's value and rebuilt from the chain, so repeated calls
		// do not add up.
		depth = pred.getDepth();
		LeastTimeNode current = this;

		// attach pred to the end of this node's chain
		while ( current.getPredecessor() != null  )
			current = (LeastTimeNode)current.getPredecessor();

		// pred is attached at the tail of any chain already hanging from this node, and every node
		// on that chain must be a LeastTimeNode for the casts to succeed.
		current.predecessor = pred;

		current = this;
		
		// add one depth level per line change along the chain
		while(current!=pred){
			if (current.pr != null
				&& ((LeastTimeNode) current.getPredecessor()).pr != null) {
				if( ((LeastTimeNode) current.getPredecessor()).pr.line != null
						&& current.pr.line != null 
						&& ((LeastTimeNode)current.getPredecessor()).pr.line.id != current.pr.line.id) {
					depth++;
				}
			}
			else {
				// A missing route on either node of a step counts as one more level.
				depth++;
			}
			current = (LeastTimeNode)current.getPredecessor();
		}
		setPredecessorDuration = setPredecessorDuration + (System.currentTimeMillis() - t);
	}
}
