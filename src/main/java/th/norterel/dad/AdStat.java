/*
 * Sends one HTTP GET recording an ad view or click on an AsyncTask, keeping the request off the UI
 * thread and ignoring its result. A click uses the ad's stat_url2 column and a view uses stat_url.
 * The value "dad" selects a built-in stats endpoint; any longer value becomes the base URL,
 * followed by a query of user, course, page, ad id and a clk flag of 1 or 0.
 */
package th.norterel.dad;

import android.os.AsyncTask;

import th.norterel.clock.Conn;

public class AdStat {
	public static void statistic(final String ip,final AdData ad,final boolean click,final int page,final int user,final int course) {
		class StatTask extends AsyncTask<Integer, Integer, Void> {
			@Override
			protected Void doInBackground(Integer... params) {
				String url=null;
				// A value other than "dad" with five characters or fewer leaves url null.
				if(click) {
					String urlStr=ad.getSelectedStatUrlString();
					if(urlStr.equals("dad")) url="http://adhost.example/dad/dgpsc/stat.php?appid=YOUR_APP_ID&uid="+String.valueOf(user)+"&course="+String.valueOf(course)+"&page="+String.valueOf(page)+"&aid="+String.valueOf(ad.getId())+"&clk=1";
					else if(urlStr.length()>5) url=urlStr+"?appid=YOUR_APP_ID&uid="+String.valueOf(user)+"&course="+String.valueOf(course)+"&page="+String.valueOf(page)+"&aid="+String.valueOf(ad.getId())+"&clk=1";
				} else {
					String urlStr=ad.getShowStatUrlString();
					if(urlStr.equals("dad")) url="http://www.adhost.example/dad/dgpsc/stat.php?appid=YOUR_APP_ID&uid="+String.valueOf(user)+"&course="+String.valueOf(course)+"&page="+String.valueOf(page)+"&aid="+String.valueOf(ad.getId())+"&clk=0";
					else if(urlStr.length()>5) url=urlStr+"?appid=YOUR_APP_ID&uid="+String.valueOf(user)+"&course="+String.valueOf(course)+"&page="+String.valueOf(page)+"&aid="+String.valueOf(ad.getId())+"&clk=0";
				}
				Conn.runHttpGet(url);
				return null;
			}
	
		}
		new StatTask().execute();
	}
}
