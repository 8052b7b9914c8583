import adc.parser.HtmlException;
import adc.parser.HtmlStreamTokenizer;
import adc.parser.HtmlTag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Vector;

import sun.net.www.protocol.file.FileURLConnection;
import sun.net.www.protocol.ftp.FtpURLConnection;

/**
 * The main task of each thread is to make connection with the host
 * retrieve exchanged information and to update global structures
 */
public class Checkingthread extends Thread
{

    private Urlinfo urlinfo;
    private Results R;
    private Options options;
    private boolean updatedIncluded;
    private int returnedCode;
    private long connectionTime;

    //***************************************************************************
    public Checkingthread(Urlinfo urlinfo, Results R, Options options)
    {
        updatedIncluded = false;
        // The code -5 stands until a verify step or an exception handler sets a result.
        returnedCode = -5;
        this.urlinfo = urlinfo;
        this.R = R;
        this.options = options;
        
    }
    
    //***************************************************************************
    /* SAVES IN THE HASHTABLE THE URLS WHICH HAVE ALREADY BEEN CALCULATED */
    private void logUrlinfo()
    {
        if (R.urlInHashtable(urlinfo.getUrl()) == null)
        {
            R.addUrlinfoInHashTable(urlinfo);
        }
        // This is the final try, so it is counted and recorded here just like the tries recorded
        // before each retry in run().
        urlinfo.incRetry();
        urlinfo.addUrlstate(returnedCode, connectionTime);
        
        // UPDATES ALL THE CONTAINERS INFO IN THE URLINFO
        Vector vectorUrlFromHashtableToDo = R.getVectorUrlFromHashtableToDo(urlinfo.getUrl());
        // Containers recorded by other threads while this URL was in the threads table are merged
        // here. This has to happen before the URL is removed from that table at the end of this
        // method.
        if (vectorUrlFromHashtableToDo != null)
            for (int j = 0; j < vectorUrlFromHashtableToDo.size(); j++)
            {
                urlinfo.addContainer((URL) vectorUrlFromHashtableToDo.elementAt(j));
            }
        // The URL is marked as checked before it leaves the threads table. A page that finds it
        // afterwards then takes the known-URL path in doProceedUrl.
        urlinfo.setChecked(true);
        
        R.setAllUrlsFound(urlinfo.getUrl());
        R.removeUrlInThreadsHashtable(urlinfo.getUrl());
        
    }

    //***************************************************************************
    //Try to transform the current absolute or relative return code as
    // anabsolute URL. If the current return code is already a complete URL,
    // nothing is to change
    private URL makeAbsoluteUrl(String v)
    {
        
        URL u = null;
        
        //First try : if v is an absolute URL no problem;
        try
        {
            u = new URL(v);
        }
        catch (MalformedURLException e)
        {
            //If there are errors it can meant v is a relative URL.
            // It is necessary to verify if there are some problem with
            // the protocol specified.
            try
            {
                //Could be a relative URL
                //Now I try to get the complete absolute URL
                u = new URL(urlinfo.getUrl(), v);
            }
            catch (MalformedURLException f)
            {
                if (options.getDebugMode())
                    System.err.println("Checkingthread:" + getName() + " makeAbsoluteUrl MALFORMED URL EXCEPTION" + " with" + v);
                try
                {
                    //Now I report it as an error URL
                    u = new URL("http://error.error/error?" + v);
                }
                catch (MalformedURLException ff)
                {
                    System.err.println("Checkingthread:" + getName() + " makeAbsoluteUrl MALFORMED URL EXCEPTION " +
                            "has a SERIOUS PROBLEM with" + v);
                }
                
            }
        }
        
        return u;
        
    }

