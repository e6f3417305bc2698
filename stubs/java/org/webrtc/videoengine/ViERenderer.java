// Stand-in for the SIP engine (not the real one): video surfaces that nothing renders into.
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer
{
    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2)
    {
        // useOpenGLES2 is ignored; webrtc's renderer gives a GL view when it is set.
        return new SurfaceView(context);
    }

    public static SurfaceView CreateLocalRenderer(Context context)
    {
        return new SurfaceView(context);
    }
}
