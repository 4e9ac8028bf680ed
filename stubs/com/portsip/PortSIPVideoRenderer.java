// Stand-in for the PortSIP VoIP SDK's video renderer, which is not served by any registry:
// a plain SurfaceView that the SDK would draw the local or remote video into.
package com.portsip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class PortSIPVideoRenderer extends SurfaceView
{
    public PortSIPVideoRenderer(Context context) {
        super(context);
    }

    public PortSIPVideoRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
