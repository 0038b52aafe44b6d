package ralroto.http;

import java.io.IOException;

/**
 * Told when a request's response has been read to its end, so the peer can be handed back.
 */
interface HttpCallback {

    /**
     * Called once a request's body has been read to its end.
     */
    void requestComplete( HttpPeer peer, HttpRequest request ) throws IOException;
}
