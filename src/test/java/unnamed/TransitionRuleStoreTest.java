package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.location.Location;

import com.norbetix.idid.ActionableTransitionsContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;

@RunWith(RobolectricTestRunner.class)
public class TransitionRuleStoreTest {

	private static Location at(double latitude, double longitude) {
		Location location = new Location((String) null);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void savedRuleIsFoundForItsTripAndThroughTheProvider() {
		TransitionRuleStore store = new TransitionRuleStore();
		TransitionRule rule = new TransitionRule();
		rule.start = at(40.0, -75.0);
		rule.end = at(40.1, -75.1);
		rule.action = new TransitionAction();
		rule.action.name = "iDid-home";
		rule.action.description = "iDid-work";
		rule.action.actions.textNumber = "5551234";
		store.save(rule);

		// What PredictionsManager asks on arrival: rules for this trip, from a fix near the start
		Collection<TransitionRule> found = store.findBetween(at(40.001, -75.001), at(40.1, -75.1), 0);
		assertEquals(1, found.size());
		TransitionRule back = found.iterator().next();
		assertEquals("iDid-work", back.action.description);
		assertEquals("5551234", back.action.actions.textNumber);
		// The rule is for one direction only
		assertNull(store.findBetween(at(40.1, -75.1), at(40.0, -75.0), 0));

		// What ListTransitionsActivity loads: the same row through the provider
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
				.query(ActionableTransitionsContentProvider.CONTENT_URI, null, null, null, null);
		cursor.moveToFirst();
		TransitionRule listed = TransitionRuleStore.fromCursor(cursor);
		cursor.close();
		assertEquals(back.id, listed.id);
		assertEquals("iDid-home", listed.action.name);
	}
}
