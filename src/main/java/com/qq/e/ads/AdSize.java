package com.qq.e.ads;

/**
 * Size of an ad slot in dp, with the type name the ad script is told ('adtype').
 */
public final class AdSize {

	/**
	 * 320 by 50 dp. new AdSize() gives equal values but a separate instance, so compare fields,
	 * not references.
	 */
	public static final AdSize BANNER = new AdSize(320, 50, "banner");

	private final int width;
	private final int height;
	private final String type;

	/** The default slot, used when no size is given: a banner. */
	public AdSize() {
		this(320, 50, "banner");
	}

	private AdSize(int pWidth, int pHeight, String pType) {
		this.width = pWidth;
		this.height = pHeight;
		this.type = pType;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final String getType() {
		return type;
	}
}