    //***************************************************************************
    // A URL was found by a URL with information
    private void doProceedUrl(String v, int depthAdder)
    {
        URL u = makeAbsoluteUrl(v);
        
        if (options.getDebugMode())
            System.err.println("\n          " + getName() + " found URL " + u + " in " +
                    "\n          ------>" + urlinfo.getUrl());
        
        // If the URL is already known, I only add this page as a container
        Urlinfo anotherUrlinfo = R.urlExists(u);
        // There are three cases: a URL already known, one another thread is checking now, and a
        // new one. Only an already checked URL skips the not-verified counter.
        if (anotherUrlinfo != null)
        {
            if (!anotherUrlinfo.getChecked())
            {
                R.IncNbUrlsNotVerified(urlinfo.getUrl(), u);
                anotherUrlinfo.addContainer(urlinfo.getUrl());
                
            }
            else
            {
                anotherUrlinfo.addContainer(urlinfo.getUrl());
            }
            
        }
        else
        {
            
            //If it is a new URL and there is another thread working on it, I use
            // this same information
            if (R.urlInThreadsHashtable(u))
            {
                R.IncNbUrlsNotVerified(urlinfo.getUrl(), u);
                // While another thread owns u, this page is parked in the to-do table. The owner
                // copies it into its Urlinfo in logUrlinfo.
                R.addContainerInHashtableToDo(urlinfo.getUrl(), u);
                
            }
            
            else
            {
                //If it is a new URL, wanted, with no thread working on it, and
                // I have not yet verified it, I check it...
                Urlinfo newUrlinfo = new Urlinfo(u, urlinfo.getDepth() + depthAdder, this.R.getI());
                
                R.IncNbUrlsNotVerified(urlinfo.getUrl(), u);
                
                // UPDATES ALL THE CONTAINERS INFO TO URLINFO
                Vector vectorUrlFromHashtableToDo = R.getVectorUrlFromHashtableToDo(u);
                if (vectorUrlFromHashtableToDo != null)
                    for (int j = 0; j < vectorUrlFromHashtableToDo.size(); j++)
                    {
                        newUrlinfo.addContainer((URL) vectorUrlFromHashtableToDo.elementAt(j));
                    }
                
                newUrlinfo.addContainer(urlinfo.getUrl());
                
                R.addUrlinfoInVector(newUrlinfo);
                
            }
            
        }
        
        //Work done in all cases - set inclusion in stats
        R.addAnIncludedUrl(urlinfo.getUrl(), u, this.getName());
        
        // COUNTS THE URLS INCLUDED IN THE CONTAINING PAGE
        R.incNbIncludedUrls(urlinfo.getUrl());
        
    }

    //***************************************************************************
    // A URL was found by a URL with information
    private void proceedUrl(String v)
    {
        // Links from anchors and images go one level deeper than the page holding them.
        doProceedUrl(v, 1);
    }

    //***************************************************************************
    // A URL relocated to another location
    private void proceedRelocatedUrl(String v)
    {
        URL u = makeAbsoluteUrl(v);
        
        // If it is a new URL and I have not calculated it until this moment
        Urlinfo anotherUrlinfo = R.urlExists(u);
        // Only a URL that is neither known nor being checked by another thread is queued.
        // Otherwise the redirect target is left to its current owner.
        if ((anotherUrlinfo == null) && (!R.urlInThreadsHashtable(u)))
        {
            // A relocation target keeps the depth of the URL that redirected to it. It gets no
            // container from this page and adds nothing to the inclusion counts.
            Urlinfo newUrlinfo = new Urlinfo(u, urlinfo.getDepth(), this.R.getI());
            
            // UPDATES ALL THE CONTAINERS INFO TO URLINFO
            Vector vectorUrlFromHashtableToDo = R.getVectorUrlFromHashtableToDo(u);
            if (vectorUrlFromHashtableToDo != null)
                for (int j = 0; j < vectorUrlFromHashtableToDo.size(); j++)
                {
                    newUrlinfo.addContainer((URL) vectorUrlFromHashtableToDo.elementAt(j));
                }
            R.addUrlinfoInVector(newUrlinfo);
            
        }
        
    }

    //***************************************************************************
    // A URL was found by a frame URL

