package unnamed;

import com.norbetix.idid.R;
import com.norbetix.idid.iDidApplication;

class PlaceInfo
{
    String   name;
    int          typeId;
    int          visitCount;
    int          rating;
    String   address;
    String   phone;
    
    /**
     * -1 marks the numeric fields as not known. Reading unknownText needs the application context
     * to exist.
     */
    PlaceInfo()
    {
    	this.typeId = -1;
    	this.visitCount = -1;
    	this.rating = -1;
    	this.address = null;
    	this.phone = null;
    	this.unknownText = iDidApplication.getInstance().getString(R.string.textUnknown);
    }
    
    String   unknownText;
}
