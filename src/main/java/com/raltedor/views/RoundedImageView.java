/*
 * Draws whatever image the view holds, clipped to an oval that fills the view's current width and
 * height. It also takes Picasso's load callbacks, so a request can put its placeholder, bitmap or
 * error drawable straight into the view. The path and bounds are reused fields, rebuilt on each
 * draw from the current size.
 */
package com.raltedor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * ImageView that draws its picture inside an oval and takes Picasso's results directly as a
 * {@link Target}.
 */
public class RoundedImageView extends ImageView implements Target {
	private final Path mClipPath = new Path();
	private final RectF mBounds = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mBounds.set(0, 0, getWidth(), getHeight());
		mClipPath.reset();
		mClipPath.addOval(mBounds, Path.Direction.CW);
		// save and restore keep the oval clip to this view's own content; without restore the clip
		// would stay on the canvas for whatever is drawn after.
		canvas.save();
		canvas.clipPath(mClipPath);
		super.onDraw(canvas);
		canvas.restore();
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		setImageBitmap(bitmap);
	}

	/**
	 * Without an error drawable the placeholder stays.
	 */
	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		if (errorDrawable != null) {
			setImageDrawable(errorDrawable);
		}
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
		// A null placeholder leaves the image already shown in place.
		if (placeHolderDrawable != null) {
			setImageDrawable(placeHolderDrawable);
		}
	}
}
