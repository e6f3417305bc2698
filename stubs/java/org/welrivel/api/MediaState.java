// Stand-in for the SIP engine (not the real one): the audio routing state; no headset is ever on.
package org.welrivel.api;

public class MediaState
{
    public boolean isBluetoothScoOn = false;
}
