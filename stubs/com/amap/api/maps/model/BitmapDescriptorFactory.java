// Stand-in for the AMap (Gaode) 3D map SDK: AMap cannot be had from Maven Central. Makes marker icons from a drawable resource or a snapshot of a view.
package com.amap.api.maps.model;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

public final class BitmapDescriptorFactory {
    private static Application application;

    // set by MapView when it is made (the real SDK takes its context the same way)
    public static void setApplication(Application app) {
        application = app;
    }

    public static BitmapDescriptor fromResource(int resId) {
        Bitmap bitmap = application == null ? null : BitmapFactory.decodeResource(application.getResources(), resId);
        return new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return new BitmapDescriptor(bitmap);
    }
}
