/*
 * Builds a small T88 tape image from fixed tags. It checks that each tag becomes a cassette
 * record, that data tags play at their own speeds, and that scripts can start from an offset or
 * copy a byte range as data. For broken input it checks a wrong header line and a file that ends
 * inside a tag.
 */
package hal8999.lib.tapeImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.util.Exception80;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class T88Test {
	@TempDir
	File dir;

	// header (24 bytes), version (6), blank (12), space (12) at 0x2A, mark (12), data 600 baud (20),
	// mark (12), data 1200 baud (18), end (4)
	private File tape() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The 24-byte header is the 23 characters of text plus their closing zero byte.
		out.write("PC-8801 Tape Image(T88)\0".getBytes("US-ASCII"));
		out.write(Tapes.bytes("01 00 02 00 00 01"));
		out.write(Tapes.bytes("00 01 08 00 00 00 00 00 C0 12 00 00"));
		out.write(Tapes.bytes("02 01 08 00 00 00 00 00 60 09 00 00"));
		out.write(Tapes.bytes("03 01 08 00 00 00 00 00 80 25 00 00"));
		out.write(Tapes.bytes("01 01 10 00 00 00 00 00 00 00 00 00 04 00 CC 01 01 02 03 80"));
		out.write(Tapes.bytes("03 01 08 00 00 00 00 00 E0 01 00 00"));
		out.write(Tapes.bytes("01 01 0E 00 00 00 00 00 00 00 00 00 02 00 CC 00 AA 55"));
		out.write(Tapes.bytes("00 00 00 00"));
		return Tapes.write(dir, "tape.t88", out.toByteArray());
	}

	@Test
	void t88TagsBecomeRecordsAndPlayAtTheirSpeeds() throws Exception {
		Cassette cas = CassetteUtil.getCassette(tape(), 1, null);
		assertEquals("tape.t88", cas.getINDEXlist()[0]);
		assertEquals("0:0 1:0 2:1 3:4800 4:2400 5:9600 6:32 7:0 5:480 6:64 7:1 0:2", Tapes.records(cas));
		assertTrue(cas.getINDEX(0xbc, 0).startsWith("TITLE\t: tape.t88\nBLANK\t: 1.0 sec\nSPACE\t: 0.5 sec\n"
			+ "MARK\t: 2.0 sec\nDATA\t: 4 bytes\nMARK\t: 0.1 sec\nDATA\t: 2 bytes\n"));

		File wav = new File(dir, "tape.wav");
		String at600 = Tapes.play(cas, 0, wav, 2, -1);
		assertTrue(at600.startsWith("S3600 00 00 "), at600);	// 2 s lead and the blank, then the space
		assertTrue(at600.contains(" 01 02 03 80 M122 "), at600);
		// Read at one cell a bit without parity, the same wave ends with the last two bytes of the
		// second data tag.
		String at1200 = Tapes.decode(java.nio.file.Files.readAllBytes(wav.toPath()), 1, -1);
		assertTrue(at1200.endsWith(" AA 55"), at1200);
	}

	@Test
	void aScriptConvertsTheTagsFromAnOffsetOrRecordsARangeAsData() throws Exception {
		tape();
		// Offsets count from the start of the file, so 24 + 6 + 12 = 42 = 0x2A is where the space
		// tag begins, and the first line skips the blank tag. The inclusive range 0x2A to 0x35
		// copies exactly that 12-byte tag as data.
		Cassette cas = CassetteUtil.getCassette(Tapes.write(dir, "t.cas", "*T88\ttape.t88\t0x2A\n*T88\ttape.t88\t0x2A\t0x35\n"), 1, null);
		assertEquals("1:0 2:0 4:2400 5:9600 6:32 7:0 5:480 6:64 7:1 5:9600 7:2", Tapes.records(cas));
		assertEquals(12, cas.getCmtData(2).length);
	}

	@Test
	void aFileWithoutTheHeaderOrEndingInsideATagIsAnError() throws Exception {
		File bad = Tapes.write(dir, "bad.t88", "PC-8001 Tape Image(T88)\0\0\0\0\0");
		Exception80 notT88 = assertThrows(Exception80.class, () -> CassetteUtil.getCassette(bad, 1, null));
		assertTrue(notT88.getMessage().startsWith("T882Cmt : Not a T88 Image\nFile : "));

		byte[] whole = java.nio.file.Files.readAllBytes(tape().toPath());
		// The mark tag spans bytes 54 to 65, so a cut at 0x40 = 64 leaves the image ending inside
		// it.
		File cut = Tapes.write(dir, "cut.t88", java.util.Arrays.copyOf(whole, 0x40));
		Exception80 broken = assertThrows(Exception80.class, () -> CassetteUtil.getCassette(cut, 1, null));
		assertTrue(broken.getMessage().startsWith("T882Cmt : Broken Tag\n"));
	}
}
