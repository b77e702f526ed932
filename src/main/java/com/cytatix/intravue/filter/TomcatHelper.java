/*
 * Checks and changes user passwords stored in Tomcat's conf/tomcat-users.xml under catalina.base.
 * validatePassword and cp both parse that file and read the digest attribute of the first Realm in
 * conf/server.xml. That attribute decides whether a stored password is already an MD5 hex string
 * or plaintext to hash with generateMD5 before comparing it with the caller's MD5 value. cp then
 * sets the new password attribute, copies the old file to a .bak, and rewrites the file through
 * domToString, which walks the DOM with doNode and escapes attribute values with encodeEntities.
 */
package com.cytatix.intravue.filter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TomcatHelper {

	/* 
	 * This function is used to validate the password for the given user
	 */
	public boolean validatePassword(String passmd5,String userName)
	{
		// When catalina.base is not set, a fixed Windows install path is used instead.
		String catalinaBase = System.getProperty("catalina.base");
		
		if(catalinaBase == null)
		{
			catalinaBase = "c:/intravue/autoip/tomcat8";
		}
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not loaded
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document rdoc = builder.parse(new File(catalinaBase,"conf/tomcat-users.xml"));

			// determine if passwords are in plaintext or were
			// stored using the built-in MD5 digest
			Document sdoc = builder.parse(new File(catalinaBase,"conf/server.xml"));
			// Only the first Realm element is consulted; if server.xml has none, item(0) is null,
			// the call throws, and the outer catch makes the method return false.
			NodeList nla = sdoc.getElementsByTagName("Realm");
			Element ela = (Element)nla.item(0);
			String digest = ela.getAttribute("digest");

			NodeList nl = rdoc.getElementsByTagName("user");
			// Every user element with a matching name is tried, so a later duplicate entry can
			// still produce a match.
			for(int i=0,len=nl.getLength();i<len;i++)
			{
				Element el = (Element)nl.item(i);
	
				String user = el.getAttribute("username");

				if(user.equals(userName))
				{
					String password = el.getAttribute("password");
					String hash = "";

					// Only an exact "MD5" marks stored values as digests; any other value,
					// including the empty string getAttribute gives for a missing attribute, means
					// plaintext, so a stored "secret" is hashed before the comparison.
					if("MD5".equals(digest))
					{
						hash = password;
					}
					else
					{
						try
						{
							hash = this.generateMD5(password);
						}
						catch(Exception e)
						{
							hash = "";
						}
					}

					// The comparison is case-sensitive, so passmd5 must be lowercase hex to match
					// what generateMD5 produces.
					if(hash.equals(passmd5))
					{
						return true;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/* 
	 * This function is used to generate MD5 for the given password
	 */
	public String generateMD5(String plainText)
	{
		MessageDigest m = null;
		try
		{
			// If MD5 is unavailable the result is "", which then only matches an empty passmd5.
			m = MessageDigest.getInstance("MD5");
		}
		catch(NoSuchAlgorithmException nsa)
		{
			return "";
		}
		m.update(plainText.getBytes());
		// Signum 1 reads the digest bytes as unsigned, and %032x pads with zeros, so a digest
		// starting with byte 0x0a still gives 32 characters beginning "0a".
		return String.format("%032x", new BigInteger(1,m.digest()));
	}

	/*
	 * This function is used to change the existing password with the user given new password
	 */
	public int cp(String passmd5,Object userName,String newPassword)
	{
		// Returns 0 on success, -2 when the first matching user's password differs, -3 when the
		// rewrite fails, and -1 when no user matches or parsing or the .bak copy throws.
		String catalinaBase = System.getProperty("catalina.base");
		
		if(catalinaBase == null)
		{
			catalinaBase = "c:/intravue/autoip/tomcat8";
		}
		
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// external entities and DTDs are not loaded
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document rdoc = builder.parse(new File(catalinaBase,"conf/tomcat-users.xml"));

			// determine if passwords are in plaintext or were
			// stored using the built-in MD5 digest
			Document sdoc = builder.parse(new File(catalinaBase,"conf/server.xml"));
			NodeList nla = sdoc.getElementsByTagName("Realm");
			Element ela = (Element)nla.item(0);
			String digest = ela.getAttribute("digest");

			NodeList nl = rdoc.getElementsByTagName("user");
			for(int i=0,len=nl.getLength();i<len;i++)
			{
				Element el = (Element)nl.item(i);
	
				String user = el.getAttribute("username");

				// userName is an Object; String.equals is true only when it is a String with the
				// same characters.
				if(user.equals(userName))
				{
					String password = el.getAttribute("password");
					String hash = "";

					if("MD5".equals(digest))
					{
						hash = password;
					}
					else
					{
						try
						{
							hash = this.generateMD5(password);
						}
						catch(Exception e)
						{
							hash = "";
						}
					}

					if(hash.equals(passmd5))
					{
						// newPassword is stored exactly as given, without hashing.
						el.setAttribute("password",newPassword);
					}
					else
					{
						// user + password does not match
						return -2;
					}

					// success
					File origFile = new File(catalinaBase,"conf/tomcat-users.xml");

					// save to a .bak file
					Files.copy(origFile.toPath(),
						(new File(origFile.getPath()+".bak")).toPath(),StandardCopyOption.REPLACE_EXISTING);

					// and overwrite
					try
					{
						// FileWriter uses the platform charset while the header says UTF-8;
						// encodeEntities keeps attribute values ASCII, so they stay the same under
						// either.
						BufferedWriter resultWriter = new BufferedWriter(new FileWriter(origFile));
						resultWriter.write(this.domToString(rdoc));
						resultWriter.newLine();
						resultWriter.close();
						return 0;
					}
					catch(Exception e)
					{
						// failed to overwrite file
						return -3;
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return -1;
	}

	//////////////////////
	// Node to String
	//////////////////////
	private String domToString(Document doc)
	{
		StringBuffer result = new StringBuffer();
		result.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		Element root = doc.getDocumentElement();
		result.append(this.doNode(root,0));
		return result.toString();
	}

	private StringBuffer doNode(Element par,int level)
	{
		StringBuffer indent = new StringBuffer();
		// Indentation is one space per nesting level.
		for(int i=0;i<level;i++) indent.append(" ");
		String name = par.getTagName();
		NamedNodeMap atts = par.getAttributes();

		StringBuffer prevAttString = new StringBuffer();
		StringBuffer attString = new StringBuffer();
		for(int i=0,numAtts=atts.getLength();i<numAtts;i++)
		{
			Attr att = (Attr)atts.item(i);
			String attName = att.getName();
			StringBuffer attVal = this.encodeEntities(att.getValue());
			// When the current attribute line plus the next name and value would pass 77
			// characters, that line is flushed and the next starts with four spaces plus the
			// indent.
			if(attString.length()+attName.length()+attVal.length()>77)
			{
				prevAttString.append(attString).append("\n");
				attString.setLength(0);
				attString.append("    ").append(indent);
			}
			attString.append(" ").append(attName);
			attString.append("=\"").append(attVal).append("\"");
		}

		StringBuffer result = new StringBuffer();
		result.append(indent).append("<").append(name).append(prevAttString).append(attString);

		NodeList children = par.getChildNodes();
		StringBuffer childString = new StringBuffer();

		for(int i=0,len=children.getLength();i<len;i++)
		{
			Node child = children.item(i);
			// Only element and comment children are written; text nodes, including whitespace, are
			// dropped.
			if(child.getNodeType() == Node.ELEMENT_NODE)
			{
				childString.append(this.doNode((Element)child,level+1));
			}
			else if(child.getNodeType() == Node.COMMENT_NODE)
			{
				childString.append(indent).append(" <!--").append(child.getNodeValue()).append("-->\n");
			}
		}

		// An element with no kept children is written self-closing.
		if(childString.length() == 0)
		{
			result.append("/>\n");
		}
		else
		{
			result.append(">\n");
			result.append(childString);
			result.append(indent).append("</").append(name).append(">\n");
		}

		return result;
	}

	private StringBuffer encodeEntities(String ins)
	{
		StringBuffer result = new StringBuffer();
	
		// A null value is written as nothing.
		if(ins == null) return result;
	
		try
		{
			char[] inch = ins.toCharArray();
			for(int i=0;i< inch.length;i++)
			{
				char ch = inch[i];
				switch(ch)
				{
					case '<': result.append("&lt;");     break;
					case '&': result.append("&amp;");    break;
					case '"': result.append("&quot;");    break;
					case '>': result.append("&gt;");     break;
					default:
					{
						// Characters up to 0x7F are kept as they are; others become hex
						// references, so 'é' (0xE9) is written as "&#xe9;".
						if(ch >= '\0' && ch <= 0x7F)
						{
							result.append(ch);
						}
						else
						{
							result.append("&#x").append(Integer.toHexString(ch)).append(";");
						}
					}
					break;
				}
			}
		}
		catch(Exception e)
		{
		}
		return result;
	}
}
