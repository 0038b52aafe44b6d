package ralroto.http;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a response from the connection: the status and header lines with readLine, then the body
 * set by setBody. It never reads past the response, so the next one can be read by a new instance.
 */
class HttpInputStream extends FilterInputStream {

    // Bytes left in the body, or in the current chunk when chunked. -1 reads to the end of the
    // stream.
    long remaining = 0;
    boolean isChunked = false;
    /**
     * Starts at end, so reads return -1 until setBody is called.
     */
    boolean eof = true;
    byte[] scratch = new byte[1];

    HttpInputStream( InputStream in ) {
        super( in );
    }

    /**
     * One line without its CRLF, or null when the stream ends before a line starts.
     */
    String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int b;
        // Reads one byte at a time from the underlying stream, so nothing past the line is
        // consumed. Bytes become chars one to one, and every CR is dropped.
        while( (b = in.read()) != '\n' ) {
            if( b < 0 ) {
                if( sb.length() == 0 )
                    return null;
                break;
            }
            if( b != '\r' )
                sb.append( (char)b );
        }
        return sb.toString();
    }

    void setBody( long contentLength, boolean isChunked ) {
        this.isChunked = isChunked;
        // With chunking the content length is ignored and the first read fetches a chunk size.
        remaining = isChunked ? 0 : contentLength;
        // A zero-length body is at its end at once.
        eof = !isChunked && contentLength == 0;
    }

    public int read() throws IOException {
        return read( scratch, 0, 1 ) < 0 ? -1 : scratch[0] & 0xFF;
    }

    public int read( byte[] b, int off, int len ) throws IOException {
        if( eof )
            return -1;
        if( isChunked && remaining == 0 ) {
            String line = readLine();
            if( line == null )
                throw new EOFException( "Connection closed in a chunked body" );
            int si = line.indexOf( ';' );
            // The size is hex and anything after ';' is dropped: "1a;x=y" gives 26. A size that
            // isn't hex throws NumberFormatException.
            remaining = Long.parseLong( (si < 0 ? line : line.substring( 0, si )).trim(), 16 );
            if( remaining == 0 ) {
                // The last chunk: skip any trailer up to the blank line.
                while( (line = readLine()) != null && line.length() > 0 ) {
                }
                eof = true;
                return -1;
            }
        }
        // Never reads past the body or the current chunk. When the length is unknown (-1), len is
        // left as asked.
        if( remaining >= 0 && len > remaining )
            len = (int)remaining;
        int n = in.read( b, off, len );
        if( n < 0 ) {
            if( remaining < 0 ) {
                eof = true;
                return -1;
            }
            // End of stream is only allowed when reading to the end of the stream.
            throw new EOFException( "Connection closed in the body" );
        }
        if( remaining > 0 ) {
            remaining -= n;
            if( remaining == 0 ) {
                if( isChunked ) {
                    // Consumes the CRLF after the chunk data, so the next read starts at the size
                    // line.
                    readLine();
                } else {
                    eof = true;
                }
            }
        }
        return n;
    }
}
