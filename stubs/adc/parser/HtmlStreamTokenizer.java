/*
 * Stand-in for the adc.parser HTML tokenizer library, which no registry
 * serves: splits an HTML stream into tags, text and comments, and parses a
 * tag's name and attributes. Only what Checkingthread.getUrlsFromHtmlPage calls.
 */
package adc.parser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class HtmlStreamTokenizer {

    public static final int TT_EOF = -1;
    public static final int TT_TEXT = -2;
    public static final int TT_TAG = -3;
    public static final int TT_COMMENT = -4;

    private InputStream in;
    private int next; // the character read ahead (-1 at the end), -2 when none is
    private int tokenType;
    private StringBuffer value = new StringBuffer();

    public HtmlStreamTokenizer(InputStream in) {
        this.in = new BufferedInputStream(in);
        next = -2;
    }

    private int read() throws IOException {
        int c = (next == -2) ? in.read() : next;
        next = -2;
        return c;
    }

    private int peek() throws IOException {
        if (next == -2) next = in.read();
        return next;
    }

    public int nextToken() throws IOException {
        value.setLength(0);
        int c = read();
        if (c == -1) return tokenType = TT_EOF;
        if (c != '<') {
            while (c != -1 && c != '<') {
                value.append((char) c);
                c = peek() == '<' ? -1 : read();
            }
            return tokenType = TT_TEXT;
        }
        int quote = 0;
        while ((c = read()) != -1) {
            if (value.length() == 3 && value.toString().equals("!--")) {
                return tokenType = readComment(c);
            }
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                break;
            }
            value.append((char) c);
        }
        return tokenType = TT_TAG;
    }

    // Reads a comment up to "-->"; its text is what stands between "<!--" and "-->".
    private int readComment(int c) throws IOException {
        value.setLength(0);
        while (c != -1) {
            value.append((char) c);
            int n = value.length();
            if (n >= 3 && value.substring(n - 3).equals("-->")) {
                value.setLength(n - 3);
                break;
            }
            c = read();
        }
        return TT_COMMENT;
    }

    public int getTokenType() { return tokenType; }

    public String getStringValue() { return value.toString(); }

    // Fills tag from the text between '<' and '>': its name and its attributes.
    public static void parseTag(String value, HtmlTag tag) throws HtmlException {
        String s = value.trim();
        tag.endTag = s.startsWith("/");
        if (tag.endTag) s = s.substring(1);
        int i = 0;
        while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && s.charAt(i) != '/') i++;
        String name = s.substring(0, i).toUpperCase();
        if (name.length() == 0 || !(Character.isLetter(name.charAt(0)) || name.charAt(0) == '!' || name.charAt(0) == '?'))
            throw new HtmlException("Not a tag: <" + value + ">");
        tag.tagType = name.equals("A") ? HtmlTag.T_A : name.equals("FRAME") ? HtmlTag.T_FRAME
                : name.equals("IMG") ? HtmlTag.T_IMG : HtmlTag.T_UNKNOWN;
        tag.params.clear();
        while (i < s.length()) {
            while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '/')) i++;
            int start = i;
            while (i < s.length() && "= \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String param = s.substring(start, i).toLowerCase();
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            String v = "";
            if (i < s.length() && s.charAt(i) == '=') {
                i++;
                while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
                char q = i < s.length() ? s.charAt(i) : ' ';
                if (q == '"' || q == '\'') {
                    int end = s.indexOf(q, i + 1);
                    if (end < 0) end = s.length();
                    v = s.substring(i + 1, end);
                    i = end + 1;
                } else {
                    start = i;
                    while (i < s.length() && !Character.isWhitespace(s.charAt(i))) i++;
                    v = s.substring(start, i);
                }
            }
            if (param.length() > 0 && !tag.params.containsKey(param)) tag.params.put(param, v.trim());
        }
    }
}
