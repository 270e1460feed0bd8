/*
 * Stand-in for Play Games' OnRequestReceivedListener: hears inbound requests as the server
 * stand-in receives or removes them.
 */
package com.google.android.gms.games.request;

public interface OnRequestReceivedListener
{
    void onRequestReceived(GameRequest request);

    void onRequestRemoved(String requestId);
}
