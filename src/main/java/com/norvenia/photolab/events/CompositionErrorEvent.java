/*
 * Error event built only through a protected constructor that passes a zero session id and a null
 * throwable.
 */
package com.norvenia.photolab.events;

public class CompositionErrorEvent extends BaseErrorEvent {

    protected CompositionErrorEvent() {
        super(0d, null);
    }
}
