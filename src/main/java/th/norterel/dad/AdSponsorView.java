/*
 * Shows one sponsor ad image inside an inflated layout and reports the outcome to AdActivity.
 * start records the activity and ad, then loadImage decodes the image from the app's dad folder,
 * sets its background and fade-in and sends a view stat. Only after that does countdown run the
 * display timer. A tap on the layout's button while the ad is shown sends a click stat, forwards
 * the ad's action and URL and finishes the activity. If the timer runs out untapped, the activity
 * gets adSelected(0,null).
 */
package th.norterel.dad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import th.norterel.clock.R;

public class AdSponsorView extends RelativeLayout {
	private AdActivity activity=null;
	private RelativeLayout adView;
	private ImageView adImageView=null;
	private LayoutInflater mInflater;
	private String dadDir=null;
	private AdData currAd=null;
	
	private boolean tapped=false;
	private boolean adShown=false;
	
	public AdSponsorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		adView=(RelativeLayout)mInflater.inflate(R.layout.adview, null);
		this.addView(adView);
		
		adImageView=adView.findViewById(R.id.adImage);
		
		Button bttn=adView.findViewById(R.id.adBttn);
		bttn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Taps before start has shown an image are ignored, because activity and currAd
				// are null until then.
				if(adShown) {
					// Keeps the timer's onFinish from calling adSelected a second time.
					tapped=true;
					activity.adSelected(currAd.getActionType(), currAd.getUrlString());
					activity.adStat(currAd, true);
					activity.finish();
				}
			}
		});
	}
	
	public void start(AdActivity act,AdData ad) {
		activity=act;
		currAd=ad;
		dadDir=activity.getFilesDir().getAbsolutePath()+"/dad/";
		// If the file is missing or unreadable, adShown stays false and no timer starts.
		if(loadImage()) {
			adShown=true;
			countdown();
		}
	}
	
	private boolean loadImage() {
		boolean shown=false;
		String imageFilename=currAd.getImageFilename();
		String spsfilepath=dadDir+imageFilename;
		File spsfile=new File(spsfilepath);
		if(spsfile.exists()) {
			try {
				FileInputStream fis=new FileInputStream(spsfile);
				Bitmap bitmap=BitmapFactory.decodeStream(fis);
				fis.close();
				adImageView.setImageBitmap(bitmap);
				adImageView.setBackgroundColor(Color.parseColor(currAd.getBackground()));
				adImageView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.fade_in));
				activity.adStat(currAd, false);
				shown=true;
			} catch (FileNotFoundException e) {		
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		return shown;
	}
	
	private void countdown() {
		// Length is in seconds, so 5 gives a 5000 ms timer; onTick does nothing.
		long showtime=(currAd.getLength() * 1000);
		new CountDownTimer(showtime,1000) {
			
			@Override
			public void onTick(long millisUntilFinished) { }
			
			@Override
			public void onFinish() {
				if(!tapped) activity.adSelected(0,null);
			}
		}.start();
	}
	
}
