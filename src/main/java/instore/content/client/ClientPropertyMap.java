/*
 * Holds one node type's properties in one locale as a PropertiesInfo supplied by
 * ClientNode.getProperties. Reads and setValue work only on that in-memory object, and nothing
 * reaches the server until save PUTs the whole PropertiesInfo as JSON to the type's resource, with
 * the locale as Content-Language. An error reply prints its body to standard error, closes the
 * response and is rethrown as RepositoryException.
 */
package instore.content.client;

import com.sun.jersey.api.client.UniformInterfaceException;
import com.sun.jersey.api.client.WebResource;

import instore.content.PropertyMap;
import instore.content.RepositoryException;
import instore.content.Value;
import instore.content.name.NodePath;
import instore.content.name.NodeTypeName;
import instore.content.name.PropertyName;
import instore.content.rest.types.PropertiesInfo;
import instore.content.rest.types.PropertyInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Locale;

import javax.ws.rs.core.MediaType;

public class ClientPropertyMap
  implements PropertyMap
{
  private final ClientRepository repository;
  private final WebResource resource;
  private final PropertiesInfo info;

  /**
   * Package-private because ClientNode in this package creates it, passing the resource it read
   * the properties from.
   */
  ClientPropertyMap( ClientRepository repository, WebResource resource, PropertiesInfo info )
  {
    this.repository = repository;
    this.resource = resource;
    this.info = info;
  }

  @Override
  public NodeTypeName getDefinition()
  {
    return info.getTypeName();
  }

  @Override
  public Locale getLocale()
  {
    return info.getLocale();
  }

  @Override
  public Iterator<PropertyName> getNames()
  {
    return info.getProperties().keySet().iterator();
  }

  @Override
  public boolean hasValues( PropertyName name )
  {
    return info.getProperties().containsKey( name );
  }

  @Override
  public Value getValue( PropertyName name )
  {
    // Returns null for a name with no entry.
    PropertyInfo pinfo = info.getProperties().get( name );
    return pinfo != null ? pinfo.getValue() : null;
  }

  @Override
  public void setValue( PropertyName name, Value values )
  {
    // An unknown name gets a new PropertyInfo added to the map, so the next save sends it along
    // with the existing entries.
    PropertyInfo pinfo = info.getProperties().get( name );
    if ( pinfo == null )
    {
      pinfo = new PropertyInfo( name );
      info.getProperties().put( name, pinfo );
    }
    pinfo.setValue( values );
  }

  @Override
  public void save()
  {
    try
    {
      // Sends every property in the map, not only the changed ones.
      resource
        .header( "Content-Language", getLocale() )
        .accept( MediaType.APPLICATION_JSON_TYPE )
        .type( MediaType.APPLICATION_JSON_TYPE )
        .put( info );
    }
    catch ( UniformInterfaceException uie )
    {
      // The error reply may have no body; when present, it is read line by line to the end.
      InputStream err = uie.getResponse().getEntityInputStream();
      if ( err != null )
      {
        BufferedReader reader = null;
        try
        {
          reader = new BufferedReader( new InputStreamReader( err ) );
          for (String line = reader.readLine(); line != null; line = reader.readLine())
          {
            System.err.println( line );
          }
        }
        catch ( IOException ioe )
        {}
      }
      // Closes the failed response before throwing, which releases the underlying connection.
      uie.getResponse().close();
      throw new RepositoryException( "Exception saving " + info.getNode().getPath() + "." + info.getTypeName() + "@" + info.getLocale(), uie );
    }
  }

  /**
   * Ignores the listener path and does the same PUT as save().
   */
  @Override
  public void save( NodePath fromListener )
  {
    save();
  }

  @Override
  public void release()
  {
    // do nothing
  }
  
}
