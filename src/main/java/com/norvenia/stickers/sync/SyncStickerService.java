package com.norvenia.stickers.sync;

public class SyncStickerService extends android.app.Service {
}
