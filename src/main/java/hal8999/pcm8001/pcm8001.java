/*
 * Entry point: reads the command line in one pass into a config file, a source path and two flags,
 * prints a banner, then either shows usage and exits or opens the player window built from the
 * config. A later argument of the same kind overwrites an earlier one.
 */
package hal8999.pcm8001;

import hal8999.lib.tapeImage.Cas2Cmt;
import hal8999.util.Utilities80;

import java.io.File;
import java.io.IOException;

public final class pcm8001 {

    public static final String TITLE     = "pcm8001 - PC-8001 CassetteImage Player";
    public static final String VERSION   = "Release 6b2 (Ver.6.b.1)";
    public static final String COPYRIGHT = "Copyright (c)2002-2011 Taro Exampleton";

/***
 * Private Constructor
 */
private pcm8001 () {}

/***
 * バージョン情報を表示
 */
private static void showVersion(boolean verList) {

    Utilities80.showJavaVersion();

    System.out.println("+----------------------------------------------+");
    System.out.println("|    pcm8001 - PC-8001 CassetteImage Player    |");
    System.out.println("|           Release 6b2 (Ver.6.b.1)            |");

    if (verList) printVersionList(Cas2Cmt.getVerList());

    System.out.println("|    Copyright (c)2002-2011 Taro Exampleton    |");
    System.out.println("+----------------------------------------------+");
}

/***
 * ライブラリのバージョン一覧を表示
 */
private static void printVersionList (String[] verList) {

    // The first entry is read without a check, so the list needs at least one entry; it gets a "+"
    // marker and the rest are indented under it.
    System.out.println("|           + " + verList[0] + "          |");

    for (int verIdx = 1; verIdx < verList.length; verIdx++) {

        System.out.println("|             " + verList[verIdx] + "          |");
    }
}

/***
 * Main Method
 */
public static void main (String[] args) {

    // Error output goes to standard output, so both share one stream.
    System.setErr(System.out);

    File cfg = new File("pcm8001.cfg");

    String sourcePath = null;

    boolean verList = false;

    boolean help = false;

    for (int idx = 0; idx < args.length; idx++) {

        if (args[idx].startsWith("-")) {

                 if (args[idx].equals("-version")) verList = true;

            else if (args[idx].equals("-help"))    help = true;

            else System.out.println( args[idx] + " : Unknown Option" );
        }
        else {

            try {

                     // Any name containing ".cfg" after its first character counts as a config
                     // file, so "a.cfg.bak" matches but ".cfg" itself becomes the source path.
                     if (args[idx].toLowerCase().lastIndexOf(".cfg") > 0) cfg = new File(args[idx]);

                else sourcePath = new File(args[idx]).getCanonicalPath();

            } catch (IOException ex) {

                Utilities80.abend(ex);
            }
        }
    }

    showVersion(verList);

    if (help) {

        System.out.println("\nusage : java -jar [-java options] cmt8001.jar [filename] [-option ...]");
        System.out.println("");
        System.out.println("\tcfg\t\tcfg FileName (default : cmt8001.cfg)" );
        System.out.println("\tfilename\tsrc FileName (.bas .bin .cas .cmt .t88 / Dir)" );
        System.out.println("\t-version\tShow Version" );
        System.out.println("\t-help\t\tShow This Document" );
    }

    // Both flags exit with status 1 before the window is built.
    if (verList || help) System.exit(1);

    new pcm8001GUI(new pcm8001cfg(cfg, sourcePath)).setVisible(true);
}

} // End Of pcm8001 Class
