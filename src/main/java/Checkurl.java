/*
 * Checks a starting URL, or every link in a local HTML file, and writes an HTML report. main
 * parses the arguments into the shared Options, opens the report file, then repeatedly takes the
 * next queued Urlinfo and hands it to a new Checkingthread, waiting while the number of active
 * threads besides main equals the configured count. It stops once the queue stays empty and no
 * worker is alive. It then writes either a single-link summary or calls forceReport, adds the
 * footer, closes the file and sets the exit status. printHtmlHeader must run before any
 * printReport call that writes to the file.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
     The CheckUrl program recursively checks urls on an HTML page.
 
 */

class Checkurl implements Runnable {
    /**
     * The same instance is passed to the Results constructor and to every Checkingthread, so flags
     * set during parsing reach them through this one object.
     */
    private static Options options=new Options();
    /**
     * Stays null when parsing rejects the arguments.
     */
    private static URL baseUrl; //The base url to check/
    /**
     * Built when the class loads, before any argument is parsed, so it receives the Options object
     * while its fields still hold defaults.
     */
    private static Results R=new Results(options);
    /**
     * Dead threads are removed on each pass of main's loop, and an empty vector is part of the
     * stop test.
     */
    private static Vector Threads; // vector of threads. Size = number of threads


 /**
  * Consumes leading options, then expects either "-f file" as the last two arguments or a single
  * URL as the last one. Returns true only when HTML or URL mode was set; help, a usage error, an
  * unreadable file or a malformed plain URL make it return false.
  */
 static protected boolean verifyCommandLineArguments(String param[]) {

    int i=0;

        // Stops at the first non-dash argument or at "-f", so the input target is never read as an
        // option.
        while((i<param.length) && (param[i].startsWith("-")) && ( !param[i].startsWith("-f"))) {
                        String s=param[i++];
                if(s.equals("--badonly")) options.setBadOnly(true);
                else if(s.equals("--debug")) options.setDebugMode(true);
                else if(s.equals("--parent")) options.setParentMode(true);
                else if(s.equals("--long")) options.setLongFormatMode(true);
                else if(s.equals("--pipe")) options.setPipeMode(true);
                else if(s.equals("--nofile")) options.setNoFileReport(true);
                else if(s.equals("--help")) {options.printHelp();return false;}
                else if(s.equals("--span")) options.setSpanMode(true);
                else if(s.equals("-n")) {
                        // A missing value only prints a message; i already equals param.length, so
                        // the loop ends and the usage check below rejects the command line. A
                        // non-numeric value makes parseInt throw NumberFormatException, which is
                        // not caught here.
                        if(i<param.length) {
                                options.setRetry(Integer.parseInt(param[i++]));
                        }
                        else
                                System.err.println("-n requires the number of try.");
                }
                else if(s.equals("-r")) {
                        if(i<param.length) {
                                options.setDepth(Integer.parseInt(param[i++]));
                        }
                        else
                                System.err.println("-r requires the depth.\n");
                }
                else if(s.equals("-t")) {
                        if(i<param.length) {
                                options.setThreadNumber(Integer.parseInt(param[i++]));
                        }
                        else 
                                System.err.println("-t requires the number of threads desired.\n");

                }
                else if(s.equals("-o")) {
                        if(i<param.length)
                                options.setOutputFile(param[i++]);
                        else
                                System.err.println("-o requires the output file name.\n");
                }
                else 
                        for(int j=1;j<s.length();j++) {
                                // Any other dash argument is read as bundled one-letter flags
                                // after its first character: "-bl" sets bad-only and long format.
                                // An unknown letter is reported but parsing continues.
                                switch(s.charAt(j)) {
                                        case 'l':options.setLongFormatMode(true);break;
                                        case 'b':options.setBadOnly(true);break;
                                        case 'd':options.setDebugMode(true);break;
                                        case 's':options.setSpanMode(true);break;
                                        case 'p':options.setPipeMode(true);break;
                                        // Returns at once, so letters after h are ignored.
                                        case 'h':options.printHelp(); return false;
                                default:System.err.println("ParseCmdLine: illegal option "+s.charAt(j));
                                }
                        }
        }

     // Exactly two arguments must remain, "-f" and the name; for {"-b","-f","page.html"} the loop
     // leaves i=1, which equals 3-2. The file becomes a file: URL built from its absolute path.
     if((i==param.length-2)&&(param[i].equals("-f"))) 
     {   File f=null;
         try{
            f=new File(param[++i]);

            if (!f.canRead())
            {
                System.err.println("File "+f.getName()+" not found or is read-protected");
            }
            else
            {
               // HTML mode is set before the URL is built, so if construction throws, the method
               // still returns true with baseUrl left null.
               options.setHtmlMode(true);
               options.setBaseUrl("file:"+f.getAbsolutePath());
               baseUrl=new URL(options.getBaseUrl());
            }

         }
         catch (NullPointerException e) {
            System.err.println("Problem detected with the file named "+f.getName());    
         }
         catch (SecurityException e) {
            System.err.println("File "+f.getName()+" not found or read-protected");
         }
         catch (MalformedURLException e1) {
            System.err.println("URL malformed.");
         }
     }
     else if ((i!=param.length-1)||(param[i].startsWith("-")))
     {
         // Reached when anything other than exactly one non-dash argument remains, such as a
         // trailing "-f" with no name or extra arguments after the target.
         System.err.println("Usage: java Checkurl [-n numberretry] [-vbdspl] [-t number] [--nofile] [--parent] [-r depth] [-o outputfile]  -f htmlfilename");
         System.err.println("Usage: java Checkurl [-n numberretry] [-vbdspl] [-t number] [--nofile] [--parent] [-r depth] [-o outputfile]  url");
         System.err.println("Type java Checkurl -h or java Checkurl --help for Help");
         System.err.println("-f htmlfilename Checkurl will test all urls in this HTML file.");
         System.err.println("url the individual url to be checked");
         System.err.println("-b (--badonly) Only shows bad urls on report.");
         System.err.println("-d (--debug) Debug mode.");
         System.err.println("-l (--long) Long format report");
         System.err.println("-n number of retries");
         System.err.println("--nofile");
         System.err.println("-o outputfile Specify the name of the file for the report. It's an HTML file");
         System.err.println("-p (--pipe) Prints report on standard output.It's in HTML format");
         System.err.println("--parent Parent mode.");
         System.err.println("-r depth recursive mode, specify the depth of the recursion.");
         System.err.println("-s (--span) Span mode.");
         System.err.println("-t Number of threads.");        
         return false;
     }   
   else
     {   options.setBaseUrl(param[i]);
         try{
      	    // URL mode is set only after the string parses, so a malformed URL leaves both modes
      	    // false and the final check returns false.
      	    baseUrl=new URL(options.getBaseUrl());
            options.setUrlMode(true);
         }
         catch (MalformedURLException e1) {
            System.err.println("URL malformed");
         }
     }
   if (!(options.getHtmlMode()) && !(options.getUrlMode()))
       return false;
   return true;
 }

