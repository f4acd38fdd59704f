package org.jalrenor.xray.client.auth;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.util.DateUtils;

import java.security.Principal;
import java.text.ParseException;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.Credentials;

/**
 * Derived apache credentials to support token access
 * to Xray via preemptive authentication
 * This class will hold the actual last fetched token if exists.
 */
@Slf4j
@EqualsAndHashCode
public class TokenCredentials implements Credentials {

    @Getter
    private volatile String token = null;
    @Getter
    @EqualsAndHashCode.Exclude
    private boolean validateTokenExpiry = false;
    /**
     * Negative skew makes a token expire early: with 20 seconds, a token that expires in 15
     * seconds already counts as invalid.
     */
    private static final int SKEW_SECONDS = -20;

    public TokenCredentials() {
    }

    public TokenCredentials(boolean performTokenExpiryCheck) {
        validateTokenExpiry = performTokenExpiryCheck;
    }

    public TokenCredentials(String token) {
        this.token = token;
    }

    /**
     * The token is read once through the getter, so the copy keeps a single consistent value even
     * if the original changes afterwards.
     */
    public TokenCredentials(TokenCredentials tokenCredentials) {
        this.token = tokenCredentials.getToken();
        this.validateTokenExpiry = tokenCredentials.validateTokenExpiry;
    }

    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    @Override
    public String getPassword() {
        return getToken();
    }

    boolean hasValidToken() {
        // With expiry checking off, any non-null token counts as valid, even a blank one.
        if (validateTokenExpiry) {
            return isValidTokenExpiry();
        }
        return token != null;
    }

    /**
     * Checks if the held token has not expired, allowing a small clock skew.
     *
     * @return true if the token is set and its expiration time is not reached
     */
    private boolean isValidTokenExpiry() {
        if (StringUtils.isNotBlank(token)) {
            try {
                Date now = new Date();
                JWT jwt = JWTParser.parse(token);
                Date expirationTime = jwt.getJWTClaimsSet().getExpirationTime();
                return DateUtils.isAfter(expirationTime, now, SKEW_SECONDS);
            } catch (ParseException e) {
                log.error("Error parsing token.", e);
            } catch (Exception e) {
                log.error("Could not validate token expiry.", e);
            }
        }
        return false;
    }

    /**
     * Sets the token in a multi-threaded manner (synchronized block) and
     * returns a copy of the credentials with the new token.
     * @param token the new token
     * @return TokenCredentials
     */
    public TokenCredentials setTokenAndCopy(final String token){
        // Setting the token and copying under one lock makes the returned copy hold exactly the
        // token set here.
        synchronized (this) {
            this.token = token;
            return new TokenCredentials(this);
        }
    }
}
