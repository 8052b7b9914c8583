/*
 * Tracks one URL through checking: its depth, the container pages linking to it, any relocation
 * target, the retry count and one Urlstate per attempt. Marking it checked tells each container's
 * Included, looked up in the table I, that one fewer of its URLs is unverified.
 */
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class Urlinfo {

    private URL                     url;
    private URL                     relocation;
    private Vector                  urlStates;
    private int                     depth;
    private Vector                  containers;
    private int                     retry;
    private boolean                 checked;
    private Hashtable I;

    public URL getUrl() { return url; }
    public int getDepth() { return depth; }
    public URL getRelocation() {return relocation; }
    public void setRelocation(URL r) { relocation=r; }
    public int getRetry() { return retry; }
    public boolean getChecked() {return checked; }
    public Vector getUrlstates() { return urlStates; }
    public Vector getContainers() { return containers; }
    
    public void incRetry() { retry++; }

    /**
     * Keeps containers free of duplicates, so each container is decremented at most once per
     * setChecked call.
     */
    public void addContainer(URL url) {
        if (!containers.contains(url)) {
                containers.addElement(url);
        }
    }
                              
    public void addUrlstate(int r, long t) {
        Urlstate urlstate=new Urlstate(r,t);
        urlStates.addElement(urlstate);
    }

    /**
     * Each call with true decrements every container's count again. Each container URL must have
     * an Included in I, or the call fails on the null lookup.
     */
    public void setChecked(boolean b) {
	checked=b;	
	if (checked) {
	    for (int i=0;i<containers.size();i++) {
          	((Included)I.get(((URL)containers.elementAt(i)))).decNbUrlsNotVerified();
              }	    
        }	
    }
 


        public Urlinfo(URL u,int d, Hashtable H) {
            url=u;
	    I=H;
            depth=d;
            containers=new Vector();
            retry=0;
            urlStates=new Vector(3,1);
	    checked=false;
        }

}
