/*
 * Runs a PrivilegedExceptionAction as a JAAS Subject, either by logging in through one named
 * LoginModule or by building a Subject directly around a credential. The login path builds an
 * in-memory Configuration that answers only to a randomly suffixed name, logs in, and runs the
 * action with Subject.doAs; logout follows whether or not the action throws. The credential paths
 * skip login and attach the credential and principal themselves.
 */
package ralroto.security;

import com.sun.security.auth.callback.TextCallbackHandler;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

public class RunAs {

    static final Random RANDOM = new Random();

    /**
     * A one-entry JAAS configuration that lists the module as REQUIRED.
     */
    static class RunAsConfiguration extends Configuration {
        String name;
        Map options;
        AppConfigurationEntry[] entries;

        @SuppressWarnings("unchecked")
        RunAsConfiguration( String moduleName, Map options ) {
            // The name is the module name plus a random int, for example "m.12345"; lookups under
            // any other name get null.
            name = moduleName + "." + RANDOM.nextInt();
            // A null options map is replaced by an empty one so runAs can still add the principal;
            // a map supplied by the caller is used and modified directly.
            this.options = options != null ? options : new HashMap();
            entries = new AppConfigurationEntry[1];
            entries[0] = new AppConfigurationEntry( moduleName,
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED,
                this.options );             
        }

        public AppConfigurationEntry[] getAppConfigurationEntry( String name ) {
            if( name.equals( this.name )) {
                return entries;
            }
            return null;
        }

        public void refresh() {
            // ignore
        }
    }

    @SuppressWarnings("unchecked")
    public static Object runAs( PrivilegedExceptionAction action,
                String principalName, String moduleName, Map options, 
                    CallbackHandler callbackHandler )
                        throws Exception {
        RunAsConfiguration config = new RunAsConfiguration( moduleName, options );
        if( principalName != null ) {
            config.options.put( "principal", principalName );
        }
        // No Subject is passed, so the login context creates one; without a handler, a
        // TextCallbackHandler prompts on the console.
        LoginContext lc = new LoginContext( config.name, null,
                callbackHandler != null ? callbackHandler :
                    new TextCallbackHandler(), config );
        lc.login();
        try {
            // The finally block logs out after the action returns or throws.
            return Subject.doAs( lc.getSubject(), action );
        } finally {
            lc.logout();
        }
    }

    @SuppressWarnings("unchecked")
    public static Object runAs( PrivilegedExceptionAction action,        
                Object credential, Principal principal )
                    throws Exception {
        Subject subject = new Subject();
        // The credential goes into the private credential set.
        subject.getPrivateCredentials().add( credential );

        // A Credential supplies its own security principal, which replaces the principal argument.
        if( credential instanceof Credential ) {
            principal = ((Credential)credential).getSecurityPrincipal();
        }

        if( principal != null ) {
            subject.getPrincipals().add( principal );
        }

        return Subject.doAs( subject, action );
    }

    public static Object runAs( PrivilegedExceptionAction action,
                Object credential ) throws Exception {
        // With no principal given, only a Credential adds a principal to the Subject.
        return runAs( action, credential, null );
    }
}
