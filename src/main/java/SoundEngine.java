import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundEngine
    implements Runnable
{
    static int volume;

    private static int[] soundFormats;  // Sound format per track (raw format code, mapped via GameCanvas.contentType)
    private static byte[][] soundData;  // Raw audio byte data per track
    static int trackCount; // Total number of sound track slots
    private static boolean ready;  // Whether the engine has been initialized

    private static Player[] players;  // One player per channel
    private static int[] currentTrack; // Currently loaded track index per channel (-1 = none)
    private static int[] channelPriority;  // Command field 2 of the track playing on each channel; a load with a higher value won't replace it
    private static int[] playState;    // State machine per channel: 0=empty, 1=loaded, 2=playing, 3=paused
    private static int[] channelVolume; // Per-channel volume level, set when the track starts playing
    private static int[] loopCount; // Loop count of the track started on each channel (0 = endless)
    private static Thread workerThread;
    private static int[] commandQueue;   // Per-channel command queue stored as flat array [channel][7 slots][5 fields]
    private static int[] queueHead;    // Per-channel queue read/head position (circular buffer index)
    private static int[] queueSize;    // Per-channel queue size (number of valid entries: 0..7)

    private static int wrapIndex(int index) {
        while (index >= 7) index -= 7;
        while (index < 0) index += 7;
        return index;
    }

    private static int slotOffset(int channel, int slot) {
        return (channel * 7 * 5) + (slot * 5);
    }

    private static int getCommand(int channel, int field) {
        return commandQueue[slotOffset(channel, queueHead[channel]) + field];
    }

    private static void enqueue(int channel, int cmd, int p0, int p1, int p2, int p3) {
        if (!ready) return;
        int writeIndex = wrapIndex(queueHead[channel] + queueSize[channel]);
        int size = queueSize[channel];
        // Drop older queued commands of the same kind that this one supersedes
        for (int i = 0; i < size; i++) {
            int existing = wrapIndex(writeIndex - i - 1);
            int 
existingOff = slotOffset(channel, existing);
            if (commandQueue[existingOff] == cmd) {
                if (cmd == 3 || cmd == 1) {
                    if (commandQueue[existingOff + 2] >= p1) {
                        commandQueue[existingOff] = 0;
                    }
                } else {
                    commandQueue[existingOff] = 0;
                }
            }
        }

        int 
newOff = slotOffset(channel, writeIndex);
        commandQueue[newOff]     = cmd;
        commandQueue[newOff + 1] = p0;
        commandQueue[newOff + 2] = p1;
        commandQueue[newOff + 3] = p2;
        commandQueue[newOff + 4] = p3;
        queueSize[channel]++;
    }

    private static void enqueueCommand(int channel, int cmd) {
        enqueue(channel, cmd, -1, -1, -1, -1);
    }

    private static void dequeue(int channel) {
        queueHead[channel] = wrapIndex(queueHead[channel] + 1);
        queueSize[channel]--;
    }

    static void init(int count) throws Exception {
        players = new Player[2];
        currentTrack = new int[2];
        channelPriority = new int[2];
        playState = new int[2];
        channelVolume = new int[2];
        loopCount = new int[2];
        commandQueue = new int[70];
        queueHead = new int[2];
        queueSize = new int[2];
        for (int i = 0; i < 2; i++) {
            currentTrack[i] = -1;
            queueHead[i] = 0;
            queueSize[i] = 0;
        }
        trackCount = count;
        soundData = new byte[trackCount][];
        soundFormats = new int[trackCount];
        volume = 100;
        ready = true;
    }

    static void loadTrack(String fileName, int index) throws Exception {
        if (!ready) return;
        if (index < 0) return;
        GameCanvas.openPack(fileName);
        byte[] data = GameCanvas.readPackEntry(index);
        setTrackData(data, GameCanvas.lastEntryType, index);
    }

    static void setTrackData(byte[] data, int format, int index) throws Exception {
        if (!ready) return;
        soundData[index] = data;
        soundFormats[index] = format;
    }

    static void unloadTrack(int index) throws Exception {
        if (!ready) return;
        if (index < 0) return;
        soundData[index] = null;
        System.gc();
    }

    final static void queueRelease(int channel) {
        enqueue(channel, 2, -1, -1, -1, -1);
    }

    static void queueLoad(int channel, int trackIndex, int priority) {
        if (trackIndex < 0) return;
        enqueue(channel, 1, trackIndex, priority, -1, -1);
    }

    static void queueStart(int channel, int trackIndex, int loops, int trackVolume, int priority) {
        if (trackIndex < 0 || trackVolume == 0) return;
        enqueue(channel, 3, trackIndex, priority, trackVolume, loops);
    }

    final static void queueStop(int channel) {
        enqueueCommand(channel, 4);
    }

    private static void loadChannel(int channel) throws Exception {
        int trackIndex  = getCommand(channel, 1);
        int priority = getCommand(channel, 2);

        // Safety: if channel is playing and not done, don't reload
        if (playState[channel] == 2 && channelPriority[channel] < priority) return;

        // Same track already loaded: keep the existing player
        if (currentTrack[channel] == trackIndex && playState[channel] != 0) return;

        // Release previous player before loading new
        releasePlayer(channel);

        players[channel] = Manager.createPlayer(
            new ByteArrayInputStream(soundData[trackIndex]),
            GameCanvas.contentType(soundFormats[trackIndex]));

        if (players[channel] == null) return;
        players[channel].realize();
        players[channel].prefetch();

        playState[channel] = 1;
        currentTrack[channel] = trackIndex;
    }

    private static void startChannel(int channel) throws Exception {
        loadChannel(channel);

        if (playState[channel] != 1 || players[channel] == null) return;

        int trackIndex     = getCommand(channel, 1);
        int priority       = getCommand(channel, 2);
        int loops          = getCommand(channel, 4);
        int trackVolume    = getCommand(channel, 3);

        // loops == 0 means loop forever
        if (loops == 0) players[channel].setLoopCount(-1);
        else players[channel].setLoopCount(loops);

        VolumeControl volCtrl = (VolumeControl) players[channel].getControl("VolumeControl");
        if (volCtrl != null) volCtrl.setLevel(volume * trackVolume * 100 / 10000);

        players[channel].setMediaTime(0L);
        players[channel].start();

        // Update state machine state
        playState[channel] = 2;
        // Remember what is now playing on this channel
        SoundEngine.channelVolume[channel] = trackVolume;
        SoundEngine.loopCount [channel] = loops;
        SoundEngine.channelPriority [channel] = priority;
        currentTrack [channel] = trackIndex;
    }

    static void setMasterVolume(int vol) throws Exception {
        if (!ready) return;
        volume = vol;
        try {
            for (int i = 0; i < 2; i++) {
                if (players[i] != null) {
                    if (players[i] == null) continue;
                    VolumeControl volCtrl = (VolumeControl) players[i].getControl("VolumeControl");
                    volCtrl.setLevel(channelVolume[i] * volume * 100 / 10000);
                }
            }
        } catch (Exception exception) {}
    }

    private static void stopChannel(int channel) throws Exception {
        if (players[channel] == null) return;
        players[channel].stop();
        playState[channel] = 1;
    }

    private static void pauseChannel(int channel) throws Exception {
        if (playState[channel] != 2) return;
        if (players[channel] == null) return;
        players[channel].stop();
        playState[channel] = 3;
    }

    private static void resumeChannel(int channel) throws Exception {
        if (playState[channel] != 3) return;
        if (players[channel] == null) return;
        players[channel].start();
        playState[channel] = 2;
    }

    // ─── Tick ─── drain the command queues
    static void tick()
    {
        processQueue();
    }

    // ─── Process Command Queue ───
    // Runs every queued command of each channel and removes it from the queue.
    private static void processQueue() {
        if (!ready) return;
        
        for (int channel = 0; channel < 2; channel++)
        {
            // If the player stopped on its own, mark the channel as loaded again
            if (queueSize[channel] > 0 && playState[channel] == 2) {
                boolean playing = false;
                try { playing = SoundEngine.isPlaying(channel); } catch (Exception exception) {}
                if (!playing) {
                    playState[channel] = 1;
                }
            }
            while (queueSize[channel] > 0) {
                try {
                    int cmd = getCommand(channel, 0);
                    switch (cmd) {
                        case 1:
                            loadChannel(channel);
                            break;
                        case 2:
                            releasePlayer(channel);
                            break;
                        case 3:
                            startChannel(channel);
                            break;
                        case 4:
                            stopChannel(channel);
                            break;
                        case 5:
                            pauseChannel(channel);
                            break;
                        case 6:
                            resumeChannel(channel);
                            break;
                    }
                } catch (Exception exception) {
                    // Let's ignore exceptions here...
                }
                dequeue(channel);
            }
        }
    }

    // ─── Run ─── drains the queues while the worker thread is set
    public final void run()
    {
        while (workerThread != null)
        {
            processQueue();
            try {
                Thread.sleep(33);
            } catch (Exception exception) {
                // catch all
            }
        }
    }

    // ─── Utility Methods ───
    protected static boolean isPlaying(int channel) throws Exception
    {
        if (!ready) return false;
        if (players[channel] == null) return false;
        // Check if player is actually playing
        if (players[channel].getState() != Player.STARTED ) {
            return false;
        } 
        return true;
    }

    // ─── Cleanup ───
    private static void releasePlayer(int channel) throws Exception {
        if (!ready) return;
        if (players[channel] != null) {
            players[channel].stop();
            players[channel].deallocate();
            players[channel].close();
            players[channel] = null;
            System.gc();
        }
        playState[channel] = 0;
    }

    static void stopAll() {
        // Enqueue stop for both channels
        for (int i = 0; i < 2; i++)
        {
            queueStop(i);
        }
    }
}
