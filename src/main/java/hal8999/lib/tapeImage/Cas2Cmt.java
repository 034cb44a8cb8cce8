/*
 * Reads a tab-separated CAS script line by line and turns each command into calls on a Cassette.
 * Some commands are written directly: labels, titles, memos, USART settings,
 * MARK/SPACE/BLANK/INDEX records, and key and panel maps. IPL, BIN, BAS, T88, CMT and plain data
 * files go through the converter classes instead. The public execute opens the file in its
 * detected encoding and hands the reader to the private execute, which keeps the source directory,
 * title, and last file, IPL or map name from line to line. The cassette is closed once parsing
 * ends, whether it succeeds or fails.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;
import hal8999.util.Utilities80;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

/**
 * CAS ファイルからカセットに書き込みます。<BR>
 * <BR>
 * 【CASコマンドリスト】<BR>
 * ●ヘッダ<BR>
 * *SRC           : ソースファイル格納ディレクトリ<BR>
 * *OUT           : 読み飛ばし<BR>
 * *OBJ           : 読み飛ばし<BR>
 * ●スクリプト<BR>
 * ##テキスト     : 目印＆ラベル<BR>
 * %%テキスト     : コメント<BR>
 * *TITLE ＜名称＞: タイトル<BR>
 * *IPL ＜名称＞<BR>
 * *BIN ＜ファイル名＞ [name=＜プログラム名＞]<BR>
 * *BAS ＜ファイル名＞ [name=＜プログラム名＞] [rem=＜行数＞] [-all]<BR>
 * *T88 ＜ファイル名＞ [＜開始アドレス＞ ＜終了アドレス＞]<BR>
 * *CMT ＜ファイル名＞ [＜開始アドレス＞ ＜終了アドレス＞]<BR>
 * *USART [-300|-600|-1200] [-odd|-even]<BR>
 * *MARK [＜継続時間＞]<BR>
 * *SPACE [＜継続時間＞]<BR>
 * *BLANK [＜継続時間＞]<BR>
 * *INDEX [＜ブロック番号＞]<BR>
 * *KEY ＜ファイル名＞ [＜キー名＞ ...]<BR>
 * *PNL ＜ファイル名＞<BR>
 */
public final class Cas2Cmt {
	// バージョン
	private static final String VERSION = "Cas2Cmt : Version 6.b.0";
	/**
	 * Version strings of this class and of each converter it calls, collected once when the class
	 * is loaded.
	 */
	private static final String[] VERLIST = {
		VERSION,
		Bas2Cmt.getVersion(),
		Bin2Cmt.getVersion(),
		Cmt2Cmt.getVersion(),
		Ipl2Cmt.getVersion(),
		Dat2Cmt.getVersion(),
		T882Cmt.getVersion(),
		CmtUtil.getVersion(),
	};

	public static final String getVersion() {
		return VERSION;
	}

	public static final String[] getVerList() {
		return VERLIST;
	}

	// エラー
	private static final String ErrAt  = "Cas2Cmt";
	private static final String Err01  = "No Data / File Not Found";
	private static final String Err80  = "Converter Error";

