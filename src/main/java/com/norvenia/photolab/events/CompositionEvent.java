/*
 * Event that pairs a session id, kept by the base event, with a NeuroAPI document returned
 * unchanged by getDoc.
 */
package com.norvenia.photolab.events;

import com.norvenia.neuro.client.NeuroAPI;

public class CompositionEvent extends BaseEvent {

    private final NeuroAPI.Doc doc;

    public CompositionEvent(double sessionId, NeuroAPI.Doc doc) {
        super(sessionId);
        this.doc = doc;
    }

    public NeuroAPI.Doc getDoc() {
        return doc;
    }
}
