/*
 * Holds written bytes in a ByteBuffer until flush. Flush then does one of two things: it hands
 * them to the request's peer as the body through sendrecv, setting Content-Length unless chunked,
 * or it copies them to the wrapped stream. After the first flush, writes pass straight through.
 * close only flushes and leaves the wrapped stream open, and HttpPeer.send still flushes the
 * socket stream itself after closing one of these.
 */
package ralroto.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import ralroto.io.ByteBuffer;

class HttpOutputStream extends FilterOutputStream {

    static final int DEFAULT_BSIZE = 512;

    ByteBuffer buffer;
    /**
     * Reused by write(int) for the single byte and by writeLine for the CRLF, so neither
     * allocates.
     */
    byte[] scratch;
    boolean isChunked;

    HttpRequest request = null;

    HttpOutputStream( OutputStream out ) {
        super( out );
	buffer = new ByteBuffer(new byte[DEFAULT_BSIZE], 0, 0);
	scratch = new byte[2];
        isChunked = false;
    }

    void setChunked(boolean isChunked) {
        this.isChunked = isChunked;
    }

    public void write( int b ) throws IOException {
	scratch[0] = (byte)b;
        write(scratch, 0, 1);
    }

    public void write( byte[] b ) throws IOException {
	write(b, 0, b.length);
    }

    public void write( byte[] b, int off, int len ) throws IOException {
	if (buffer != null) {
            buffer.encodeBytes( b, off, len );
        } else {
            out.write(b, off, len);
        }
    }

    public void writeLine( String line ) throws IOException {
	byte[] bytes = line.getBytes("US-ASCII");
	write( bytes, 0, bytes.length );
	scratch[0] = '\r';
	scratch[1] = '\n';
        write(scratch, 0, 2);
    }

    public void flush() throws IOException {
	if (buffer != null) {
	    // A request not yet sent (state below 1) takes the buffered bytes as its body and must
	    // answer 200; otherwise the bytes are written raw.
	    if( request != null && request.state < 1 ) {
                if (!isChunked) {
		    request.getHeaderList().set( "Content-Length", ""+buffer.getLength() );
                }

		request.getPeer().sendrecv( request, buffer, 0 );

		if( request.status != 200 ) {
		    throw new HttpException( request.status, request.statusMessage );
		}
	    } else {
		buffer.write( out, buffer.getIndex(), true );
	    }
	    // Dropping the buffer makes later writes and flushes bypass it, so buffered content goes
	    // out only once.
	    buffer = null;
	}
	out.flush();
    }

    public void close() throws IOException {
        flush();
    }

}
