/*
 * Index call result with its HTTP status code, 200 or 401 in AuthenticationTest.
 */
package org.jalrenor.xray.client.models.event;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

@Getter
@Setter
public class IndexEventResponse extends XrayResponseBase {
    private int statusCode;
}
