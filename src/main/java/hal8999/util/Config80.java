package hal8999.util;

import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;

/**
 * Maintains a GUI setting configuration
 *
 */
public final class Config80 {
	private boolean mode;// false=value selection, true=bit flag combination
	private String[] label;
	private boolean labelON[];
	private int value[];
	private int currentIdx, defaultIdx;
	private int currentVal;
	private int length;

	/**
	 * [constructor] (absolute number mode)
	 * @param vs setting values
	 * @param prefix the text put before each value in the labels
	 * @param suffix the text put after each value in the labels
	 * @param defaultVal the default value
	 */
	public Config80(int[] vs, String prefix, String suffix, int defaultVal) {
		mode = false;
		value = new int[vs.length];
		label = new String[value.length];
		labelON = new boolean[value.length];
		// Values are matched by magnitude, so a negative default still selects the entry holding
		// its absolute value.
		int defaultV = Math.abs(defaultVal);
		defaultIdx = 0;
		currentIdx = defaultIdx;
		currentVal = vs[currentIdx];

		length = label.length;

		// If several entries match the default, the last one wins. With no match the first entry
		// stays the default.
		for (int i = 0; i < label.length; i++) {
			value[i] = vs[i];
			label[i] = new StringBuffer().append(prefix).append(value[i]).append(suffix).toString();
			labelON[i] = true;
			if (vs[i] == defaultV) {
				// This keeps the caller's sign. For vs {1,2,4} and defaultVal -2, index 1 is
				// selected and getValue() returns -2.
				currentVal = defaultVal;
				defaultIdx = currentIdx = i;
			}
		}
	}

	/**
	 * [constructor] (absolute number mode)
	 * @param vs setting values
	 * @param defaultVal the default value
	 */
	public Config80(int[] vs, int defaultVal) {
		this(vs, "", "", defaultVal);
	}

	/**
	 * [constructor] (selection mode)
	 * @param labels setting labels
	 * @param defaultIdx the default index
	 */
	public Config80(String[] labels, int defaultIdx) {
		mode = false;
		value = new int[labels.length];
		label = new String[labels.length];
		labelON = new boolean[labels.length];
		// An out-of-range or unlabelled default index falls back to index 0.
		this.defaultIdx = currentIdx = 0;
		length = 0;

		for (int i = 0; i < label.length; i++) {
			value[i] = i;
			label[i] = labels[i];
			if (labels[i] != null) {
				labelON[i] = true;
				length++;
				if (i == defaultIdx) {
					this.defaultIdx = currentIdx = i;
				}
			}
		}
		// In this mode each value equals its position, so the current value is the selected index.
		currentVal = value[currentIdx];
	}

	/**
	 * [constructor] (bit flag combination mode)
	 * @param labels setting labels
	 * @param flag setting bit flags
	 * @param defaultFlag the default flags
	 */
	public Config80(String[] labels, int[] flag, int defaultFlag) {
		mode = true;
		// No index is the default here, so setDisabled never refuses an index and never resets a
		// current index.
		defaultIdx = -1;
		label = new String[labels.length];
		value = new int[labels.length];
		labelON = new boolean[labels.length];
		length = 0;

		for (int i = 0; i < label.length; i++) {
			label[i] = labels[i];
			// Without a flag table, each entry's bit number is its position.
			value[i] = flag != null ? flag[i] : i;
			if (labels[i] != null) {
				labelON[i] = true;
				length++;
			}
		}
		// The current value is the whole bit set, not an index.
		currentVal = defaultFlag;
	}

	/**
	 * Make selected values disabled (for both modes)
	 * @param index the position of disabled setting
	 */
	public void setDisabled(int index) {
		// Out-of-range indexes and the default entry are ignored, so the default always stays
		// selectable.
		if (index < 0 || index >= label.length) {
			return;
		}
		else if (index == defaultIdx) {
			return;
		}
		labelON[index] = false;
		if (mode) {
			return;
		}
		else if (index == currentIdx) {
			currentIdx = defaultIdx;
			currentVal = value[currentIdx];
		}
	}

	/**
	 * Set the argument as the current setting value (only if absolute mode)
	 * @param newVal the new value
	 * @param isMinusNumber whether the absolute value of the new value is looked up
	 * @return the current setting value
	 */
	public int setValue(int newVal, boolean isMinusNumber) {
		if (mode) {
			return currentVal;
		}
		// The lookup may ignore the sign, but the stored value keeps it.
		int searchVal = isMinusNumber ? Math.abs(newVal) : newVal;
		for (int i = 0; i < label.length; i++) {
			if (label[i] != null && labelON[i]) {
				if (value[i] == searchVal) {
					currentIdx = i;
					return currentVal = newVal;
				}
			}
		}
		// An unknown or disabled value resets to the default, which loses any sign.
		currentVal = value[defaultIdx];
		currentIdx = defaultIdx;
		return currentVal;
	}

