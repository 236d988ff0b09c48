package instore.content.query;

import instore.content.Node;
import instore.content.ValueElement;

import java.util.Map;

/**
 * A query over the nodes below a start node, bound to a main alias.
 */
public interface NodeQuery {

	NodeQuery setDepth(int depth);

	NodeQuery joinPath(String srcAlias, String relPath, String trgAlias);

	NodeQuery addSelect(PropertySelect select);

	NodeQuery addJoin(PropertyJoin join);

	NodeQuery addCondition(Condition condition);

	NodeQuery addOrder(Order<?> order);

	NodeResults<Node> executeNodes();

	NodeResults<Map<String, ValueElement>> executeProperties();
}
