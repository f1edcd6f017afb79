/*
 * One ad placement as AdDatabase.allAd reads it. It pairs the cfg row's ad id, ordering index and
 * display length with the ad row's action type, image name and size, background and three URL
 * strings. Values are fixed at construction and read through getters by AdStore, AdSponsorView and
 * AdStat.
 */
package th.norterel.dad;

public class AdData {
	private int id;
	private int idx;
	private int actionType;
	private int length;
	private int imageW, imageH;
	private String imageName;
	private String bg;
	private String urlStr;
	private String statUrlStr;
	private String statUrlStr2;
	
	
	public AdData(int id,int idx,int rtype,int len,int iw,int ih,String imgName,String background, String urls,String statUrls,String statUrls2) {
		this.id=id; this.idx=idx; this.actionType=rtype; length=len;
		this.imageW=iw; this.imageH=ih;
		this.imageName=imgName;
		this.bg=background;
		this.urlStr=urls;
		this.statUrlStr=statUrls;
		this.statUrlStr2=statUrls2;
	}
	
	public int getId() { return id; }
	public int getIdx() { return idx; }
	public int getActionType() { return actionType; }
	public int getLength() { return length; }
	public int getImageWidth() { return imageW; }
	public int getImageHeight() { return imageH; }
	public String getImageFilename() { return imageName; }
	/**
	 * Prefixes '#' so Color.parseColor in AdSponsorView accepts it; a stored bg of FFFFFF becomes
	 * #FFFFFF.
	 */
	public String getBackground() { return ("#"+bg); }
	public String getUrlString() { return urlStr; }
	public String getShowStatUrlString() { return statUrlStr; }
	public String getSelectedStatUrlString() { return statUrlStr2; }
	
}