	/**
	 * Set the argument as the current setting value
	 * @param newVal the new value
	 * @return the resulting current setting value
	 */
	public int setValue(int newVal) {
		if (mode) {
			// In flag mode any bit combination is accepted unchecked.
			return currentVal = newVal;
		}
		else {
			return setValue(newVal, false);
		}
	}

	/**
	 * @return the enabled values count
	 */
	public int length() {
		return length;
	}

	/**
	 * @return the current setting value
	 */
	public int getValue() {
		return currentVal;
	}

	/**
	 * Add all labelled values to the specified menu item group
	 * @param listener the listener that reacts selection
	 * @param menuItem the menu item group
	 * @param actionCommand the action command
	 * @return the radio group for controlling selection (null if bit flag combination mode)
	 */
	public ButtonGroup addRadioGroup(ActionListener listener, JMenu menuItem, String actionCommand) {
		if (mode) {
			return null;
		}
		ButtonGroup btngroup = new ButtonGroup();
		for (int i = 0; i < label.length; i++) {
			if (label[i] == null) {
				continue;
			}
			JRadioButtonMenuItem menuRB = new JRadioButtonMenuItem(label[i], i == currentIdx);
			// The command carries the value, for example "size=4".
			menuRB.setActionCommand(new StringBuffer().append(actionCommand).append("=").append(value[i]).toString());
			menuRB.addActionListener(listener);
			menuRB.setEnabled(labelON[i]);
			btngroup.add(menuRB);
			menuItem.add(menuRB);
		}
		return btngroup;
	}

	/**
	 * Add all labelled values to the specified menu item group (for selection mode)
	 * @param listener the listener that reacts selection
	 * @param menuItem the menu item group
	 * @param actionCommand the action command
	 * @return all labels added to the menu group (null if bit flag combination mode)
	 */
	public JMenuItem[] addJMenuItem(ActionListener listener, JMenu menuItem, String actionCommand) {
		if (mode) {
			return null;
		}
		JMenuItem[] items = new JMenuItem[label.length];
		for (int i = 0; i < label.length; i++) {
			if (label[i] != null) {
				// Unlike the radio group, this command carries the label text, not the value.
				items[i] = SwingUtil80.addJMenuItem(listener, menuItem, label[i], actionCommand + "=" + label[i],
						null);
			}
		}
		return items;
	}

	/**
	 * Add all labelled values to the specified menu item group (for bit flag combination mode)
	 * @param listener the listener that reacts selection
	 * @param menuItem the menu item group
	 * @param actionCommand the action command
	 * @return all labels added to the menu group (null if selection mode)
	 */
	public JCheckBoxMenuItem[] addJCheckBox(ActionListener listener, JMenu menuItem, String actionCommand) {
		if (!mode) {
			return null;
		}
		JCheckBoxMenuItem[] items = new JCheckBoxMenuItem[label.length];
		JCheckBoxMenuItem item;
		for (int i = 0; i < label.length; i++) {
			if (label[i] == null) {
				// an unlabelled entry with value -2 stands for a separator
				if (value[i] == -2) {
					menuItem.addSeparator();
				}
			}
			else {
				item = SwingUtil80.addJCheckBox(listener, menuItem, label[i],
						actionCommand + "=" + value[i], (currentVal >>> value[i] & 1) == 0, null);
				// The array is indexed by bit number, so each labelled value must lie in
				// 0..label.length-1.
				items[value[i]] = item;
				item.setEnabled(labelON[i]);
			}
		}
		return items;
	}

	/**
	 * @param itemName the item name which is a part of a parsable ID. Expect "XXX=ID" or "ID"
	 * @return whether the argument is an invalid bit flag or Null
	 */
	public boolean isInvalidID(String itemName) {
		return isInvalid(SwingUtil80.getID(itemName));
	}

	/**
	 * @param name the item name
	 * @return whether the argument is an invalid bit flag or Null
	 */
	public boolean isInvalid(String name) {
		return isInvalid(SwingUtil80.getInt(name));
	}

	private boolean isInvalid(int id) {
		// The first labelled entry with this value decides. An ID that matches no labelled entry
		// counts as invalid.
		for (int idx = 0; idx < label.length; ++idx) {
			if (label[idx] != null && value[idx] == id) {
				return !labelON[idx];
			}
		}
		return true;
	}
}
