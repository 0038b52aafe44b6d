/*
 * Keeps one socket per scheme, host, port and filtered settings, pooled so that a released
 * keep-alive connection can be reused. acquireInstance hands out a peer, sendrecv drives one
 * exchange through send and recv and repeats it for NTLM challenges and 301/302 redirects, and
 * releaseInstance returns the peer to the pool or disconnects it. connect resolves A records
 * through Dns and tries the addresses in turn. send and recv move the request's state field: 1
 * writing, 2 sent, 3 reading, 4 done, 5 done with Connection: close. reset and disconnect clear
 * the cached stream wrappers and the close flag these methods share.
 */
package ralroto.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.security.AccessController;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.Subject;

import jcifs.util.Base64;

import ralroto.dns.Dns;
import ralroto.io.ByteBuffer;
import ralroto.ntlm.NtlmSecurityProvider;
import ralroto.security.Properties;
import ralroto.security.SecurityProvider;
import ralroto.security.SecurityProviderException;
import ralroto.util.CacheMap;
import ralroto.util.LogStream;

class HttpPeer extends Properties {

    /**
     * Passed with the caller's map to getFilteredProperties; these settings plus http.proto,
     * http.host and http.port make up the map that is the peer's key in the pool.
     */
    static final String[] HTTP_PEER_KEYS = {
        "domain.dns.name", "http.redirect.limit",
        "dns.servers", "dns.records.path", "dns.cache.ttl", "dns.site"
    };

    static final int FLAGS_NO_WAIT = 1;

    static class HttpPeerPool<K,V> extends CacheMap<K,V> {
	public HttpPeerPool( long expiration, long period ) {
	    super("HttpPeerPool", expiration, period);
	}

	/**
	 * Closes the socket of a peer the cache gives up, such as one replaced in acquireInstance.
	 */
	protected void dispose(V val) {
	    if (val instanceof HttpPeer) {
		HttpPeer peer = (HttpPeer)val;
		peer.disconnect();
	    }
	}
    }

    static HttpPeerPool<Map,HttpPeer> peers = new HttpPeerPool<Map,HttpPeer>( 300, 60 );

    static HttpPeer acquireInstance( Map properties, URL url )
                throws HttpException {
	synchronized(peers) {
	    // The new peer serves as the lookup key. If the pooled equal peer is already acquired, the
	    // caller gets this new peer unpooled, so two callers never share a socket. An idle pooled
	    // peer authenticated for another Subject is replaced, so no caller is served as another.
	    HttpPeer newPeer = new HttpPeer( properties, url );

	    HttpPeer existing = peers.get( newPeer );
	    if (existing == null) {
		peers.put( newPeer, newPeer );
	    } else if (!existing.isAcquired) {
		if (existing.subject == null ||
			existing.subject == Subject.getSubject( AccessController.getContext() )) {
		    newPeer = existing;
		} else {
		    // The replaced peer is disposed, which disconnects it.
		    peers.put( newPeer, newPeer );
		}
	    }

	    // Reset on every path, so a reused peer starts without stale stream wrappers or close
	    // flag.
	    newPeer.reset();
	    newPeer.isAcquired = true;
	    return newPeer;
	}
    }

    static void releaseInstance( HttpPeer peer, boolean disco ) {
	synchronized(peers) {
	    peer.isAcquired = false;

	    // Only the pooled instance can stay open on release, and only when disco is false and it
	    // still has a socket that the last response did not close. Unpooled duplicates are always
	    // disconnected.
	    if( peers.get( peer ) == peer ) {
		if( disco || peer.socket == null || peer.connectionClose ) {
		    peers.remove( peer );
		} else {
		    return;
		}
	    }

	    peer.disconnect();
	}
    }

    boolean isAcquired = false;

    Socket socket = null;
    OutputStream outputStream = null;
    InputStream inputStream = null;

    HttpOutputStream httpOutputStream = null;
    HttpInputStream httpInputStream = null;

    CookieList cookieList = null;

    boolean connectionClose = false;

    // Kept out of the map, which is this peer's own key in the pool.
    String lastAddress = null;

    // The Subject that NTLM took the credential from on this connection; null while none has.
    Subject subject = null;

