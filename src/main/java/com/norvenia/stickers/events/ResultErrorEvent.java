package com.norvenia.stickers.events;

public class ResultErrorEvent {
}
