package org.jalrenor.xray.client.http.auth;

import org.jalrenor.xray.client.exception.XrayLoginException;
import org.jalrenor.xray.client.models.config.XrayConfig;

/**
 * provide a token
 */
public interface XrayTokenProvider {
  /**
   * Create a token for Xray
   * @return token for the configured user.
   * @throws XrayLoginException if no token could be obtained
   */
  String createToken() throws XrayLoginException;

  /**
   * Reload the Xray config on change
   * @param config the new config
   */
  void reloadConfig(XrayConfig config);

  /**
   * Releases held resources. XrayTokenClient closes its HTTP client here and only logs failures.
   */
  void close();
}
