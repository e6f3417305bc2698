/*
 * Callback receiving ZRTP SAS events as a stage number with text.
 */
package org.welrivel.sdk;

public interface ZRTPEventHandler {
    void onZrtpSas(int stage, String info);
}
