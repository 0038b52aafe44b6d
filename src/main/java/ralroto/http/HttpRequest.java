package ralroto.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * One request and, once read, its response. getHeaderList gives the request's headers until a
 * response is read and the response's headers from then until reset.
 */
class HttpRequest {

    // 0 new, 1 sending, 2 sent, 3 reading, 4 complete with keep-alive, 5 complete with close.
    int state = 0;
    int status = 0;
    String statusMessage = null;

    String method;
    String uri;
    HeaderList headers = new HeaderList();
    HeaderList responseHeaders = null;
    HttpPeer peer = null;
    HttpCallback callback = null;
    HttpInputStream in = null;
    Body body = null;

    /**
     * The response body. Reading it to its end or closing it tells the callback once.
     */
    class Body extends InputStream {

        boolean done = false;

        public int read() throws IOException {
            // End of stream is the only point that completes the body.
            int b = in.read();
            if( b < 0 )
                complete();
            return b;
        }

        public int read( byte[] b, int off, int len ) throws IOException {
            int n = in.read( b, off, len );
            if( n < 0 )
                complete();
            return n;
        }

        public void close() throws IOException {
            byte[] buf = new byte[1024];
            // Closing drains the body to its end, so the callback fires and the connection is left
            // at the next response.
            while( read( buf, 0, buf.length ) >= 0 ) {
            }
        }

        void complete() throws IOException {
            // Guards against a second callback when both end of stream and close are reached.
            if( done )
                return;
            done = true;
            if( callback != null )
                callback.requestComplete( peer, HttpRequest.this );
        }
    }

    HttpRequest( String method, String uri ) {
        this.method = method;
        this.uri = uri;
    }

    HeaderList getHeaderList() {
        // Once a response is read its headers take over until reset.
        return responseHeaders != null ? responseHeaders : headers;
    }

    void setHeaderList( HeaderList headers ) {
        this.headers = headers;
    }

    HttpPeer getPeer() {
        return peer;
    }

    void setPeer( HttpPeer peer ) {
        this.peer = peer;
    }

    void setRequestCompleteCallback( HttpCallback callback ) {
        this.callback = callback;
    }

    String getUri() {
        return uri;
    }

    void setUri( String uri ) {
        this.uri = uri;
    }

    /**
     * Writes the request line, the headers and the blank line that ends them.
     */
    void write( HttpOutputStream out ) throws IOException {
        out.writeLine( method + " " + uri + " HTTP/1.1" );
        String value;
        // The first index with a null value ends the headers.
        for( int i = 0; (value = headers.getHeaderString( i )) != null; i++ ) {
            out.writeLine( headers.getHeaderKeyString( i ) + ": " + value );
        }
        out.writeLine( "" );
    }

    /**
     * Reads the status line and headers, and readies the body by Content-Length or chunked
     * encoding (to the end of the stream when it has neither).
     */
    void read( HttpInputStream in ) throws IOException {
        String line = in.readLine();
        if( line == null )
            throw new HttpException( 0, "Connection closed before the response" );
        // The limit of 3 keeps spaces inside the reason phrase: "HTTP/1.1 404 Not Found" gives
        // "HTTP/1.1", "404" and "Not Found".
        String[] parts = line.split( " ", 3 );
        // A missing code leaves parts[1] out of range, and a bad prefix or code fails to parse;
        // each is caught here and becomes HttpException with status 0.
        try {
            if( !parts[0].startsWith( "HTTP/" ))
                throw new NumberFormatException();
            status = Integer.parseInt( parts[1] );
        } catch( RuntimeException re ) {
            throw new HttpException( 0, "Invalid status line: " + line, re );
        }
        statusMessage = parts.length > 2 ? parts[2] : "";

        responseHeaders = new HeaderList();
        // The status line goes in first under a null key, ahead of the real headers.
        responseHeaders.append( null, line );
        while( (line = in.readLine()) != null && line.length() > 0 ) {
            int ci = line.indexOf( ':' );
            // Lines without a colon, or with an empty name before it, are dropped.
            if( ci > 0 )
                responseHeaders.append( line.substring( 0, ci ).trim(), line.substring( ci + 1 ).trim() );
        }

        boolean chunked = responseHeaders.getHeaderString( "Transfer-Encoding", "chunked", true ) != null;
        String cl = responseHeaders.getHeaderString( "Content-Length" );
        long len = -1;
        // 204 and 304 never have a body, whatever Content-Length or chunking says.
        if( status == 204 || status == 304 ) {
            len = 0;
        } else if( cl != null ) {
            try {
                len = Long.parseLong( cl.trim() );
            } catch( NumberFormatException nfe ) {
                throw new HttpException( status, "Invalid Content-Length: " + cl, nfe );
            }
        }
        // A len of -1 means no length is known.
        in.setBody( len, chunked );

        this.in = in;
        body = new Body();
    }

    InputStream getInputStream() throws IOException {
        if( body == null )
            throw new IOException( "No response has been read" );
        return body;
    }

    /**
     * A stream on the peer's connection that buffers the body. Its flush or close sends this
     * request with that body through the peer's sendrecv.
     */
    HttpOutputStream getOutputStream() throws IOException {
        HttpOutputStream out = peer.getHttpOutputStream();
        // Ties the shared stream to this request, so its flush knows what to send.
        out.request = this;
        return out;
    }

    /**
     * Makes the request ready to send again. What is left of the last body is read off the
     * connection, without telling the callback, so the connection can carry the next request.
     */
    void reset() throws IOException {
        // Drains only a body not read to its end, and only while the peer still has a socket.
        if( body != null && !body.done && peer.socket != null ) {
            byte[] buf = new byte[1024];
            while( in.read( buf, 0, buf.length ) >= 0 ) {
            }
        }
        state = 0;
        status = 0;
        statusMessage = null;
        responseHeaders = null;
        in = null;
        body = null;
    }
}
