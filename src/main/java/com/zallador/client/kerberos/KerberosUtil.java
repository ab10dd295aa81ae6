/*
 * Produces Kerberos client tokens in four steps: log in through a named JAAS configuration with a
 * user name and password, take the first principal of the resulting subject, then run
 * `KerberosClientExceptionAction` as that subject through `Subject.doAs`. The public token methods
 * differ only in where their settings come from: a `Values` map, plain arguments, or a
 * `KerberosSettings` object, the last two optionally with a delegated credential. The last two
 * methods convert between the `Values` keys and `KerberosSettings`, so map-based callers can reach
 * the settings-based overload. Login and privileged-action failures are printed and rethrown
 * unchanged.
 */
package com.zallador.client.kerberos;

import com.zallador.client.auth.UsernamePasswordCallbackHandler;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.security.Principal;
import java.security.PrivilegedActionException;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;

public class KerberosUtil
{
	public static byte[] retrieveServiceTicket(Values kerberosSettings) throws Exception
	{
		if (kerberosSettings == null)
			throw new KerberosException("Unable to validate kerberos ticket because Kerberos Settings are not specified");
		
     	String username = kerberosSettings.getString("clientPrincipal");
     	String password = kerberosSettings.getString("clientPassword");
     	String contextName = kerberosSettings.getString("jaasContext");
     	String servicePrincipalFrom = kerberosSettings.getString("servicePrincipalForm");
     	String serviceName = kerberosSettings.getString("servicePrincipal");
     	// Host-based service names are chosen only when `servicePrincipalForm` lowercases to
     	// exactly "hostbased". A null value, or one such as "HostBased " with a trailing space,
     	// keeps the user-name form.
     	boolean isUsernameServiceNameForm = true;
     	if ((servicePrincipalFrom != null) && servicePrincipalFrom.toLowerCase().equals("hostbased"))
     		isUsernameServiceNameForm = false;
     	
		boolean requestDelegatableToken = kerberosSettings.getBoolean("requestDelegatableToken");
     	
    	
		UsernamePasswordCallbackHandler callbackHandler = new UsernamePasswordCallbackHandler(username, password);
        LoginContext loginContext = null;
        try
        {
        	if(callbackHandler == null)
        		loginContext = new LoginContext(contextName);
        	else
        		loginContext = new LoginContext(contextName, callbackHandler);
        	// `login` runs the modules configured under `contextName` and passes them the handler
        	// built from the configured principal and password. A failure is rethrown, so no later
        	// step runs.
        	loginContext.login();
        }
        catch(LoginException ex)
        {
        	ex.printStackTrace();
        	throw ex;
        }
        
        Subject clientSubject = loginContext.getSubject();
        
        Set<Principal> clientPrincipals = clientSubject.getPrincipals();
        
        // An empty principal set leaves no name to build the GSS credential from, so the method
        // stops here with a `LoginException` before any GSS work.
        if(clientPrincipals.isEmpty())
        	throw new LoginException("kerberosLoginError - No Client principals found after login");
        
        // Set order is not defined, so when login yields several principals, whichever the
        // iterator returns first becomes the client.
        KerberosClientExceptionAction action = new KerberosClientExceptionAction(clientPrincipals.iterator().next(), serviceName, isUsernameServiceNameForm, requestDelegatableToken);
        byte[] token = null;
        try
        {
        	// `doAs` runs the action with `clientSubject` attached to the access control context,
        	// which is where the action's credential lookup finds the tickets from login. A
        	// `GSSException` thrown by `run` arrives wrapped in `PrivilegedActionException`.
        	token = Subject.doAs(clientSubject, action);
        }
        catch(PrivilegedActionException e)
        {
        	e.printStackTrace();
        	throw e;
        }
        return token;
	}