    //This URL is different from a normal
    // URL because this is a URL that is not taken into consideration in the
    // depth calculation. If I raise the depth in that case I could provoke a
    // blocking in the total number of threads and thus a blocking of all the
    // program
    private void proceedFrameUrl(String v)
    {
        // Depth 0 is added here, so a page and its frames stay at the same depth.
        doProceedUrl(v, 0);
    }

    //***************************************************************************
    /* INSPECTS THE HTML PAGE AND RETRIEVE THE URLS CONTAINED IN THE PAGE */
    private void getUrlsFromHtmlPage(InputStream in)
    {
        try
        {
            
            // Only start tags are used: A with href, and IMG and FRAME with src. Empty values are
            // skipped.
            HtmlStreamTokenizer tokenizer = new HtmlStreamTokenizer(in);
            HtmlTag t = new HtmlTag();
            
            while (tokenizer.nextToken() != HtmlStreamTokenizer.TT_EOF)
            {
                
                if (tokenizer.getTokenType() == HtmlStreamTokenizer.TT_TAG)
                {
                    HtmlStreamTokenizer.parseTag(tokenizer.getStringValue(), t);
                    // When a tag begins or finishes with <a or </a
                    if (t.getTagType() == HtmlTag.T_A)
                    {
                        if (!t.isEndTag())
                        {
                            if (t.getParam(HtmlTag.P_HREF) != null)
                                if (t.getParam(HtmlTag.P_HREF).length() > 0)
                                    proceedUrl(t.getParam(HtmlTag.P_HREF));
                            
                            //Skip if it is a closing link
                        }
                        //If the tag starts with <Img
                    }
                    else if (t.getTagType() == HtmlTag.T_IMG)
                    {
                        if (!t.isEndTag())
                        {
                            if (t.getParam(HtmlTag.P_SRC) != null)
                                if (t.getParam(HtmlTag.P_SRC).length() > 0)
                                    proceedUrl(t.getParam(HtmlTag.P_SRC));
                            
                        }
                        // Skip if it is the closing tag
                    }
                    // If the tag is a frame
                    else if (t.getTagType() == HtmlTag.T_FRAME)
                    {
                        if (!t.isEndTag())
                        {
                            if (t.getParam(HtmlTag.P_SRC) != null)
                                if (t.getParam(HtmlTag.P_SRC).length() > 0)
                                    proceedFrameUrl(t.getParam(HtmlTag.P_SRC));
                        }
                        // Skip if it is the closing tag
                    }
                    
                    
                }
                
                
            }
            
            
        }
        catch (HtmlException e)
        {
            // A parse error stops reading the page, but links found before the error have already
            // been processed.
            System.err.println("HTMLException " + "Checkingthread:" + getName() +
                    " exception in getUrlsFromHtmlPage with " + urlinfo.getUrl());
            
        }
        catch (IOException f)
        {
            System.err.println("IOExceeption HTMLException " + "Checkingthread:" + getName() +
                    " exception in getUrlsFromHtmlPage with " + urlinfo.getUrl());
        }
    }

