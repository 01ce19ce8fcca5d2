package com.ralteza.custom.charlysfunradio;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type kept in the app's default preferences under "player_type"; STREAM unless
     * one was kept.
     */
    static PlayerType getPlayerType(Context context) {
        String type = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(type);
    }
}
