package com.norvenia.stickers.utils;

public class StickSettings {
}
