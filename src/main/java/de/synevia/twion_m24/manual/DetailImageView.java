/*
 * Shows an image whose rectangular hotspots zoom in when tapped and zoom back out on the next tap.
 * Each hotspot is a ContentBean.ZoomableArea, and getZoomAreaRect turns its fractional position
 * and size into a pixel rectangle for the current view size. onTouchEvent keeps a copy of the last
 * finger-up event. The click that follows uses that event's screen position to find the tapped
 * hotspot and animate into it. While zoomed, any click animates back out, and when
 * Persistence.DEBUG is set the hotspots are also drawn as translucent overlays in the parent
 * layout.
 */
package de.synevia.twion_m24.manual;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import de.synevia.twion_m24.common.Persistence;

public class DetailImageView extends ImageView implements View.OnClickListener {

    private static final boolean DEBUG = Persistence.DEBUG;

    private Context mContext;
    /**
     * The area currently zoomed into, or null when the image is shown whole; zoomOut needs it to
     * replay the same animation in reverse.
     */
    private ContentBean.ZoomableArea mLastZoomedArea;
    private ContentBean.ZoomableArea[] mZooms;
    /**
     * Reused buffer for getLocationOnScreen, holding the view's x and y position on screen.
     */
    private int[] mLocationOnScreen;
    /**
     * Copy of the most recent ACTION_UP, or null after a new ACTION_DOWN; onClick reads it to know
     * where the tap landed.
     */
    private MotionEvent mLastTouchEvent;


    /**
     * Instantiates a new Detail image view.
     *
     * @param context the context
     */
    public DetailImageView(Context context) {
        this(context, null, 0);
    }

    /**
     * Instantiates a new Detail image view.
     *
     * @param context the context
     * @param zooms   the zooms
     */
    public DetailImageView(Context context, ContentBean.ZoomableArea[] zooms) {
        this(context, null, 0);
        setZoomableAreas(zooms);
    }

    /**
     * Instantiates a new Detail image view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public DetailImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new Detail image view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public DetailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mLocationOnScreen = new int[2];
        // Clicks arrive through onClick below, which runs after onTouchEvent has recorded the
        // touch.
        setClickable(true);
        setOnClickListener(this);
    }

    /**
     * Sets zoomable areas.
     *
     * @param zooms the zooms
     * @return this view
     */
    public DetailImageView setZoomableAreas(ContentBean.ZoomableArea[] zooms) {
        mZooms = zooms;
        return this;
    }

    /**
     * Zoom.
     *
     * @param zoomableArea the zoom
     * @param zoomIn       the zoom in
     * @return the detail image view
     */
    public DetailImageView zoom(ContentBean.ZoomableArea zoomableArea, boolean zoomIn) {
        // A null area, for example from a tap outside every hotspot, leaves the view unchanged.
        if (zoomableArea != null) {
            Rect r = getZoomAreaRect(zoomableArea);

            // The translation moves the area's top-left corner to the view's origin, and the
            // scale, pivoted at the origin, widens the area to the full view width; e.g. a 500 px
            // wide area in a 1000 px view gives s = 2.
            float dx = r.left;
            float dy = r.top;
            float s = (float) getWidth() / r.width();

            // Passing true makes the set's interpolator govern both the translation and the scale.
            AnimationSet zoom = new AnimationSet(true);
            Animation translate = new TranslateAnimation(
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -dx,
                    Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -dy
            );

            Animation scale = new ScaleAnimation(
                    1.0f, s,
                    1.0f, s,
                    0, 0
            );
            zoom.addAnimation(translate);
            zoom.addAnimation(scale);
            zoom.setDuration(200);
            zoom.setFillEnabled(true);
            // Fill-after keeps the final transform once the 200 ms run ends, so a zoomed view
            // stays zoomed.
            zoom.setFillAfter(true);
            if (zoomIn) {
                mLastZoomedArea = zoomableArea;
            } else {
                mLastZoomedArea = null;
                // The input runs from 0 to 1 and the output from 1 to 0, so the same zoom plays
                // backwards and ends at the unscaled, untranslated image.
                zoom.setInterpolator(new Interpolator() {
                    @Override
                    public float getInterpolation(float input) {
                        return Math.abs(input - 1.0f);
                    }
                });
            }
            startAnimation(zoom);
        }
        return this;
    }

    /**
     * Zoom in.
     *
     * @param zoomArea the zoom
     * @return the detail image view
     */
    public DetailImageView zoomIn(ContentBean.ZoomableArea zoomArea) {
        return zoom(zoomArea, true);
    }

