/*
 * Callback pair: OnSuccess gets the ticket count, OnError gets a message.
 */
package com.lorrafen.unity;

/**
 * Receives the number of Zendesk tickets, or the error that kept it from being read
 */
public interface ZendeskTicketsUpdateCallback {

    void OnSuccess(int numberOfTickets);

    void OnError(String errorMessage);
}
