/*
 * Loads four WAV clips from one resource pack into prefetched players, one per slot, and starts
 * them on request. Only slots 2 and 3 get a recorded duration and a VolumeFadeThread, which
 * PlayerCycleThread uses to alternate and fade them. The playing flag is shared state: play() sets
 * it and starts a cycler whose loop runs only while it stays true, and pause() clears it.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    /**
     * Set true in the constructor and never changed here, so the guards that test it come down to
     * checks of playing.
     */
    private boolean enabled;
    private PlayerCycleThread cycler;
    public boolean playing;
    Player[] players;
    /**
     * Track lengths in milliseconds; only slots 2 and 3 are filled, the rest stay 0.
     */
    int[] durations;
    VolumeFadeThread[] fadeThreads;
    
    /**
     * The cycler sets this level on each track it starts, which also undoes a finished fade.
     */
    public int normalVolume;
    /**
     * Share of a background track's length the cycler waits before starting the other; 70 starts
     * the next track at 70% so the two overlap for the last 30%.
     */
    public int fadePercent;
    public MusicPlayer()
    {
        this.enabled = true;
        this.cycler = null;
        this.playing = false;
        this.normalVolume = 100;
        this.fadePercent = 70;
        InputStream[] streams = new InputStream[4];
        this.players = new Player[4];
        this.durations = new int[4];
        this.fadeThreads = new VolumeFadeThread[4];
        // Slot order differs from entry order: entry 6 goes to slot 3 and entry 5 to slot 2.
        GameCanvas.openPack("/5");
        streams[3] = new ByteArrayInputStream(GameCanvas.readPackEntry(6));
        streams[0] = new ByteArrayInputStream(GameCanvas.readPackEntry(7));
        streams[1] = new ByteArrayInputStream(GameCanvas.readPackEntry(8));
        streams[2] = new ByteArrayInputStream(GameCanvas.readPackEntry(5));
        GameCanvas.closePack();
        for (int i = 0; i < streams.length; ++i) {
            try {
                // If any step fails, the exception is printed and the loop goes on with the next
                // slot.
                this.players[i] = Manager.createPlayer(streams[i], "audio/x-wav");
                this.players[i].realize();
                this.players[i].prefetch();
                if (this.enabled) {
                    if (i > 1) {
                        // getDuration reports microseconds, so 12,500,000 becomes 12500 ms.
                        this.durations[i] = (int)(this.players[i].getDuration() / 1000L);
                    }
                    if (i > 1) {
                        this.fadeThreads[i] = new VolumeFadeThread(this.players[i], this);
                    }
                }
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Returns at once when already playing, so repeated calls never start a second cycler.
     */
    public final void play() {
        if (this.playing) {
            return;
        }
        if (this.enabled) {
            this.cycler = null;
            (this.cycler = new PlayerCycleThread(this)).start();
        }
        this.playing = true;
    }
    
    // Cuts the playing track short with a fade (the cycler then plays triggerTarget).
    public final void trigger() {
        if (this.cycler != null) {
            this.cycler.trigger();
        }
    }

    // Makes the first track the one the cycler goes back to after a trigger.
    public final void reset() {
        if (this.cycler != null) {
            this.cycler.reset(this.players[0]);
        }
    }

    /**
     * Only clears the flag; the cycler loop ends when it next checks it, and players already
     * started keep sounding.
     */
    public final void pause() {
        this.playing = false;
    }
    
    /**
     * After this every slot is null, so the player object cannot be used again; a slot that throws
     * is printed and skipped.
     */
    public final void closeAll() {
        this.pause();
        for (int i = 0; i < this.players.length; ++i) {
            try {
                this.players[i].stop();
                this.players[i].close();
                this.players[i] = null;
                System.gc();
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Starts only while playing and only if not already started, so a repeated call does not
     * rewind a sound in progress.
     */
    public final void playChannel0() {
        if (!this.playing && this.enabled) {
            return;
        }
        try {
            if (this.players[0].getState() != Player.STARTED) {
                this.players[0].start();
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void playChannel3() {
        if (!this.playing && this.enabled) {
            return;
        }
        try {
            if (this.players[3].getState() != Player.STARTED) {
                this.players[3].start();
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void playShakeSound() {
        if (!this.playing && this.enabled) {
            return;
        }
        try {
            if (this.players[2].getState() != Player.STARTED) {
                this.players[2].start();
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public final void playPassSound() {
        if (!this.playing && this.enabled) {
            return;
        }
        try {
            if (this.players[1].getState() != Player.STARTED) {
                this.players[1].start();
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The first exception ends the loop, leaving the remaining slots as they were.
     */
    public final void setMuted(final boolean mute) {
        try {
            for (int i = 0; i < this.players.length; ++i) {
                ((VolumeControl)this.players[i].getControl("VolumeControl")).setMute(mute);
            }
        }
        catch (final Exception ex) {
            ex.printStackTrace();
        }
    }
}
