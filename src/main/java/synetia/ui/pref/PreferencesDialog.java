/*
 * Builds one group per contributed node with a control for each preference, seeded from the store
 * or else the preference's default. fControls records which control edits which preference, and
 * okPressed writes every recorded value back to the store and flushes it before closing.
 * createDialogArea must therefore run before okPressed, which Dialog.open ensures.
 */
package synetia.ui.pref;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.i18n.Messages;
import synetia.ui.pref.api.IPreferenceNode;
import synetia.ui.pref.api.Preference;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * One dialog for the preferences of all nodes: a check box for a Boolean preference, a text field
 * for any other; OK stores the values in the given preference node.
 */
public class PreferencesDialog extends Dialog {

	private final Iterable<IPreferenceNode> fNodes;
	private final IEclipsePreferences fStore;
	/**
	 * Creation order is kept, so values are stored node by node in the order shown; the same
	 * Preference object listed in two nodes is kept once, with its last control.
	 */
	private final Map<Preference, Control> fControls = new LinkedHashMap<>();

	public PreferencesDialog(Shell pShell, Iterable<IPreferenceNode> pNodes, IEclipsePreferences pStore) {
		super(pShell);
		this.fNodes = pNodes;
		this.fStore = pStore;
	}

	@Override
	protected void configureShell(Shell pShell) {
		super.configureShell(pShell);
		pShell.setText(Messages.preferences_title);
	}

	@Override
	protected Control createDialogArea(Composite pParent) {
		Composite area = (Composite) super.createDialogArea(pParent);
		for (IPreferenceNode node : this.fNodes) {
			Group group = new Group(area, SWT.NONE);
			group.setText(node.getName());
			group.setLayout(new GridLayout(2, false));
			group.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
			// Sorting by id makes the order of the rows independent of the HashSet order in
			// PreferenceNode.
			node.getPreferences().stream().sorted(Comparator.comparing(Preference::getId)).forEach(p -> {
				// A stored value wins over the default; with neither, the value is null, which
				// Boolean.parseBoolean reads as false.
				String value = this.fStore.get(p.getId(), p.getValue());
				Control control;
				// Only Boolean.class gives a check box spanning both columns; String and every
				// other type gets a label plus a text field.
				if (p.getType() == Boolean.class) {
					Button check = new Button(group, SWT.CHECK);
					check.setText(p.getName());
					check.setSelection(Boolean.parseBoolean(value));
					check.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
					control = check;
				} else {
					new Label(group, SWT.NONE).setText(p.getName());
					Text text = new Text(group, SWT.BORDER);
					text.setText(value);
					text.setLayoutData(new GridData(250, SWT.DEFAULT));
					control = text;
				}
				control.setToolTipText(p.getDescription());
				this.fControls.put(p, control);
			});
		}
		return area;
	}

	@Override
	protected void okPressed() {
		// A check box is stored as "true" or "false", and a text field's value is trimmed, so
		// surrounding blanks never reach the store.
		this.fControls.forEach((p, c) -> this.fStore.put(p.getId(),
				c instanceof Button check ? String.valueOf(check.getSelection()) : ((Text) c).getText().trim()));
		try {
			// flush persists the node; a failure is only logged, and the dialog still closes with
			// the new values kept in memory.
			this.fStore.flush();
		} catch (Exception e) {
			Debug.getInstance().error("Could not store the preferences.", e); //$NON-NLS-1$
		}
		super.okPressed();
	}
}
