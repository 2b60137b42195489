package com.ixvatro.offline.astar;

/**
 * A node of the A* search; nodes with the same key stand for the same search state.
 */
public interface INode {

	/**
	 * An overload, not an override of Object.equals, so it is only chosen for arguments typed as
	 * INode.
	 */
	boolean equals(INode comp);

	int getDepth();

	int getF();

	void setF(int f);

	String getKey();

	INode getPredecessor();

	void setPredecessor(INode pred);
}
