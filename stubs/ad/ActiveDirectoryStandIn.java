// Stand-in for Active Directory, which can't be had here: UnboundID's in-memory directory server
// with only the part of AD that the filter's LDAPHelper relies on: user@domain binds, no schema
// checks, plain LDAP with StartTLS and LDAPS on localhost, on a self-signed certificate made at start.
package ad;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SelfSignedCertificateGenerator;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.util.ObjectPair;
import com.unboundid.util.ssl.KeyStoreKeyManager;
import com.unboundid.util.ssl.SSLUtil;

public class ActiveDirectoryStandIn extends InMemoryOperationInterceptor {

	public static final String BASE = "DC=example,DC=com";

	private InMemoryDirectoryServer server;

	public static void main(String[] args) throws Exception
	{
		File certFile = new File("target/ad-standin.cer");
		InMemoryDirectoryServer server = start(10389, 10636, certFile);
		System.out.println("AD stand-in: LDAP and StartTLS on localhost:" + server.getListenPort("LDAP")
			+ ", LDAPS on localhost:" + server.getListenPort("LDAPS") + ", certificate in " + certFile);
		Thread.sleep(Long.MAX_VALUE);
	}

	/*
	**Starts the directory with the users and groups of ad.ldif; port 0 takes any free port.
	**Its certificate is written to certFile (DER), for the AD certificate upload.
	*/
	public static InMemoryDirectoryServer start(int ldapPort, int ldapsPort, File certFile) throws Exception
	{
		ObjectPair<File, char[]> keyStore = SelfSignedCertificateGenerator.generateTemporarySelfSignedCertificate("ad-standin", "JKS");
		SSLUtil ssl = new SSLUtil(new KeyStoreKeyManager(keyStore.getFirst(), keyStore.getSecond(), "JKS", null), null);
		InetAddress localhost = InetAddress.getByName("localhost");

		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		config.setSchema(null);
		config.setListenerConfigs(
			InMemoryListenerConfig.createLDAPConfig("LDAP", localhost, ldapPort, ssl.createSSLSocketFactory()),
			InMemoryListenerConfig.createLDAPSConfig("LDAPS", localhost, ldapsPort, ssl.createSSLServerSocketFactory(), null));
		ActiveDirectoryStandIn standIn = new ActiveDirectoryStandIn();
		config.addInMemoryOperationInterceptor(standIn);
		standIn.server = new InMemoryDirectoryServer(config);
		standIn.server.importFromLDIF(true, new File("stubs/ad/ad.ldif"));
		standIn.server.startListening();

		KeyStore ks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(keyStore.getFirst()))
		{
			ks.load(in, keyStore.getSecond());
		}
		certFile.getParentFile().mkdirs();
		Files.write(certFile.toPath(), ks.getCertificate(ks.aliases().nextElement()).getEncoded());
		return standIn.server;
	}

	// AD takes user@domain as a bind name: bind as the entry whose sAMAccountName is the part before the @.
	// Like AD, it takes a name with an empty password as an anonymous bind.
	@Override
	public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException
	{
		SimpleBindRequest bind = request.getRequest();
		if (bind.getPassword().getValueLength() == 0)
		{
			request.setRequest(new SimpleBindRequest());
			return;
		}
		int at = bind.getBindDN().indexOf('@');
		if (at > 0)
		{
			SearchResultEntry user = server.searchForEntry(BASE, SearchScope.SUB,
				Filter.createEqualityFilter("sAMAccountName", bind.getBindDN().substring(0, at)));
			if (user != null)
				request.setRequest(new SimpleBindRequest(user.getDN(), bind.getPassword().getValue()));
		}
	}
}
