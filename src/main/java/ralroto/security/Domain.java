package ralroto.security;

/**
 * A domain as a property map: domain.dns.name, domain.netbios.name, objectSid, objectGUID.
 */
public class Domain extends Properties {
}