	/**
	 * Follows the same flow as `retrieveServiceTicket`, but takes every setting as an argument and
	 * always hands the callback handler to `LoginContext`.
	 */
	public static byte[] getKerberosToken(String clientPrincipalName, String password, String servicePrincipalName, String servicePrincipalNameForm, boolean isDelegatableToken, String contextName) throws Exception
	{
		boolean isUsernameServiceNameForm = true;
     	if ((servicePrincipalNameForm != null) && servicePrincipalNameForm.toLowerCase().equals("hostbased"))
     		isUsernameServiceNameForm = false;
     	
		UsernamePasswordCallbackHandler callbackHandler = new UsernamePasswordCallbackHandler(clientPrincipalName, password);
        LoginContext loginContext = null;
        try
        {
        	loginContext = new LoginContext(contextName, callbackHandler);
        	loginContext.login();
        }
        catch(LoginException ex)
        {
        	ex.printStackTrace();
        	throw ex;
        }
        
        Subject clientSubject = loginContext.getSubject();
        
        Set<Principal> clientPrincipals = clientSubject.getPrincipals();
        
        if(clientPrincipals.isEmpty())
        	throw new LoginException("kerberosLoginError - No Client principals found after login");
        
        KerberosClientExceptionAction action = new KerberosClientExceptionAction(clientPrincipals.iterator().next(), servicePrincipalName, isUsernameServiceNameForm, isDelegatableToken);
        byte[] token = null;
        try
        {
        	token = Subject.doAs(clientSubject, action);
        }
        catch(PrivilegedActionException e)
        {
        	e.printStackTrace();
        	throw e;
        }
        return token;
	}
	
	/**
	 * A null `gssCredential` makes the action acquire its own credential for the logged-in
	 * principal. A non-null one is used for the context instead, yet the JAAS login and principal
	 * check still run and can still fail.
	 */
	public static byte[] getKerberosToken(GSSCredential gssCredential, String servicePrincipalName, String servicePrincipalNameForm, KerberosSettings krbSettings, boolean isDelegatableToken, String contextName) throws Exception
	{
		// `krbSettings` supplies only the login principal and password here; the service name and
		// its form come from the arguments.
		if (krbSettings == null)
			throw new KerberosException("Unable to obtain kerberos ticket because Kerberos Settings are not specified");
		
		boolean isUsernameServiceNameForm = true;
     	if ((servicePrincipalNameForm != null) && servicePrincipalNameForm.toLowerCase().equals("hostbased"))
     		isUsernameServiceNameForm = false;
     		
    	
		UsernamePasswordCallbackHandler callbackHandler = new UsernamePasswordCallbackHandler(krbSettings.getPrincipal(), krbSettings.getPassword());
        LoginContext loginContext = null;
        try
        {
        	loginContext = new LoginContext(contextName, callbackHandler);
        	loginContext.login();
        }
        catch(LoginException ex)
        {
        	ex.printStackTrace();
        	throw ex;
        }
        
        Subject subject = loginContext.getSubject();
        
        Set<Principal> principalSet = subject.getPrincipals();
        
        if(principalSet.isEmpty())
        	throw new LoginException("kerberosLoginError - No Client principals found after login");
        
        KerberosClientExceptionAction clientAction = new KerberosClientExceptionAction(principalSet.iterator().next(), servicePrincipalName, isUsernameServiceNameForm, isDelegatableToken, gssCredential);
        byte[] token = null;
        try
        {
        	token = Subject.doAs(subject, clientAction);
        }
        catch(PrivilegedActionException e)
        {
        	e.printStackTrace();
        	throw e;
        }
        // The delegated credential's name is logged only after a token was produced, since any
        // failure above has already thrown.
        if (gssCredential != null && (gssCredential.getName() != null))
        	JournalLogger.log(62, 12, 5, gssCredential.getName().toString() );
        
        return token;
	}

	/**
	 * @param gssCredential obtained delegated gssCredential 
	 * @param servicePrincipalName
	 * @param servicePrincipalNameForm
	 * @param krbSettingValues may be null
	 * @param isDelegatableToken
	 * @param contextName JAAS login context name
	 * @return the Kerberos token
	 */
	public static byte[] getKerberosToken(GSSCredential gssCredential, String servicePrincipalName, String servicePrincipalNameForm, Values krbSettingValues, boolean isDelegatableToken, String contextName) throws Exception
	{
		// `getKrbSettingsFromValues` never returns null, so a null map yields an empty
		// `KerberosSettings` that passes the null check of the called overload.
		KerberosSettings kerberosSettings = KerberosUtil.getKrbSettingsFromValues(krbSettingValues);
		return KerberosUtil.getKerberosToken(gssCredential, servicePrincipalName, servicePrincipalNameForm, kerberosSettings, isDelegatableToken, contextName);
	}
	
