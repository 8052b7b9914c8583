/*
 * Stand-in for the adc.parser HTML tokenizer library, which no registry
 * serves: the checked exception that HtmlStreamTokenizer.parseTag throws
 * on text that is not a tag. Written from its one caller, Checkingthread.
 */
package adc.parser;

public class HtmlException extends Exception {

    public HtmlException(String message) {
        super(message);
    }
}
