/*
 * Launches AdActivity under Robolectric the way the host app does. One AdServer is made lazily
 * over stubs/sample and kept for the whole JVM. open saves the server address as "ip_dad", makes
 * AsyncTasks run inline, builds the activity and drains the main looper, so the activity has done
 * all its loading by the time it is returned. openSynced runs a page-99 sync first when another
 * page is asked for. The start test prints what ended up on screen and the requests the server
 * received.
 */
package th.norterel.dad;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import adserver.AdServer;
import th.norterel.clock.R;

/* The host's start: the ad-server stand-in serves stubs/sample, "ip_dad" points at it and
 * AdActivity opens as the app opens it. Run: mvn -q test -Dtest=Launch [-Dpage=98|1] */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	private static AdServer server;

	static AdServer server() throws IOException {
		// Created only once and kept in a static field, so every test in the JVM shares the same
		// port and request log.
		if(server==null) server=new AdServer(new File("stubs/sample"));
		return server;
	}

	static AdActivity open(String ip, Intent in) {
		// commit writes the preference synchronously, so onCreate already reads this address.
		RuntimeEnvironment.getApplication().getSharedPreferences("mypref", 0).edit().putString("ip_dad", ip).commit();
		// AsyncTasks then run on the calling thread, so the background loading finishes inside
		// setup.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AdActivity act=Robolectric.buildActivity(AdActivity.class, in).setup().get();
		// Runs the messages posted to the main thread, such as the results that fill the views.
		shadowOf(getMainLooper()).idle();
		return act;
	}

	static AdActivity open(String ip, int page) {
		return open(ip, new Intent().putExtra("page", page));
	}

	static AdActivity openSynced(String ip, int page) {
		if(page!=99) {
			open(ip, 99); //the app's start syncs the ads through the sponsor screen
			// Sixty seconds is long enough for the sponsor screen's timers to run out, and the
			// sync's requests are cleared so they do not mix with those of the page under test.
			passSeconds(60);
			server.requests.clear();
		}
		return open(ip, page);
	}

	static void passSeconds(int seconds) {
		// Moves the paused main looper's clock forward and runs every message that falls due.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static String shown(View v) {
		Object bmp=((ImageView) v).getDrawable();
		// An ImageView without a drawable is reported as "none" instead of a size.
		String size=bmp==null ? "none" : ((BitmapDrawable) bmp).getBitmap().getWidth()+"x"+((BitmapDrawable) bmp).getBitmap().getHeight();
		return "image "+size+", background #"+Integer.toHexString(((ColorDrawable) v.getBackground()).getColor());
	}

	@Test
	public void start() throws IOException {
		// The page comes from the system property "page" and defaults to 99.
		int page=Integer.getInteger("page", 99);
		String ip=server().address();
		AdActivity act=openSynced(ip, page);
		System.out.println("page "+page+", ad server stand-in at "+ip);
		// The sponsor view keeps its ad in the private field currAd, so it is read by reflection;
		// null means no single ad was shown.
		AdData ad=ReflectionHelpers.getField(act.findViewById(R.id.adSponsor), "currAd");
		if(ad!=null) {
			Button b=act.findViewById(R.id.adBttn);
			System.out.println("ad "+ad.getId()+" ("+ad.getImageFilename()+", "+ad.getLength()+" s): "+shown(act.findViewById(R.id.adImage)));
			Object bg=b.getBackground(); //a ColorDrawable only where the feed gave the ad a button
			String set=bg instanceof ColorDrawable ? " background #"+Integer.toHexString(((ColorDrawable) bg).getColor())
					+" title #"+Integer.toHexString(b.getCurrentTextColor())+" at "+b.getX()+","+b.getY()
					+" size "+b.getLayoutParams().width+"x"+b.getLayoutParams().height : " (none in the feed)";
			System.out.println("button \""+b.getText()+"\""+set);
			// Waits one second past the ad's display time so the screen can close before
			// isFinishing is printed.
			passSeconds(ad.getLength()+1);
		}
		ViewGroup box=act.findViewById(R.id.adArray);
		for(int i=0;i<box.getChildCount();i++) System.out.println("array ad "+(i+1)+": "+shown(box.getChildAt(i)));
		System.out.println("screen closed: "+act.isFinishing());
		for(String r : server.requests) System.out.println("stand-in received GET "+r);
	}
}
