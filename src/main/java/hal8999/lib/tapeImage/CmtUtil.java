package hal8999.lib.tapeImage;

import hal8999.util.Exception80;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 変換クラスが共有する部品 (ファイルの読み込み、N-BASIC のヘッダ、マーク、チェックサム) です。<BR>
 */
public final class CmtUtil {
	// バージョン
	private static final String VERSION = "CmtUtil : Version 6.b.0";

	public static final String getVersion() {
		return VERSION;
	}

	// マークの長さ (Tick)
	static final int MARK_HEADER = 9600;
	static final int MARK_BODY   = 480;
	static final int MARK_END    = 4800;

	// N-BASIC の最初の行のアドレス
	static final int TEXT_TOP = 0x8021;

	// N-BASIC のヘッダ (D3 x10 と名前 6 バイト) とプログラムの終わり (00 x9)
	static final int HEADER_LENGTH = 16;
	static final int END_LENGTH    = 9;

	private static final String Err01 = "No Data / File Not Found";

	/**
	 * ファイルの [iBegin, iEnd) のバイトを読み込みます (-1 : 先頭から、末尾まで)。<BR>
	 */
	static int[] readFile(final String iErrAt, final File iSrc, final long iBegin, final long iEnd) throws Exception80 {
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(iSrc, "r");
			final long begin = iBegin == -1L ? 0L : iBegin;
			final long end = iEnd == -1L || iEnd > raf.length() ? raf.length() : iEnd;
			if(end <= begin) throw new Exception80(iErrAt, Err01, iSrc);
			final byte[] bytes = new byte[(int) (end - begin)];
			raf.seek(begin);
			raf.readFully(bytes);
			return toData(bytes);
		}
		catch(final IOException ioe) {
			throw new Exception80(iErrAt, ioe, iSrc);
		}
		finally {
			if(raf != null) try { raf.close(); } catch(final IOException ioe) { /* 読み込み済み */ }
		}
	}

	/**
	 * @return 各バイトを 0 から 255 の値にした配列
	 */
	static int[] toData(final byte[] iBytes) {
		final int[] data = new int[iBytes.length];
		for(int i = 0; i < iBytes.length; ++i) data[i] = iBytes[i] & 0xff;
		return data;
	}

	/**
	 * @return D3 x10 と名前 (6 バイトに満たない分は 00、null は 00 x6)
	 */
	static int[] getHeader(final String iName) {
		final int[] header = new int[HEADER_LENGTH];
		for(int i = 0; i < 10; ++i) header[i] = 0xd3;
		for(int i = 0; iName != null && i < 6 && i < iName.length(); ++i) header[10 + i] = iName.charAt(i) & 0xff;
		return header;
	}

	/**
	 * マークに続けてデータを記録します。<BR>
	 */
	static void writeData(final Cassette iCas, final int iMark, final int[] iData) {
		iCas.recMARK(iMark);
		iCas.writeDATA(iData);
	}

	/**
	 * N-BASIC プログラムの本体 (行と 00 x9) を CSAVE のマークと共に記録します。<BR>
	 */
	static void writeBody(final Cassette iCas, final int[] iBody) {
		writeData(iCas, MARK_BODY, iBody);
		iCas.recMARK(MARK_END);
	}

	/**
	 * N-BASIC プログラムを CSAVE と同じ形で記録します。<BR>
	 * @param iLines 格納形式の行 (00 x9 はここで付けます)
	 */
	static void writeBasic(final Cassette iCas, final String iName, final int[] iLines) {
		writeData(iCas, MARK_HEADER, getHeader(iName));
		final int[] body = new int[iLines.length + END_LENGTH];
		System.arraycopy(iLines, 0, body, 0, iLines.length);
		writeBody(iCas, body);
	}

	/**
	 * @return [iFrom, iTo) の和の下位 8 ビット (チェックサムまで含めれば 0 が正しい)
	 */
	static int getSum(final int[] iData, final int iFrom, final int iTo) {
		int sum = 0;
		for(int i = iFrom; i < iTo; ++i) sum += iData[i];
		return sum & 0xff;
	}

	private CmtUtil() { /* なにもしない */ }
}
