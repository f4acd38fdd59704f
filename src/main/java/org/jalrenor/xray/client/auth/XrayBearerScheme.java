package org.jalrenor.xray.client.auth;

import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.Credentials;
import org.apache.http.message.BasicHeader;

/**
 * Preemptive token scheme: writes "Authorization: Bearer token", the token being the credentials'
 * password. It answers no challenge.
 */
public class XrayBearerScheme implements AuthScheme {

    @Override
    public void processChallenge(Header header) {
        // Preemptive only: there is no challenge to take in.
    }

    @Override
    public String getSchemeName() {
        return "Bearer";
    }

    @Override
    public String getParameter(String name) {
        return null;
    }

    @Override
    public String getRealm() {
        return null;
    }

    @Override
    public boolean isConnectionBased() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    @Deprecated
    public Header authenticate(Credentials credentials, HttpRequest request) {
        return new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + credentials.getPassword());
    }
}
