package hal8999.pcm8001;

import hal8999.lib.tapeImage.WavFile;
import hal8999.util.Exception80;

import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/***
 * GUIcommander
 */
public final class GUIcommander implements Runnable {

// Class Variables
/**
 * GUIインスタンスへの参照
 */
private pcm8001GUI gui;
/**
 * 一時ファイル
 */
private File tmpWAV;
private Player80 player;
private File saveAs;
private boolean running;


/***
 * this方式のインスタンス生成
 */
public GUIcommander (pcm8001GUI gui, File tmpWAV) {

    this.gui = gui;

    this.tmpWAV = tmpWAV;
}

public void setCommand (File saveAs) {

    this.saveAs = saveAs;
}

/**
 * Dropping the player makes the next run rebuild the wave file and start from the beginning.
 */
public void reset () {

    pause();

    if (player != null) {

        player.close();

        player = null;
    }
}

public void pause () {

    if (player != null) player.pause();
}

public boolean isRunning () {

    return running;
}

public long getPBsize () {

    if (player == null) return 0;

    return player.getPBsize();
}

public long getPBcounter () {

    if (player == null) return 0;

    return player.getPBcounter();
}

public void run () {

    running = true;

    this.execute();

    running = false;
}

/***
 * コントローラーの実行
 */
private void execute () {

    SwingUtilities.invokeLater(new GUIcontroller(gui, 1)); // UI Update

//  -------------------------------------------------------------------------------------------------

    if (player == null) {

        // Reached only when no player exists, so resuming a paused player skips rewriting the
        // file.
        SwingUtilities.invokeLater(new GUIcontroller(gui, 2)); // UI Update

        // Without a save target the wave goes to the temp file, which is the only file playback
        // reads.
        File target = (saveAs == null) ? tmpWAV : saveAs;

        try { // 音声ファイルを生成

            // The last argument is 1200 divided by the baud rate in integer math: 1200 baud gives
            // 1, 600 gives 2.
            WavFile.createWavFile(target, gui.getTape(),   gui.getTitleIdx() + 1,
                                          gui.getWaveType(), gui.getWavePhase(),
                                          gui.getSampleRate(), gui.getPlaySpeed(),
                                          (1200/gui.getBaudRate()));

        } catch (Exception80 ex) {

            System.out.println(ex.getMessage());

            SwingUtilities.invokeLater(new GUIcontroller(gui, 9)); // UI Update

            return;
        }

        // Saving ends here without playback, and the player stays null.
        if (saveAs != null) { // .wavファイルとして保存

            SwingUtilities.invokeLater(new GUIcontroller(gui, 7)); // UI Update

            return;
        }
    }

    SwingUtilities.invokeLater(new GUIcontroller(gui, 3)); // UI Update

//  ------------------------------------------------------------------------------------------------

    // A local, because reset on the window's thread may drop the field while this one plays.
    Player80 player = this.player;

    if (player == null) {

        try { // 音声ファイルを再生

            this.player = player = new Player80(tmpWAV, gui.getBufferSize());

        } catch (Exception80 ex) {

            System.out.println(ex.getMessage());

            SwingUtilities.invokeLater(new GUIcontroller(gui, 9)); // UI Update

            return;
        }

        SwingUtilities.invokeLater(new GUIcontroller(gui, 40)); // UI Update
    }

    // Fires every 1000 ms on the event thread with the GUI as listener, so progress is polled
    // while playback blocks this thread.
    Timer timer = new Timer(1000, gui);

    timer.start();

    try { // Blocks until the data ends, an error occurs, or pause or reset closes the line.

        player.execute();

    } catch (Exception80 ex) {

        timer.stop();

        System.out.println(ex.getMessage());

        SwingUtilities.invokeLater(new GUIcontroller(gui, 9)); // UI Update

        return;
    }

    timer.stop();

    // The stream is still open only when playback stopped through pause, so it can resume.
    if (player.isClosed() == false) {

        // ここに来る場合があるか？

        SwingUtilities.invokeLater(new GUIcontroller(gui,5)); // UI Update
    }
    else {

        SwingUtilities.invokeLater(new GUIcontroller(gui,6)); // UI Update
    }
}

} // End Of GUIcommander Class
