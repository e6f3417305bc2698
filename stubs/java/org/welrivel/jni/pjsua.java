// Stand-in for the SIP engine (not the real one): the native video calls; there is no video here.
package org.welrivel.jni;

public class pjsua
{
    public static void vid_set_preview_rotation(int callId, int degree)
    {
    }

    public static void vid_set_capturer_rotation(int callId, int degree)
    {
    }
}