    //***************************************************************************
    private boolean continueParsing(URL targetUrl)
    {
        // When both parent and span modes are on, every URL is followed and the base URL is not
        // parsed at all.
        if (options.getParentMode() && options.getSpanMode())
            return true;
        
        URL baseUrl = null;
        String basePath = null;
        URL root = null;
        URL basePathUrl = null;
        boolean isUnderRoot = false;
        boolean isUnderBasePath = false;
        
        try
        {
            baseUrl = new URL(options.getBaseUrl());
            File f = new File(baseUrl.getFile());
            // basePath keeps the directory of the base file with its trailing separator:
            // "/docs/index.html" gives "/docs/".
            basePath = (f.getPath()).substring(0, (f.getPath()).lastIndexOf(f.getName()));
            if (baseUrl.getProtocol() == "file")
            {
                root = new URL(baseUrl.getProtocol() + ":/" + baseUrl.getHost());
                basePathUrl = new URL(baseUrl.getProtocol() + ":/" + baseUrl.getHost() + basePath);
            }
            else
            {
                String port = (baseUrl.getPort() == -1) ? "" : ":" + baseUrl.getPort();
                root = new URL(baseUrl.getProtocol() + "://" + baseUrl.getHost() + port);
                basePathUrl = new URL(baseUrl.getProtocol() + "://" + baseUrl.getHost() + port + basePath);
            }
        }
        catch (Exception f)
        {
            System.err.println("Checkingthread:" + getName() +
                    " SERIOUS EXCEPTION in compareWith with " + urlinfo.getUrl());
            // If the base URL from the options cannot be parsed, nothing is followed.
            return (false);
        }
        if (targetUrl.toString().length() < root.toString().length())
        {
            isUnderRoot = false;
        }
        else
        {
            isUnderRoot = targetUrl.toString().substring(0, root.toString().length()).compareTo(root.toString()) == 0;
        }
        if (isUnderRoot)
        {
            if (targetUrl.toString().length() < basePathUrl.toString().length())
            {
                isUnderBasePath = false;
            }
            else
            {
                isUnderBasePath = targetUrl.toString().substring(0, basePathUrl.toString().length()).compareTo(basePathUrl.toString()) == 0;
            }
        }
        else isUnderBasePath = true;
        if (isUnderRoot && isUnderBasePath) return true;
        if (!isUnderRoot && !options.getSpanMode()) return false;
        if (!isUnderRoot) return true;
        
        return (options.getParentMode());
    }

    //***************************************************************************
    /* VERIFY THE HTTP CONNECTION */
    public int verifyHttpConnection()
    {
        HttpURLConnection con = null;
        long start = 0;
        try
        {
            // TO PREVENT US OF THE AUTOMATIC REDIRECTION TO ANOTHER URL
            HttpURLConnection.setFollowRedirects(false);
            con = (HttpURLConnection) urlinfo.getUrl().openConnection();
            start = System.currentTimeMillis();
            // The connection time covers only the wait for the status line.
            returnedCode = con.getResponseCode();
            connectionTime = System.currentTimeMillis() - start;
            //** ON INSCRIT LE MESSAGE DANS LA HASHTABLE DES MESSAGES HTTP
            if (!(R.isHttpMessageInTable(returnedCode)))
            {
                String message = con.getResponseMessage();
                R.addHttpMessageInTable(returnedCode, message);
            }
            
            
            switch (returnedCode)
            {
                case HttpURLConnection.HTTP_OK:
                    // The depth option 999 means there is no depth limit.
                    if ((urlinfo.getDepth() < options.getDepth()) || (options.getDepth() == 999))
                    {
                        String contentType = con.getContentType();
                        if (contentType != null)
                        {
                            if ((contentType.compareTo("text/") > 0) && (continueParsing(urlinfo.getUrl())))
                            {
                                R.addIncluded(new Included(urlinfo.getUrl(), R.getReport(), options));
                                // The page is analyzed only while its depth
                                //is below the depth specified
                                getUrlsFromHtmlPage(con.getInputStream());
                            }
                            
                        }
                        else
                        {
                            if (options.getDebugMode())
                                System.err.println("Unknown content type for " + urlinfo.getUrl().toString());
                            
                        }
                    }
                    
                    break;
                
                // THE REQUESTED FILE HAS BEEN MOVED
                case HttpURLConnection.HTTP_MOVED_PERM:
                    // A missing or malformed Location header leaves the relocation as null.
                    String location = con.getHeaderField("Location");
                    try
                    {
                        urlinfo.setRelocation(new URL(location));
                    }
                    catch (MalformedURLException e)
                    {
                        urlinfo.setRelocation(null);
                    }
                    if (continueParsing(urlinfo.getUrl()))
                    {
                        proceedRelocatedUrl(location);
                    }
                    break;
                
                // THE REQUESTED FILE HAS BEEN MOVED
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    location = con.getHeaderField("Location");
                    try
                    {
                        urlinfo.setRelocation(new URL(location));
                    }
                    catch (MalformedURLException e)
                    {
                        urlinfo.setRelocation(null);
                    }
                    if (continueParsing(urlinfo.getUrl()))
                    {
                        proceedRelocatedUrl(location);
                    }
                    break;
                
                
            }
            con.disconnect();
            // The return value is always 0 and run() ignores it. The outcome is kept in
            // returnedCode.
            return 0;
            
        }
        catch (Exception e)
        {
            if (options.getDebugMode())
                System.err.println("Checkingthread:" + getName() +
                        " exception in verifyHttpConnection with " + urlinfo.getUrl() + " :Error on opening connection\n");
            connectionTime = System.currentTimeMillis() - start;
            // The code -3 means the connection could not be opened or read. Here it also covers
            // failures while parsing the page.
            returnedCode = -3;
            
            return 0;
        }
        
    }

