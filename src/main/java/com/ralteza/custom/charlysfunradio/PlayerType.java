package com.ralteza.custom.charlysfunradio;

/**
 * How the app plays audio: a live stream, or podcast episodes.
 */
public enum PlayerType {
    STREAM, PODCAST
}
