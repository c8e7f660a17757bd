package com.talvolin.completeviewnvr.utils;

import android.util.Base64;

import org.apache.http.client.methods.HttpGet;

public class HttpGetRequestFactory
{
  /**
   * Returns null when url is not a legal URI. Otherwise credentials are sent as Basic
   * authentication.
   */
  public static HttpGet getInstance(String url, String username, String password)
  {
    HttpGet get = null;

    try  // The URI constructor throws if the provided String argument represents an illegal URI reference
    {
      get = new HttpGet(url);
    }
    catch (IllegalArgumentException e1)
    {
      // Return null to indicate the error.
      return get;
    }

    // Create authentication header
    String credentials = username + ":" + password;
    // NO_WRAP keeps the value on one line so it cannot break the header. For example, "user:pass"
    // becomes "Basic dXNlcjpwYXNz".
    String headerString = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

    // Create HTTP GET request with authorization header
    get.setHeader("Authorization", headerString);
    get.setHeader("Client", "Android");
    get.setHeader("User-Agent", TouchViewMobile.getUserAgentHeaderValue());

    return get;
  }
}
