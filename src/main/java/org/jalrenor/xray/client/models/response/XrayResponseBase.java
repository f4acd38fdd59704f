/*
 * Keeps a success flag, false from construction, and a status message. Every failure setter fills
 * the message through setErrorStatus, which clears the flag and stores a fixed text, followed by
 * the caller's detail where one is taken; a null detail becomes empty text. setSuccessStatus sets
 * the flag and a fixed success text. Readers use requestSucceeded and statusMessage, so an object
 * that is never marked keeps a false flag whatever its other fields hold.
 */
package org.jalrenor.xray.client.models.response;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of every response read from Xray. The success flag and the status message are not JSON
 * properties; only an "error" key in a body read into the response sets the message.
 */
public abstract class XrayResponseBase {
    private boolean requestSuccess = false;
    private String message;

    public boolean requestSucceeded() {
        return requestSuccess;
    }

    public String statusMessage() {
        return message;
    }

    @JsonIgnore
    public void setRequestSuccess(boolean requestSuccess) {
        this.requestSuccess = requestSuccess;
    }

    @JsonProperty("error")
    public void setMessage(String message) {
        this.message = message;
    }

    public void setSuccessStatus() {
        requestSuccess = true;
        message = "Request to Xray succeeded";
    }

    public void setErrorStatus(String message) {
        requestSuccess = false;
        this.message = message;
    }

    public void setXrayEmptyResponseStatus() {
        setErrorStatus("Got invalid response from Xray");
    }

    public void setXrayUnreachableStatus(String message) {
        // A null detail gives "Xray server is unreachable : " with nothing after the colon; this
        // text, unlike the others, has a space before its colon.
        setErrorStatus("Xray server is unreachable : " + nullToEmpty(message));
    }

    public void setServerErrorFromXray(String message) {
        setErrorStatus("Got server error response from Xray: " + nullToEmpty(message));
    }

    public void setFailedToParseResponseStatus(String message) {
        setErrorStatus("Failed to parse Xray Error message: " + nullToEmpty(message));
    }

    public void setFailedToLoginToXrayStatus(String message) {
        // AuthenticationTest checks a wrong password against this prefix, "Failed to login to
        // Xray: ".
        setErrorStatus("Failed to login to Xray: " + nullToEmpty(message));
    }

    public void setXrayInvalidLicense() {
        setErrorStatus("Xray license is invalid or missing");
    }

    public void setXrayPermissionsError() {
        setErrorStatus("The Xray user lacks the permissions for this request");
    }

    private static String nullToEmpty(String message) {
        return message == null ? "" : message;
    }
}
