/*
 * Starts a Kerby KDC on loopback over TCP with three principals and exports the service key to a
 * keytab. It writes a krb5.conf that points at the KDC and installs a JAAS configuration with two
 * entries: "KrbLogin" for a password login and "KrbService" for a keytab login. Each token from
 * KerberosUtil is handed to accept, which logs in as the service and runs the GSS acceptor on it.
 * The tests check accepted tokens for both service-name forms, failures for bad input, the
 * KerberosSettings to Values round trip, and how form names are parsed.
 */
package com.zallador.client.kerberos;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.util.Values;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kerberos tokens against a Kerby KDC on 127.0.0.1. All Kerberos tests stay in this class: the
 * krb5.conf and JAAS configuration are JVM-wide and are set once here and taken back afterwards.
 */
class KerberosUtilTest {

	/**
	 * The service principal in username form; its key is exported to the keytab that "KrbService"
	 * logs in with.
	 */
	static final String SERVICE = "HTTP/localhost@EXAMPLE.COM";

	@TempDir
	static Path dir;
	static SimpleKdcServer kdc;
	static String oldKrb5Conf;

	@BeforeAll
	static void startKdc() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a free port number for the KDC to listen
		// on.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir.toFile());
		kdc.setKdcHost("127.0.0.1");
		kdc.setKdcRealm("EXAMPLE.COM");
		// UDP is off, and udp_preference_limit = 1 in the krb5.conf below makes clients use TCP,
		// the KDC's only listener.
		kdc.setAllowUdp(false);
		kdc.setKdcTcpPort(port);
		kdc.init();
		kdc.start();
		kdc.createPrincipal("client@EXAMPLE.COM", "secret");
		kdc.createPrincipal("other@EXAMPLE.COM", "other-secret");
		kdc.createPrincipal(SERVICE, "service-secret");
		File keytab = dir.resolve("http.keytab").toFile();
		kdc.exportPrincipal(SERVICE, keytab);

		Path conf = dir.resolve("krb5-test.conf");
		// dns_canonicalize_hostname = false keeps "localhost" as written. The host-based name
		// "HTTP@localhost" then resolves to the principal SERVICE in the default realm.
		Files.writeString(conf, "[libdefaults]\n default_realm = EXAMPLE.COM\n udp_preference_limit = 1\n"
				+ " dns_canonicalize_hostname = false\n"
				+ "[realms]\n EXAMPLE.COM = {\n  kdc = 127.0.0.1:" + port + "\n }\n");
		// setProperty returns the previous value, which stopKdc puts back (or clears if there was
		// none).
		oldKrb5Conf = System.setProperty("java.security.krb5.conf", conf.toString());

		// refreshKrb5Config makes each login read the krb5.conf above, even if the JDK read another before
		Map<String, String> client = Map.of("refreshKrb5Config", "true");
		// isInitiator false and storeKey true give the service subject its keys from the keytab,
		// so it can accept tokens.
		Map<String, String> service = Map.of("refreshKrb5Config", "true", "useKeyTab", "true", "keyTab", keytab.getPath(),
				"principal", SERVICE, "storeKey", "true", "isInitiator", "false");
		Configuration.setConfiguration(new Configuration() {
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				// Any other name gets null, meaning no entry, so a LoginContext for it cannot log
				// in.
				Map<String, String> options = name.equals("KrbLogin") ? client : name.equals("KrbService") ? service : null;
				return options == null ? null : new AppConfigurationEntry[] { new AppConfigurationEntry(
						"com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
			}
		});
	}

	@AfterAll
	static void stopKdc() throws Exception {
		Configuration.setConfiguration(null);
		if (oldKrb5Conf == null)
			System.clearProperty("java.security.krb5.conf");
		else
			System.setProperty("java.security.krb5.conf", oldKrb5Conf);
		kdc.stop();
	}

	/**
	 * A null form selects the default username form, as the form-name test below shows.
	 */
	static Values settings(String client, String password, String service, String form) {
		return new Values(new Object[][] { { "clientPrincipal", client }, { "clientPassword", password },
				{ "jaasContext", "KrbLogin" }, { "servicePrincipal", service }, { "servicePrincipalForm", form } });
	}

