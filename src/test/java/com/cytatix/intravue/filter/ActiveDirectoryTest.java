/*
 * Runs the filter in the harness's embedded Tomcat against an in-memory directory that is started
 * once for the class, and checks AD setup, login roles, acknowledgement, the refused password
 * change, the Basic areas and certificate upload. put builds the settings JSON, encrypts the whole
 * string with the shared AES and wraps it as {"adconfig": ...}. setUp first deletes ad.properties
 * so that the setup is taken. The static ldapPort is read by put, and the StartTLS test points it
 * at a relay and restores it afterwards.
 */
package com.cytatix.intravue.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.catalina.Context;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import ad.ActiveDirectoryStandIn;

// The jobs with AD on, against the Active Directory stand-in of stubs/
class ActiveDirectoryTest extends TomcatHarness {

	/**
	 * Shared by every test in the class: it is started before the first test and shut down after
	 * the last.
	 */
	static InMemoryDirectoryServer ad;
	static Path cert;
	static int ldapPort;

	@BeforeAll
	static void startActiveDirectory() throws Exception
	{
		// The directory writes its certificate to this path under the temporary root, and the
		// upload test reads it back from there.
		cert = root.resolve("standin.cer");
		// Port 0 lets the server take free ports, so the LDAP port is read back from the server
		// and LDAPS is looked up again in put.
		ad = ActiveDirectoryStandIn.start(0, 0, cert.toFile());
		ldapPort = ad.getListenPort("LDAP");
	}

	@AfterAll
	static void stopActiveDirectory()
	{
		ad.shutDown(true);
	}

	// the AD setup in a root without ad.properties; "PLAIN" stands for any other encryption type
	static HttpResponse<String> setUp(String encryption, String adminGroup, String servicePassword, String showAcknowledge) throws Exception
	{
		// A PUT while ad.properties exists is answered 503, so each fresh setup deletes the file
		// first.
		Files.deleteIfExists(root.resolve("autoip/ad.properties"));
		return put(encryption, adminGroup, servicePassword, showAcknowledge);
	}

	static HttpResponse<String> put(String encryption, String adminGroup, String servicePassword, String showAcknowledge) throws Exception
	{
		// SSL selects the LDAPS listener. PLAIN and TLS both use ldapPort, so that the relay test
		// can redirect them.
		String config = json("AD", "1", "URL", "localhost:" + (encryption.equals("SSL") ? ad.getListenPort("LDAPS") : ldapPort),
			"UserBase", "OU=Users,DC=example,DC=com", "GroupBase", "OU=Groups,DC=example,DC=com",
			"ServiceAccountUsername", "svc-filter@example.com", "ServiceAccountPassword", servicePassword,
			"AdminGroup", adminGroup, "ReadonlyGroup", "IV Readonly",
			"showAcknowledge", showAcknowledge, "ackMessage", "Authorised use only", "encryptionType", encryption);
		// The settings are encrypted as one string, and only then wrapped in the outer JSON.
		return send(browser(), "PUT", "/filter/api/adconfig", BodyPublishers.ofString(json("adconfig", AES.encrypt(config))));
	}

	static void assertSetUp(HttpResponse<String> response)
	{
		assertEquals(200, response.statusCode());
		// The body is compared exactly, so its spacing matters.
		assertEquals("{\"Error\": 0}", response.body());
	}

	@Test
	void setUpBindsOverPlainLdapLdapsAndStartTls() throws Exception
	{
		// Each pass deletes and redoes the setup, so the three transports are checked one after
		// another from the same fresh state.
		for (String encryption : new String[] { "PLAIN", "SSL", "TLS" })
		{
			assertSetUp(setUp(encryption, "IV Admins", "Service-Pass1", "0"));
			// json-simple parses JSON numbers as Long, hence 1L.
			assertEquals(1L, parse(get(browser(), "/filter/api/adconfig").body()).get("AD"));
			// The encryption name is passed as the failure message, to show which transport
			// failed.
			assertEquals("{\"isError\": 0, \"isAdmin\":1}", login(browser(), "ada@example.com", "Ada-Pass1").body(), encryption);
		}
	}

