import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Results {

	private Hashtable H;
	private Vector V; // one vector of Urlinfo per depth level
	private Hashtable I;
	private Options options;
	private Report report;
	private Hashtable httpMessage;
	private long beginTime;
	private long endTime;
	private Hashtable toDo;
	private Hashtable TH;
	private int nbUrls;

	public Results(Options o) {

		options=o;
		H=new Hashtable();
		// The configured depth is only the initial capacity; the vector starts empty, and
		// addUrlinfoInVector appends the levels.
		V=new Vector(o.getDepth(),1);
                I=new Hashtable();
                toDo = new Hashtable();
                TH = new Hashtable();
                report = new Report(o,H,this);
                nbUrls=0;

		// Codes not preloaded here are added through addHttpMessageInTable; a lookup for any other
		// code returns null.
		httpMessage=new Hashtable();
		httpMessage.put(new Integer(-1),"Following urls not supported by checkurl, not verified.");
		httpMessage.put(new Integer(-2),"DNS Error (Host unknown)");
		httpMessage.put(new Integer(-3),"Error on opening connection. Timeout or File not found.");
		httpMessage.put(new Integer(-4),"File not found or read-protected");
		httpMessage.put(new Integer(-5),"Program error, following urls could not be checked.");
		httpMessage.put(new Integer(200),"OK");
	}

	// Only called from Report.update, which holds the Report's lock: no lock here, or Results and Report lock each other.
	public void setNbUrls(int n) { nbUrls+=n; }

	public int getNbPages() { return report.getNbPages(); }
	public int getNbUrls() { return nbUrls; }

	public void setBeginTime(long t) {
	    beginTime=t;
	}

	public void setEndTime(long t) {
	    endTime=t;
	}

	public String getBeginTime() {
	    SimpleDateFormat formatter = new SimpleDateFormat ("EEE, MMM d yyyy");
	    Date currentTime = new Date (beginTime+28800000);
            return formatter.format (currentTime);
	    
	}

	/**
	 * Formats the elapsed milliseconds through a Date in the default time zone and shows only the
	 * minute and second fields, so a run of an hour or more wraps around.
	 */
	public String getCheckingTime() {
	    SimpleDateFormat formatter = 
	        new SimpleDateFormat ("mm 'Min' ss 'Sec'");
	    long diff = endTime-beginTime;
	    return formatter.format(new Date(diff)); 
	}

	public boolean isHttpMessageInTable(int code) {
		return httpMessage.containsKey(new Integer(code));
	}

	public void addHttpMessageInTable(int code, String msg) {
		httpMessage.put(new Integer(code), msg);
	}

	public String getHttpMessageFromTable(int code) {
		return (String)httpMessage.get(new Integer(code));
	}

	/**
	 * Marks the Included registered for this container URL as complete; a URL with no registered
	 * Included is ignored.
	 */
	public synchronized void setAllUrlsFound(URL url) {
		Included obj=(Included)I.get(url);
		if (obj==null) return;
		obj.setAllUrlsFound();
	}

	public Report getReport() { return report; }

	public void printHashTable() {
		System.err.println("Content of HashTable:");
		Enumeration e= H.keys();
		while(e.hasMoreElements()) {
			System.err.println((e.nextElement()).toString());
		}
	}

	/**
	 * Makes each Included that has not found all its URLs report what it has so far.
	 */
	public void forceReport() {
		Enumeration e=I.elements();
		while(e.hasMoreElements()) {
			Included obj=(Included)e.nextElement();
			if (!obj.allUrlsFound()) obj.forceReport();
		}
	}

	public synchronized void addIncluded(Included obj) {
		I.put(obj.getUrl(),obj);
	}

	public Hashtable getH() {return H;}
	public Hashtable getI() {return I;}

	public int Isize() { return I.size(); }
	public int Hsize() { return H.size(); }

	/**
	 * Hashtable enumeration order is not insertion order, so this returns the count of whichever
	 * Included the table yields first; -1 means none is registered.
	 */
	public int getNbUrlsFirstIncluded() {
	  if (I.size()>0) {
	    Included obj=(Included) I.elements().nextElement();
	    return obj.getNbUrls();
	  } else return -1;
        }


	public Included getIncluded(URL url) { return (Included)I.get(url); }

	public synchronized void IncNbUrlsNotVerified(URL contUrl, URL url) {
	  if (getIncluded(contUrl)!=null) getIncluded(contUrl).IncNbUrlsNotVerified(url);
	  else if (options.getDebugMode()) System.err.println("Trying to increment NbUrlsNotVerified in a non-existant container !");
	}

	public synchronized void incNbIncludedUrls(URL u) {
	  Included obj=getIncluded(u);
	  if (obj!=null) {
		  obj.incNbUrls();
	  } else if (options.getDebugMode()) System.err.println("Results: impossible to increments nbUrls");
        }


	public synchronized void addAnIncludedUrl(URL u, URL url,String s) {
	  Included obj=getIncluded(u);
	  if (obj!=null) {
		  obj.addIncludedUrl(url);
	  } else if (options.getDebugMode()) System.err.println("Results: impossible to add a Included "+url+ " into "+u);
	}

	public synchronized void addUrlinfoInVector(Urlinfo url) {
		// Drops entries deeper than the configured depth, except when that depth is 999, where no
		// limit is applied.
		if ((url.getDepth()>options.getDepth())&&(options.getDepth()!=999)) return;
		if (url.getDepth()>V.size()-1) {
			// The bound is re-read on each pass as V grows. For a depth one past the last level it
			// adds exactly one vector: with size 2 and depth 2, one pass adds level 2, then the
			// bound drops to 0.
			for(int i=0;i<(url.getDepth()-(V.size()-1));i++) V.addElement(new Vector(10,5));
		}
		if (V.elementAt(url.getDepth())==null) {
			if (options.getDebugMode()) System.err.println("addUrlinfoInVector pas d'elements a V.elementAt(urlinfo.getDepth()))");
		} else {
		        ((Vector)V.elementAt(url.getDepth())).addElement(url);
		}
	}

        /**
         * Removes and returns the head of the shallowest non-empty level, so all depth-0 entries
         * leave before any depth-1 entry; returns null when every level is empty.
         */
        public synchronized Urlinfo getAndRemoveNextUrlinfoFromVector() {
	    Vector v =null;
	    Urlinfo url =null;
	    int i=0;
	    boolean stop=false;
	    boolean toReturn=false;

	    while(!stop) {
		if (i>=V.size()) stop=true;
		else {
		    v=(Vector)V.elementAt(i);
		    if (!v.isEmpty()) {
			url=(Urlinfo)v.firstElement();
			v.removeElementAt(0);
			stop=true;
			toReturn=true;
		    }
		}
		i++;
	    }
	    if (toReturn) return url;
	    else return null;
	}


        public synchronized Urlinfo getNextUrlinfoFromVector() { // No removing of the url from the vector
	    Vector v =null;
	    Urlinfo url =null;
	    int i=0;
	    boolean stop=false;
	    boolean toReturn=false;
	    while(!stop) {
		if (i>=V.size()) stop=true;
		else {
		    v=(Vector)V.elementAt(i);
		    if (!v.isEmpty()) {
			url=(Urlinfo)v.firstElement();
			stop=true;
			toReturn=true;
		    }
		}
		i++;
	    }
	    if (toReturn) return url;
	    else return null;
	}


	public synchronized void addUrlinfoInHashTable(Urlinfo url) {
    	    H.put(url.getUrl(),url);
	}

	public Urlinfo urlInHashtable(URL url) { return (Urlinfo)H.get(url); }

	public boolean urlInThreadsHashtable(URL url) { return TH.containsKey(url); }

	public synchronized void addUrlInThreadsHashtable(URL url) { TH.put(url,url);	}

	public synchronized void removeUrlInThreadsHashtable(URL url) { TH.remove(url); }

	/**
	 * Records that container links to url. A URL reached from several pages collects all of them
	 * in arrival order, duplicates included.
	 */
	public synchronized void addContainerInHashtableToDo(URL container, URL url) {
	     if (!toDo.containsKey(url)) {
        	Vector v=new Vector();
       	      	v.addElement(container);
		toDo.put(url,v);
	     } else {
		        Vector v=(Vector)toDo.get(url);
        		v.addElement(container);
	     }
	}

	/**
	 * Removes the whole list at once, so later calls return null until the URL is added again.
	 */
	public Vector getVectorUrlFromHashtableToDo(URL url) {
	  Vector v=(Vector)toDo.get(url);
	  toDo.remove(url);
          return v;
	}

	/**
	 * Searches every level and every entry in turn; the two flags stop both loops at the first
	 * match.
	 */
	private synchronized Urlinfo urlInVector(URL url) {
		Vector v=null;
		Urlinfo urlinfo = null;
		boolean stop1=false;
		boolean stop2=false;
		boolean toReturn=false;
		int i=0,j=0;
		while(!stop1) {
			if (i>=V.size()) {
				stop1=true;
			} else {
				v=(Vector)V.elementAt(i);
				if (!v.isEmpty()) {
					j=0;
					stop2=false;
					while (!stop2) {
						if (j>=v.size()) stop2=true;
						else {
							urlinfo=(Urlinfo)v.elementAt(j);
							if (urlinfo.getUrl().equals(url)) {
								stop2=true;
								stop1=true;
								toReturn=true;
							}
						}
						j++;
					}
				}
			}
			i++;
		}
		if (toReturn) return urlinfo;
		else return null;
	}

	/**
	 * Checks finished entries in H before pending ones in V, so a URL is found whether it is
	 * already checked or still queued.
	 */
	public Urlinfo urlExists(URL url) {
		Urlinfo tmp = urlInHashtable(url);
		if (tmp!=null) return tmp;
		tmp=urlInVector(url);
		if (tmp!=null) return tmp;
		return null;
	}


}