    LogStream log;

    /**
     * Properties come only from the filtered map, and setURL then adds proto, host and port. A
     * malformed URL during level-4 logging surfaces as HttpException with status 0.
     */
    HttpPeer( Map properties, URL url ) throws HttpException {
        super( getFilteredProperties( properties, HTTP_PEER_KEYS ));
        setURL( url );

        log = LogStream.getInstance();

        if( log.level >= 4 ) {
            try {
                log.println( "HttpPeer(" + getURL( null ) + ")" );
            } catch( MalformedURLException mue ) {
                throw new HttpException( 0, mue.getMessage(), mue );
            }
        }
    }

    void setURL( URL url ) {
	String proto = url.getProtocol().toLowerCase();
	String host  = url.getHost().toLowerCase();
	int    port  = url.getPort();

	if( port < 1 ) {
	    port = proto.equals("https") ? 443 : 80;
	}

	put( "http.proto", proto );
	put( "http.host", host );
	put( "http.port", "" + port );
    }

    URL getURL( String path ) throws MalformedURLException {
	String proto = ((String)get("http.proto")).toLowerCase();
	String host  = ((String)get("http.host")).toLowerCase();
	int    port  = Integer.parseInt(((String)get("http.port")));

	String urlstr = proto + "://" + host;

	if( port != (proto.equals("https") ? 443 : 80) ) {
	    urlstr += ":" + port;
	}

	if( path != null ) {
	    path = path.trim();
	    if( path.length() == 0 )
		path = null;
	}
	
	if( path != null ) {
	    urlstr += (path.charAt(0) == '/' ? "" : "/") + path;
	} else {
	    urlstr += "/";
	}

	return new URL( urlstr );
    }

    void connect() throws IOException {
        if( socket != null )
            return;

        String proto = ((String)get("http.proto")).toLowerCase();
        String host  = ((String)get("http.host")).toLowerCase();
        int    port  = Integer.parseInt(((String)get("http.port")));
	String ipaddress = lastAddress;

	Dns dns = Dns.getInstance(this);
        Dns.DnsRecordA[] records;
	records = (Dns.DnsRecordA[])dns.getRecordsByName(host, "A");

	IOException ioe = null;

	/* Start with the first address that differs from the one used last
	 */
	int si = 0;
	// Example: records A, B, C with A used last give si 1 and the order B, C, A. If every record
	// equals the last address, si reaches records.length and the modulo still starts at 0.
	// lastAddress is cleared first, so it stays null if no address connects.
	if (ipaddress != null) {
	    lastAddress = null;
	    for (si = 0; si < records.length; si++) {
		if (!ipaddress.equals(records[si].address))
		    break;
	    }
	}

	for (int di = 0; di < records.length; di++) {
	    ipaddress = records[(si + di) % records.length].address;

	    try {
		if (proto.equals("http")) {
		    socket = new Socket(ipaddress, port);
		} else if (proto.equals("https")) {
		    SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		    // Layered over a socket to the address, so the certificate is checked against the host name.
		    SSLSocket sslSocket = (SSLSocket) factory.createSocket(new Socket(ipaddress, port), host, port, true);
		    SSLParameters params = sslSocket.getSSLParameters();
		    params.setEndpointIdentificationAlgorithm("HTTPS");
		    sslSocket.setSSLParameters(params);
		    socket = sslSocket;
		} else {
		    throw new IOException("Protocol not supported: " + proto);
		}

		// The streams come from the final socket, which for https is the SSL layer, so traffic
		// through them is encrypted.
		outputStream = socket.getOutputStream();
		inputStream  = socket.getInputStream();

		// A new socket must not inherit wrappers or a close flag from an earlier connection.
		reset();

		lastAddress = ipaddress;

		return;
	    } catch(IOException ex) {
		ioe = ex;
	    }
	}

        // Only the error from the last address tried is logged and rethrown.
        if( log.level >= 1 )
        { ioe.printStackTrace( log ); }

        throw ioe;
    }

    /**
     * -1 while not connected.
     */
    int getLocalPort() {
	return socket == null ? -1 : socket.getLocalPort();
    }

