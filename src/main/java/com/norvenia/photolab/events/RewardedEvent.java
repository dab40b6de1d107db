package com.norvenia.photolab.events;

/**
 * Posted when the user has watched a rewarded video to its end.
 */
public class RewardedEvent {
}
