package hal8999.lib.tapeImage;

/**
 * N-BASIC のヘッダ (CLOAD が探す部分) だけをカセットに書き込みます。<BR>
 */
public final class Ipl2Cmt {
	// バージョン
	private static final String VERSION = "Ipl2Cmt : Version 6.b.0";

	public static final String getVersion() {
		return VERSION;
	}

	/**
	 * @param iName プログラム名
	 */
	public static void execute(final Cassette iCas, final String iName) {
		CmtUtil.writeData(iCas, CmtUtil.MARK_HEADER, CmtUtil.getHeader(iName));
	}

	private Ipl2Cmt() { /* なにもしない */ }
}
