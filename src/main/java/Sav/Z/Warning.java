/*
 * Holds one warning: the statement text it came from, kept as its name, and the message.
 */
package Sav.Z;

public class Warning {

  String name;
  String message;

  public Warning(String name, String message) {
    this.name = name;
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  public String getName() {
    return name;
  }

}
