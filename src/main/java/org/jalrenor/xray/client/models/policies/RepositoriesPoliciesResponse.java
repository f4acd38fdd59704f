/*
 * Policy settings per repository in a string-keyed map, plus the base request status.
 */
package org.jalrenor.xray.client.models.policies;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.jalrenor.xray.client.models.response.XrayResponseBase;

@Getter
@Setter
public class RepositoriesPoliciesResponse extends XrayResponseBase {
    private Map<String, XrayRepoPolicySettings> repoPolicySettings;
}
