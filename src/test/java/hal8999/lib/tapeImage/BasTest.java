/*
 * Converts BASIC text, raw program bytes and scripts that name them into Cassette objects with
 * CassetteUtil.getCassette. Each test compares the record list and the hex of each record through
 * the Tapes helpers. Every converted program's bytes end with the nine zero bytes held in END.
 * Inputs go into a fresh temporary directory, so scripts can name files that sit beside them.
 */
package hal8999.lib.tapeImage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hal8999.util.Exception80;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BasTest {
	private static final String END = " 00 00 00 00 00 00 00 00 00";

	@TempDir
	File dir;

	@Test
	void basTextIsStoredAsNBasicWithoutSpacesAndComments() throws Exception {
		File bas = Tapes.write(dir, "prog.bas", "10 print \"Hello\"\n20 goto 10\n30 REM my comment\n40 a=1 ' note\n"
			+ "50 data abc, 1, \"x y\"\n\n60 if a>0 then print a else ? \"no\"\n");
		Cassette cas = CassetteUtil.getCassette(bas, 1, null);
		assertEquals("0:0 1:0 2:1 5:9600 7:0 5:480 7:1 5:4800 0:2", Tapes.records(cas));
		assertEquals(Tapes.header("j80"), Tapes.hex(cas.getCmtData(0)));
		assertEquals("2E 80 0A 00 91 22 48 65 6C 6C 6F 22 00 36 80 14 00 89 31 30 00 3C 80 1E 00 8F 00 "
			+ "47 80 28 00 41 F1 31 3A 8F E4 00 5B 80 32 00 84 20 61 62 63 2C 20 31 2C 20 22 78 20 79 22 00 "
			+ "6E 80 3C 00 8B 41 F0 30 D8 91 41 3A A1 91 22 6E 6F 22 00" + END, Tapes.hex(cas.getCmtData(1)));
	}

	@Test
	void scriptOptionsNameTheProgramAndKeepSpacesOrTheFirstComments() throws Exception {
		Tapes.write(dir, "p.bas", "10 rem Title\n20 print \"Hi\" : goto 10 ' loop\n");
		// The first script line sets name=GAME, while the second has no name= option, so its
		// header in record 2 carries six zero name bytes.
		Cassette cas = CassetteUtil.getCassette(Tapes.write(dir, "p.cas",
			"*BAS\tp.bas\tname=GAME\trem=1\n*BAS\tp.bas\t-all\trem=1\t// first comment only\n"), 1, null);
		assertEquals(Tapes.header("GAME"), Tapes.hex(cas.getCmtData(0)));
		assertEquals("2D 80 0A 00 8F 20 54 69 74 6C 65 00 48 80 14 00 91 20 22 48 69 22 20 3A 20 89 20 31 30 20 "
			+ "3A 8F E4 20 6C 6F 6F 70 00" + END, Tapes.hex(cas.getCmtData(1)));
		assertEquals(Tapes.header(""), Tapes.hex(cas.getCmtData(2)));
		assertEquals("2D 80 0A 00 8F 20 54 69 74 6C 65 00 3E 80 14 00 91 22 48 69 22 3A 89 31 30 3A 8F E4 00" + END,
			Tapes.hex(cas.getCmtData(3)));
	}

	@Test
	void aLineWithoutANumberIsAnErrorNamingTheLine() throws Exception {
		File bas = Tapes.write(dir, "bad.bas", "10 cls\nprint 1\n");
		Exception80 error = assertThrows(Exception80.class, () -> CassetteUtil.getCassette(bas, 1, null));
		assertEquals("Bas2Cmt : No Line Number\nLine(2) : print 1", error.getMessage());
	}

	@Test
	void shiftJisTextKeepsItsKanaBytes() throws Exception {
		// The bytes are written in MS932 rather than through the UTF-8 helper, so the file holds
		// the one-byte form B1, which must reach the program unchanged.
		File bas = Tapes.write(dir, "kana.bas", "10 ? \"\uff71\"".getBytes("MS932"));
		assertEquals("2A 80 0A 00 91 22 B1 22 00" + END, Tapes.hex(CassetteUtil.getCassette(bas, 1, null).getCmtData(1)));
	}

	@Test
	void binProgramsAndIplHeadersKeepTheNBasicLayout() throws Exception {
		File bin = Tapes.write(dir, "prog.bin", Tapes.bytes(Tapes.LINES));
		Cassette cas = CassetteUtil.getCassette(bin, 1, null);
		assertEquals("0:0 1:0 2:1 5:9600 7:0 5:480 7:1 5:4800 0:2", Tapes.records(cas));
		assertEquals(Tapes.header(""), Tapes.hex(cas.getCmtData(0)));
		assertEquals(Tapes.LINES + END, Tapes.hex(cas.getCmtData(1)));

		// As a script, *BIN takes its header name from name=, and *IPL adds a further header
		// record, here at index 2, named NAME.
		cas = CassetteUtil.getCassette(Tapes.write(dir, "b.cas", "*BIN\tprog.bin\tname=ABC\n*IPL\tNAME\n"), 1, null);
		assertEquals("1:0 2:0 5:9600 7:0 5:480 7:1 5:4800 5:9600 7:2", Tapes.records(cas));
		assertEquals(Tapes.header("ABC"), Tapes.hex(cas.getCmtData(0)));
		assertEquals(Tapes.header("NAME"), Tapes.hex(cas.getCmtData(2)));
		assertTrue(Tapes.play(cas, 0, new File(dir, "b.wav"), 2, -1).endsWith("M3602 " + Tapes.header("NAME")));
	}
}
