package com.lorrafen.unity;

import com.unity3d.player.UnityPlayer;

/**
 * Gets number of Zendesk's tickets and sends message to Unity
 */
public class ZendeskTicketsUpdateFromUnity implements ZendeskTicketsUpdateCallback {

    public String listenerName;
    public String callbackName;

    /**
     * Sends number of tickets to Unity callback
     *
     * @param numberOfTickets - number of tickets
     */
    @Override
    public void OnSuccess(int numberOfTickets) {
        // Both fields must be set before a callback fires; the count is sent as decimal text.
        UnityPlayer.UnitySendMessage(listenerName, callbackName, Integer.toString(numberOfTickets));
    }

    /**
     * Sends -1 to Unity callback
     *
     * @param errorMessage - error message
     */
    @Override
    public void OnError(String errorMessage) {
        // -1 marks failure, apart from any real count; the error message is not forwarded.
        int numberOfTickets = -1;
        UnityPlayer.UnitySendMessage(listenerName, callbackName, Integer.toString(numberOfTickets));
    }
}
