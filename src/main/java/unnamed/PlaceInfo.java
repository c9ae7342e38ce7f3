package unnamed;

import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

class PlaceInfo
{
    String   name;
    int          id;
    int          level;
    int          battery;
    String   comment;
    String   kind;
    
    /**
     * -1 marks the numeric fields as not known. Reading state needs the application context
     * to exist.
     */
    PlaceInfo()
    {
    	this.id = -1;
    	this.level = -1;
    	this.battery = -1;
    	this.comment = null;
    	this.kind = null;
    	this.state = iDidApplication.getInstance().getString(R.string.textUnknown);
    }
    
    String   state;
}
