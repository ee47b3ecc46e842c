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
    private static int[] playedCount;  // Command field 2 of the track playing on each channel; a load with a higher value won't replace it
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
        int idx = slotOffset(channel, queueHead[channel]);
        return commandQueue[idx + field];
    }

    private static void enqueue(int channel, int cmd, int p0, int p1, int p2, int p3) {
        if (!ready) return;
        int writeIndex = wrapIndex(queueHead[channel] + queueSize[channel]);
        int size = queueSize[channel];
        // Drop older queued commands of the same kind that this one supersedes
        for (int i = 0; i < size; i++) {
            int existing = wrapIndex(writeIndex - i - 1);
            int 
newOff = slotOffset(channel, existing);
            if (commandQueue[newOff] == cmd) {
                if (cmd == 3 || cmd == 1) {
                    if (commandQueue[newOff + 2] >= p1) {
                        commandQueue[newOff] = 0;
                    }
                } else {
                    commandQueue[newOff] = 0;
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

    static void init(int number) throws Exception {
        players = new Player[2];
        currentTrack = new int[2];
        playedCount = new int[2];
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
        trackCount = number;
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
        int format = GameCanvas.lastEntryType;
        setTrackData(data, format, index);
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

    static void queueLoad(int channel, int trackIndex, int play_count) {
        if (trackIndex < 0) return;
        enqueue(channel, 1, trackIndex, play_count, -1, -1);
    }

    static void queueStart(int channel, int trackIndex, int play_loop, int channelVolume, int play_level) {
        if (trackIndex < 0 || channelVolume == 0) return;
        enqueue(channel, 3, trackIndex, play_level, channelVolume, play_loop);
    }

    final static void queueStop(int channel) {
        enqueueCommand(channel, 4);
    }

    private static void loadChannel(int channel) throws Exception {
        int trackIndex  = getCommand(channel, 1);
        int play_count = getCommand(channel, 2);

        // Safety: if channel is playing and not done, don't reload
        if (playState[channel] == 2 && playedCount[channel] < play_count) return;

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
        int play_count     = getCommand(channel, 2);
        int play_loop      = getCommand(channel, 4);
        int channelVolume  = getCommand(channel, 3);

        // play_loop == 0 means loop forever
        if (play_loop == 0) players[channel].setLoopCount(-1);
        else players[channel].setLoopCount(play_loop);

        VolumeControl volCtrl = (VolumeControl) players[channel].getControl("VolumeControl");
        int volLevel = volume * channelVolume * 100 / 10000;
        if (volCtrl != null) volCtrl.setLevel(volLevel);

        players[channel].setMediaTime(0L);
        players[channel].start();

        // Update state machine state
        playState[channel] = 2;
        // Remember what is now playing on this channel
        SoundEngine.channelVolume[channel] = channelVolume;
        SoundEngine.loopCount [channel] = play_loop;
        SoundEngine.playedCount [channel] = play_count;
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
        
        for (int channels = 0; channels < 2; channels++)
        {
            // If the player stopped on its own, mark the channel as loaded again
            if (queueSize[channels] > 0 && playState[channels] == 2) {
                boolean ready_check = false;
                try { ready_check = SoundEngine.isReady(channels); } catch (Exception exception) {}
                if (!ready_check) {
                    playState[channels] = 1;
                }
            }
            while (queueSize[channels] > 0) {
                try {
                    int cmd = getCommand(channels, 0);
                    switch (cmd) {
                        case 1:
                            loadChannel(channels);
                            break;
                        case 2:
                            releasePlayer(channels);
                            break;
                        case 3:
                            startChannel(channels);
                            break;
                        case 4:
                            stopChannel(channels);
                            break;
                        case 5:
                            pauseChannel(channels);
                            break;
                        case 6:
                            resumeChannel(channels);
                            break;
                    }
                } catch (Exception exception) {
                    // Let's ignore exceptions here...
                }
                dequeue(channels);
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
    protected static boolean isReady(int channel) throws Exception
    {
        if (!ready) return false;
        if (players[channel] == null) return false;
        // Check if player is actually playing
        if (players[channel].getState() != 400 ) {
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
