/*
 * Reads a tab-separated settings file into public fields that pcm8001GUI copies at startup. Each
 * line holds a key and a value; a line starting with "//" is skipped, and a value of "//" keeps
 * the default. Keys starting with "-" name directories resolved against the working directory. A
 * source path from the caller overrides -SRC.
 */
package hal8999.pcm8001;

import hal8999.util.Config80;
import hal8999.util.Utilities80;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public final class pcm8001cfg {

	private String appPath=System.getProperty("user.dir");

	public String LandF;

	public Config80 SampleRate=new Config80(new int[]{24000,48000,44100},""," Hz",48000);
	public Config80 SoundBuffer=new Config80(new int[]{500,1000,1500},""," msec",1000);
	public Config80 PlaySpeed=new Config80(new int[]{103,100,97},"","%",100);
	public Config80 BaudRate=new Config80(new int[]{1200,600,300},""," baud",600);

	public Config80 WaveType=new Config80(new String[] {"SquareWave","SquareWave (Alt)","SineWave"},0);
	public boolean WavePhase=false;

// 作業ファイル

	public File tmpDIR=new File(appPath);
	public File tmpWAV;

// アプリ正味

	public File currentSrc=new File(appPath);
	public File currentWav=new File(appPath);

	public pcm8001cfg(File file,String currentSource){
		// ******************************************************
		//     設定ファイルの書き方
		//
		//     [項目][タブ][値][タブ][// 任意の文字列]
		//
		//     1)最初の項目が"//"で始まっていたらコメント行とする
		//     2)値の代わりに"//"が指定されていたらデフォルトの値を援用する
		// ******************************************************

		File[] lastFILE = {currentSrc,tmpDIR};	// Default値
		boolean lastPHASE = WavePhase;
		String setLANDF=null;

 		BufferedReader fileIN=null;
		try {
			String encoding=Utilities80.getEncoding(file);
			fileIN=new BufferedReader(new InputStreamReader(new FileInputStream(file),encoding));

			String pickup=null;
			while((pickup=fileIN.readLine())!=null){
				if(pickup.length() == 0) continue; // 空行の飛ばし読み
				// StringTokenizer merges consecutive tabs, so an empty column is skipped rather
				// than read as an empty value.
				StringTokenizer scan=new StringTokenizer(pickup,"\t");
			
				if(scan.hasMoreTokens()){
					String item=scan.nextToken();
					if(item.startsWith("//")) continue; // コメント行
					if(item.startsWith("-")){ // ディレクトリ指定
						String header=item;
						File target=null;
						if(scan.hasMoreTokens()){
							item=scan.nextToken();	// ディレクトリ部見つけた
							if(!item.startsWith("//")){
								// Relative paths resolve against the working directory.
								target=Utilities80.getCanonicalFile(appPath,item);
							}
						}
		
						//ここにきた時点で、targetにファイルが指定されている(かもしれない)
		
						if(header.equals("-SRC")){
							if(target==null) target=lastFILE[0];	// デフォルト値で代用
							currentSrc=target;
						} else if(header.equals("-TMP")){
							if(target==null) target=lastFILE[1];	// デフォルト値で代用
							// If -TMP names a file, that file's parent directory is used.
							if(target.isFile()) // ディレクトリだけを取り出す
								target=target.getParentFile();
							tmpDIR=target;
						}
					} else { // 通常のパラメータ指定
						String key=item;

						// A missing or "//" value gives "", and LandF stays null when the key is
						// absent.
						if(key.equals("LookAndFeel")){
							if(scan.hasMoreTokens()
								&& !(item=scan.nextToken()).startsWith("//")){ setLANDF=item;}
							else{ setLANDF=""; } // デフォルトに戻す
						} else {
							if(scan.hasMoreTokens()) {
								item=scan.nextToken();
								if(!item.startsWith("//")){ // なにか指定されてた。
									// A non-numeric value throws NumberFormatException, which is
									// caught below and stops reading the remaining lines.
									int value=Integer.parseInt(item);
									if(key.equals("SampleRate")) SampleRate.setValue(value);
									else if(key.equals("Buffer")) SoundBuffer.setValue(value);
									else if(key.equals("Speed")) PlaySpeed.setValue(value);
									else if(key.equals("BaudRate")) BaudRate.setValue(value);
									else if(key.equals("Wave")) WaveType.setValue(value);
									else if(key.equals("Phase")) {
										// 1 and 0 set the phase; any other number restores the
										// value held before parsing.
										if(value==1) WavePhase = true;
										else if(value==0) WavePhase = false;
										else WavePhase = lastPHASE; // 変な数字がきたらデフォルトの値で代用
									}
								}
							}
						}
					}
				}
			}
			// tmpWAV is assigned only when the whole file is read without an exception.
			tmpWAV=new File(tmpDIR,".wav");
		}catch(IOException exception){
			System.out.println(Utilities80.getErrMessage(exception));
		}catch(NumberFormatException exception){
			System.out.println(Utilities80.getErrMessage(exception));
		}finally{
			if(fileIN!=null){ try{fileIN.close(); }catch(IOException exception){Utilities80.abend(exception);} }
		}
		// Assigned even when reading failed, so partly parsed settings still apply.
		LandF=setLANDF;

		// The caller's path replaces any -SRC setting; both paths are then printed.
		if(currentSource != null){ currentSrc=new File(currentSource); } // ファイル名が指定された場合
		// 設定されたパスの表示
		System.out.println("-SRC : "+currentSrc.getPath());
		System.out.println("-TMP : "+tmpDIR.getPath());
	}
}
