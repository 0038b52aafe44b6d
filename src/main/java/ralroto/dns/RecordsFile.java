/*
 * Parses a space-separated file of SRV and A records into never-expiring cache entries keyed by
 * lowercased type:name. It remembers the file's modification time and length at each load so that
 * isModified can report a change. getRecords groups the rows per key and builds one entry per key,
 * with an array typed by that key's record type.
 */
package ralroto.dns;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ralroto.util.Csv;

/** A file of DNS records that Dns answers from, one record a line:
 * <pre>
 * _ldap._tcp.dc._msdcs.example.com SRV 0 100 389 dc1.example.com
 * dc1.example.com A 127.0.0.1
 * </pre>
 * Blank lines and lines starting with '#' are skipped. The records never expire; the file is read
 * again when it changes.
 */
class RecordsFile
{
File
	file
	;

/**
 * Both are -1 until the first load, so isModified reports true before it.
 */
long
	lastModified = -1,
	length = -1
	;

RecordsFile( String path )
{
file = new File( path );
}

boolean isModified()
{
return file.lastModified() != lastModified || file.length() != length;
}

Map getRecords() throws DnsException
{
HashMap<String,ArrayList<Dns.DnsRecord>> lists = new HashMap();

// Stamped before the read, so a change made during the read shows on the next isModified.
lastModified = file.lastModified();
length = file.length();

try ( Reader in = new FileReader( file ) )
	{
	String[] row;
	
	while ( ( row = Csv.readRow( in, ' ', Csv.FLAG_TRIM_SPACE | Csv.FLAG_COLLAPSE_ELEM ) ) != null )
		{
		if ( row.length == 0 || row[0].startsWith( "#" ) )
			continue;
		
		Dns.DnsRecord r;
		// A one-column row gets an empty type and fails below as invalid.
		String type = row.length > 1 ? row[1].toUpperCase() : "";
		
		try
			{
			// An SRV row needs exactly six columns and an A row three. Any other row throws and
			// aborts the whole load.
			if ( type.equals( "SRV" ) && row.length == 6 )
				{
				Dns.DnsRecordSrv srv = new Dns.DnsRecordSrv();
				srv.priority = Integer.parseInt( row[2] );
				srv.weight = Integer.parseInt( row[3] );
				srv.port = Integer.parseInt( row[4] );
				srv.target = row[5];
				r = srv;
				}
			else if ( type.equals( "A" ) && row.length == 3 )
				{
				Dns.DnsRecordA a = new Dns.DnsRecordA();
				a.address = row[2];
				r = a;
				}
			else
				throw new DnsException( 0, "Invalid record in " + file + ": " + String.join( " ", row ) );
			}
		catch ( NumberFormatException nfe )
			{
			throw new DnsException( 0, "Invalid record in " + file + ": " + String.join( " ", row ), nfe );
			}
		
		r.name = row[0];
		r.expiration = 0;
		
		String key = ( type + ":" + row[0] ).toLowerCase();
		
		if ( !lists.containsKey( key ) )
			lists.put( key, new ArrayList() );
		lists.get( key ).add( r );
		}
	}
catch ( IOException ioe )
	{
	// Invalid-record errors are DnsExceptions and therefore IOExceptions, so they pass through
	// unchanged instead of being wrapped.
	if ( ioe instanceof DnsException )
		throw (DnsException)ioe;
	throw new DnsException( 0, "Failed to read records file: " + file, ioe );
	}

HashMap ret = new HashMap();

for ( Map.Entry<String,ArrayList<Dns.DnsRecord>> e : lists.entrySet() )
	{
	Dns.CacheEntry ce = new Dns.CacheEntry();
	ArrayList<Dns.DnsRecord> list = e.getValue();
	
	ce.expiration = 0;
	ce.ri = 0;
	// The type is part of the key, so all of one key's records share a class and the first record
	// decides the array type.
	ce.records = list.get( 0 ) instanceof Dns.DnsRecordSrv ?
		list.toArray( new Dns.DnsRecordSrv[list.size()] ) :
		list.toArray( new Dns.DnsRecordA[list.size()] );
	ret.put( e.getKey(), ce );
	}

return ret;
}

public String toString()
{
return file.getPath();
}
}
