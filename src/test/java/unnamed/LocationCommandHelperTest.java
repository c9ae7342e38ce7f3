package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import com.norbetix.idid.R;
import com.norbetix.idid.TestHost;
import com.norbetix.idid.iDidApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LocationCommandHelperTest {

	/** Writes down each answer as "kind|flag|text". */
	static class Answers implements VoiceResponder {
		final List<String> log = new ArrayList<String>();

		@Override
		public void respond(boolean flag, String text) {
			log.add("respond|" + flag + "|" + text);
		}

		@Override
		public void respondError(boolean flag, String text) {
			log.add("error|" + flag + "|" + text);
		}

		@Override
		public void ask(boolean flag, String text) {
			log.add("ask|" + flag + "|" + text);
		}

		@Override
		public String getCommandSource() {
			return "2.command.source.self";
		}
	}

	@Test
	public void typedTrafficCommandReachesTheNavigatorAndIsAnsweredOnce() {
		Answers answers = new Answers();

		// No trip is being recorded, so the navigator has no destinations to report on.
		assertTrue(LocationCommandHelper.getInstance().handleCommand(iDidApplication.getInstance(), answers, " Traffic ", false));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("error|false|" + iDidApplication.getInstance().getString(R.string.sayCannotTrafficReport)), answers.log);
	}

	@Test
	public void blankCommandIsAnsweredAsNotProcessed() {
		Answers answers = new Answers();

		assertFalse(LocationCommandHelper.getInstance().handleCommand(iDidApplication.getInstance(), answers, "  ", true));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("error|true|" + iDidApplication.getInstance().getString(R.string.sayCommandNotProcessed)), answers.log);
	}

	@Test
	public void findMeWithNoLocationFixIsAnsweredAsUnableToLocate() {
		// Signed in to sharing, but the phone has no location fix.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TestHost.start();
		TestHost.signedIn();
		Answers answers = new Answers();

		assertTrue(LocationCommandHelper.getInstance().handleCommand(iDidApplication.getInstance(), answers, "find me", false));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList("error|false|" + iDidApplication.getInstance().getString(R.string.sayUnableToLocate).replace("sss", "me")), answers.log);
	}

	@Test
	public void directionsAndMyPlaceKeepAPlaceNameWithWordsEndingInToOrFor() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		TestHost.start();
		new PlaceFinder(iDidApplication.getInstance());
		// A place the user named; with no location fix the route can't be had, so the answer names
		// the place that was reached.
		Venue pluto = new Venue();
		pluto.id = "iDid-pluto";
		pluto.name = "Pluto Station";
		pluto.userName = "pluto station";
		pluto.location = new Location((String) null);
		pluto.location.setLatitude(40.0300);
		pluto.location.setLongitude(-105.2500);
		PlaceDatabase.getInstance().savePlace(pluto);
		Answers answers = new Answers();

		assertTrue(LocationCommandHelper.getInstance().handleCommand(iDidApplication.getInstance(), answers, "directions to pluto station", false));
		assertTrue(LocationCommandHelper.getInstance().handleCommand(iDidApplication.getInstance(), answers, "my place pluto station", false));
		shadowOf(Looper.getMainLooper()).idle();

		String reached = "error|false|" + iDidApplication.getInstance().getString(R.string.errorUnableToGetDirections).replace("ppp", "pluto station");
		assertEquals(Arrays.asList(reached, reached), answers.log);
	}
}
