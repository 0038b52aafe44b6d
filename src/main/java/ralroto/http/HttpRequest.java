package ralroto.http;

import java.io.IOException;
import java.io.InputStream;

/* PLACEHOLDER - to be replaced */
class HttpRequest {
    int state, status;
    String statusMessage;
    HttpRequest(String method, String uri) {}
    HeaderList getHeaderList() { return null; }
    void setHeaderList(HeaderList h) {}
    HttpPeer getPeer() { return null; }
    void setPeer(HttpPeer p) {}
    void setRequestCompleteCallback(HttpCallback cb) {}
    String getUri() { return null; }
    void setUri(String uri) {}
    void write(HttpOutputStream out) throws IOException {}
    void read(HttpInputStream in) throws IOException {}
    InputStream getInputStream() throws IOException { return null; }
    HttpOutputStream getOutputStream() throws IOException { return null; }
    void reset() {}
}
