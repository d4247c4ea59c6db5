/*
 * Builds the attribute-selection page for one content entry picked on the contents page. fill runs
 * a database query for that entry's attributes and keeps its output and warnings. write reads
 * those fields, so fill must run first. write then renders a form that posts back with
 * SOURCE=Attributes and a SUBMIT value, which doPost uses to route the request.
 */
package Sav.Servlet;

import Sav.Processor.PList;
import Sav.Z.DBConnection;
import Sav.Z.Statement;

import java.io.PrintWriter;

class Attributes {

  HTTPConnection      cc;
  String              content;
  /**
   * Raw query output, one attribute per line. It stays null when the query printed nothing, and
   * writeList then emits an empty list.
   */
  String              sList; 
  PList               warnings;
        

  Attributes(HTTPConnection cc, Parameters p) {
    this.cc = cc;
    content = p.getValue("CONTENT");           
  }


  void fill() throws java.io.IOException {
    DBConnection db = new DBConnection(false);
    db.setCommutator(cc.comm);
    db.setOutLimit();
    // The content value goes through Statement.quote before it is spliced into the query text.
    String statement = "$pl((\\/$Content:" + Statement.quote(content) + "))";
    db.createStatement(statement).execute();
    java.io.StringWriter sw = db.getStringWriter();
    if (sw.getBuffer().length() != 0) {
      sList = sw.getBuffer().toString(); 
    }
    warnings = db.getWarnings();
    db.close();
  }


  void write (
    javax.servlet.http.HttpServletRequest  request,
    javax.servlet.http.HttpServletResponse response
  ) throws java.io.IOException {

    String sHost = request.getServerName();
    int    nPort = request.getServerPort();
    String sPath = request.getServletPath();
    // URL of this same servlet, rebuilt from the request's host, port and servlet path under
    // appPath, so the form submits back to it.
    String sURL  = "http://"+sHost+":"+nPort+HTTPConnection.appPath+sPath;

    PrintWriter os = response.getWriter();
    os.println("<HTML>");
    os.println("<BODY>");

    os.print("<FORM ACTION='");
    os.print(sURL);
    os.println("' METHOD='POST' TARGET='Frame3'>");

    os.println(
      "<INPUT TYPE=HIDDEN NAME='SOURCE' VALUE='Attributes'>");
    // Escaped so that quotes or angle brackets in the content cannot end the attribute; Parameters
    // decodes it again on the way back in.
    os.print("<INPUT TYPE=HIDDEN NAME='CONTENT' VALUE='");
    os.print(Code.toHTMLText(content));
    os.println("'>");

    os.println("<TABLE>");

    os.println("<TR>");
    os.println("<TD>");
    cc.writeList(os, "KEY_ATTRIBUTE", content, 1);
    os.println("</TD>");
    os.println("</TR>");

    os.println("<TR>");
    os.println("<TD>");
    cc.writeList(os, "ATTRIBUTE",   sList,  3);
    os.println("</TD>");
    os.println("</TR>");

    os.println("</TABLE>");
    os.println("<INPUT TYPE=SUBMIT NAME='SUBMIT' VALUE='Values'>");
    os.println("<INPUT TYPE=RESET VALUE='Reset'>");
    os.println("<INPUT TYPE=SUBMIT NAME='SUBMIT' VALUE='Help'>");
    os.println("</FORM>");

    if (cc.isShuttingDown())
      os.println("Process was interrupted and retrieval is not complete possibly.");
    
    cc.warn(os, warnings);

    os.println("</BODY>");
    os.println("</HTML>");

    os.close();

  }

}
