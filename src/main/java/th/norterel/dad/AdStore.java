/*
 * Keeps the local ad database current and picks which ad images AdActivity shows. update fetches
 * an update text in the background and applies it with updateDB. load queries the page's active
 * ads and branches on the page number: 99 rotates one sponsor ad, 98 shows the first popup ad, and
 * any other page walks every ad so each image is on disk before showAdArray. Missing images are
 * fetched by AdImageDwTask, whose callback resumes the same flow, so pid, idx and allAd are read
 * both by the synchronous path and by that callback.
 */
package th.norterel.dad;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import th.norterel.clock.Conn;

public class AdStore {
	private AdActivity activity=null;
	private AdDatabase adb=null;
	private int pid=0;
	private ArrayList<AdData> allAd=null;
	/**
	 * Position in allAd being handled: the sponsor's rotation slot or the array walk's cursor.
	 */
	private int idx=0;
	private String ip=null;
	
	public AdStore(AdActivity act) {
		activity=act;
		SharedPreferences sharedPref = activity.getSharedPreferences("mypref",Context.MODE_PRIVATE);
		ip = sharedPref.getString("ip_dad","adhost.example");
		adb=new AdDatabase(act);
	}
	
	public void update(int page) {
		pid=page;
		new UpdateTask().execute();
	}
	
	public void load(int page) {
		// Course 0 also gives region 0, so only cfg rows with course 0 match.
		load(page,0);
	}
	
	public void load(int page,int course) {
		pid=page;
		idx=0;
		allAd=adb.allAd(page,course);
		int totalAd=allAd.size();
		if(totalAd==0) {
			// Only single-ad pages report an empty result; an array page with no ads gets no
			// callback.
			if(pid>97) activity.showAd(null,null);
		} else {
			if(page==99) { //sponsor type
				SharedPreferences sharedPref = activity.getSharedPreferences("mypref",Context.MODE_PRIVATE);
				if(totalAd>1) {
					idx=sharedPref.getInt("sponsorIndex", 0);
					// With 3 ads, a saved index of 2 becomes 3 and wraps to 0, so each load moves
					// to the next ad. The new index is saved only once its image is shown.
					idx++; if(idx>(totalAd-1)) idx=0;
					loadAdImage(allAd.get(idx));
				} else loadAdImage(allAd.get(0));
			} else if(page==98) { //popup type
				loadAdImage(allAd.get(0));
			} else {
				loadAdImageArray(); //array type
			}
		}
	}
	