	/** The service side: logs in from its keytab and accepts the token. */
	static GSSContext accept(byte[] token) throws Exception {
		LoginContext login = new LoginContext("KrbService");
		login.login();
		return Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<GSSContext>) () -> {
			// A null credential makes GSS use the acceptor credential of the Subject from the
			// keytab login.
			GSSContext context = GSSManager.getInstance().createContext((GSSCredential) null);
			context.acceptSecContext(token, 0, token.length);
			return context;
		});
	}

	@Test
	void serviceTicketInBothNameFormsIsAcceptedByTheService() throws Exception {
		// Each pair is a service name and its form: the full principal with no form, then
		// "HTTP@localhost" with "hostbased".
		for (String[] service : new String[][] { { SERVICE, null }, { "HTTP@localhost", "hostbased" } }) {
			byte[] token = KerberosUtil.retrieveServiceTicket(settings("client@EXAMPLE.COM", "secret", service[0], service[1]));
			// 0x60 is the ASN.1 tag that starts a GSS-API initial context token; the service name
			// labels a failure.
			assertEquals(0x60, token[0], service[0]);
			GSSContext context = accept(token);
			assertTrue(context.isEstablished());
			assertEquals("client@EXAMPLE.COM", context.getSrcName().toString());
		}
	}

	@Test
	void wrongPasswordUnknownServiceAndMissingSettingsFail() {
		// A wrong password fails at login itself. An unknown service host fails later, inside the
		// privileged action, so its GSSException comes wrapped.
		assertThrows(LoginException.class,
				() -> KerberosUtil.retrieveServiceTicket(settings("client@EXAMPLE.COM", "wrong", SERVICE, null)));
		PrivilegedActionException e = assertThrows(PrivilegedActionException.class,
				() -> KerberosUtil.retrieveServiceTicket(settings("client@EXAMPLE.COM", "secret", "HTTP/nohost@EXAMPLE.COM", null)));
		assertInstanceOf(GSSException.class, e.getException());
		assertThrows(KerberosException.class, () -> KerberosUtil.retrieveServiceTicket(null));
		// A null credential together with null settings leaves no client to log in as.
		assertThrows(KerberosException.class,
				() -> KerberosUtil.getKerberosToken(null, SERVICE, null, (KerberosSettings) null, false, "KrbLogin"));
	}

	@Test
	void hostBasedSettingsSurviveTheRoundTripIntoATicket() throws Exception {
		KerberosSettings krb = new KerberosSettings();
		krb.setJaasContext("KrbLogin");
		krb.setPrincipal("client@EXAMPLE.COM");
		krb.setPassword("secret");
		krb.setServicePrincipalName("HTTP@localhost");
		krb.setServicePrincipalNameForm(KerberosSettings.ServicePrincipalFromTypes.HOST_BASED);
		Values values = KerberosUtil.getIDataKrbSettingsFromKerberosSettings(krb);
		KerberosSettings back = KerberosUtil.getKrbSettingsFromValues(values);
		assertEquals(KerberosSettings.ServicePrincipalFromTypes.HOST_BASED, back.getServicePrincipalNameForm());
		assertEquals("KrbLogin|client@EXAMPLE.COM|secret|HTTP@localhost", String.join("|", back.getJaasContext(),
				back.getPrincipal(), back.getPassword(), back.getServicePrincipalName()));
		assertEquals("client@EXAMPLE.COM", accept(KerberosUtil.retrieveServiceTicket(values)).getSrcName().toString());
	}

	@Test
	void formNamesFollowTheirOwnRulesInEachDirection() {
		Values v = new Values();
		// Mapping found here: no form gives USERNAME, "UserName" gives USERNAME, and any other
		// text such as "anything" gives HOST_BASED.
		assertEquals(KerberosSettings.ServicePrincipalFromTypes.USERNAME, KerberosUtil.getKrbSettingsFromValues(v).getServicePrincipalNameForm());
		v.put("servicePrincipalForm", "UserName");
		assertEquals(KerberosSettings.ServicePrincipalFromTypes.USERNAME, KerberosUtil.getKrbSettingsFromValues(v).getServicePrincipalNameForm());
		v.put("servicePrincipalForm", "anything");
		assertEquals(KerberosSettings.ServicePrincipalFromTypes.HOST_BASED, KerberosUtil.getKrbSettingsFromValues(v).getServicePrincipalNameForm());
		assertNull(KerberosUtil.getKrbSettingsFromValues(null).getPrincipal());
		KerberosSettings krb = new KerberosSettings();
		// In the other direction, default settings write the form as lowercase "username".
		assertEquals("username", KerberosUtil.getIDataKrbSettingsFromKerberosSettings(krb).getString("servicePrincipalForm"));
	}

	@Test
	void directOverloadsReadTheFormInAnyCaseAndADelegatedCredentialNamesItsOwner() throws Exception {
		// The form "HostBased" is given in mixed case and still selects the host-based name.
		byte[] token = KerberosUtil.getKerberosToken("client@EXAMPLE.COM", "secret", "HTTP@localhost", "HostBased", false, "KrbLogin");
		assertEquals("client@EXAMPLE.COM", accept(token).getSrcName().toString());

		// a delegated credential names its owner in the token, though the login uses the settings' client
		LoginContext login = new LoginContext("KrbLogin",
				new com.zallador.client.auth.UsernamePasswordCallbackHandler("other@EXAMPLE.COM", "other-secret"));
		login.login();
		GSSCredential other = Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<GSSCredential>) () -> GSSManager.getInstance()
				.createCredential(null, GSSCredential.DEFAULT_LIFETIME, new Oid("1.2.840.113554.1.2.2"), GSSCredential.INITIATE_ONLY));
		token = KerberosUtil.getKerberosToken(other, SERVICE, "username", settings("client@EXAMPLE.COM", "secret", null, null), false, "KrbLogin");
		assertEquals("other@EXAMPLE.COM", accept(token).getSrcName().toString());
	}
}
