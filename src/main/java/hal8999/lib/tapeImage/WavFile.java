/*
 * Writes a Cassette as WAV audio: header first, then samples produced by walking the cassette
 * records in order, then a header correction once the file is closed. exportPcmData reads the
 * records: INDEX selects the block, BLANK is silence, SPACE and MARK repeat the zero-bit and
 * one-bit waveforms, and USART sets the frame timing and parity. DATA bytes are sent as start bit,
 * eight bits LSB first, optional parity and stop bits. The bit waveforms come from
 * SoundUtil80.getBitData: index 0 is a zero bit and index 1 is a one bit.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.SoundUtil80;
import hal8999.util.Utilities80;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 指定カセットオブジェクトから WAV ファイルを作成します。<BR>
 */
public final class WavFile {
	private static final String ErrAt = "WavFile";

	/**
	 * Defaults used when a BLANK, SPACE or MARK record holds -1.
	 */
	private static final int PCM_BLANK = 4800;
	private static final int PCM_SPACE = 4800;
	private static final int PCM_MARK  = 4800;
	private static final int PCM_USART = 0;

	/**
	 * 指定カセットオブジェクトから WAV ファイルを作成します。<BR>
	 *
	 * @param  iFile          保存ファイル
	 * @param  iCas           カセットオブジェクト
	 * @param  iBlockNo       出力するブロック番号
	 * @param  iWaveType      波形
	 * @param  iWavePhase     位相を反転するか
	 * @param  iSampleRate    サンプリングレート
	 * @param  iPlaySpeed     再生速度 (%)
	 * @param  iDefaultTime   1 ビットあたりの既定の出力回数
	 */
	public static void createWavFile(
		final File iFile, final Cassette iCas, final int iBlockNo, final int iWaveType, final boolean iWavePhase, final int iSampleRate, final int iPlaySpeed, final int iDefaultTime) throws Exception80 {
		BufferedOutputStream bufOS = null;
		try {
			// false truncates any existing file.
			bufOS = new BufferedOutputStream(new FileOutputStream(iFile, false));
			SoundUtil80.writeHeader(bufOS, iSampleRate);
			exportPcmData(bufOS, iCas, iBlockNo, SoundUtil80.getBitData(iWaveType, iWavePhase, iSampleRate, iPlaySpeed), iDefaultTime);
		}
		catch(final IOException ioe) {
			throw new Exception80(ErrAt, ioe);
		}
		finally {
			if(bufOS != null) {
				try { bufOS.flush(); bufOS.close(); } catch(final IOException ioe) { Utilities80.abend(ioe); }
				// Runs only after the stream is flushed and closed, so it sees every byte written,
				// including after a failed export.
				SoundUtil80.correctHeader(iFile);
			}
		}
	}

