import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class PlayerCycleThread extends Thread
{
    private MusicPlayer owner;
    private boolean pending;
    private Player lastPlayer;

    public PlayerCycleThread(final MusicPlayer owner)
    {
        this.owner = owner;
        this.pending = false;
        this.lastPlayer = null;
    }

    @Override
    public final void run()
    {
        long lastStartTime = Long.MAX_VALUE;
        long sleepBeforeNext = 0L;

        // Start with the track in slot 4
        Player nextPlayer = this.owner.players[4];
        Player last = null;

        while (this.owner.playing)
        {
            final boolean isGameplay = (nextPlayer == last) ||
                    ((nextPlayer == this.owner.players[6] && last == this.owner.players[9]) ||
                            (nextPlayer == this.owner.players[9] && last == this.owner.players[6]) ||
                            (nextPlayer == this.owner.players[10] && last == this.owner.players[11]) ||
                            (nextPlayer == this.owner.players[11] && last == this.owner.players[10]));

            // Prevent music jamming
            if (!isGameplay || System.currentTimeMillis() - lastStartTime >= 300L)
            {
                if (nextPlayer == this.owner.players[6] && nextPlayer.getState() == Player.STARTED)
                {
                    nextPlayer = this.owner.players[9];
                }
                else if (nextPlayer == this.owner.players[10] && nextPlayer.getState() == Player.STARTED)
                {
                    nextPlayer = this.owner.players[11];
                }
                try
                {
                    if (nextPlayer.getState() == Player.STARTED)
                    {
                        nextPlayer.stop();
                    }
                    nextPlayer.setMediaTime(0L);
                    ((VolumeControl) nextPlayer.getControl("VolumeControl")).setLevel(this.owner.normalVolume);
                    nextPlayer.start();
                    lastStartTime = System.currentTimeMillis();
                }
                catch (final Exception exception)
                {
                    exception.printStackTrace();
                }
                last = nextPlayer;
            }

            if (nextPlayer == this.owner.players[10])
            {
                nextPlayer = this.owner.players[6];
                sleepBeforeNext = this.owner.durations[10] * this.owner.fadePercent / 100;
            }
            else if (nextPlayer == this.owner.players[11])
            {
                nextPlayer = this.owner.players[6];
                sleepBeforeNext = this.owner.durations[11] * this.owner.fadePercent / 100;
            }
            else if (nextPlayer == this.owner.players[6])
            {
                nextPlayer = this.owner.players[7];
                sleepBeforeNext = this.owner.durations[6] * this.owner.fadePercent / 100;
            }
            else if (nextPlayer == this.owner.players[9])
            {
                nextPlayer = this.owner.players[7];
                sleepBeforeNext = this.owner.durations[9] * this.owner.fadePercent / 100;
            }
            else if (nextPlayer == this.owner.players[7])
            {
                nextPlayer = this.owner.players[8];
                sleepBeforeNext = this.owner.durations[7] * this.owner.fadePercent / 100;
            }
            else if (nextPlayer == this.owner.players[8])
            {
                nextPlayer = this.owner.players[7];
                sleepBeforeNext = this.owner.durations[8] * this.owner.fadePercent / 100;
            }
            if (nextPlayer == this.owner.players[4])
            {
                nextPlayer = this.owner.players[5];
                sleepBeforeNext = this.owner.durations[4] * this.owner.fadePercent / 100;
            }
            else if (nextPlayer == this.owner.players[5])
            {
                nextPlayer = this.owner.players[4];
                sleepBeforeNext = this.owner.durations[5] * this.owner.fadePercent / 100;
            }
            else if (nextPlayer == this.owner.players[3])
            {
                nextPlayer = this.owner.players[7];
                sleepBeforeNext = this.owner.durations[3] * this.owner.fadePercent / 100;
            }
            else if (nextPlayer == this.owner.players[12])
            {
                nextPlayer = this.owner.players[4];
                sleepBeforeNext = this.owner.durations[12] * this.owner.fadePercent / 100;
            }
            while (System.currentTimeMillis() < lastStartTime + sleepBeforeNext)
            {
                if (takeFlag())
                {
                    // Fade out the track that was started last
                    if (last == this.owner.players[10])
                    {
                        this.owner.fadeThreads[10].startFade();
                    }
                    else if (last == this.owner.players[11])
                    {
                        this.owner.fadeThreads[11].startFade();
                    }
                    else if (last == this.owner.players[6])
                    {
                        this.owner.fadeThreads[6].startFade();
                    }
                    else if (last == this.owner.players[9])
                    {
                        this.owner.fadeThreads[9].startFade();
                    }
                    else if (last == this.owner.players[7])
                    {
                        this.owner.fadeThreads[7].startFade();
                    }
                    else if (last == this.owner.players[8])
                    {
                        this.owner.fadeThreads[8].startFade();
                    }
                    else if (last == this.owner.players[4])
                    {
                        this.owner.fadeThreads[4].startFade();
                    }
                    else if (last == this.owner.players[5])
                    {
                        this.owner.fadeThreads[5].startFade();
                    }
                    else if (last == this.owner.players[3])
                    {
                        this.owner.fadeThreads[3].startFade();
                    }
                    else if (last == this.owner.players[12])
                    {
                        this.owner.fadeThreads[12].startFade();
                    }

                    sleepBeforeNext = 0L;
                    nextPlayer = this.lastPlayer;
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

    // Asks the loop to fade out the playing track and go on with lastPlayer.
    final synchronized void trigger()
    {
        this.pending = true;
    }

    final synchronized void reset(final Player player)
    {
        this.lastPlayer = player;
    }

    private synchronized boolean takeFlag()
    {
        final boolean hadFlag = this.pending;
        this.pending = false;
        return hadFlag;
    }
}
