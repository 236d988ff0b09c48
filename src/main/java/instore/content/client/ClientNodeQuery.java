/*
 * Implements NodeQuery with no fields. Every builder method and both execute methods return null
 * without keeping the argument or sending any request.
 */
package instore.content.client;

import instore.content.Node;
import instore.content.ValueElement;
import instore.content.query.Condition;
import instore.content.query.NodeQuery;
import instore.content.query.NodeResults;
import instore.content.query.Order;
import instore.content.query.PropertyJoin;
import instore.content.query.PropertySelect;

import java.util.Map;

/**
 * Holds no state, so nothing passed to the builder methods is kept between calls.
 */
public class ClientNodeQuery
  implements NodeQuery
{

  @Override
  public NodeQuery setDepth( int depth )
  {
    return null;
  }

  @Override
  public NodeQuery joinPath( String srcAlias, String relPath, String trgAlias )
  {
    return null;
  }

  @Override
  public NodeQuery addSelect( PropertySelect select )
  {
    return null;
  }

  @Override
  public NodeQuery addJoin( PropertyJoin join )
  {
    return null;
  }

  @Override
  public NodeQuery addCondition( Condition condition )
  {
    return null;
  }

  @Override
  public NodeQuery addOrder( Order order )
  {
    return null;
  }

  @Override
  public NodeResults<Node> executeNodes()
  {
    return null;
  }

  @Override
  public NodeResults<Map<String, ValueElement>> executeProperties()
  {
    return null;
  }
}