	/**
	 * カセットオブジェクトに CAS ファイルのデータを追加します。<BR>
	 *
	 * @param  iCas カセットオブジェクト
	 * @param  iSrc CAS ファイルオブジェクト
	 * @param  iKey キーマップの指定
	 * @return     常に空文字列
	 */
	public static String execute(final Cassette iCas, final File iSrc, final String iKey) throws Exception80 {
		// File.length() returns 0 for a missing file as well as an empty one, so this single check
		// covers both cases named in Err01.
		if(iSrc.length() == 0L) throw new Exception80(ErrAt, Err01, iSrc);
		// Relative *SRC arguments are resolved against this directory; until a *SRC line appears,
		// file names are resolved against it too.
		String pathSrc = iSrc.getParent();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(iSrc), Utilities80.getEncoding(iSrc)));
			return execute(iCas, br, iKey, pathSrc);
		}
		catch(final IOException ioe) {
			throw new Exception80(ErrAt, ioe, iSrc);
		}
		catch(final Exception80 se) {
			// Errors from the line parser already carry the title and line number; this wraps them
			// once more with the script file.
			throw new Exception80(se, iSrc);
		}
		finally {
			// Runs on both success and failure, before the reader is closed.
			iCas.close();
			if(br != null) try { br.close(); } catch(final IOException ioe) { Utilities80.abend(ioe); }
		}
	}

	/**
	 * Tokens are split on tabs only, so an argument may contain spaces. A token starting with "//"
	 * ends the arguments of its line. Returns "" on success; I/O, number-format and converter
	 * errors are rethrown with the line number and text.
	 */
	private static String execute(final Cassette iCas, final BufferedReader iBr, final String iKey, final String iPathSrc) throws Exception80 {
		int lineNum = 0;
		// Stays -1 until some title has been written.
		int titleIdx = -1;
		// Command code: 0 USART, 10 to 13 signal records, 20 IPL, 30 to 33 file converters, 40 and
		// 41 key and panel maps, -1 for anything else.
		int outFlag = -1;
		String title = " < No Title >";
		String srcPath = iPathSrc;
		String keyName = null;
		File fileSrc = null;
		String iplName = null;

		String line = "";
		StringTokenizer tknz;
		String tkn;
		String arg;
		String arg2;

		try {
			while((line = iBr.readLine()) != null) {
				++lineNum;
				if(line.length() == 0) {
					// なにもしない
				}
				else if((tknz = new StringTokenizer(line, "\t")).hasMoreTokens()) {
					tkn = tknz.nextToken();
					// A first token starting with "//" marks the whole line as a comment, unlike
					// "%%", whose text is written to the tape as a memo.
					if(tkn.startsWith("//")) {
						// なにもしない
					}
					else if(tkn.startsWith("##")) {
						// With no tab after "##", an empty label is written.
						iCas.writeLABEL(tknz.hasMoreTokens() ? tknz.nextToken() : "");
					}
					else if(tkn.equals("*SRC")) {
						if(tknz.hasMoreTokens()) {
							arg = tknz.nextToken();
							if(!arg.startsWith("//")) {
								// Resolved against the script's directory, not the previous *SRC,
								// so successive *SRC lines replace each other rather than stack.
								srcPath = Utilities80.getCanonicalPath(iPathSrc, arg);
							}
						}
					}
					else if(tkn.equals("*TITLE")) {
						// Moving titleIdx off -1 keeps the default title from being written again
						// below.
						++titleIdx;
						if(tknz.hasMoreTokens()) {
							arg = tknz.nextToken();
							if(arg.startsWith("//")) arg = " < Title Not Defined >";
						}
						else {
							arg = " < Title Not Defined >";
						}
						title = arg;
						iCas.writeTITLE(title);
					}
					else if(tkn.equals("*OUT")) {
						// なにもしない
					}
					else if(tkn.equals("*OBJ")) {
						// なにもしない
					}
					else {
						// Every remaining kind of line, including memos, unknown star commands and
						// bare file names, first forces the title out, so output always follows a
						// title.
						if(titleIdx == -1) {
							iCas.writeTITLE(title);
							titleIdx = 0;
						}
						if(tkn.startsWith("%%")) {
							// A "%%" line without text still writes the newline.
							if(tknz.hasMoreTokens()) iCas.writeMEMO(tknz.nextToken());
							iCas.writeMEMO("\n");
						}
						else {
							// An unrecognised star command keeps -1, matches no switch case and
							// writes nothing.
							outFlag = -1;
							if(tkn.startsWith("*")) {
								if(tkn.equals("*USART"))      outFlag =  0;
								else if(tkn.equals("*MARK"))  outFlag = 10;
								else if(tkn.equals("*SPACE")) outFlag = 11;
								else if(tkn.equals("*BLANK")) outFlag = 12;
								else if(tkn.equals("*INDEX")) outFlag = 13;
								else if(tkn.equals("*IPL"))   outFlag = 20;
								else if(tkn.equals("*BIN"))   outFlag = 30;
								else if(tkn.equals("*BAS"))   outFlag = 31;
								else if(tkn.equals("*T88"))   outFlag = 32;
								else if(tkn.equals("*CMT"))   outFlag = 33;
								else if(tkn.equals("*KEY"))   outFlag = 40;
								else if(tkn.equals("*PNL"))   outFlag = 41;
								// IPL keeps its name as given, BIN/BAS/T88/CMT turn it into a file
								// under srcPath, and KEY/PNL turn it into a path. These fields
								// keep their last value for later lines.
								if(outFlag >= 20) {
									// 必須の引数が無い行は読み飛ばす
									if(!tknz.hasMoreTokens()) continue;
									arg = tknz.nextToken();
									if(arg.startsWith("//")) continue;
									if(outFlag == 20) iplName = arg;
									else if(outFlag < 40)  fileSrc = Utilities80.getCanonicalFile(srcPath, arg);
									else                   keyName = Utilities80.getCanonicalPath(srcPath, arg);
								}
							}
							else {
								// A line not starting with "*" is a file name whose converter is
								// chosen by extension, case-insensitively. For example, "GAME.T88"
								// gives 32 and "prog.dat" falls to 33 (CMT); any further tokens
								// are read as that command's arguments.
								arg = tkn.toLowerCase();
								if(arg.endsWith(".bin"))      outFlag = 30;
								else if(arg.endsWith(".bas")) outFlag = 31;
								else if(arg.endsWith(".t88")) outFlag = 32;
								else                          outFlag = 33;
								fileSrc = Utilities80.getCanonicalFile(srcPath, tkn);
							}
							switch(outFlag) {
								case 0 :	//USART
									// Speed goes into the high nibble and parity into the low one.
									// For example, "-600 -even" gives 0x20 | 2 = 0x22, and "-odd"
									// alone gives 0x01. Only when neither is given is -1 passed.
									int iUsart = -1;
									int iParity = -1;
									while(tknz.hasMoreTokens()) {
										arg = tknz.nextToken();
										if(arg.startsWith("//"))     break;
										else if(arg.equals("-300"))  iUsart = 0x10;
										else if(arg.equals("-600"))  iUsart = 0x20;
										else if(arg.equals("-1200")) iUsart = 0x40;
										else if(arg.equals("-odd"))  iParity = 1;
										else if(arg.equals("-even")) iParity = 2;
									}
									if(iUsart == -1 && iParity == -1) {
										iCas.writeUSART(-1);
									}
									else {
										if(iUsart == -1)  iUsart = 0;
										if(iParity == -1) iParity = 0;
										iCas.writeUSART(iUsart | iParity);
									}
									break;
								case 10 :	//MARK
									// getTick returns -1 when no duration is given.
									iCas.recMARK(getTick(tknz, true));
									break;
								case 11 :	//SPACE
									iCas.recSPACE(getTick(tknz, false));
									break;
								case 12 :	//BLANK
									iCas.recBLANK(getTick(tknz, false));
									break;
								case 13 :	//INDEX
									int blockNo = -1;
									if(tknz.hasMoreTokens()) {
										arg = tknz.nextToken();
										if(!arg.startsWith("//")) {
											// A non-numeric block number throws
											// NumberFormatException, which is reported with the
											// title and line.
											blockNo = Integer.parseInt(arg);
										}
									}
									iCas.recINDEX(blockNo);
									break;
								case 20 :	//IPL
									Ipl2Cmt.execute(iCas, iplName);
									break;
								case 30 :	//BIN
									String binName = null;
									if(tknz.hasMoreTokens()) {
										arg = tknz.nextToken();
										if(!arg.startsWith("//")) {
											// Only the first argument is examined; a first token
											// not starting with "name=" leaves the name null.
											if(arg.startsWith("name=")) binName = arg.substring(5);
										}
									}
									Bin2Cmt.execute(iCas, fileSrc, binName);
									break;
								case 31 :	//BAS
									boolean compress = false;
									int rem = -1;
									String basName = null;
									while(tknz.hasMoreTokens()) {
										arg = tknz.nextToken();
										if(arg.startsWith("//"))         break;
										else if(arg.equals("-all"))      compress = true;
										else if(arg.startsWith("name=")) basName  = arg.substring(5);
										else if(arg.startsWith("rem="))  rem = Utilities80.getInt(arg);
									}
									Bas2Cmt.execute(iCas, fileSrc, basName, rem, compress);
									break;
								case 32 :	//T88
								case 33 :	//CMT
									long begin = -1L;
									long end = -1L;
									if(tknz.hasMoreTokens()) {
										arg = tknz.nextToken();
										if(!arg.startsWith("//")) {
											// Long.decode accepts decimal, "0x" or "#" hex, and
											// leading-zero octal. The end is stored one past the
											// given address, so "0x8000 0x80FF" yields begin
											// 0x8000 and end 0x8100.
											begin = Long.decode(arg).longValue();
											if(tknz.hasMoreTokens()) {
												arg2 = tknz.nextToken();
												if(!arg2.startsWith("//")) {
													end = Long.decode(arg2).longValue() + 1L;
												}
											}
										}
									}
									// T88 switches to Dat2Cmt only when both addresses are given,
									// so a lone start address still goes to T882Cmt with end -1.
									// CMT switches whenever a start is given, even with end -1.
									if(outFlag == 32) {
										if(begin != -1L && end != -1L) {
											Dat2Cmt.execute(iCas, fileSrc, begin, end);
										}
										else {
											T882Cmt.execute(iCas, fileSrc, begin, end);
										}
									}
									else {
										if(begin != -1L) {
											Dat2Cmt.execute(iCas, fileSrc, begin, end);
										}
										else {
											Cmt2Cmt.execute(iCas, fileSrc, begin, end);
										}
									}
									break;
								case 40 :	//KEY
									if(tknz.hasMoreTokens()) {
										arg = tknz.nextToken();
										if(!arg.startsWith("//")) {
											// When key names are listed, the map is written only
											// if one of them equals iKey before a "//" token; with
											// iKey null, nothing is written. With no names listed,
											// it is written unconditionally.
											if(iKey != null) {
												do {
													if(arg.equals(iKey)) {
														iCas.writeKEYMAP(keyName);
														break;
													}
												}
												while(tknz.hasMoreTokens() && !((arg = tknz.nextToken()).startsWith("//")));
											}
										}
										else {
											iCas.writeKEYMAP(keyName);
										}
									}
									else {
										iCas.writeKEYMAP(keyName);
									}
									break;
								case 41 :	//PNL
									// Uses the same keyName field that *KEY sets.
									iCas.writePNLMAP(keyName);
									break;
							}
						}
					}
				}
			}
			//正常終了
			return "";
		}
		catch(final IOException ioe) {
			throw new Exception80(ErrAt, ioe, "Line(" + lineNum + ") : " + line);
		}
		catch(final NumberFormatException nfe) {
			throw new Exception80(ErrAt, nfe, "Title : " + title + "\nLine(" + lineNum + ") : " + line);
		}
		catch(final Exception80 se) {
			String eMsg = "Error : " + se.getMessage();
			eMsg += "\nTitle : " + title;
			eMsg += "\nLine(" + lineNum + ") : " + line;
			// The converter's message, the title and the line are folded into one Err80 exception.
			throw new Exception80(ErrAt, Err80, eMsg);
		}
	}

	/**
	 *  継続時間パラメータを読み込んで Tick 数を返します。<BR>
	 *  指定が無い場合は -1 を返します。<BR>
	 */
	private static int getTick(final StringTokenizer iTknz, final boolean iMark) throws NumberFormatException {
		String arg;
		int unitPos;
		if(iTknz.hasMoreTokens()) {
			arg = iTknz.nextToken();
			// A trailing comment counts as no duration, the same as an absent token.
			if(arg.startsWith("//")) return -1;
			// Ticks run at 4800 per second, so 500msec gives 2400 and 2sec gives 9600. msec must
			// be tested before sec, which it contains. A bare number is doubled when iMark is set
			// and quadrupled otherwise.
			if((unitPos = arg.indexOf("tick")) > -1) return Integer.parseInt(arg.substring(0, unitPos));
			if((unitPos = arg.indexOf("msec")) > -1) return Integer.parseInt(arg.substring(0, unitPos)) * 4800 / 1000;
			if((unitPos = arg.indexOf("sec")) > -1) return Integer.parseInt(arg.substring(0, unitPos)) * 4800;
			// For example, "100" gives 200 for MARK and 400 for SPACE or BLANK.
			return iMark ? Integer.parseInt(arg) << 1 : Integer.parseInt(arg) << 2;
		}
		else {
			return -1;
		}
	}

	private Cas2Cmt() { /* なにもしない */ }
}
