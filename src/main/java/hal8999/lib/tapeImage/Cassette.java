/*
 * Holds everything written to a tape as a growable list of records, each a kind from 0 to 10 and a
 * number, with strings, byte arrays and title names kept in side lists that the numbers index.
 * Writers add records until close or play, after which record ignores further calls. INDEX records
 * split the list into blocks; records before the first INDEX form the header, numbered -1.
 * getINDEX walks the list to build the text of one block.
 */
package hal8999.lib.tapeImage;

import java.util.ArrayList;

/**
 * カセットの内容を記録の列として保持します。<BR>
 * 記録は種類と番号からなり、時間は Tick (1 秒 = 4800) で数えます。<BR>
 * 種類 : 0 LABEL, 1 INDEX, 2 TITLE, 3 BLANK, 4 SPACE, 5 MARK, 6 USART, 7 DATA, 8 MEMO, 9 KEYMAP, 10 PNLMAP<BR>
 * LABEL, TITLE, MEMO, KEYMAP, PNLMAP の番号は文字列の、DATA の番号はデータの通し番号です。<BR>
 */
public final class Cassette {
	static final int LABEL  = 0;
	static final int INDEX  = 1;
	static final int TITLE  = 2;
	static final int BLANK  = 3;
	static final int SPACE  = 4;
	static final int MARK   = 5;
	static final int USART  = 6;
	static final int DATA   = 7;
	static final int MEMO   = 8;
	static final int KEYMAP = 9;
	static final int PNLMAP = 10;
	private static final String[] KIND = {
		"LABEL", "INDEX", "TITLE", "BLANK", "SPACE", "MARK", "USART", "DATA", "MEMO", "KEYMAP", "PNLMAP"
	};

	private final int indexMask;
	/**
	 * Parallel arrays: slot i holds the kind and number of record i, only slots below headLength
	 * are records, and both arrays double together when full.
	 */
	private int[] recordID = new int[64];
	private int[] recordData = new int[64];
	private int headLength = 0;
	private final ArrayList texts = new ArrayList();
	private final ArrayList datas = new ArrayList();
	private final ArrayList titles = new ArrayList();
	private boolean closed = false;

	/**
	 * @param iIndexMask 索引テキストに行を出す種類のビット (1 << 種類)
	 */
	public Cassette(final int iIndexMask) {
		indexMask = iIndexMask;
	}

	private void record(final int iKind, final int iNumber) {
		if(closed) return;
		if(headLength == recordID.length) {
			final int[] id = new int[headLength * 2];
			final int[] data = new int[headLength * 2];
			System.arraycopy(recordID, 0, id, 0, headLength);
			System.arraycopy(recordData, 0, data, 0, headLength);
			recordID = id;
			recordData = data;
		}
		recordID[headLength] = iKind;
		recordData[headLength++] = iNumber;
	}

	private void recordText(final int iKind, final String iText) {
		record(iKind, texts.size());
		texts.add(iText);
	}

	/** タイトルを開始します (INDEX はそれまでのタイトル数)。 */
	public void writeTITLE(final String iName) {
		// The INDEX number is the count of titles before this one, so the first title starts block
		// 0.
		recINDEX(titles.size());
		titles.add(iName);
		recordText(TITLE, iName);
	}

	/** @param iBlock ブロック番号 (-1 : 現在のタイトルの番号) */
	public void recINDEX(final int iBlock) {
		// Before any title, -1 gives block -1, the same as the header.
		record(INDEX, iBlock == -1 ? titles.size() - 1 : iBlock);
	}

	/** @param iTick 継続時間 (-1 : 既定) */
	public void recMARK(final int iTick) {
		record(MARK, iTick);
	}

	/** @param iTick 継続時間 (-1 : 既定) */
	public void recSPACE(final int iTick) {
		record(SPACE, iTick);
	}

	/** @param iTick 継続時間 (-1 : 既定) */
	public void recBLANK(final int iTick) {
		record(BLANK, iTick);
	}

	/** @param iUsart -1 : 既定, 速度 0x10/0x20/0x40 | パリティ 1 奇数, 2 偶数 */
	public void writeUSART(final int iUsart) {
		record(USART, iUsart);
	}

	/** @param iData 出力するバイト列 (各要素 0 から 255) */
	public void writeDATA(final int[] iData) {
		record(DATA, datas.size());
		datas.add(iData);
	}

	public void writeLABEL(final String iText) {
		recordText(LABEL, iText);
	}

	public void writeMEMO(final String iText) {
		recordText(MEMO, iText);
	}

	public void writeKEYMAP(final String iPath) {
		recordText(KEYMAP, iPath);
	}

	public void writePNLMAP(final String iPath) {
		recordText(PNLMAP, iPath);
	}

	/** 記録を終えます。 */
	public void close() {
		closed = true;
	}

	/**
	 * 記録を終えて、読み出せる状態にします。<BR>
	 * @param iMode 再生指定 (記録の読み出しはどの指定でも同じです)
	 */
	public void play(final int iMode) {
		// iMode is ignored; playing only stops recording.
		if(!closed) close();
	}

	public int getHeadLength() {
		return headLength;
	}

	public int getRecordID(final int iRec) {
		return recordID[iRec];
	}

	public int getRecordData(final int iRec) {
		return recordData[iRec];
	}

	public int[] getCmtData(final int iNumber) {
		return (int[]) datas.get(iNumber);
	}

	public String[] getINDEXlist() {
		return (String[]) titles.toArray(new String[titles.size()]);
	}

	/** @return 最初のタイトルより前 (ヘッダ) の索引テキスト */
	public String getINDEX(final int iMask) {
		return getINDEX(iMask, -1);
	}

	/**
	 * @param iMask  行を出す種類のビット (コンストラクタの指定と共にあるもののみ)
	 * @param iTitle タイトル番号 (0 から)
	 * @return その INDEX から次の大きい INDEX までの索引テキスト
	 */
	public String getINDEX(final int iMask, final int iTitle) {
		final StringBuffer text = new StringBuffer();
		// A kind is listed only if its bit is set both here and in the constructor's mask; LABEL
		// and MEMO are listed regardless of either.
		final int mask = iMask & indexMask;
		// Records before the first INDEX count as block -1.
		int block = -1;
		for(int iRec = 0; iRec < headLength; ++iRec) {
			final int kind = recordID[iRec];
			final int number = recordData[iRec];
			if(kind == INDEX) {
				block = number;
				// The first INDEX above iTitle ends the walk; a smaller one only pauses output
				// until an INDEX equal to iTitle comes again.
				if(block > iTitle) break;
			}
			if(block != iTitle) continue;
			if(kind == LABEL) {
				text.append(texts.get(number)).append('\n');
			}
			else if(kind == MEMO) {
				// MEMO text is added without a line break, unlike LABEL.
				text.append(texts.get(number));
			}
			else if((mask >>> kind & 1) != 0) {
				text.append(KIND[kind]).append("\t: ").append(describe(kind, number)).append('\n');
			}
		}
		return text.toString();
	}

	private String describe(final int iKind, final int iNumber) {
		switch(iKind) {
			case TITLE :
			case KEYMAP :
			case PNLMAP :
				return (String) texts.get(iNumber);
			case BLANK :
			case SPACE :
			case MARK :
				// Ticks are converted at 4800 a second: 9600 reads as 2.0 sec, and a negative
				// value as default.
				return iNumber < 0 ? "default" : String.valueOf(iNumber / 4800.0) + " sec";
			case DATA :
				return getCmtData(iNumber).length + " bytes";
			default :
				return String.valueOf(iNumber);
		}
	}
}
