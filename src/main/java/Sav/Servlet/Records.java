/*
 * Builds an HTML table of records for one content, selected by the key values posted in the
 * request. The constructor turns the request parameters into the quoted selector text, fill() runs
 * one $pt statement built from it and keeps the listing text and warnings, and write() renders
 * that text as table rows. Call the three in that order: write() reads listText and warnings set
 * by fill(). When neither CONTENT nor ATTRIBUTE was posted, fill() does nothing and write() prints
 * an error page.
 */
package Sav.Servlet;

import Sav.Processor.PList;
import Sav.Z.DBConnection;
import Sav.Z.Fielder;
import Sav.Z.Statement;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class Records {

	HTTPConnection cc;			// connection object
	String content;				// requested base of contents
	String contentAttribute;	// requested attribute
	String[] attribute;				// list of other requested attributes
	
	StringBuffer contentValues;	// selected contents
	StringBuffer attributeValues;	// values of key attributes
	String listText;			// result of listing
	PList warnings;
	
	Records (HTTPConnection cc, Parameters params) {
		this.cc = cc;
		
		// content attribute
		content = params.getValue ("CONTENT");
		// The content name also serves as the first column requested; write() uses it as the bold
		// header cell.
		contentAttribute = content;
		attribute = params.getValues ("ATTRIBUTE");
		// Leaves contentValues and attributeValues null; fill() and write() repeat this test
		// before using them.
		if (contentAttribute == null && attribute == null) 
			return;
		
		// concatenating selected content keys
		contentValues = new StringBuffer();
		contentValues.append(Statement.quote(content)).append(":");
		// Reads the parameter whose name is the content name, giving the chosen content keys.
		String[] values = params.getValues (content);
		if (values != null) {
			// Several keys are wrapped in braces, one key stands alone: values a and b give
			// quote(content):{quote(a),quote(b)}, while just a gives quote(content):quote(a).
			if (values.length>1)
				contentValues.append("{");
			contentValues.append(Statement.quote(values[0]));
			for (int i=1; i<values.length; i++) 
				contentValues.append(",").append(Statement.quote(values[i]));
			if (values.length>1)
				contentValues.append("}");
		}
		
		// concatenating values of key attributes up to the SUBMIT parameter
		boolean noKey = true;
		int n = params.getNames().length;
		// Starts at the parameter after the one at params.getIndex() and stops at SUBMIT or the
		// end; if none lie between, attributeValues stays null.
		int i = params.getIndex()+1;
		// Each name becomes name:value, or name:{v1,v2} for several values, joined by commas.
		while (i<n && !params.getName(i).equals("SUBMIT")) {
			if (noKey) {
				noKey = false;
				attributeValues = new StringBuffer();
			}
			else
				attributeValues.append(",");
			
			values = params.getValues(i);
			attributeValues.append(Statement.quote(params.getName(i))).append(":");
			if (values.length>1)
				attributeValues.append("{");
			attributeValues.append(Statement.quote(values[0]));
			for (int j=1; j<values.length; j++)
				attributeValues.append(",").append(Statement.quote(values[j]));
			if (values.length>1)
				attributeValues.append("}"); 
			i++;
		}	
	}
	
	void fill() throws IOException {
		if (contentAttribute == null && attribute == null)
			return;
		
		DBConnection conn = new DBConnection (false);
		conn.setCommutator(cc.comm);
		conn.setOutLimit();

		// compose request
		StringBuffer query = new StringBuffer();
		// Produces $pt(contentValues(attributeValues),content[,$WebPage],attr1,...), leaving out
		// the parenthesised part when no key attributes were posted.
		query.append("$pt(").append(contentValues);
		if ( attributeValues != null ) {
			query.append("(").append(attributeValues).append(")");
		}
		if (contentAttribute != null) {
			query.append(",");
			query.append(Statement.quote(content));
			// $WebPage is requested only when the base defines it, so the query never names an
			// attribute the base lacks.
			if ( conn.getBase().get("$WebPage") != null ) 	// optional attribute
				query.append(",$WebPage");
		}
		if (attribute != null) {
			for (int i=0; i<attribute.length; i++) {
				query.append(","); query.append(Statement.quote(attribute[i]));
			}
		}
		query.append(")");
		
		conn.createStatement(query.toString()).execute();
		StringWriter sw = conn.getStringWriter();
		// Empty output leaves listText null, which write() takes as no rows.
		if (sw.getBuffer().length()!=0)
			listText = sw.getBuffer().toString();
		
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
		if (contentAttribute == null && attribute == null) {
			out.print("Error: No selected attribute names");
			out.println("</BODY>");
			out.println("</HTML>");
			out.close();
			return;
		}
		
		try {
			out.println("<TABLE RULES=ALL BORDER=1>");
			if (listText == null) {
				// The finally block still closes the table and writes any warnings.
				return;
			}
			out.println("<TR VALIGN=BOTTOM ALIGN=LEFT>");
			if (contentAttribute != null) {
				out.print("<TD><B>");
				out.println(Code.toHTMLText(contentAttribute));
				out.println("</B></TD>");
			}
			if (attribute != null) {
				for (int i=0; i<attribute.length; i++) {
					out.print("<TD>");
					out.println(Code.toHTMLText(attribute[i]));
					out.println("</TD>");
				}
			}
			out.println("</TR>");
			int instance = 0;
			LineNumberReader lnr = new LineNumberReader (new StringReader(listText));
			// The first line is a header; only its second field is checked, to see whether it
			// names $WebPage.
			String line = lnr.readLine();
			boolean webReferences = false;
			if (contentAttribute != null) {
				Fielder fld = new Fielder(line);
				if (fld.hasNext()) {
					fld.nextField();	// instance field
					if (fld.hasNext()) {
						String fld1 = fld.nextField(); 	// attribute reference
						int i = 0;
						switch (fld1.charAt(i)) {
						// One leading backslash or slash, and a second slash after it, are skipped
						// before matching: for //$WebPage the match starts at index 2.
						case '\\':
						case '/':
							i++;
							if (fld1.charAt(i)=='/') 
								i++;
						}
						webReferences = fld1.regionMatches(i, "$WebPage", 0, 8);
					}
				}
			}
			line = lnr.readLine();
			while (line != null) {
				// Stops writing rows once the connection is shutting down; the finally block notes
				// the interruption.
				if (cc.isShuttingDown()) {
					return;
				}
				
				out.println("<TR ALIGN=LEFT>");
				Fielder fld = new Fielder(line);
				if (fld.hasNext()) {
					int attrCount = 0;
					instance++;
					out.println("<TD>");
					String s = fld.nextField();
					// With web references, each row's second field is the link target for the
					// first cell and gets no column of its own; an empty target gives plain text.
					if (webReferences) {
						String ref = fld.nextField();
						if (ref.length()>0) {
							out.print("<A HREF='");
							out.print(Code.toHTMLText(ref));
							out.print("'> "); 
							out.print(Code.toHTMLText(s));
							out.println("</A>");
						}
						else 
							out.println(Code.toHTMLText(s));
					}
					else 
						out.println(Code.toHTMLText(s));
					out.println("</TD>");
					attrCount++;
					while (fld.hasNext()) {
						s = fld.nextField();
						out.print("<TD>");
						out.println(Code.toHTMLText(s));
						out.println("</TD>");
						attrCount++;
					}
					out.println("</TR>");
				}
				line = lnr.readLine();
			}
		}
		finally {
			out.println("</TABLE>");

			if (cc.isShuttingDown()) {	// while retrieving results
				out.println("Process was interrupted and retrieval is not complete possibly.");
			}

			cc.warn(out, warnings );
			out.println("</BODY>");
			out.println("</HTML>");
			out.close();
		}
	}
}
