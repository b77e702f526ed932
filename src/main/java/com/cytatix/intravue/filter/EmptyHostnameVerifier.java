package com.cytatix.intravue.filter;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

// Accepts every hostname; used for StartTLS connections to the Active Directory server
public class EmptyHostnameVerifier implements HostnameVerifier {
    @Override
    public boolean verify(String hostname, SSLSession session){
        return true;
    }
}
