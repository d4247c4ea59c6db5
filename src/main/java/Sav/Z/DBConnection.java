/*
 * Reads the base file into an index from each attribute name to the records holding it, and gives
 * statements an output writer, a running output count and a warning list. Statements read the
 * index and call print, which checks the commutator and the output limit before each line.
 */
package Sav.Z;

import Sav.Processor.PList;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

/* A connection to the base: its records, read from the base file,
   the output of its statements and their warnings. */
public class DBConnection {

  public static String defaultDBPath;
  public static int    defaultOutLimit = Integer.MAX_VALUE;

  Hashtable    base = new Hashtable();   // attribute name -> PList of records
  Commutator   comm;
  PrintWriter  out;
  StringWriter sw;
  int          outLimit = Integer.MAX_VALUE;
  long         outSum;
  PList        warnings = new PList();

  public DBConnection(boolean console) throws IOException {
    setStringWriter();
    if (console)
      out = new PrintWriter(System.out, true);
    // Each non-blank line is one record of tab-separated attribute:value fields; defaultDBPath
    // must be set before construction.
    LineNumberReader in = new LineNumberReader(new FileReader(defaultDBPath));
    try {
      String line;
      while ((line = in.readLine()) != null) {
        if (line.trim().length() == 0)
          continue;
        PList r = new PList();
        Fielder f = new Fielder(line);
        while (f.hasNext()) {
          String s = f.nextField();
          // Splitting at the first ':' keeps any further colons in the value.
          int k = s.indexOf(':');
          if (k < 0)
            throw new IOException(defaultDBPath + ":" + in.getLineNumber() + ": no ':' in " + s);
          r.addElement(s.substring(0, k));
          r.addElement(s.substring(k + 1));
        }
        // Every record gains a $Content pair valued with its first attribute name, so a line
        // starting Book:War and Peace adds $Content:Book.
        r.addElement("$Content");
        r.addElement(r.elementAt(0));
        for (int i = 0; i < r.size(); i += 2) {
          PList pl = (PList) base.get(r.elementAt(i));
          if (pl == null)
            base.put(r.elementAt(i), pl = new PList());
          // Stops a repeated attribute, such as two Genre fields, from listing the same record
          // twice under that name.
          if (pl.isEmpty() || pl.lastElement() != r)
            pl.addElement(r);
        }
      }
    } finally {
      in.close();
    }
  }

  public void addOutSum(int n) {
    outSum += n;
  }

  public void clearStringWriter() {
    sw.getBuffer().setLength(0);
  }

  public void close() {
    out.flush();
  }

  public Statement createStatement(String s) {
    return new Statement(this, s);
  }

  public Hashtable getBase() {
    return base;
  }

  public StringWriter getStringWriter() {
    return sw;
  }

  public PList getWarnings() {
    return warnings;
  }

  boolean isOff() {
    return comm != null && comm.isOff();
  }

  // prints a line unless the commutator is off or the line would pass the limit
  boolean print(Statement st, String line) {
    if (isOff())
      return false;
    // The +1 is the newline. With limit 40 and outSum 10, lines of 13, 13 and 20 characters give
    // 24, 38, then 59, so the third is refused.
    if (outSum + sw.getBuffer().length() + line.length() + 1 > outLimit) {
      st.warn("output limit " + outLimit + " is reached");
      return false;
    }
    out.print(line);
    out.print('\n');
    return true;
  }

  public void setCommutator(Commutator comm) {
    this.comm = comm;
  }

  /**
   * Until this is called, the limit stays Integer.MAX_VALUE.
   */
  public void setOutLimit() {
    outLimit = defaultOutLimit;
  }

  public void setStringWriter() {
    sw = new StringWriter();
    out = new PrintWriter(sw);
  }

}
