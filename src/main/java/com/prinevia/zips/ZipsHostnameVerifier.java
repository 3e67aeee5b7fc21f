package com.prinevia.zips;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.utils.ZLog;

import java.security.Principal;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class ZipsHostnameVerifier  implements HostnameVerifier {

  // An X.509 certificate subject has a bunch of attributes separated by commas,
  // such as CN=..., OU=..., OU=...
  private static String cnPrefix = "CN=";

  /**
   * Splits on every comma, so an escaped comma inside an attribute value breaks the parse. The
   * first CN wins, one leading '*' is removed (for example "*.example.com" becomes
   * ".example.com"), and null is returned when there is no CN.
   */
  public static String getHostFromSubject(Principal subject) {
    String[] attributes = subject.toString().split(",");
    for (String s : attributes) {
      if (s.startsWith(cnPrefix)) {
        String hostname = s.substring(cnPrefix.length(), s.length()).replaceFirst("^\\*", "");
        ZLog.d("getHostFromSubject: " + cnPrefix + hostname);
        return hostname;
      }
    }
    return null;
  }

  /**
   * Same CN lookup, but the value is kept as is, including any wildcard.
   */
  public static String getCnFromSubject(Principal subject) {
    String[] attributes = subject.toString().split(",");
    for (String s : attributes) {
      if (s.startsWith(cnPrefix)) {
        String cn=s.substring(cnPrefix.length(), s.length());
        ZLog.d("getCNFromSubject: "+ cnPrefix + cn);
        return cn;
      }
    }
    return null;
  }

  @Override
  public boolean verify(String hostname, SSLSession session) {
    try {
      ZLog.d("ZHostNameVerifier: hostname=" +hostname );
      // The session's certificate has to be issued for the host, and the host has to be pinned.
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
          && PinnedCertStore.getInstance().isHostValid(hostname);
    } catch (Exception e) {
      ZLog.e("ZHostNameVerifier: exception occurred=" + e.getMessage());
      return false;
    }
  }
}
