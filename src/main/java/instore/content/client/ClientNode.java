/*
 * Client-side Node that mirrors a repository node over REST. Each instance holds a NodeInfo
 * snapshot and a WebResource for the node's URL. Simple getters answer from the snapshot, while
 * child listing, lookup, creation, type changes, rename, move and delete become JSON requests on
 * that resource. Type changes, rename and move send a NodeDefinitionInfo or the NodeInfo itself
 * and copy the server's reply back into the snapshot, so later getters show the server's view.
 * Rename and move also look up nodeResource again from the returned path. Typed Properties views
 * are built by reflection over per-type, per-locale PropertyMaps, and splice builds the altered
 * type arrays.
 */
package instore.content.client;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import instore.content.NoSuchTypeException;
import instore.content.Node;
import instore.content.NodeAlreadyExistsException;
import instore.content.Properties;
import instore.content.PropertyMap;
import instore.content.RepositoryException;
import instore.content.ValueFactory;
import instore.content.collections.Wrapper;
import instore.content.collections.WrappingList;
import instore.content.name.NodeName;
import instore.content.name.NodeNameFormatException;
import instore.content.name.NodePath;
import instore.content.name.NodeTypeName;
import instore.content.name.NodeTypeNameFormatException;
import instore.content.query.NodeQuery;
import instore.content.rest.types.AbstractPropertiesInfo;
import instore.content.rest.types.NodeDefinitionInfo;
import instore.content.rest.types.NodeInfo;
import instore.content.rest.types.NodeInfoList;
import instore.content.rest.types.NodeRef;
import instore.content.rest.types.PropertiesInfo;
import instore.content.version.NodeVersion;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientNode
  implements Node
{
  private static final Logger LOG = LoggerFactory.getLogger( ClientNode.class );
  
  private final ClientRepository repository;
  /**
   * Wraps NodeInfo replies from getNode and createNode through the two-argument constructor, which
   * asks the repository for the resource by path.
   */
  private Wrapper<NodeInfo,Node> nodeFactory;
  /**
   * Not final because rename and moveBefore point it at the node's new location.
   */
  private WebResource nodeResource;
  /**
   * The reference is fixed, but addType, removeType, promoteType, rename and moveBefore write the
   * server's replies into this object.
   */
  private final NodeInfo nodeInfo;
  
  /**
   * Uses the given resource as is; getNodes passes the parent's resource with the child name
   * appended.
   */
  public ClientNode( final ClientRepository repository, WebResource nodeResource, NodeInfo nodeInfo )
  {
    this.repository = repository;
    this.nodeResource = nodeResource;
    this.nodeInfo = nodeInfo;
    this.nodeFactory = new Wrapper<NodeInfo,Node>()
    {
      @Override
      public Node wrap( NodeInfo info )
      {
        return new ClientNode( ClientNode.this.repository, info );
      }
    };
  }
  
  /**
   * Asks the repository for the resource of the snapshot's path instead of taking one from the
   * caller.
   */
  public ClientNode( final ClientRepository repository, NodeInfo nodeInfo )
  {
    this.repository = repository;
    this.nodeInfo = nodeInfo;
    this.nodeResource = repository.getNodeResource( nodeInfo.getPath() );
    this.nodeFactory = new Wrapper<NodeInfo,Node>()
    {
      @Override
      public Node wrap( NodeInfo info )
      {
        return new ClientNode( ClientNode.this.repository, info );
      }
    };
  }

  @Override
  public ClientRepository getRepository()
  {
    return repository;
  }
  
  @Override
  public Long getId()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public NodeName getName()
  {
    return nodeInfo.getName();
  }

  @Override
  public NodePath getPath()
  {
    return nodeInfo.getPath();
  }

  @Override
  public String getTreeNumber()
  {
    return nodeInfo.getPosition();
  }

  @Override
  public NodeTypeName getPrimaryType()
  {
    return nodeInfo.getPrimaryType();
  }

  @Override
  public NodeTypeName[] getSecondaryTypes()
  {
    return nodeInfo.getSecondaryTypes();
  }

  @Override
  public int getDepth()
  {
    // Depth comes from the path rather than from the snapshot.
    return getPath().length();
  }

  @Override
  public int getIndex()
  {
    return -1;
  }

  @Override
  public Node getRootNode()
  {
    return repository.getRootNode();
  }

  /**
   * Requests the whole child list, because null start and max add no paging parameters. Each
   * child's resource is built from this node's resource plus the child name, without asking the
   * repository.
   */
  @Override
  public Set<Node> getNodes()
  {
    NodeInfoList infoList = getNodesInfoList(null, null);
    Wrapper<NodeInfo,Node> wrapper = new Wrapper<NodeInfo,Node>()
    {
      @Override
      public Node wrap( NodeInfo info )
      {
        WebResource resource = nodeResource.path( info.getName().toString() );
        return new ClientNode( repository, resource, info );
      }
    };
    return new WrappingList<>( infoList.getNodes(), wrapper );
  }

  @Override
  public List<Node> getNodes( int start, int max )
  {
    NodeInfoList infoList = getNodesInfoList( start, max );
    Wrapper<NodeInfo,Node> wrapper = new Wrapper<NodeInfo,Node>()
    {
      @Override
      public Node wrap( NodeInfo info )
      {
        WebResource resource = nodeResource.path( info.getName().toString() );
        return new ClientNode( repository, resource, info );
      }
    };
    return new WrappingList<>( infoList.getNodes(), wrapper );
  }
  
  /**
   * GETs the ".nodes" sub-resource of this node. A null or negative start or max is left out, so
   * start=20, max=10 gives .nodes?start=20&max=10, while start=-1 sends no start.
   */
  protected NodeInfoList getNodesInfoList( Integer start, Integer max )
  {
    WebResource nodesResource = nodeResource.path( ".nodes" );
    if ( start != null && start >= 0 )
    {
      nodesResource = nodesResource.queryParam( "start", Integer.toString( start ) );
    }
    if ( max != null && max >= 0 )
    {
      nodesResource = nodesResource.queryParam( "max", Integer.toString( max ) );
    }
    return nodesResource
      .accept( MediaType.APPLICATION_JSON_TYPE )
      .get( NodeInfoList.class );
  }

  @Override
  public int getNumberOfNodes()
  {
    // Fetches the unpaged child listing just to read its total.
    return getNodesInfoList( null, null ).getTotal();
  }

  @Override
  public Node getParent()
  {
    // Resolves the parent through the repository by the path in the snapshot's parent reference.
    NodeRef ref = nodeInfo.getParent();
    return repository.getNode( ref.getPath() );
  }

  @Override
  public List<Node> getTrail()
  {
    // @todo implement
    return null;
  }

  /**
   * Appends relativePath to this node's resource and GETs it. A 404 reply returns null; any other
   * error reply throws RepositoryException.
   */
  @Override
  public Node getNode( String relativePath )
  {
    try
    {
      NodeInfo nodeInfo = nodeResource
        .path( relativePath )
        .accept( MediaType.APPLICATION_JSON_TYPE )
        .get( NodeInfo.class );
      return nodeFactory.wrap( nodeInfo );
    }
    catch ( UniformInterfaceException uie )
    {
      ClientResponse response = uie.getResponse();
      // getClientResponseStatus gives null for status codes outside the Status enum, and a switch
      // on null would throw, so this case is handled first.
      if ( response.getClientResponseStatus() == null )
      {
        throw new RepositoryException( uie );
      }
      switch ( response.getClientResponseStatus() )
      {
        case NOT_FOUND:
          // Suppress this exception
          break;
        default:
          throw new RepositoryException( uie );
      }
    }
    return null;
  }

  @Override
  public Node createNode( NodeName name, NodeTypeName primaryType, NodeTypeName[] secondaryTypes )
    throws NodeAlreadyExistsException, NoSuchTypeException
  {
    NodeDefinitionInfo def = new NodeDefinitionInfo();
    def.setName( name );
    def.setPrimaryType( primaryType );
    def.setSecondaryTypes( secondaryTypes );
    // POSTs the definition to this node's resource, which creates a child. Error replies surface
    // from post as Jersey's UniformInterfaceException, and the created node is built from the
    // server's reply.
    NodeInfo newNodeInfo = nodeResource
      .type( MediaType.APPLICATION_JSON_TYPE )
      .accept( MediaType.APPLICATION_JSON_TYPE )
      .post( NodeInfo.class, def );
    return nodeFactory.wrap( newNodeInfo );    
  }

  @Override
  public Node createNode( NodeName name, Class<? extends Properties> primaryType, Class<? extends Properties>... secondaryTypes )
    throws NodeAlreadyExistsException, NoSuchTypeException
  {
    return createNode( name,
      NodeTypeName.fromNodeType( primaryType ),
      NodeTypeName.fromNodeTypes( secondaryTypes ) );
  }

  @Override
  public PropertyMap addType( NodeTypeName typeName )
  {
    NodeTypeName[] secondaryTypes = nodeInfo.getSecondaryTypes();
    // binarySearch needs the secondary types in ascending order. A negative result means the type
    // is absent and encodes where it belongs.
    int index = Arrays.binarySearch( secondaryTypes, typeName );
    if ( index < 0 )
    {
      NodeDefinitionInfo def = new NodeDefinitionInfo();
      def.setName( nodeInfo.getName() );
      def.setPrimaryType( nodeInfo.getPrimaryType() );
      // -index - 1 is the insertion point that keeps the array sorted. For [A, C] and B,
      // binarySearch returns -2, so B goes at 1, giving [A, B, C].
      def.setSecondaryTypes( splice( nodeInfo.getSecondaryTypes(), -index - 1, 0, typeName ) );
      try
      {
        NodeInfo info = nodeResource
          .type( MediaType.APPLICATION_JSON_TYPE )
          .put( NodeInfo.class, def );
        nodeInfo.setSecondaryTypes( info.getSecondaryTypes() );
        // Caches the new type's properties from the reply, so the getProperties call below can use
        // them without a further GET.
        nodeInfo.addProperties( info.properties().get( typeName ) );
      }
      catch ( UniformInterfaceException uie )
      {
        // An error reply returns null instead of a property map.
        return null;
      }
    }
    // Reached both after a successful PUT and when the type was already present; in the latter
    // case no request is sent first.
    return getProperties( typeName, repository.getWorkingLocale() );
  }

  @Override
  public <T extends Properties> T addType( Class<T> nodeTypeClass )
  {
    PropertyMap pmap = addType( NodeTypeName.fromNodeType( nodeTypeClass ) );
    return buildProperties( pmap, nodeTypeClass );
  }

  /**
   * Sends a PUT only when the type is a secondary type; otherwise it returns false. Removing B at
   * index 1 from [A, B, C] sends [A, C], and on success the cached properties for that type are
   * dropped.
   */
  @Override
  public boolean removeType( NodeTypeName typeName )
  {
    NodeDefinitionInfo def = new NodeDefinitionInfo();
    def.setName( nodeInfo.getName() );
    def.setPrimaryType( nodeInfo.getPrimaryType() );
    NodeTypeName[] secondaryTypes = nodeInfo.getSecondaryTypes();
    int index = Arrays.binarySearch( secondaryTypes, typeName );
    if ( index < 0 )
    {
      return false;
    }
    def.setSecondaryTypes( splice( secondaryTypes, index, 1 ) );
    try
    {
      NodeInfo info = nodeResource
        .type( MediaType.APPLICATION_JSON_TYPE )
        .put( NodeInfo.class, def );
      nodeInfo.setSecondaryTypes( info.getSecondaryTypes() );
      nodeInfo.removeProperties( typeName );
      return true;
    }
    catch ( UniformInterfaceException uie )
    {
      return false;
    }
  }

  @Override
  public <T extends Properties> boolean removeType( Class<T> nodeTypeClass )
  {
    return removeType( NodeTypeName.fromNodeType( nodeTypeClass ) );
  }

  /**
   * Returns true at once if the type is already primary, and false if it is not a secondary type.
   * Otherwise it moves the type to primary and files the old primary among the secondaries in
   * sorted order. Example: with primary P and secondaries [A, T], promoting T splices to [A];
   * searching [A] for P gives -2, so P is inserted at 1, and the PUT sends primary T with
   * secondaries [A, P].
   */
  @Override
  public boolean promoteType( NodeTypeName typeName )
    throws NodeTypeNameFormatException
  {
    NodeTypeName oldPrimary = nodeInfo.getPrimaryType();
    if ( oldPrimary.equals( typeName ) )
    {
      return true;
    }
    NodeTypeName[] secondaryTypes = nodeInfo.getSecondaryTypes();
    int oldSecondaryIndex = Arrays.binarySearch( secondaryTypes, typeName );
    if ( oldSecondaryIndex < 0 )
    {
      return false;
    }
    secondaryTypes = splice( secondaryTypes, oldSecondaryIndex, 1 );
    int newSecondaryIndex = Arrays.binarySearch( secondaryTypes, oldPrimary );
    // The old primary is inserted only if it is not already listed, so it never appears twice.
    if( newSecondaryIndex < 0 )
    {
      newSecondaryIndex = -newSecondaryIndex - 1;
      secondaryTypes = splice( secondaryTypes, newSecondaryIndex, 0, oldPrimary );
    }

    NodeDefinitionInfo def = new NodeDefinitionInfo();
    def.setName( nodeInfo.getName() );
    def.setPrimaryType( typeName );
    def.setSecondaryTypes( secondaryTypes );
    try
    {
      NodeInfo info = nodeResource
        .type( MediaType.APPLICATION_JSON_TYPE )
        .put( NodeInfo.class, def );
      nodeInfo.setPrimaryType( info.getPrimaryType() );
      nodeInfo.setSecondaryTypes( info.getSecondaryTypes() );
      return true;
    }
    catch ( UniformInterfaceException uie )
    {
      return false;
    }
  }

  @Override
  public <T extends Properties> boolean promoteType( Class<T> nodeTypeClass )
  {
    return promoteType( NodeTypeName.fromNodeType( nodeTypeClass ) );
  }

  @Override
  public boolean hasType( NodeTypeName typeName )
    throws NodeTypeNameFormatException
  {
    NodeTypeName[] secondaryTypeNames = nodeInfo.getSecondaryTypes();
    // Sorts the returned array before binarySearch, which needs ascending order.
    Arrays.sort( secondaryTypeNames );
    return nodeInfo.getPrimaryType().equals( typeName ) ||
      Arrays.binarySearch( secondaryTypeNames, typeName ) >= 0;
  }

  @Override
  public <T extends Properties> boolean hasType( Class<T> nodeTypeClass )
  {
    return hasType( NodeTypeName.fromNodeType( nodeTypeClass ) );
  }

  @Override
  public PropertyMap getProperties( NodeTypeName typeName, Locale locale )
    throws NodeTypeNameFormatException
  {
    // The type's properties live at the node URL plus "." and the type name. The returned map
    // keeps this resource, so its save goes to the same URL.
    WebResource resource = nodeResource.path( "." + typeName );
    AbstractPropertiesInfo pinfo = nodeInfo.properties().get( typeName );
    // Uses the snapshot's entry only when it is a full PropertiesInfo. A missing entry or any
    // other subtype causes a GET in the requested locale.
    if ( ! (pinfo instanceof PropertiesInfo) )
    {
      pinfo = resource
        .accept( MediaType.APPLICATION_JSON_TYPE )
        .header( "Content-Language", locale.toString() )
        .get( PropertiesInfo.class );
    }
    return new ClientPropertyMap( repository, resource, (PropertiesInfo) pinfo );
  }

  @Override
  public <T extends Properties> T getProperties( Class<T> nodeTypeClass, Locale locale )
  {
    PropertyMap pmap = getProperties( NodeTypeName.fromNodeType( nodeTypeClass ), locale );
    return buildProperties( pmap, nodeTypeClass );
  }

  @Override
  public <T extends Properties> T as( Class<T> nodeTypeClass )
  {
    return getProperties( nodeTypeClass, repository.getWorkingLocale() );
  }

  @Override
  public Properties as( NodeTypeName type, Locale locale )
  {
    // Returns null when the repository maps the type name to no class.
    Class<? extends Properties> nodeTypeClass = repository.getNodeTypeClass( type );
    return nodeTypeClass != null ? getProperties( nodeTypeClass, locale ) : null;
  }

  @Override
  public Properties as( NodeTypeName type )
  {
    return as( type, repository.getWorkingLocale() );
  }

  @Override
  public PropertyMap getContent( Locale locale )
  {
    return getProperties( nodeInfo.getPrimaryType(), locale );
  }

  @Override
  public void renumber( int wordSize )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void delete()
    throws IOException
  {
    try
    {
      // Sends DELETE to this node's resource. A 404 reply becomes RepositoryException with no
      // cause; other error replies keep the Jersey exception as cause.
      nodeResource
        .accept( MediaType.APPLICATION_JSON_TYPE )
        .delete();
    }
    catch ( UniformInterfaceException uie )
    {
      ClientResponse response = uie.getResponse();
      switch ( response.getClientResponseStatus() )
      {
        case NOT_FOUND:
          throw new RepositoryException( "Node not found " + nodeInfo.getPath() );
        default:
          throw new RepositoryException( "Exception deleting node at " + nodeInfo.getPath(), uie );
      }
    }
  }

  @Override
  public void reindex()
  {
    // do nothing
  }

  @Override
  public NodeQuery createQuery( String alias )
  {
    return new ClientQuery( repository, nodeResource, nodeInfo.getPath(), alias );
  }

  @Override
  public Collection<NodeVersion> getVersions()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public NodeVersion createVersion( String action, Locale locale )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void rename( NodeName newName )
    throws NodeNameFormatException, NodeAlreadyExistsException
  {
    // Renaming to the current name sends no request.
    if ( newName.equals( nodeInfo.getName() ) )
    {
      return;
    }
    NodeDefinitionInfo def = new NodeDefinitionInfo();
    def.setName( newName );
    def.setPrimaryType( nodeInfo.getPrimaryType() );
    def.setSecondaryTypes( nodeInfo.getSecondaryTypes() );
    try
    {
      // PUTs the current types under the new name. The server's URI and path are copied back and
      // the resource is looked up again, so later requests go to the renamed node. A 409 reply
      // becomes NodeAlreadyExistsException.
      NodeInfo info = nodeResource
        .type( MediaType.APPLICATION_JSON_TYPE )
        .put( NodeInfo.class, def );
      nodeInfo.setUri( info.getUri() );
      nodeResource = repository.getNodeResource( info.getPath() );
      nodeInfo.setName( info.getName() );
      nodeInfo.setPath( info.getPath() );
    }
    catch ( UniformInterfaceException uie )
    {
      if ( uie.getResponse().getClientResponseStatus() == ClientResponse.Status.CONFLICT )
      {
        throw new NodeAlreadyExistsException( "Node already exists " + newName );
      }
      throw new RepositoryException( "Exception renaming node at " + nodeInfo.getPath(), uie );
    }
  }

  @Override
  public void moveBefore( NodePath parentPath, NodeName nextName )
  {
    // POSTs this node's snapshot to the target parent's resource. A non-null nextName adds
    // before=name to place the node ahead of that sibling; a null nextName leaves the parameter
    // out.
    WebResource targetNodeList = repository.getNodeResource( parentPath );
    if ( nextName != null )
    {
      targetNodeList = targetNodeList.queryParam( "before", nextName.toString() );
    }
    try
    {
      NodeInfo info = targetNodeList
          .type( MediaType.APPLICATION_JSON_TYPE )
          .accept( MediaType.APPLICATION_JSON_TYPE )
          .post( NodeInfo.class, nodeInfo );
      // Copies each location-dependent field from the reply and looks up the resource again, so
      // the snapshot and later requests follow the node's new location.
      nodeInfo.setPath( info.getPath() );
      nodeInfo.setParent( info.getParent() );
      nodeInfo.setDescendants( info.getDescendants() );
      nodeInfo.setAncestors( info.getAncestors() );
      nodeInfo.setPosition( info.getPosition() );
      nodeInfo.setUri( info.getUri() );
      nodeResource = repository.getNodeResource( info.getPath() );
    }
    catch ( UniformInterfaceException uie )
    {
      throw new RepositoryException( "Exception moving node at " + nodeInfo.getPath(), uie );
    }
  }

  @Override
  public void release( Locale... locales )
  {
    // Do nothing
  }
  
  /**
   * Needs a public constructor taking (Node, PropertyMap, ValueFactory), because getConstructor
   * finds only public ones. A missing constructor or a failed instantiation is logged and returns
   * null.
   */
  private <T extends Properties> T buildProperties( PropertyMap pmap, Class<T> nodeTypeClass )
  {
    Constructor<T> constructor = null;
    try
    {
      constructor = nodeTypeClass.getConstructor( Node.class, PropertyMap.class, ValueFactory.class );
    }
    catch ( Exception e )
    {
      LOG.error( "No suitable constructor could be found for class " + nodeTypeClass.getName(), e );
      return null;
    }
    try
    {
      return constructor.newInstance( this, pmap, repository.getValueFactory() );
    }
    catch ( Exception e )
    {
      LOG.error( String.format( "Failed to instantiate %s for %s in %s", nodeTypeClass.getName(), getPath(), pmap.getLocale() ), e );
      return null;
    }
  }
  
  /**
   * Returns a new array of the same runtime component type, so the T[] cast holds for arrays such
   * as NodeTypeName[]. Its length is array.length - removals + elements.length. It copies array[0,
   * index), then the elements, skips removals entries, then copies the rest. For example, ([A, B,
   * C], 1, 1) gives [A, C], and ([A, C], 1, 0, B) gives [A, B, C]. index must be between 0 and
   * length, with index + removals no greater than length.
   */
  public static <T> T[] splice( T[] array, int index, int removals, T... elements )
  {
    @SuppressWarnings("unchecked")
    final T[] result = (T[]) Array.newInstance( array.getClass().getComponentType(), array.length - removals + elements.length );

    int r = 0, a = 0;
    while( a < index )
    {
      result[r++] = array[a++];
    }

    for ( T e : elements )
    {
      result[r] = e;
      r++;
    }

    a += removals;

    while( a < array.length )
    {
      result[r++] = array[a++];
    }
    return result;
  }
}
