// Stand-in for the Alerter banner: an icon and text row added at the top of the activity's decor view.
package com.tapadoo.alerter;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Banner views are built in code and added to or removed from the decor view at once, unlike
 * Alerter, which animates them in and out.
 */
public final class Alerter {
    private static View sShowing;

    private final Activity mActivity;
    private final LinearLayout mView;
    private final ImageView mIcon;
    private final TextView mText;
    private long mDuration = 3000L;
    private float mDownX;

    private Alerter(Activity activity) {
        mActivity = activity;
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        mView = new LinearLayout(activity);
        mView.setGravity(Gravity.CENTER_VERTICAL);
        mView.setPadding(padding, padding, padding, padding);
        mIcon = new ImageView(activity);
        mIcon.setVisibility(View.GONE);
        mText = new TextView(activity);
        mText.setTextColor(Color.WHITE);
        mText.setPadding(padding, 0, 0, 0);
        mView.addView(mIcon);
        mView.addView(mText);
    }

    public static Alerter create(Activity activity) {
        return new Alerter(activity);
    }

    public Alerter setText(CharSequence text) {
        mText.setText(text);
        return this;
    }

    public Alerter setBackgroundColorRes(int colorRes) {
        mView.setBackgroundColor(ContextCompat.getColor(mActivity, colorRes));
        return this;
    }

    public Alerter setIcon(int iconRes) {
        mIcon.setImageResource(iconRes);
        mIcon.setVisibility(View.VISIBLE);
        return this;
    }

    public Alerter setDuration(long millis) {
        mDuration = millis;
        return this;
    }

    /** A horizontal swipe over a third of the banner's width hides it. */
    public Alerter enableSwipeToDismiss() {
        mView.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDownX = event.getRawX();
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(event.getRawX() - mDownX) > v.getWidth() / 3f) {
                // The banner is removed as soon as the finger lifts, while Alerter animates the
                // swipe away.
                remove(v);
                return true;
            }
            return false;
        });
        return this;
    }

    public Alerter setOnClickListener(View.OnClickListener listener) {
        mView.setOnClickListener(listener);
        return this;
    }

    /** Replaces a banner already showing; hides itself after the duration. */
    public Alerter show() {
        hide();
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.addView(mView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        sShowing = mView;
        mView.postDelayed(() -> remove(mView), mDuration);
        return this;
    }

    public static void hide() {
        if (sShowing != null) {
            remove(sShowing);
        }
    }

    private static void remove(View view) {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        if (sShowing == view) {
            sShowing = null;
        }
    }
}
