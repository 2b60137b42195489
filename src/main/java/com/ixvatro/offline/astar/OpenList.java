/*
 * Keeps open A* nodes in an ArrayList sorted by ascending f, plus a HashMap from each node's
 * getKey() to the node, so find and contains look nodes up by key. enqueue finds an insertion
 * point, and popMin takes the head, which has the lowest f.
 */
package com.ixvatro.offline.astar;

import java.util.ArrayList;
import java.util.HashMap;

public class  OpenList {
	static public int decreaseKeyCalls = 0;
	static public int enqueueByIndexCalls = 0;
	static public int enqueueCalls = 0;
	static public int popMinCalls = 0;
	
	static public void DumpCallStatistics() {
		System.out.println("***CALLS: #OpenList.popMin()=" + popMinCalls);
		System.out.println("***CALLS: #OpenList.enqueue()=" + enqueueCalls);
		System.out.println("***CALLS: #OpenList.enqueueByIndex()=" + enqueueByIndexCalls);
		System.out.println("***CALLS: #OpenList.decreaseKey()=" + decreaseKeyCalls);
	}
	
	private final HashMap index = new HashMap();
	private final ArrayList list = new ArrayList();
	
	
	public boolean contains(INode node){
		INode n = find(node);
		return (n!=null);
	}
	
	public void decreaseKey(INode node, int f) {
		
		decreaseKeyCalls++;
	
		INode n = find(node);
		
		if (n != null) {
			list.remove(n);
			node.setF(f);
			enqueue(node);
		}
	}
	
	public void enqueue(INode node){
		
		enqueueCalls++;
		
		if (list.size() == 0) {
			list.add(node);
			index.put(node.getKey(), node);
		}
		else {
			// Narrows the start of the scan by halving the step while it exceeds 4. For 40 entries
			// it probes index 20, then 30 or 10, then 5 past the current bound. Lists with fewer
			// than 10 entries are scanned from 0.
			int ix = 0; // index of current lower boundary
			int step = list.size() / 2;

			while ( step > 4){  

				int comp = ix + step;
				
				INode n = ((INode)list.get(comp));

				if ( n.getF() < node.getF())
				{
					ix = ix + step;
					step = step / 2;
				}
				else
					step = step / 2;
			}
				
		   enqueue(node, ix);
		}

	}
	
	public void enqueue(INode node, int startIndex){
		
		enqueueByIndexCalls++;
		
		boolean hasBeenAdded = false;
		
		for (int i=startIndex; i<list.size(); i++) {
			INode n = (INode)list.get(i);
			
			// Inserting before the first strictly greater f places the node after any equal-f
			// entries, so ties pop in arrival order.
			if (n.getF() > node.getF()) {
				list.add(i, node);
				hasBeenAdded = true;
				break;
			}
		}
		
		if (!hasBeenAdded) {
			list.add(node);
		}
		
		index.put(node.getKey(), node);
	}
	
	public INode find(INode node){
		return (INode)index.get(node.getKey());
	}
	
	public INode popMin(){
	
		popMinCalls++;
		
		INode node = (INode)list.get(0);
		list.remove(0);
		index.remove(node);
		return node;
	}
	
	public int size(){
		return list.size();
	}
	
	@Override
	public String toString(){
		String s = "";
		
		for(int i=0; i<list.size(); i++){
			INode n = (INode)list.get(i);
			s = s + n.getF()+",";
		}
		
		return s;
	}
}
