package com.norvenia.stickers.models;

public class StickersGroup {
}
