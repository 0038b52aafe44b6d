package ralroto.http;

import java.util.Map;

/* PLACEHOLDER - to be replaced */
class HeaderList {
    void set(String k, String v) {}
    void append(String k, String v) {}
    Object getHeader(String k) { return null; }
    String getHeaderString(String k) { return null; }
    String getHeaderString(String k, String token, boolean ignoreCase) { return null; }
    String getHeaderString(int i) { return null; }
    String getHeaderKeyString(int i) { return null; }
    Map getHeaderMap() { return null; }
    byte[] getHeaderBytesBase64(String k, String scheme, boolean ignoreCase) { return null; }
}
