package hal8999.util;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Helpers for the Swing window: look and feel, menus, file choosers and dialogs.
 */
public final class SwingUtil80 {

	private SwingUtil80() {}

	/**
	 * @param frame the window to update
	 * @param name a look and feel's name or class name (null or empty: left as it is)
	 */
	public static void setLookAndFeel(JFrame frame, String name) {
		if (name == null || name.length() == 0) return;
		String className = name;
		UIManager.LookAndFeelInfo[] installed = UIManager.getInstalledLookAndFeels();
		for (int i = 0; i < installed.length; i++) {
			if (installed[i].getName().equalsIgnoreCase(name)) className = installed[i].getClassName();
		}
		try {
			UIManager.setLookAndFeel(className);
			SwingUtilities.updateComponentTreeUI(frame);
		}
		catch (Exception exception) {
			System.out.println(Utilities80.getErrMessage(exception, "LookAndFeel"));
		}
	}

	/**
	 * @param description the text shown for the filter
	 * @param suffixes the accepted suffixes, such as ".cmt"
	 * @return a filter passing folders and files with one of the suffixes, in any case
	 */
	public static FileFilter createFileFilter(final String description, final String... suffixes) {
		return new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) return true;
				String name = file.getName().toLowerCase();
				for (int i = 0; i < suffixes.length; i++) {
					if (name.endsWith(suffixes[i])) return true;
				}
				return false;
			}

			public String getDescription() {
				return description;
			}
		};
	}

	/**
	 * @return the menu item added to the menu
	 */
	public static JMenuItem addJMenuItem(ActionListener listener, JMenu menu, String label, String actionCommand, KeyStroke accelerator) {
		JMenuItem item = new JMenuItem(label);
		item.setActionCommand(actionCommand);
		item.setAccelerator(accelerator);
		item.addActionListener(listener);
		menu.add(item);
		return item;
	}

	/**
	 * @return the check box added to the menu
	 */
	public static JCheckBoxMenuItem addJCheckBox(ActionListener listener, JMenu menu, String label, String actionCommand, boolean selected, KeyStroke accelerator) {
		JCheckBoxMenuItem item = new JCheckBoxMenuItem(label, selected);
		item.setActionCommand(actionCommand);
		item.setAccelerator(accelerator);
		item.addActionListener(listener);
		menu.add(item);
		return item;
	}

	/**
	 * @param itemName "XXX=ID" or "ID"
	 * @return the ID as a number
	 */
	public static int getInt(String itemName) {
		return Utilities80.getInt(itemName);
	}

	/**
	 * @param itemName "XXX=ID" or "ID"
	 * @return the ID
	 */
	public static String getID(String itemName) {
		return itemName.substring(itemName.indexOf('=') + 1);
	}

	/**
	 * @return the chosen file or folder (null: cancelled)
	 */
	public static File chooseOpenFile(Component parent, String title, FileFilter filter, File current) {
		JFileChooser chooser = createChooser(title, filter, current);
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
		return chooser.getSelectedFile();
	}

	/**
	 * @return the chosen file, ending with the suffix (null: cancelled)
	 */
	public static File chooseSaveFile(Component parent, String title, FileFilter filter, File current, String suffix) {
		JFileChooser chooser = createChooser(title, filter, current);
		if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return null;
		File file = chooser.getSelectedFile();
		if (!file.getName().toLowerCase().endsWith(suffix)) file = new File(file.getPath() + suffix);
		return file;
	}

	private static JFileChooser createChooser(String title, FileFilter filter, File current) {
		JFileChooser chooser = new JFileChooser(current.isDirectory() ? current : current.getParentFile());
		if (current.isFile()) chooser.setSelectedFile(current);
		chooser.setDialogTitle(title);
		chooser.setFileFilter(filter);
		return chooser;
	}

	/**
	 * Shows the program's title, version and copyright.
	 */
	public static void showAboutDialog(Component parent, String version, String copyright, String title) {
		JOptionPane.showMessageDialog(parent, title + "\n" + version + "\n" + copyright,
			"About", JOptionPane.INFORMATION_MESSAGE);
	}
}
