/*
 * Checked exception for malformed site text, carrying a message.
 */
package app.api.site;

public class SiteFormatException extends Exception {
  public SiteFormatException(String text) {
    super(text);
  }
}
