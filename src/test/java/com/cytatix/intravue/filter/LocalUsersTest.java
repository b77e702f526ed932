/*
 * Runs against the harness's Tomcat, whose fresh root has no ad.properties, so the filter
 * authenticates the local users of tomcat-users.xml. Each test makes its own browsers, so sessions
 * don't carry over between tests. The tests check the adconfig endpoint, the token and login
 * steps, logout, the password change with its backup file, the contexts that pass without login
 * and the Basic areas.
 */
package com.cytatix.intravue.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

// The jobs with AD off: the local users of tomcat-users.xml
class LocalUsersTest extends TomcatHarness {

	@Test
	void startsAndReadsTheAdSettings() throws Exception
	{
		HttpClient browser = browser();
		HttpResponse<String> settings = get(browser, "/filter/api/adconfig");
		assertEquals(200, settings.statusCode());
		JSONObject json = parse(settings.body());
		assertEquals("en", json.get("lang"));
		assertEquals("dark", json.get("theme"));
		assertEquals("Plant network", json.get("title"));
		// With no ad.properties, AD is reported as 0 (a Long, because json-simple parses numbers
		// that way).
		assertEquals(0L, json.get("AD"));
		// OPTIONS is answered 200, while any method other than GET, OPTIONS and PUT gets 400 with
		// {"isError": 1}.
		assertEquals(200, send(browser, "OPTIONS", "/filter/api/adconfig", BodyPublishers.noBody()).statusCode());
		HttpResponse<String> other = send(browser, "DELETE", "/filter/api/adconfig", BodyPublishers.noBody());
		assertEquals(400, other.statusCode());
		assertEquals("{\"isError\": 1}", other.body());
	}

	@Test
	void tokenThenLocalLogin() throws Exception
	{
		HttpClient browser = browser();
		HttpResponse<String> tokenResponse = post(browser, "/iv2/api/authentication1", "data", json("un", "admin", "pwd", "x"));
		assertEquals(200, tokenResponse.statusCode());
		JSONObject token = decryptedData(tokenResponse);
		assertEquals(0L, token.get("isError"));
		// The token in the encrypted reply is exactly the value of the new JSESSIONID cookie.
		assertEquals("JSESSIONID=" + token.get("trivToken"), tokenResponse.headers().firstValue("Set-Cookie").get().split(";")[0]);
		// A request without pwd is refused with 400.
		assertEquals(400, post(browser, "/iv2/api/authentication1", "data", json("un", "admin")).statusCode());

		// admin's password has an MD5 hex that starts with 0
		assertEquals(401, login(browser, "admin", DigestUtils.md5Hex("wrong")).statusCode());
		// The correct MD5 hex logs in and must issue a new session cookie.
		HttpResponse<String> login = assertNewSession(login(browser, "admin", DigestUtils.md5Hex("Admin-Pass76")));
		assertEquals(200, login.statusCode());
		assertEquals("{\"isError\":0}", login.body());

		// Dropping only 1 char, where the token drops 2, gives a token that doesn't match, so the
		// login is refused.
		assertEquals(401, login(browser, token(browser).substring(1), "admin", DigestUtils.md5Hex("Admin-Pass76")).statusCode());
	}

	@Test
	void logoutEndsTheSession() throws Exception
	{
		HttpClient browser = browser();
		String sessionId = token(browser);
		HttpResponse<String> logout = post(browser, "/iv2/api/authentication", "data", json("logout", "1"));
		assertEquals(200, logout.statusCode());
		assertEquals("{\"isError\":0}", logout.body());
		// After logout, the old session's token no longer logs in.
		assertEquals(401, login(browser, sessionId.substring(2), "admin", DigestUtils.md5Hex("Admin-Pass76")).statusCode());
	}

