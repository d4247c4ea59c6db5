/*
 * Servlet that routes each request to a page builder and counts active requests for shutdown. A
 * GET with no query string shows the contents page, and a GET with SOURCE=Contents shows the
 * attributes page. POSTs from the attributes and values forms pick the values, records or help
 * page by their SOURCE and SUBMIT values. init stores the database path and output limit as
 * DBConnection defaults and creates one Commutator shared by all requests; its off flag marks
 * shutdown and is handed to each DBConnection. service counts requests in and out so that destroy
 * can wait for them to finish.
 */
package Sav.Servlet;

import Sav.Processor.Concept;
import Sav.Processor.PList;
import Sav.Z.Commutator;
import Sav.Z.DBConnection;
import Sav.Z.Warning;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HTTPConnection extends javax.servlet.http.HttpServlet {

  static final String appPath = "/SavZServer";

  /**
   * Number of requests currently inside service; it is read and changed only in synchronized
   * methods.
   */
  int         serviceCounter;
  Commutator  comm;
  String      dbName;
       
  public void destroy() {
    // Setting the shared off flag first lets running list loops stop early. The method then polls
    // once a second until every active request has left service.
    setShuttingDown(true);
    while (numServices() > 0) {
      try {Thread.sleep(1000);}
      catch (InterruptedException e) {}
    }
  }

  public void doGet(
    final HttpServletRequest req, 
    final HttpServletResponse rsp
  ) throws ServletException, IOException {

    String enc = System.getProperty("file.encoding");
    // The charset named in the header comes from the JVM's file.encoding property, not from the
    // request.
    rsp.setContentType("text/html;CHARSET=" + enc);

    String s = req.getQueryString();

    if (s == null) 
      makeContents(req, rsp);
    else {
      // The query string is encoded with the request's character encoding before parsing, or with
      // the default when that encoding is null.
      Parameters p = new Parameters(new Code(s, req.getCharacterEncoding()).getBuf());
      if ("Contents".equals(p.getValue("SOURCE")))
        makeAttributes(req, rsp, p);
      else
        makeError(s, enc, rsp.getWriter());
    }

  }
 

  public void doPost(
    final HttpServletRequest req, 
    final HttpServletResponse rsp
  ) throws ServletException, IOException {

    String enc = System.getProperty("file.encoding");
    rsp.setContentType("text/html;CHARSET=" + enc);

    ServletInputStream is = req.getInputStream();
    int n = req.getContentLength();
    ByteArrayOutputStream bo = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    int r;
    // Reads at most Content-Length bytes, or until end of stream when the length is unknown. The
    // loop also ends after the first chunk that ends in '\n', so only the first line of the body
    // is parsed.
    while ((n < 0 || bo.size() < n)
      && (r = is.readLine(chunk, 0,
            n < 0 ? chunk.length : Math.min(chunk.length, n - bo.size()))) > 0) {
      bo.write(chunk, 0, r);
      if (chunk[r - 1] == '\n')
        break;
    }
    is.close();
    byte[] bytes = bo.toByteArray();

    Parameters p = new Parameters(bytes);
    String sName = p.getValue("SOURCE");
    String sButton = p.getValue("SUBMIT");

    // Attributes with Values goes to the values page and with Help to ValuesHelp.html. Values with
    // View goes to records and with Help to ViewHelp.html. A missing SOURCE or a missing or
    // unknown button echoes the decoded body as an error page.
    if (sName == null)
      makeError(Code.fromQueryString(bytes), enc, rsp.getWriter());
    else if (sName.equals("Attributes"))
      if (sButton == null)
        makeError(Code.fromQueryString(bytes), enc, rsp.getWriter());
      else if (sButton.equals("Values"))
        makeValues(req, rsp, p);
      else if (sButton.equals("Help"))
        makeHelp("/ValuesHelp.html", rsp.getOutputStream());
      else 
        makeError(Code.fromQueryString(bytes), enc, rsp.getWriter());
    else if (sName.equals("Values"))
      if (sButton == null)
        makeError(Code.fromQueryString(bytes), enc, rsp.getWriter());
      else if (sButton.equals("View"))
        makeRecords(req, rsp, p);
      else if (sButton.equals("Help"))
        makeHelp("/ViewHelp.html", rsp.getOutputStream());
      else 
        makeError(Code.fromQueryString(bytes), enc, rsp.getWriter());
  }


  synchronized void entering() {
    serviceCounter++;
  }


  public String getServletInfo() {
    return "Sav Z Server 1.2 00/05, (c) 1999-2000 Sav";
  }


  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    // A dbName init parameter is resolved under /Data in the web application; without it,
    // Common.ass there is used.
    dbName = getInitParameter("dbName");
    if (dbName != null) {
      dbName = config.getServletContext().getRealPath("/Data/"+dbName);
     }
    else {
      dbName = config.getServletContext().getRealPath("/Data/Common.ass");
    }
    DBConnection.defaultDBPath = dbName;
    String s = getInitParameter("outLimit");
    if (s != null) {
      // A non-numeric outLimit makes parseInt throw, which fails init.
      DBConnection.defaultOutLimit = Integer.parseInt(s);
    }
    comm = new Commutator();
  }


  boolean isShuttingDown() {
    return comm.isOff();
  }
  

  synchronized void leaving() {
    serviceCounter--;
  }


  void makeAttributes(
    HttpServletRequest request, 
    HttpServletResponse response,
    Parameters p
  )  throws ServletException, IOException {
    Attributes c = new Attributes(this, p);
    c.fill();
    c.write(request, response); 
  }


  void makeContents(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    Contents c = new Contents(this);
    c.fill(); 
    c.write(request, response); 
  }


  void makeError(String sParameter, String sEnc, PrintWriter os) {
    os.println("<HTML>");
    os.println("<BODY>");
    os.print("Error: ");
    os.print("parameters="); 
    os.print(Code.toHTMLText(sParameter)); 
    os.println("<BR>");
    os.println("Possible causes:<BR>");
    os.println("character set != " + sEnc + "<BR>");
    os.println("web browser < 4.0<BR>");
    os.println("other ...<BR>");
    os.println("</BODY>");
    os.println("</HTML>");
    os.close();
  }


  void makeHelp (String sPath, OutputStream os) 
    throws ServletException, IOException {
    ServletContext context = getServletContext();
    File f = new File(context.getRealPath(sPath));
    FileInputStream is = new FileInputStream(f);
    try {
      // The whole file is read into an array sized to its length and sent as raw bytes.
      byte[] b = new byte[(int)f.length()];
      if (is.read(b) > 0) { 
        os.write(b);
      }
    } finally {
      is.close();
    }
  }


  void makeRecords(
    HttpServletRequest request, 
    HttpServletResponse response, 
    Parameters p
  )  throws ServletException, IOException {
    Records c = new Records(this, p);
    c.fill();
    c.write(request, response); 
  }


  void makeValues(
    HttpServletRequest request, 
    HttpServletResponse response, 
    Parameters p
  )  throws ServletException, IOException {
    Values c = new Values(this, p);
    c.fill();
    c.write(request, response); 
  }


  synchronized int numServices() {
    return serviceCounter;
  }


  public void service(HttpServletRequest req, HttpServletResponse res) 
    throws ServletException, IOException {
    entering();
    // The counter is decremented in finally, so a request that throws still lets destroy finish.
    try { super.service(req, res); }
    finally { leaving(); }
  }
  

  void setShuttingDown(boolean flag) {
    comm.setOff(flag);
  }


  void warn(PrintWriter os, PList pl) {
    if (pl == null) return; 
    // Each element is cast to Warning, and the list is walked with getFirst and getNext until
    // null.
    Warning w = (Warning) pl.getFirst();
    while (w != null) {
      os.print(w.getName());
      os.print(": ");
      os.print(w.getMessage());
      os.println("<BR>");
      w = (Warning) pl.getNext();
    }
  }


  void writeList(PrintWriter os, String sName, String sContent, int n) {  
    os.print("<SELECT NAME='");
    os.print(Code.toHTMLText(sName));
    os.println("' SIZE="+n+" MULTIPLE>");
    if (sContent != null) {
      StringTokenizer st = new StringTokenizer(sContent, "\n\r");
      while (st.hasMoreTokens() && !isShuttingDown()) {
        String sr = st.nextToken();
        // Lines for which Concept.isSpecific is true are left out, and reading stops early once
        // the servlet is shutting down.
        if (!Concept.isSpecific(sr)) {
          os.print("<OPTION>");
          os.print(Code.toHTMLText(sr));
          os.println("</OPTION>");
        }
      }
    }
    os.println("</SELECT>");
  }

}
