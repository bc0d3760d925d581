/*
 * Base class for spool tests: before each test it starts a fresh IbmiStandIn host from the seed
 * file, creates a DEV connection to localhost, clears the shared preferences and builds a new e4
 * context. Subclasses call connectAndOpen or openPart to inject a SpooledFilesPart, drive it
 * through select and answer, and read it back through rows, items, dialog and notices. The mocked
 * event broker routes topics straight to the part's @UIEventTopic methods, and the mocked
 * selection service keeps the last selection, so the handlers and the part share one state.
 */
package synetia.spools;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ibmi.IbmiStandIn;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.ibm.as400.access.list.SpooledFileListItem;

import synetia.connection.Connection;
import synetia.connection.ConnectionManager;
import synetia.connection.ConnectionUtilities;
import synetia.connection.api.IConnectionManager;
import synetia.connection.api.IConnectionUtilities;
import synetia.services.TextAttributeServiceFunction;
import synetia.services.api.IActiveConnectionService;
import synetia.services.api.ITextAttributeService;
import synetia.ui.help.HelpService;

import org.eclipse.core.internal.preferences.EclipsePreferences;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.commands.CommandServiceAddon;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.core.di.suppliers.ExtendedObjectSupplier;
import org.eclipse.e4.core.di.suppliers.IObjectDescriptor;
import org.eclipse.e4.core.di.suppliers.IRequestor;
import org.eclipse.e4.core.internal.di.osgi.ProviderHelper;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.services.IServiceConstants;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.e4.ui.workbench.swt.DisplayUISynchronize;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Runs a test against the IBM i stand-in, started afresh from its seed, with the application's real
 * services in an e4 context; only workbench services a plain JVM lacks are mocked.
 */
public abstract class HostTest {

	/**
	 * One Display serves all tests; stopHost disposes only the shells, never the display.
	 */
	protected static final Display display = Display.getDefault();
	protected static final IEclipsePreferences preferences = new EclipsePreferences();

