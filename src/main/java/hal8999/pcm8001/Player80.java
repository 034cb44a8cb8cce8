package hal8999.pcm8001;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/***
 * Player80
 */
public final class Player80 {

// Class Constants
private final int dt = 10;

// Class Variables
/**
 * .wavファイルのAudioInputStream
 */
private AudioInputStream wav;
/**
 * 再生用のSourceDataLine
 */
private SourceDataLine line;
/**
 * .wavファイルのAudioFormat
 */
private AudioFormat format;
/**
 * .wavファイルのフレーム数
 */
private long pbSize;
/**
 * .wavファイルのサンプルレート
 */
private int SampleRate;
/**
 * 1回に読み書きするサイズ (dtミリ秒分)
 */
private int bfBlock;
/**
 * SourceDataLineのバッファサイズ
 */
private int bfSize;
/**
 * 書き込み前に待機するかを判定する空きサイズ
 */
private int bfLimit;
/**
 * InputStreamのカウンター
 */
private long UIpbCounter;

/***
 * this方式のインスタンス生成
 */
public Player80(File wavFile, int bufferMs) throws Exception80 {

    try { // AudioInputStreamが確定

        wav = AudioSystem.getAudioInputStream(wavFile);

        format = wav.getFormat();

        SampleRate = (int)format.getSampleRate();

        // Amount read and written per pass, used as a byte count: 44100 Hz gives 441.
        bfBlock = (SampleRate * dt)/1000;

        // Line buffer for bufferMs: 500 ms at 44100 Hz gives 22050.
        bfSize = (SampleRate * bufferMs)/1000;

        // A pass waits one dt when fewer than two blocks of space are free.
        bfLimit = bfBlock * 2;

        // The library returns NOT_SPECIFIED (-1) when the length is unknown.
        pbSize  = wav.getFrameLength();

    } catch (IOException ex) {

        throw new Exception80(null, Utilities80.getErrMessage(ex));

    } catch(UnsupportedAudioFileException ex) {

        throw new Exception80(null, Utilities80.getErrMessage(ex));

    }
}

/**
 * Only close() drops the stream, so a paused player still reports open.
 */
public boolean isClosed () {

    if (wav == null) {

        return true;

    } else {

        return false;
    }
}

public long getPBsize () {

	return pbSize;
}

public long getPBcounter () {

    return UIpbCounter;
}

/***
 * 音声ファイルを再生
 */
public void execute () throws Exception80 {

    try {

        // Locals, because a close from another thread (reset) drops the fields while this loop runs.
        SourceDataLine line = this.line = (SourceDataLine)AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));

        AudioInputStream wav = this.wav;

// 初期化とPlay
        byte[] wavBuffer = new byte[bfBlock];

        // The line is opened on every call, because pause closes it.
        line.open(format,bfSize);

        line.start();

        while (true) {

        	// A pause from another thread closes the line, which ends the loop here.
        	if (line.isOpen() == false) break;

            // Sleeps at most once per pass, and write can still block if space stays short.
            if (line.available() < bfLimit) {

            	Thread.sleep(dt);
            }

            int readSize = wav.read(wavBuffer, 0, bfBlock);

            if (readSize == -1) {

                // Drain lets the queued audio finish before the line is closed.
                line.drain();

                close();

            	break;
            }

            // A stopped line takes no more data, so a write cut short by a pause ends the loop
            // before the rest of the stream is read.
            if (line.write(wavBuffer, 0, readSize) < readSize) break;

            // Counts bytes, not frames.
            UIpbCounter += readSize;
        }

    } catch (LineUnavailableException ex) {

        close();

        throw new Exception80(null, Utilities80.getErrMessage(ex));

    } catch (IllegalArgumentException ex) { // no line takes the format, as with no sound device

        close();

        throw new Exception80(null, Utilities80.getErrMessage(ex));

    } catch (IOException ex) {

        close();

        throw new Exception80(null, Utilities80.getErrMessage(ex));

    } catch (InterruptedException ex) {

        System.out.println(Utilities80.getErrMessage(ex));

        close();

    }
}

/***
 * 再生／一時停止
 */
public void pause() {

    // A local, because the play loop's own close may drop the field meanwhile.
    SourceDataLine line = this.line;

    if (line != null) {

        line.stop();

        // Flush discards queued audio, but the stream keeps its position, so the next execute
        // resumes after the last block read.
        line.flush();

        line.close();
    }
}

/***
 * close処理
 */
public void close() {

    pause();

    // Clearing the line makes any later pause do nothing.
    line = null;

    try { // 音声ファイルを閉じる

        if (wav != null) {

            wav.close();

            wav = null;
        }
    } catch (java.io.IOException ex) {

        Utilities80.abend(ex);

    }
}

} // end Of Player80 Class
