/*
 * Plain state for ImageBinder: whether a load is running, whether a result was shown, and the load
 * listener handed to the loader; isIdle is the inverse of the loading flag.
 */
package com.elmetia.image;

import com.lanvotec.util.bitmap.ImageLoadListener;

public class ImageHolder {

	private boolean loading;
	private boolean shown;
	private ImageLoadListener image;

	public ImageLoadListener getImage() {
		return image;
	}

	public void setImage(ImageLoadListener image) {
		this.image = image;
	}

	public void setShown(boolean shown) {
		this.shown = shown;
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isIdle() {
		return !isLoading();
	}

	public boolean isLoading() {
		return loading;
	}

	public void clearImage() {
		image = null;
	}

}
