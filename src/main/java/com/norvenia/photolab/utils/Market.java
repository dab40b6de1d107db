/*
 * Builds store links and view intents for each app store the build can target. Each constant
 * supplies a web URL through getMarket and a store-app URL through getDirectMarket.
 * getMarketIntent tries the direct link first and falls back to the web link when no installed
 * activity handles it. Play links, and Samsung's fallback to Play, carry a URL-encoded referrer
 * whose source depends on whether the user is pro.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvenia.photolab.inapp.BillingWrapper;

public enum Market {

    Play() {
        @Override
        String getMarket(Context context, String packageName, String domain, String campaign) {
            // Only Play links carry referrer parameters. Amazon ignores domain and campaign.
            String param = getReferrerSuffixForApp(context, domain, campaign);
            return "https://play.google.com/store/apps/details?id=" + packageName + param;
        }

        @Override
        String getDirectMarket(Context context, String packageName, String domain, String campaign) {
            String param = getReferrerSuffixForApp(context, domain, campaign);
            return "market://details?id=" + packageName + param;
        }
    },

    Amazon() {
        @Override
        String getMarket(Context context, String packageName, String domain, String campaign) {
            return "http://www.amazon.com/gp/mas/dl/android?p=" + packageName;
        }

        @Override
        String getDirectMarket(Context context, String packageName, String domain, String campaign) {
            return "amzn://apps/android?p=" + packageName;
        }
    },

    Samsung() {
        @Override
        String getMarket(Context context, String packageName, String domain, String campaign) {
            final String direct = Play.getDirectMarket(context, packageName, domain, campaign);
            final Uri marketUri = Uri.parse(direct);
            final Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
            if (!Utils.hasActivityFor(context, i)) {
                return Play.getMarket(context, packageName, domain, campaign);
            }
            return direct;
        }

        @Override
        String getDirectMarket(Context context, String packageName, String domain, String campaign) {
            return "samsungapps://ProductDetail/" + packageName;
        }
    };

    /**
     * The source is "photolabpro" for pro users and "photolabfree" for everyone else.
     */
    private static String getReferrerSuffixForApp(Context context, String domain, String campaign) {
        String source = BillingWrapper.isPro(context) ? "photolabpro" : "photolabfree";
        return buildReferrerParams(source, domain, campaign);
    }

    /**
     * Always tagged with the free source, whatever the user's pro status.
     */
    public static String getPlayDev(final String domain, final String campaign) {
        return "https://play.google.com/store/apps/dev?id=DEVELOPER_ID"
                + buildReferrerParams("photolabfree", domain, campaign);
    }

    /**
     * The referrer value is a single query parameter, so its inner = and & are percent-encoded as
     * %3D and %26, while domain and campaign are appended unencoded. For example, source
     * photolabfree, domain menu and campaign share give
     * &referrer=utm_source%3Dphotolabfree%26utm_medium%3Dmenu%26utm_campaign%3Dmenu_share. The
     * string starts with & because it follows the id parameter.
     */
    private static String buildReferrerParams(String source, String domain, String campaign) {
        return new StringBuilder()
                .append("&referrer")
                .append("=")
                .append("utm_source%3D")
                .append(source)
                .append("%26utm_medium%3D")
                .append(domain)
                .append("%26utm_campaign%3D")
                .append(domain)
                .append("_")
                .append(campaign)
                .toString();
    }

    /**
     * Checks the direct intent with Utils.hasActivityFor. The fallback intent is returned without
     * a second check.
     */
    public Intent getMarketIntent(Context context, String packageName, String domain, String campaign) {
        final String direct = getDirectMarket(context, packageName, domain, campaign);
        Uri marketUri = Uri.parse(direct);
        Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
        if (!Utils.hasActivityFor(context, i)) {
            final String market = getMarket(context, packageName, domain, campaign);
            marketUri = Uri.parse(market);
            i = new Intent(Intent.ACTION_VIEW, marketUri);
        }
        return i;
    }

    /**
     * Package-private, so only this enum's constants implement these methods and only code in this
     * package calls them directly.
     */
    abstract String getMarket(Context context, String packageName, String domain, String campaign);

    abstract String getDirectMarket(Context context, String packageName, String domain, String campaign);
}
