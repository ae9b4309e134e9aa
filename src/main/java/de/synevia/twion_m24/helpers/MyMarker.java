/*
 * Draws a bitmap marker centered on a fixed geographic position on an osmdroid map. Each
 * constructor decodes the bitmap from a resource, turns the Location into a GeoPoint and stores
 * half the bitmap's width and height as offsets. On each draw the position is projected to a
 * screen point and shifted by these offsets.
 */
package de.synevia.twion_m24.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

public class MyMarker extends SimpleLocationOverlay {
	private GeoPoint geoPosition = new GeoPoint(0, 0);
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap bmp;
	private float mTopOffset;
	private float mLeftOffset;
	private String text;
	private Point p;
	
	public MyMarker(Context ctx, Location loc, int resid, String text, MapView mapView) {
		super(ctx);
		this.geoPosition = new GeoPoint(loc);
		this.bmp = BitmapFactory.decodeResource(ctx.getResources(), resid);
		// Integer division: a bitmap 33 pixels high gives an offset of 16, so odd sizes sit half a
		// pixel off center.
		this.mTopOffset = (this.bmp.getHeight() / 2);
		this.mLeftOffset = (this.bmp.getWidth() / 2);
		this.text = text;
        p = new Point();
	}
	public MyMarker(Context ctx, Location loc, int resid, MapView mapView) {
		super(ctx);
		this.geoPosition = new GeoPoint(loc);
		this.bmp = BitmapFactory.decodeResource(ctx.getResources(), resid);
		this.mTopOffset = (this.bmp.getHeight() / 2);
		this.mLeftOffset = (this.bmp.getWidth() / 2);
		p = new Point();
	}
	
    @Override
    public void draw(Canvas canvas, MapView osmv, boolean shadow){
        // The screen point comes from the map's current projection, so the marker follows panning and zoom.
        osmv.getProjection().toPixels(geoPosition, p);  
		// The offsets put the bitmap's center on the projected point: for point (200, 300) and a
		// 32×32 bitmap, drawing starts at (184, 284).
		canvas.drawBitmap(bmp, p.x - mLeftOffset, p.y - mTopOffset, mPaint);
    }    
}