    /**
     * Zoom out.
     *
     * @return the detail image view
     */
    public DetailImageView zoomOut() {
        return zoom(mLastZoomedArea, false);
    }

    /**
     * Is zoomed to area boolean.
     *
     * @return the boolean
     */
    public boolean isZoomedToArea() {
        return mLastZoomedArea != null;
    }

    private ContentBean.ZoomableArea findZoomableArea(MotionEvent event) {
        if (mZooms == null || mZooms.length == 0)
            return null;

        // Raw touch coordinates are relative to the screen, so each view-relative hotspot
        // rectangle is shifted by the view's screen position before testing.
        getLocationOnScreen(mLocationOnScreen);

        float eventX = event.getRawX();
        float eventY = event.getRawY();
        float xOfViewOnScreen = mLocationOnScreen[0];
        float yOfViewOnScreen = mLocationOnScreen[1];
        for (int i = 0; i < mZooms.length; i++) {
            ContentBean.ZoomableArea area = mZooms[i];
            Rect r = getZoomAreaRect(area);
            float leftX = xOfViewOnScreen + r.left;
            float rightX = xOfViewOnScreen + r.right;
            float topY = yOfViewOnScreen + r.top;
            float bottomY = yOfViewOnScreen + r.bottom;

            // Edges count as inside, and when areas overlap the first match in array order wins.
            if (leftX <= eventX && rightX >= eventX && topY <= eventY && bottomY >= eventY) {
                return area;
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
        // A new gesture clears the old position, so a click can't reuse a stale tap.
        case MotionEvent.ACTION_DOWN:
            mLastTouchEvent = null;
            break;
        case MotionEvent.ACTION_UP:
            // A copy, because the framework recycles the event once it is dispatched.
            mLastTouchEvent = MotionEvent.obtain(event);
            break;
        }
        // The up event is stored before calling super because the superclass's ACTION_UP handling
        // is what leads to onClick.
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        // While zoomed, any tap zooms out, wherever it lands.
        if (isZoomedToArea()) {
            zoomOut();
        } else if (mLastTouchEvent != null) {
            ContentBean.ZoomableArea area = findZoomableArea(mLastTouchEvent);
            zoomIn(area);
        }
    }

    /**
     * Maps the area's fractions (x, y, w, h and aspect) to view pixels, with the image spanning
     * the view width and cropped equally at top and bottom. Example: a view 1000 wide and 1600
     * high with aspect 0.5 gives uncroppedHeight 2000 and 200 px cropped off the top; then x 0.1,
     * y 0.25, w 0.5 and h 0.2 give Rect(100, 300, 600, 700).
     */
    private Rect getZoomAreaRect(ContentBean.ZoomableArea zoom) {
        ContentBean.ZoomableArea.ScaleDimensions scale = zoom.getScaleDimensions();

        int viewWidth = getWidth();
        int width = (int) (viewWidth * scale.w);
        int viewHeight = getHeight();

        int uncroppedHeight = (int) (viewWidth / scale.aspect);
        int croppedHeight = (uncroppedHeight - viewHeight) / 2;

        int height = (int) (uncroppedHeight * scale.h);
        int left = (int) (viewWidth * scale.x);
        int top = (int) (uncroppedHeight * scale.y) - croppedHeight;

        int right = left + width;
        int bottom = top + height;
        return new Rect(left, top, right, bottom);
    }

    /**
     * Debug aid that adds a translucent red view covering the area's rectangle, placed by margins
     * from the top-left of the given FrameLayout.
     */
    private void addZoomAreaHelper(ContentBean.ZoomableArea zoomArea, FrameLayout container) {
        View zoomHelper = new View(mContext);
        zoomHelper.setBackgroundColor(0x66FF0000);
        Rect zoomRect = getZoomAreaRect(zoomArea);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(zoomRect.width(), zoomRect.height());
        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.leftMargin = zoomRect.left;
        params.topMargin = zoomRect.top;
        zoomHelper.setLayoutParams(params);
        container.addView(zoomHelper);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (DEBUG) {
            if (mZooms != null && mZooms.length > 0) {
                // Posted so the overlays are added after the current layout pass rather than
                // during it; the parent must be a FrameLayout or the cast fails.
                post(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout parent = (FrameLayout) getParent();
                        for (int i = 0; i < mZooms.length; i++) {
                            addZoomAreaHelper(mZooms[i], parent);
                        }
                    }
                });
            }
        }
    }
}
