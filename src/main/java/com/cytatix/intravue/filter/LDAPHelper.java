package com.cytatix.intravue.filter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;

public class LDAPHelper {

	/*
	**This function requires an Active Directory Server Configuration, a debug flag and a self signed flag
    **Returns a LdapContext
	*/
	public LdapContext getConnection(ADConfig adConfig, String debug, Boolean selfSigned) throws Exception 
    {
        /*
        **Sets the keystore path for Self Signed Certificate - SSL or TSL is used
        */
        try 
        {
            /*
            Get path catalina.base
            Create path catalinaBase, parentDir, ivPath, and adKeyStoreFileName
            Create adKeyStoreFile with the catalina.base path
            Set System properties for javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword 
            Set debug if true
            */
            String catalinaBase = System.getProperty("catalina.base");
			File catalina = new File(catalinaBase);
		 	File parentDir = catalina.getParentFile();
		 	String ivPath = parentDir.getParent();
		 	String adKeyStoreFileName = ivPath + "/" + "autoip/ad.keystore";
		 	File adKeyStoreFile = new File(adKeyStoreFileName);
			System.setProperty("javax.net.ssl.trustStore", adKeyStoreFile.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword","intravueAD");
			if(debug.equals("1"))
			 {
				System.setProperty("javax.net.debug","ssl");
			 }

			//Create a hash table and set some properties
			Hashtable<String, Object> env = new Hashtable<String, Object>();
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
			env.put(Context.PROVIDER_URL, "LDAP://"+ adConfig.url);
            InitialLdapContext ctx;

			/*
            **Depending on if TSL is being used or SSL is being used
            **Set the LDAP attributes one way or another
            */
			if(adConfig.encryptionMethod.equals("TLS"))
            {
				if(debug.equals("1"))
			 	{
				 	System.out.println("Filter is using TLS.");
				}
				ctx = new InitialLdapContext(env, null);
				StartTlsResponse tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());

				if(debug.equals("1"))
			 	{
				  	System.out.println("Filter is using TLS.");
				}
				//with a self signed certificate, the hostname verifier assumes it's ok to connect to any hostname
				if(selfSigned)
				{
					tls.setHostnameVerifier(new EmptyHostnameVerifier());
					if(debug.equals("1"))
				 	{
					  	System.out.println("Filter - tls empty hostnameverifier set.");
					}
				}

				if(selfSigned) 
                {
					tls.negotiate(new DummySSLSocketFactory());
				}
                else
                {
					tls.negotiate();
				}
				if(debug.equals("1"))
			 	{
					System.out.println("Filter - tls negotiate done.");
				}

				ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, adConfig.serviceAccountUsername);
				ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, adConfig.serviceAccountPassword);
				ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION, "simple");
			}
            else if(adConfig.encryptionMethod.equals("SSL"))
            {
                 if(debug.equals("1"))
                {
                    System.out.println("Filter is using SSL.");
                }
				if(selfSigned)
                {
					env.put("java.naming.ldap.factory.socket", "com.cytatix.intravue.filter.DummySSLSocketFactory");
				}
				env.put(Context.SECURITY_PROTOCOL, "ssl");
				env.put(Context.PROVIDER_URL, "LDAPS://" + adConfig.url);
				env.put(Context.SECURITY_PRINCIPAL, adConfig.serviceAccountUsername);
				env.put(Context.SECURITY_CREDENTIALS, adConfig.serviceAccountPassword);
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
				ctx = new InitialLdapContext(env, null);
			}
            else
            {
                env.put(Context.SECURITY_PRINCIPAL, adConfig.serviceAccountUsername);
				env.put(Context.SECURITY_CREDENTIALS, adConfig.serviceAccountPassword);
				env.put(Context.SECURITY_AUTHENTICATION, "simple");
                ctx = new InitialLdapContext(env, null);
            }
			return ctx;
        } 
        catch (javax.naming.NamingException e)
        {
            throw new RuntimeException(e);
        }
    }

	/*
	**Builds ad.keystore from the certificate stored in ad.cert
	*/
	public void updateKeyStore() throws Exception
	{
		try
		{
			String catalinaBase = System.getProperty("catalina.base");
			File catalina = new File(catalinaBase);
		 	File parentDir = catalina.getParentFile();
		 	String ivPath = parentDir.getParent();
		 	String adCertFileName = ivPath + "/" + "autoip/ad.cert";
			KeyStore ks = KeyStore.getInstance("JKS");
			ks.load(null, null);
			try (FileInputStream fis = new FileInputStream(adCertFileName); BufferedInputStream bis = new BufferedInputStream(fis))
			{
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				Certificate cert = null;
				while(bis.available() > 0)
				{
					cert = cf.generateCertificate(bis);
					ks.setCertificateEntry("ADCert", cert);
				}
				ks.setCertificateEntry("ADCert", cert);
			}
			try (FileOutputStream fos = new FileOutputStream(ivPath + "/" + "autoip/ad.keystore"))
			{
				ks.store(fos, "intravueAD".toCharArray());
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
	}

	/*
	**Searches ldapbase for the admin and readonly groups
	**Returns true only when both groups are found
	*/
	public Boolean searchGroups(LdapContext ldap, String adminGroup, String readonlyGroup, String ldapbase, String debug) throws NamingException
	{
		boolean adminGroupFound = false;
		boolean readonlyGroupFound = false;
		String[] ldapAttributes = new String[1];
		ldapAttributes[0] = "cn";
		SearchControls sc = new SearchControls();
		sc.setReturningAttributes(ldapAttributes);
		Attributes attrs = null;
		if(debug.equals("1"))
		{
			System.out.println("Filter - Searching for groups " + adminGroup + " and " + readonlyGroup + " using (objectClass=group) within " + ldapbase);
		}
		NamingEnumeration<SearchResult> results = ldap.search(ldapbase, "(objectClass=group)", sc);
		if(debug.equals("1"))
		{
			System.out.println("Filter - Group Search Results: ");
		}
		while(results != null && results.hasMore())
		{
			SearchResult entry = results.next();
			attrs = entry.getAttributes();
			if(attrs != null)
			{
				if(debug.equals("1"))
				{
					System.out.println("Filter - Groups cn = " + attrs.get("cn"));
				}
				String attr = attrs.get("cn").toString().replaceAll("cn: ", "");
				if(attr.equals(adminGroup))
				{
					if(debug.equals("1"))
					{
						System.out.println("Filter - Admin Group found.");
					}
					adminGroupFound = true;
				}
				else if(attr.equals(readonlyGroup))
				{
					if(debug.equals("1"))
					{
						System.out.println("Filter - Readonly Group found.");
					}
					readonlyGroupFound = true;
				}
				if(adminGroupFound && readonlyGroupFound)
				{
					return true;
				}
			}
			else
			{
				if(debug.equals("1"))
				{
					System.out.println("Filter - No Groups found.");
				}
			}
		}
		return false;
	}

	/*
	**Searches ldapbase for the user with the given sAMAccountName
	**Returns null when the account is disabled
	*/
	public Attributes searchUserById(LdapContext ldap, String userId, String ldapbase, String debug) throws NamingException
	{
		String[] ldapAttributes = new String[3];
		ldapAttributes[0] = "sAMAccountName";
		ldapAttributes[1] = "memberOf";
		ldapAttributes[2] = "userAccountControl";
		SearchControls sc = new SearchControls();
		sc.setReturningAttributes(ldapAttributes);
		Attributes attrs = null;
		if(debug.equals("1"))
		{
			System.out.println("Filter - Searching for users using (&(objectClass=user)(sAMAccountName=" + userId + ") within " + ldapbase);
		}
		NamingEnumeration<SearchResult> results = ldap.search(ldapbase, "(&(objectClass=user)(sAMAccountName=" + escapeFilterValue(userId) + "))", sc);
		if(debug.equals("1"))
		{
			System.out.println("Filter - User Search Results: ");
		}
		while(results != null && results.hasMore())
		{
			SearchResult entry = results.next();
			attrs = entry.getAttributes();
			Attribute attrBits = attrs.get("userAccountControl");
			if(debug.equals("1"))
			{
				System.out.println("Filter - Found User: " + attrs.get("sAMAccountName"));
			}
			if(attrBits != null)
			{
				// the ACCOUNTDISABLE flag of userAccountControl
				long lng = Long.parseLong(attrBits.get(0).toString());
				long secondBit = lng & 2L;
				if(secondBit != 0L)
				{
					results.close();
					return null;
				}
			}
			if(attrs != null)
			{
				results.close();
				return attrs;
			}
		}
		return attrs;
	}

	/*
	**Escapes the characters that have a special meaning in an LDAP search filter
	*/
	private static String escapeFilterValue(String value)
	{
		if(value == null)
		{
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		for(char ch : value.toCharArray())
		{
			switch(ch)
			{
				case '\\': escaped.append("\\5c"); break;
				case '*': escaped.append("\\2a"); break;
				case '(': escaped.append("\\28"); break;
				case ')': escaped.append("\\29"); break;
				case '\0': escaped.append("\\00"); break;
				default: escaped.append(ch);
			}
		}
		return escaped.toString();
	}

	/*
	**This function will validate a user
	**returns "" for failure, "Admin" and "Readonly" for success
	*/
	public String validateUser(ADConfig adConfig, String pwd, String userName, String debug, Boolean selfSigned) throws Exception 
	{
		Hashtable<String, String> ldapcontextClone = null;
		DirContext dircontext = null;
		LdapContext ldapcontext = getConnection(adConfig, debug, selfSigned);
		// Remove domain from username if present
		String tempUser = userName.contains("@") ? userName.split("@")[0] : userName;
            
        // Search for user then attempt to bind as the user
		Attributes actAttrib = null;
		try
		{
			actAttrib = searchUserById(ldapcontext, tempUser, adConfig.base, debug);
		}
		finally
		{
			//closing when no user is found; once one is, the finally below closes
			if(actAttrib == null)
			{
				ldapcontext.close();
			}
		}
		if (actAttrib != null) 
        {
			//clone an environment and change to the actual user's username and password
			ldapcontextClone = (Hashtable<String, String>) ldapcontext.getEnvironment().clone();
			ldapcontextClone.put(Context.SECURITY_PRINCIPAL, userName);
    		ldapcontextClone.put(Context.SECURITY_CREDENTIALS, pwd);
			
			try 
            {
				//an empty password makes the bind an anonymous one, which succeeds for any user
				if(pwd.isEmpty())
				{
					return "";
				}
				//StartTLS belongs to the connection, not to its environment: bind as the user over the same connection
				if(adConfig.encryptionMethod.equals("TLS"))
				{
					ldapcontext.addToEnvironment(Context.SECURITY_PRINCIPAL, userName);
					ldapcontext.addToEnvironment(Context.SECURITY_CREDENTIALS, pwd);
					ldapcontext.reconnect(null);
				}
				else
				{
					dircontext = new InitialDirContext(ldapcontextClone);
				}
				if(debug.equals("1")) 
                {
					System.out.println("Filter - User " + userName + " is " + actAttrib.get("memberOf").toString());
				}
				if(actAttrib.get("memberOf").toString().contains("CN=" + adConfig.adminGroup + ","))
                {
					if(debug.equals("1")) 
                    {
		    			System.out.println("Filter - Informing IntraVUE that the User " + userName + " is part of Admin Group.");
		    		}
		    		return "Admin";
				}
                else if(actAttrib.get("memberOf").toString().contains("CN=" + adConfig.readonlyGroup + ","))
                {
					if(debug.equals("1")) 
                    {
		    			System.out.println("Filter - Informing IntraVUE that the User " + userName + " is part of Readonly Group.");
                    }
					return "Readonly";
				}
                else
                {
			 		if(debug.equals("1"))
                    {
		   				System.out.println("Filter - Informing IntraVUE that the User " + userName + " is not part of Admin or Readonly Group.");
		   			}
		   			return "";
				}
		    } 
            catch (Exception e) 
            {
		   		e.printStackTrace();
		   		return "";
            }
			finally 
            {
				//closing
				if(dircontext != null) 
                {
		    		dircontext.close();
                }
				if(ldapcontext != null) 
                {
		    		ldapcontext.close();
                }
		    }
		}
        return "";
	}
}
