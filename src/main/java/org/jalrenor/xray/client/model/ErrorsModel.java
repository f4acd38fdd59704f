/*
 * Holds one error message string with a plain getter and setter.
 */
package org.jalrenor.xray.client.model;

public class ErrorsModel {
  private String error;

  public String getError() {
    return error;
  }

  public void setError(String errorMessage) {
    this.error = errorMessage;
  }
}
