/*
 * Builds the contents page that lists every content entry. fill runs the content query and keeps
 * its output. write turns each line into a GET link back to this servlet with SOURCE=Contents and
 * the entry as CONTENT, opened in Frame2; doGet routes that link to the attributes page.
 */
package Sav.Servlet;

import Sav.Z.DBConnection;

import java.io.PrintWriter;
import java.util.StringTokenizer;

class Contents {

  HTTPConnection      cc;
  String              sList;   
        

  Contents(HTTPConnection cc) {
    this.cc = cc;
  }


  void fill() throws java.io.IOException {
    DBConnection db = new DBConnection(false);
    db.setCommutator(cc.comm);
    db.setOutLimit();
    db.createStatement("$pl($Content/)").execute();
    java.io.StringWriter sw = db.getStringWriter();
    if (sw.getBuffer().length() != 0) {
      sList = sw.getBuffer().toString(); 
    }
    db.close();
  }


  void write (
    javax.servlet.http.HttpServletRequest  request,
    javax.servlet.http.HttpServletResponse response
  ) throws java.io.IOException {

    String sHost = request.getServerName();
    int nPort    = request.getServerPort();
    String sPath = request.getServletPath();
    String sURL  = "http://"+sHost+":"+nPort+HTTPConnection.appPath+sPath;

    PrintWriter os = response.getWriter();
    os.println("<HTML>");
    os.println("<BODY NOWRAP>");

    try {
      // Returning here still runs the finally block, so the no-contents message and the closing
      // tags are still written.
      if (sList == null)
        return;
      StringTokenizer st = new StringTokenizer(sList, "\n\r");
      while (st.hasMoreTokens() && !cc.isShuttingDown()) {
        String sr = st.nextToken();
        // Skips lines that start with '$' followed by a letter strictly between 'A' and 'Z'; lines
        // starting "$A" and "$Z" are still listed.
        if (sr.length() >= 2 && sr.charAt(0) == '$' && 
          sr.charAt(1) > 'A' && sr.charAt(1) < 'Z')
          continue;
        os.print("<A HREF = '");
        os.print(sURL);
        os.print("?");
        os.print("SOURCE=Contents&CONTENT=");
        // Query-encoded so that '&' or '=' inside the entry cannot split the parameters; doGet
        // decodes it through Parameters.
        os.print(Code.toQueryString(sr));
        os.print("' TARGET='Frame2'>");
        os.print(Code.toHTMLText(sr));
        os.println("</A><BR>");
      }
    } finally {
      if (sList == null) {
        os.println(
          "Contents of the " + cc.dbName + " is not."
        );
      }

      if (cc.isShuttingDown()) 
        os.println("Process was interrupted and retrieval is not complete possibly.");

      os.println("</BODY>");
      os.println("</HTML>");

      os.close();
    }

  }

}
