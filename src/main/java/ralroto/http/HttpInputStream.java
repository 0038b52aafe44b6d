package ralroto.http;

import java.io.FilterInputStream;
import java.io.InputStream;

/* PLACEHOLDER - to be replaced */
class HttpInputStream extends FilterInputStream {
    HttpInputStream(InputStream in) { super(in); }
}