 /**
  * Replaces the five HTML-special characters with entities so URLs can go inside attributes and
  * text; "a<b" becomes "a&lt;b". Other characters pass through unchanged.
  */
 private static String escapeHtml(String s) {
     StringBuffer sb=new StringBuffer(s.length());
     for (int k=0;k<s.length();k++) {
         char c=s.charAt(k);
         switch(c) {
             case '&': sb.append("&amp;"); break;
             case '<': sb.append("&lt;"); break;
             case '>': sb.append("&gt;"); break;
             case '"': sb.append("&quot;"); break;
             case '\'': sb.append("&#39;"); break;
             default: sb.append(c);
         }
     }
     return sb.toString();
 }

 /**
  * Sends one line to the report file unless --nofile is set, and also to standard output in pipe
  * mode; with --nofile and no pipe mode the line is dropped. The file writer comes from
  * printHtmlHeader.
  */
 public static void printReport (String s)
   {   if (!(options.getNoFileReport()))
       (options.getOutputWriter()).println(s);
       if (options.getPipeMode()) System.out.println(s);
   }

 /**
  * Returns false without writing anything when the report file already exists or cannot be
  * created, so an existing report is not overwritten.
  */
 public static boolean printHtmlHeader()
   {   if (!(options.getNoFileReport()))
       {
         try {
             File report=new File(options.getOutputFile()); 
             
             if (report.exists())
             {   
                 System.err.println("! Output file "+options.getOutputFile()+" already exists ! Delete it before running CheckUrl.");
                 return false;
             }
             FileOutputStream fos=new FileOutputStream(report);
             // Stream and writer are stored in Options so printReport and printHtmlFooter can
             // reach them; the stream is kept separately so the footer can close it.
             options.setOutputStream(fos);
             PrintWriter outputWriter=new PrintWriter(fos);
             options.setOutputWriter(outputWriter);
             }
           catch (NullPointerException e){
               System.err.println("Invalid filename for report file:"+options.getOutputFile());
               return false;
           }
           catch (IOException ie){
               System.err.println("IO Exception when creating report file:"+options.getOutputFile());
               return false;
           }
       }
     if (options.getPipeMode())
     {
         // Printed first so the output can serve as a CGI response; the embedded "\n\n" plus
         // println's own newline end the header block.
         System.out.println("HTTP/1.0 200 OK");
         System.out.println("Content-type:text/html\n\n");
     }

       printReport("<HTML><HEAD><TITLE>CheckUrl report</TITLE>");
       printReport("<!-- CheckUrl made by Marc Lenoir and Paul Girard -->");
       printReport("<BODY BGCOLOR=\"white\">");
       printReport("<CENTER><H1>CheckUrl</H1>working on <A HREF=\""+escapeHtml(options.getBaseUrl())+
         "\" TARGET=\"_blank\">"+escapeHtml(options.getBaseUrl())+"</A><BR><H2>Please wait...</H2></CENTER><HR SIZE=\"4\" WIDTH=\"50%\">");
       // Flushed so the report head is already in the file while checking runs.
       if (!(options.getNoFileReport())) options.getOutputWriter().flush();
       return true;
   }

