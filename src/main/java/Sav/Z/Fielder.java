/*
 * Walks a string from a start position, cutting at each delimiter (tab by default); since hasNext
 * allows pos to equal the length, "a\t" yields "a" then "", and "" yields one empty field.
 */
package Sav.Z;

/* Splits a line into its fields; empty fields are kept. */
public class Fielder {

  String s;
  int    pos;
  char   delimiter;

  public Fielder(String s) {
    this(s, 0, '\t');
  }

  public Fielder(String s, int from, char delimiter) {
    this.s = s;
    this.pos = from;
    this.delimiter = delimiter;
  }

  public boolean hasNext() {
    return pos <= s.length();
  }

  public String nextField() {
    int end = s.indexOf(delimiter, pos);
    if (end < 0)
      end = s.length();
    String field = s.substring(pos, end);
    pos = end + 1;
    return field;
  }

}
