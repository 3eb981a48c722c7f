package com.vellalia.floatutil.widget;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A size-by-size icon laid over the activity's content, at the side and height its config names.
 */
public class FloatView extends ImageView {
    public interface Listener {
        void onClick();
    }

    private final FloatConfig config;

    public FloatView(Activity activity, FloatConfig config) {
        super(activity);
        this.config = config;
        setImageDrawable(config.icon);
    }

    public void setListener(final Listener listener) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick();
            }
        });
    }

    public void show() {
        ((ViewGroup) ((Activity) getContext()).getWindow().getDecorView()).addView(this,
                new FrameLayout.LayoutParams(config.size, config.size, config.position.gravity));
    }

    /** Does nothing when the view is not on screen. */
    public void hide() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** 1 while on screen, else 0. */
    public int getState() {
        return getParent() == null ? 0 : 1;
    }
}
