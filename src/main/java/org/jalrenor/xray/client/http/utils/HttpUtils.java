/*
 * Static URL helpers: one returns the path part of a URL and turns a malformed URL into
 * IllegalArgumentException; the other returns a request's URL unchanged.
 */
package org.jalrenor.xray.client.http.utils;

import java.net.MalformedURLException;
import java.net.URL;

import org.jalrenor.xray.client.http.XrayHttpRequest;

public class HttpUtils {

  private HttpUtils() {
  }

  public static String getUrlContextPath(String url) {
    try {
      return new URL(url).getPath();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Cannot parse the url: " + url, e);
    }
  }

  public static String getRequestUrl(XrayHttpRequest xrayRequest) {
    return xrayRequest.getUrl();
  }
}
