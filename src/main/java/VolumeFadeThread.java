/*
 * Lowers one player's volume to zero on a separate thread, 5 levels per step with a 1 ms pause,
 * stopping early if the player stops. Each startFade records its new thread in fadeThread; an
 * older run that is no longer recorded stops and sets the level back to normalVolume.
 */
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class VolumeFadeThread extends Thread
{
    private Player player;
    private VolumeControl volumeControl;
    private Thread fadeThread;
    private MusicPlayer owner;
    
    public VolumeFadeThread(final Player player, final MusicPlayer owner) {
        this.fadeThread = null;
        this.player = player;
        this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        final Thread currentThread = Thread.currentThread();
        int level = this.volumeControl.getLevel();
        while (level > 0 && this.player.getState() == Player.STARTED && currentThread == this.fadeThread) {
            // From 100 this reaches 0 after 20 steps; the clamp keeps other levels from going
            // below 0.
            if ((level -= 5) < 0) {
                level = 0;
            }
            this.volumeControl.setLevel(level);
            try {
                Thread.sleep(1L);
            }
            catch (final Exception ex) {
                ex.printStackTrace();
            }
        }
        if (currentThread != this.fadeThread) {
            this.volumeControl.setLevel(this.owner.normalVolume);
        }
    }
    
    public final void startFade() {
        (this.fadeThread = new Thread(this)).start();
    }
}
