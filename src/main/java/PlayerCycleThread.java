/*
 * Plays the two background tracks of a MusicPlayer in turn, each starting before the other ends,
 * until the owner's playing flag is cleared. Each pass restarts the chosen player at normalVolume,
 * picks the other one, and waits a share of the current track's length while polling for a trigger
 * every 5 ms. trigger() and reset() run on other threads and reach the loop only through the
 * synchronized pending flag and triggerTarget. A taken trigger fades the last started track and
 * makes triggerTarget the next one.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class PlayerCycleThread extends Thread
{
    private MusicPlayer owner;
    private boolean pending;
    private Player triggerTarget;

    public PlayerCycleThread(final MusicPlayer owner)
    {
        this.owner = owner;
        this.pending = false;
        this.triggerTarget = null;
    }

    @Override
    public final void run()
    {
        long lastStartTime = Long.MAX_VALUE;
        long sleepBeforeNext = 0L;

        // Start with the track in slot 2; slots 2 and 3 take turns, each starting before the other ends
        Player nextPlayer = this.owner.players[2];
        Player lastStarted = null;

        while (this.owner.playing)
        {
            final boolean sameAsLast = (nextPlayer == lastStarted);

            // Prevent music jamming
            if (!sameAsLast || System.currentTimeMillis() - lastStartTime >= 300L)
            {
                try
                {
                    if (nextPlayer.getState() == Player.STARTED)
                    {
                        nextPlayer.stop();
                    }
                    // Rewinds and restores the volume, because a fade may have left it at 0.
                    nextPlayer.setMediaTime(0L);
                    final VolumeControl volume = (VolumeControl) nextPlayer.getControl("VolumeControl");
                    if (volume != null) volume.setLevel(this.owner.normalVolume);
                    nextPlayer.start();
                    lastStartTime = System.currentTimeMillis();
                }
                catch (final Exception exception)
                {
                    exception.printStackTrace();
                }
                // Recorded even when starting threw, so the 300 ms rule still applies to it.
                lastStarted = nextPlayer;
            }

            if (nextPlayer == this.owner.players[2])
            {
                nextPlayer = this.owner.players[3];
                // For example a 10000 ms track with fadePercent 70 gives 7000, so the other track
                // starts 3000 ms before this one ends.
                sleepBeforeNext = this.owner.durations[2] * this.owner.fadePercent / 100;
            }
            else if (nextPlayer == this.owner.players[3])
            {
                nextPlayer = this.owner.players[2];
                sleepBeforeNext = this.owner.durations[3] * this.owner.fadePercent / 100;
            }
            else if (nextPlayer == this.owner.players[0])
            {
                // sleepBeforeNext keeps its last value, which after a trigger is 0, so slot 2
                // starts on the next pass without waiting.
                nextPlayer = this.owner.players[2];
            }
            while (System.currentTimeMillis() < lastStartTime + sleepBeforeNext)
            {
                // takePending reads and clears the flag under the lock, so each trigger is acted
                // on once.
                if (takePending())
                {
                    // Fade out the track that was started last
                    if (lastStarted == this.owner.players[2])
                    {
                        this.owner.fadeThreads[2].startFade();
                    }
                    else if (lastStarted == this.owner.players[3])
                    {
                        this.owner.fadeThreads[3].startFade();
                    }

                    sleepBeforeNext = 0L;
                    nextPlayer = this.triggerTarget;
                    break;
                }
                try
                {
                    Thread.sleep(5L);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    // Asks the loop to fade out the playing track and go on with triggerTarget.
    final synchronized void trigger()
    {
        this.pending = true;
    }

    final synchronized void reset(final Player player)
    {
        this.triggerTarget = player;
    }

    private synchronized boolean takePending()
    {
        final boolean wasPending = this.pending;
        this.pending = false;
        return wasPending;
    }
}
