/*
 * Wraps one SoundPool, loads every raw sound resource into a named int id in a single pass, and
 * plays those ids once or on repeat through small wrappers. Callers construct the player, call
 * load, and then call play or loop with the ids that load filled in. The preferences handle is
 * opened once in the constructor and read again on every play or loop. streamId is the only state
 * that loop leaves behind, and only setVolume reads it.
 */
package com.melvirex.dragonoverseer;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;

import com.melvirex.dragonoverseer.full.R;

/**
 * Short sound effects through a SoundPool. Each screen makes its own player, calls load once and
 * plays the ids below. play and loop honour the "effects" switch and the "effectsvolume" level
 * (0 to 100) that the settings form stores in StoredInfo; they are read on every call, so a change
 * takes effect at once.
 */
public class SoundPlayer {
    /**
     * Kept so that load can resolve raw resources through it.
     */
    Context context;
    public SoundPool pool;
    /**
     * The same "StoredInfo" file the settings form writes, opened in private mode.
     */
    SharedPreferences prefs;
    /**
     * Guards load. It is set before the first pool.load, so even a second call made while loading
     * is still under way returns at once.
     */
    boolean loaded = false;

    // Stream of the last sound started with loop, for setVolume
    public int streamId;

    // Ids assigned by callers that load their own sound into pool
    public int beamSoundId, collisionSoundId;

    // Sound ids, set by load
    public int acceptSound, altCastTrack, attackSound, battleSound, berriesSound, breathOfFireAnim;
    public int breatheSound, burstSound, castTrack, chargeEffect, chargeSound, clawEffect;
    public int clickSound, confirmSound, contributeSound, deathSound, defeatSound, deselectSound;
    public int detailsSound, doubleHitSound, dropSound, eggSound, errorSound, expanded, feedSound;
    public int fireHitSound, fireSound, fishSound, frame, freezeSound, fruitSound, greensSound;
    public int hitSound, hurtSound, idleFrame, impactSound, infoSound, intrailsSound;
    public int lifeLostSound, lightCastTrack, limitSound, linkSound, loopFrame, meatSound;
    public int menuSound, pageFullSound, pauseSound, projectileSound, purchaseSound, resetSound;
    public int resumeSound, roarSound, saveSound, selectSound, soundBeam, soundChallenge;
    public int soundClose, soundDecline, soundDecrease, soundHalf, soundIncrease, soundInfoOpen;
    public int soundInfoPage, soundLevelUp, soundNationalRecord, soundNavigate, soundNext;
    public int soundOpen, soundPersonalRecord, soundPrev, soundScoreCount, soundScoreTab;
    public int soundSpell, soundTab, soundWhole, soundWorldRecord, spellBarrageAnim, spitSound;
    public int strikeSound, tailHitEffect, upgradeSound, victorySound, waveAnim;

    /**
     * maxStreams caps how many sounds can sound together. Once that many are playing, SoundPool
     * stops an older or lower-priority stream to start a new one.
     */
    public SoundPlayer(Context _context, int maxStreams) {
        context = _context;
        // Sounds go through the music stream, so the device's media volume also scales them. The
        // last argument is the sample-rate quality, which is 0 here.
        pool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        prefs = context.getSharedPreferences("StoredInfo", Context.MODE_PRIVATE);
    }

