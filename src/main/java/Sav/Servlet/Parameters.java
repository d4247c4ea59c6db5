/*
 * Parses bytes shaped like name=value&name=value into parallel arrays of names, values and counts.
 * Each name and value is query-decoded and then HTML-reference-decoded. Consecutive repeats of one
 * name merge into a single entry, whose value joins the parts with commas and whose power counts
 * them. getValue finds an entry by name and records its position in index, which getName() and
 * getValues(String) then read.
 */
package Sav.Servlet;

import Sav.Z.Fielder;

public class Parameters {

  String [] name;
  String [] value;
  /**
   * For each entry, how many consecutive occurrences were merged into it.
   */
  int    [] power;
  int index;

  public Parameters (String s) {
    Code code = new Code(s);
    parse(code.getBuf(), code.getCount());
  }

  public Parameters (byte[] in) {
    parse(in, in.length);
  }

  public Parameters (byte[] buf, int length) {
    parse(buf, length);
  }

  public int getIndex() {
    return index;
  }

  public String getName() {
    if (index == 0)
      return "";
    else
      return name[index];
  }

  public String getName(int i) {
    if (i < name.length && i >= 0)
      return name[i];
    else
      return "";
  }

  public String[] getNames() {
    return name;
  }

  /**
   * Returns the first matching entry; a name repeated non-consecutively forms a second entry that
   * this lookup never reaches.
   */
  public String getValue(String s) {
    if (name == null)
      return null;
    for (int i = 0; i < name.length; i++)
      if (name[i].equals(s)) {
        index = i;
        return value[index];
      }
    return null;
  }

  public String[] getValues(int i) {
    if (i < value.length && i >= 0) {
      Fielder fielder = new Fielder(value[i], 0, ',');
      // The array has power[i] slots, so any further comma-separated fields, such as commas inside
      // one submitted value, are dropped.
      String[] sa = new String[power[i]];
      int k = 0;
      while (fielder.hasNext() && k < sa.length)
        sa[k++] = fielder.nextField();
      return sa;
    } else
      return null;
  }

  public String[] getValues(String s) {
    if (name == null)
      return null;
    if (getValue(s) == null)
      return null;
    return getValues(index);
  }

  void parse(byte[] in, int length) {
    int EQUAL  = '=';
    int AMPERS = '&';
    int n = 0;
    String s = "";
    // count the runs of equal consecutive names
    for (int i = 0, j = 0; i < length; i++) {
      if (in[i] == EQUAL) {
        // A pair with an empty name stops parsing and leaves the arrays null, so getValue then
        // returns null.
        if (j == i)
          return;
        String t = Code.fromHTMLText(Code.fromQueryString(in, j, i-j));
        if (!t.equals(s)) { 
          s = t; 
          n++; 
        }
        while (++i < length && in[i] != AMPERS);
        j = i + 1;
      }
    }
    name  =  new String [n];
    value =  new String [n];
    power =  new int    [n];
    StringBuffer b = null;
    int i, j;
    i = j = 0;
    s = "";
    // repeated names are joined into one comma-separated value
    for (int k = 0,l = 0; k < length; k++) {
      if (in[k] == EQUAL) {
        String sName = 
          Code.fromHTMLText(Code.fromQueryString(in, l, k - l));
        j = ++k;
        while (k < length && in[k] != AMPERS)
          k++;
        String sValue = 
          Code.fromHTMLText(Code.fromQueryString(in, j, k - j));
        if (!sName.equals(s)) {
          s = sName;
          if (b != null) {
            value[i - 1] = b.toString();
            b = null;
          }
          name[i]  = s;
          value[i] = sValue;
          power[i] = 1;
          i++;
        } else {
          if (b == null)
            b = new StringBuffer(value[i - 1]);
          b.append(',').append(sValue);
          power[i - 1]++;
        }
        l = k + 1;
      }
    }
    // Stores the joined value of the last run, which no later name closed.
    if (b != null) {
      value[--i] = b.toString();
      b = null;
    }
  }

}
