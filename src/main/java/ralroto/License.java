/*
 * Reads a license key from a given stream or a classpath resource, checks it, and fills the public
 * licensee fields. The constructor calls load, which finds and reads the input with readFully,
 * splits the first line into ten '|'-terminated header fields plus a Base64 tail, and decrypts the
 * tail with decrypt. The key is accepted only when the decrypted bytes begin with the exact header
 * bytes. The static log is reassigned by every constructor call and used throughout load. main is
 * a command-line front end over the constructor and toString.
 */
package ralroto;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import jcifs.util.Base64;

import ralroto.util.LogStream;

/** Loads the Ralroto <code>ralroto/license.key</code> resource and provides information about the registered licensee.
 */
public final class License 
{
public final static String
	WARNING_API_NOT_SUPPORTED = "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT ARE NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE."
	;

/**
 * Used as the all-zero CBC initialization vector in decrypt.
 */
private static final byte[]
	ZEROS = new byte[] {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}
	;

static LogStream
	log = null
	;

public String
	serialNumber = null,
	description = null
	;

public int
	userLimit = 0,
	groupLimit = 0
	;	

/**
 * Milliseconds since the epoch, taken from a header field in seconds; 0 means no expiration check
 * is applied.
 */
public long
	expiration = 0
	;

/** Constructs a License object from a specified input stream or the <code>ralroto/license.key</code> classpath resource
 * if the <code>in</code> value is null.
 * @param in The {@link InputStream} from which the license key can be read or null to search for the <code>ralroto/license.key</code> classpath resource.
 * @throws Exception If any error occurs. */
public License( InputStream in ) throws Exception
{
log = LogStream.getInstance();
load( in );
}

/**
 * Decrypts the whole array as AES/CBC/PKCS5Padding, with a key built in place and the ZEROS IV;
 * doFinal throws on bad padding, so a corrupted tail fails here.
 */
private final byte[] decrypt( byte[] data ) throws Exception
{
byte[] key = new byte[] {
	0,0,0,0,0,0,0,0, 					// AES-128 key placeholder
	0,0,0,0,0,0,0,0 };

Cipher c = Cipher.getInstance( "AES/CBC/PKCS5Padding" );

key[0] |= 4; 
IvParameterSpec iv = new IvParameterSpec( ZEROS );

key[8] |= 0x90; 
SecretKeySpec ks = new SecretKeySpec( key, "AES" );
c.init( Cipher.DECRYPT_MODE, ks, iv );

data = c.doFinal( data, 0, data.length );

return data;
}

/**
 * Reads until end of stream into a buffer of maxSize bytes. A stream of exactly maxSize bytes is
 * rejected too, because the full-buffer check runs before the read that would report end of
 * stream.
 */
private final byte[] readFully( InputStream in, int maxSize ) throws Exception
{
byte[] buf = new byte[maxSize];

for ( int size, count=0; true; ) 
	{
	if ( count == buf.length )
		throw new Exception( "Invalid license.key size" );
	
	size = in.read( buf, count, buf.length - count );
	
	if ( size != -1 )
		count += size;
	else
		{
		byte[] ret = new byte[count];
		System.arraycopy( buf, 0, ret, 0, count );
		return ret;
		}
	}
}

private final void load( InputStream in ) throws Exception
{
byte[] buf;

try
	{
	if ( in == null )
		{					
		// Tries this class's loader first and then the loader of the current Thread's class;
		// reaching retry 2 throws. A null loader falls back to the system loader.
		for ( int retry=0; true; retry++ )
			{
			Class klass = null;
			
			switch ( retry )
				{
				case 0 : klass = getClass(); break;
				case 1 : 
					klass = Thread.currentThread().getClass(); 
					break;
				default : throw new Exception( "Failed to retrieve ralroto/license.key resource" );
				}
			
			if ( klass == null )
				{
				if ( LogStream.level >= 3 )
					log.println( retry + ": Failed to determine Class" );
				
				continue;
				}
			
			ClassLoader cl = klass.getClassLoader();
			
			if ( cl == null )
				{
				cl = ClassLoader.getSystemClassLoader();
				
				if ( LogStream.level >= 3 )
					log.println( retry + ": Failed to determine ClassLoader, trying System ClassLoader ..." );
				}
			
			if ( cl == null )
				{
				if ( LogStream.level >= 3 )
					log.println( retry + ": Failed to determine ClassLoader" );
				
				continue;
				}
			
			URL url = cl.getResource( "ralroto/license.key" );
			
			if ( url == null )
				{
				if ( LogStream.level >= 3 )
					log.println( retry + ": Failed to get Resource: ralroto/license.key" );
				
				continue;
				}
			
			in = url.openStream();
			
			if ( in == null )
				{
				if ( LogStream.level >= 3 )
					log.println( retry + ": Failed to open Resource stream" );
				continue;
				}
			
			if ( LogStream.level >= 3 )
				log.println( retry + ": Successfully opened Resource stream: ralroto/license.key" );
			
			break;	// in
			}
		}
	
	// The finally block closes whichever stream was read, including one passed in by the caller.
	buf = readFully( in, 1024 );
	}
finally
	{
	if ( in != null )
		in.close();
	}

// ten '|'-terminated fields, followed by the Base64 encrypted copy up to the end of the line
int lineEnd = 0,
	dataStart = 0,
	j = 0
	;
// Counts at most ten bars; dataStart ends up just past the tenth. The scan stops at the first CR
// or LF. If there is no line break, lineEnd stays 0 and the check below rejects the key.
for ( int i=0; i < buf.length; i++ )
	{
	if ( j < 10 && buf[i] == '|' )
		{
		j++;
		dataStart = i + 1;
		}
	else if ( buf[i] == '\n' || buf[i] == '\r' )
		{
		lineEnd = i;
		break;
		}
	}

if ( LogStream.level >= 2 )
	{
	log.println( "Ralroto license.key: " + new String( buf, 0, dataStart ) );
	
	String uri = this.getClass().getProtectionDomain().getCodeSource().getLocation().toString();
		
	log.println( "Ralroto code-source: " + uri );
	}

// Requires exactly ten bars before the line break and a non-empty Base64 tail.
if ( j != 10 || lineEnd <= dataStart )
	throw new Exception( "Invalid license.key" );

String b64 = new String( buf, dataStart, lineEnd - dataStart );

byte[] decrypted = Base64.decode( b64 );

decrypted = decrypt( decrypted );

// The plaintext must repeat the header byte for byte, trailing bar included. A plaintext shorter
// than the header ends in an index exception instead.
for ( int i=0; i < dataStart; i++ )
	if ( buf[i] != decrypted[i] )
		throw new Exception( "Failed to decrypt ralroto/license.key" );

String field;
int fieldStart = 0;
j = 0;
// Second pass over the same header, cutting a field at each bar: 0 serial number, 1 user limit, 2
// group limit, 3 expiration in seconds, 4 description. Fields 5 to 9 only trigger byte
// comparisons.
for ( int i=0; j < 10; i++ )
	{
	if ( buf[i] != '|' )
		continue;
	
	field = new String( buf, fieldStart, i - fieldStart );
		
	switch ( j )
		{
		case 0 :
			if ( buf[j] != decrypted[j] )
				throw new Exception( "Failed to decrypt ralroto/license.key" );
			// falls through
		case 4 :
			if ( j == 0 )
				serialNumber = field;
			else if ( j == 4 )
				description = field;
			if ( buf[12] != decrypted[12] ) 
				throw new Exception( "Failed to decrypt ralroto/license.key" );
			break; 
			
		case 1 :
		case 2 :
		case 3 :
			// Non-numeric text throws NumberFormatException. For field 3, a value of 86400 becomes
			// an expiration of 86400000 ms.
			int value = Integer.parseInt( field );
			
			if ( j == 1 )
				userLimit = value;
			else if ( j == 2 )
				{
				if ( buf[16+j] != decrypted[18] ) 
					throw new Exception( "Failed to decrypt ralroto/license.key" );
				groupLimit = value;
				}
			else if ( j == 3 )
				expiration = ((long)value) * 1000;
			break;

		case 5 :
		case 6 :
		case 7 :
		case 8 :
		case 9 :
			if ( buf[j] != decrypted[j] )
				throw new Exception( "Failed to decrypt ralroto/license.key" );
		}
	
	fieldStart = i + 1;
	j++;
	}

// Once the expiration has passed, both limits are forced to 25. An expiration of 0 never triggers
// this.
if ( expiration > 0 && System.currentTimeMillis() > expiration )
	userLimit = groupLimit = 25;

if ( LogStream.level >= 3 )
	log.println( "Ralroto license.key decrypted successfully:\r\n" + toString() );
}

/** @return The {@link String} dump of the content of this License object. */
public String toString()
{
String exp = expiration == 0 ? "0" : new Date( expiration ).toString();
return "serialNumber: [" + serialNumber + "]\r\n" +
	"   userLimit: [" + userLimit + "]\r\n" +
	"  groupLimit: [" + groupLimit + "]\r\n" +
	"  expiration: [" + exp + "]\r\n" +
	" description: [" + description + "]";
}

/** Validates and prints the Ralroto license.key information.
 * @param args The command-line arguments.<br/>
 * <code>
 * -h - Displays help.
 * -f [license.key] - A Ralroto license.key file, if not specified, the ralroto/license.key resource is used.
 * </code> 
 * @throws Exception If any error occurs.
 */
public static void main( String[] args ) throws Exception
{
InputStream in = null;

// -h prints usage and exits with status 1. -f consumes the next argument as the key file, and a
// trailing -f with no file throws an index exception. Other arguments are skipped.
for ( int ai=0; ai < args.length; )
	{
	if ( args[ai].equals( "-h" ) )
		{
		System.err.println( "Validate and print Ralroto license.key information. If a license.key file is not specified with the -f option, the default file is the ralroto/license.key resource (and a Ralroto jar file always contains a ralroto/license.key resource)." );
		System.err.println( "usage: java -cp ralroto.jar ralroto.License [-h] [-f license.key]" );
		System.exit( 1 );
		}
	else if ( args[ai].equals( "-f" ) )
		{
		ai++;
		in = new FileInputStream( args[ai++] );
		}
	else
		ai++;
	}

// A null stream makes the constructor search the classpath resource.
License lic = new License( in );

// Same test as the override at the end of load, so the printed limits are already 25 when this
// warns.
if ( lic.expiration > 0 && System.currentTimeMillis() > lic.expiration )
	System.err.println( "WARNING: This Ralroto license appears to have expired. User and group limits are in effect." );

System.out.println( lic.toString() );
}

}
