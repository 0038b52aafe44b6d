/*
 * Adapts the pooled HttpPeer to the java.net.HttpURLConnection API. connect acquires a peer, and
 * getInputStream sends a GET through sendrecv. The header getters read that request's response.
 * getOutputStream instead builds a request (a GET becomes a POST) whose body the caller writes.
 * The request's completion callback returns the peer to the pool, while disconnect releases it
 * with a forced disconnect; both clear peer so it is released only once.
 */
package ralroto.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class HttpURLConnection extends java.net.HttpURLConnection
                                implements HttpCallback {

    HttpPeer peer = null;
    HeaderList headers = null;
    HttpRequest request = null;

    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    public HttpURLConnection( URL url ) {
	super( url );
    }

    /**
     * Each header getter first forces the GET through getInputStream, so it answers null on an I/O
     * error, a non-200 status, or a non-GET method with no request yet.
     */
    public String getHeaderField( String name ) {
        try {
	    getInputStream();
	    if (request == null) return null;
	    return request.getHeaderList().getHeaderString(name);
        } catch( IOException ioe ) {
	    return null;
        }
    }

    public java.util.Map getHeaderFields() {
        try {
	    getInputStream();
	    if (request == null) return null;
	    return request.getHeaderList().getHeaderMap();
        } catch( IOException ioe ) {
	    return null;
        }
    }

    public String getHeaderField( int index ) {
        try {
	    getInputStream();
	    if (request == null) return null;
            return request.getHeaderList().getHeaderString(index);
        } catch( IOException ioe ) {
	    return null;
        }
    }

    public String getHeaderFieldKey( int index ) {
        try {
	    getInputStream();
	    if (request == null) return null;
            return request.getHeaderList().getHeaderKeyString(index);
        } catch( IOException ioe ) {
	    return null;
        }
    }

    /* HttpCallback Interface
     */

    public void requestComplete( HttpPeer requestPeer,
                                 HttpRequest completedRequest )
                        throws IOException{
        // The peer goes back to the pool and stays open only if it is pooled and still has a
        // socket that the last response did not close.
        HttpPeer.releaseInstance( requestPeer, false );
        // Released once: a later disconnect must not close the peer that the pool may have handed on.
        peer = null;
    }

    public void connect() throws IOException {
	if( peer != null )
	    return;

        java.util.HashMap props = new java.util.HashMap( 1 );

	// Turning redirects off becomes a limit of 0, which disables following in sendrecv.
	if( !getInstanceFollowRedirects() )
	    props.put( "http.redirect.limit", "0" );

	// ralroto.domain.dns.name takes precedence over http.auth.ntlm.domain.
	String dname = System.getProperty("ralroto.domain.dns.name");
	if (dname == null) {
	    dname = System.getProperty("http.auth.ntlm.domain");
	}
	if (dname != null) {
	    props.put("domain.dns.name", dname);
	}

	// The properties plus the URL select the pooled peer.
	peer = HttpPeer.acquireInstance( props, url );
	connected = true;
    }

    public void disconnect() {
	if( peer == null ) return;

	// true makes the pool drop and close the socket even if it could have been kept.
	HttpPeer.releaseInstance( peer, true );
        peer = null;

	connected = false;
	inputStream = null;
	outputStream = null;
	request = null;
    }

    public boolean usingProxy() { return false; }

    HeaderList getHeaderList() {
	if( headers == null )
	    headers = new HeaderList();
	return headers;
    }

    public void setRequestProperty( String key, String value ) {
	// Headers are appended, so every value given for a repeated key is sent; changes are refused
	// once connected.
	if( connected )
	    throw new IllegalStateException( "Already connected" );
	getHeaderList().append( key, value );
    }

    public InputStream getInputStream() throws IOException {
	if( inputStream == null ) {
	    if( request == null ) {
                // Only GET can start an exchange here; other methods need getOutputStream first.
                if( !method.equals( "GET" )) {
                    throw new IOException( "Invalid call for method " + method );
                }

                if( peer == null )
                    connect();

		String path = url.getPath();
		String query = url.getQuery();
		if( query != null ) {
		    path += '?' + query;
		}

		request = new HttpRequest( method, path );
		request.setPeer( peer );
		request.setRequestCompleteCallback( this );
		request.setHeaderList( getHeaderList() );

		peer.sendrecv( request, null, 0 );
		inputStream = request.getInputStream();

                // request stays set, so after this exception a later call returns the response
                // stream without checking the status again.
                if( request.status != 200 ) {
                    throw new HttpException( request.status,
                                             request.statusMessage );
                }
	    }

	    inputStream = request.getInputStream();
	}

	return inputStream;
    }

    public OutputStream getOutputStream() throws IOException {
	if( outputStream == null ) {
	    if( request == null ) {
		if( peer == null )
		    connect();

		// Asking for a body turns a GET into a POST.
		if (method.equals("GET")) {
		    method = "POST";
		}

		String path = url.getPath();
		String query = url.getQuery();
		if( query != null ) {
		    path += '?' + query;
		}

		request = new HttpRequest( method, path );
		request.setPeer( peer );
		request.setRequestCompleteCallback( this );
		request.setHeaderList( getHeaderList() );

		// Form encoding is the default Content-Type for POST unless the caller set one.
		if (method.equals("POST")) {
		    if (headers.getHeader("Content-Type") == null) {
			headers.set("Content-Type", "application/x-www-form-urlencoded");
		    }
		}
	    }

	    // The request is only prepared here, and this method does not call sendrecv.
	    outputStream = request.getOutputStream();
	}

	return outputStream;
    }

}
