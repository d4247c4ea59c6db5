/*
 * Converts between Java strings, bytes and the two text encodings the servlet uses: HTML numeric
 * character references and URL query strings. Code itself is a ByteArrayOutputStream. Its string
 * constructors encode text into its buffer, and its byte constructors adopt an existing array as
 * that buffer. Incoming query bytes are decoded with fromQueryString and then fromHTMLText, and
 * pages escape their output with toHTMLText and toQueryString.
 */
package Sav.Servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class Code extends ByteArrayOutputStream {

  public Code(String s) {
    super(s.length());
    OutputStreamWriter os = new OutputStreamWriter(this);
    try {
      os.write(s, 0, s.length());
      // Closing the writer flushes the encoded bytes into this buffer; until then they may still
      // sit inside the writer.
      os.close();
    }
    catch (IOException e) { }
  }

  public Code(String s, String enc) throws UnsupportedEncodingException {
    super(s.length());
    OutputStreamWriter os;
    if (enc == null)
      os = new OutputStreamWriter(this);
    else
      os = new OutputStreamWriter(this, enc);
    try {
      os.write(s, 0, s.length());
      os.close();
    }
    catch (IOException e) { }
  }

  public Code(byte[] in) {
    super();
    count = in.length;
    // The array is adopted as the buffer, not copied, so changes through either reference are
    // shared.
    buf = in;
  }

  public Code(byte[] in, int count) {
    super();
    this.count = count;
    buf = in;
  }

  public static String fromHTMLText(String html) {
    char c;
    char[] code = new char[html.length()];
    int p = 0;
    for (int k = 0; k < code.length; k++)
      if ((c = html.charAt(k)) == '&' && k + 4 < code.length
          && html.charAt(k+1) == '#' && isDecimal(html, k+2, 3)) {
        // "&#nnn": three decimal digits follow the "&#" prefix
        k += 2;
        // Example: "a&#060b" becomes "a<b". No trailing ';' is expected, which matches what
        // toHTMLText writes.
        code[p++] = (char) Integer.parseInt(html.substring(k, k+3));
        k += 2;
      } else
        code[p++] = c;
    return new String(code, 0, p);
  }

  private static boolean isDecimal(String s, int from, int len) {
    for (int i = from; i < from + len; i++) {
      char d = s.charAt(i);
      if (d < '0' || d > '9')
        return false;
    }
    return true;
  }

  public static String fromQueryString(String s, String enc) throws UnsupportedEncodingException {
    return fromQueryString(new Code(s, enc).buf);
  }

  public static String fromQueryString(byte[] in) {
    return fromQueryString(in, 0, in.length);
  }

  public static String fromQueryString(byte[] in, int offset, int length) {
    byte[] out = new byte[length];
    int limit = offset + length;
    int p = 0;
    for (int k = offset; k < limit; k++) {
      char c;
      // A '%' is decoded only when two more bytes exist; otherwise it is copied literally.
      // Example: "%41" gives 4, shifted left by 4 and or'ed with 1, which is byte 0x41.
      if ((c = (char) (in[k] & 0xFF)) == '%' && k + 2 < limit) {
        c = (char)in[++k];
        // Bytes up to '9' are read as digits, up to 'F' as uppercase hex, and anything else as
        // lowercase hex; no other validity check is made.
        if (c <= '9') 
          out[p]    = (byte)(c - '0');
        else if (c <= 'F') 
          out[p]    = (byte)(c - 'A' + 10);
        else 
          out[p]    = (byte)(c - 'a' + 10);
        out[p] <<= 4;
        c = (char)in[++k];
        if (c <= '9') 
          out[p]   |= (byte)(c - '0');
        else if (c <= 'F') 
          out[p]   |= (byte)(c - 'A' + 10);
        else 
          out[p]   |= (byte)(c - 'a' + 10);
      } else if (c == '+')
        out[p] = (byte)' ';
      else 
        out[p] = (byte)c;
      p++;
    }
    // The output is never longer than the input, because each escape shrinks three bytes to one.
    // toString decodes the first p bytes with the platform default charset.
    return new Code(out, p).toString();
  } 

  /**
   * Returns the whole backing array, which can be longer than getCount; only the first getCount
   * bytes are content.
   */
  public byte[] getBuf() {
    return buf;
  }

  public int getCount() {
    return count;
  }

  public static String toHTMLText(String s) {
    char [] chars = s.toCharArray();
    StringBuffer sb = new StringBuffer();
    for (int k = 0; k < chars.length; k++)
      if (chars[k] > '>' || chars[k] < '&')
        sb.append(chars[k]);
      else if (chars[k] == '>')
        sb.append("&#062");
      else if (chars[k] == '<')
        sb.append("&#060");
      else if (chars[k] == '\'')
        sb.append("&#039");
      else if (chars[k] == '&')
        sb.append("&#038");
      else if (chars[k] == '\"')
        sb.append("&#034");
      else 
        sb.append(chars[k]);
    return sb.toString();
  }

  public static String toQueryString(String s) {
    char [] chars = s.toCharArray();
    StringBuffer sb = new StringBuffer();
    for (int k = 0; k < chars.length; k++)
      if (chars[k] == ' ')
        sb.append('+');
      else if (chars[k] < '@') {
        sb.append('%');
        sb.append(Character.forDigit((chars[k] >> 4) & 0x0f, 16));
        sb.append(Character.forDigit(chars[k] & 0x0f, 16));
      } else 
        sb.append(chars[k]);
    return sb.toString();
  }

}
