package com.ralteza.custom.charlysfunradio;

/**
 * Stand-in for the ad service's content helper: this build has no ad service, so an ad layout
 * that is ready, or a refresh, shows no ad. The base activity's ad hook onDelayedAdLoad and the
 * empty contentAdLayout in audio_main are its counterparts.
 */
final class ContentHelper {
    private ContentHelper() {
    }

    static void onContentLayoutReady() {
    }

    static void refresh() {
    }
}
