/*
 * Builds a Cassette from one file, chosen by its extension. .cas and .job scripts are run through
 * Cas2Cmt onto a Cassette(0). Any other file is converted by its matching converter onto a
 * Cassette(188), between two dashed labels and under its file name as the title. The finished
 * cassette is then started with play.
 */
package hal8999.lib.tapeImage;

import hal8999.util.Exception80;

import java.io.File;

/**
 * 指定ファイルからカセットを作成します。<BR>
 */
public final class CassetteUtil {
	/**
	 * 指定ファイルからカセットを作成します。<BR>
	 *
	 * @param  iFile     指定ファイル(CAS, JOB, CMT, T88, BAS, BIN, その他は DAT として扱う)
	 * @param  iPlayMode Cassette.play() に渡す再生指定
	 * @param  iKey      キーマップの指定
	 * @return           作成されたカセット
	 */
	public static Cassette getCassette(final File iFile, final int iPlayMode, final String iKey) throws Exception80 {
		Cassette cas;
		// Lowercased so that ".CAS" or ".Bas" match as well.
		final String pathFile = iFile.getPath().toLowerCase();
		if(pathFile.endsWith(".cas") || pathFile.endsWith(".job")) {
			cas = new Cassette(0);
			Cas2Cmt.execute(cas, iFile, iKey);
		}
		else {
			cas = new Cassette(188);
			cas.writeLABEL("------------------------------------------------");
			cas.writeTITLE(iFile.getName());
			if(pathFile.endsWith(".cmt")) {
				Cmt2Cmt.execute(cas, iFile, -1L, -1L);
			}
			else if(pathFile.endsWith(".t88")) {
				T882Cmt.execute(cas, iFile, -1L, -1L);
			}
			else if(pathFile.endsWith(".bas")) {
				// The name "j80", no rem value and compress true are fixed here, the same as
				// "-all" in a script.
				Bas2Cmt.execute(cas, iFile, "j80", -1, true);
			}
			else if(pathFile.endsWith(".bin")) {
				Bin2Cmt.execute(cas, iFile, null);
			}
			else {
				// Any unrecognised extension is treated as raw data with no address bounds.
				Dat2Cmt.execute(cas, iFile, -1L, -1L);
			}
			cas.writeLABEL("------------------------------------------------");
		}
		// Reached only when conversion did not throw.
		cas.play(iPlayMode);
		return cas;
	}

	private CassetteUtil() { /* なにもしない */ }
}