    // Loads every sound id. Only the first call loads; later calls return at once.
    public void load() {
        // Without this check, a second call would decode every sound again and overwrite each id
        // field with a new one.
        if (loaded) return;
        loaded = true;
        // pool.load returns the id at once but decodes in the background. A play issued before
        // that sound has finished loading produces nothing. Priority 1 is the same for every
        // sound.
        acceptSound = pool.load(context, R.raw.accept, 1);
        altCastTrack = pool.load(context, R.raw.alt_cast, 1);
        attackSound = pool.load(context, R.raw.attack, 1);
        battleSound = pool.load(context, R.raw.battle, 1);
        berriesSound = pool.load(context, R.raw.berries, 1);
        breathOfFireAnim = pool.load(context, R.raw.breath_of_fire, 1);
        breatheSound = pool.load(context, R.raw.breathe, 1);
        burstSound = pool.load(context, R.raw.burst, 1);
        castTrack = pool.load(context, R.raw.cast, 1);
        chargeEffect = pool.load(context, R.raw.charge_effect, 1);
        chargeSound = pool.load(context, R.raw.charge, 1);
        clawEffect = pool.load(context, R.raw.claw, 1);
        clickSound = pool.load(context, R.raw.click, 1);
        confirmSound = pool.load(context, R.raw.confirm, 1);
        contributeSound = pool.load(context, R.raw.contribute, 1);
        deathSound = pool.load(context, R.raw.death, 1);
        defeatSound = pool.load(context, R.raw.defeat, 1);
        deselectSound = pool.load(context, R.raw.deselect, 1);
        detailsSound = pool.load(context, R.raw.details, 1);
        doubleHitSound = pool.load(context, R.raw.double_hit, 1);
        dropSound = pool.load(context, R.raw.drop, 1);
        eggSound = pool.load(context, R.raw.egg, 1);
        errorSound = pool.load(context, R.raw.error, 1);
        expanded = pool.load(context, R.raw.expanded, 1);
        feedSound = pool.load(context, R.raw.feed, 1);
        fireHitSound = pool.load(context, R.raw.fire_hit, 1);
        fireSound = pool.load(context, R.raw.fire, 1);
        fishSound = pool.load(context, R.raw.fish, 1);
        frame = pool.load(context, R.raw.frame, 1);
        freezeSound = pool.load(context, R.raw.freeze, 1);
        fruitSound = pool.load(context, R.raw.fruit, 1);
        greensSound = pool.load(context, R.raw.greens, 1);
        hitSound = pool.load(context, R.raw.hit, 1);
        hurtSound = pool.load(context, R.raw.hurt, 1);
        idleFrame = pool.load(context, R.raw.idle, 1);
        impactSound = pool.load(context, R.raw.impact, 1);
        infoSound = pool.load(context, R.raw.info, 1);
        intrailsSound = pool.load(context, R.raw.intrails, 1);
        lifeLostSound = pool.load(context, R.raw.life_lost, 1);
        lightCastTrack = pool.load(context, R.raw.light_cast, 1);
        limitSound = pool.load(context, R.raw.limit, 1);
        linkSound = pool.load(context, R.raw.link, 1);
        loopFrame = pool.load(context, R.raw.loop, 1);
        meatSound = pool.load(context, R.raw.meat, 1);
        menuSound = pool.load(context, R.raw.menu, 1);
        pageFullSound = pool.load(context, R.raw.page_full, 1);
        pauseSound = pool.load(context, R.raw.pause, 1);
        projectileSound = pool.load(context, R.raw.projectile, 1);
        purchaseSound = pool.load(context, R.raw.purchase, 1);
        resetSound = pool.load(context, R.raw.reset, 1);
        resumeSound = pool.load(context, R.raw.resume, 1);
        roarSound = pool.load(context, R.raw.roar, 1);
        saveSound = pool.load(context, R.raw.save, 1);
        selectSound = pool.load(context, R.raw.select, 1);
        // The resource name differs from the field name here, so search by the resource when
        // renaming.
        soundBeam = pool.load(context, R.raw.beamsound, 1);
        soundChallenge = pool.load(context, R.raw.challenge, 1);
        soundClose = pool.load(context, R.raw.close, 1);
        soundDecline = pool.load(context, R.raw.decline, 1);
        soundDecrease = pool.load(context, R.raw.decrease, 1);
        soundHalf = pool.load(context, R.raw.half, 1);
        soundIncrease = pool.load(context, R.raw.increase, 1);
        soundInfoOpen = pool.load(context, R.raw.info_open, 1);
        soundInfoPage = pool.load(context, R.raw.info_page, 1);
        soundLevelUp = pool.load(context, R.raw.level_up, 1);
        soundNationalRecord = pool.load(context, R.raw.national_record, 1);
        soundNavigate = pool.load(context, R.raw.navigate, 1);
        soundNext = pool.load(context, R.raw.next, 1);
        soundOpen = pool.load(context, R.raw.open, 1);
        soundPersonalRecord = pool.load(context, R.raw.personal_record, 1);
        soundPrev = pool.load(context, R.raw.prev, 1);
        soundScoreCount = pool.load(context, R.raw.score_count, 1);
        soundScoreTab = pool.load(context, R.raw.score_tab, 1);
        soundSpell = pool.load(context, R.raw.spell, 1);
        soundTab = pool.load(context, R.raw.tab, 1);
        soundWhole = pool.load(context, R.raw.whole, 1);
        soundWorldRecord = pool.load(context, R.raw.world_record, 1);
        spellBarrageAnim = pool.load(context, R.raw.spell_barrage, 1);
        spitSound = pool.load(context, R.raw.spit, 1);
        strikeSound = pool.load(context, R.raw.strike, 1);
        tailHitEffect = pool.load(context, R.raw.tail_hit, 1);
        upgradeSound = pool.load(context, R.raw.upgrade, 1);
        victorySound = pool.load(context, R.raw.victory, 1);
        waveAnim = pool.load(context, R.raw.wave, 1);
    }

    // Resumes the streams of the pool, if any were paused.
    public void start() {
        // Only streams paused through autoPause come back; streams stopped or finished stay
        // silent.
        pool.autoResume();
    }

    // volume 0..1, scaled by the stored effects volume; nothing plays when effects are off
    public void play(int soundId, float volume) {
        // A missing "effects" key counts as on, so sounds play before the settings form has ever
        // been saved.
        if (!prefs.getBoolean("effects", true)) return;
        // Integer percent to a float factor: a volume of 0.8 with an "effectsvolume" of 50 gives
        // 0.8 × 50 / 100 = 0.4. With the default of 100, the volume passes unchanged.
        volume *= prefs.getInt("effectsvolume", 100) / 100.0f;
        // Equal left and right volume, priority 1, loop count 0 so the sound plays once, and rate
        // 1.0 for normal speed. The returned stream id is dropped, so a one-shot sound cannot be
        // adjusted later.
        pool.play(soundId, volume, volume, 1, 0, 1.0f);
    }

    // Like play, but repeats until the stream is silenced; the stream is kept in streamId.
    public void loop(int soundId, float volume) {
        // With effects off nothing starts, and streamId keeps the id from the previous loop call.
        if (!prefs.getBoolean("effects", true)) return;
        volume *= prefs.getInt("effectsvolume", 100) / 100.0f;
        // A loop count of -1 repeats without end until the stream is stopped. Each call overwrites
        // streamId, so only the latest looping stream can be reached through it. If SoundPool
        // cannot start the sound, play returns 0 and that 0 is stored.
        streamId = pool.play(soundId, volume, volume, 1, -1, 1.0f);
    }

    /**
     * Sets both channels to volume as given. Unlike play and loop, it does not apply the
     * "effectsvolume" factor or check the "effects" switch. A stream that has already ended is not
     * affected.
     */
    public void setVolume(int stream, float volume) {
        pool.setVolume(stream, volume, volume);
    }
}
