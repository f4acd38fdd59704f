package org.jalrenor.xray.client.models.token;

import lombok.Data;

@Data
public class XrayTokenResponse {
    private String token;
}