 /**
  * Looks up the base URL, takes the response code of its last recorded Urlstate as the result and
  * prints it with the link. Prints nothing if the lookup returns null.
  */
 public static void printOneLinkReport()
    {    Urlinfo u=null;
         try {
             u=R.urlInHashtable(new URL(options.getBaseUrl()));
         }
         catch (MalformedURLException e)
         {  System.err.println("Malformed URL !");}
         if (u!=null) 
          {  int i=((Urlstate)(u.getUrlstates().lastElement())).getResponseCode();
             String s=R.getHttpMessageFromTable(i);
             printReport("<FONT COLOR='red'>"+i+" : "+s+"</FONT><BR>");
             printReport("<A HREF=\""+escapeHtml(String.valueOf(u.getUrl()))+"\" TARGET=\"_blank\">"+escapeHtml(String.valueOf(u.getUrl()))+"</A>");
             if(options.getLongFormatMode()) {
                // With more than one try, lists attempt k from 1 to getRetry() using Urlstate k-1,
                // so the state vector must hold at least getRetry() entries; i is reused for each
                // attempt's code. With one try only the first state's connection time is shown.
                if(u.getRetry()>1) {
                    printReport(new String("<UL>"));
                   for(int k=1;k<=u.getRetry();k++) {
                            printReport(new String("<LI> Retry "+k+" : "));
                            printReport(new String("<BR>Connection time:"));
                            printReport(new String(((Urlstate)(u.getUrlstates().elementAt(k-1))).getConnectionTime())) ;
                        printReport(new String("<BR>"));
                        i=((Urlstate)(u.getUrlstates().elementAt(k-1))).getResponseCode();
                        printReport(new Integer(i).toString());
                        printReport(new String(R.getHttpMessageFromTable(i)));
                    }
                    printReport(new String("</UL>"));
                } else {
                            printReport(new String("<BR>Connection time:"));
                            printReport(new String(((Urlstate)(u.getUrlstates().firstElement())).getConnectionTime())) ;
                    }
            }
          }
    }

 /**
  * Writes totals and timing, then closes the writer and the file stream, so it must be the last
  * report call.
  */
 public static void printHtmlFooter()
   {
       printReport("<HR SIZE=\"4\"><CENTER><FONT SIZE=\"+2\" COLOR=\"blue\">CheckUrl has finished</FONT></CENTER><BR>");
       printReport("<CENTER>"+R.getNbUrls()+" URLs in "+R.getNbPages()+" pages have been verified.</CENTER>");
       printReport("<CENTER><I>Report generated on "+R.getBeginTime()+
                    ".<BR>It took "+R.getCheckingTime()+" to check "+escapeHtml(options.getBaseUrl())+"</CENTER>") ;
   	   printReport("<HR SIZE=\"4\"><BR><I>CheckUrl made by <A HREF=\"mailto:lenoir@mail.example\">Lenoir Marc</A> and <A HREF=\"mailto:girard@mail.example\">Girard Paul</A></I></BODY></HTML>");

       if (!(options.getNoFileReport()))
            {   PrintWriter pw=options.getOutputWriter();
                pw.flush();
                pw.close();
                try{ options.getOutputStream().close();}
                catch (IOException e) { System.err.println("! Unable to close the report file !");}

            }
    }
  public void run() {}


