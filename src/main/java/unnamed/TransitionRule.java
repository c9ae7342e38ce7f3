package unnamed;

import android.location.Location;

/**
 * One rule tied to a trip between two places, as TransitionRuleStore keeps it: the start and end
 * points, the time it was saved, and the actions to run. The start and end place keys live in
 * action.name and action.description. id is -1 until the rule has been read back from the store.
 */
public class TransitionRule {
	public long id = -1;
	public Location start = null;
	public Location end = null;
	public long utc = 0;
	public TransitionAction action = null;
}
