/*
 * Reads a T88 tape image, checks its leading signature, and walks its tags, each a type word and a
 * length word followed by that many bytes. Blank, space and mark tags become records of their tick
 * count. A data tag becomes a DATA record, preceded by a USART record when its type changes the
 * speed. Unknown tags are skipped by their length, and an end tag or the end of the data stops the
 * walk.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;

import java.io.File;
import java.util.Arrays;

/**
 * T88 ファイルのタグをカセットに書き込みます。<BR>
 * 無音、スペース、マークはタグの長さで、データはその速度 (USART) と共に記録します。<BR>
 */
public final class T882Cmt {
	// バージョン
	private static final String VERSION = "T882Cmt : Version 6.b.0";

	public static final String getVersion() {
		return VERSION;
	}

	// エラー
	private static final String ErrAt = "T882Cmt";
	private static final String Err01 = "Not a T88 Image";
	private static final String Err02 = "Broken Tag";

	private static final String HEADER = "PC-8801 Tape Image(T88)\0";

	/**
	 * @param iBegin 最初のタグの位置 (-1 : ヘッダの直後)
	 * @param iEnd   終了位置、含まない (-1 : 末尾まで)
	 */
	public static void execute(final Cassette iCas, final File iSrc, final long iBegin, final long iEnd) throws Exception80 {
		// The file is read from its start even when iBegin is given, so the signature can be
		// checked; iBegin only places the first tag.
		final int[] data = CmtUtil.readFile(ErrAt, iSrc, -1L, iEnd);
		for(int i = 0; i < HEADER.length(); ++i) {
			if(i == data.length || data[i] != HEADER.charAt(i)) throw new Exception80(ErrAt, Err01, iSrc);
		}
		int speed = -1;
		int pos = iBegin == -1L ? HEADER.length() : (int) iBegin;
		while(pos < data.length) {
			if(pos + 4 > data.length) throw new Exception80(ErrAt, Err02, iSrc);
			final int id = getWord(data, pos);
			final int body = pos + 4;
			pos = body + getWord(data, pos + 2);
			// Timing tags need at least 8 body bytes and data tags at least 12, so every fixed
			// field read below lies inside the tag.
			if(pos > data.length || id >= 0x0100 && id <= 0x0103 && pos < body + (id == 0x0101 ? 12 : 8)) throw new Exception80(ErrAt, Err02, iSrc);
			switch(id) {
				case 0x0000 :	// 終わり
					return;
				case 0x0100 :	// 無音
					iCas.recBLANK(getLong(data, body + 4));
					break;
				case 0x0102 :	// スペース
					iCas.recSPACE(getLong(data, body + 4));
					break;
				case 0x0103 :	// マーク
					iCas.recMARK(getLong(data, body + 4));
					break;
				case 0x0101 :	// データ
					final int count = getWord(data, body + 8);
					final int type = getWord(data, body + 10);
					if(body + 12 + count > pos) throw new Exception80(ErrAt, Err02, iSrc);
					// Types other than these two keep the previous speed, and USART is recorded
					// only on a change, so data before any known type gets no USART record.
					final int newSpeed = type == 0x01cc ? 0x20 : type == 0x00cc ? 0x40 : speed;
					if(newSpeed != speed) iCas.writeUSART(speed = newSpeed);
					iCas.writeDATA(Arrays.copyOfRange(data, body + 12, body + 12 + count));
					break;
				default :		// バージョンなど
					break;
			}
		}
	}

	private static int getWord(final int[] iData, final int iPos) {
		return iData[iPos] | iData[iPos + 1] << 8;
	}

	private static int getLong(final int[] iData, final int iPos) {
		// Little endian: bytes 80 25 00 00 give 9600.
		return getWord(iData, iPos) | getWord(iData, iPos + 2) << 16;
	}

	private T882Cmt() { /* なにもしない */ }
}
