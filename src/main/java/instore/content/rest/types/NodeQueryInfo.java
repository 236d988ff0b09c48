/*
 * Mutable bean that carries one node query's parameters, posted as a request body as the client
 * tests capture; every field starts null and is read and written through plain getters and
 * setters.
 */
package instore.content.rest.types;

import instore.content.name.NodePath;
import instore.content.query.Condition;
import instore.content.query.PropertyJoin;
import instore.content.query.PropertyOrder;
import instore.content.rest.FetchControl;

import java.util.List;

/**
 * A query over the nodes below a path: the alias of those nodes, how deep to look, the types to
 * fetch with each row, and the joins, conditions and orders.
 */
public class NodeQueryInfo {

	private NodePath under;

	private String mainAlias;

	/**
	 * Boxed so it can be left unset as null; nothing here defaults or bounds it.
	 */
	private Integer depth;

	/**
	 * Like the other lists, it starts null and is neither created nor copied here: the getter
	 * returns the very list the setter stored, so callers share it and can change it.
	 */
	private List<FetchControl> fetchControls;

	private List<PropertyJoin> joins;

	private List<Condition> conditions;

	private List<PropertyOrder> orders;

	public NodePath getUnder() {
		return under;
	}

	public void setUnder(NodePath under) {
		this.under = under;
	}

	public String getMainAlias() {
		return mainAlias;
	}

	public void setMainAlias(String mainAlias) {
		this.mainAlias = mainAlias;
	}

	public Integer getDepth() {
		return depth;
	}

	public void setDepth(Integer depth) {
		this.depth = depth;
	}

	public List<FetchControl> getFetchControls() {
		return fetchControls;
	}

	public void setFetchControls(List<FetchControl> fetchControls) {
		this.fetchControls = fetchControls;
	}

	public List<PropertyJoin> getJoins() {
		return joins;
	}

	public void setJoins(List<PropertyJoin> joins) {
		this.joins = joins;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}

	public List<PropertyOrder> getOrders() {
		return orders;
	}

	public void setOrders(List<PropertyOrder> orders) {
		this.orders = orders;
	}
}
