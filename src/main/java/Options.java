/*
 * Holds the command-line settings and, once the report is opened, the report file's stream and
 * writer, as one mutable object shared by the checker code. The constructor sets defaults, the
 * package-private setters are called during argument parsing and report setup, and the public
 * getters are read afterwards. printOptions dumps every setting to standard error in debug mode,
 * and printHelp prints the usage text to standard output. Setters store values as given, with no
 * range checks.
 */
import java.io.FileOutputStream;
import java.io.PrintWriter;

/*
    Options instance stores all flags the user set.
*/

class Options {
    private boolean debugMode;
    /**
     * Set by -n; default 1.
     */
    private int retry;
    /**
     * Set by -r; the default 0 makes main print the single-link report and base its exit status on
     * the starting URL.
     */
    private int depth;
    /**
     * Default "report.html"; printHtmlHeader refuses to run if this file already exists.
     */
    private String outputFile;
    /**
     * Null until printHtmlHeader creates the report file; stays null with --nofile.
     */
    private PrintWriter outputWriter;
    private FileOutputStream outputStream;
    /**
     * This flag and urlMode record which input form was accepted; argument parsing succeeds only
     * when one of them is true.
     */
    private boolean htmlMode;
    private String baseUrl;
    private boolean urlMode;
    private boolean badOnly;
    private boolean span;
    /**
     * Main's loop waits while this many threads besides main are active.
     */
    private int threadNumber;
    /**
     * Used only to initialise threadNumber; -t replaces the value.
     */
    private int defaultThreadNumber=10;
    private boolean longFormat;
    private boolean pipeMode;
    private boolean parentMode;
    /**
     * When true no file is opened, so report lines reach standard output only in pipe mode and are
     * dropped otherwise.
     */
    private boolean noFileReport;

    /**
     * Defaults are one try, depth 0, "report.html" as output, 10 threads and every flag off.
     */
    public Options() {
        debugMode=false;
        retry=1;
        depth=0;
        parentMode=false;
        outputFile=new String("report.html");
        htmlMode=false;
        baseUrl=new String("");
        urlMode=false;
        longFormat=false;
        badOnly=false;
        span=false;
        threadNumber=defaultThreadNumber;
        pipeMode=false;
        noFileReport=false;
    }


    /**
     * Written to standard error so debug output stays apart from a report printed to standard
     * output in pipe mode.
     */
    public void printOptions(){
        System.err.println("Options:");
        System.err.println("debug mode:"+debugMode);
        System.err.println("span mode:"+span);
        System.err.println("nb retry:"+retry);
        System.err.println("depth:"+depth);
        System.err.println("output file:"+outputFile);
        System.err.println("html mode:"+htmlMode);
        System.err.println("base url:"+baseUrl);
        System.err.println("url mode:"+urlMode);
        System.err.println("bad only:"+badOnly);
        System.err.println("thread number:"+threadNumber);
        System.err.println("long format mode:"+longFormat);
        System.err.println("pipe mode:"+pipeMode);
        System.err.println("Parent mode:"+parentMode);
        System.err.println("No file report:"+noFileReport);
    }



    public boolean getParentMode() { return parentMode; }
    public boolean getDebugMode() { return debugMode; }
    public int getRetry() { return retry; }
    public int getDepth() { return depth; }
    public String getOutputFile() { return outputFile; }
    public boolean getPipeMode() { return pipeMode;}
    public boolean getNoFileReport() { return noFileReport; }
    public boolean getHtmlMode() { return htmlMode; }
    public String getBaseUrl() { return baseUrl; }
    public boolean getUrlMode() { return urlMode; }
    public boolean getBadOnly() { return badOnly; }
    public boolean getSpanMode() { return span ; }
    public boolean getLongFormatMode() { return longFormat; }
    public int getThreadNumber() { return threadNumber; }
    public PrintWriter getOutputWriter() { return outputWriter; }
    public FileOutputStream getOutputStream() { return outputStream; }

    /**
     * Package-private, so only code in the same package can change settings; a negative -t or -r
     * value is stored as is.
     */
    void setDebugMode(boolean b) { debugMode = b; }
    void setParentMode(boolean b) { parentMode=b; }
    void setRetry(int r) { retry=r;}
    void setDepth(int d) { depth=d; }
    void setOutputFile(String f) { outputFile=f; }
    void setOutputWriter(PrintWriter w){ outputWriter=w;}
    void setOutputStream(FileOutputStream f) { outputStream=f;}
    void setPipeMode(boolean b) { pipeMode=b; }
    void setNoFileReport(boolean b) {  noFileReport=b; }
    void setHtmlMode(boolean b) { htmlMode=b; }
    void setBaseUrl(String s) { baseUrl=s; }
    void setUrlMode(boolean b) { urlMode=b; }
    void setBadOnly(boolean b) { badOnly=b ; }
    void setSpanMode(boolean b) { span=b; }
    void setThreadNumber(int t ) { threadNumber=t; }
    void setLongFormatMode(boolean b) { longFormat=b; }


    /**
     * Printed to standard output; the parser returns false right after it, so no checking runs.
     */
    public void printHelp() {
          System.out.println("\n");
          System.out.println("CheckUrl HELP");
          System.out.println("-------------");
          System.out.println("Usage: java Checkurl [-n numberretry] [-vbdspl] [-t number] [--nofile] [--parent] [-r depth] [-o outputfile]  url");
          System.out.println("url   Specify an individual Url to check");
          System.out.println("or");
          System.out.println("Usage: java Checkurl [-n numberretry] [-vbdspl] [-t number] [--parent] [-r depth] [-o outputfile]  -f htmlfilename");
          System.out.println("-f htmlfilename   Specify the name of an HTML file in input to check all urls in this file.");
          System.out.println();
          System.out.println("Options:");
          System.out.println("-b (--badonly)   Only shows bad Urls in report file, i.e response code<>200. Default=false");
          System.out.println("-d (--debug)     Debug mode - for future developpers. Default=false");
          System.out.println("-l (--long)      Long format report. Gives more details about each verified links in the report file (connection time, details about each retry). Default=false");
          System.out.println("-n number        Indicates the number of times a connection will be tested in case of a problem.Default=1");
          System.out.println("--nofile         Do no write a report on a file. It's for use with a CGI script (which only need to print report on standard output)");
          System.out.println("-o outputfile    Specify the name of the report file. It's in HTML format. Default=\"report.html\"");
          System.out.println("-p (--pipe)      Prints report on standard output (and also in a file). It's in HTML format, it's for using CheckUrl in a CGI script. Default=false");
          System.out.println("--parent         Parent mode. Allow CheckUrl to follow links that are in a parent directory of begining Url. Default=false");
          System.out.println("-r depth         Recursive mode. Indicate the depth to check in the base Url,and CheckUrl will follow the links found on the page. If you want infinite depth, enter 999. Default=0");
          System.out.println("-s (--span)      Span mode. Allow CheckUrl to follow links that are not on the same host than beginning Url. Default:false");
          System.out.println("-t (--threads)   Number of threads that are running. A bigger value will give a faster result. Default is 10");
          System.out.println("\n");
          System.out.println("CheckUrl made by Marc Lenoir and Paul Girard  (c) 1998");
          System.out.println("\n");
    }

}
