/*
 * Builds a Kerberos client token for a named service. `run` is called inside a subject's
 * privileged context and returns the first token produced by a new GSS security context. The
 * constructors only store the client principal, service name, name-form flag, delegation flag and
 * an optional delegated credential. `run` reads these once and disposes the context before
 * returning.
 */
package com.zallador.client.kerberos;

import com.wm.util.JournalLogger;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class KerberosClientExceptionAction implements PrivilegedExceptionAction<byte[]>
{
	private Principal clientPrincipal;
	private String serviceName;
	private boolean isUsernameServiceNameForm = false;
	private boolean isDelegatableToken = false;
	/**
	 * When non-null, `run` uses this credential for the context as it is, instead of acquiring one
	 * for `clientPrincipal`.
	 */
	private GSSCredential delegatedCredential;
	
	public KerberosClientExceptionAction(Principal clientPrincipal, String serviceName)
	{
		this.clientPrincipal = clientPrincipal;
		this.serviceName = serviceName;
	}

	public KerberosClientExceptionAction(Principal clientPrincipal, String serviceName, boolean isUsernameServiceNameForm)
	{
		this.clientPrincipal = clientPrincipal;
		this.serviceName = serviceName;
		this.isUsernameServiceNameForm = isUsernameServiceNameForm;
	}

	public KerberosClientExceptionAction(Principal clientPrincipal, String serviceName, boolean isUsernameServiceNameForm, boolean isDelegatableToken)
	{
		this.clientPrincipal = clientPrincipal;
		this.serviceName = serviceName;
		this.isUsernameServiceNameForm = isUsernameServiceNameForm;
		this.isDelegatableToken = isDelegatableToken;
	}

	public KerberosClientExceptionAction(Principal clientPrincipal, String serviceName, boolean isUsernameServiceNameForm, boolean isDelegatableToken, GSSCredential gssCredential)
	{
		this.clientPrincipal = clientPrincipal;
		this.serviceName = serviceName;
		this.isUsernameServiceNameForm = isUsernameServiceNameForm;
		this.isDelegatableToken = isDelegatableToken;
		this.delegatedCredential = gssCredential;
	}

	public byte[] run() throws GSSException
	{
		GSSManager gssManager = GSSManager.getInstance();
		Oid kerberos5Oid = new Oid("1.2.840.113554.1.2.2");

		GSSCredential credentials = null;
		if (delegatedCredential != null)
		{
			credentials = delegatedCredential;
			JournalLogger.log(61, 12, 5, new Object[]{clientPrincipal, credentials.getName().toString()});
		}
		else
		{
			// With no delegated credential, an initiate-only credential of default lifetime is
			// acquired for the client principal's name, so the caller's subject must already hold
			// that principal's Kerberos tickets.
			GSSName gssClient = gssManager.createName(clientPrincipal.getName(), GSSName.NT_USER_NAME);			
			credentials = gssManager.createCredential(gssClient, GSSCredential.DEFAULT_LIFETIME, kerberos5Oid, GSSCredential.INITIATE_ONLY);
		}

		// the service name type follows the configured principal form (user name or host based)
		GSSName gssService = gssManager.createName(this.serviceName, isUsernameServiceNameForm? GSSName.NT_USER_NAME : GSSName.NT_HOSTBASED_SERVICE);
		GSSContext secContext = gssManager.createContext(gssService, kerberos5Oid, credentials, GSSContext.DEFAULT_LIFETIME);
		// Mutual authentication is off because the context is disposed right after the first
		// token, so no reply from the service is ever processed.
		secContext.requestMutualAuth(false);
		if (isDelegatableToken)
		{
			JournalLogger.log(57, 12, 5, clientPrincipal.getName() );
			secContext.requestCredDeleg(true);
		}
		// An empty input token starts the exchange from the initiator side, and the bytes returned
		// are what is sent to the service.
		byte[] token = new byte[0];
		byte[] returnedToken = secContext.initSecContext(token, 0, token.length);
		secContext.dispose();
		return returnedToken;
	}
}
