/*
 * Token call result: the token string plus the base success flag and message.
 */
package org.jalrenor.xray.client.models.token;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

@Getter
@Setter
public class XrayTokenResponse extends XrayResponseBase {
    private String token;
}
