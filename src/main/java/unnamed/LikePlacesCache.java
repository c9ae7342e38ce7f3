package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The last "places like this one" search: the venue searched from, one prediction per similar
 * venue, the place types shown as pages ("all" first) and the predictions of each type.
 */
public class LikePlacesCache extends AbstractBase {
	public Venue searchVenue = null;
	public List<Prediction> predictions = null;
	public List<String> placeTypes = null;
	public Map<String, ArrayList<Prediction>> predictionsByType = null;

	public LikePlacesCache() {
	}
}