	@Test
	void startTlsKeepsTheUsersPasswordEncryptedAndLoginsCloseTheirConnections() throws Exception
	{
		// a relay between the filter and the stand-in keeps all that the filter sends, and counts open connections
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		// Raised when the relay accepts a filter connection, and lowered when the
		// filter-to-directory copy ends because the filter side reached end of stream.
		AtomicInteger open = new AtomicInteger();
		try (ServerSocket relay = new ServerSocket(0))
		{
			// The accept loop ends when the try block closes the relay: accept then throws, and
			// the exception is swallowed.
			new Thread(() -> {
				try
				{
					while (true)
					{
						Socket filter = relay.accept();
						Socket standIn = new Socket("localhost", ad.getListenPort("LDAP"));
						open.incrementAndGet();
						new Thread(() -> {
							copy(filter, standIn, sent);
							open.decrementAndGet();
						}).start();
						// Replies from the directory are copied back to the filter but not kept.
						new Thread(() -> copy(standIn, filter, new ByteArrayOutputStream())).start();
					}
				}
				catch (IOException closed)
				{
				}
			}).start();
			// Set before setUp, so that put sends the relay's port to the filter.
			ldapPort = relay.getLocalPort();
			assertSetUp(setUp("TLS", "IV Admins", "Service-Pass1", "0"));
			assertEquals("{\"isError\": 0, \"isAdmin\":1}", login(browser(), "ada@example.com", "Ada-Pass1").body());
			// Connections counted after the good login, used as the baseline for the failed logins
			// that follow.
			int opened = open.get();
			for (String user : new String[] { "ada", "dan", "nobody" })
				assertEquals(404, login(browser(), user + "@example.com", "wrong").statusCode());
			// Waits up to 20 × 100 ms = 2 s for the closed connections to reach the relay threads.
			for (int wait = 0; wait < 20 && open.get() > opened; wait++)
				Thread.sleep(100);
			assertTrue(open.get() <= opened, open.get() + " open, " + opened + " before the failed logins");
		}
		finally
		{
			// Restored in finally, so a failed assertion doesn't leave later tests pointed at a
			// closed relay.
			ldapPort = ad.getListenPort("LDAP");
		}
		// ISO-8859-1 maps each byte to one char, so a plain occurrence of the password's bytes
		// anywhere in the captured stream would be found.
		assertFalse(new String(sent.toByteArray(), StandardCharsets.ISO_8859_1).contains("Ada-Pass1"));
	}

	static void copy(Socket from, Socket to, ByteArrayOutputStream kept)
	{
		byte[] buffer = new byte[4096];
		try
		{
			// read returns -1 at end of stream, which ends the loop. A closed socket throws
			// instead, and the exception is swallowed.
			for (int n; (n = from.getInputStream().read(buffer)) > 0;)
			{
				// Bytes are kept before they are forwarded, so the capture holds everything that
				// reached the other side.
				kept.write(buffer, 0, n);
				to.getOutputStream().write(buffer, 0, n);
			}
		}
		catch (IOException closed)
		{
		}
	}

	@Test
	void setUpFailsOnAWrongServicePasswordAMissingGroupOrAnExistingAdProperties() throws Exception
	{
		for (String encryption : new String[] { "PLAIN", "TLS" })
		{
			// A wrong service password is refused over both plain LDAP and StartTLS with 503 and
			// {"Error": 1}.
			HttpResponse<String> wrongPassword = setUp(encryption, "IV Admins", "wrong", "0");
			assertEquals(503, wrongPassword.statusCode());
			assertEquals("{\"Error\": 1}", wrongPassword.body());
		}
		// An admin group that the directory lacks also fails the setup.
		assertEquals(503, setUp("PLAIN", "No Such Group", "Service-Pass1", "0").statusCode());
		assertSetUp(setUp("PLAIN", "IV Admins", "Service-Pass1", "0"));
		// a refused setup leaves the saved one at work
		assertEquals(503, put("PLAIN", "IV Admins", "Service-Pass1", "1").statusCode());
		assertEquals("{\"isError\": 0, \"isAdmin\":1}", login(browser(), "ada@example.com", "Ada-Pass1").body());
	}

