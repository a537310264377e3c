/*
 * Holds fixed limits and defaults; the two getters pick between safe and unsafe values on every
 * call from the options handler's isAllowUnsafeSizeLimits flag.
 */
package app.gltf.loader;

import shop.dream.blockprintr.PrintrMod;

public class SizeLimits {
	public static final int DEFAULT_SIZE_LIMIT = 100;
	public static final int UNSAFE_SIZE_LIMIT = 500;

	public static final int DEFAULT_MAX_SIZE_LIMIT = 1_000;
	public static final int UNSAFE_MAX_SIZE_LIMIT = 5_000;

	public static final float MIN_SCALE = 1f;
	public static final float MAX_SCALE = 2f;

	public static final int DEFAULT_STEP = 200;
	public static final int DEFAULT_BATCH_SIZE = 100;

	public static final boolean SHOW_HINTS = true;
	public static final boolean USE_CACHE = true;
	public static final boolean AUTO_SAVE = true;

	public static int getSizeLimit() {
		return PrintrMod.getOptionsHandler().isAllowUnsafeSizeLimits() ? UNSAFE_SIZE_LIMIT : DEFAULT_SIZE_LIMIT;
	}

	/**
	 * With the flag set this returns 5,000 rather than 1,000, five times the default, as
	 * getSizeLimit gives 500 rather than 100.
	 */
	public static int getMaxSizeLimit() {
		return PrintrMod.getOptionsHandler().isAllowUnsafeSizeLimits() ? UNSAFE_MAX_SIZE_LIMIT : DEFAULT_MAX_SIZE_LIMIT;
	}
}
