package com.zallador.client.kerberos;

/**
 * Kerberos client settings: JAAS context, client principal and password, and the service principal
 * with the form of its name.
 */
public class KerberosSettings
{
	/**
	 * How the service principal name is read: as a user name (service/host@REALM) or host based
	 * (service@host).
	 */
	public enum ServicePrincipalFromTypes { USERNAME, HOST_BASED }

	private String jaasContext;
	private String principal;
	private String password;
	private String servicePrincipalName;
	private ServicePrincipalFromTypes servicePrincipalNameForm = ServicePrincipalFromTypes.USERNAME;

	public KerberosSettings()
	{
	}

	public String getJaasContext()
	{
		return jaasContext;
	}

	public void setJaasContext(String jaasContext)
	{
		this.jaasContext = jaasContext;
	}

	public String getPrincipal()
	{
		return principal;
	}

	public void setPrincipal(String principal)
	{
		this.principal = principal;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getServicePrincipalName()
	{
		return servicePrincipalName;
	}

	public void setServicePrincipalName(String servicePrincipalName)
	{
		this.servicePrincipalName = servicePrincipalName;
	}

	public ServicePrincipalFromTypes getServicePrincipalNameForm()
	{
		return servicePrincipalNameForm;
	}

	public void setServicePrincipalNameForm(ServicePrincipalFromTypes servicePrincipalNameForm)
	{
		this.servicePrincipalNameForm = servicePrincipalNameForm;
	}
}
