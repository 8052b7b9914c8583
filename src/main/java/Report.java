/*
 * Renders one HTML section of the check report for each container page whose links have been
 * gathered. An Included object notifies update, which looks each of its URLs up in the shared
 * Urlinfo table H, lists unchecked ones as not verified, groups the checked ones by the response
 * code of their latest attempt and prints one table per code. Every line goes through printReport,
 * and the count of URLs printed for the page is added to the Results total at the end.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class Report implements Observer  {

  /**
   * Static, so it is shared by all Report instances; each update increments it and uses it for the
   * Page<n> anchor and the Top links back to that anchor.
   */
  static int nbPages;
  Options options;
  Hashtable H ;
  Results R;

  /**
   * The pipe-mode echo does not depend on the no-file-report option, so with both set the lines go
   * only to standard output.
   */
  public synchronized void printReport(String s) {
    if (!options.getNoFileReport())
      options.getOutputWriter().println(s);
      if (options.getPipeMode()) {
        System.out.println(s);
      }
  }

  /**
   * Replaces the five HTML-special characters with entities. Null input gives null, which string
   * concatenation then prints as "null", for example when a code has no message in the table.
   */
  private static String escapeHtml(Object o) {
    if (o == null) return null;
    String s = o.toString();
    StringBuffer b = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': b.append("&amp;"); break;
        case '<': b.append("&lt;"); break;
        case '>': b.append("&gt;"); break;
        case '"': b.append("&quot;"); break;
        case '\'': b.append("&#39;"); break;
        default: b.append(c);
      }
    }
    return b.toString();
  }

  public synchronized void flushOutput() {
    if (!options.getNoFileReport())
      options.getOutputWriter().flush();
  }

  public int getNbPages() {
	  return nbPages;
  }

  /**
   * Shares its lock with printReport and flushOutput, so each page's section is written whole even
   * when several Included objects notify at once.
   */
  public synchronized void update(Observable obj, Object arg) {

    Vector V=((Included)obj).getIncludedUrls();
    Urlinfo U=null;
    int nbInCategory=0;
    int nbUrls=0;

    nbPages++;
    if (options.getDebugMode()) System.err.println("\n\n!!!!!!!!!!!!!!!!!!!!!! REPORT has received an update !!!!!!!!!!!!!!!!!!!!\n");
    printReport(new String("<A NAME=\"Page"+  nbPages + "\"><H2><A HREF=\""+ escapeHtml(((Included)obj).getUrl()) +"\" TARGET=\"_blank\">"+ escapeHtml(((Included)obj).getUrl()) + "</A></H2></A>"));
    // Maps each response code to the Urlinfo entries that ended with it; codes come out in
    // Hashtable order, not sorted.
    Hashtable T=new Hashtable();

    boolean firstNotVerified=true;
    boolean Iverified=false;
    for(int i=0;i<((Included)obj).getNbUrls();i++) {
      if (H.get(V.elementAt(i))==null) {
        if (firstNotVerified) {
          printReport("<FONT COLOR=red>Not verified (due to a bug in Multithread - Try monothread !):</FONT><UL>");
	  firstNotVerified=false;
        }
	printReport(new String ("<LI>" +  escapeHtml(V.elementAt(i))+ "<BR>"));
        Iverified=true;
      } else {
		  if (Iverified) printReport("</UL>");
        U= (Urlinfo) H.get(V.elementAt(i));
        // The last state is the most recent attempt, so a URL that failed once and then returned
        // 200 is grouped under 200.
        Urlstate urlstate= (Urlstate) U.getUrlstates().lastElement();

        if (urlstate.getResponseCode()==200) {				  // if responseCode=200
                  // In bad-only mode, 200 results are not stored, so no OK table is printed.
                  if (!options.getBadOnly()) {
                    if (!T.containsKey(new Integer(urlstate.getResponseCode())))    {   // if not exists in T add to T
	        Vector vu=new Vector();
                vu.addElement(U);
                T.put(new Integer(urlstate.getResponseCode()),vu);
            } else ((Vector)T.get(new Integer(urlstate.getResponseCode()))).addElement(U);  // if exists in T add to its vector
                  }
        } else {                                                    // if responseCode!=200 add
    	  if (!T.containsKey(new Integer(urlstate.getResponseCode())))    {   // if not exists in T add to T
    	    Vector vu=new Vector();
            vu.addElement(U);
            T.put(new Integer(urlstate.getResponseCode()),vu);
          } else ((Vector)T.get(new Integer(urlstate.getResponseCode()))).addElement(U);  // if exists in T add to its vector
        }
      }
    }

    Enumeration e=T.keys();

    while(e.hasMoreElements()) {
      Integer response=(Integer)e.nextElement();

      String msg=R.getHttpMessageFromTable(response);

      boolean isRelocation=false;
      if ((response.intValue()==301) || (response.intValue()==302)) isRelocation=true;

      printReport(new String("<TABLE BORDER=\"0\" WIDTH=\"100%\"><TR><TD><FONT COLOR='red'>"+ response + " : "+  escapeHtml(msg) + "</FONT></TD>"
                                +"<TD ALIGN=\"RIGHT\"><A HREF=\"#Page" + nbPages + "\">Top</A></TD></TR></TABLE>"
                                +"<BR><UL>"));

      for(int j=0; j< ((Vector) T.get(response)).size(); j++) {
        U=(Urlinfo)((Vector) T.get(response)).elementAt(j);
		// Numbers URLs across all code tables of this page; the final count goes to
		// Results.setNbUrls after the last table.
		nbUrls++;
        printReport(new String("<LI>Url#" +  nbUrls + ": <A HREF=\"" +  escapeHtml(U.getUrl()) +"\" TARGET=\"_blank\">" + escapeHtml(U.getUrl()) + "</A>" ));
        if (isRelocation) {
        	printReport("<BR><B>Relocated at:</B>");
        	if (U.getRelocation()==null) printReport("<FONT COLOR=red>Bad URL !</FONT>");
        	else {
          		if (U.getRelocation().equals(U.getUrl())) printReport("<FONT COLOR=red>Warning ! There is a loop --> relocation at the same url !</FONT>");
          		else {
          			printReport(escapeHtml(U.getRelocation().toString()));
		        }
        	}
	}
        if (options.getLongFormatMode()) {
          // Lists each attempt by reading state ir-1 for retry ir, so urlStates needs at least
          // getRetry() entries. With one attempt or none, only the first state's connection time
          // is printed.
          if (U.getRetry()>1) {
	    printReport( new String("<UL>")) ;
         for(int ir=1; ir<=U.getRetry(); ir++) {
            printReport(new String("<LI> Retry "+ir+ " : "));
            printReport(new String("<BR>Connection time:"));
            printReport(new String(((Urlstate)U.getUrlstates().elementAt(ir-1)).getConnectionTime()));
	        printReport(new String("<BR>"));
            int code=((Urlstate)U.getUrlstates().elementAt(ir-1)).getResponseCode();
            printReport(new Integer(code).toString());
	        printReport(new String(escapeHtml(R.getHttpMessageFromTable(code))));
          }
          printReport(new String("</UL>"));
        } else {
          printReport(new String("<BR>Connection time:"));
          printReport(new String(((Urlstate)U.getUrlstates().firstElement()).getConnectionTime()));
        }
      }
    }
    printReport(new String("</UL>"));
    }
  printReport(new String("<HR>"));
  flushOutput();
  R.setNbUrls(nbUrls);
 }

  public Report(Options o, Hashtable Hash,Results r) {
    options=o;
    H=Hash;
    R=r;
  }

}
