/*
 * Robolectric tests that run AdActivity against AdServer serving a sample feed. They check the
 * sync into the ad database, the sponsor, popup and array screens, the stat requests and the
 * handling of failures, mostly through the URIs the server records.
 */
package th.norterel.dad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import adserver.AdServer;
import th.norterel.clock.Conn;
import th.norterel.clock.R;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {
	/**
	 * Expected stat query for an intent without user or course, so both are 0; each test appends
	 * the page, ad id and click flag.
	 */
	private static final String STAT="/stat.php?appid=YOUR_APP_ID&uid=0&course=0&page=";
	private AdServer server;
	private String ip;
	private AdDatabase adb;

	@Before
	public void setUp() throws IOException {
		// One server is shared across tests, so its request log is cleared to leave each test only
		// its own requests.
		server=Launch.server();
		server.requests.clear();
		ip=server.address();
		adb=new AdDatabase(RuntimeEnvironment.getApplication());
	}

	/**
	 * Assumes the background was set by setBackgroundColor and is therefore a ColorDrawable.
	 */
	private static int color(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void startWithoutPageOpensSponsorScreen() {
		// With no extras the page defaults to 99, so the update file must be the first request and
		// ad 2 must get an impression.
		AdActivity a=Launch.open(ip, new Intent());
		assertTrue(new File(a.getFilesDir(), "dad").isDirectory());
		assertTrue(a.findViewById(R.id.adSponsor) instanceof AdSponsorView);
		assertEquals("/dgpsc/d_update.txt", server.requests.get(0));
		assertTrue(server.requests.contains(STAT+"99&aid=2&clk=0"));
	}

	@Test
	public void syncInsertsUpdatesAndRetiresAds() {
		// Seeds ad 1, which the feed rewrites to sp1.png, and ad 9, which the feed lacks and so
		// must end up inactive.
		SQLiteDatabase db=adb.getWritableDatabase();
		for(int id : new int[] {1, 9}) {
			ContentValues cv=new ContentValues();
			cv.put("id", id); cv.put("image", "old.png"); cv.put("active", 1);
			db.insert("ad", null, cv);
		}
		AdActivity a=Launch.open(ip, 99);
		assertEquals(1, adb.numRow("SELECT * FROM ad WHERE id=1 AND image='sp1.png' AND active=1"));
		assertEquals(0, adb.numRow("SELECT * FROM ad WHERE id=9 AND active=1"));
		assertEquals(6, adb.numRow("SELECT * FROM ad"));
		assertEquals(5, adb.numRow("SELECT * FROM cfg"));
		assertEquals("Visit", adb.adButton(1).getButtonTitle());
		assertEquals("2026-12-01 10:00:00", a.getSharedPreferences("mypref", 0).getString("lastadupdated", null));

		// The cfg rows are emptied and the same feed is fed again; they must stay empty, so a feed
		// whose timestamp is already stored is skipped.
		db.delete("cfg", null, null);
		new AdStore(a).updateDB(Conn.runHttpGet("http://"+ip+"/dgpsc/d_update.txt"));
		assertEquals(0, adb.numRow("SELECT * FROM cfg"));

		// A feed with a later timestamp is applied, changing ad 1's image.
		new AdStore(a).updateDB("2026-12-02 00:00:00<DAD_DATA><T>1<>1<>new.png<>FFFFFF<>32<>32<>u<>s<>s<>-<>-");
		assertEquals(1, adb.numRow("SELECT * FROM ad WHERE id=1 AND image='new.png' AND active=1"));
	}

	@Test
	public void sponsorScreenShowsFetchedImageAndButtonThenCloses() {
		// The sponsor image must be fetched from /dgpsc/msize/ and the button must be styled from
		// the feed.
		AdActivity a=Launch.open(ip, 99);
		assertTrue(new File(a.getFilesDir(), "dad/sp2.png").exists());
		assertTrue(server.requests.contains("/dgpsc/msize/sp2.png"));
		ImageView img=a.findViewById(R.id.adImage);
		assertTrue(img.getDrawable()!=null);
		assertEquals(0xFF000000, color(img));
		Button b=a.findViewById(R.id.adBttn);
		assertEquals("Go", b.getText().toString());
		assertEquals(0xFF0000FF, color(b));
		assertEquals(0xFFFFFF00, b.getCurrentTextColor());
		assertEquals(30f, b.getX(), 0);
		assertEquals(40f, b.getY(), 0);
		assertEquals(120, b.getLayoutParams().width);
		assertEquals(50, b.getLayoutParams().height);
		// The ad's display time is 3 seconds, so the screen is still open after 2 seconds and
		// finishing after 3.
		Launch.passSeconds(2);
		assertFalse(a.isFinishing());
		Launch.passSeconds(1);
		assertTrue(a.isFinishing());
	}

	@Test
	public void tapOpensUrlCountsClickAndCloses() {
		AdActivity a=Launch.open(ip, 99);
		// A button tap must open the ad's URL, log clk=1 and close the sponsor screen.
		a.findViewById(R.id.adBttn).performClick();
		Intent in=shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, in.getAction());
		assertEquals("http://example.com/2", in.getDataString());
		assertTrue(server.requests.contains(STAT+"99&aid=2&clk=1"));
		assertTrue(a.isFinishing());
	}

	@Test
	public void popupShowsFirstAdOfPage98() {
		// Page 98 is shown in the sponsor view with the first ad of that page, ad 3, after
		// openSynced has filled the database.
		AdActivity a=Launch.openSynced(ip, 98);
		assertTrue(new File(a.getFilesDir(), "dad/pop.png").exists());
		assertEquals(0xFFEEEEEE, color(a.findViewById(R.id.adImage)));
		assertEquals("More", ((Button) a.findViewById(R.id.adBttn)).getText().toString());
		assertTrue(server.requests.contains(STAT+"98&aid=3&clk=0"));
	}

	@Test
	public void arrayPageShowsEveryAdOfThePage() {
		// Page 1 must show both of its ads in feed order, count impressions, and stay open after a
		// tap, unlike the sponsor screen.
		AdActivity a=Launch.openSynced(ip, 1);
		ViewGroup box=a.findViewById(R.id.adArray);
		assertEquals(2, box.getChildCount());
		assertEquals(0xFF333333, color(box.getChildAt(0)));
		assertEquals(0xFFCCCCCC, color(box.getChildAt(1)));
		assertTrue(server.requests.contains(STAT+"1&aid=5&clk=0"));
		box.getChildAt(0).performClick();
		assertEquals("http://example.com/4", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(server.requests.contains(STAT+"1&aid=4&clk=1"));
		assertFalse(a.isFinishing());
	}

	/**
	 * Builds a page-1 ad with the given id whose stat URL field is statUrl; the other values only
	 * need to be valid.
	 */
	private static AdData statAd(int id, String statUrl) {
		return new AdData(id, 1, 1, 3, 32, 32, "x.png", "FFFFFF", "u", statUrl, statUrl);
	}

	@Test
	public void statisticGoesToAdsUrlDefaultAddressOrNowhere() {
		// Page, course and user come from the intent, so the expected stat query carries 5, 120034
		// and 42.
		AdActivity a=Launch.open(ip, new Intent().putExtra("page", 5).putExtra("course", 120034).putExtra("user", 42));
		server.requests.clear();
		a.adStat(statAd(7, "http://"+ip+"/s/stat.php"), true);
		// Stat URLs "x" and "" must send nothing, so only two requests are expected in all.
		a.adStat(statAd(7, "x"), true);
		a.adStat(statAd(7, ""), false);
		// A stat URL of "dad" goes to the default host; the JVM HTTP proxy routes that request to
		// the local server, which then logs the absolute URL. The proxy is cleared afterwards so
		// later tests connect directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", ip.split(":")[1]);
		try {
			a.adStat(statAd(8, "dad"), false);
		} finally {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		ArrayList<String> want=new ArrayList<String>();
		want.add("/s/stat.php?appid=YOUR_APP_ID&uid=42&course=120034&page=5&aid=7&clk=1");
		want.add("http://www.adhost.example/dad/dgpsc/stat.php?appid=YOUR_APP_ID&uid=42&course=120034&page=5&aid=8&clk=0");
		assertEquals(want, server.requests);
	}

	@Test
	public void sponsorsTakeTurns() {
		AdActivity a=Launch.open(ip, 99);
		// After the first sponsor screen the stored index is 1, and the next open shows the
		// sponsor with the "Visit" button and moves the index back to 0.
		assertEquals(1, a.getSharedPreferences("mypref", 0).getInt("sponsorIndex", -1));
		a=Launch.open(ip, 99);
		assertEquals("Visit", ((Button) a.findViewById(R.id.adBttn)).getText().toString());
		assertEquals(0, a.getSharedPreferences("mypref", 0).getInt("sponsorIndex", -1));

		AdStore store=new AdStore(a);
		store.load(1);
		// The load posts its result to the main looper, so the looper is idled before the database
		// and file are changed.
		shadowOf(getMainLooper()).idle();
		adb.getWritableDatabase().delete("cfg", "id=1", null);
		new File(a.getFilesDir(), "dad/sp2.png").delete();
		// With cfg row 1 and sp2.png removed, loading page 99 must still show the sponsor with the
		// "Go" button.
		store.load(99);
		shadowOf(getMainLooper()).idle();
		assertEquals("Go", ((Button) a.findViewById(R.id.adBttn)).getText().toString());
	}

	/**
	 * Adds a page-7 cfg row with display time 3 and a matching ad row; the ad id doubles as the
	 * cfg id.
	 */
	private void cfg(SQLiteDatabase db, int ad, int idx, int course, String start, String end, int active) {
		db.execSQL("INSERT INTO cfg (id,page,idx,ad,len,course,start,end) VALUES (?,7,?,?,3,?,?,?)", new Object[] {ad, idx, ad, course, start, end});
		db.execSQL("INSERT INTO ad (id,rtype,image,bg,active) VALUES (?,1,'a.png','FFFFFF',?)", new Object[] {ad, active});
	}

	@Test
	public void allAdFiltersByCourseRegionDateAndActive() {
		SQLiteDatabase db=adb.getWritableDatabase();
		String past="2000-01-01 00:00:00", future="2099-01-01 00:00:00";
		cfg(db, 1, 3, 0, past, future, 1);
		cfg(db, 2, 1, 12, past, future, 1);
		cfg(db, 3, 2, 120034, past, future, 1);
		cfg(db, 4, 0, 130000, past, future, 1);
		cfg(db, 5, 0, 0, past, "2001-01-01 00:00:00", 1);
		cfg(db, 6, 0, 0, "2098-01-01 00:00:00", future, 1);
		cfg(db, 7, 0, 0, past, future, 0);
		ArrayList<Integer> ids=new ArrayList<Integer>();
		// Expected order is by idx: ad 2 (idx 1), ad 3 (idx 2), ad 1 (idx 3). Course 0 and course
		// 12, a leading part of 120034, match, while 130000 does not. Ad 5 has ended, ad 6 has not
		// started and ad 7 is inactive, so all three are dropped.
		for(AdData ad : adb.allAd(7, 120034)) ids.add(ad.getId());
		assertEquals("[2, 3, 1]", ids.toString());
	}

	@Test
	public void failuresCloseTheScreenAndChangeNothing() throws IOException {
		// Port 1 refuses the connection, so the sync fails, the screen closes and no ad rows are
		// written.
		AdActivity a=Launch.open("127.0.0.1:1", 99);
		assertTrue(a.isFinishing());
		assertEquals(0, adb.numRow("SELECT * FROM ad"));

		a=Launch.open(ip, 99);
		HttpServer cut=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// This server sends 99 bytes and then breaks the connection, so the popup image download
		// fails partway and no pop.png may be left.
		cut.createContext("/", ex -> { ex.sendResponseHeaders(200, 0); ex.getResponseBody().write(new byte[99]); ex.getResponseBody().flush(); throw new IOException("cut"); });
		cut.start();
		assertTrue(Launch.open("127.0.0.1:"+cut.getAddress().getPort(), 98).isFinishing());
		cut.stop(0);
		assertFalse(new File(a.getFilesDir(), "dad/pop.png").exists());
		ContentValues cv=new ContentValues();
		cv.put("image", "gone.png");
		// Points ads 3 and 4 at an image the server lacks; the download is still tried, and pages
		// 98 and 1 then close with nothing to show.
		adb.getWritableDatabase().update("ad", cv, "id IN (3,4)", null);
		assertTrue(Launch.open(ip, 98).isFinishing());
		assertTrue(Launch.open(ip, 1).isFinishing());
		assertTrue(server.requests.contains("/dgpsc/msize/gone.png"));

		// With every image name empty, the sponsor screen has nothing it can show and closes.
		cv.put("image", "");
		adb.getWritableDatabase().update("ad", cv, null, null);
		assertTrue(Launch.open(ip, 99).isFinishing());
	}
}
