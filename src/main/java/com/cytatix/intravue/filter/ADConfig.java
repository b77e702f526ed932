package com.cytatix.intravue.filter;

/*
**The Active Directory settings: sent by the AD setup, kept encrypted in ad.properties
*/
public class ADConfig {

	String ad;
	String url;
	String base;
	String groupbase;
	String serviceAccountUsername;
	String serviceAccountPassword;
	String adminGroup;
	String readonlyGroup;
	String encryptedConfig;
	String showAcknowledge;
	String ackMessage;
	String encryptionMethod;
}
