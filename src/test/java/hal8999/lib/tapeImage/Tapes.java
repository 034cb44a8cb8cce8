/*
 * Supplies the tape tests with input files and turns cassettes back into comparable text. write
 * and bytes make files from text or hex. header, hex and records render expected and actual data
 * as space-separated hex or kind:number pairs. play saves one title with WavFile and hands the
 * wave to decode.
 */
package hal8999.lib.tapeImage;

import hal8999.util.SoundUtil80;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test helper: makes input files and reads cassettes and their waves back.
 */
final class Tapes {

	static final String LINES = "2B 80 0A 00 91 22 48 49 22 00 34 80 14 00 89 20 31 30 00";
	static final String MACHINE = "3A C0 00 40 3A 03 01 02 03 F7 3A 00 00";

	private Tapes() {}

	static File write(File dir, String name, byte[] data) throws IOException {
		File file = new File(dir, name);
		// Creates any missing parent directories so that names such as files/prog.bin work.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	static File write(File dir, String name, String text) throws IOException {
		return write(dir, name, text.getBytes("UTF-8"));
	}

	static byte[] bytes(String hex) {
		String[] parts = hex.trim().split(" +");
		byte[] data = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) data[i] = (byte) Integer.parseInt(parts[i], 16);
		return data;
	}

	static String header(String name) {
		StringBuffer text = new StringBuffer("D3 D3 D3 D3 D3 D3 D3 D3 D3 D3");
		// Writes ten D3 bytes, then six name bytes padded with zeros, so header("AB") ends 41 42
		// 00 00 00 00.
		for (int i = 0; i < 6; i++) text.append(String.format(" %02X", i < name.length() ? (int) name.charAt(i) : 0));
		return text.toString();
	}

	static String hex(int[] data) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < data.length; i++) text.append(String.format(" %02X", data[i]));
		return text.toString().trim();
	}

	/** @return each record as kind:number */
	static String records(Cassette cas) {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < cas.getHeadLength(); i++) {
			text.append(' ').append(cas.getRecordID(i)).append(':').append(cas.getRecordData(i));
		}
		return text.toString().trim();
	}

	/** Saves title (0-based) as the window does, 48000 Hz square wave, and decodes it. */
	static String play(Cassette cas, int title, File wav, int wait, int parity) throws Exception {
		WavFile.createWavFile(wav, cas, title + 1, 0, false, 48000, 100, wait);
		return decode(Files.readAllBytes(wav.toPath()), wait, parity);
	}

	/**
	 * Reads a 48000 Hz square wave back: "S<cells>" silence, "M<cells>" a run of 1 cells longer
	 * than two stop bits, and each byte in hex ("?" after it when its parity, 1 odd, 0 even, fails).
	 */
	static String decode(byte[] wav, int wait, int parity) {
		byte[][] bit = SoundUtil80.getBitData(0, false, 48000, 100);
		StringBuffer cells = new StringBuffer();
		// Skips the 44-byte WAV header, then splits the samples into cells the size of one
		// reference cell. A cell that matches neither reference counts as silence.
		for (int i = 44; i + bit[0].length <= wav.length; i += bit[0].length) {
			cells.append(same(wav, i, bit[1]) ? '1' : same(wav, i, bit[0]) ? '0' : 'S');
		}
		// A byte spans a start bit and 8 data bits, plus a parity bit when parity is checked. That
		// ninth bit counts toward ones but is masked off the value.
		int frame = parity < 0 ? 9 : 10;
		StringBuffer out = new StringBuffer();
		int i = 0;
		while (i < cells.length()) {
			char c = cells.charAt(i);
			if (c == '0') {
				// A start bit too close to the end to hold a whole frame ends decoding.
				if (i + frame * wait > cells.length()) break;
				int value = 0;
				int ones = 0;
				for (int b = 1; b < frame; b++) {
					if (cells.charAt(i + b * wait) == '1') {
						value |= 1 << (b - 1);
						ones++;
					}
				}
				out.append(String.format(" %02X", value & 0xff));
				if (parity >= 0 && (ones & 1) != parity) out.append('?');
				// Only the frame is consumed, so the stop bits fall into the next run of 1 cells.
				// That run shows as a mark only when it is longer than 2 * wait. With wait 2, two
				// stop bits make 4 cells and stay hidden.
				i += frame * wait;
				continue;
			}
			int end = i;
			while (end < cells.length() && cells.charAt(end) == c) end++;
			if (c == 'S' || end - i > 2 * wait) out.append(' ').append(c == 'S' ? 'S' : 'M').append(end - i);
			i = end;
		}
		return out.toString().trim();
	}

	private static boolean same(byte[] wav, int at, byte[] cell) {
		for (int i = 0; i < cell.length; i++) {
			if (wav[at + i] != cell[i]) return false;
		}
		return true;
	}
}
