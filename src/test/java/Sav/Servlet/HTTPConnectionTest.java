/*
 * Starts an embedded Jetty server on a free port with the web application from src/main/webapp,
 * then drives the HTTPConnection servlet with real HTTP requests and checks fragments of the
 * returned HTML. Parameters go in the query string for a GET, or as a UTF-8 body for a POST. The
 * expected names and values are those of the base file that StatementTest also reads. The last
 * tests call HTTPConnection, Parameters and Code directly without going through the server.
 */
package Sav.Servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HTTPConnectionTest {

  static Server server;
  static String url;

  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system choose a free port; the real one is read back from the first
    // connector after start.
    server = new Server(0);
    WebAppContext app = new WebAppContext("src/main/webapp", HTTPConnection.appPath);
    server.setHandler(app);
    server.start();
    url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort()
      + HTTPConnection.appPath + "/HTTPConnection";
  }

  @AfterClass
  public static void stop() throws Exception {
    server.stop();
  }

  static String send(String query, String body) throws Exception {
    // Without a body this is a GET; setDoOutput turns the request into a POST.
    HttpURLConnection c = (HttpURLConnection) new URL(url + query).openConnection();
    if (body != null) {
      c.setDoOutput(true);
      c.getOutputStream().write(body.getBytes("UTF-8"));
    }
    // getInputStream throws on an HTTP error status, so a failing page fails the test instead of
    // being read.
    InputStream is = c.getInputStream();
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] b = new byte[4096];
    // The whole response is collected before decoding, so a multi-byte UTF-8 character split
    // across two reads stays intact.
    for (int n; (n = is.read(b)) > 0; )
      bo.write(b, 0, n);
    is.close();
    return bo.toString("UTF-8");
  }

  @Test
  public void contents() throws Exception {
    String s = send("", null);
    // Expects a link for each of Book and Author, the same names $pl($Content/) prints in
    // StatementTest, aimed at the frame Frame2.
    assertTrue(s.contains("<A HREF = '" + url + "?SOURCE=Contents&CONTENT=Book' TARGET='Frame2'>Book</A>"));
    assertTrue(s.contains("CONTENT=Author' TARGET='Frame2'>Author</A>"));
  }

  @Test
  public void attributes() throws Exception {
    String s = send("?SOURCE=Contents&CONTENT=Book", null);
    // The ATTRIBUTE list holds the names that $pl((\/$Content:Book)) prints, without $WebPage and
    // $Content, in the same order.
    assertTrue(s.contains("<SELECT NAME='KEY_ATTRIBUTE' SIZE=1 MULTIPLE>\n<OPTION>Book</OPTION>"));
    assertTrue(s.contains("<SELECT NAME='ATTRIBUTE' SIZE=3 MULTIPLE>\n<OPTION>Book</OPTION>\n"
      + "<OPTION>Author</OPTION>\n<OPTION>Year</OPTION>\n<OPTION>Genre</OPTION>\n</SELECT>"));
  }

  @Test
  public void values() throws Exception {
    // Each chosen name, the key Book included, gets its own select of values in the base's order.
    String s = send("", "SOURCE=Attributes&CONTENT=Book&KEY_ATTRIBUTE=Book"
      + "&ATTRIBUTE=Author&ATTRIBUTE=Genre&SUBMIT=Values");
    assertTrue(s.contains("<SELECT NAME='Book' SIZE=3 MULTIPLE>\n<OPTION>War and Peace</OPTION>\n"
      + "<OPTION>Anna Karenina</OPTION>\n<OPTION>Crime and Punishment</OPTION>\n"
      + "<OPTION>The Cherry Orchard</OPTION>\n</SELECT>"));
    assertTrue(s.contains("<SELECT NAME='Author' SIZE=3 MULTIPLE>\n<OPTION>Tolstoy</OPTION>\n"
      + "<OPTION>Dostoevsky</OPTION>\n<OPTION>Chekhov</OPTION>\n</SELECT>"));
    assertTrue(s.contains("<SELECT NAME='Genre' SIZE=3 MULTIPLE>\n<OPTION>Novel</OPTION>\n"
      + "<OPTION>History</OPTION>\n<OPTION>Play</OPTION>\n</SELECT>"));
  }

  @Test
  public void records() throws Exception {
    // Only Tolstoy's books should appear: War and Peace, which has a $WebPage value, as a link,
    // and Anna Karenina as plain text with its Year.
    String s = send("", "SOURCE=Values&CONTENT=Book&ATTRIBUTE=Year&Author=Tolstoy&SUBMIT=View");
    assertTrue(s.contains("<A HREF='https://en.wikipedia.org/wiki/War_and_Peace'> War and Peace</A>"));
    assertTrue(s.contains("<TD>\nAnna Karenina\n</TD>\n<TD>1878\n</TD>"));
    assertFalse(s.contains("Crime"));
    // The + signs and %28, %29 decode to spaces and parentheses, so Birthplace gets the value
    // Yasnaya Polyana (Tula).
    s = send("", "SOURCE=Values&CONTENT=Author&ATTRIBUTE=Born&Birthplace=Yasnaya+Polyana+%28Tula%29&SUBMIT=View");
    assertTrue(s.contains("Leo_Tolstoy'> Tolstoy</A>\n</TD>\n<TD>1828\n</TD>"));
  }

  @Test
  public void help() throws Exception {
    assertTrue(send("", "SOURCE=Attributes&SUBMIT=Help").contains("<B>Values</B> brings"));
    assertTrue(send("", "SOURCE=Values&SUBMIT=Help").contains("<B>View</B> brings"));
  }

  @Test
  public void errors() throws Exception {
    // A GET to the Values step without its form fields reports the raw parameters, with & written
    // as &#038.
    assertTrue(send("?SOURCE=Values&CONTENT=Book", null)
      .contains("Error: parameters=SOURCE=Values&#038CONTENT=Book<BR>"));
    assertTrue(send("", "SOURCE=Values&SUBMIT=View").contains("Error: No selected attribute names"));
  }

  /**
   * destroy runs on another thread while a request is inside entering; the test expects shutdown
   * to be marked within 200 ms and destroy to finish once leaving is called, and the timeout fails
   * the test if it never does.
   */
  @Test(timeout = 10000)
  public void destroyWhileServing() throws Exception {
    final HTTPConnection h = new HTTPConnection();
    h.comm = new Sav.Z.Commutator();
    h.entering();
    Thread t = new Thread() {
      public void run() { h.destroy(); }
    };
    t.start();
    Thread.sleep(200);
    assertTrue(h.isShuttingDown());
    h.leaving();
    t.join();
  }

  @Test
  public void parameters() {
    // Both + and %20 decode to spaces, and a repeated name keeps all its values in order.
    Parameters p = new Parameters("SOURCE=Values&Book=War+and+Peace&Book=Anna%20Karenina&SUBMIT=View");
    assertArrayEquals(new String[] {"War and Peace", "Anna Karenina"}, p.getValues("Book"));
    assertEquals("View", p.getValue("SUBMIT"));
  }

  @Test
  public void code() throws Exception {
    String s = "<A HREF='x?a=1&b=\"2\"'>";
    // <, ', & and > become numeric references while double quotes stay as they are; fromHTMLText
    // turns the result back into the input.
    assertEquals("&#060A HREF=&#039x?a=1&#038b=\"2\"&#039&#062", Code.toHTMLText(s));
    assertEquals(s, Code.fromHTMLText(Code.toHTMLText(s)));
    // Spaces become +, and :, & and + become lowercase hex escapes.
    assertEquals("War+and+Peace%3a+%26%2b", Code.toQueryString("War and Peace: &+"));
    assertEquals("War and Peace: &+", Code.fromQueryString(Code.toQueryString("War and Peace: &+"), "UTF-8"));
  }

}