	/**
	 *  カセットオブジェクトから再生データ(PCMデータ)を出力ストリームに出力します。<BR>
	 */
	private static void exportPcmData(final BufferedOutputStream iBufOS, final Cassette iCas, final int iBlockNo, final byte[][] iBitData, final int iDefaultTime) throws Exception80 {
		final int recCount = iCas.getHeadLength();
		final byte[] bHeadBit = iBitData[0];
		final byte[] b1StopBit = iBitData[1];
		// Samples in one bit waveform; halfLength is used for silence units and half stop bits.
		final int bitLength = iBitData[1].length;
		final int halfLength = bitLength / 2;
		int[] cData;

		int record;
		int iData;
		int iBlock = 0;
		int iCtrl = -1;
		int i;
		int j;
		int k;
		// How many times each bit waveform is repeated; it stays at the caller's default until a
		// USART record changes it.
		int iWait = iDefaultTime;
		// With iBlockNo 1, records before the first INDEX (iBlock 0) and after INDEX 0 are output,
		// and INDEX 1 stops output.
		final int iOutputBlock = iBlockNo - 1;

		// ストップビットの前半分
		final byte[] bHalfStopBit = new byte[halfLength];
		for(i = 0; i < bHalfStopBit.length; ++i) {
			bHalfStopBit[i] = b1StopBit[i];
		}

		try {
			// 先頭の無音
			writePCM(iBufOS, 9600 * bitLength >>> 2);

			nextRecord: for(int iRec = 0; iRec < recCount; ++iRec) {
				record = iCas.getRecordID(iRec);
				iData = iCas.getRecordData(iRec);

				// Only records of block iBlockNo - 1 are output. The first index with a higher
				// number ends the output.
				if(record == Cassette.INDEX) {
					iBlock = iData;
					if(iBlock > iOutputBlock) {
						return;
					}
				}
				if(iBlock >= iOutputBlock) {
					switch(record) {
						case Cassette.INDEX :	// インデックス (USART 設定を初期化)
							// Resetting to -1 makes the code below restore the default timing with
							// no parity at each block start.
							iData = -1;
							break;
						case Cassette.BLANK :	// 無音
							if(iData <= -1) iData = PCM_BLANK;
							// Silence of iData * halfLength / 2 samples; for example, the default
							// 4800 with halfLength 20 gives 48000.
							writePCM(iBufOS, iData * halfLength >>> 1);
							continue nextRecord;
						case Cassette.SPACE :	// 0 ビットの繰り返し
							if(iData <= -1) iData = PCM_SPACE;
							// Each four ticks is one zero bit, so the default 4800 sends 1200
							// bits.
							writePCM(iBufOS, bHeadBit, iData >>> 2);
							continue nextRecord;
						case Cassette.MARK :	// 1 ビットの繰り返し
							if(iData <= -1) iData = PCM_MARK;
							writePCM(iBufOS, b1StopBit, iData >>> 2);
							// Leftover ticks of 2 or 3 add half a stop bit; for example, 10 gives
							// 2 full bits plus a half, and a leftover of 1 is dropped.
							writePCM(iBufOS, bHalfStopBit, (iData & 0x02) >>> 1);
							continue nextRecord;
						case Cassette.USART :	// USART 設定
							break;
						case Cassette.DATA :
							// 実データ出力
							cData = iCas.getCmtData(iData);
							i = 0;
							// A second stop bit separates bytes, but the last byte of a record
							// ends after one.
							if(iCtrl == -1) {
								do {
									k = cData[i++];
									writePCM(iBufOS, bHeadBit, iWait);
									for(j = 0; j < 8; ++j) {
										writePCM(iBufOS, iBitData[k & 0x01], iWait);
										k >>>= 1;
									}
									writePCM(iBufOS, b1StopBit, iWait);
									if(i == cData.length) continue nextRecord;
									writePCM(iBufOS, b1StopBit, iWait);
								}
								while(true);
							}
							else {
								do {
									k = cData[i++];
									writePCM(iBufOS, bHeadBit, iWait);
									// Starts at 1 for odd or 0 for even and adds each one bit. For
									// example, odd parity with 0x03 gives 1 + 2 = 3, so a 1 is
									// sent and the total count of ones is odd.
									iData = iCtrl;
									for(j = 0; j < 8; ++j) {
										writePCM(iBufOS, iBitData[k & 0x01], iWait);
										iData += k & 0x01;
										k >>>= 1;
									}
									writePCM(iBufOS, iBitData[iData & 0x01], iWait);
									writePCM(iBufOS, b1StopBit, iWait);
									if(i == cData.length) continue nextRecord;
									writePCM(iBufOS, b1StopBit, iWait);
								}
								while(true);
							}
						// Other record types produce no sound; the DATA loops leave only through
						// continue, so they never fall into this case.
						default :
							continue nextRecord;
					}
					// フレーム時間の計算
					if(iData <= -1) iData = 0;
					// For example, 0x22 sets iWait to 2 with even parity (iCtrl 0); 300, 600 and
					// 1200 baud repeat each bit 4, 2 and 1 times.
					switch(iData & 0xf0) {
						case 0x10 :			// 300
							iWait = 4;
							break;
						case 0x20 :			// 600
							iWait = 2;
							break;
						case 0x40 :			// 1200
							iWait = 1;
							break;
						default :
							iWait = iDefaultTime;
							break;
					}
					// パリティ判定
					switch(iData & 0x0f) {
						case 1 :			// パリティ奇数付加
							iCtrl = 1;
							break;
						case 2 :			// パリティ偶数付加
							iCtrl = 0;
							break;
						default :			// パリティなし
							iCtrl = -1;
							break;
					}
				}
			}
		}
		catch(final IOException ioe) {
			throw new Exception80(ErrAt, ioe);
		}
	}

	/**
	 *  PCM データを指定回数出力します。<BR>
	 */
	private static void writePCM(final BufferedOutputStream iBufOS, final byte[] iBd, final int iCount) throws IOException {
		// Each repetition writes the whole waveform array.
		for(int i = 0; i < iCount; ++i) iBufOS.write(iBd, 0, iBd.length);
	}

	/**
	 *  無音を指定サンプル数出力します。<BR>
	 */
	private static void writePCM(final BufferedOutputStream iBufOS, final int iCount) throws IOException {
		// -128 is written as byte 0x80, one byte per silent sample.
		for(int i = 0; i < iCount; ++i) iBufOS.write(-128);
	}

	private WavFile() { /* なにもしない */ }
}
