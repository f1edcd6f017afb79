/*
 * Shows ads on one screen, chosen by the "page", "course" and "user" extras of the launching
 * intent. Page 99, the default, runs a sync through AdStore.update. Any other page loads that
 * page's ads for the course. showAd fills the sponsor view with one ad and an optional styled
 * button, and showAdArray lists several ads as tappable images. Taps go through adSelected, and
 * each impression or click is reported by adStat to the host saved under "ip_dad".
 */
package th.norterel.dad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;

import th.norterel.clock.R;

public class AdActivity extends Activity {
	private int page, course, user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad);
		// Ad images are read from files/dad, so the folder is created before any load can write to
		// it or read from it.
		new File(getFilesDir(), "dad").mkdirs();
		Intent in=getIntent();
		page=in.getIntExtra("page", 99);
		course=in.getIntExtra("course", 0);
		user=in.getIntExtra("user", 0);
		AdStore store=new AdStore(this);
		// Only page 99 takes the sync path, and the course is not passed to it.
		if(page==99) store.update(99);
		else store.load(page, course);
	}

	public void showAd(AdData ad) {
		showAd(ad, null);
	}

	public void showAd(AdData ad, AdButton btn) {
		// A null ad means there is nothing to show, so the screen closes at once.
		if(ad==null) {
			finish();
			return;
		}
		AdSponsorView view=findViewById(R.id.adSponsor);
		if(btn!=null) {
			Button b=view.findViewById(R.id.adBttn);
			b.setText(btn.getButtonTitle());
			// Feed colors arrive without a leading #, so "0000FF" becomes #0000FF, which is
			// 0xFF0000FF.
			b.setBackgroundColor(Color.parseColor("#"+btn.getBackgroundColor()));
			b.setTextColor(Color.parseColor("#"+btn.getTitleColor()));
			// Width and height are used as given in pixels, and x and y place the button within
			// its RelativeLayout parent.
			b.setLayoutParams(new RelativeLayout.LayoutParams(btn.getWidth(), btn.getHeight()));
			b.setX(btn.getX());
			b.setY(btn.getY());
		}
		view.start(this, ad);
	}

	public void showAdArray(ArrayList<AdData> ads) {
		LinearLayout box=findViewById(R.id.adArray);
		for(final AdData ad : ads) {
			File f=new File(getFilesDir(), "dad/"+ad.getImageFilename());
			// An ad whose image file is not on disk is skipped, so the row can hold fewer views
			// than the list has ads.
			if(!f.exists()) continue;
			ImageView iv=new ImageView(this);
			iv.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
			// Unlike the button colors, the background string is parsed exactly as given.
			iv.setBackgroundColor(Color.parseColor(ad.getBackground()));
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adSelected(ad.getActionType(), ad.getUrlString());
					adStat(ad, true);
				}
			});
			box.addView(iv);
			// An impression is counted only for an ad that was actually added to the row.
			adStat(ad, false);
		}
	}

	public void adSelected(int actionType, String url) {
		// Action type 0 closes the screen; any other value opens the URL and leaves the screen
		// open.
		if(actionType==0) finish();
		else startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void adStat(AdData ad, boolean click) {
		// The stats host comes from "ip_dad" and falls back to a built-in host when that
		// preference is unset.
		String ip=getSharedPreferences("mypref", MODE_PRIVATE).getString("ip_dad", "adhost.example");
		AdStat.statistic(ip, ad, click, page, user, course);
	}
}
