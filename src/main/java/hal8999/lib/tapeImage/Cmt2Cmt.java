/*
 * Splits a range of raw tape bytes into pieces recognised as an N-BASIC program or a checksummed
 * machine code program, and writes each with the marks of its kind. Bytes between such pieces go
 * out as plain DATA records with no mark. At each position execute tries getBasicEnd, then
 * getMachineEnd, and moves one byte on when neither matches.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;

import java.io.File;
import java.util.Arrays;

/**
 * CMT ファイル (テープのバイト列) をカセットに書き込みます。<BR>
 * N-BASIC プログラムと機械語プログラムはヘッダで見つけてその形式のマークを付け、<BR>
 * どちらでもないバイトはそのまま書き込みます。<BR>
 */
public final class Cmt2Cmt {
	// バージョン
	private static final String VERSION = "Cmt2Cmt : Version 6.b.0";

	public static final String getVersion() {
		return VERSION;
	}

	// エラー
	private static final String ErrAt = "Cmt2Cmt";

	/**
	 * @param iBegin 開始位置 (-1 : 先頭から)
	 * @param iEnd   終了位置、含まない (-1 : 末尾まで)
	 */
	public static void execute(final Cassette iCas, final File iSrc, final long iBegin, final long iEnd) throws Exception80 {
		final int[] data = CmtUtil.readFile(ErrAt, iSrc, iBegin, iEnd);
		int rest = 0;	// どちらでもないバイトの先頭
		int pos = 0;
		while(pos < data.length) {
			final int basicEnd = getBasicEnd(data, pos);
			final int pieceEnd = basicEnd != -1 ? basicEnd : getMachineEnd(data, pos);
			if(pieceEnd == -1) {
				++pos;
				continue;
			}
			// Bytes skipped since the last piece are flushed first, so the records keep file
			// order.
			writeRaw(iCas, data, rest, pos);
			if(basicEnd != -1) {
				final int bodyPos = pos + CmtUtil.HEADER_LENGTH;
				CmtUtil.writeData(iCas, CmtUtil.MARK_HEADER, Arrays.copyOfRange(data, pos, bodyPos));
				if(bodyPos < pieceEnd) CmtUtil.writeBody(iCas, Arrays.copyOfRange(data, bodyPos, pieceEnd));
			}
			else {
				CmtUtil.writeData(iCas, CmtUtil.MARK_HEADER, Arrays.copyOfRange(data, pos, pieceEnd));
			}
			pos = rest = pieceEnd;
		}
		writeRaw(iCas, data, rest, data.length);
	}

	/**
	 * @return D3 x10 と名前に続く本体 (行のリンクをたどった最後の行の後の 00 x9) の直後。ヘッダでなければ -1
	 */
	private static int getBasicEnd(final int[] iData, final int iPos) {
		if(iPos + CmtUtil.HEADER_LENGTH > iData.length) return -1;
		for(int i = iPos; i < iPos + 10; ++i) {
			if(iData[i] != 0xd3) return -1;
		}
		int address = CmtUtil.TEXT_TOP;
		int pos = iPos + CmtUtil.HEADER_LENGTH;
		while(pos + 2 <= iData.length) {
			final int link = iData[pos] | iData[pos + 1] << 8;
			// A zero link ends the program; the 9 end bytes are included as far as the data holds
			// them.
			if(link == 0) return Math.min(pos + CmtUtil.END_LENGTH, iData.length);
			// A link that does not move forward ends the walk, and all remaining bytes are taken
			// as the body.
			if(link <= address) break;
			// Links are addresses, so their difference is the line's length: a link of 0x802B from
			// 0x8021 skips 10 bytes.
			pos += link - address;
			address = link;
		}
		return iData.length;
	}

	/**
	 * @return 3A で始まりチェックサムが終わりのブロック (3A 00 00) まで合う機械語の直後。合わなければ -1
	 */
	private static int getMachineEnd(final int[] iData, final int iPos) {
		if(iPos + 4 > iData.length || iData[iPos] != 0x3a) return -1;
		// The three bytes after 3A must sum to 0 modulo 256.
		if(CmtUtil.getSum(iData, iPos + 1, iPos + 4) != 0) return -1;
		int pos = iPos + 4;
		while(pos + 3 <= iData.length && iData[pos] == 0x3a) {
			final int count = iData[pos + 1];
			// A block 3A 00 00 ends the program right after itself; a zero count followed by any
			// other byte rejects the match.
			if(count == 0) return iData[pos + 2] == 0 ? pos + 3 : -1;
			final int next = pos + 3 + count;
			if(next > iData.length || CmtUtil.getSum(iData, pos + 1, next) != 0) return -1;
			pos = next;
		}
		return -1;
	}

	private static void writeRaw(final Cassette iCas, final int[] iData, final int iFrom, final int iTo) {
		if(iFrom < iTo) iCas.writeDATA(Arrays.copyOfRange(iData, iFrom, iTo));
	}

	private Cmt2Cmt() { /* なにもしない */ }
}
