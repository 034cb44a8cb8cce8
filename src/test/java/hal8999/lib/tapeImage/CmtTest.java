/*
 * Feeds .cmt images and other files to CassetteUtil.getCassette, then checks the listing it
 * builds, the marks it puts before recognised pieces, and the wave that WavFile writes. The wave
 * checks read the standard 44-byte RIFF header fields and compare square, inverted, alternate and
 * sine samples made from one cassette. Empty files, missing files and bytes that fit no known
 * layout are covered too.
 */
package hal8999.lib.tapeImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.util.Exception80;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CmtTest {
	private static final String LABEL = "------------------------------------------------\n";
	/**
	 * The 16-byte header plus 28 program bytes (19 from LINES and 9 zeros) give the two DATA sizes
	 * that the listing reports.
	 */
	private static final String PROGRAM = Tapes.header("GAME") + " " + Tapes.LINES + " 00 00 00 00 00 00 00 00 00";

	@TempDir
	File dir;

	private Cassette open(String hex) throws Exception {
		return CassetteUtil.getCassette(Tapes.write(dir, "prog.cmt", Tapes.bytes(hex)), 1, null);
	}

	@Test
	void cmtImageListsItsPiecesAndSavesThemBehindTheirMarks() throws Exception {
		Cassette cas = open(PROGRAM + " " + Tapes.MACHINE);
		assertEquals("prog.cmt", cas.getINDEXlist()[0]);
		assertEquals(LABEL, cas.getINDEX(0));
		assertEquals("TITLE\t: prog.cmt\nMARK\t: 2.0 sec\nDATA\t: 16 bytes\nMARK\t: 0.1 sec\nDATA\t: 28 bytes\n"
			+ "MARK\t: 1.0 sec\nMARK\t: 2.0 sec\nDATA\t: 13 bytes\n" + LABEL, cas.getINDEX(0xbc, 0));

		File wav = new File(dir, "prog.wav");
		assertEquals("S2400 M2400 " + Tapes.header("GAME") + " M122 " + Tapes.LINES + " 00 00 00 00 00 00 00 00 00 M3602 "
			+ Tapes.MACHINE, Tapes.play(cas, 0, wav, 2, -1));
		byte[] data = Files.readAllBytes(wav.toPath());
		assertEquals("RIFF", new String(data, 0, 4, "US-ASCII"));
		// The RIFF size leaves out the 8 bytes of its tag and size field, and the data size at
		// offset 40 leaves out the whole 44-byte header.
		assertEquals(data.length - 8, readInt(data, 4));
		assertEquals(48000, readInt(data, 24));
		assertEquals(0x00080001, readInt(data, 32));	// one byte a sample, 8 bits
		assertEquals(data.length - 44, readInt(data, 40));
	}

	@Test
	void configureSettingsChangeTheSavedWave() throws Exception {
		Cassette cas = open(Tapes.MACHINE);
		File wav = new File(dir, "a.wav");
		assertEquals("S2400 M2400 " + Tapes.MACHINE, Tapes.play(cas, 0, wav, 1, -1));	// 1200 baud
		byte[] square = Files.readAllBytes(wav.toPath());

		WavFile.createWavFile(wav, cas, 1, 0, true, 48000, 100, 1);
		byte[] inverted = Files.readAllBytes(wav.toPath());
		// Each inverted sample mirrors the square one around 0x80, so every pair of unsigned
		// values sums to 256.
		for (int i = 44; i < square.length; i++) assertEquals(256, (square[i] & 0xff) + (inverted[i] & 0xff));

		WavFile.createWavFile(wav, cas, 1, 1, false, 48000, 100, 1);
		byte[] alternate = Files.readAllBytes(wav.toPath());
		assertEquals(square.length, alternate.length);
		int centred = 0;
		// Wave type 1 differs from the square only where it writes the centre value 0x80, and the
		// loop counts those samples.
		for (int i = 44; i < square.length; i++) {
			if (square[i] != alternate[i]) {
				assertEquals((byte) 0x80, alternate[i]);
				centred++;
			}
		}
		assertTrue(centred > 0);

		WavFile.createWavFile(wav, cas, 1, 2, false, 44100, 97, 2);
		byte[] sine = Files.readAllBytes(wav.toPath());
		assertEquals(44100, readInt(sine, 24));
		// 2 s of silence in bits of 44100 * 100 / (1200 * 97) = 38 samples, then a mark's sine
		assertEquals((byte) 0xa9, sine[44 + 9600 * 38 / 4 + 1]);	// 0x80 + 127 sin(2 pi 2 / 38)
		assertEquals((byte) 0xce, sine[44 + 9600 * 38 / 4 + 2]);
	}

	@Test
	void otherFilesAreOneDataRecordAndUnreadableFilesAreErrors() throws Exception {
		// A file that is not a recognised image becomes a single data record that holds its 3
		// bytes as they are.
		Cassette cas = CassetteUtil.getCassette(Tapes.write(dir, "x.job.dat", Tapes.bytes("01 02 03")), 1, null);
		assertEquals("0:0 1:0 2:1 5:9600 7:0 0:2", Tapes.records(cas));
		assertEquals(3, cas.getCmtData(0).length);

		File nothing = Tapes.write(dir, "empty.cmt", new byte[0]);
		Exception80 empty = assertThrows(Exception80.class, () -> CassetteUtil.getCassette(nothing, 1, null));
		assertTrue(empty.getMessage().startsWith("Cmt2Cmt : No Data / File Not Found\nFile : "));
		File gone = new File(dir, "gone.cmt");
		Exception80 missing = assertThrows(Exception80.class, () -> CassetteUtil.getCassette(gone, 1, null));
		assertTrue(missing.getMessage().contains("FileNotFoundException"));
		assertTrue(missing.getMessage().endsWith("File : " + gone.getPath()));
	}

	@Test
	void bytesThatFitNoLayoutStayAsTheyAre() throws Exception {
		String badSum = "3A C0 00 40 3A 03 01 02 03 F6 3A 00 00";
		// Traced, 11 22 stays a 2-byte piece, and MACHINE gets its 2.0 sec mark and 13 bytes.
		// badSum differs from MACHINE only in its tenth byte, so it is not recognised and joins 33
		// as one unmarked 14-byte piece, ahead of the header's mark and 16 bytes.
		Cassette cas = open("11 22 " + Tapes.MACHINE + " 33 " + badSum + " " + Tapes.header("X"));
		assertEquals("TITLE\t: prog.cmt\nDATA\t: 2 bytes\nMARK\t: 2.0 sec\nDATA\t: 13 bytes\nDATA\t: 14 bytes\n"
			+ "MARK\t: 2.0 sec\nDATA\t: 16 bytes\n" + LABEL, cas.getINDEX(0xbc, 0));
	}

	/**
	 * Reads a little-endian 32-bit value, which is the byte order of WAV header fields.
	 */
	private static int readInt(byte[] data, int at) {
		return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
	}
}
