/*
 * Builds a selection form for one content: a column listing its attributes, one of reference
 * values for an optional key attribute, and one for each requested attribute. fill() runs a series
 * of $pl statements on one connection, capturing each output into its own string and adding its
 * length to the output sum, and stops early on shutdown or a statement warning. write() lays the
 * captured lists side by side in a form that posts back to the same servlet path with target
 * Frame4.
 */
package Sav.Servlet;

import Sav.Processor.PList;
import Sav.Z.DBConnection;
import Sav.Z.Statement;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class Values {
	
	HTTPConnection cc;		// connection object
	String content;			// requested content name
	String attribute0;		// key attribute name
	String[] attribute;			// list of requested attributes
	
	String sAttrList;		// attribute list
	String sList0;			// list of key values 
	String[] sList;				// list of values for each requested attribute
	PList warnings;
	
	Values (HTTPConnection cc, Parameters params) {
		this.cc = cc;
		content = params.getValue ("CONTENT");
		attribute0 = params.getValue("KEY_ATTRIBUTE");
		attribute = params.getValues ("ATTRIBUTE");
	}
	
	/**
	 * Counts ch in s by searching again from just past each match: "a,b,c" with ',' gives 2.
	 */
	int countChar (String s, char ch) {
		int n = 0;
		int i = s.indexOf(ch);
		while (i>=0) {
			n++;
			i = s.indexOf(ch, i+1);		
		}
		return n;
	}
	
	void fill() throws IOException {
		
		DBConnection conn = new DBConnection ( false );
		conn.setCommutator(cc.comm);
		conn.setStringWriter();
		conn.setOutLimit();
		Statement stmt = null;
		StringWriter sw;
		
		// creating buffers
		sAttrList = null;
		// When shutting down here, stmt stays null; the later conditions test shutdown before
		// stmt.hasWarning().
		if ( !cc.isShuttingDown() ) {
			stmt = conn.createStatement("$pl((\\/$Content:"+Statement.quote(content)+"))");
			stmt.execute();
			sw = conn.getStringWriter();
			if (sw.getBuffer().length()!=0) {
				sAttrList = sw.getBuffer().toString();
				// Clearing the writer after each capture keeps the next statement's output
				// separate.
				conn.clearStringWriter();
				conn.addOutSum(sAttrList.length());
			}
		}
		// List of reference values for attribute0 
		if (attribute0 != null 				// the key attribute is determined
		 && !cc.isShuttingDown() 	// the process is NOT interrupted by browser
		 && !stmt.hasWarning()		// the previous statement gave no warning
		) {
			// Asks for the reference values of the key attribute, as $pl(quote(attribute0)/).
			stmt = conn.createStatement("$pl("+Statement.quote(attribute0)+"/)");
			stmt.execute();
			sw = conn.getStringWriter();
			if (sw.getBuffer().length()!=0) {
				sList0 = sw.getBuffer().toString();
				conn.clearStringWriter();
				conn.addOutSum(sList0.length());
			}
		}
		// creating list buffers
		if (attribute != null) {
			// Entries stay null for attributes whose query printed nothing or was never run after
			// an early break.
			sList = new String[attribute.length];
			for (int i=0; i<attribute.length; i++) {
				if ( cc.isShuttingDown() || stmt.hasWarning() )
					break;
				// For attribute a and content c the statement reads $pl(\quote(a)::(quote(c)::)).
				String key = new StringBuffer()
					.append("\\").append(Statement.quote(attribute[i]))
					.append("::(").append(Statement.quote(content)).append("::)").toString();
				stmt = conn.createStatement("$pl("+key+")");
				stmt.execute();
				sw = conn.getStringWriter();
				if (sw.getBuffer().length()!=0) {
					sList[i] = sw.getBuffer().toString();
					conn.clearStringWriter();
					conn.addOutSum(sList[i].length());
				}
			}
		}
		
		warnings = conn.getWarnings();
		conn.close();
	}
	
	void write (HttpServletRequest request, HttpServletResponse response) throws IOException {
		String server = request.getServerName();
		int port = request.getServerPort();
		String path = request.getServletPath();
		String url = new StringBuffer().append("http://").append(server).append(":").append(port).append(HTTPConnection.appPath).append(path).toString();
		PrintWriter out = response.getWriter();
		
		out.println("<HTML>");
		out.println("<BODY>");
		out.print("<FORM ACTION='");
		out.print(url);
		// The form posts back to the same servlet path with target Frame4; SOURCE and CONTENT
		// travel as hidden fields.
		out.println("' METHOD='POST' TARGET='Frame4'>");
		
		out.println("<INPUT TYPE=HIDDEN NAME='SOURCE' VALUE='Values'>");
		out.print("<INPUT TYPE=HIDDEN NAME='CONTENT' VALUE='");
		out.print(Code.toHTMLText(content));
		out.println("'>");
				
		out.println("<TABLE NOWRAP>");
		out.println("<TR VALIGN=BOTTOM ALIGN=LEFT>");
		out.print("<TD><B>");
		out.print(Code.toHTMLText(content));
		out.println("</B></TD>");
		if (attribute0 != null) {
			out.print("<TD>");
			out.print(Code.toHTMLText(attribute0));
			out.println(": "); 
			out.println("</TD>");
		}
		if (attribute != null)
			for (int i=0; i<attribute.length; i++) {
				out.print("<TD>");
				out.print(Code.toHTMLText(attribute[i]));
				out.println(": "); 
				out.println("</TD>");
			}
		out.println("</TR>");
		out.println("<TR VALIGN=TOP ALIGN=LEFT>");
		out.print("<TD>");
		// Each column's list is written by writeList under its own field name; the attribute list
		// uses the name ATTRIBUTE.
		cc.writeList(out, "ATTRIBUTE", sAttrList, 3);
		out.println("</TD>");
		if (attribute0 != null) {
			out.println("<TD>");
			cc.writeList(out, attribute0, sList0, 3);
			out.println("</TD>");
		}
		if (attribute != null) {
			for (int i=0; i<attribute.length; i++) {
				out.println("<TD>");
				cc.writeList(out, attribute[i], sList[i], 3);
				out.println("</TD>");
			}
		}
		out.println("</TR>");
		out.println("</TABLE>");
		// Both submit buttons share the name SUBMIT, the parameter that ends the key-attribute
		// scan in the Records constructor, and differ only by value.
		out.println("<INPUT TYPE=SUBMIT NAME='SUBMIT' VALUE='View'>");
		out.println("<INPUT TYPE=RESET VALUE='Reset'>");
		out.println("<INPUT TYPE=SUBMIT NAME='SUBMIT' VALUE='Help'>");
		out.println("</FORM>");
		if (cc.isShuttingDown()) {
			out.println("Process was interrupted and retrieval is not complete possibly.");
		}
		cc.warn(out, warnings);
		out.println("</BODY>");
		out.println("</HTML>");
		out.close();  	
	}
}
