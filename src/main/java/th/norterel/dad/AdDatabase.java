/*
 * SQLite store for the ad system in dad.db, with three tables. ad holds creatives, cfg places an
 * ad on a page at an index for a course and a date window, and bttn holds a button per ad. AdStore
 * fills the tables in updateDB, using numRow to check whether a row exists, and reads them back
 * through allAd and adButton.
 */
package th.norterel.dad;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class AdDatabase extends SQLiteOpenHelper {
	private static final int DATABASE_SCHEMA_VERSION=1;
	private static final String DATABASE_NAME="dad.db";
	
	public AdDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_SCHEMA_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sqlAD="CREATE TABLE ad (id INTEGER,type INTEGER,rtype INTEGER,title TEXT,text TEXT,image TEXT,bg TEXT,width INTEGER,height INTEGER,url TEXT,stat_url TEXT,stat_url2 TEXT,active INTEGER);";
		// None of the tables declares a key, so ad.id, cfg.id and bttn.ad stay unique only through
		// the existence check AdStore.updateDB makes before each insert.
		String sqlCfg="CREATE TABLE cfg (id INTEGER,page INTEGER,idx INTEGER,ad INTEGER,len INTEGER,course INTEGER,start DATE,end DATE);";
		String sqlBttn="CREATE TABLE bttn (ad INTEGER,xc INTEGER,yc INTEGER,w INTEGER,h INTEGER,title TEXT,bg TEXT,color TEXT);";
		db.execSQL(sqlAD);
		db.execSQL(sqlCfg);
		db.execSQL(sqlBttn);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}	
	
	public void query(String sql) {
		SQLiteDatabase db=this.getReadableDatabase();
		db.rawQuery(sql,null).close();
	}
	
	public int numRow(String sql) {
		SQLiteDatabase db=this.getReadableDatabase();
		Cursor c=db.rawQuery(sql,null);
		int n=c.getCount();
		c.close();
		return n;
	}
	
	public ArrayList<AdData> allAd(int page,int course) {
		// For example, course 123456 gives region 12, so cfg rows for course 0, 12 or 123456 all
		// match.
		int rgn=course/10000;
		String sql="SELECT `cfg`.`idx`, `cfg`.`ad`, `cfg`.`len`, `ad`.* FROM `cfg`,`ad` "+
					"WHERE `cfg`.`ad`=`ad`.`id` AND `cfg`.`start`<DATETIME('NOW','localtime') AND `cfg`.`end`>DATETIME('NOW','localtime') "+
					"AND `cfg`.`course` in (0,"+String.valueOf(rgn)+","+String.valueOf(course)+") AND `ad`.`active`=1 "+
					"AND `cfg`.`page`="+String.valueOf(page)+" "+
					"ORDER BY `cfg`.`idx`";
		SQLiteDatabase db=this.getReadableDatabase();
		Cursor c=db.rawQuery(sql,null);
		ArrayList<AdData> list=new ArrayList<AdData>();
		int totalRow=c.getCount();
		for(int i=0;i<totalRow;i++) {
			c.moveToPosition(i);
			// Columns 0 to 2 are cfg idx, ad and len. ad.* starts at 3, so rtype is 5, image 8, bg
			// 9, width 10, height 11 and the three URL columns 12 to 14.
			list.add(new AdData(c.getInt(1),c.getInt(0),c.getInt(5),c.getInt(2),c.getInt(10),c.getInt(11),c.getString(8),c.getString(9),c.getString(12),c.getString(13),c.getString(14)));
		}
		c.close();
		return list;
	}
	
	public AdButton adButton(int ad) {
		String sql="SELECT * FROM `bttn` WHERE `ad`="+String.valueOf(ad);
		SQLiteDatabase db=this.getReadableDatabase();
		Cursor c=db.rawQuery(sql,null);
		AdButton bttn=null;
		// Null when the ad has no button row; with several rows only the first is used.
		if(c.getCount()>0) {
			c.moveToFirst();
			bttn=new AdButton(c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4), c.getString(5), c.getString(6), c.getString(7));
		}
		c.close();
		return bttn;
	}
	
	
}
