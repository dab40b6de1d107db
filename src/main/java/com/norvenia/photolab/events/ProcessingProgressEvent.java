package com.norvenia.photolab.events;

/**
 * Step of a processing chain that has started: step is 1-based, of total steps.
 */
public class ProcessingProgressEvent extends BaseEvent {
    public final int step;
    public final int total;

    public ProcessingProgressEvent(double sessionId, int step, int total) {
        super(sessionId);
        this.step = step;
        this.total = total;
    }

    /**
     * For example "2/3".
     */
    public String getProgressTitle() {
        return step + "/" + total;
    }
}
