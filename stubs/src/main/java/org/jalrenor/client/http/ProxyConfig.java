// Stand-in for the maker's proxy settings, which can't be had: host, port and optional credentials.
package org.jalrenor.client.http;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProxyConfig {
    private String host;
    private int port;
    private String username;
    private String password;
}
