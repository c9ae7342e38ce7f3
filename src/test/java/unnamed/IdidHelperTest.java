package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import android.content.Intent;
import android.location.Location;

import com.norbetix.idid.iDidService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class IdidHelperTest {

	private HttpServer server;
	private TimeZone savedZone;

	@Before
	public void setUp() throws IOException {
		savedZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		// Answers with the method, the test header, the content type and the request body; /fail answers 400.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
				String reply = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Authorization") + "|"
						+ exchange.getRequestHeaders().getFirst("Content-Type") + "|" + body;
				byte[] bytes = reply.getBytes("UTF-8");
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 400 : 200, bytes.length);
				OutputStream out = exchange.getResponseBody();
				out.write(bytes);
				out.close();
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
		TimeZone.setDefault(savedZone);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while ((n = in.read(chunk)) != -1) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}

	@Test
	public void httpHelpersSendTheHeadersAndBodyAndReturnTheReply() throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Authorization", "Bearer token1");
		assertEquals("GET|Bearer token1|null|", IdidHelper.getString(url("/userinfo"), headers));

		Map<String, String> form = new HashMap<String, String>();
		form.put("Content-Type", "application/x-www-form-urlencoded");
		assertEquals("POST|null|application/x-www-form-urlencoded|grant_type=refresh_token&refresh_token=r1",
				IdidHelper.postJsonForString(url("/token"), "grant_type=refresh_token&refresh_token=r1", form));

		// A refused request must throw: the token revocation clears local state only when nothing is thrown.
		try {
			IdidHelper.getString(url("/fail"), null);
			fail("HTTP 400 must throw");
		} catch (IOException expected) {
		}
	}

	@Test
	public void commaAndColonListsRoundTripThroughTheirStoredForm() {
		List<String> days = Arrays.asList("Mondays", "Weekends");
		String stored = IdidHelper.joinCommaList(days, false);
		assertEquals("Mondays,Weekends", stored);
		assertEquals("Mondays, Weekends", IdidHelper.joinCommaList(days, true));
		List<String> back = IdidHelper.splitCommaList(stored);
		assertEquals(days, back);
		back.add("Fridays"); // the day dialog edits the list in place
		assertEquals(days, IdidHelper.splitCommaList(IdidHelper.joinCommaList(days, true)));
		assertTrue(IdidHelper.splitCommaList(null).isEmpty());

		List<String> types = Arrays.asList("cafe", "food");
		assertEquals(types, IdidHelper.splitColonList(IdidHelper.joinColonList(types)));
	}

	@Test
	public void dayBoundariesAndHourBuckets() {
		Calendar wednesdayEvening = Calendar.getInstance();
		wednesdayEvening.clear();
		wednesdayEvening.set(2024, Calendar.MARCH, 6, 18, 0);
		Calendar wednesdayMidnight = Calendar.getInstance();
		wednesdayMidnight.clear();
		wednesdayMidnight.set(2024, Calendar.MARCH, 6, 0, 0);
		assertEquals(wednesdayMidnight.getTimeInMillis(), IdidHelper.startOfDayMillisOf(wednesdayEvening.getTimeInMillis()));

		// The nightly alarm fires at the day's last millisecond, so the report covers that day.
		long end = IdidHelper.endOfDayMillis();
		long today = IdidHelper.startOfDayMillisOf(System.currentTimeMillis());
		assertEquals(today, IdidHelper.startOfDayMillisOf(end));
		assertTrue(IdidHelper.startOfDayMillisOf(end + 1) > today);

		Calendar time = Calendar.getInstance();
		time.set(2024, Calendar.MARCH, 9, 7, 29);
		assertEquals(7, IdidHelper.hourOfDayPlusThirtyMinutes(time.getTimeInMillis()));
		time.set(Calendar.MINUTE, 30);
		assertEquals(8, IdidHelper.hourOfDayPlusThirtyMinutes(time.getTimeInMillis()));
		time.set(Calendar.HOUR_OF_DAY, 23);
		time.set(Calendar.MINUTE, 45);
		assertEquals(0, IdidHelper.hourOfDayPlusThirtyMinutes(time.getTimeInMillis()));
		assertTrue(IdidHelper.isWeekend(time.getTimeInMillis())); // Saturday
		assertFalse(IdidHelper.isWeekend(wednesdayEvening.getTimeInMillis()));

		assertEquals("   Date: 3/6/2024   Time: 18:0:0", IdidHelper.formatDateTime(wednesdayEvening.getTimeInMillis()));
	}

	@Test
	public void voiceCommandsMatchWholeWordsOnly() {
		assertFalse(IdidHelper.containsWord("turn off the lamps", "lamp"));
		assertTrue(IdidHelper.containsWord("Turn off the Lamps", "lamps"));
		assertTrue(IdidHelper.containsWord("meet at the coffee shop", "Coffee Shop"));
		assertTrue(IdidHelper.containsWordPrefix("navigate to jimmy", "Jim"));
		assertFalse(IdidHelper.containsWordPrefix("navigate to ajim", "Jim"));
		assertEquals("home", IdidHelper.removeWord("my", "my home"));
		assertEquals("", IdidHelper.removeWords(Arrays.asList("at", "here"), "at here"));
	}

	@Test
	public void urlQueryEncodingIsStableWhenAppliedTwice() {
		String once = IdidHelper.normalizeUrlQuery("1 Main St, Springfield & Café 100%");
		assertEquals("1%20Main%20St%2C%20Springfield%20%26%20Caf%C3%A9%20100%25", once);
		assertEquals(once, IdidHelper.normalizeUrlQuery(once));
	}

	private static Location at(double lat, double lng) {
		Location location = new Location((String) null);
		location.setLatitude(lat);
		location.setLongitude(lng);
		return location;
	}

	@Test
	public void homeDetectionKeepsOneLocationPer300Metres() {
		// Two sleep locations 100 m apart count once; one 2 km away counts on its own.
		Collection<Location> kept = IdidHelper.removeNearbyLocations(
				Arrays.asList(at(40.0, -75.0), at(40.0009, -75.0), at(40.018, -75.0)));
		assertEquals(2, kept.size());
		Iterator<Location> it = kept.iterator();
		assertEquals(40.0, it.next().getLatitude(), 0);
		assertEquals(40.018, it.next().getLatitude(), 0);
	}

	@Test
	public void startLocationServiceStartsTheTrackingService() {
		IdidHelper.startLocationService(RuntimeEnvironment.getApplication());
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(iDidService.class.getName(), started.getComponent().getClassName());
	}
}
