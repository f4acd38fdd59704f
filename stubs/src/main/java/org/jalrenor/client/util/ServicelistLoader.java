// Stand-in for the maker's service list loader, which can't be had: it only maps a service name
// ("xray", "curation") to the base URL (scheme://host:port) that serves it.
package org.jalrenor.client.util;

import java.util.Map;

public class ServicelistLoader {
    private final Map<String, String> serviceUrls;

    public ServicelistLoader(Map<String, String> serviceUrls) {
        this.serviceUrls = Map.copyOf(serviceUrls);
    }

    /**
     * @return the base URL of the named service, or null when the list doesn't hold it
     */
    public String getServiceUrl(String serviceName) {
        return serviceUrls.get(serviceName);
    }
}
