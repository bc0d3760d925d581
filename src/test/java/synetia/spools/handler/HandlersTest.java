/*
 * Runs the spool handlers against the connected part and checks the resulting host state through
 * the table: opening a file into an editor, copying, moving, deleting, deleting all, holding and
 * releasing. EPartService and EModelService are mocks, so each opened editor is only an MPart
 * added to a local part stack, and doubleClick builds the SpooledFileEditor for it by hand. Dialog
 * answers are queued with answer before a handler runs. Refused input shows up in dialog or
 * notices.
 */
package synetia.spools.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.List;
import java.util.Map;

import synetia.i18n.Messages;
import synetia.spools.HostTest;
import synetia.spools.editor.SpooledFileEditor;
import synetia.ui.api.ModelUtil;

import org.eclipse.e4.core.commands.ECommandService;
import org.eclipse.e4.core.commands.EHandlerService;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.MApplicationFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MBasicFactory;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HandlersTest extends HostTest {

	/**
	 * findPart hands the handlers the fixture's part model, and createPart returns a new MPart on
	 * each call, so every open is a separate editor.
	 */
	private final EPartService partService = mock(EPartService.class);
	/**
	 * Returned for the shared part stack id, so opened editors are added here, where doubleClick
	 * counts them.
	 */
	private final MPartStack editors = MBasicFactory.INSTANCE.createPartStack();

	@BeforeEach
	void openTheConnectedPart() {
		context.set(EPartService.class, partService);
		when(partService.findPart("synetia.spools.part")).thenReturn(partModel);
		when(partService.createPart("synetia.ui.editor.partdescriptor.default")).thenAnswer(i -> MBasicFactory.INSTANCE.createPart());
		EModelService modelService = mock(EModelService.class);
		when(modelService.find(eq(ModelUtil.SHARED_PARTSTACK_ID), any())).thenReturn(editors);
		context.set(EModelService.class, modelService);
		context.set(MApplication.class, MApplicationFactory.INSTANCE.createApplication());
		// The mocks and the application go into the context before the part is opened, so they are
		// already there when the part is created.
		connectAndOpen();
	}

	private void run(Class<?> handler) {
		// A new handler instance is made for each run, so no handler state carries over between
		// calls.
		ContextInjectionFactory.invoke(ContextInjectionFactory.make(handler, context), Execute.class, context);
	}

	private String status(String row) {
		// Relies on rows() and items() listing the same entries in the same order.
		return items().get(rows().indexOf(row)).getStatus();
	}

	/**
	 * Opens a file the way a double-click does and returns its editor, or null when no editor part
	 * was added, for example when the user cancels.
	 */
	private SpooledFileEditor doubleClick(String row) {
		ECommandService commands = context.get(ECommandService.class);
		// Defines the open command and activates its handler, so the table's default selection
		// event can reach OpenSpoolHandler through the command service.
		commands.defineCommand(OpenSpoolHandler.ID, "Open", null, commands.defineCategory("c", "c", null), null);
		context.get(EHandlerService.class).activateHandler(OpenSpoolHandler.ID, ContextInjectionFactory.make(OpenSpoolHandler.class, context));
		select(f -> row.equals(f.getName() + "/" + f.getNumber() + "/" + f.getJobName()));
		int before = editors.getChildren().size();
		// DefaultSelection is the event an SWT table sends on a double-click.
		table().notifyListeners(SWT.DefaultSelection, new Event());
		if (editors.getChildren().size() == before) {
			return null;
		}
		// The new editor is the first child past the earlier count. The mocked part service
		// renders nothing, so the editor is injected here into a child context that holds that
		// MPart and a fresh Composite.
		MPart editor = (MPart) editors.getChildren().get(before);
		IEclipseContext editorContext = context.createChild();
		editorContext.set(MPart.class, editor);
		editorContext.set(Composite.class, new Composite(shell, SWT.NONE));
		return ContextInjectionFactory.make(SpooledFileEditor.class, editorContext);
	}

	@Test
	void openShowsTheTextThroughTheStoredWscstOrTheDefaultAndAsksFirstForLargeFiles() {
		FontData font = new FontData("Monospace", 13, SWT.BOLD);
		// The editor font preference is a bracketed list of quoted FontData strings; the viewer's
		// font must match this one.
		preferences.put("synetia.ui.pref.text.basic.editor.font", "[\"" + font + "\"]");
		SpooledFileEditor editor = doubleClick("PAYSLIP/2/PAYROLL");
		MPart model = (MPart) editors.getChildren().get(0);
		assertEquals("PAYSLIP", model.getLabel());
		assertEquals("PAYSLIP (PAYROLL/100102/DEVUSER)", model.getTooltip());
		assertEquals(model.getTooltip(), editor.getTitle());
		// The text arrives with CRLF line ends; strip removes the trailing one.
		assertEquals("PAYSLIP  A. SMITH\r\nGROSS 4200.00\r\nNET   2950.10", editor.getContent().strip());
		assertFalse(editor.getViewer().isEditable());
		assertEquals(font, editor.getViewer().getTextWidget().getFont().getFontData()[0]);
		// With no WSCST stored, the default QSYS/QWPDEFAULT is asked for.
		assertEquals("QSYS/QWPDEFAULT", host.lastWscst());

		preferences.put("synetia.spools.wscst", "qgpl/mywscst");
		doubleClick("PAYSLIP/2/PAYROLL");
		// A stored path in lower case reaches the host in upper case.
		assertEquals("QGPL/MYWSCST", host.lastWscst());
		// A WSCST the host does not have falls back to the default, and the file still opens.
		preferences.put("synetia.spools.wscst", "QGPL/MISSING");
		assertTrue(doubleClick("QSYSPRT/1/DEVJOB").getContent().contains("ILE RPG Compiler"));
		assertEquals("QSYS/QWPDEFAULT", host.lastWscst());

		// PAYREPORT has 750 pages, so opening it asks first; Cancel leaves no editor, while OK
		// opens it.
		answer(null, "Cancel");
		assertEquals(null, doubleClick("PAYREPORT/1/PAYROLL"));
		assertTrue(dialog.contains(Messages.spools_large));
		answer(null, "OK");
		assertTrue(doubleClick("PAYREPORT/1/PAYROLL").getContent().startsWith("PAYROLL REPORT"));
	}

	@Test
	void copyAddsCopiesOnTheTypedQueueAndRefusesABadPathOrAMissingQueue() {
		select(f -> f.getJobName().equals("DEVJOB"));
		answer("qgpl/archive", "OK");
		run(CopySpoolHandler.class);
		// Two copies join the four files; they get numbers 3 and 4, one past the job's highest,
		// and sit on queue ARCHIVE.
		assertEquals(6, rows().size());
		assertEquals("ARCHIVE", items().get(rows().indexOf("QSYSPRT/3/DEVJOB")).getOutputQueueName());
		assertEquals("ARCHIVE", items().get(rows().indexOf("QPJOBLOG/4/DEVJOB")).getOutputQueueName());

		// The dialog's validator refuses a path without a library, and the host refuses a missing
		// queue with a notice; neither adds a row.
		answer("QGPL", "OK");
		run(CopySpoolHandler.class);
		assertTrue(dialog.contains(Messages.validator_object_path_format));
		answer("QGPL/NOQUEUE", "OK");
		run(CopySpoolHandler.class);
		assertTrue(notices().contains(String.format(Messages.spools_handler_copy_no_outqueue, "QGPL/NOQUEUE")));
		assertEquals(6, rows().size());
	}

	@Test
	void moveChangesTheQueueOfTheSelectedFilesAndRefusesAMissingQueue() {
		select(f -> f.getJobName().equals("DEVJOB"));
		answer("QGPL/ARCHIVE", "OK");
		run(MoveSpoolHandler.class);
		assertEquals("ARCHIVE", items().get(rows().indexOf("QSYSPRT/1/DEVJOB")).getOutputQueueName());
		assertEquals("ARCHIVE", items().get(rows().indexOf("QPJOBLOG/2/DEVJOB")).getOutputQueueName());
		// The unselected PAYREPORT keeps its queue.
		assertEquals("QPRINT", items().get(rows().indexOf("PAYREPORT/1/PAYROLL")).getOutputQueueName());

		select(f -> f.getName().equals("PAYREPORT"));
		answer("QGPL/NOQUEUE", "OK");
		run(MoveSpoolHandler.class);
		assertTrue(notices().contains(String.format(Messages.spools_handler_move_no_outqueue, "QGPL/NOQUEUE")));
		// A refused move leaves the queue unchanged.
		assertEquals("QPRINT", items().get(rows().indexOf("PAYREPORT/1/PAYROLL")).getOutputQueueName());
	}

	@Test
	void deleteRemovesTheSelectedFiles() {
		select(f -> f.getJobName().equals("DEVJOB"));
		run(DeleteSpoolHandler.class);
		// Only the PAYROLL files remain once both DEVJOB files are gone.
		assertEquals(List.of("PAYREPORT/1/PAYROLL", "PAYSLIP/2/PAYROLL"), rows().stream().sorted().toList());
	}

	@Test
	void deleteAllRemovesEveryListedFileAfterAskingUnlessThePromptIsOff() throws Exception {
		// The job view lists DEVJOB's two files, and delete all works on that list.
		deliver("synetia/spools/job", new org.osgi.service.event.Event("synetia/spools/job",
				Map.of("connection", "DEV", "jobname", "DEVJOB", "username", "DEVUSER", "jobnumber", "100101")));
		// Answering No to the confirmation keeps both files.
		answer(null, Messages.common_no);
		run(DeleteAllSpoolHandler.class);
		assertTrue(dialog.contains(Messages.spools_handler_delete_confirm));
		assertEquals(2, rows().size());
		answer(null, Messages.common_yes);
		run(DeleteAllSpoolHandler.class);
		assertEquals(List.of(), rows());

		deliver("synetia/spools/job", new org.osgi.service.event.Event("synetia/spools/job",
				Map.of("connection", "DEV", "jobname", "PAYROLL", "username", "DEVUSER", "jobnumber", "100102")));
		// With the prompt preference set to false, delete all runs without asking.
		preferences.putBoolean("synetia.spools.prompt", false);
		run(DeleteAllSpoolHandler.class);
		assertEquals(List.of(), rows());
	}

	@Test
	void holdHoldsTheSelectedFilesAndReportsOneAlreadyHeld() {
		select(f -> f.getJobName().equals("DEVJOB"));
		run(HoldSpoolHandler.class);
		assertEquals("*HELD", status("QSYSPRT/1/DEVJOB"));
		assertEquals("*HELD", status("QPJOBLOG/2/DEVJOB"));
		// QPJOBLOG of DEVJOB was already held, so one notice names it in the form NAME
		// (JOB/NUMBER/USER).
		assertTrue(notices().contains(String.format(Messages.spools_handler_hold_already_held, "QPJOBLOG (DEVJOB/100101/DEVUSER)")));
	}

	@Test
	void releaseReleasesTheSelectedFilesAndReportsOneAlreadyReady() {
		select(f -> f.getJobName().equals("DEVJOB"));
		run(ReleaseSpoolHandler.class);
		assertEquals("*READY", status("QPJOBLOG/2/DEVJOB"));
		// QSYSPRT was already ready, so it gets the notice while QPJOBLOG is released.
		assertTrue(notices().contains(String.format(Messages.spools_handler_release_already_ready, "QSYSPRT (DEVJOB/100101/DEVUSER)")));
	}
}
