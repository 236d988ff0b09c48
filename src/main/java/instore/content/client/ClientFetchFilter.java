/*
 * Jersey client filter that adds the values from the injected FetchControls to each outgoing
 * request URI as repeated "fetch" query parameters, then passes the request on down the filter
 * chain. When the controls produce an empty array, the URI is left unchanged.
 */
package instore.content.client;

import com.google.inject.Inject;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

public class ClientFetchFilter
  extends ClientFilter
{
  private final FetchControls controls;
  
  @Inject
  public ClientFetchFilter( FetchControls controls )
  {
    this.controls = controls;
  }
  
  @Override
  public ClientResponse handle( ClientRequest cr )
    throws ClientHandlerException
  {
    Object[] fetch = controls.toArray();
    if ( fetch.length > 0 )
    {
      // queryParam adds one pair per array element after any existing query, so the values {a, b}
      // add fetch=a&fetch=b.
      URI uri = UriBuilder.fromUri( cr.getURI() )
        .queryParam( "fetch", fetch )
        .build();
      cr.setURI( uri );
    }
    return getNext().handle( cr );
  }
}