 public static void main(String args[]) {

     // Taken first, before argument parsing and report file creation.
     R.setBeginTime(System.currentTimeMillis());
     baseUrl=null;
     boolean sorry=false;
     Urlinfo next=null ,nu=null; // Next urlinfo to check.
     Thread t;

     if (!verifyCommandLineArguments(args))
         return;

     if(options.getDebugMode()) options.printOptions();

     // No checking runs if the report file cannot be opened.
     if (!printHtmlHeader()) return;

     
     Threads=new Vector(options.getThreadNumber());
     int currentThreadRunning=1; // 1 while threads were running at the previous check, 0 otherwise

  // baseUrl is null here only when the -f branch set HTML mode but the file URL failed to parse;
  // no checking runs then.
  if(baseUrl!=null) {
      // Seeds the queue with the base URL at depth 0.
      R.addUrlinfoInVector(new Urlinfo(baseUrl,0,R.getI()));

       while (!sorry) {
            
              // activeCount includes the main thread, hence the -1; main polls every 2 seconds
              // while the other active threads equal the configured thread count.
              while(Thread.activeCount()-1==options.getThreadNumber())
	            try {
		      Thread.sleep(2000); // Waits for a free thread slot.
	            } catch (InterruptedException e) { }

              // Removes the next URL from the queue, then peeks at the following one without
              // removing it; next only decides whether to wait below.
              nu=R.getAndRemoveNextUrlinfoFromVector(); // removes it from the vector.
	      next=R.getNextUrlinfoFromVector();
              if (nu!=null) {
                     R.addUrlInThreadsHashtable(nu.getUrl());  
            	     t=new Checkingthread(nu,R,options);
                     Threads.addElement(t);
                     if(options.getDebugMode())
		        System.err.println("\n   "+t.getName()+" (slot-"+
					Threads.size()+" depth-"+nu.getDepth()+") dealing with "+nu.getUrl());
                     //Starts the new thread
                     //or wait if there is no url (or if there is only one) in the vector.
                     ((Thread)Threads.lastElement()).start();

               // When nothing was left after this removal, main polls every 500 ms until the last
               // started thread reports alive before looking again.
               if(next==null) { // Not many urls in vector...
		     while(!((Thread)Threads.lastElement()).isAlive())
			  try {  Thread.sleep(500); } 
			  catch (InterruptedException e) { }

               }
              } else
                  try { Thread.sleep(2000); } 
                  catch(InterruptedException e) { }

		// Pruning finished threads lets Threads.size() stand for workers still running in the stop
		// test.
		for(int i=0;i<Threads.size();i++)
		if(((Thread)Threads.elementAt(i)).isAlive()==false) // Removes  dead threads
			Threads.removeElementAt(i);


              // Stops only when the previous pass already saw no live thread and this pass
              // dequeues nothing with no live thread, which gives URLs queued by a worker that
              // just ended one more pass to be picked up. E.g. pass 5 ends with Threads empty,
              // setting the flag to 0; pass 6 dequeues nothing and Threads is still empty, so the
              // loop ends.
              if ((currentThreadRunning==0)&&(nu==null)&&(Threads.size()==0))// Nothing to do !
              { sorry=true;
              }

                       // Updated after the test, so the test always sees the previous pass's
                       // state.
                       if(Threads.size()>0) currentThreadRunning=1;
                       else currentThreadRunning=0;

        } // end while
    }

    // && binds tighter than ||: the single-link report is printed when depth is 0, when Hsize() is
    // 1 with depth non-zero, or when Isize() is 1 and getNbUrlsFirstIncluded() is 0; otherwise
    // forceReport is called.
    if ((R.Hsize()==1) && (options.getDepth() != 0) ||
         options.getDepth() == 0 ||
         (R.Isize()==1) && (R.getNbUrlsFirstIncluded() == 0) )
         printOneLinkReport();
    else
        R.forceReport(); 
    // Set before the footer, which prints getCheckingTime().
    R.setEndTime(System.currentTimeMillis());

    printHtmlFooter();

    // Only a depth-0 run whose base URL's last response code is not 200 exits with 0; recursive
    // runs exit with 1 whatever the results.
    if ((options.getDepth()==0)&&(R.urlInHashtable(baseUrl)!=null))
        if (((Urlstate)(R.urlInHashtable(baseUrl).getUrlstates().lastElement())).getResponseCode()==200)
        {   System.exit(1); //Exits status number 1 if the url is ok.
        }
        else System.exit(0); //Exits status number 0 if the url is not ok.
    else System.exit(1);
}//end main
} // end class Checkurl
