/*
 * Exercises the pcm8001 program from outside: the command line in a separate JVM, the settings
 * file through pcm8001cfg, and the Swing window through pcm8001GUI on the event thread. The window
 * tests find controls by type and click the first button found. They then poll its action command,
 * which switches between PLAY and PAUSE.
 */
package hal8999.pcm8001;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuBar;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class pcm8001Test {
	@TempDir
	File dir;

	private File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/**
	 * Starts a new JVM with this class path and pcm8001 as the main class, and merges stderr into
	 * stdout. It returns the exit code on the first line followed by the output, so options that
	 * end the process can still be checked.
	 */
	private static String run(String... args) throws Exception {
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "hal8999.pcm8001.pcm8001";
		System.arraycopy(args, 0, command, 4, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuffer out = new StringBuffer();
		for (String line; (line = in.readLine()) != null; ) out.append(line).append('\n');
		return process.waitFor() + "\n" + out;
	}

	@Test
	void versionAndHelpPrintAndExit() throws Exception {
		String[] version = run("-version").split("\n");
		assertEquals("1", version[0]);
		// The exit code comes first, then 14 output lines; every line from index 2 on is 48
		// characters wide.
		assertEquals(15, version.length);
		for (int i = 2; i < version.length; i++) assertEquals(48, version[i].length(), version[i]);
		assertEquals("|             CmtUtil : Version 6.b.0          |", version[12]);

		String help = run("-help", "-x");
		// An unknown option is reported before the usage text, and the process still exits with 1.
		assertTrue(help.startsWith("1\n-x : Unknown Option\n"));
		assertTrue(help.contains("\nusage : java -jar"));
	}

	@Test
	void settingsFileIsRead() throws Exception {
		// Text after // is ignored, so LookAndFeel with only a comment reads as empty. -TMP puts
		// the work wave at .wav inside that directory, and without -TMP it stays null.
		pcm8001cfg cfg = new pcm8001cfg(write("a.cfg", "// settings\n-TMP\t" + dir + "\t// work\nSampleRate\t44100\n"
			+ "Wave\t2\t// sine\nPhase\t1\nLookAndFeel\t//\n"), null);
		assertEquals(44100, cfg.SampleRate.getValue());
		assertEquals(2, cfg.WaveType.getValue());
		assertTrue(cfg.WavePhase);
		assertEquals(new File(dir, ".wav"), cfg.tmpWAV);
		assertEquals("", cfg.LandF);
		assertNull(new pcm8001cfg(write("b.cfg", "Buffer\tabc\n"), null).tmpWAV);
	}

	@Test
	void windowPlaysPausesResumesAndSelectsTheNextTitle() throws Exception {
		write("tape.cas", "*TITLE\tLong\n*MARK\t5sec\n*TITLE\tShort\n%%\tsecond text\n*MARK\t1sec\n");
		File cfg = write("p.cfg", "-TMP\t" + dir + "\nSampleRate\t48000\nBuffer\t1000\n");
		// A one-element array carries the window out of the lambda that runs on the event thread.
		final pcm8001GUI[] gui = new pcm8001GUI[1];
		SwingUtilities.invokeAndWait(() -> gui[0] = new pcm8001GUI(new pcm8001cfg(cfg, new File(dir, "tape.cas").getPath())));
		assertEquals("pcm8001 [tape.cas]", gui[0].getTitle());
		final JButton button = find(gui[0].getContentPane(), JButton.class);
		JComboBox titles = find(gui[0].getContentPane(), JComboBox.class);
		File sound = new File("/tmp/pcm8001-sound.raw");
		// The file is deleted first, so the bytes read later come only from this run.
		sound.delete();

		SwingUtilities.invokeAndWait(() -> button.doClick());
		waitFor(button, "PAUSE");
		Thread.sleep(1500);
		assertTrue(find(gui[0].getContentPane(), JProgressBar.class).getString().matches("0:0[0-9]"));
		File tmpWav = new File(dir, ".wav");
		byte[] wave = Files.readAllBytes(tmpWav.toPath());
		long written = tmpWav.lastModified();

		SwingUtilities.invokeAndWait(() -> button.doClick());
		waitFor(button, "PLAY");
		assertEquals(0, titles.getSelectedIndex());
		assertTrue(titles.isEnabled());

		SwingUtilities.invokeAndWait(() -> button.doClick());
		// When the 5 s title ends, the selection moves to the next title; this waits up to 200 ×
		// 100 ms for that.
		for (int i = 0; i < 200 && titles.getSelectedIndex() == 0; i++) Thread.sleep(100);
		assertEquals(1, titles.getSelectedIndex());
		assertEquals(written, tmpWav.lastModified());
		byte[] resumed = Files.readAllBytes(sound.toPath());
		// Resuming leaves the work wave as it was, and the sound bytes match the wave's tail. They
		// are more than 48000 one-byte samples, one second, shorter than its data, because playing
		// had passed that point before the pause.
		assertTrue(resumed.length > 0 && resumed.length < wave.length - 44 - 48000);
		assertArrayEquals(Arrays.copyOfRange(wave, wave.length - resumed.length, wave.length), resumed);
		assertTrue(find(gui[0].getContentPane(), JTextArea.class).getText().endsWith("second text\n"));
		waitFor(button, "PLAY");
		assertTrue(button.isEnabled());

		// a pause while the line drains the last second of the title
		SwingUtilities.invokeAndWait(() -> button.doClick());
		waitFor(button, "PAUSE");
		Thread.sleep(2400);
		SwingUtilities.invokeAndWait(() -> button.doClick());
		waitFor(button, "PLAY");
	}

	@Test
	void windowWithoutFileOffersItsMenus() throws Exception {
		final pcm8001GUI[] gui = new pcm8001GUI[1];
		File cfg = write("p.cfg", "-SRC\t" + dir + "\n-TMP\t" + dir + "\n");
		SwingUtilities.invokeAndWait(() -> gui[0] = new pcm8001GUI(new pcm8001cfg(cfg, null)));
		assertEquals("pcm8001 [-- No File --]", gui[0].getTitle());
		JMenuBar menus = gui[0].getJMenuBar();
		// Even without a file, the window offers four menus, but its button is disabled.
		assertEquals(4, menus.getMenuCount());
		assertEquals("File Configure Default Help", menus.getMenu(0).getText() + " " + menus.getMenu(1).getText() + " "
			+ menus.getMenu(2).getText() + " " + menus.getMenu(3).getText());
		assertEquals(false, find(gui[0].getContentPane(), JButton.class).isEnabled());
	}

	private static void waitFor(JButton button, String command) throws Exception {
		// Polls up to 100 times at 50 ms intervals, about 5 s in all.
		for (int i = 0; i < 100 && !command.equals(button.getActionCommand()); i++) Thread.sleep(50);
		SwingUtilities.invokeAndWait(() -> {});	// lets the update that set the command finish
		assertEquals(command, button.getActionCommand());
	}

	private static <T> T find(Container container, Class<T> type) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) return type.cast(component);
			// Combo boxes are not searched inside, so a button inside one is never returned as the
			// window's JButton.
			if (component instanceof Container && !(component instanceof JComboBox)) {
				T found = find((Container) component, type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
