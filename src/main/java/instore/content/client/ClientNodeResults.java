/*
 * Pages through a node result list found at a location URI. Each page is a GET on that URI with
 * optional start and max parameters. The NodeInfoList that comes back has its nodes wrapped as
 * ClientNode, and its total is cached.
 */
package instore.content.client;

import com.sun.jersey.api.client.WebResource;

import instore.content.Node;
import instore.content.ValueElement;
import instore.content.collections.Wrapper;
import instore.content.collections.WrappingList;
import instore.content.query.NodeResults;
import instore.content.rest.types.NodeInfo;
import instore.content.rest.types.NodeInfoList;

import java.net.URI;
import java.util.List;

import javax.ws.rs.core.MediaType;

public class ClientNodeResults
  implements NodeResults<Node>
{
  private final ClientRepository repository;
  private final WebResource resultsResource;

  public ClientNodeResults( ClientRepository repository, URI location )
  {
    this.resultsResource = repository.getResource().uri( location );
    this.repository = repository;
  }

  /**
   * -1 marks the total as not yet known. getRowCount fills it with a start=0, max=0 request, which
   * gets the total without rows, and each getRows call refreshes it from its page.
   */
  private int rowCount = -1;

  @Override
  public int getRowCount()
  {
    if ( rowCount < 0 )
    {
      rowCount = getNodeInfoList( 0, 0 ).getTotal();
    }
    return rowCount;
  }

  @Override
  public List<Node> getRows( int startRow, int maxRows )
  {
    NodeInfoList page = getNodeInfoList( startRow, maxRows );
    rowCount = page.getTotal();
    Wrapper<NodeInfo,Node> wrapper = new Wrapper<NodeInfo,Node>()
    {
      @Override
      public Node wrap( NodeInfo nodeInfo )
      {
        // Each row asks the repository for its resource by the node's path.
        return new ClientNode( repository, nodeInfo );
      }
    };
    return new WrappingList<>( page.getNodes(), wrapper );
  }

  /**
   * A null or negative start or max is left out of the query, so (10, 5) adds start=10&max=5 and
   * (null, null) requests the URI unchanged.
   */
  protected NodeInfoList getNodeInfoList( Integer start, Integer max )
  {
    WebResource resource = resultsResource;
    if ( start != null && start >= 0 )
    {
      resource = resource.queryParam( "start", Integer.toString( start ) );
    }
    if ( max != null && max >= 0 )
    {
      resource = resource.queryParam( "max", Integer.toString( max ) );
    }
    return resource.accept( MediaType.APPLICATION_JSON_TYPE )
      .get( NodeInfoList.class );
  }

  @Override
  public NodeResults<Node> setParameter( String paramName, ValueElement value )
  {
    throw new UnsupportedOperationException();
  }
}
