package hal8999.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Wave file headers and the sound of one bit, as 8-bit unsigned mono PCM (silence is 0x80).
 */
public final class SoundUtil80 {
	private static final String ErrAt = "SoundUtil80";
	private static final int HEADER_SIZE = 44;

	private SoundUtil80() {}

	/**
	 * Writes a RIFF/WAVE header whose sizes are left 0 until correctHeader.
	 * @param out the stream of the wave file
	 * @param sampleRate samples a second
	 */
	public static void writeHeader(OutputStream out, int sampleRate) throws IOException {
		out.write(new byte[] {'R', 'I', 'F', 'F'});
		writeInt(out, 0, 4);
		out.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
		writeInt(out, 16, 4);			// fmt chunk size
		writeInt(out, 1, 2);			// PCM
		writeInt(out, 1, 2);			// mono
		writeInt(out, sampleRate, 4);
		writeInt(out, sampleRate, 4);	// bytes a second
		writeInt(out, 1, 2);			// bytes a sample
		writeInt(out, 8, 2);			// bits a sample
		out.write(new byte[] {'d', 'a', 't', 'a'});
		writeInt(out, 0, 4);
	}

	private static void writeInt(OutputStream out, int value, int bytes) throws IOException {
		for (int i = 0; i < bytes; i++) out.write(value >>> (i * 8));
	}

	/**
	 * Puts the sizes of the written file into its header.
	 * @param file the wave file
	 */
	public static void correctHeader(File file) throws Exception80 {
		try {
			RandomAccessFile wav = new RandomAccessFile(file, "rw");
			try {
				long length = wav.length();
				wav.seek(4);
				wav.writeInt(Integer.reverseBytes((int) (length - 8)));
				wav.seek(HEADER_SIZE - 4);
				wav.writeInt(Integer.reverseBytes((int) (length - HEADER_SIZE)));
			}
			finally {
				wav.close();
			}
		}
		catch (IOException exception) {
			throw new Exception80(ErrAt, exception, file);
		}
	}

	/**
	 * @param waveType 0 square, 1 square passing the centre for one sample at each change, 2 sine
	 * @param outOfPhase whether the wave is inverted
	 * @param sampleRate samples a second
	 * @param speedPercent the play speed in percent
	 * @return [0] one cycle of 1200 Hz (a 0 bit), [1] two cycles of 2400 Hz (a 1 bit)
	 */
	public static byte[][] getBitData(int waveType, boolean outOfPhase, int sampleRate, int speedPercent) {
		int length = Math.round(sampleRate * 100f / (1200f * speedPercent));
		return new byte[][] {
			getCycles(waveType, outOfPhase, length, 1),
			getCycles(waveType, outOfPhase, length, 2)
		};
	}

	private static byte[] getCycles(int waveType, boolean outOfPhase, int length, int cycles) {
		byte[] data = new byte[length];
		int sign = outOfPhase ? -1 : 1;
		for (int i = 0; i < length; i++) {
			double level;
			if (waveType == 2) {
				level = Math.sin(2 * Math.PI * cycles * i / length);
			}
			else {
				int half = halfCycle(i, length, cycles);
				level = (half & 1) == 0 ? 1 : -1;
				// the level before sample 0 is the low half ending the previous cycle
				if (waveType == 1 && half != halfCycle(i - 1, length, cycles)) level = 0;
			}
			data[i] = (byte) (0x80 + Math.round(127 * sign * level));
		}
		return data;
	}

	private static int halfCycle(int sample, int length, int cycles) {
		return (int) Math.floor((sample + 0.5) * cycles * 2 / length);
	}
}
