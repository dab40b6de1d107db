/*
 * Fixed URIs of the feed endpoints for the best, recent and trending lists, the general feed and
 * the current user's feed.
 */
package com.norvenia.neuro.utils;

import android.net.Uri;

public interface Constants {
    Uri bestFeedUri = Uri.parse("http://feedapi.example/feed/best");
    Uri recentFeedUri = Uri.parse("http://feedapi.example/feed/recent");
    Uri trendingFeedUri = Uri.parse("http://feedapi.example/feed/trending");
    Uri feedUri = Uri.parse("http://feedapi.example/feed");
    Uri myFeedUri = Uri.parse("http://feedapi.example/me/feed");
}
