// Stand-in for BlurView: once set up, draws a translucent overlay under its children instead of a blurred copy of the root.
package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Paints a fixed translucent fill once set up and ignores radius, algorithm and root, unlike
 * BlurView, which blurs.
 */
public class BlurView extends FrameLayout {
    private static final int OVERLAY_COLOR = 0x99F2F2F2;
    private boolean mSetUp;

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BlurView setupWith(ViewGroup rootView) {
        mSetUp = true;
        invalidate();
        return this;
    }

    public BlurView setFrameClearDrawable(Drawable frameClearDrawable) {
        return this;
    }

    public BlurView setBlurAlgorithm(RenderScriptBlur algorithm) {
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        return this;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (mSetUp) {
            canvas.drawColor(OVERLAY_COLOR);
        }
        super.dispatchDraw(canvas);
    }
}