	@Test
	void startReadsAdProperties() throws Exception
	{
		assertSetUp(setUp("TLS", "IV Admins", "Service-Pass1", "0"));
		// a failed setup turns AD off and leaves ad.properties as it was
		assertEquals(503, put("PLAIN", "IV Admins", "wrong", "0").statusCode());
		// After the failed PUT the running filter reports AD as 0, although the earlier
		// ad.properties is still on disk.
		assertEquals(0L, parse(get(browser(), "/filter/api/adconfig").body()).get("AD"));
		((Context) tomcat.getHost().findChild("")).reload();
		assertEquals(1L, parse(get(browser(), "/filter/api/adconfig").body()).get("AD"));
		assertEquals("{\"isError\": 0, \"isAdmin\":1}", login(browser(), "ada@example.com", "Ada-Pass1").body());
	}

	@Test
	void loginGivesAdminsAndReadersTheirRoleAndRefusesTheRest() throws Exception
	{
		assertSetUp(setUp("PLAIN", "IV Admins", "Service-Pass1", "0"));
		HttpClient admin = browser();
		// Before any login the application page is refused with 401.
		assertEquals(401, get(admin, "/iv2/").statusCode());
		// A successful AD login must issue a new session cookie.
		assertEquals("{\"isError\": 0, \"isAdmin\":1}", assertNewSession(login(admin, "ada@example.com", "Ada-Pass1")).body());
		assertPage(get(admin, "/iv2/"), "iv2");
		assertEquals("{\"isError\": 0, \"isAdmin\":0}", login(browser(), "rita@example.com", "Rita-Pass1").body());
		// The last pair has an empty password, which the directory takes as an anonymous bind and
		// accepts, yet the login must still be refused.
		for (String[] refused : new String[][] { { "nina@example.com", "Nina-Pass1" }, { "dan@example.com", "Dan-Pass1" }, { "ada@example.com", "wrong" }, { "ada@example.com", "" } })
		{
			HttpClient browser = browser();
			assertEquals(404, login(browser, refused[0], refused[1]).statusCode(), refused[0]);
			// Each refused login leaves its browser without access to the page.
			assertEquals(401, get(browser, "/iv2/").statusCode());
		}
	}

	@Test
	void acknowledgementCompletesOrEndsTheLogin() throws Exception
	{
		assertSetUp(setUp("PLAIN", "IV Admins", "Service-Pass1", "1"));
		HttpClient admin = browser();
		JSONObject waiting = parse(login(admin, "ada@example.com", "Ada-Pass1").body());
		// The login reply asks for acknowledgement and carries the configured message instead of
		// completing.
		assertEquals(1L, waiting.get("showAcknowledge"));
		assertEquals("Authorised use only", waiting.get("ackMessage"));
		// Until the acknowledgement is posted, the session still gets 401.
		assertEquals(401, get(admin, "/iv2/").statusCode());
		assertEquals("{\"isError\": 0, \"showAcknowledge\": 0, \"isAdmin\": 1}", post(admin, "/iv2/filter/api/ack", "resp", json("ackResponse", "1")).body());
		assertPage(get(admin, "/iv2/"), "iv2");

		HttpClient reader = browser();
		login(reader, "rita@example.com", "Rita-Pass1");
		// Declining with ackResponse 0 is answered 200 but ends the login, so a later acceptance
		// gets 400 and the page stays refused.
		assertEquals(200, post(reader, "/iv2/filter/api/ack", "resp", json("ackResponse", "0")).statusCode());
		assertEquals(400, post(reader, "/iv2/filter/api/ack", "resp", json("ackResponse", "1")).statusCode());
		assertEquals(401, get(reader, "/iv2/").statusCode());
	}

