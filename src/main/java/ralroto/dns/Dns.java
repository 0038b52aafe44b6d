package ralroto.dns;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import ralroto.security.Properties;
import ralroto.util.CacheMap;
import ralroto.util.Csv;
import ralroto.util.LogStream;

/** A minimal lookup API for DNS A and SRV records with optional records file support.
 */
public class Dns
{
public static final String
	WARNING_API_NOT_SUPPORTED = "EVEN IF DECLARED PUBLIC, CLASSES OR INTERFACES THAT ARE NOT DOCUMENTED ARE NOT SUPPORTED AND MAY CHANGE AT ANY TIME WITHOUT NOTICE."
	;

public static final long
	CAP_SRV = 0x0001L,
	CAP_MSDCS = 0x0002L,
	CAP_SITES = 0x0004L
	;

static final long
	DEFAULT_TTL = 5000
	;

/** Represents a generic DNS record with a name and an expiration. */
public static class DnsRecord
{
/** The name that was looked up. */					
public String name;

public long expiration;

/** @return The {@link String} dump of this object. */
public String toString()
{
return "DnsRecord[name=" + name + ",expiration=" + expiration + "]";
}
}

/** Represents a parsed DNS A record. */
public static class DnsRecordA extends DnsRecord
{
public String address;

/** @return The {@link String} dump of this object. */
public String toString()
{
return "DnsRecordA[name=" + name + ",expiration=" + expiration + ",address=" + address + "]";
}
}

public static class DnsRecordSrv extends DnsRecord
{
/** lower number = higher priority */
public int priority,
	/** higher number = higher proportion */  
	weight,
	/** network data port for service */
	port
	;

public String target;

/** @return The {@link String} dump of this object. */
public String toString()
{
return "DnsRecord[name=" + name + ",expiration=" + expiration + ",priority=" + priority + ",weight=" + weight + ",port=" + port + ",target=" + target + "]";
}
}

static class CacheEntry
{
long expiration;

int ri;

DnsRecord[] records;

/** @return The {@link String} dump of this object. */
public String toString()
{
String ret = "CacheEntry{expiration=" + expiration + ",ri=" + ri + ",records=";

for ( int i=0; i < records.length; i++ )
	ret += records[i].toString();

return ret + "}";
}
}

/**
 * Instances are shared per distinct set of the four dns.* properties. The filtered map is the key,
 * so unrelated properties do not create extra instances.
 */
static CacheMap<Map,Dns>
	dnsContexts = new CacheMap<Map,Dns>( "DNS: dnsContexts", 4 * 60 * 60, 60 * 60 )
	;

String[]
	servers
	;

/**
 * Lookup and insert happen under one lock, so callers with equal properties always receive the
 * same instance.
 */
public static Dns getInstance( Map properties ) throws DnsException
{
synchronized ( dnsContexts )
	{
	String[] names = new String[] { "dns.servers", "dns.records.path", "dns.cache.ttl", "dns.site" };
	
	Map props = Properties.getFilteredProperties( properties, names );
	
	Dns dns = dnsContexts.get( props );
	
	if ( dns == null )
		{
		dns = new Dns( props );
		dnsContexts.put( props, dns );
		}
	
	return dns;
	}
}

int
	serverIndex = 0
	;

RecordsFile
	recordsFile = null
	;

Map
	cache = null
	;

long
	ttl = -1
	;

LogStream
	log = LogStream.getInstance()
	;

public Dns( Map props ) throws DnsException
{
// A single empty server name means no explicit server, giving "dns:/name" URLs.
this.servers = new String[] { "" };

String serversValue = (String)props.get( "dns.servers" );
if ( serversValue != null )
	try { servers = Csv.parseRow( serversValue, ',', Csv.FLAG_TRIM_SPACE | Csv.FLAG_COLLAPSE_ELEM ); }
	catch ( IOException ioe )
		{
		throw new DnsException( 0, "Failed to parse property: dns.servers", ioe );
		}

String path = (String)props.get( "dns.records.path" );

if ( path != null )
	this.recordsFile = new RecordsFile( path );

String ttl = (String)props.get( "dns.cache.ttl" );
// The TTL is in milliseconds and is added to currentTimeMillis; the default is 5000 ms. A
// non-numeric value makes the constructor throw NumberFormatException.
this.ttl = ttl == null ? DEFAULT_TTL : Long.parseLong( ttl );

if ( LogStream.level >= 4 )
	{
	log.println( "DNS(" + props.get( "dns.servers" ) + ")" );
	}		
}

/**
 * An absent name yields def, while a present null value throws. A "0x" prefix is parsed as hex, so
 * "0x10" gives 16.
 */
long getPropertyAsLong( Map props, String name, long def ) throws DnsException
{
if ( !props.containsKey( name ) )
	return def;

Object ret = props.get( name );

if ( ret == null )
	throw new DnsException( 0, "Cannot parse null as numeric value: " + name );

String p = (String)ret;

try
	{
	return p.startsWith( "0x" ) ? Long.parseLong( p.substring( 2 ), 16 ) : Long.parseLong( p );
	}
catch ( NumberFormatException nfe )
	{
	throw new DnsException( 0, "Failed to parse property: " + name, nfe );
	}
}

/**
 * Servers are tried round-robin from serverIndex. A NameNotFoundException ends the call at once
 * with code 3. Other naming errors advance to the next server, and after a full cycle the last
 * error is thrown. serverIndex keeps its value between calls, so the next lookup starts at the
 * server that last answered.
 */
DnsRecord[] getRecordsByName0( String name, String type ) throws DnsException
{
DnsException de = null;

int start = serverIndex;

if ( name == null || name.length() == 0 || type == null || type.length() == 0 )
	throw new DnsException( 0, "Invalid parameters" );

type = type.toUpperCase();

while ( true ) // retry loop over the configured servers
	{
	String server = servers[serverIndex];
	
	if ( LogStream.level >= 4 )
		{
		String msg = "DNS: '" + type + "' record lookup for " + name;
		
		if ( server.length() == 0 )
			msg += " at the default server";
		else
			msg += " at server " + server;
		
		log.println( msg );
		}
	
	DirContext context = null;

	try
		{
		context = new InitialDirContext();
		
		String dnsUrl = "dns:";
		
		if ( server.length() > 0 )
			dnsUrl += "//" + server;
		
		dnsUrl += "/" + name;
		
		Attributes attributes = context.getAttributes( dnsUrl, new String[] { type } );
		
		if ( type.equals( "A" ) )
			{
			ArrayList<DnsRecordA> list = new ArrayList();
			
			Attribute attr = attributes.get( type );
			
			if ( attr == null )
				throw new DnsException( 3, "No records found: " + server );
			
			DnsRecordA r = null;
			
			for ( Enumeration values=attr.getAll(); values.hasMoreElements(); )
				{
				String value = (String)values.nextElement();
				
				r = new DnsRecordA();
				
				r.name = name;
				r.expiration = 0;		
				r.address = value;
				
				list.add( r );
				}
			
			return list.toArray( new DnsRecordA[list.size()] );
			}
		else if ( type.equals( "SRV" ) )
			{
			ArrayList<DnsRecordSrv> list = new ArrayList();
			
			Attribute attr = attributes.get( type );
			
			if ( attr == null )
				throw new DnsException( 3, "No records found: " + server );
			
			DnsRecordSrv r = null;
			for ( Enumeration values=attr.getAll(); values.hasMoreElements(); )
				{
				String value = (String)values.nextElement();
				
				r = new DnsRecordSrv();
				
				r.name = name;
				r.expiration = 0;		
				
				try
					{
					// An SRV value is "priority weight port target". For example, "0 100 389
					// dc1.example.com." becomes port 389 with target "dc1.example.com".
					String[] arr = Csv.parseRow( value, ' ', Csv.FLAG_COLLAPSE_ELEM );
					r.priority = Integer.parseInt( arr[0] );
					r.weight = Integer.parseInt( arr[1] );
					r.port = Integer.parseInt( arr[2] );			
					String target = arr[3];
					if ( target.charAt( target.length() - 1 ) == '.' )
						target = target.substring( 0, target.length() - 1  );
					r.target = target;
					}
				catch ( Exception e )
					{
					throw new DnsException( 0, "Failed to parse DNS SRV record: " + value, e );
					}
				
				list.add( r );
				}
			
			return list.toArray( new DnsRecordSrv[list.size()] );
			}
		else
			throw new DnsException( 0, "Unsupported DNS record type: " + type );		
		}
	catch ( NamingException ne )
		{
		Throwable t = ne.getCause();
		
		if ( t == null )
			t = ne;
		
		if ( t instanceof NameNotFoundException )
			throw new DnsException( 3, t.getMessage() + ": " + server, t );
		
		de = new DnsException( 0, t.getMessage() + ": " + server, t );

		if ( LogStream.level >= 2 )
			de.printStackTrace( log );	
		}
	finally
		{
		if ( context != null )
			try { context.close(); } catch ( NamingException ne ) { }
		}

	serverIndex = ( serverIndex + 1 ) % servers.length;

	if ( serverIndex == start )
		throw de;
	}
}

boolean isDotQuadIP( String hostname )
{
if ( !Character.isDigit( hostname.charAt( 0 ) ) )
	return false;

int i=0, 
	len = hostname.length(),
	dots = 0
	;

char[] data = hostname.toCharArray();
for ( ; i < len; )
	{
	if ( !Character.isDigit( data[i++] ) )
		return false;
	
	if ( i == len )
		return dots == 3;
	
	if ( data[i] == '.' )
		{
		dots++;
		i++;
		}
	}

return false;
}

/** Returns one or more records from the DNS based on the specified arguments. If the type parameter
 * is "A" and the name already is a dot-quad address such as "192.168.0.100", this same address
 * is returned as the result. Results are cached.
 * @param name The name of the host to lookup or a dotted quad IP address.
 * @param type Type of record being looked up such as: SRV, A 
 * @return One or more DNS records as the result of the query.
 * @throws DnsException If any error occurs.
 */
public DnsRecord[] getRecordsByName( String name, String type ) throws DnsException
{
// Dot-quad A lookups skip both the cache and DNS.
if ( type.equals( "A" ) && isDotQuadIP( name ) )
	{
	DnsRecordA[] ret = new DnsRecordA[1];
	ret[0] = new DnsRecordA();
	ret[0].name = name;
	ret[0].expiration = 0;
	ret[0].address = name;

	return ret;
	}

DnsRecord[] records;

synchronized ( this )
	{
	// A modified records file replaces the whole cache, discarding entries from earlier DNS
	// queries.
	if ( recordsFile != null && recordsFile.isModified() )
		{
		cache = recordsFile.getRecords();
		
		if ( LogStream.level >= 3 )
			{
			log.println( "DNS: Loaded " + cache.size() + " records from file: " + recordsFile );
			
			for ( Iterator iter=cache.keySet().iterator(); iter.hasNext(); )
				{
				String key = (String)iter.next();
				
				log.println( "DNS:  " + key + ":" );
				
				CacheEntry ce = (CacheEntry)cache.get( key );
				
				for ( int ri=0; ri < ce.records.length; ri++ )
					if ( ce.records[ri] instanceof DnsRecordSrv )
						{
						DnsRecordSrv r = (DnsRecordSrv)ce.records[ri];
						log.println( "DNS:    " + r.priority + " " + r.weight + " " + r.port + " " + r.target );
						}
					else if ( ce.records[ri] instanceof DnsRecordA )
						{
						DnsRecordA r = (DnsRecordA)ce.records[ri];
						log.println( "DNS:    " + r.address );
						}
					else
						{
						log.println( "DNS:    Unknown record type: " + ce.records[ri] );
						}
				}
			}
		}
	
	if ( cache == null )
		cache = new HashMap();
	
	// The key is the lower-cased "type:name", e.g. "srv:_ldap._tcp.example.com", so names
	// differing only in case share an entry. Records loaded from the file are found only under
	// keys of this form.
	String
		key = (type + ":" + name).toLowerCase()
		;

	CacheEntry ce = (CacheEntry)cache.get( key );

	// drop the entry once it has expired
	if ( ce != null && ce.expiration > 0 && System.currentTimeMillis() > ce.expiration )
		{
		cache.remove( key );
		ce = null;
		}
	
	if ( ce == null )
		{
		ce = new CacheEntry();
		// The DNS query runs while holding this instance's lock. Concurrent lookups on one
		// instance therefore wait, and serverIndex is only changed by one thread at a time.
		ce.records = getRecordsByName0( name, type );
		ce.ri = 0;
		ce.expiration = System.currentTimeMillis() + ttl;
		cache.put( key, ce );
	
		if ( LogStream.level >= 4 )
			log.println( "DNS: '" + type + "' record lookup for " + name + " returned " + ce.records.length + " records" );
		}
	else
		{
		if ( LogStream.level >= 4 )
			log.println( "DNS: '" + type + "' record lookup for " + name + " found " + ce.records.length + " records in cache" );
		}
	
	DnsRecord[] ret = ce.records;
	
	if ( ce.records.length > 0 )
		{
		// rotated copy so that each lookup starts with the next record
		if ( ce.records[0] instanceof DnsRecordA )
			ret = new DnsRecordA[ce.records.length];
		else if ( ce.records[0] instanceof DnsRecordSrv )
			ret = new DnsRecordSrv[ce.records.length];
		else
			throw new DnsException( 0, "Unexpected DNS record type: " + ce.records[0] );
	
		// The cached array is never reordered; callers get a rotated copy. With three records and
		// ri 1 the result is [r2, r0, r1], and the next call with ri 2 gives [r1, r2, r0]. An
		// empty result returns the cached array itself.
		for ( int i=0; i < ce.records.length; i++ )
			ret[(ce.ri + i) % ret.length] = ce.records[i];
	
		ce.ri = (ce.ri + 1) % ce.records.length;
		}	

	records = ret;
	}

return records;
}	

/** 
 * @param name The name of the host to lookup or a dotted quad IP address.
 * @param type Type of record being looked up such as: SRV, A 
 * @return The first available record after which the returned records list is rotated.
 * @throws DnsException If any error occurs.
 */
public DnsRecord getRecordByName( String name, String type ) throws DnsException
{
// An empty result makes records[0] throw ArrayIndexOutOfBoundsException.
DnsRecord[] records = getRecordsByName( name, type );
return records[0];
}

}
