package com.cytatix.intravue.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/*
**The filter as Tomcat joins it: an embedded Tomcat 9 whose catalina.base is <fresh root>/autoip/tomcat9, the shipped
**web.xml as its global conf/web.xml, and a context with its stand-in page for each path that the filter routes
*/
abstract class TomcatHarness {

	static final AESUtil AES = new AESUtil(128, 1000, AESUtil.SALT, AESUtil.IV, AESUtil.PASSPHRASE);
	static final String[] CONTEXTS = { "ROOT", "iv2", "iv3", "ivConfig", "plug", "scanext", "logread", "manager", "other", "public" };

	static Path root;
	static Path conf;
	static Tomcat tomcat;

	@BeforeAll
	static void startTomcat() throws Exception
	{
		root = Files.createTempDirectory("security");
		conf = Files.createDirectories(root.resolve("autoip/tomcat9/conf"));
		Files.write(conf.resolve("server.xml"), "<Server><Service><Engine><Realm className=\"org.apache.catalina.realm.UserDatabaseRealm\"/></Engine></Service></Server>".getBytes());
		Files.copy(Paths.get("src/main/conf/web.xml"), conf.resolve("web.xml"));
		Files.copy(Paths.get("stubs/tomcat-users.xml"), conf.resolve("tomcat-users.xml"));
		Files.copy(Paths.get("stubs/ivserver.properties"), root.resolve("autoip/ivserver.properties"));
		tomcat = new Tomcat();
		tomcat.setBaseDir(conf.getParent().toString());
		tomcat.setPort(0);
		tomcat.getConnector();
		tomcat.setAddDefaultWebXmlToWebapp(false);
		for (String context : CONTEXTS)
			tomcat.addWebapp(context.equals("ROOT") ? "" : "/" + context, new File("stubs/webapps/" + context).getAbsolutePath());
		// behind /scanext/logread/ an application that tells each time it runs
		Context scanext = (Context) tomcat.getHost().findChild("/scanext");
		Tomcat.addServlet(scanext, "logread", new HttpServlet()
		{
			@Override
			protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException
			{
				response.getWriter().print("logread ran;");
			}
		});
		scanext.addServletMappingDecoded("/logread/", "logread");
		tomcat.start();
	}

	@AfterAll
	static void stopTomcat() throws Exception
	{
		tomcat.stop();
		tomcat.destroy();
	}

	// a browser: its own cookies, so its own sessions
	static HttpClient browser()
	{
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	static HttpResponse<String> send(HttpClient browser, String method, String path, BodyPublisher body, String... headers) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + tomcat.getConnector().getLocalPort() + path)).method(method, body);
		if (headers.length > 0)
			request.headers(headers);
		return browser.send(request.build(), BodyHandlers.ofString());
	}

	static HttpResponse<String> get(HttpClient browser, String path) throws Exception
	{
		return send(browser, "GET", path, BodyPublishers.noBody());
	}

	// a body as the filter's clients send it: {field: E(json)}
	static HttpResponse<String> post(HttpClient browser, String path, String field, String json) throws Exception
	{
		return send(browser, "POST", path, BodyPublishers.ofString(json(field, AES.encrypt(json))));
	}

	@SuppressWarnings("unchecked")
	static String json(String... keysAndValues)
	{
		JSONObject json = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2)
			json.put(keysAndValues[i], keysAndValues[i + 1]);
		return json.toJSONString();
	}

	static JSONObject parse(String json)
	{
		return (JSONObject) JSONValue.parse(json);
	}

	static JSONObject decryptedData(HttpResponse<String> response)
	{
		return parse(AES.decrypt((String) parse(response.body()).get("data")));
	}

	// a new session and its token
	static String token(HttpClient browser) throws Exception
	{
		return (String) decryptedData(post(browser, "/iv2/api/authentication1", "data", json("un", "u", "pwd", "p"))).get("trivToken");
	}

	// a login: pwd is the MD5 hex of a local password, or an AD password
	static HttpResponse<String> login(HttpClient browser, String user, String pwd) throws Exception
	{
		return login(browser, token(browser).substring(2), user, pwd);
	}

	// the token is the session id without its first 2 chars
	static HttpResponse<String> login(HttpClient browser, String token, String user, String pwd) throws Exception
	{
		return post(browser, "/iv2/api/authentication", "data", json("token", token, "un", AES.encrypt(user), "pwd", AES.encrypt(pwd)));
	}

	static HttpResponse<String> basic(HttpClient browser, String path, String credentials) throws Exception
	{
		return send(browser, "GET", path, BodyPublishers.noBody(), "Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}

	// a Basic area: a browser's first request gets 401 "Session Expired" and a cookie, the next one is answered
	static HttpResponse<String> basicAfterRound(String path, String credentials) throws Exception
	{
		HttpClient browser = browser();
		assertRefused(basic(browser, path, credentials), "Session Expired");
		return assertNewSession(basic(browser, path, credentials));
	}

	// the session that credentials authenticate gets a new id
	static HttpResponse<String> assertNewSession(HttpResponse<String> response)
	{
		assertTrue(response.headers().firstValue("Set-Cookie").isPresent(), response.uri().toString());
		return response;
	}

	static void assertRefused(HttpResponse<String> response, String message)
	{
		assertEquals(401, response.statusCode());
		assertTrue(response.body().contains(message), response.body());
	}

	static void assertPage(HttpResponse<String> response, String page) throws Exception
	{
		assertEquals(200, response.statusCode());
		assertEquals(new String(Files.readAllBytes(Paths.get("stubs/webapps", page, "index.html")), StandardCharsets.UTF_8), response.body());
	}
}
