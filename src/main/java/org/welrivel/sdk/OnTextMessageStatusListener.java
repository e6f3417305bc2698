package org.welrivel.sdk;

import org.welrivel.api.SipMessage;

public interface OnTextMessageStatusListener
{
    void onTextMessageStatus(SipMessage message);
}
