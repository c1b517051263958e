/*
 * Carries one target size and four edge cuts as floats, so they can be multiplied by fractional
 * ratios before being truncated at use.
 */
package pl.oblevia.fluffyball.scaleandcrop;

public class ScaleAndCropParams {
	public float scaleX;
	public float scaleY;
	public float cutBottom;
	public float cutLeft;
	public float cutRight;
	public float cutTop;
	
	/**
	 * Copy used so per-image changes leave the shared table entry untouched.
	 */
	public ScaleAndCropParams(ScaleAndCropParams source) {
		this.scaleX = source.scaleX;
		this.scaleY = source.scaleY;
		this.cutBottom = source.cutBottom;
		this.cutLeft = source.cutLeft;
		this.cutRight = source.cutRight;
		this.cutTop = source.cutTop;
	}
	
	/**
	 * Arguments run left, right, top, bottom, unlike the field order.
	 */
	public ScaleAndCropParams(int scaleX, int scaleY, int cutLeft, int cutRight, int cutTop, int cutBottom) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		this.cutBottom = cutBottom;
		this.cutLeft = cutLeft;
		this.cutRight = cutRight;
		this.cutTop = cutTop;
	}
	
	public void zeroCuts() {
		this.cutBottom = 0;
		this.cutLeft = 0;
		this.cutRight = 0;
		this.cutTop = 0;
	}

	@Override
	public String toString() {
		return "[ W: " + this.scaleX + " H: " + this.scaleY + 
				" L: " + this.cutLeft + " R: " + this.cutRight + " T: " + this.cutTop + " B: "+ this.cutBottom + " ]";
	}
}
