package unnamed;

/**
 * Holds the current track session and the one that was finished before it.
 */
public class TrackRecorder {
	private static final String TAG = TrackRecorder.class.getSimpleName();

	private static TrackRecorder instance = null;

	private TripSession current = null;
	private TripSession previous = null;

	public static TrackRecorder getInstance() {
		if (instance == null) {
			instance = new TrackRecorder();
		}
		return instance;
	}

	/**
	 * Starts a new hover track, finishing any current track
	 */
	public TripSession startHoverTrack(PlotList list) {
		// Finishing first moves the old track into previous before it is replaced.
		finishCurrent();
		current = new TripSession(list, TransportMode.HOVER);
		return current;
	}

	/**
	 * Starts a new driving track, finishing any current track
	 */
	public TripSession startDrivingTrack(PlotList list) {
		finishCurrent();
		current = new TripSession(list, TransportMode.DRIVING);
		return current;
	}

	public void stopTracking(PlotList list) {
		if (current != null) {
			current.switchToFlying();
		}
	}

	public TripSession getCurrent() {
		return current;
	}

	public TripSession getPrevious() {
		return previous;
	}

	/**
	 * Finishes the current track and keeps it as the previous one; returns whether there was a current track
	 */
	protected boolean finishCurrent() {
		boolean result = false;
		if (current != null) {
			current.finishTrip();
			result = true;
		}
		// This runs even without a current track, so previous becomes null in that case.
		previous = current;
		current = null;
		return result;
	}
}
