package Sav.Processor;

public class Concept {

  // the base's own names: $Content, $WebPage, ...
  public static boolean isSpecific(String s) {
    // Only the leading '$' is tested; a null name throws.
    return s.startsWith("$");
  }

}