	private void loadAdImage(AdData ad) {
		String fn=ad.getImageFilename();
		
		// Also rejects names of four characters or fewer, which are treated as having no image.
		if(fn.length()>4 && !fn.contains("/")) { //a name with a separator would leave the ad folder
			String filepath=activity.getFilesDir().getAbsolutePath()+"/dad/"+fn;
			File afile=new File(filepath);
			
			if(afile.exists()) {
				if(pid==99) { //sponsor type
					SharedPreferences sharedPref = activity.getSharedPreferences("mypref",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();			
					editor.putInt("sponsorIndex", idx); //new index
					editor.commit();
					AdButton btn=adb.adButton(ad.getId());
					activity.showAd(ad,btn);
				} else if(pid==98) { //popup
					AdButton btn=adb.adButton(ad.getId());
					activity.showAd(ad,btn);
				} else {
					// In the array walk, an image already on disk just advances idx and recurses
					// through loadAdImageArray until the list is exhausted.
					idx++;
					loadAdImageArray();
				}
			}
			else if(ip!=null) {
				//url = http://ip/dgpsc/[xxsize/xsize/hsize/msize/lsize]/filename
				String newUrl="http://"+ip+"/dgpsc/xxsize/"+fn;
				int screenLayout=activity.getResources().getConfiguration().screenLayout;
				// Screen size picks the image folder: small uses lsize, normal msize, large hsize,
				// xlarge xsize, and anything else keeps xxsize.
				switch(screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
					case Configuration.SCREENLAYOUT_SIZE_SMALL:
						newUrl="http://"+ip+"/dgpsc/lsize/"+fn;
						break;
					case Configuration.SCREENLAYOUT_SIZE_NORMAL:
						newUrl="http://"+ip+"/dgpsc/msize/"+fn;
						break;
					case Configuration.SCREENLAYOUT_SIZE_LARGE:
						newUrl="http://"+ip+"/dgpsc/hsize/"+fn;
						break;
					case Configuration.SCREENLAYOUT_SIZE_XLARGE:
						newUrl="http://"+ip+"/dgpsc/xsize/"+fn;
						break;
				}
				// The flow continues in AdImageDwTask.onPostExecute once the download ends.
				new AdImageDwTask().execute(newUrl,filepath);
			}
		} else {
			// For an unusable filename, single-ad pages report no ad, while the array walk skips
			// the entry.
			if(pid==99) {
				activity.showAd(null,null);
			} else if(pid==98) {
				activity.showAd(null,null);
			} else {
				idx++;
				loadAdImageArray();
			}
		}
	}
	
	private void loadAdImageArray() {
		if(idx<allAd.size()) {
			if(ip!=null) loadAdImage(allAd.get(idx));
		} else {
			if(allAd.size()>0) activity.showAdArray(allAd);
		}
	}
	
	/**
	 * The update text has a header before <DAD_DATA> whose first <>-separated field is a
	 * timestamp, then sections split on <T>. Section 1 holds ad records split on <A>, section 2
	 * cfg records on <C> and section 3 button records on <B>, and each record's fields are split
	 * on <>.
	 */
	public void updateDB(String up) {
		SQLiteDatabase db=adb.getWritableDatabase();
		String[] head=up.split("<DAD_DATA>");
		// Text without the marker changes nothing, such as the "null" that UpdateTask returns when
		// there is no host.
		if(head.length>1) {
			SharedPreferences sharedPref=activity.getSharedPreferences("mypref",Context.MODE_PRIVATE);
			String lastUpdated = sharedPref.getString("lastadupdated","2015-01-01 00:00:00");
			String[] update=head[0].split("<>");
			// A timestamp equal to the last applied one skips the whole update.
			if(!update[0].equals(lastUpdated)) {
				String[] eachTbl=up.split("<T>");
				if(eachTbl.length>1) {
					String[] adRec=eachTbl[1].split("<A>");
					// Every ad is deactivated first, so ads absent from this update stay inactive
					// and allAd no longer returns them.
					if(adRec.length>0) db.execSQL("UPDATE `ad` SET `active`=0;");
					int totalRec=adRec.length;
					for(int i=0;i<totalRec;i++) {
						String[] dad=adRec[i].split("<>");
						// Records need more than ten fields even though only the first nine are
						// stored; shorter ones are skipped.
						if(dad.length>10) {
							ContentValues cv=new ContentValues();
							// A non-numeric field makes Integer.parseInt throw, which ends the
							// update before the timestamp is saved.
							cv.put("id", Integer.parseInt(dad[0])); cv.put("type",0);
							cv.put("rtype", Integer.parseInt(dad[1]));
							cv.put("title", "-"); cv.put("text","-");
							cv.put("image", dad[2]); cv.put("bg", dad[3]);
							cv.put("width", Integer.parseInt(dad[4])); cv.put("height", Integer.parseInt(dad[5]));
							cv.put("url", dad[6]);
							cv.put("stat_url", dad[7]); cv.put("stat_url2", dad[8]);
							cv.put("active", 1);
							// The table has no key, so an existing id is updated in place and a
							// new one is inserted.
							if(adb.numRow("select * from `ad` where `id`="+dad[0])>0) {
								String[] args={dad[0]};
								db.update("ad", cv, "id=?", args);
							} else db.insertOrThrow("ad",null,cv);
						}
					}
					String[] configRec=eachTbl.length>2 ? eachTbl[2].split("<C>") : new String[0];
					totalRec=configRec.length;
					for(int i=0;i<totalRec;i++) {
						String[] cfg=configRec[i].split("<>");
						if(cfg.length>7) {
							ContentValues cv=new ContentValues();
							cv.put("id", Integer.parseInt(cfg[0])); cv.put("page",Integer.parseInt(cfg[1]));
							cv.put("idx", Integer.parseInt(cfg[2])); cv.put("ad", Integer.parseInt(cfg[3]));
							cv.put("len", Integer.parseInt(cfg[4])); cv.put("course", Integer.parseInt(cfg[5]));
							cv.put("start", cfg[6]); cv.put("end", cfg[7]);
							if(adb.numRow("select * from `cfg` where `id`="+cfg[0])>0) {
								String[] args={cfg[0]};
								db.update("cfg", cv, "id=?", args);
							} else db.insertOrThrow("cfg",null,cv);
						}
					}
					String[] buttonRec=eachTbl.length>3 ? eachTbl[3].split("<B>") : new String[0];
					totalRec=buttonRec.length;
					for(int i=0;i<totalRec;i++) {
						String[] btn=buttonRec[i].split("<>");
						if(btn.length>7) {
							ContentValues cv=new ContentValues();
							cv.put("ad", Integer.parseInt(btn[0]));
							cv.put("xc", Integer.parseInt(btn[1])); cv.put("yc",Integer.parseInt(btn[2]));
							cv.put("w", Integer.parseInt(btn[3])); cv.put("h", Integer.parseInt(btn[4]));
							cv.put("title", btn[5]);
							cv.put("bg", btn[6]); cv.put("color", btn[7]);
							if(adb.numRow("select * from `bttn` where `ad`="+btn[0])>0) {
								String[] args={btn[0]};
								db.update("bttn", cv, "ad=?", args);
							} else db.insertOrThrow("bttn", null, cv);
						}
					}
				}
				SharedPreferences.Editor editor = sharedPref.edit();			
				// Saved only after all sections are applied, so an update that threw is applied
				// again on the next call.
				editor.putString("lastadupdated", update[0]);
				editor.commit();
			}
		}
	}
	
	private class UpdateTask extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			if(ip==null) return "null";
			else return Conn.runHttpGet("http://"+ip+"/dgpsc/d_update.txt");
		}

