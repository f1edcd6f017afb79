/*
 * Immutable description of an ad's button (position, size, title text and two colour strings),
 * built by AdDatabase.adButton from one bttn row and handed with the ad to AdActivity.showAd.
 */
package th.norterel.dad;

public class AdButton {
	private String title=null;
	private String bg=null;
	private String titleColor=null;
	private int xc, yc, width, height;
	
	public AdButton(int x,int y,int w,int h,String buttonTitle,String backgroundColor,String titleColor) {
		xc=x; yc=y; width=w; height=h;
		title=buttonTitle;
		bg=backgroundColor;
		this.titleColor=titleColor;
	}
	
	public int getX() { return xc; }
	public int getY() { return yc; }
	public int getWidth() { return width; }
	public int getHeight() { return height; }
	
	public String getButtonTitle() { return title; }
	public String getBackgroundColor() { return bg; }
	public String getTitleColor() { return titleColor; }
}
