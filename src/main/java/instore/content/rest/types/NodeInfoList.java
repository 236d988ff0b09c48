package instore.content.rest.types;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of nodes, and how many there are in all.
 */
public class NodeInfoList {

	private int total;

	private List<NodeInfo> nodes = new ArrayList<NodeInfo>();

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public List<NodeInfo> getNodes() {
		return nodes;
	}

	public void setNodes(List<NodeInfo> nodes) {
		this.nodes = nodes;
	}
}
