// Stand-in for BlurView's RenderScriptBlur: no blur is computed.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {
    public RenderScriptBlur(Context context) {}
}