	@Test
	void passwordChangeIsRefused() throws Exception
	{
		assertSetUp(setUp("PLAIN", "IV Admins", "Service-Pass1", "0"));
		HttpClient browser = browser();
		String sessionId = token(browser);
		// With AD on, both steps of the password change are refused with 400, even with a
		// well-formed second step.
		assertEquals(400, post(browser, "/iv2/api/cp1", "data", json("t", "x", "o1", "x", "n1", "x", "o", "1", "n", "1")).statusCode());
		// The t value is the session id without its first 4 chars, and o and n are 0 because the
		// encrypted values carry no prefix.
		assertEquals(400, post(browser, "/iv2/api/cp2", "data", json("t", sessionId.substring(4), "o1", AES.encrypt("x"), "o", "0", "n1", AES.encrypt("y"), "n", "0")).statusCode());
	}

	@Test
	void basicAreasTakeAdUsers() throws Exception
	{
		assertSetUp(setUp("PLAIN", "IV Admins", "Service-Pass1", "0"));
		assertPage(basicAfterRound("/plug/admin/", "ada@example.com:Ada-Pass1"), "plug/admin");
		// A reader's valid credentials are refused in the admin area with a message distinct from
		// bad credentials.
		assertRefused(basic(browser(), "/plug/admin/", "rita@example.com:Rita-Pass1"), "Not an Admin User");
		for (String area : new String[] { "/scanext/logread/", "/logread/" })
		{
			assertRefused(basic(browser(), area, "ada@example.com:wrong"), "Bad credentials");
			// A user who authenticates but belongs to neither group is refused as if the
			// credentials were bad.
			assertRefused(basic(browser(), area, "nina@example.com:Nina-Pass1"), "Bad credentials");
		}
		assertEquals("logread ran;", basicAfterRound("/scanext/logread/", "rita@example.com:Rita-Pass1").body());
		assertPage(basicAfterRound("/logread/", "rita@example.com:Rita-Pass1"), "logread");
		// Without credentials the log area is refused, while the scanext root stays open without
		// any.
		assertEquals(401, get(browser(), "/logread/").statusCode());
		assertPage(get(browser(), "/scanext/"), "scanext");
		assertPage(basicAfterRound("/manager/", "ada@example.com:Ada-Pass1"), "manager");
		assertRefused(basic(browser(), "/manager/", "rita@example.com:Rita-Pass1"), "Not an Admin User");
		assertPage(basicAfterRound("/other/", "ada@example.com:Ada-Pass1"), "other");
		// The local admin from tomcat-users.xml is not accepted once AD is on.
		assertRefused(basic(browser(), "/other/", "admin:Admin-Pass76"), "Bad credentials");
	}

	@Test
	void certificateUploadBuildsTheKeystore() throws Exception
	{
		byte[] certificate = Files.readAllBytes(cert);
		String boundary = "----certificate";
		// A hand-built multipart body with a single file part.
		HttpResponse<String> upload = send(browser(), "POST", "/filter/api/adconfig/cert", BodyPublishers.ofByteArrays(Arrays.asList(
			("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"ad.cer\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8),
			certificate, ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8))),
			"Content-Type", "multipart/form-data; boundary=" + boundary);
		assertEquals(200, upload.statusCode());
		assertEquals("{\"isError\": 0}", upload.body());
		// The uploaded bytes are stored unchanged as ad.cert.
		assertTrue(Arrays.equals(certificate, Files.readAllBytes(root.resolve("autoip/ad.cert"))));
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(root.resolve("autoip/ad.keystore").toFile()))
		{
			keyStore.load(in, "intravueAD".toCharArray());
		}
		// The keystore holds the same certificate under the alias ADCert.
		assertTrue(Arrays.equals(certificate, keyStore.getCertificate("ADCert").getEncoded()));

		// A body that is not multipart is answered 406.
		assertEquals(406, send(browser(), "POST", "/filter/api/adconfig/cert", BodyPublishers.ofString("x")).statusCode());
	}
}