	static {
		// Outside OSGi, e4 finds no supplier for @Preference: the application node is this one.
		try {
			// Reaches e4's internal static map of extended suppliers by reflection; any
			// ReflectiveOperationException turns into an IllegalStateException, failing class
			// initialization.
			Field suppliers = ProviderHelper.class.getDeclaredField("extendedSuppliers");
			suppliers.setAccessible(true);
			((Map<String, Object>) suppliers.get(null)).put(Preference.class.getName(), new ExtendedObjectSupplier() {
				@Override
				public Object get(IObjectDescriptor d, IRequestor r, boolean track, boolean group) {
					// The descriptor is ignored, so every @Preference nodePath resolves to the
					// same node.
					return preferences;
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	protected IbmiStandIn host;
	/**
	 * JUnit makes a new instance for each test, so the connection map and the last used connection
	 * start empty every time.
	 */
	protected ConnectionManager connections = new ConnectionManager();
	protected Connection connection;
	protected IEclipseContext context;
	protected Shell shell;
	protected MPart partModel = MBasicFactory.INSTANCE.createPart();
	protected SpooledFilesPart part;
	protected ESelectionService selectionService = mock(ESelectionService.class);
	/**
	 * The last value passed to the mocked setSelection, returned by both getSelection forms.
	 */
	private Object selection;

	@BeforeEach
	void startHost() throws Exception {
		host = IbmiStandIn.start(Path.of("stubs/ibmi/seed.txt"));
		// Only created here; connectAndOpen signs it on, not ConnectionManager.activate.
		connection = new Connection("DEV", "localhost", "DEVUSER", "devpass");
		preferences.clear();
		shell = new Shell(display);
		context = EclipseContextFactory.create();
		// Making the addon puts the command and handler services into the context for handlers and
		// WorkspaceUtil.
		ContextInjectionFactory.make(CommandServiceAddon.class, context);
		context.set(IConnectionManager.class, connections);
		context.set(IActiveConnectionService.class, connections);
		context.set(IConnectionUtilities.class, new ConnectionUtilities());
		// Registered under the class name as a ContextFunction, so the service is made by
		// injection on first lookup and receives the preference node.
		context.set(ITextAttributeService.class.getName(), new TextAttributeServiceFunction());
		context.set(EHelpService.class, new HelpService());
		context.set(UISynchronize.class, new DisplayUISynchronize(display));
		context.set(Display.class, display);
		context.set(IServiceConstants.ACTIVE_SHELL, shell);
		context.set(EMenuService.class, mock(EMenuService.class));
		context.set(IStylingEngine.class, mock(IStylingEngine.class));
		// Every broker call is answered by deliver with its first two arguments, so send and post
		// reach the part synchronously; the returned true fits their boolean result.
		context.set(IEventBroker.class, mock(IEventBroker.class, i -> deliver(i.getArgument(0), i.getArgument(1))));
		doAnswer(i -> selection = i.getArgument(0)).when(selectionService).setSelection(any());
		when(selectionService.getSelection()).thenAnswer(i -> selection);
		when(selectionService.getSelection(anyString())).thenAnswer(i -> selection);
		context.set(ESelectionService.class, selectionService);
		context.set(MPart.class, partModel);
	}

	@AfterEach
	void stopHost() {
		// Disposing every shell also removes the part's composite and any dialog that an answer
		// left open.
		for (Shell s : display.getShells()) {
			s.dispose();
		}
		connection.disconnect();
		host.stop();
	}

	/**
	 * Signs on as DEVUSER and opens the part, as the application does at start-up.
	 */
	protected SpooledFilesPart connectAndOpen() {
		// Signs on in this thread, unlike activate's background thread, so the last used
		// connection is set before the part is made; posting is skipped because no EventAdmin is
		// bound.
		connections.connect(connection);
		return openPart();
	}

	protected SpooledFilesPart openPart() {
		// A child context carries the parent Composite for injection without changing the shared
		// context.
		IEclipseContext partContext = context.createChild();
		partContext.set(Composite.class, new Composite(shell, SWT.NONE));
		part = ContextInjectionFactory.make(SpooledFilesPart.class, partContext);
		// Code that reaches the part through its MPart finds this object.
		partModel.setObject(part);
		return part;
	}

	/**
	 * Delivers a topic as the event broker does, to the part's method that listens to it.
	 */
	protected Object deliver(String topic, Object data) throws Exception {
		// Invokes each declared method with a parameter whose @UIEventTopic equals the topic,
		// passing data as its only argument; nothing is delivered while part is still null.
		for (Method method : SpooledFilesPart.class.getDeclaredMethods()) {
			for (Parameter parameter : method.getParameters()) {
				UIEventTopic listens = parameter.getAnnotation(UIEventTopic.class);
				if (part != null && listens != null && listens.value().equals(topic)) {
					method.setAccessible(true);
					method.invoke(part, data);
				}
			}
		}
		// Serves as the broker's answer for calls that return a boolean.
		return true;
	}

	/**
	 * Relies on the part's composite being the shell's first child and the table being that
	 * composite's second child.
	 */
	protected Table table() {
		Composite parent = (Composite) shell.getChildren()[0];
		return (Table) parent.getChildren()[1];
	}

	/**
	 * @return the listed files as NAME/NUMBER/JOBNAME in the table's order
	 */
	protected List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (SpooledFileListItem item : items()) {
			rows.add(item.getName() + "/" + item.getNumber() + "/" + item.getJobName());
		}
		return rows;
	}

	protected List<SpooledFileListItem> items() {
		List<SpooledFileListItem> items = new ArrayList<>();
		for (org.eclipse.swt.widgets.TableItem row : table().getItems()) {
			items.add((SpooledFileListItem) row.getData());
		}
		return items;
	}

	/**
	 * Selects the listed files that match, as a user's click in the table does.
	 */
	protected IStructuredSelection select(Predicate<SpooledFileListItem> which) {
		List<SpooledFileListItem> items = items();
		// Deselecting first leaves only the matching rows selected; a predicate matching nothing
		// clears the selection.
		table().deselectAll();
		for (int i = 0; i < items.size(); i++) {
			if (which.test(items.get(i))) {
				table().select(i);
			}
		}
		// Table.select fires no event, so Selection is sent by hand; the part's listener then sets
		// the selection captured in the field, which is returned.
		table().notifyListeners(SWT.Selection, new Event());
		return (IStructuredSelection) selection;
	}

	/**
	 * Answers the next modal dialog: types the text, if any, then presses the button.
	 */
	protected void answer(String text, String button) {
		// Polls every 100 ms on the UI thread and reschedules itself until a shell other than the
		// test shell holds the button; it must be called before the code that opens the modal
		// dialog, whose event loop then runs the timer.
		display.timerExec(100, () -> {
			for (Shell s : display.getShells()) {
				StringBuilder texts = new StringBuilder();
				// The first shell other than the test shell that holds the button is answered, and
				// its texts become dialog.
				if (s != shell && press(s, text, button, texts)) {
					dialog = texts.toString();
					return;
				}
			}
			answer(text, button);
		});
	}

	/**
	 * The texts the last answered dialog showed when its button was pressed.
	 */
	protected String dialog;

	private boolean press(Composite composite, String text, String button, StringBuilder texts) {
		for (Control c : composite.getChildren()) {
			// Only editable fields met before the button, in child order, receive the text; a null
			// text leaves every field as it is.
			if (c instanceof Text field && text != null && field.getEditable()) {
				field.setText(text);
			} else if (c instanceof Button b && b.getText().equals(button)) {
				// The texts are read before pressing, while the dialog and its widgets still
				// exist.
				collect(b.getShell(), texts);
				if (b.getEnabled()) {
					b.notifyListeners(SWT.Selection, new Event());
				} else {
					// A disabled button is not pressed; its shell is closed instead, and the texts
					// are still recorded.
					b.getShell().close();
				}
				return true;
			} else if (c instanceof Composite inner && press(inner, text, button, texts)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the texts of the notices and other windows open beside the part, once the pending
	 *         work of the UI thread has run
	 */
	protected String notices() {
		boolean[] done = { false };
		// Runs the event loop for about half a second, so notices queued through asyncExec open
		// before the shells are read.
		display.timerExec(500, () -> done[0] = true);
		while (!done[0]) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		StringBuilder texts = new StringBuilder();
		for (Shell s : display.getShells()) {
			if (s != shell) {
				collect(s, texts);
			}
		}
		return texts.toString();
	}

	private void collect(Composite composite, StringBuilder texts) {
		for (Control c : composite.getChildren()) {
			// Labels and text fields are appended one per line in child order; buttons and other
			// widgets are skipped.
			if (c instanceof Label l) {
				texts.append(l.getText()).append('\n');
			} else if (c instanceof Text t) {
				texts.append(t.getText()).append('\n');
			} else if (c instanceof Composite inner) {
				collect(inner, texts);
			}
		}
	}
}
