/*
 * Tracks the links found on one page and notifies its observer when every found link has been
 * verified. Callers store found URLs, raise the pending count for new ones, lower it as checks
 * finish, and call setAllUrlsFound when the page is fully scanned. Whichever of setAllUrlsFound
 * and decNbUrlsNotVerified meets the full condition last sends the notification.
 */
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class Included extends Observable {
    private URL url; // Url containing the pages/images
    private int nbUrls; // Number of urls founded on the page
    private Vector includedUrls; // Stores the included urls
    private boolean allUrlsFound;
    private Options options;
    /**
     * Lowering it never goes below zero.
     */
    private int nbUrlsNotVerified;
    
    public Included(URL url,Observer obs,Options opt) {
        this.url=url;
        this.nbUrls=0;
        this.includedUrls=new Vector(10,5);
        addObserver(obs);
        allUrlsFound=false;
        options=opt;
        nbUrlsNotVerified=0;
    }

    /**
     * Set when the automatic notification fires so it fires at most once; forceReport neither
     * checks nor sets it.
     */
    private boolean reportLaunched=false;

    public int getNbUrls() {
        return nbUrls;
    }

    public void incNbUrls() {
        nbUrls++;
    }

    public synchronized void decNbUrlsNotVerified() {

        if (nbUrlsNotVerified>0)
          nbUrlsNotVerified--;
        else nbUrlsNotVerified=0;
       
        // Requires nothing pending, no earlier report, at least nbUrls URLs stored, at least one
        // URL counted, and scanning finished; a page with nbUrls 0 never reports on its own.
        // setChanged must precede notifyObservers or observers are not called.
        if ((nbUrlsNotVerified==0)&&(!reportLaunched)&&(includedUrls.size() >= nbUrls) && (nbUrls != 0) && (allUrlsFound)) {
         if (options.getDebugMode()) System.err.println("-->Report launched by decNvUrlsNotVerified for page:"+url);        
         reportLaunched=true;
         setChanged();
         notifyObservers();
        }

    }

    /**
     * Counts a URL as pending only if it is not yet stored, so it must run before addIncludedUrl
     * for that URL. The check is a linear scan with URL.equals, which may resolve host names.
     */
    public synchronized void IncNbUrlsNotVerified(URL url) {
        boolean isin=false;

        for(int i=0;i<includedUrls.size();i++)
          if (((URL)includedUrls.elementAt(i)).equals(url)) isin = true;

        if (!isin) nbUrlsNotVerified++;
    }

    public boolean allUrlsFound() { return allUrlsFound; }

    public void forceReport() {
       setChanged();
       if (options.getDebugMode()) System.err.println("The container "+url+" forced a report");
       notifyObservers();
    }

    public synchronized void addIncludedUrl(URL u) { includedUrls.addElement(u); }
    
    public URL getUrl() { return url; }

   public synchronized void setAllUrlsFound() { 
        allUrlsFound=true;
        
        if (options.getDebugMode()) System.err.println("All urls found for page:"+url);
        
        if ((nbUrlsNotVerified==0)&&(!reportLaunched)&&(includedUrls.size() >= nbUrls) && (nbUrls != 0) && (allUrlsFound) ) 
        { if (options.getDebugMode()) System.err.println("-->Report launched by setAllUrlsFound for page:"+url);
            reportLaunched=true;
            setChanged();
            notifyObservers();}
       }

    public Vector getIncludedUrls() { return includedUrls; }

  }
