package hal8999.lib.tapeImage;

import hal8999.util.Exception80;

import java.io.File;

/**
 * 格納形式の N-BASIC プログラム (行の並び) をカセットに書き込みます。<BR>
 */
public final class Bin2Cmt {
	// バージョン
	private static final String VERSION = "Bin2Cmt : Version 6.b.0";

	public static final String getVersion() {
		return VERSION;
	}

	// エラー
	private static final String ErrAt = "Bin2Cmt";

	/**
	 * @param iName プログラム名 (null : 名前なし)
	 */
	public static void execute(final Cassette iCas, final File iSrc, final String iName) throws Exception80 {
		CmtUtil.writeBasic(iCas, iName, CmtUtil.readFile(ErrAt, iSrc, -1L, -1L));
	}

	private Bin2Cmt() { /* なにもしない */ }
}
