package Sav.Z;

import Sav.Processor.PList;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;

/* A statement of the base:
     $pl(E)            prints the list E, one item a line
     $pt(S,C1,...,Cn)  prints the columns C1..Cn of the records that S selects
   Lists E: (E), A/ (the values of A), \S (the values of S's attribute
   in its records), \/S (the attribute names of its records).
   Selector S: A:V(A1:V1,...,Ak:Vk), V is a value, {v1,...,vn},
   or empty or ':' for any value. A name or value may be quoted:
   "..." with "" for each '"' in it. */
public class Statement {

  DBConnection db;
  String       text;
  int          pos;
  String       sAttribute;   // the attribute of the last selector
  boolean      warned;

  Statement(DBConnection db, String text) {
    this.db = db;
    this.text = text;
  }

  public void execute() {
    pos = 0;
    try {
      boolean table = text.startsWith("$pt(");
      if (!table && !text.startsWith("$pl("))
        throw error();
      // "$pt(" and "$pl(" are both 4 characters long.
      pos = 4;
      if (table) {
        Vector records = select();
        Vector columns = new Vector();
        while (next(','))
          columns.addElement(name());
        // The whole text is read before anything is printed, so an unreadable statement prints
        // nothing.
        end();
        // The header of column names comes first. Printing stops once print refuses because the
        // commutator is off or the limit is reached.
        if (!db.print(this, join(columns, '\t')))
          return;
        for (int i = 0; i < records.size(); i++) {
          PList r = (PList) records.elementAt(i);
          Vector fields = new Vector();
          for (int k = 0; k < columns.size(); k++)
            fields.addElement(join(collect(r, (String) columns.elementAt(k)), ','));
          if (!db.print(this, join(fields, '\t')))
            return;
        }
      } else {
        Vector list = list();
        end();
        for (int i = 0; i < list.size(); i++)
          if (!db.print(this, (String) list.elementAt(i)))
            return;
      }
    } catch (ParseException e) {
      warn(e.getMessage());
    }
  }

  public boolean hasWarning() {
    return warned;
  }

  // the values of attribute a in the record r, or its names if a is null
  Vector collect(PList r, String a) {
    Vector v = new Vector();
    // Steps over attribute, value pairs.
    for (int j = 0; j < r.size(); j += 2)
      if (a == null)
        v.addElement(r.elementAt(j));
      else if (a.equals(r.elementAt(j)))
        v.addElement(r.elementAt(j + 1));
    return v;
  }

  void end() throws ParseException {
    expect(')');
    if (pos < text.length())
      throw error();
  }

  ParseException error() {
    return new ParseException("cannot read at position " + pos, pos);
  }

  void expect(char c) throws ParseException {
    if (!next(c))
      throw error();
  }

  /**
   * A null values list means any value.
   */
  boolean holds(PList r, String a, Vector values) {
    for (int j = 0; j < r.size(); j += 2)
      if (a.equals(r.elementAt(j))
        && (values == null || values.contains(r.elementAt(j + 1))))
        return true;
    return false;
  }

  String join(Vector v, char delimiter) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      if (i > 0)
        sb.append(delimiter);
      sb.append(v.elementAt(i));
    }
    return sb.toString();
  }

  // the list E, each item once, in the base's order
  Vector list() throws ParseException {
    if (next('(')) {
      Vector v = list();
      expect(')');
      return v;
    }
    Vector records;
    String a;
    if (next('\\')) {
      boolean names = next('/');
      records = select();
      // \/S gives attribute names, and \S gives the values of S's first attribute.
      a = names ? null : sAttribute;
    } else {
      a = name();
      expect('/');
      records = records(a);
    }
    Vector v = new Vector();
    // Keeps the first occurrence of each item, so the base's order holds.
    Hashtable seen = new Hashtable();
    // When the commutator goes off, the list read so far is returned.
    for (int i = 0; i < records.size() && !db.isOff(); i++) {
      Vector items = collect((PList) records.elementAt(i), a);
      for (int k = 0; k < items.size(); k++)
        if (seen.put(items.elementAt(k), items.elementAt(k)) == null)
          v.addElement(items.elementAt(k));
    }
    return v;
  }

  String name() throws ParseException {
    String s = token("(){},:/");
    // An empty name, for example before ':', is a read error.
    if (s.length() == 0)
      throw error();
    return s;
  }

  boolean next(char c) {
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  // the name or value s as a statement reads it back
  public static String quote(String s) {
    StringBuffer sb = new StringBuffer().append(s);
    // Works backward so that each inserted quote does not shift the positions still to be visited.
    // For example, a"b becomes "a""b".
    for (int i = sb.length() - 1; i >= 0; i--)
      if (sb.charAt(i) == '"')
        sb.insert(i, '"');
    return sb.insert(0, '"').append('"').toString();
  }

  Vector records(String a) {
    Vector v = (Vector) db.base.get(a);
    return v == null ? new Vector() : v;
  }

  // the records that hold every pair of the selector S
  Vector select() throws ParseException {
    Vector names = new Vector();
    Vector values = new Vector();
    do {
      names.addElement(name());
      expect(':');
      values.addElement(values());
    } while (names.size() == 1 ? next('(') : next(','));
    if (names.size() > 1)
      expect(')');
    sAttribute = (String) names.elementAt(0);
    // Only records that hold the first attribute are candidates.
    Vector records = records(sAttribute);
    Vector v = new Vector();
    for (int i = 0; i < records.size() && !db.isOff(); i++) {
      PList r = (PList) records.elementAt(i);
      int k = 0;
      while (k < names.size()
        && holds(r, (String) names.elementAt(k), (Vector) values.elementAt(k)))
        k++;
      if (k == names.size())
        v.addElement(r);
    }
    return v;
  }

  String token(String stops) throws ParseException {
    if (next('"')) {
      StringBuffer sb = new StringBuffer();
      int k;
      // Inside quotes "" reads as one '"', so "a""b" gives a"b. A missing closing quote throws.
      while ((k = text.indexOf('"', pos)) >= 0) {
        sb.append(text.substring(pos, k));
        pos = k + 1;
        if (!next('"'))
          return sb.toString();
        sb.append('"');
      }
      throw error();
    }
    int from = pos;
    while (pos < text.length() && stops.indexOf(text.charAt(pos)) < 0)
      pos++;
    return text.substring(from, pos);
  }

  // a value, {v1,...,vn}, or null for any value
  Vector values() throws ParseException {
    Vector v = new Vector();
    if (next('{')) {
      do
        v.addElement(token("(){},"));
      while (next(','));
      expect('}');
      return v;
    }
    // Checked before token consumes the quote, so a quoted empty string or ":" is a literal value,
    // not "any".
    boolean quoted = pos < text.length() && text.charAt(pos) == '"';
    String s = token("(){},");
    // ':' is not a stop, so in "Book::" the second ':' is read as the value.
    if (!quoted && (s.length() == 0 || s.equals(":")))
      return null;
    v.addElement(s);
    return v;
  }

  void warn(String message) {
    db.warnings.addElement(new Warning(text, message));
    warned = true;
  }

}
