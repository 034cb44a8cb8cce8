/*
 * Reads bytes iBegin to iEnd of a file and records them as one DATA record after a header-length
 * mark; an empty range ends in readFile's error.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;

import java.io.File;

/**
 * 任意のファイルのバイトを、マークに続く一つのデータとしてカセットに書き込みます。<BR>
 */
public final class Dat2Cmt {
	// バージョン
	private static final String VERSION = "Dat2Cmt : Version 6.b.0";

	public static final String getVersion() {
		return VERSION;
	}

	// エラー
	private static final String ErrAt = "Dat2Cmt";

	/**
	 * @param iBegin 開始位置 (-1 : 先頭から)
	 * @param iEnd   終了位置、含まない (-1 : 末尾まで)
	 */
	public static void execute(final Cassette iCas, final File iSrc, final long iBegin, final long iEnd) throws Exception80 {
		CmtUtil.writeData(iCas, CmtUtil.MARK_HEADER, CmtUtil.readFile(ErrAt, iSrc, iBegin, iEnd));
	}

	private Dat2Cmt() { /* なにもしない */ }
}
