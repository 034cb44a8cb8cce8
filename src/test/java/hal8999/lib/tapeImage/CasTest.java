/*
 * Checks how a .cas script is turned into titles. Text lines before the first *TITLE belong to the
 * tape, and later ones belong to the current title. Each title can be saved as its own wave. The
 * error cases check that messages name the converter, the title, the 1-based line and the script
 * file.
 */
package hal8999.lib.tapeImage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.util.Exception80;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CasTest {
	@TempDir
	File dir;

	@Test
	void scriptBuildsTitlesWithTheirOwnTextAndSound() throws Exception {
		// *SRC files makes later bare names resolve inside the files subdirectory, which is why
		// these inputs are written there.
		Tapes.write(dir, "files/prog.bin", Tapes.bytes(Tapes.LINES));
		Tapes.write(dir, "files/data.cmt", new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17});
		File cas = Tapes.write(dir, "tape.cas", "// test tape\n##\tTape header\n*SRC\tfiles\n##\tfirst label\n"
			+ "*TITLE\tFirst\n##\tafter first\n%%\tmemo one\n%%\n*MARK\t2sec\n*SPACE\t500msec\t// half\n*KEY\tkeys.txt\n"
			+ "*PNL\tpanel.txt\n*TITLE\tSecond\n*USART\t-1200\t-odd\n*MARK\nprog.bin\n*INDEX\n*BLANK\t100\n*CMT\tdata.cmt\t0x10\n");
		Cassette tape = CassetteUtil.getCassette(cas, 1, null);

		assertArrayEquals(new String[] {"First", "Second"}, tape.getINDEXlist());
		assertEquals("Tape header\nfirst label\n", tape.getINDEX(0));
		// A %% line with no text adds an empty line to the title's text.
		assertEquals("after first\nmemo one\n\n", tape.getINDEX(0xbc, 0));
		assertEquals("0:0 0:1 1:0 2:2 0:3 8:4 8:5 8:6 5:9600 4:2400 9:7 10:8 1:1 2:9 6:65 5:-1 5:9600 7:0 5:480 7:1 5:4800 "
			+ "1:1 3:400 5:9600 7:2", Tapes.records(tape));
		// *CMT data.cmt 0x10 takes the bytes from offset 16 onward. The 18-byte file holds the
		// values 0 to 17, which leaves 16 and 17, shown as 10 11.
		assertEquals("10 11", Tapes.hex(tape.getCmtData(2)));

		File wav = new File(dir, "second.wav");
		String sound = Tapes.play(tape, 1, wav, 2, -1);	// the window's default, 600 baud
		assertTrue(sound.startsWith("S2400 M3600 "), sound);	// nothing of the first title
		assertTrue(sound.endsWith(" S100 M2400 10 11"), sound);	// *INDEX: 600 baud again, no parity
		String odd = Tapes.decode(Files.readAllBytes(wav.toPath()), 1, 1);
		// Decoded at one cell a bit with odd parity, no byte gets a question mark after it, so
		// every byte of the second title carries odd parity.
		assertTrue(odd.startsWith("S2400 M3600 " + Tapes.header("") + " M121 " + Tapes.LINES + " 00"), odd);
	}

	@Test
	void scriptErrorsNameTheLineAndTitle() throws Exception {
		File missing = Tapes.write(dir, "m.cas", "*TITLE\tOne\n\nnothing.bin\n");
		Exception80 error = assertThrows(Exception80.class, () -> CassetteUtil.getCassette(missing, 1, null));
		assertTrue(error.getMessage().startsWith("Cas2Cmt : Converter Error\nError : Bin2Cmt : ERROR : "
			+ "java.io.FileNotFoundException : "), error.getMessage());
		// The empty second line still counts, so the missing file is reported on Line(3).
		assertTrue(error.getMessage().endsWith("\nTitle : One\nLine(3) : nothing.bin\nFile : " + missing.getPath()));

		File number = Tapes.write(dir, "n.cas", "*TITLE\tTwo\n*BLANK\t1x\n");
		error = assertThrows(Exception80.class, () -> CassetteUtil.getCassette(number, 1, null));
		assertEquals("Cas2Cmt : ERROR : java.lang.NumberFormatException : For input string: \"1x\"\nTitle : Two\n"
			+ "Line(2) : *BLANK\t1x\nFile : " + number.getPath(), error.getMessage());
	}

	@Test
	void scriptWithoutTitleListsNoTitle() throws Exception {
		Cassette tape = CassetteUtil.getCassette(Tapes.write(dir, "t.cas", "##\tlabel\n*MARK\n"), 1, null);
		assertArrayEquals(new String[] {" < No Title >"}, tape.getINDEXlist());
		assertEquals("label\n", tape.getINDEX(0));
	}
}
