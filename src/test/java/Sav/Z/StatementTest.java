/*
 * Runs statements against src/main/webapp/Data/Common.ass, loaded into a fresh connection before
 * each test. run clears the string buffer first, so each result holds one statement's output,
 * while warnings and outSum stay on the connection.
 */
package Sav.Z;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Sav.Processor.PList;

import org.junit.Before;
import org.junit.Test;

public class StatementTest {

  DBConnection db;

  @Before
  public void open() throws Exception {
    DBConnection.defaultDBPath = "src/main/webapp/Data/Common.ass";
    db = new DBConnection(false);
  }

  String run(String s) {
    db.clearStringWriter();
    db.createStatement(s).execute();
    return db.getStringWriter().toString();
  }

  @Test
  public void lists() {
    assertEquals("Book\nAuthor\n", run("$pl($Content/)"));
    // \/ lists every attribute name of the Book records, $Content included.
    assertEquals("Book\nAuthor\nYear\nGenre\n$WebPage\n$Content\n",
      run("$pl((\\/$Content:Book))"));
    assertEquals("War and Peace\nAnna Karenina\nCrime and Punishment\nThe Cherry Orchard\n",
      run("$pl(Book/)"));
    // A value of ':' matches any value, so this lists the Author values of records that hold both
    // Author and Book.
    assertEquals("Tolstoy\nDostoevsky\nChekhov\n", run("$pl(\\Author::(Book::))"));
    // Values in braces are alternatives, while every pair in parentheses must hold.
    assertEquals("Novel\n", run("$pl(\\Genre:(Author:{Tolstoy,Dostoevsky},Year:1878))"));
    assertEquals(0, db.getWarnings().size());
  }

  @Test
  public void table() {
    assertEquals("Book\t$WebPage\tGenre\n"
      + "War and Peace\thttps://en.wikipedia.org/wiki/War_and_Peace\tNovel,History\n"
      + "Anna Karenina\t\tNovel\n",
      run("$pt(Book:{War and Peace,Anna Karenina}(Author:Tolstoy),Book,$WebPage,Genre)"));
  }

  @Test
  public void unreadable() {
    Statement st = db.createStatement("$pl(Book/");
    st.execute();
    assertTrue(st.hasWarning());
    assertEquals("", db.getStringWriter().toString());
    Warning w = (Warning) db.getWarnings().getFirst();
    assertEquals("$pl(Book/", w.getName());
    // Position 9 is the end of the text, where end() expects ')'.
    assertEquals("cannot read at position 9", w.getMessage());
  }

  @Test
  public void outLimit() {
    int limit = DBConnection.defaultOutLimit;
    // The static default is restored right after copying, so other tests keep the unlimited
    // default.
    DBConnection.defaultOutLimit = 40;
    db.setOutLimit();
    DBConnection.defaultOutLimit = limit;
    db.addOutSum(10);
    Statement st = db.createStatement("$pl(Book/)");
    st.execute();
    assertEquals("War and Peace\nAnna Karenina\n", db.getStringWriter().toString());
    assertTrue(st.hasWarning());
    PList w = db.getWarnings();
    assertEquals("output limit 40 is reached", ((Warning) w.getFirst()).getMessage());
  }

  @Test
  public void commutatorOff() {
    Commutator c = new Commutator();
    db.setCommutator(c);
    c.setOff(true);
    // Being off, select keeps no records and print refuses the header, and no warning is recorded.
    Statement st = db.createStatement("$pt(Book:,Book)");
    st.execute();
    assertEquals("", db.getStringWriter().toString());
    assertFalse(st.hasWarning());
  }

}
