/*
 * Plays the raw training animation, decoded once when the view is built, stretched to fill the
 * view's bounds. Each draw picks the frame from elapsed uptime and invalidates again, so the view
 * keeps redrawing while it is shown.
 */
package com.lordebex.odoo.askme.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.lordebex.odoo.askme.R;

public class GIFView extends View {
    private Movie movie;
    private long movieStart = 0;

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        movie = Movie.decodeStream(context.getResources().openRawResource(R.raw.training));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        // The first drawn frame sets time zero, so playback starts when the view is first drawn
        // rather than when it is built.
        if (movieStart == 0) {
            movieStart = now;
        }
        // A movie reporting zero duration is timed over 1000 ms so the modulo never divides by
        // zero. For example, 2500 ms elapsed shows time 500.
        int duration = movie.duration() > 0 ? movie.duration() : 1000;
        movie.setTime((int) ((now - movieStart) % duration));
        canvas.scale((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
        movie.draw(canvas, 0, 0);
        invalidate();
    }
}
