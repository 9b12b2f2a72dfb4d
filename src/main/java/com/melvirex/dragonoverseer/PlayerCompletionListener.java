package com.melvirex.dragonoverseer;

import android.media.MediaPlayer;

/**
 * Completion listener of MusicPlayer's MediaPlayers. It does nothing itself: MusicPlayer's run
 * loop notices a player that is no longer playing and stops or pauses its track.
 */
class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    MusicPlayer player;

    PlayerCompletionListener(MusicPlayer _player) {
        player = _player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }
}