    //***************************************************************************
    /* VERIFY THE FTP CONNECTION */
    public int verifyFtpConnection()
    {
        long start = 0;
        FtpURLConnection con;
        try
        {
            start = System.currentTimeMillis();
            con = (FtpURLConnection) urlinfo.getUrl().openConnection();
            connectionTime = System.currentTimeMillis() - start;
        }
        catch (IOException e)
        {
            if (options.getDebugMode())
                System.err.println("Checkingthread:" + getName() +
                        " exception in verifyFtpConnection with " + urlinfo.getUrl() + " :Error on opening connection\n");
            connectionTime = System.currentTimeMillis() - start;
            
            returnedCode = -3;
            
            return 0;
        }
        
        InputStream in = null;
        try
        {
            start = System.currentTimeMillis();
            in = con.getInputStream();
            
            // For FTP and file, the connection time is replaced by the time taken to open the
            // stream.
            connectionTime = System.currentTimeMillis() - start;
            // A stream that opens counts as 200, since these protocols have no HTTP status.
            returnedCode = 200;
            
            if ((urlinfo.getDepth() < options.getDepth()) || (options.getDepth() == 999))
            {
                String contentType = con.getContentType();
                if (contentType != null)
                {
                    if ((contentType.compareTo("text/") > 0) && (continueParsing(urlinfo.getUrl())))
                    {
                        R.addIncluded(new Included(urlinfo.getUrl(), R.getReport(), options));
                        // The page is analyzed only while its depth is
                        //below the depth specified
                        getUrlsFromHtmlPage(in);
                    }
                    
                }
                else
                {
                    if (options.getDebugMode())
                        System.err.println("Unknown content type for " + urlinfo.getUrl().toString());
                }
            }
            
            return 1;
            
        }
        catch (IOException e)
        {
            connectionTime = System.currentTimeMillis() - start;
            if (options.getDebugMode())
                System.err.println("Checkingthread:" + getName() +
                        " exception in verifyFtpConnection with " + urlinfo.getUrl() + " :Error on opening connection\n");
            // The code -4 means the connection was made but its stream could not be opened.
            returnedCode = -4;
            
            return 0;
        }
        finally
        {
            // Closes the stream that was opened, and with it the FTP connection
            try
            {
                // The stream is closed only after getUrlsFromHtmlPage has read from it, so the
                // parse always sees an open stream.
                if (in != null) in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    //***************************************************************************
    /* VERIFY THE FILE CONNECTION */
    public int verifyFileConnection()
    {
        long start = 0;
        FileURLConnection con;
        try
        {
            start = System.currentTimeMillis();
            con = (FileURLConnection) urlinfo.getUrl().openConnection();
            connectionTime = System.currentTimeMillis() - start;
        }
        catch (IOException e)
        {
            if (options.getDebugMode())
                System.err.println("Checkingthread:" + getName() +
                        " exception in verifyFileConnection with " + urlinfo.getUrl() + " :Error on opening connection\n");
            connectionTime = System.currentTimeMillis() - start;
            
            returnedCode = -3;
            
            return 0;
        }
        
        InputStream in = null;
        try
        {
            start = System.currentTimeMillis();
            in = con.getInputStream();
            connectionTime = System.currentTimeMillis() - start;
            returnedCode = 200;
            
            if ((urlinfo.getDepth() < options.getDepth()) || (options.getDepth() == 999))
            {
                String contentType = con.getContentType();
                if (contentType != null)
                {
                    if ((contentType.compareTo("text/") > 0) && (continueParsing(urlinfo.getUrl())))
                    {
                        R.addIncluded(new Included(urlinfo.getUrl(), R.getReport(), options));
                        // The page is analyzed only while its depth is
                        //below the depth specified
                        getUrlsFromHtmlPage(in);
                    }
                    
                }
                else
                {
                    if (options.getDebugMode())
                        System.err.println("Unknown content type for " + urlinfo.getUrl().toString());
                }
            }
            
            return 1;
            
        }
        catch (IOException e)
        {
            connectionTime = System.currentTimeMillis() - start;
            if (options.getDebugMode())
                System.err.println("Checkingthread:" + getName() +
                        " exception in verifyFileConnection with " + urlinfo.getUrl() + " :Error on opening connection\n");
            returnedCode = -4;
            
            return 0;
        }
        finally
        {
            // Closes the stream that was opened
            try
            {
                if (in != null) in.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    //***************************************************************************
    /*CONNECTION TO THE HOST TO YIELD ANY INFORMATION ABOUT THE URL */
    //The behavior of the thread depends of the protocol we try to verify
    public void run()
    {
        long start = 0;
        try
        {
            //Before to try to verify a Url we try to be sure that the host
            // of this Url exists in the DNS. If not inetaddress the UnkonwnHostException
            // is launched and the state of the Url verification is changed to
            // "NoUnknownHost": -2 and the connection time specifies the time
            // used to find this unknown host in the DNS
            if ((urlinfo.getUrl().getProtocol().equals("http")) || (urlinfo.getUrl().getProtocol().equals("ftp")))
            {
                start = System.currentTimeMillis();
                InetAddress.getByName(urlinfo.getUrl().getHost());
                // This lookup time is kept only if the verify step fails before it sets its own
                // time.
                connectionTime = System.currentTimeMillis() - start;
            }
            if (urlinfo.getUrl().getProtocol().equals("http"))
                verifyHttpConnection();
            else if (urlinfo.getUrl().getProtocol().equals("ftp"))
                verifyFtpConnection();
            else if (urlinfo.getUrl().getProtocol().equals("file"))
                verifyFileConnection();
            
            else returnedCode = -1;
            
            // Every try waits 500 ms, including tries that lead to a retry.
            Thread.sleep(500);
            
        }
        catch (InterruptedException e)
        {
            System.err.println("interrupted");
            
            connectionTime = System.currentTimeMillis() - start;
            // The code -5 is both the starting value and the result of an interrupted pause.
            returnedCode = -5;
            
        }
        catch (UnknownHostException f)
        {
            if (options.getDebugMode())
                System.err.println("Unknown host in the DNS:" + urlinfo.getUrl().getHost());
            
            connectionTime = System.currentTimeMillis() - start;
            // The code -2 means unknown host. The time recorded is the time spent on the failed
            // lookup.
            returnedCode = -2;
            
            
        }
        
        // A problem (negative code, or HTTP 400 and above): this try is recorded and the URL is tried again
        if (((returnedCode < 0) || (returnedCode >= 400)) && (urlinfo.getRetry() + 1 < options.getRetry()))
        {
            // Retries happen by calling run() again on this same thread, so every try repeats the
            // DNS lookup and the 500 ms pause. With a retry option of 3, the tries at retry count
            // 0 and 1 are recorded here and run again. The third try (count 2) fails the test 3 <
            // 3 and goes to logUrlinfo, which records it too, so there are three tries and three
            // states. With an option of 1 or less, only one try is made.
            urlinfo.incRetry();
            urlinfo.addUrlstate(returnedCode, connectionTime);
            run();
            return;
        }
        logUrlinfo();
        
    }

    //***************************************************************************
}