	@Test
	void passwordChangeRewritesTomcatUsers() throws Exception
	{
		HttpClient browser = browser();
		assertEquals(200, login(browser, "operator", DigestUtils.md5Hex("Operator-Pass1")).statusCode());
		JSONObject token = decryptedData(post(browser, "/iv2/api/cp1", "data", json("t", "x", "o1", "x", "n1", "x", "o", "1", "n", "1")));
		assertEquals(0L, token.get("isError"));
		// cp2 takes the t from cp1 without its first 4 chars.
		String t = ((String) token.get("t")).substring(4);

		// o and n give how many leading chars to drop before decrypting: 3 for "abc" before the
		// old password's MD5 hex, and 2 for "zz" before the new password.
		HttpResponse<String> wrongOld = post(browser, "/iv2/api/cp2", "data", json("t", t, "o1", "abc" + AES.encrypt(DigestUtils.md5Hex("wrong")), "o", "3", "n1", "zz" + AES.encrypt("New-Pass1"), "n", "2"));
		assertEquals(400, wrongOld.statusCode());
		// A wrong old password gets 400 with isError -2, and the file stays unchanged.
		assertEquals("{\"isError\":-2}", wrongOld.body());

		HttpResponse<String> change = post(browser, "/iv2/api/cp2", "data", json("t", t, "o1", "abc" + AES.encrypt(DigestUtils.md5Hex("Operator-Pass1")), "o", "3", "n1", "zz" + AES.encrypt("New-Pass1"), "n", "2"));
		assertEquals(200, change.statusCode());
		assertEquals("{\"isError\":0}", change.body());
		// The new password is written in plain text, and the file as it was before is kept as
		// tomcat-users.xml.bak.
		assertTrue(new String(Files.readAllBytes(conf.resolve("tomcat-users.xml"))).contains("password=\"New-Pass1\""));
		assertTrue(new String(Files.readAllBytes(conf.resolve("tomcat-users.xml.bak"))).contains("password=\"Operator-Pass1\""));
		// The manager's Basic login accepts the new password at once.
		assertPage(basicAfterRound("/manager/", "operator:New-Pass1"), "manager");
	}

	@Test
	void pagesThatPassUntouched() throws Exception
	{
		HttpClient browser = browser();
		// With AD off, every one of these contexts passes without login, including /iv2/ and
		// /logread/, which are refused with AD on.
		assertPage(get(browser, "/"), "ROOT");
		assertPage(get(browser, "/iv2/"), "iv2");
		assertPage(get(browser, "/iv3/"), "iv3");
		assertPage(get(browser, "/ivConfig/"), "ivConfig");
		assertPage(get(browser, "/plug/"), "plug");
		assertPage(get(browser, "/scanext/"), "scanext");
		assertPage(get(browser, "/logread/"), "logread");
		assertPage(get(browser, "/public/"), "public");
	}

	@Test
	void plugAdminTakesLocalUsers() throws Exception
	{
		// Without credentials the admin area gets 401.
		assertEquals(401, get(browser(), "/plug/admin/").statusCode());
		assertPage(basicAfterRound("/plug/admin/", "admin:Admin-Pass76"), "plug/admin");
		assertRefused(basic(browser(), "/plug/admin/", "admin:wrong"), "Bad credentials");
	}

	@Test
	void scanextLogreadTakesAnyBasicCredentials() throws Exception
	{
		assertEquals(401, get(browser(), "/scanext/logread/").statusCode());
		// Any user and password pass in this area while AD is off.
		assertEquals("logread ran;", basicAfterRound("/scanext/logread/", "anyone:anything").body());
	}

	@Test
	void managerAndOtherContextsTakeLocalUsers() throws Exception
	{
		for (String context : new String[] { "/manager/", "/other/" })
		{
			assertEquals(401, get(browser(), context).statusCode());
			// The expected page is the context path without its slashes, for example "/manager/"
			// gives manager.
			assertPage(basicAfterRound(context, "admin:Admin-Pass76"), context.substring(1, context.length() - 1));
			assertRefused(basic(browser(), context, "admin:wrong"), "Bad credentials");
			// Tomcat hands requests to its threads in turn: some round reaches a thread that took the good credentials
			for (int round = 0; round < 20; round++)
			{
				basic(browser(), context, "admin:Admin-Pass76");
				// A new browser's Bearer header is refused even after good Basic credentials went
				// to a thread just before, so nothing from one request carries into the next.
				assertRefused(send(browser(), "GET", context, BodyPublishers.noBody(), "Authorization", "Bearer x"), "Bad credentials");
			}
		}
	}
}
