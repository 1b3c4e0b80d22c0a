package ie.velvinor.lx.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import aldalin.mobile.R;

/**
 * A background that slowly pans a picture larger than the view. The picture is the
 * panImageResource attribute; panMotion says which way it moves: horizontal, vertical, or cycle
 * (round both ways at once). The picture is scaled to cover the view, and the view's window onto
 * it swings from one end to the other and back.
 */
public class PanView extends View {

	/** panMotion values, as declared in attrs.xml */
	private static final int CYCLE = 0;
	private static final int VERTICAL = 1;
	private static final int HORIZONTAL = 2;

	/** One swing there and back takes this long. */
	private static final long PERIOD_MS = 30000;
	/** A cycling picture is made this much larger than the view, so it has room to move both ways. */
	private static final float CYCLE_ZOOM = 1.25f;
	private static final long FRAME_MS = 40;

	private final int imageResource;
	private final int motion;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Matrix matrix = new Matrix();

	private Bitmap bitmap;
	private boolean panning;
	/** Time into the swing when the panning last paused. */
	private long elapsedMs;
	/** The uptime at which the current run of panning would have started from the swing's start. */
	private long startMs;

	private final Runnable frame = new Runnable() {
		public void run() {
			if (panning) {
				invalidate();
				postDelayed(this, FRAME_MS);
			}
		}
	};

	public PanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ie_velvinor_lx_widgets_PanView);
		imageResource = a.getResourceId(R.styleable.ie_velvinor_lx_widgets_PanView_panImageResource, 0);
		motion = a.getInt(R.styleable.ie_velvinor_lx_widgets_PanView_panMotion, CYCLE);
		a.recycle();
	}

	/** Starts or resumes the panning; the picture is loaded again if it was recycled. */
	public void pan() {
		if (bitmap == null && imageResource != 0) {
			bitmap = BitmapFactory.decodeResource(getResources(), imageResource);
		}
		if (!panning) {
			panning = true;
			startMs = SystemClock.uptimeMillis() - elapsedMs;
			removeCallbacks(frame);
			post(frame);
		}
	}

	/** Stops the panning where it is. */
	public void pause() {
		if (panning) {
			elapsedMs = SystemClock.uptimeMillis() - startMs;
			panning = false;
		}
		removeCallbacks(frame);
	}

	/** Stops the panning and frees the picture. */
	public void recycle() {
		pause();
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		invalidate();
	}

	@Override
	protected void onDetachedFromWindow() {
		pause();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (bitmap == null || bitmap.isRecycled() || width == 0 || height == 0) {
			return;
		}
		float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		if (motion == CYCLE) {
			scale *= CYCLE_ZOOM;
		}
		// how far the picture can move each way while still covering the view
		float rangeX = bitmap.getWidth() * scale - width;
		float rangeY = bitmap.getHeight() * scale - height;

		long time = panning ? SystemClock.uptimeMillis() - startMs : elapsedMs;
		double angle = 2 * Math.PI * (time % PERIOD_MS) / PERIOD_MS;
		// 0 at one end of the swing, 1 at the other, easing at both ends
		float swing = (float) (1 - Math.cos(angle)) / 2;
		float x = rangeX / 2;
		float y = rangeY / 2;
		if (motion == HORIZONTAL) {
			x = rangeX * swing;
		} else if (motion == VERTICAL) {
			y = rangeY * swing;
		} else {
			x = rangeX * swing;
			y = rangeY * (float) (1 - Math.sin(angle)) / 2;
		}

		matrix.setScale(scale, scale);
		matrix.postTranslate(-x, -y);
		canvas.drawBitmap(bitmap, matrix, paint);
	}
}
