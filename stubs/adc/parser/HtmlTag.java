/*
 * Stand-in for the adc.parser HTML tokenizer library, which no registry
 * serves: a tag parsed by HtmlStreamTokenizer.parseTag. Only what
 * Checkingthread.getUrlsFromHtmlPage calls.
 */
package adc.parser;

import java.util.Hashtable;

public class HtmlTag {

    public static final String P_HREF = "href";
    public static final String P_SRC = "src";

    static final int T_UNKNOWN = 0;
    public static final int T_A = 1;
    public static final int T_FRAME = 38;
    public static final int T_IMG = 50;

    int tagType;
    boolean endTag;
    Hashtable params = new Hashtable();

    public int getTagType() { return tagType; }

    public boolean isEndTag() { return endTag; }

    public String getParam(String name) {
        return (String) params.get(name.toLowerCase());
    }
}
