// Stand-in for Google Maps' MapView (play-services-maps 17 needs the Play services app, which Robolectric lacks:
// its getMapAsync never calls back). A FrameLayout that hands its GoogleMap to getMapAsync callbacks on the
// main looper once created (onCreate), draws the markers and the open info window over a plain background
// (no map tiles), and on a tap while resumed clicks the marker under it: the listener or, when it returns
// false, the default of showing the info window and centring the camera on the marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private GoogleMap map;
    private boolean resumed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(0xFFE8E4DC);
        paint.setTextSize(14 * density);
    }

    public void onCreate(Bundle savedInstanceState) {
        map = new GoogleMap(this);
        for (OnMapReadyCallback callback : pendingCallbacks) {
            getMapAsync(callback);
        }
        pendingCallbacks.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pendingCallbacks.add(callback);
        } else {
            GoogleMap created = map;
            handler.post(() -> {
                if (map == created) {
                    callback.onMapReady(created);
                }
            });
        }
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onDestroy() {
        map = null;
        pendingCallbacks.clear();
        invalidate();
    }

    public void onLowMemory() {
        // the stand-in holds no tiles or caches to release
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        for (Marker marker : map.markers) {
            paint.setColor(0xFFD93025);
            canvas.drawCircle(map.screenX(marker.getPosition()), map.screenY(marker.getPosition()) - 12 * density, 8 * density, paint);
        }
        Marker shown = map.infoWindowMarker;
        if (shown != null && shown.getTitle() != null) {
            float x = map.screenX(shown.getPosition());
            float y = map.screenY(shown.getPosition()) - 28 * density;
            float half = paint.measureText(shown.getTitle()) / 2 + 8 * density;
            paint.setColor(Color.WHITE);
            canvas.drawRect(x - half, y - 24 * density, x + half, y, paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(shown.getTitle(), x - half + 8 * density, y - 7 * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!resumed || map == null || event.getAction() != MotionEvent.ACTION_UP) {
            return resumed && map != null;
        }
        for (Marker marker : map.markers) {
            if (Math.hypot(map.screenX(marker.getPosition()) - event.getX(),
                    map.screenY(marker.getPosition()) - 12 * density - event.getY()) < 24 * density) {
                if (map.onMarkerClickListener == null || !map.onMarkerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                    map.moveCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
                return true;
            }
        }
        return true;
    }
}
