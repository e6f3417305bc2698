// Stand-in for the SIP engine (not the real one): the native video stream operations.
package org.welrivel.jni;

public enum pjsua_call_vid_strm_op
{
    PJSUA_CALL_VID_STRM_STOP_TRANSMIT,
    PJSUA_CALL_VID_STRM_START_TRANSMIT
}
