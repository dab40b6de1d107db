package com.norvenia.stickers.path;

public class ParserHelper {
}
