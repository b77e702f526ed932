/*
 * Gates every request by its context path. Two contexts pass straight through. The root and /iv2
 * contexts serve JSON endpoints for AD configuration, token exchange, login, acknowledgement and
 * credential change, and most other contexts demand HTTP Basic credentials or an authenticated
 * session. init builds the AES helper before loading ad.properties, because that file is decrypted
 * with it. Each request's credentials are stored in the thread-local pwd, userName and logout
 * fields, which the extract helpers fill and doFilter then reads. Validation goes to LDAPHelper
 * when adSetup is true and to TomcatHelper otherwise, and success is recorded as the session
 * attribute auth.
 */
package com.cytatix.intravue.filter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Stream;

import javax.naming.ldap.LdapContext;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.FileCleanerCleanup;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileCleaningTracker;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class AuthenticationFilter implements Filter
	{
		/**
		 * Stored by init, and only init reads init parameters through it.
		 */
		static FilterConfig filterConfig = null;
		/**
		 * Used for AD logins, for the live group and account checks before an AD config is saved,
		 * and for refreshing the key store after a certificate upload.
		 */
		static LDAPHelper ldapHelper = new LDAPHelper();
		/**
		 * Checks local passwords (the Basic-header paths pass it the MD5 from generateMD5) and
		 * performs the credential change behind /iv2/api/cp2.
		 */
		static TomcatHelper tomcatHelper = new TomcatHelper();
		/**
		 * AD settings shared by every request thread. readADConfigFile fills this instance in
		 * place at init, and a successful PUT on /filter/api/adconfig replaces the reference with
		 * the newly checked config.
		 */
		static ADConfig adConfig = new ADConfig();

		/**
		 * Passed to setMaxInactiveInterval, which takes seconds, so 1800 means sessions expire
		 * after 30 idle minutes.
		 */
		static int sessionTimeout = 1800; // 30 minutes
		// one value per request thread: Tomcat runs the filter on many threads at once
		static ThreadLocal<String> pwd = ThreadLocal.withInitial(() -> "");
		/**
		 * Filled together with pwd by extractHeaderCredentials, extractAPICredentials or
		 * extractCPCredentials, and callers test both for null before validating.
		 */
		static ThreadLocal<String> userName = ThreadLocal.withInitial(() -> "");
		/**
		 * Has no initial value, so get() returns null until extractAPICredentials stores a logout
		 * field. A non-null value makes /iv2/api/authentication end the session instead of logging
		 * in.
		 */
		static ThreadLocal<String> logout = new ThreadLocal<String>();

		/**
		 * Created in init before anything needs it, and every encrypted request field and response
		 * payload goes through it.
		 */
		static AESUtil aesUtil;
		/**
		 * Raw Authorization header of the current request, or null when the client sent none.
		 */
		static ThreadLocal<String> authHeader = ThreadLocal.withInitial(() -> "");
		/**
		 * Boxed AD-mode flag. readADConfigFile sets it to false before reading, so it is non-null
		 * once init returns, which the unboxing tests in doFilter depend on.
		 */
		static Boolean adSetup = null;
		/**
		 * Forwarded to LDAPHelper with each connection or validation. It is true only when the
		 * intravue.app.selfSigned init parameter is exactly "1".
		 */
		static Boolean selfSigned = false;
		/**
		 * Only the value "1" turns on writeToLog output.
		 */
		static String debug = "0";
		/**
		 * Read from intravue.app.exclusion. The default branch of doFilter lets a context through
		 * when this string contains the context path as a substring.
		 */
		static String exclusionList = "";

		@Override
		public void init(FilterConfig config) throws ServletException
			{
				// Must run first, because readADConfigFile below decrypts ad.properties with this
				// helper.
				aesUtil = new AESUtil(128, 1000, AESUtil.SALT, AESUtil.IV, AESUtil.PASSPHRASE);
				AuthenticationFilter.filterConfig = config;
				// Sets adSetup and fills the shared adConfig before any request is served.
				readADConfigFile();
				exclusionList = AuthenticationFilter.filterConfig.getInitParameter("intravue.app.exclusion");
				// A missing parameter leaves debug at "0", so logging stays off.
				debug = AuthenticationFilter.filterConfig.getInitParameter("intravue.app.debug") == null ? "0" : AuthenticationFilter.filterConfig.getInitParameter("intravue.app.debug");
				selfSigned = AuthenticationFilter.filterConfig.getInitParameter("intravue.app.selfSigned") == null ? false : AuthenticationFilter.filterConfig.getInitParameter("intravue.app.selfSigned").equals("1");
			}

		/**
		 * Dispatches on the context path. Each branch either writes its own JSON or error
		 * response, or hands the request to chain.doFilter. A branch that ends without doing
		 * either leaves the container's default response. The credentials it reads live in
		 * thread-local fields, so each branch fills them on the same thread before reading them.
		 */
		@Override
		public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws java.io.IOException, ServletException
			{
				HttpServletRequest reqpath = (HttpServletRequest) req;
				// getSession(false) returns null instead of creating a session. Branches that need
				// a session create it explicitly later.
				HttpSession session = reqpath.getSession(false);
				String role = "";
				// Logged only in debug mode, once per request before dispatch.
				writeToLog("APP: " + reqpath.getRequestURL() + ", Time " + new Date().toString());
				if (session != null)
					writeToLog("Session (name): " + session.getAttribute("name"));
				HttpServletResponse httpresp = (HttpServletResponse) resp;
				// The root context is the empty string. Contexts not listed here fall to default,
				// where Basic credentials or a session are required unless the context is
				// excluded.
				switch (reqpath.getContextPath())
					{
						// Requests in these two contexts are never checked by this filter.
						case "/ivConfig":
						case "/iv3":
							writeToLog("Pass through...");
							chain.doFilter(req, resp);
							break;
							
						case "":
							
							// Matched by URL suffix: "/filter/api/adconfig/cert" is 25 characters,
							// and the length test keeps the substring start from going negative.
							if (reqpath.getRequestURL().toString().length() > 25 && reqpath.getRequestURL().substring(reqpath.getRequestURL().toString().length() - 25).equals("/filter/api/adconfig/cert"))
								{
									// Preflight requests get 200 with no body.
									if (reqpath.getMethod().equals("OPTIONS"))
										{
											httpresp.setStatus(HttpServletResponse.SC_OK);
											break;
										}
									else if (reqpath.getMethod().equals("POST"))
										{
											// Only multipart bodies are parsed. Anything else gets
											// a JSON error with 406.
											boolean isMultipart = ServletFileUpload.isMultipartContent(reqpath);
											if (!isMultipart)
												{
													String returnValue = "{\"isError\": 1, \"errorMsg\": \"not multipart\"}";
													resp.setContentType("application/json;charset=UTF-8");
													resp.getWriter().write(returnValue);
													httpresp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
													break;
												}
											try
												{
													// The target is the grandparent of catalina.base
													// plus autoip. For catalina.base /opt/iv/tomcat/base
													// this gives /opt/iv/autoip/ad.cert.
													String catalinaBase = System.getProperty("catalina.base");
													File catalina = new File(catalinaBase);
													File parentDir = catalina.getParentFile();
													String ivPath = parentDir.getParent();
													String adCertFileName = ivPath + "/autoip/ad.cert";
													File adCertFile = new File(adCertFileName);

													// The tracker from the servlet context deletes
													// temporary upload files once their items become
													// unreachable. Those temporary files are placed in
													// the same autoip directory as the certificate.
													FileCleaningTracker fileCleaningTracker = FileCleanerCleanup.getFileCleaningTracker(reqpath.getSession().getServletContext());
													DiskFileItemFactory factory = new DiskFileItemFactory(DiskFileItemFactory.DEFAULT_SIZE_THRESHOLD, adCertFile.getParentFile());
													factory.setFileCleaningTracker(fileCleaningTracker);
													ServletFileUpload upload = new ServletFileUpload(factory);
													List<FileItem> items = upload.parseRequest(reqpath);
													Iterator<FileItem> iter = items.iterator();
													// Each non-form part is written to the same ad.cert,
													// so when several file parts arrive, the last one
													// written stays on disk.
													while (iter.hasNext())
														{
															FileItem item = iter.next();
															if (!item.isFormField())
																{
																	item.write(adCertFile);
																}
														}
													// The key store is refreshed only after every file
													// part has been written.
													ldapHelper.updateKeyStore();
													String returnValue = "{\"isError\": 0}";
													resp.setContentType("application/json;charset=UTF-8");
													resp.getWriter().write(returnValue);
													httpresp.setStatus(HttpServletResponse.SC_OK);
													break;
												}
											catch (FileUploadBase.SizeLimitExceededException e)
												{
													// A size-limit failure gets its own message with
													// 406. Every other failure, caught below, gets 503.
													String returnValue = "{\"isError\": 1, \"errorMsg\": \"file is too large\"}";
													resp.setContentType("application/json;charset=UTF-8");
													resp.getWriter().write(returnValue);
													httpresp.setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE);
													break;
												}
											catch (Exception e)
												{
													e.printStackTrace();
													String returnValue = "{\"isError\": 1, \"errorMsg\": \"unable to parse request\"}";
													resp.setContentType("application/json;charset=UTF-8");
													resp.getWriter().write(returnValue);
													httpresp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
													break;
												}
										}
									// OPTIONS and POST leave through their own breaks. Other
									// methods on this URL reach this point and get no body and the
									// default 200 status.
									break;
								}

							else if (reqpath.getRequestURL().toString().length() > 20 && reqpath.getRequestURL().substring(reqpath.getRequestURL().toString().length() - 20).equals("/filter/api/adconfig"))
								{
									if (reqpath.getMethod().equals("OPTIONS"))
										{
											httpresp.setStatus(HttpServletResponse.SC_OK);
											break;
										}
									else if (reqpath.getMethod().equals("PUT"))
										{
											// the filter's own config changes only once this one is saved
											ADConfig adConfig = extractADConfig(reqpath);
											LdapContext ldapcontext = null;
											try
												{
													// The new settings are tested live before saving:
													// connect with them, find the service account, then
													// confirm that both groups exist. A failure at any
													// step gives 503 and leaves the saved config
													// untouched.
													ldapcontext = ldapHelper.getConnection(adConfig, debug, selfSigned);
													// The lookup uses the part before any @, so
													// svc@domain is searched as svc.
													String tempUser = adConfig.serviceAccountUsername.contains("@") ? adConfig.serviceAccountUsername.split("@")[0] : adConfig.serviceAccountUsername;
													if (ldapHelper.searchUserById(ldapcontext, tempUser, adConfig.base, debug) == null)
														{
															writeToLog("search of service account using searhUserByID failed.");
															String returnValue = "{\"Error\": 1}";
															resp.setContentType("application/json;charset=UTF-8");
															resp.getWriter().write(returnValue);
															httpresp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
															break;
														}
													if (!ldapHelper.searchGroups(ldapcontext, adConfig.adminGroup, adConfig.readonlyGroup, adConfig.groupbase, debug))
														{
															writeToLog("search of " + adConfig.adminGroup + " and " + adConfig.readonlyGroup + " groups within " + adConfig.groupbase + " using searchGroups failed.");
															String returnValue = "{\"Error\": 1}";
															resp.setContentType("application/json;charset=UTF-8");
															resp.getWriter().write(returnValue);
															httpresp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
															break;
														}
													
													// writeADConfigFile returns true only when
													// ad.properties did not yet exist and the encrypted
													// text was written. When the file already exists,
													// this path answers 503.
													if (writeADConfigFile(adConfig.encryptedConfig))
														{
															// Only now does the running filter adopt the config,
															// and adSetup follows its AD field.
															AuthenticationFilter.adConfig = adConfig;
															adSetup = adConfig.ad.equals("1");
															// The caller's session is dropped, so its next
															// request authenticates under the new settings.
															if (session != null)
																session.invalidate();
															String returnValue = "{\"Error\": 0}";
															resp.getWriter().write(returnValue);
															resp.setContentType("application/json;charset=UTF-8");
															httpresp.setStatus(HttpServletResponse.SC_OK);
															break;
														}
													else
														{
															writeToLog("unable to write ad.properties.");
															String returnValue = "{\"Error\": 1}";
															resp.setContentType("application/json;charset=UTF-8");
															resp.getWriter().write(returnValue);
															httpresp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
															break;
														}
												}
											catch (Exception e)
												{
													// Any exception lands here, including one caused by
													// fields left null when the body did not decrypt. It
													// sets adSetup to false for the running filter
													// without touching ad.properties.
													e.printStackTrace();
													adSetup = false;
													String returnValue = "{\"Error\": 1}";
													resp.setContentType("application/json;charset=UTF-8");
													resp.getWriter().write(returnValue);
													httpresp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
													break;
												}
											finally
												{
													// The LDAP context is closed on every exit from the
													// try, and any failure to close is ignored.
													if (ldapcontext != null)
														try
															{
																ldapcontext.close();
															}
														catch (Exception e)
															{
															}
												}
										}
									else if (reqpath.getMethod().equals("GET"))
										{
											// Returns lang and the gui.* settings from
											// ivserver.properties, plus the AD flag as 1 or 0.
											JSONObject config = readIVServerFile();
											config.put("AD", adSetup ? 1 : 0);
											resp.setContentType("application/json;charset=UTF-8");
											
											resp.getWriter().write(config.toJSONString());
											httpresp.setStatus(HttpServletResponse.SC_OK);
											break;
										}
									else
										{
											// any other method is rejected
											String returnValue = "{\"isError\": 1}";
											resp.setContentType("application/json;charset=UTF-8");
											resp.getWriter().write(returnValue);
											httpresp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
											break;
										}
								}
							
							else
								{
									writeToLog("Pass through...");
									chain.doFilter(req, resp);
									break;
								}
						
						// /iv2 endpoints are matched by URL suffix in this order: ack,
						// authentication1, authentication, cp1, cp2. Any other URL needs session
						// auth in AD mode and passes freely in local mode.
						case "/iv2":
							if (reqpath.getRequestURL().toString().length() > 19 && reqpath.getRequestURL().substring(reqpath.getRequestURL().toString().length() - 19).equals("/iv2/filter/api/ack"))
								{
									if (reqpath.getMethod().equals("OPTIONS"))
										{
											httpresp.setStatus(HttpServletResponse.SC_OK);
											break;
										}
									else if (reqpath.getMethod().equals("POST"))
										{
											// extractAck decrypts the body's resp field and
											// returns its ackResponse. Any other value counts as
											// declining, including the "" returned when parsing
											// failed.
											if (extractAck(reqpath).equals("1"))
												{
													// The temp attributes exist only after an AD login
													// that required acknowledgement. Without them there
													// is nothing to confirm, so the request gets 400.
													if (session == null || session.getAttribute("tempname") == null || session.getAttribute("tempauth") == null)
														{
															String returnValue = "{\"isError\": 1}";
															resp.setContentType("application/json;charset=UTF-8");
															resp.getWriter().write(returnValue);
															httpresp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
															break;
														}
													String tempname = (String) session.getAttribute("tempname");
													// Promotes the pending login: name and auth take the
													// temp values and the temp attributes are removed,
													// which completes the login begun at
													// /iv2/api/authentication.
													session.setAttribute("name", session.getAttribute("tempname"));
													session.setAttribute("auth", session.getAttribute("tempauth"));
													session.removeAttribute("tempname");
													session.removeAttribute("tempauth");
													resp.setContentType("application/json;charset=UTF-8");
													// Admins were parked with their user name and other
													// roles with an empty tempname, so a length above 0
													// means admin. A tempname of "" gives isAdmin 0.
													String returnValue = "{\"isError\": 0, \"showAcknowledge\": 0, \"isAdmin\": " + (tempname.length() > 0 ? "1" : "0") + "}";
													resp.getWriter().write(returnValue);
													httpresp.setStatus(HttpServletResponse.SC_OK);
													writeToLog("AD Authorized and User Ack");
													break;
												}
											else
												{
													// user did not acknowledge
													if (session != null)
														try
															{
																session.invalidate();
															}
														catch (Exception e)
															{
																e.printStackTrace();
															}
													String returnValue = "{\"isError\":0}";
													resp.getWriter().write(returnValue);
													resp.setContentType("application/json;charset=UTF-8");
													httpresp.setStatus(HttpServletResponse.SC_OK);
													writeToLog("AD Authorized but User did not Ack");
													break;
												}
										}
									// Methods other than OPTIONS and POST end here without a body.
									break;
								}
							
							/* handle token request */
							else if (reqpath.getRequestURL().toString().length() > 24 && reqpath.getRequestURL().substring(reqpath.getRequestURL().toString().length() - 24).equals("/iv2/api/authentication1"))
								{
									// extractTokenRequest returns the decrypted JSON only when it
									// carries string un and pwd fields. Otherwise it returns null
									// and the request gets 400.
									JSONObject request = extractTokenRequest(reqpath);
									if (request != null)
										{
											// A session is created here if needed, so the later
											// credentials call to /iv2/api/authentication finds
											// one.
											if (session == null)
												session = reqpath.getSession();
											session.setMaxInactiveInterval(sessionTimeout);
											resp.setContentType("application/json;charset=UTF-8");
											request.put("isError", 0);
											// The full session id is added as trivToken to the
											// decrypted request fields and sent back encrypted.
											// extractAPICredentials later expects this id without
											// its first two characters.
											request.put("trivToken", session.getId());
											JSONObject responseJSON = new JSONObject();
											responseJSON.put("data", aesUtil.encrypt(request.toJSONString()));
											resp.getWriter().print(responseJSON.toJSONString());
											httpresp.setStatus(HttpServletResponse.SC_OK);
											writeToLog("Sending Token");
											break;
										}
									else
										{
											String returnValue = "{\"isError\":1}";
											resp.setContentType("application/json;charset=UTF-8");
											resp.getWriter().write(returnValue);
											httpresp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
											break;
										}
								}
							
							/* handle credentials submit */
							else if (reqpath.getRequestURL().toString().length() > 23 && reqpath.getRequestURL().substring(reqpath.getRequestURL().toString().length() - 23).equals("/iv2/api/authentication"))
								{
									// Without an existing session there is no id to match the
									// token against, so the request is refused with 401.
									if (session != null)
										{
											// Fills pwd and userName when the token matches, or
											// logout when it does not. A true result means one of
											// the two succeeded.
											boolean results = extractAPICredentials(reqpath, session.getId());
											if (results)
												{
													// A logout value means extractAPICredentials took
													// the logout path, so the session is invalidated and
													// 200 returned. If invalidate throws, the trace is
													// printed and execution continues to the checks
													// below.
													if (logout.get() != null && session != null)
														{
															try
																{
																	session.invalidate();
																	String returnValue = "{\"isError\":0}";
																	resp.getWriter().write(returnValue);
																	resp.setContentType("application/json;charset=UTF-8");
																	httpresp.setStatus(HttpServletResponse.SC_OK);
																	break;
																}
															catch (Exception e)
																{
																	e.printStackTrace();
																}
														}
													// This check comes after the body read, so a
													// preflight gets 200 only if its body passed
													// extractAPICredentials.
													if (reqpath.getMethod().equals("OPTIONS"))
														{
															httpresp.setStatus(HttpServletResponse.SC_OK);
															break;
														}
													else if (adSetup)
														{
															try
																{
																	if (logout.get() == null)
																		{
																			// An empty role from validateUser is treated as user
																			// not found and "Admin" as an admin. Any other
																			// non-empty value is handled as a non-admin role.
																			role = ldapHelper.validateUser(adConfig, pwd.get(), userName.get(), debug, selfSigned);
																			if (role.equals(""))
																				{
																					String returnValue = "{\"isError\": 1}";
																					resp.getWriter().write(returnValue);
																					resp.setContentType("application/json;charset=UTF-8");
																					httpresp.setStatus(HttpServletResponse.SC_NOT_FOUND);
																					writeToLog("AD User Not Found");
																					break;
																				}
																			else
																				{
																					session.setMaxInactiveInterval(sessionTimeout);
																					// changeSessionId gives the same session a new id
																					// once the user is authenticated, and the session
																					// keeps its attributes.
																					reqpath.changeSessionId();
																					// Without acknowledgement the login completes at
																					// once. When showAcknowledge is "1", the values are
																					// parked in tempname and tempauth until
																					// /iv2/filter/api/ack confirms them.
																					if (!adConfig.showAcknowledge.equals("1"))
																						{
																							session.removeAttribute("tempname");
																							session.removeAttribute("tempauth");
																							// The name attribute holds the user name only for
																							// admins and "" for other roles.
																							if (role.equals("Admin"))
																								session.setAttribute("name", userName.get());
																							else
																								session.setAttribute("name", "");
																							session.setAttribute("auth", true);
																							resp.setContentType("application/json;charset=UTF-8");
																							String returnValue = "{\"isError\": 0, \"isAdmin\":" + (role.equals("Admin") ? "1" : "0") + "}";
																							resp.getWriter().write(returnValue);
																							httpresp.setStatus(HttpServletResponse.SC_OK);
																							writeToLog("AD Authorized");
																							break;
																						}
																					else
																						{
																							if (role.equals("Admin"))
																								session.setAttribute("tempname", userName.get());
																							else
																								session.setAttribute("tempname", "");
																							session.setAttribute("tempauth", true);
																							
																							resp.setContentType("application/json;charset=UTF-8");
																							// JSONValue.escape keeps the JSON valid when
																							// ackMessage contains quotes or backslashes.
																							String returnValue = "{\"isError\": 0, \"isAdmin\":" + (role.equals("Admin") ? "1" : "0") + ", \"showAcknowledge\": 1, \"ackMessage\":\"" + JSONValue.escape(adConfig.ackMessage) + "\"}";
																							resp.getWriter().write(returnValue);
																							httpresp.setStatus(HttpServletResponse.SC_OK);
																							writeToLog("Sending Ack Message");
																							break;
																						}
																				}
																		}
																}
															catch (Exception e)
																{
																	// An exception from validateUser ends in 401, unlike
																	// an empty role, which ends in 404.
																	writeToLog("AD Un-Authorized");
																	String returnValue = "{\"isError\": 1}";
																	resp.getWriter().write(returnValue);
																	resp.setContentType("application/json;charset=UTF-8");
																	httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
																	break;
																} // 401 Unauthorized
														}
													else if (pwd.get() != null && userName.get() != null && logout.get() == null)
														{
															if (tomcatHelper.validatePassword(pwd.get(), userName.get()))
																{
																	session.setAttribute("name", userName.get());
																	reqpath.changeSessionId();
																	session.setAttribute("auth", true);
																	session.setMaxInactiveInterval(sessionTimeout);
																	String returnValue = "{\"isError\":0}";
																	resp.setContentType("application/json;charset=UTF-8");
																	resp.getWriter().write(returnValue);
																	httpresp.setStatus(HttpServletResponse.SC_OK);
																	break;
																}
															else
																{
																	String returnValue = "{\"isError\":1}";
																	resp.setContentType("application/json;charset=UTF-8");
																	resp.getWriter().write(returnValue);
																	httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
																	break;
																} // 401 Unauthorized
														}
													// Reached when a logout is pending but invalidation
													// above threw, or in AD mode when logout was set. No
													// body is written.
													break;
												}
											else
												{
													// extractAPICredentials found neither a matching
													// token with credentials nor a logout field.
													String returnValue = "{\"isError\":1}";
													resp.setContentType("application/json;charset=UTF-8");
													resp.getWriter().write(returnValue);
													httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
													break;
												} // 401 Unauthorized
										}
									else
										{
											String returnValue = "{\"isError\":1}";
											resp.setContentType("application/json;charset=UTF-8");
											resp.getWriter().write(returnValue);
											httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
											break;
										} // 401 Unauthorized
								}
							
							else if (reqpath.getRequestURL().toString().length() > 12 && reqpath.getRequestURL().substring(reqpath.getRequestURL().toString().length() - 12).equals("/iv2/api/cp1"))
								{
									// The body is read before the AD check, and in AD mode
									// credential changes are refused with 400.
									JSONObject request = extractCPRequest(reqpath);
									if (adSetup)
										{
											String returnValue = "{\"isError\":1}";
											resp.setContentType("application/json;charset=UTF-8");
											resp.getWriter().write(returnValue);
											httpresp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
											break;
										}
									// extractCPRequest requires the five string fields t, o1, n1,
									// o and n. The decrypted object is sent back with t replaced
									// by the full session id.
									if (request != null)
										{
											if (session != null)
												{
													resp.setContentType("application/json;charset=UTF-8");
													request.put("isError", 0);
													request.put("t", session.getId());
													JSONObject responseJSON = new JSONObject();
													responseJSON.put("data", aesUtil.encrypt(request.toJSONString()));
													resp.getWriter().print(responseJSON.toJSONString());
													httpresp.setStatus(HttpServletResponse.SC_OK);
													writeToLog("Sending Token for cp");
													break;
												}
											else
												{
													String returnValue = "{\"isError\":1}";
													resp.setContentType("application/json;charset=UTF-8");
													resp.getWriter().write(returnValue);
													httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
													break;
												}
										}
									else
										{
											String returnValue = "{\"isError\":1}";
											resp.setContentType("application/json;charset=UTF-8");
											resp.getWriter().write(returnValue);
											httpresp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
											break;
										}
								}
							
							else if (reqpath.getRequestURL().toString().length() > 12 && reqpath.getRequestURL().substring(reqpath.getRequestURL().toString().length() - 12).equals("/iv2/api/cp2"))
								{
									// Requires a session and, in local mode only, a body whose t
									// equals the session id without its first four characters.
									if (session != null)
										{
											boolean results = extractCPCredentials(reqpath, session.getId());
											if (!adSetup && results)
												{
													if (reqpath.getMethod().equals("OPTIONS"))
														{
															httpresp.setStatus(HttpServletResponse.SC_OK);
															break;
														}
													// cp receives the decoded pwd and userName plus the
													// session's name attribute set by the login paths. A
													// result of 0 means success, and any other code is
													// returned as isError with 400.
													int cpRes = tomcatHelper.cp(pwd.get(), session.getAttribute("name"), userName.get());
													if (cpRes == 0)
														{
															
															String returnValue = "{\"isError\":0}";
															resp.setContentType("application/json;charset=UTF-8");
															resp.getWriter().write(returnValue);
															httpresp.setStatus(HttpServletResponse.SC_OK);
															break;
														}
													else
														{
															String returnValue = "{\"isError\":" + cpRes + "}";
															resp.setContentType("application/json;charset=UTF-8");
															resp.getWriter().write(returnValue);
															httpresp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
															break;
														}
												}
											else
												{
													String returnValue = "{\"isError\":1}";
													resp.setContentType("application/json;charset=UTF-8");
													resp.getWriter().write(returnValue);
													httpresp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
													break;
												}
										}
									else
										{
											String returnValue = "{\"isError\":1}";
											resp.setContentType("application/json;charset=UTF-8");
											resp.getWriter().write(returnValue);
											httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
											break;
										}
								}
							
							else if (adSetup)
								{
									// In AD mode every other /iv2 URL needs a session whose auth
									// attribute is true. Logins still awaiting acknowledgement
									// hold only tempauth and are refused with 401.
									if (session != null && session.getAttribute("auth") != null && ((Boolean) session.getAttribute("auth")).booleanValue())
										{
											writeToLog("Pass through...");
											chain.doFilter(req, resp);
											break;
										}
									else
										{
											String returnValue = "{\"isError\":1}";
											resp.setContentType("application/json;charset=UTF-8");
											resp.getWriter().write(returnValue);
											httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
											break;
										}
								}
							else
								{
									writeToLog("Pass through...");
									chain.doFilter(req, resp);
									break;
								}
						case "/plug":
							// Only URLs containing /plug/admin/ are guarded. Everything else in
							// /plug passes through.
							if (reqpath.getRequestURL().toString().contains("/plug/admin/"))
								{
									// The header is stored per thread and parsed into userName and
									// pwd. A header with no tokens gets a 401 from
									// extractHeaderCredentials itself.
									authHeader.set(reqpath.getHeader("Authorization"));
									if (authHeader.get() != null)
										{
											extractHeaderCredentials(authHeader.get(), httpresp);
											try
												{
													// In AD mode the role must be "Admin". In local mode
													// the MD5 of the password is checked.
													// Short-circuiting means only the current mode's
													// validator is called.
													if (pwd.get() != null && userName.get() != null && ((adSetup && ldapHelper.validateUser(adConfig, pwd.get(), userName.get(), debug, selfSigned).equals("Admin")) || (!adSetup && tomcatHelper.validatePassword(tomcatHelper.generateMD5(pwd.get()), userName.get()))))
														{
															// Valid credentials but no session: a session is
															// created and a 401 "Session Expired" is returned,
															// so a retry that carries the new session and the
															// same header reaches the else branch.
															if (session == null)
																{
																	session = reqpath.getSession();
																	session.setMaxInactiveInterval(sessionTimeout);
																	httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
																	httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Session Expired");
																	break;
																}
															else
																{
																	// The id is renewed only on the first successful
																	// check for this session, not on every request.
																	if (session.getAttribute("auth") == null)
																		reqpath.changeSessionId();
																	session.setAttribute("auth", true);
																	session.setMaxInactiveInterval(sessionTimeout);
																	writeToLog("Authenticated - Pass through...");
																	chain.doFilter(req, resp);
																	break;
																}
														}
													else
														{
															httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
															// In AD mode, parsed credentials that fail are
															// reported as "Not an Admin User", since
															// validateUser may have returned a lower role.
															// Otherwise they are reported as bad credentials.
															if (adSetup && pwd.get() != null && userName.get() != null)
																httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not an Admin User");
															
															else
																httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Bad credentials");
															
															break;
														}
												}
											catch (Exception ex)
												{
													// Exceptions from the validation calls end with a
													// 401 status and the challenge header, without a
													// body.
													ex.printStackTrace();
													httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
													httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
													return;
												}
										}
									else
										{
											// Without a header, an existing authenticated session
											// is enough. Otherwise the 401 with a Basic challenge
											// makes the browser ask for credentials.
											if (session == null)
												session = reqpath.getSession();
											if (session.getAttribute("auth") == null)
												{
													httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
													httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
													return;
												}
											writeToLog("Auth Header not null - Pass through...");
											chain.doFilter(req, resp);
											break;
										}
								}
							else
								{
									writeToLog("Not admin - Pass through...");
									chain.doFilter(req, resp);
									break;
								}
						case "/scanext":
							// Only the exact URI /scanext/logread/ goes through the
							// header-or-session checks. Everything else in this context passes
							// through below.
							if (reqpath.getRequestURI().equals("/scanext/logread/"))
								{
									authHeader.set(reqpath.getHeader("Authorization"));
									if (authHeader.get() != null)
										{
											extractHeaderCredentials(authHeader.get(), httpresp);
											try
												{
													if (pwd.get() != null && userName.get() != null)
														{
															
															// In AD mode any user whose role is non-empty is
															// accepted here, not only admins.
															if (adSetup && ldapHelper.validateUser(adConfig, pwd.get(), userName.get(), debug, selfSigned).equals(""))
																{
																	httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
																	httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Bad credentials");
																	
																}
															else
																{
																	if (session == null)
																		{
																			session = reqpath.getSession();
																			session.setMaxInactiveInterval(sessionTimeout);
																			httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
																			httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Session Expired");
																			
																		}
																	else
																		{
																			if (session.getAttribute("auth") == null)
																				reqpath.changeSessionId();
																			session.setAttribute("auth", true);
																			session.setMaxInactiveInterval(sessionTimeout);
																			chain.doFilter(req, resp);
																		}
																}
														}
													else
														{
															httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
															httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Bad credentials");
														}
												}
											catch (Exception ex)
												{
													// Exceptions are printed, and the request ends
													// without a response body.
													ex.printStackTrace();
												}
										}
									else
										{
											if (session == null)
												session = reqpath.getSession();
											if (session.getAttribute("auth") == null)
												{
													httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
													httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
													return;
												}
											writeToLog("Auth Header not null - Pass through...");
											chain.doFilter(req, resp);
										}
									break;
								}
							writeToLog("Pass through...");
							chain.doFilter(req, resp);
							break;
						// With a header, /logread runs the same checks as /scanext/logread/.
						// Without one, AD mode answers 401 while local mode passes the request on.
						case "/logread":
							authHeader.set(reqpath.getHeader("Authorization"));
							if (authHeader.get() != null)
								{
									extractHeaderCredentials(authHeader.get(), httpresp);
									try
										{
											if (pwd.get() != null && userName.get() != null)
												{
													
													if (adSetup && ldapHelper.validateUser(adConfig, pwd.get(), userName.get(), debug, selfSigned).equals(""))
														{
															httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
															httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Bad credentials");
															
														}
													else
														{
															if (session == null)
																{
																	session = reqpath.getSession();
																	session.setMaxInactiveInterval(sessionTimeout);
																	httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
																	httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Session Expired");
																}
															else
																{
																	if (session.getAttribute("auth") == null)
																		reqpath.changeSessionId();
																	session.setAttribute("auth", true);
																	session.setMaxInactiveInterval(sessionTimeout);
																	chain.doFilter(req, resp);
																}
														}
												}
											else
												{
													httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
													httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Bad credentials");
												}
										}
									catch (Exception ex)
										{
											ex.printStackTrace();
										}
									// Returns so that the pass-through at the end of this case
									// never runs after the header branch.
									return;
								}
							else if (adSetup)
								{
									if (session == null)
										session = reqpath.getSession();
									httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
									httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
									return;
								}
							chain.doFilter(req, resp);
							break;
						// Requires an AD admin or a local user whose MD5 password matches. Unlike
						// /plug, every URL in this context is guarded.
						case "/manager":
							authHeader.set(reqpath.getHeader("Authorization"));
							if (authHeader.get() != null)
								{
									extractHeaderCredentials(authHeader.get(), httpresp);
									try
										{
											if (pwd.get() != null && userName.get() != null)
												{
													if ((!adSetup && tomcatHelper.validatePassword(tomcatHelper.generateMD5(pwd.get()), userName.get())) || (adSetup && ldapHelper.validateUser(adConfig, pwd.get(), userName.get(), debug, selfSigned).equals("Admin")))
														{
															if (session == null)
																{
																	session = reqpath.getSession();
																	session.setMaxInactiveInterval(sessionTimeout);
																	httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
																	httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Session Expired");
																}
															else
																{
																	if (session.getAttribute("auth") == null)
																		reqpath.changeSessionId();
																	session.setAttribute("auth", true);
																	session.setMaxInactiveInterval(sessionTimeout);
																	chain.doFilter(req, resp);
																}
														}
													else
														{
															httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
															if (adSetup)
																httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not an Admin User");
															else
																httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Bad credentials");
														}
												}
											else
												{
													httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
													httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Bad credentials");
												}
										}
									catch (Exception ex)
										{
											ex.printStackTrace();
										}
								}
							else
								{
									if (session == null)
										session = reqpath.getSession();
									if (session.getAttribute("auth") == null)
										{
											httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
											httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
											return;
										}
									writeToLog("Auth Header not null - Pass through...");
									chain.doFilter(req, resp);
								}
							break;
						default:
							// Contexts whose path occurs as a substring of the exclusion parameter
							// skip all checks.
							if (exclusionList.contains(reqpath.getContextPath()))
								{
									writeToLog("Exclusion List Pass through...");
									chain.doFilter(req, resp);
									break;
								}
							authHeader.set(reqpath.getHeader("Authorization"));
							if (authHeader.get() != null)
								{
									extractHeaderCredentials(authHeader.get(), httpresp);
									try
										{
											if (pwd.get() != null && userName.get() != null)
												{
													
													// Both checks test adSetup first, so only the
													// current mode's validator runs.
													if ((!adSetup && tomcatHelper.validatePassword(tomcatHelper.generateMD5(pwd.get()), userName.get())))
														{
															if (session == null)
																{
																	session = reqpath.getSession();
																	session.setMaxInactiveInterval(sessionTimeout);
																	httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
																	httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Session Expired");
																}
															else
																{
																	if (session.getAttribute("auth") == null)
																		reqpath.changeSessionId();
																	session.setAttribute("auth", true);
																	session.setMaxInactiveInterval(sessionTimeout);
																	chain.doFilter(req, resp);
																}
														}
													
													else if ((adSetup && ldapHelper.validateUser(adConfig, pwd.get(), userName.get(), debug, selfSigned).equals("Admin")))
														{
															if (session == null)
																{
																	session = reqpath.getSession();
																	session.setMaxInactiveInterval(sessionTimeout);
																	httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
																	httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Session Expired");
																}
															else
																{
																	if (session.getAttribute("auth") == null)
																		reqpath.changeSessionId();
																	session.setAttribute("auth", true);
																	session.setMaxInactiveInterval(sessionTimeout);
																	chain.doFilter(req, resp);
																}
														}
													else
														{
															httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
															httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Bad credentials");
														}
												}
											else
												{
													httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
													httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Bad credentials");
												}
										}
									catch (Exception ex)
										{
											ex.printStackTrace();
										}
								}
							
							else
								{
									if (session == null)
										session = reqpath.getSession();
									if (session.getAttribute("auth") == null)
										{
											httpresp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
											httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
											return;
										}
									writeToLog("Auth Header null - Pass through...");
									chain.doFilter(req, resp);
								}
							break;
					}
			}
		
		/**
		 * Prints to standard output only when debug is "1". All logging in doFilter goes through
		 * here.
		 */
		private void writeToLog(String msg)
			{
				if (debug.equals("1"))
					System.out.println(msg);
			}
		
		/**
		 * Reads the PUT body, decrypts its adconfig field and copies each setting into a new
		 * ADConfig. On any failure, the fields not yet set keep whatever ADConfig initialises them
		 * to.
		 */
		@SuppressWarnings("unchecked")
		private ADConfig extractADConfig(HttpServletRequest reqpath)
			{
				
				ADConfig returnObj = new ADConfig();
				try
					{
						try
							{
								// The request body can be read only once, so this parse is the
								// only read of it for this request.
								BufferedReader reader = new BufferedReader(new InputStreamReader(reqpath.getInputStream()));
								Object obj = JSONValue.parse(reader);
								reader.close();
								if (obj instanceof JSONObject)
									{
										JSONObject json = (JSONObject) obj;
										String tempADConfig = extractString(json, "adconfig");
										Object configobj = JSONValue.parse(aesUtil.decrypt(tempADConfig));
										if (configobj instanceof JSONObject)
											{
												JSONObject configjson = (JSONObject) configobj;
												
												returnObj.ad = extractString(configjson, "AD");
												returnObj.url = extractString(configjson, "URL");
												returnObj.base = extractString(configjson, "UserBase");
												returnObj.groupbase = extractString(configjson, "GroupBase");
												returnObj.serviceAccountUsername = extractString(configjson, "ServiceAccountUsername");
												returnObj.serviceAccountPassword = extractString(configjson, "ServiceAccountPassword");
												returnObj.adminGroup = extractString(configjson, "AdminGroup");
												returnObj.readonlyGroup = extractString(configjson, "ReadonlyGroup");
												// Kept encrypted, so writeADConfigFile stores
												// exactly the text that readADConfigFile later
												// decrypts.
												returnObj.encryptedConfig = tempADConfig;
												returnObj.showAcknowledge = extractString(configjson, "showAcknowledge");
												returnObj.ackMessage = extractString(configjson, "ackMessage");
												returnObj.encryptionMethod = extractString(configjson, "encryptionType");
											}
									}
							}
						catch (Exception e)
							{
								e.printStackTrace();
							}
					}
				catch (Throwable t)
					{
						// any other failure leaves the config as read so far
					}
				return returnObj;
			}
		
		/**
		 * Returns the decrypted ackResponse from the body's resp field. It returns "" when the
		 * body or the decrypted text is not a JSON object, or when parsing throws.
		 */
		@SuppressWarnings("unchecked")
		private String extractAck(HttpServletRequest reqpath)
			{
				String returnValue = "";
				try
					{
						try
							{
								BufferedReader reader = new BufferedReader(new InputStreamReader(reqpath.getInputStream()));
								Object obj = JSONValue.parse(reader);
								reader.close();
								if (obj instanceof JSONObject)
									{
										JSONObject json = (JSONObject) obj;
										String resp = extractString(json, "resp");
										Object respobj = JSONValue.parse(aesUtil.decrypt(resp));
										if (respobj instanceof JSONObject)
											{
												JSONObject respjson = (JSONObject) respobj;
												returnValue = extractString(respjson, "ackResponse");
											}
									}
							}
						catch (Exception e)
							{
								e.printStackTrace();
							}
					}
				catch (Throwable t)
					{
						// any other failure leaves the response as read so far
					}
				return returnValue;
			}
		
		/**
		 * Writes the encrypted AD config to autoip/ad.properties as UTF-8. It returns true only
		 * when the file did not already exist and the write completed. An existing file yields
		 * false without being written.
		 */
		private Boolean writeADConfigFile(String text)
			{
				String catalinaBase = System.getProperty("catalina.base");
				File catalina = new File(catalinaBase);
				File parentDir = catalina.getParentFile();
				String ivPath = parentDir.getParent();
				String propFile = ivPath + "/autoip/ad.properties";
				
				File adConfigFile = new File(propFile);
				if (!adConfigFile.exists())
					{
						try
							{
								
								// try-with-resources flushes and closes the writer before the true
								// result reaches the caller.
								try (Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(propFile), "utf-8")))
									{
										writer.write(text);
										return true;
									}
							}
						catch (Exception ex)
							{
								ex.printStackTrace();
								return false;
							}
					}
				return false;
			}
		
		/**
		 * Builds the GUI settings map from ivserver.properties, read as ISO-8859-1. lang defaults
		 * to "" and stays "" when the file is missing.
		 */
		@SuppressWarnings("unchecked")
		private JSONObject readIVServerFile()
			{
				JSONObject config = new JSONObject();
				config.put("lang", "");
				String catalinaBase = System.getProperty("catalina.base");
				File catalina = new File(catalinaBase);
				File parentDir = catalina.getParentFile();
				String ivPath = parentDir.getParent();
				String propFile = ivPath + "/autoip/ivserver.properties";
				Stream<String> lines = null;
				try
					{
						lines = Files.lines(new File(propFile).toPath(), StandardCharsets.ISO_8859_1);
						lines.forEach(line -> {
							// "user.language=" is 14 characters, so substring(14) is the value. An
							// empty value leaves lang as "".
							if (line.startsWith("user.language="))
								if (line.length() > 14)
									config.put("lang", line.substring(14));
							if (line.startsWith("gui."))
								{
									// For gui.theme=dark the = sits at index 9, giving key theme
									// and value dark. The index > 5 test needs a key of at least
									// two characters, so gui.x=1 is skipped, and an empty value is
									// skipped too.
									int index = line.indexOf("=");
									if (index > 5)
										if (line.length() > index + 1)
											config.put(line.substring(4, index), line.substring(index + 1));
								}
						});
					}
				catch (FileNotFoundException | NoSuchFileException e)
					{
						// A missing file is reported and the defaults are returned. Other read
						// errors print a trace and keep whatever entries were added before the
						// failure.
						System.out.println("ivserver.properties file not found.");
					}
				catch (Exception ex)
					{
						ex.printStackTrace();
					}
				finally
					{
						// Files.lines keeps the file open until the stream is closed, hence the
						// close in finally.
						if (lines != null)
							lines.close();
					}
				return config;
			}
		
		/**
		 * Loads the encrypted AD settings at init. adSetup starts false and becomes true only when
		 * adConfig.ad is "1" after reading. A missing file, or a decryption or parse exception,
		 * leaves it false.
		 */
		@SuppressWarnings("unchecked")
		private void readADConfigFile()
			{
				adSetup = false;
				String catalinaBase = System.getProperty("catalina.base");
				File catalina = new File(catalinaBase);
				File parentDir = catalina.getParentFile();
				String ivPath = parentDir.getParent();
				String propFile = ivPath + "/autoip/ad.properties";
				Stream<String> lines = null;
				try
					{
						StringBuilder data = new StringBuilder();
						// Files.lines reads UTF-8 by default, which matches the writer in
						// writeADConfigFile. The lines are joined without separators, so the whole
						// file is decrypted as one string.
						lines = Files.lines(new File(propFile).toPath());
						lines.forEach(line -> data.append(line));
						Object obj = JSONValue.parse(aesUtil.decrypt(data.toString()));
						if (obj instanceof JSONObject)
							{
								JSONObject json = (JSONObject) obj;
								// Values are written into the shared adConfig instance rather than
								// a new one, and encryptedConfig is not set here.
								adConfig.ad = extractString(json, "AD");
								adConfig.url = extractString(json, "URL");
								adConfig.base = extractString(json, "UserBase");
								adConfig.groupbase = extractString(json, "GroupBase");
								adConfig.serviceAccountUsername = extractString(json, "ServiceAccountUsername");
								adConfig.serviceAccountPassword = extractString(json, "ServiceAccountPassword");
								adConfig.adminGroup = extractString(json, "AdminGroup");
								adConfig.readonlyGroup = extractString(json, "ReadonlyGroup");
								adConfig.showAcknowledge = extractString(json, "showAcknowledge");
								adConfig.ackMessage = extractString(json, "ackMessage");
								adConfig.encryptionMethod = extractString(json, "encryptionType");
							}
						
						if (adConfig.ad != null && adConfig.ad.equals("1"))
							adSetup = true;
					}
				
				catch (FileNotFoundException | NoSuchFileException e)
					{
						writeToLog("ad.properties file not found.");
					}
				catch (Exception ex)
					{
						ex.printStackTrace();
					}
				finally
					{
						if (lines != null)
							lines.close();
					}
			}
		
		/**
		 * Parses an Authorization header into userName and pwd. For Basic followed by the Base64
		 * of admin:secret, userName becomes admin and pwd becomes secret. Both are trimmed, and
		 * only the first colon splits them, so a password may contain colons. Another scheme, or a
		 * decoded value without a colon, leaves both null.
		 */
		private void extractHeaderCredentials(String authHeader, HttpServletResponse httpresp) throws IOException
			{
				// a request that brings no credentials keeps none of the last one
				userName.set(null);
				pwd.set(null);
				StringTokenizer st = new StringTokenizer(authHeader);
				if (st.hasMoreTokens())
					{
						String basic = st.nextToken();
						
						if (basic.equalsIgnoreCase("Basic"))
							{
								try
									{
										// A missing second token or a decoding failure raises an
										// exception that is rethrown as an Error. The Exception
										// handlers in doFilter do not catch an Error.
										String credentials = new String(Base64.decodeBase64(st.nextToken().getBytes()), "UTF-8");
										int p = credentials.indexOf(":");
										if (p != -1)
											{
												userName.set(credentials.substring(0, p).trim());
												pwd.set(credentials.substring(p + 1).trim());
												
											}
									}
								catch (Exception e)
									{
										throw new Error("Couldn't retrieve authentication", e);
									}
							}
					}
				else
					{
						// A blank header has no tokens and gets its 401 challenge here. The caller
						// still continues and finds both credentials null.
						httpresp.setHeader("WWW-Authenticate", "basic realm=\"IntraVUE Security\"");
						httpresp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Invalid authentication token");
					}
			}
		
		/**
		 * Decrypts the body's data field and returns the resulting object only when it has string
		 * un and pwd fields. It returns null when a field is missing or not a string, when
		 * decryption fails, or when the body is not an object. The returned object is the
		 * decrypted request itself, which doFilter extends and sends back.
		 */
		@SuppressWarnings("unchecked")
		private JSONObject extractTokenRequest(HttpServletRequest reqpath)
			{
				JSONObject returnObj = null;
				try
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(reqpath.getInputStream()));
						Object obj = JSONValue.parse(reader);
						
						reader.close();
						if (obj instanceof JSONObject)
							{
								JSONObject json = (JSONObject) obj;
								String data = extractString(json, "data");
								if (data != null)
									{
										Object auth = JSONValue.parse(aesUtil.decrypt(data));
										if (auth instanceof JSONObject)
											{
												returnObj = (JSONObject) auth;
												String un = extractString(returnObj, "un");
												// This local pwd shadows the thread-local field, so
												// the request's stored credentials are left
												// untouched.
												String pwd = extractString(returnObj, "pwd");
												if (pwd == null || un == null)
													{
														returnObj = null;
													}
											}
									}
							}
					}
				catch (Exception e)
					{
						e.printStackTrace();
					}
				
				return returnObj;
			}
		
		/**
		 * The decrypted data object's token must equal the session id without its first two
		 * characters. For session id AB12CD34 the token must be 12CD34. On a match, pwd and un are
		 * each decrypted again and stored per thread, logout is cleared, and the result is true
		 * when both were present.
		 */
		@SuppressWarnings("unchecked")
		private boolean extractAPICredentials(HttpServletRequest reqpath, String sessionID)
			{
				
				boolean returnValue = false;
				try
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(reqpath.getInputStream()));
						Object obj = JSONValue.parse(reader);
						reader.close();
						if (obj instanceof JSONObject)
							{
								JSONObject json = (JSONObject) obj;
								String data = extractString(json, "data");
								if (data != null)
									{
										Object obj2 = JSONValue.parse(aesUtil.decrypt(data));
										if (obj2 instanceof JSONObject)
											{
												JSONObject json2 = (JSONObject) obj2;
												String token = extractString(json2, "token");
												if (token != null && token.length() == sessionID.length() - 2 && token.equals(sessionID.substring(2)))
													{
														pwd.set(extractString(json2, "pwd"));
														userName.set(extractString(json2, "un"));
														// Credentials are encrypted twice: the whole payload
														// under data, and each value again inside it.
														if (pwd.get() != null)
															pwd.set(aesUtil.decrypt(pwd.get()));
														if (userName.get() != null)
															userName.set(aesUtil.decrypt(userName.get()));
														logout.set(null);
														if (pwd.get() != null && userName.get() != null)
															returnValue = true;
													}
												else
													{
														// catches logout action
														logout.set(extractString(json2, "logout"));
														if (logout.get() != null)
															returnValue = true;
													}
											}
									}
							}
					}
				catch (Exception e)
					{
						e.printStackTrace();
					}
				
				return returnValue;
			}
		
		/**
		 * Works like extractTokenRequest but checks the credential-change fields. All five must be
		 * strings, otherwise the result is null.
		 */
		@SuppressWarnings("unchecked")
		private JSONObject extractCPRequest(HttpServletRequest reqpath)
			{
				JSONObject returnObj = null;
				try
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(reqpath.getInputStream()));
						Object obj = JSONValue.parse(reader);
						
						reader.close();
						if (obj instanceof JSONObject)
							{
								JSONObject json = (JSONObject) obj;
								String data = extractString(json, "data");
								if (data != null)
									{
										Object auth = JSONValue.parse(aesUtil.decrypt(data));
										if (auth instanceof JSONObject)
											{
												returnObj = (JSONObject) auth;
												String t = extractString(returnObj, "t");
												String o1 = extractString(returnObj, "o1");
												String n1 = extractString(returnObj, "n1");
												String o = extractString(returnObj, "o");
												String n = extractString(returnObj, "n");
												if (t == null || o1 == null || n1 == null || o == null || n == null)
													returnObj = null;
											}
									}
							}
					}
				catch (Exception e)
					{
						e.printStackTrace();
					}
				
				return returnObj;
			}
		
		/**
		 * Here t must equal the session id without its first four characters. For AB12CD34 that is
		 * CD34. pwd comes from o1 with the number of leading characters given by o removed,
		 * userName from n1 trimmed by n, and each result is then decrypted.
		 */
		@SuppressWarnings("unchecked")
		private boolean extractCPCredentials(HttpServletRequest reqpath, String sessionID)
			{
				
				boolean returnValue = false;
				try
					{
						BufferedReader reader = new BufferedReader(new InputStreamReader(reqpath.getInputStream()));
						Object obj = JSONValue.parse(reader);
						reader.close();
						if (obj instanceof JSONObject)
							{
								JSONObject json = (JSONObject) obj;
								String data = extractString(json, "data");
								if (data != null)
									{
										Object obj2 = JSONValue.parse(aesUtil.decrypt(data));
										if (obj2 instanceof JSONObject)
											{
												JSONObject json2 = (JSONObject) obj2;
												String t = extractString(json2, "t");
												if (t != null && t.length() == sessionID.length() - 4 && t.equals(sessionID.substring(4)))
													{
														// If o is missing or not numeric, the overload
														// returns null, pwd stays null and the method
														// returns false.
														pwd.set(extractString(json2, "o1", extractString(json2, "o")));
														userName.set(extractString(json2, "n1", extractString(json2, "n")));
														if (pwd.get() != null)
															pwd.set(aesUtil.decrypt(pwd.get()));
														if (userName.get() != null)
															userName.set(aesUtil.decrypt(userName.get()));
														if (pwd.get() != null && userName.get() != null)
															returnValue = true;
													}
											}
									}
							}
					}
				catch (Exception e)
					{
						e.printStackTrace();
					}
				return returnValue;
			}
		
		/**
		 * Nothing is released, because the helpers and settings are static and last as long as the
		 * class.
		 */
		@Override
		public void destroy()
			{
			}
		
		/**
		 * Returns the field only when it is a String. Missing fields and numbers, booleans or
		 * nested objects give null, which every caller treats as absent.
		 */
		private String extractString(JSONObject map, String field)
			{
				String returnValue = null;
				Object obj = map.get(field);
				if (obj != null && obj instanceof String)
					returnValue = (String) obj;
				return returnValue;
			}
		
		/**
		 * Returns the field with index leading characters removed. For value xyz123 and index 3
		 * the result is 123, and an index not less than the length leaves the value unchanged. A
		 * null or non-numeric index, or a non-string field, gives null.
		 */
		private String extractString(JSONObject map, String field, String index)
			{
				String returnValue = null;
				Object obj = map.get(field);
				if (obj != null && obj instanceof String)
					{
						returnValue = (String) obj;
						try
							{
								if (index != null)
									{
										int indexi = Integer.parseInt(index);
										if (returnValue.length() > indexi)
											returnValue = returnValue.substring(indexi);
									}
								else
									returnValue = null;
							}
						catch (NumberFormatException e)
							{
								returnValue = null;
							}
					}
				
				return returnValue;
			}
	}
