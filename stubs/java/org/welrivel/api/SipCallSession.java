// Stand-in for the SIP engine (not the real one): one call as the engine lists it.
package org.welrivel.api;

public class SipCallSession
{
    private final int callId;
    private final boolean incoming;
    private final String remoteContact;
    private boolean confirmed = false;
    private boolean ended = false;

    public SipCallSession(int callId, boolean incoming, String remoteContact)
    {
        this.callId = callId;
        this.incoming = incoming;
        this.remoteContact = remoteContact;
    }

    public int getCallId() { return callId; }

    public boolean isIncoming() { return incoming; }

    public String getRemoteContact() { return remoteContact; }

    public void setConfirmed() { confirmed = true; }

    public void setEnded() { ended = true; }

    /** Calling, ringing or talking: started and not yet ended. */
    public boolean isOngoing() { return !ended; }

    public boolean isBeforeConfirmed() { return !confirmed && !ended; }

    public boolean isAfterEnded() { return ended; }

    /** The stand-in carries no media, so no call has video. */
    public boolean mediaHasVideo() { return false; }
}
