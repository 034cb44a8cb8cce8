/*
 * Converts a BASIC text file into N-BASIC's stored line form and writes it to a Cassette as a
 * program. execute reads the source line by line and takes the leading line number. It passes the
 * rest of the line to crunch, then puts a 4-byte head of next-line address and line number before
 * the result and a 00 after it. crunch scans left to right, copying strings, comments and DATA
 * text as written, and asks findKeyword, which tries KEYWORD in table order, to replace keywords
 * with their codes. The joined lines go to CmtUtil.writeBasic, which adds the header and the 00 x9
 * end.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * BASIC のテキストを N-BASIC の格納形式にしてカセットに書き込みます。<BR>
 * キーワードは中間コードに、文字列・コメント・DATA 文の残りは書かれたまま、他は大文字にします。<BR>
 */
public final class Bas2Cmt {
	// バージョン
	private static final String VERSION = "Bas2Cmt : Version 6.b.0";

	public static final String getVersion() {
		return VERSION;
	}

	// エラー
	private static final String ErrAt = "Bas2Cmt";
	private static final String Err01 = "No Line Number";

	// キーワード=中間コード (同じ頭文字の中では先に書かれたものから試す)
	private static final String[] KEYWORD = {
		"AND=F8", "ABS=FF86", "ATN=FF8E", "ASC=FF95", "AUTO=A9", "ATTR$=E7", "BCD$=FF9E", "BEEP=B2",
		"CONSOLE=9F", "CLOSE=CA", "CONT=99", "CLEAR=92", "CLOAD=9B", "CSAVE=9A", "CSRLIN=E6",
		"CINT=FF9F", "CSNG=FFA0", "CDBL=FFA1", "CVI=FFA3", "CVS=FFA4", "CVD=FFA5", "COS=FF8C",
		"CHR$=FF96", "CMD=B8", "COLOR=B5", "DATA=84", "DIM=86", "DEFSTR=AB", "DEFINT=AC", "DEFSNG=AD",
		"DEFDBL=AE", "DSKO$=C2", "DEF=97", "DELETE=A8", "DSKI$=E8", "DSKF=FFA6", "DEC=FF9D", "DATE$=EB",
		"END=81", "ELSE=A1", "ERASE=A5", "ERROR=A6", "ERL=DF", "ERR=E0", "EXP=FF8B", "EOF=FFA7",
		"EQV=FB", "FORMAT=B3", "FOR=82", "FIELD=C6", "FILES=CD", "FN=DC", "FRE=FF8F", "FIX=FFA2",
		"FPOS=FFAA", "GOTO=89", "GO TO=89", "GOSUB=8D", "GET=C7", "HEX$=FF9A", "INPUT=85", "IF=8B",
		"INSTR=E3", "INT=FF85", "INP=FF90", "IMP=FC", "INIT=D4", "INKEY$=E9", "ISET=BD", "IRESET=BE",
		"IEEE=FFEC", "KILL=CF", "KEY=B4", "LET=88", "LOCATE=D5", "LINE=AF", "LOAD=CB", "LSET=D0",
		"LPRINT=9D", "LLIST=9E", "LPOS=FF9B", "LISTEN=C1", "LIST=93", "LFILES=D3", "LOG=FF8A",
		"LOC=FFA8", "LEN=FF92", "LEFT$=FF81", "LOF=FFA9", "MOUNT=C4", "MERGE=CC", "MOD=FD", "MKI$=FFAB",
		"MKS$=FFAC", "MKD$=FFAD", "MID$=FF83", "MOTOR=B9", "MON=B7", "MAT=C0", "NEXT=83", "NAME=CE",
		"NEW=94", "NOT=DE", "OUT=9C", "ON=95", "OPEN=C5", "OR=F9", "OCT$=FF99", "PUT=C8", "POKE=98",
		"PRINT=91", "POS=FF91", "PEEK=FF97", "PORT=FF9C", "POLL=BA", "PSET=B1", "PRESET=B0", "POINT=EF",
		"READ=87", "RUN=8A", "RESTORE=8C", "RETURN=8E", "REMOVE=C3", "REM=8F", "RESUME=A7", "RSET=D1",
		"RIGHT$=FF82", "RND=FF88", "RENUM=AA", "RBYTE=BB", "STOP=90", "SWAP=A4", "SET=C9", "SAVE=D2",
		"SPC(=DD", "STEP=DA", "SGN=FF84", "SQR=FF87", "SIN=FF89", "STR$=FF93", "STRING$=E1",
		"SPACE$=FF98", "STATUS=EE", "SRQ=ED", "TRON=A2", "TROFF=A3", "TAB(=D9", "TO=D7", "THEN=D8",
		"TAN=FF8D", "TERM=B6", "TALK=BF", "TIME$=EA", "USING=E2", "USR=DB", "VAL=FF94", "VARPTR=E5",
		"WIDTH=A0", "WAIT=96", "WBYTE=BC", "XOR=FA", ">=F0", "==F1", "<=F2", "+=F3", "-=F4", "*=F5",
		"/=F6", "^=F7", "?=91"
	};
	private static final int CODE_DATA = 0x84;
	private static final int CODE_REM  = 0x8f;
	private static final int CODE_ELSE = 0xa1;
	/**
	 * A comment begun with an apostrophe is stored as these three bytes, followed by its text
	 * unless comments are being dropped.
	 */
	private static final int[] COMMENT = {0x3a, CODE_REM, 0xe4};

