/*
 * Writes little-endian integers and raw bytes into a growable array and reads them back. Each
 * encode calls ensure, writes at index, then calls advance, so length becomes the highest byte
 * written. Each decode calls check first and then moves only the index. A caller reuses one buffer
 * by moving the index with setIndex. Any later encode may replace the array that getBuffer
 * returned.
 */
package ralroto.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A byte array with a current index and a length. Encoding writes at the index and grows the
 * array as needed; decoding reads at the index and may not pass the length.
 */
public class ByteBuffer {

    byte[] buf;
    int index;
    int length;

    public ByteBuffer() {
        this( new byte[64], 0, 0 );
    }

    public ByteBuffer( byte[] buf, int index, int length ) {
        this.buf = buf;
        this.index = index;
        this.length = length;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex( int index ) {
        this.index = index;
    }

    public int getLength() {
        return length;
    }

    public void setLength( int length ) {
        this.length = length;
    }

    public byte[] getBuffer() {
        return buf;
    }

    public byte[] toByteArray() {
        // Copies from position 0 up to length, wherever the index is.
        byte[] ret = new byte[length];
        System.arraycopy( buf, 0, ret, 0, length );
        return ret;
    }

    void ensure( int n ) {
        if( index + n > buf.length ) {
            // Grows to double the size, or to exactly index + n if that is larger. For example, a
            // 64-byte array with index 60 and n = 8 becomes 128 bytes.
            byte[] tmp = new byte[Math.max( buf.length * 2, index + n )];
            // Only the first length bytes are carried over, since nothing past length was written
            // by an encode.
            System.arraycopy( buf, 0, tmp, 0, length );
            buf = tmp;
        }
    }

    void advance( int n ) {
        index += n;
        // Length only grows. Rewriting the start after setIndex(0) with fewer bytes keeps the
        // longer length, so callers shrink it with setLength.
        if( index > length ) {
            length = index;
        }
    }

    void check( int n ) throws EncodingException {
        // A negative index from setIndex is rejected here as well as a read past length.
        if( index < 0 || index + n > length ) {
            throw new EncodingException( "Buffer underflow: index=" + index + " length=" + length + " need=" + n );
        }
    }

    public void encodeUint16le( int i ) {
        ensure( 2 );
        buf[index] = (byte)i;
        buf[index + 1] = (byte)(i >> 8);
        advance( 2 );
    }

    public void encodeUint32le( int i ) {
        ensure( 4 );
        for( int bi = 0; bi < 4; bi++ ) {
            buf[index + bi] = (byte)(i >> (8 * bi));
        }
        advance( 4 );
    }

    public void encodeBytes( byte[] src, int off, int len ) {
        ensure( len );
        System.arraycopy( src, off, buf, index, len );
        advance( len );
    }

    public int decodeUint16le() throws EncodingException {
        check( 2 );
        // The & 0xFF masks stop sign extension. For example, bytes 0x34, 0x12 give 0x1234.
        int ret = (buf[index] & 0xFF) | ((buf[index + 1] & 0xFF) << 8);
        index += 2;
        return ret;
    }

    public int decodeUint32le() throws EncodingException {
        check( 4 );
        int ret = 0;
        for( int bi = 0; bi < 4; bi++ ) {
            // The result is a signed int, so four 0xFF bytes decode to -1.
            ret |= (buf[index + bi] & 0xFF) << (8 * bi);
        }
        index += 4;
        return ret;
    }

    public void decodeBytes( byte[] dst, int off, int len ) throws EncodingException {
        check( len );
        System.arraycopy( buf, index, dst, off, len );
        index += len;
    }

    /**
     * Writes the first len bytes of the array to out.
     */
    public void write( OutputStream out, int len, boolean flush ) throws IOException {
        // Uses len rather than length or index, so a caller can send just a prefix of the array.
        out.write( buf, 0, len );
        if( flush ) {
            out.flush();
        }
    }
}
