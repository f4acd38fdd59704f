/*
 * Holds one TokenCredentials for Xray auth interceptors; subclasses read it through the package
 * field or getTokenCredentials.
 */
package org.jalrenor.xray.client.auth;

public abstract class XrayAuthInterceptorBase {

    TokenCredentials tokenCredentials;

    XrayAuthInterceptorBase(TokenCredentials tokenCredentials) {
        this.tokenCredentials = tokenCredentials;
    }

    protected TokenCredentials getTokenCredentials() {
        return tokenCredentials;
    }
}