		@Override
		protected void onPostExecute(String result) {
			updateDB(result);
			// Only the sponsor page reloads after an update; other pages are not reloaded here.
			if(pid==99) load(99,0);
		}
	}
	
	private class AdImageDwTask extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			try {
				URL imageUrl=new URL(params[0]);
				HttpURLConnection conn=(HttpURLConnection) imageUrl.openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				conn.setInstanceFollowRedirects(true);
				try(InputStream is=conn.getInputStream(); OutputStream os=new FileOutputStream(new File(params[1]))) {
					Utils.CopyStream(is, os);
				} finally {
					conn.disconnect();
				}
				return 1;
			} catch(Throwable ex) {
				ex.printStackTrace();
				new File(params[1]).delete(); //a part-written image would pass for a whole one
				return 0;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(result==0) {
				// On failure, single-ad pages get showAd(null,null) and the array walk ends with
				// the one-argument showAd(null).
				if(pid>97) activity.showAd(null,null);
				else activity.showAd(null);
			} else {
				// Success resumes the same branch loadAdImage takes when the file already exists.
				if(pid==99) { //sponsor
					SharedPreferences sharedPref = activity.getSharedPreferences("mypref",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPref.edit();			
					editor.putInt("sponsorIndex", idx); //new index
					editor.commit();
					AdData ad=allAd.get(idx);
					AdButton btn=adb.adButton(ad.getId());
					activity.showAd(ad,btn);
				} else if(pid==98) { //popup
					AdData ad=allAd.get(0);
					AdButton btn=adb.adButton(ad.getId());
					activity.showAd(ad,btn);
				} else {
					idx++; loadAdImageArray();
				}
			}
		}
		
	}
}
