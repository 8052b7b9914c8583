/*
 * Records one check attempt as its HTTP response code and its connection time in milliseconds;
 * getConnectionTime renders the time as minutes'seconds''milliseconds, so 1234 ms ends in 01''234.
 */
import java.text.SimpleDateFormat;
import java.util.Date;

public class Urlstate {
  
    private int responseCode;
    private long connectionTime;

    public Urlstate(int r, long t) {
        responseCode=r;
        connectionTime=t;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getConnectionTime() {
	SimpleDateFormat formatter = new SimpleDateFormat ("mm''ss''''SSS"); 
	return formatter.format(new Date(connectionTime));
    }

}
