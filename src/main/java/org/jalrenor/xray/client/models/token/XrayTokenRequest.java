/*
 * A name and a password for a token request.
 */
package org.jalrenor.xray.client.models.token;

import lombok.Data;

@Data
public class XrayTokenRequest {
    private String name;
    private String password;
}