    void reset() {
        httpOutputStream = null;
        httpInputStream = null;
	connectionClose = false;
    }

    /**
     * Closing errors are ignored, and the fields are cleared and reset runs in every case, so the
     * next connect opens a fresh socket.
     */
    void disconnect() {
	if (socket == null)
	    return;

	try {
	    if (outputStream != null) {
		outputStream.close();
	    }

	    if (inputStream != null) {
		inputStream.close();
	    }
	} catch(IOException ioe) {
	    // the socket is closed below regardless
	} finally {
	    outputStream = null;
	    inputStream = null;

	    try {
		socket.close();
	    } catch(IOException ioe) {
		// nothing more to release
	    } finally {
                socket = null;

		reset();
	    }
	}
    }

    /**
     * Connects on demand and caches one wrapper per connection; reset drops it, and
     * getHttpInputStream works the same way.
     */
    HttpOutputStream getHttpOutputStream() throws IOException {
	if (socket == null) connect();
	if (httpOutputStream == null) {
	    httpOutputStream = new HttpOutputStream(outputStream);
	}
	return httpOutputStream;
    }

    HttpInputStream getHttpInputStream() throws IOException {
	if (socket == null) connect();
	if (httpInputStream == null) {
	    httpInputStream = new HttpInputStream(inputStream);
	}
	return httpInputStream;
    }

    /**
     * Accepts a request in state 0 or 1 and refuses to send once the previous response asked to
     * close the connection.
     */
    void send( HttpRequest req, ByteBuffer body ) throws IOException {
        if( socket == null )
            connect();

	if( req.state > 1 )
	    throw new IOException( "Request already sent" );

	if( connectionClose )
	    throw new IOException( "Connect is set to close" );

	String host  = (String)get("http.host");
	int    port  = Integer.parseInt(((String)get("http.port")));

	HeaderList headers = req.getHeaderList();
	// Host carries the port unless it is 80, e.g. a.b:8080.
	headers.set("Host", host + (port == 80 ? "" : ":" + port));

	if (headers.getHeader("Connection") == null) {
	    headers.append("Connection", "keep-alive");
	}

	// Cookies stored from earlier responses on this peer are sent for the request URI.
	String cookies = cookieList == null ? null : cookieList.getCookieHeader(req.getUri());
	if (cookies != null) {
	    headers.set("Cookie", cookies);
	}

	req.state = 1;

	// This fresh wrapper has no request, so close writes the buffered head and body to the socket
	// stream instead of starting another exchange.
	HttpOutputStream out = new HttpOutputStream(outputStream);

	req.write(out);

	if (body != null) {
	    body.write(out, body.getIndex(), false);
	}

	out.close();
	outputStream.flush();

	// State 2 lets recv proceed and makes a second send of the same request fail.
	req.state = 2;
    }

    /**
     * Needs an open socket and a request past state 0; the response is read through the peer's
     * cached input wrapper.
     */
    void recv( HttpRequest req ) throws IOException {
        if (socket == null || req.state < 1) {
            throw new IOException("Request must first be sent before it can be received");
        }

	HttpInputStream in = getHttpInputStream();

	req.state = 3;

	req.read(in);

	// Creates the cookie list on first use and stores the Set-Cookie value that getHeaderString
	// returns.
	String cookieHeader = req.getHeaderList().getHeaderString("Set-Cookie");
	if (cookieHeader != null) {
	    if (cookieList == null) {
		cookieList = new CookieList();
	    }
	    cookieList.setCookie(cookieHeader);
	}

	// While set, send refuses further requests and releaseInstance removes the peer from the pool.
	connectionClose = req.getHeaderList().getHeaderString("Connection", "close", true) != null;

	req.state = connectionClose ? 5 : 4;
    }