	/**
	 * @param iName     プログラム名
	 * @param iRem      -all でもコメントを残す先頭の行数 (-1 : 残さない)
	 * @param iCompress 文字列の外の空白とコメントの文を除くか (-all)
	 */
	public static void execute(final Cassette iCas, final File iSrc, final String iName, final int iRem, final boolean iCompress) throws Exception80 {
		final ByteArrayOutputStream lines = new ByteArrayOutputStream();
		BufferedReader br = null;
		String line = null;
		int lineNum = 0;
		int count = 0;
		// Running address of the next line; it starts at the address of the first line, and each
		// line's link field holds the address just after that line.
		int address = CmtUtil.TEXT_TOP;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(iSrc), Utilities80.getEncoding(iSrc)));
			while((line = br.readLine()) != null) {
				++lineNum;
				// Blank or whitespace-only lines are skipped and do not count toward iRem.
				if(line.trim().length() == 0) continue;
				int pos = 0;
				while(line.charAt(pos) == ' ') ++pos;
				final int start = pos;
				while(pos < line.length() && Character.isDigit(line.charAt(pos))) ++pos;
				// A line must start with digits after any spaces, or conversion stops with Err01;
				// digits too many for an int end in the NumberFormatException handler instead.
				if(pos == start) throw new Exception80(ErrAt, Err01, "Line(" + lineNum + ") : " + line);
				final int number = Integer.parseInt(line.substring(start, pos));
				while(pos < line.length() && line.charAt(pos) == ' ') ++pos;
				// Comments are dropped only under -all, and only from the converted line counted
				// iRem onward: with iRem 2 the first two converted lines keep theirs, with -1 none
				// do.
				final byte[] text = crunch(line.substring(pos), iCompress, iCompress && count >= iRem);
				++count;
				// The 4 head bytes, the text and the closing 00: a first line crunched to 5 bytes
				// moves address from 0x8021 to 0x802B, which becomes its link.
				address += 4 + text.length + 1;
				// Link and line number are stored low byte first; a line number above 65535 keeps
				// only its low 16 bits.
				final byte[] head = {(byte) address, (byte) (address >>> 8), (byte) number, (byte) (number >>> 8)};
				lines.write(head);
				lines.write(text);
				lines.write(0);
			}
		}
		catch(final IOException ioe) {
			throw new Exception80(ErrAt, ioe, iSrc);
		}
		catch(final NumberFormatException nfe) {
			throw new Exception80(ErrAt, nfe, "Line(" + lineNum + ") : " + line);
		}
		finally {
			if(br != null) try { br.close(); } catch(final IOException ioe) { Utilities80.abend(ioe); }
		}
		CmtUtil.writeBasic(iCas, iName, CmtUtil.toData(lines.toByteArray()));
	}

	/**
	 * 行番号の後のテキストを格納形式にします。<BR>
	 */
	private static byte[] crunch(final String iText, final boolean iNoSpace, final boolean iNoComment) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while(pos < iText.length()) {
			final char c = iText.charAt(pos);
			if(c == '"') {	// 文字列は閉じる " まで (無ければ行末まで) そのまま
				final int close = iText.indexOf('"', pos + 1);
				final int end = close == -1 ? iText.length() : close + 1;
				out.write(iText.substring(pos, end).getBytes("MS932"));
				pos = end;
				continue;
			}
			// Spaces are dropped only here, outside strings, REM text and DATA text, which are
			// copied as they are.
			if(c == ' ' && iNoSpace) {
				++pos;
				continue;
			}
			if(c == '\'') {	// コメントは :REM として格納
				for(int i = 0; i < COMMENT.length; ++i) out.write(COMMENT[i]);
				if(!iNoComment) out.write(iText.substring(pos + 1).getBytes("MS932"));
				break;
			}
			// A keyword is matched wherever it begins, even inside a longer name, so TOTAL is
			// stored as the code of TO followed by the characters TAL.
			final int key = findKeyword(iText, pos);
			if(key == -1) {
				// Any other character passes through one at a time, with only a to z raised to
				// upper case; MS932 may give one character more than one byte.
				out.write(String.valueOf(c >= 'a' && c <= 'z' ? (char) (c - 0x20) : c).getBytes("MS932"));
				++pos;
				continue;
			}
			// lastIndexOf lets the "==F1" entry keep = as its keyword; split is also the keyword's
			// length, so pos moves just past it.
			final int split = KEYWORD[key].lastIndexOf('=');
			final int code = Integer.parseInt(KEYWORD[key].substring(split + 1), 16);
			pos += split;
			// ELSE is stored with a 3A in front of its code.
			if(code == CODE_ELSE) out.write(0x3a);
			// Two-byte codes are written high byte first, so ABS becomes FF 86.
			if(code > 0xff) out.write(code >>> 8);
			out.write(code & 0xff);
			// REM keeps the rest of the line, spaces included, unless comments are dropped; either
			// way the line ends here.
			if(code == CODE_REM) {
				if(!iNoComment) out.write(iText.substring(pos).getBytes("MS932"));
				break;
			}
			if(code == CODE_DATA) {	// 文の終わり (文字列の外の :) までそのまま
				boolean quoted = false;
				final int start = pos;
				// The colon that ends the statement is left for the main loop, which writes it as
				// an ordinary character.
				while(pos < iText.length() && (quoted || iText.charAt(pos) != ':')) {
					if(iText.charAt(pos++) == '"') quoted = !quoted;
				}
				out.write(iText.substring(start, pos).getBytes("MS932"));
			}
		}
		return out.toByteArray();
	}

	/**
	 * @return 位置 iPos で一致する最初のキーワードの番号 (無ければ -1)
	 */
	private static int findKeyword(final String iText, final int iPos) {
		// Table order decides between overlapping keywords, so longer ones such as INPUT and
		// DEFSTR come before INP and DEF; case is ignored.
		for(int i = 0; i < KEYWORD.length; ++i) {
			final int split = KEYWORD[i].lastIndexOf('=');
			if(iText.regionMatches(true, iPos, KEYWORD[i], 0, split)) return i;
		}
		return -1;
	}

	private Bas2Cmt() { /* なにもしない */ }
}