	/**
	 * Takes the login principal and password from `krbSettings`, which must be non-null because
	 * its getters are called directly. The client is the first element of the login subject's
	 * principal array.
	 */
	private static byte[] getKerberosToken(Subject subject, String servicePrincipalName, String servicePrincipalNameForm, KerberosSettings krbSettings, boolean isDelegatableToken, String contextName) throws GSSException, LoginException, PrivilegedActionException
	{		
		boolean isUsernameServiceNameForm = true;
     	if ((servicePrincipalNameForm != null) && servicePrincipalNameForm.toLowerCase().equals("hostbased"))
     		isUsernameServiceNameForm = false;
    	
		UsernamePasswordCallbackHandler callbackHandler = new UsernamePasswordCallbackHandler(krbSettings.getPrincipal(), krbSettings.getPassword());
        LoginContext loginContext = null;
        try
        {
        	loginContext = new LoginContext(contextName, callbackHandler);
        	loginContext.login();
        }
        catch(LoginException ex)
        {
        	ex.printStackTrace();
        	throw ex;
        }
        
        Subject clientSubject = loginContext.getSubject();
        
        Set<Principal> clientPrincipalSet = clientSubject.getPrincipals();
        
        if(clientPrincipalSet.isEmpty())
        	throw new LoginException("kerberosLoginError - No Client principals found after login");
        
        // `toArray` returns elements in iterator order, so this picks the same principal the other
        // methods take from `iterator().next()`.
        Object[] principalArray = clientPrincipalSet.toArray();
        Principal clientPrincipal = null;
        if (principalArray.length > 0)
        	clientPrincipal = (Principal)principalArray[0];
        
        KerberosClientExceptionAction clientAction = new KerberosClientExceptionAction(clientPrincipal, servicePrincipalName, isUsernameServiceNameForm, isDelegatableToken);
        byte[] token = null;
        try
        {
        	token = Subject.doAs(clientSubject, clientAction);
        }
        catch(PrivilegedActionException e)
        {
        	e.printStackTrace();
        	throw e;
        }
        return token;
    }



	/**
	 * Writes exactly the five keys that `getKrbSettingsFromValues` reads. Any form other than
	 * `HOST_BASED`, including null, is written as "username", so only a settings object with a
	 * non-null form keeps that form through a round trip.
	 */
	public static Values getIDataKrbSettingsFromKerberosSettings( KerberosSettings kerberosSettings )
	{
		Values krbValues = new Values();
		krbValues.put( "jaasContext", kerberosSettings.getJaasContext() );
		krbValues.put( "clientPrincipal", kerberosSettings.getPrincipal() );
		krbValues.put( "clientPassword", kerberosSettings.getPassword() );
		krbValues.put( "servicePrincipal", kerberosSettings.getServicePrincipalName() );
		krbValues.put( "servicePrincipalForm", kerberosSettings.getServicePrincipalNameForm() == KerberosSettings.ServicePrincipalFromTypes.HOST_BASED ? "hostbased" : "username" );
		return krbValues;
	}
	
	/**
	 * Always returns a new object; with a null map, every field keeps the default of
	 * `KerberosSettings`.
	 */
	public static KerberosSettings getKrbSettingsFromValues( Values kerberosValues )
	{	
		KerberosSettings kerberosSettings = new KerberosSettings();
		if ( kerberosValues != null )
		{
			kerberosSettings.setJaasContext( kerberosValues.getString("jaasContext") );
			kerberosSettings.setPrincipal( kerberosValues.getString("clientPrincipal") );
		 	kerberosSettings.setPassword( kerberosValues.getString("clientPassword") );
		 	kerberosSettings.setServicePrincipalName( kerberosValues.getString("servicePrincipal") );
		 	String spnForm = kerberosValues.getString("servicePrincipalForm");
			if ( spnForm != null )
			{
				// Only "username", ignoring case, selects the user-name form, and any other
				// non-null value selects host-based. For example, "hostbased " with a trailing
				// space gives `HOST_BASED` here, while the string test in `retrieveServiceTicket`
				// treats it as user-name form. A null form leaves the setting untouched.
				if ( spnForm.equalsIgnoreCase("username") )
					kerberosSettings.setServicePrincipalNameForm( KerberosSettings.ServicePrincipalFromTypes.USERNAME );
				else
					kerberosSettings.setServicePrincipalNameForm( KerberosSettings.ServicePrincipalFromTypes.HOST_BASED );
			}
		}
		return kerberosSettings;
	}
}
