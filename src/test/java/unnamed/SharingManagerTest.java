package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.norbetix.idid.R;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import network.NetworkStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SharingManagerTest {

	@Before
	public void setUp() {
		NetworkStandIn.install();
		// Background work runs at once, so each call below has reached the backend when it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void aLocationSharedWithAFriendReachesTheFriendThroughTheBackend() {
		SharingManager manager = signIn();
		String me = manager.getEmail();

		Location here = new Location("gps");
		here.setLatitude(40.0162);
		here.setLongitude(-105.2791);
		here.setTime(1700000000000L);
		// Shared with ourselves, so this device is also the friend that polls it.
		manager.sendLocation(here, Arrays.asList(me));
		assertEquals(null, FriendLookup.getInstance().getFriend(me));
		manager.pollMessages();
		shadowOf(Looper.getMainLooper()).idle();

		Location seen = FriendLookup.getInstance().getFriendLocation(me);
		assertEquals(40.0162, seen.getLatitude(), 1e-9);
		assertEquals(-105.2791, seen.getLongitude(), 1e-9);
		assertEquals(1700000000000L, FriendLookup.getInstance().getFriend(me).getDate());
		boolean told = false;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			told |= "32.com.norbetix.idid.action.friends.updated".equals(intent.getAction());
		}
		assertTrue(told);
	}

	@Test
	public void aPushedQuestionIsAnsweredToTheAsker() throws Exception {
		signIn();
		Map<String, String> push = new HashMap<String, String>();
		push.put("question_id", "q-hello");
		push.put("command", "hello");
		SharingManager.getInstance().processMessages(push);
		shadowOf(Looper.getMainLooper()).idle();

		JSONObject answer = new JSONObject(IdidHelper.getString("https://auth.example/answers?question_id=q-hello", null));
		assertTrue(answer.getString("text").startsWith(RuntimeEnvironment.getApplication().getString(R.string.sayHi)));
		assertFalse(answer.getBoolean("clarify"));
	}

	private static SharingManager signIn() {
		final boolean[] signedIn = { false };
		SharingManager.getInstance().exchangeAuthCode("code-" + System.nanoTime(), new SharingManager.RefreshCallback() {
			@Override
			public void onSuccess() {
				signedIn[0] = true;
			}

			@Override
			public void onFailure() {
			}
		});
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(signedIn[0]);
		assertTrue(SharingManager.getInstance().isLoggedIn());
		return SharingManager.getInstance();
	}
}
