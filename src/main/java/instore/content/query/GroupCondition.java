package instore.content.query;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition made of other conditions.
 */
public abstract class GroupCondition extends Condition {

	private List<Condition> conditions = new ArrayList<Condition>();

	public GroupCondition add(Condition condition) {
		conditions.add(condition);
		return this;
	}

	public List<Condition> getConditions() {
		return conditions;
	}

	public void setConditions(List<Condition> conditions) {
		this.conditions = conditions;
	}

	/**
	 * Met when any one of its conditions is.
	 */
	public static class Any extends GroupCondition {
	}
}