    /**
     * Loops send and recv while again is true. A 401 carrying an NTLM WWW-Authenticate header
     * feeds its token to the provider and resends with the Authorization answer. A 301 or 302 with
     * a Location, when redirects are enabled, retargets this peer and the request and resends. Any
     * other status ends the loop, leaving the response for the caller to read.
     */
    void sendrecv( HttpRequest req, ByteBuffer content, int flags ) throws IOException {
        HeaderList headerList = req.getHeaderList();

	if (headerList.getHeader("User-Agent") == null) {
	    headerList.set("User-Agent", "Java/" + System.getProperty("java.version") + " Ralroto/1.0");
	}

	if (content != null) {
	    headerList.set("Content-Length", "" + content.getLength());
	}

        /* NTLM
         */
        SecurityProvider provider = null;
        boolean again = false;
        // With nlimit 2, the first two 401s are answered and the third throws; each followed
        // redirect restores it.
        int nlimit = 2;

        // With the default 5, five redirects are followed and the sixth throws; an
        // http.redirect.limit of 0 turns following off.
        int rlimit = 5;
        String hrl = (String)get("http.redirect.limit");
        if (hrl != null) { rlimit = Integer.parseInt(hrl); }

        boolean followRedirects = rlimit > 0;

        do {
            send(req, content);
            recv(req);

            if (req.status == 401) {
                if (nlimit-- == 0) {
                    throw new HttpException(req.status, "Too many requests in NTLMSSP handshake");
                }

                String mech = "NTLM";
                // Null when there is no NTLM challenge, which on the first pass ends the loop with
                // the 401. An empty array means a bare NTLM header.
                byte[] token = req.getHeaderList().getHeaderBytesBase64("WWW-Authenticate", mech, true);

                if (token != null) {
                    // req.reset() below consumes the 401 body, without handing the peer back, before
                    // the same connection is reused.

                    if (token.length == 0) {
                        // A bare challenge after a token was already sent ends the loop with the
                        // 401 instead of starting the handshake over.
                        if (again) break;
                    } else if (req.getHeaderList().getHeaderString("Connection", "close", true) != null) {
                        // A challenge token is bound to this connection, so a response that closes
                        // it cannot continue the handshake.
                        throw new IOException("NTLM requires keep-alive");
                    }

		    if (provider == null) {
			provider = new NtlmSecurityProvider(this);
			// The provider takes the credential from this Subject.
			subject = Subject.getSubject(AccessController.getContext());
		    }

                    try {
                        // Turns the server token into the next client token; an empty result means
                        // no Authorization header is set.
                        token = provider.initSecContext(token, 0, token.length);
                    } catch(SecurityProviderException spe) {
                        throw new HttpException(req.status, req.statusMessage, spe);
                    }

		    // Both resets run before the next send: the request is cleared for reuse and the
		    // peer's stream wrappers are dropped.
		    req.reset();
		    reset();

                    if (token.length > 0) {
                        req.getHeaderList().set("Authorization", mech + ' ' + Base64.encode(token));
                    }

                    again = true;
                }
            } else {
                if (followRedirects &&
                    (req.status == 301 ||
                     req.status == 302)) {

                    if (rlimit-- == 0) {
                        throw new HttpException(req.status, "Too many redirects");
                    }

                    String location = req.getHeaderList().getHeaderString("Location");

                    if (location != null) {
                        if (log.level >= 4) {
                            log.println("HttpPeer: " + req.status + " redirect to " + location);
                        }

			// Example: current URI /a/b with Location c resolves to /a/c on the same authority, so
			// the socket is kept unless the response closed it.
			URL ourl = getURL(req.getUri());
                        URL nurl = new URL(ourl, location);

			// A change of scheme, host or port, or a response that closes the connection, drops the
			// socket. The next send connects to the URL stored by setURL.
			if (connectionClose ||
			    !ourl.getAuthority().equals(nurl.getAuthority()) ||
			    !ourl.getProtocol().equals(nurl.getProtocol())) {

			    disconnect();
			}

			String path = nurl.getPath();
			String query = nurl.getQuery();
			String ref = nurl.getRef();

			// The new request URI keeps query and fragment, e.g. /p?q=1#f.
			String uri = path;
			if (query != null) uri += "?" + query;
			if (ref != null) uri += "#" + ref;

			setURL(nurl);

			req.reset();
			req.setUri(uri);

			reset();
                        // A new target gets a fresh allowance of NTLM round trips, and again keeps
                        // the loop going.
                        nlimit = 2;
                        again = true;
                    }
                } else {
                    // Any other status ends the exchange.
                    break;
                }
            }
        } while(again);
    }

}
