/*
 * Drives the spooled files part through HostTest's fixture against a running host: the columns and
 * rows it lists, its state without a connection, the own/all toggle, the job topic, column sorting
 * and its persistence, and the triggers that reload the list. Rows are compared as name/number/job
 * keys against OWN, the files the connected user sees by default, mostly as sets. items() gives
 * the list entries behind the same rows in the same order, which the sort and reload tests rely
 * on.
 */
package synetia.spools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.list.SpooledFileListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import synetia.connection.Connection;
import synetia.i18n.Messages;
import synetia.spools.handler.ReloadViewHandler;
import synetia.spools.handler.ShowUserSpooledFilesHandler;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.menu.MMenuFactory;
import org.eclipse.e4.ui.model.application.ui.menu.MToolItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

class SpooledFilesPartTest extends HostTest {

	/**
	 * These are the own files as name/number/job keys; tests compare them as sets, since the row
	 * order follows whatever sort the part currently uses.
	 */
	private static final List<String> OWN = List.of("QPJOBLOG/2/DEVJOB", "QSYSPRT/1/DEVJOB", "PAYREPORT/1/PAYROLL", "PAYSLIP/2/PAYROLL");

	@Test
	void listsTheUsersFilesOfTheLastSevenDaysInNineColumns() {
		connectAndOpen();
		assertTrue(table().getVisible());
		assertEquals(Set(OWN), Set(rows()));
		TableItem row = table().getItem(rows().indexOf("PAYREPORT/1/PAYROLL"));
		// Columns 0 to 7 are name, user, output queue, user data, status, form type, number and
		// pages; user data is trimmed because the cell may carry padding.
		assertEquals(List.of("PAYREPORT", "DEVUSER", "QPRINT", "PAYROLL", "*READY", "*STD", "1", "750"),
				List.of(row.getText(0), row.getText(1), row.getText(2), row.getText(3).trim(), row.getText(4), row.getText(5), row.getText(6), row.getText(7)));
		// Column 8, the creation time, is checked only for its shape, as its value depends on when
		// the host data was loaded.
		assertTrue(row.getText(8).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		assertEquals(String.format(Messages.spools_ttt_user, "DEV"), partModel.getTooltip());
	}

	@Test
	void showsTheNoConnectionFormUntilAConnectionIsUsed() throws Exception {
		openPart();
		assertFalse(table().getVisible());
		assertEquals(Messages.spools_part_no_active_conn, partModel.getTooltip());
		// A refresh for DEV before DEV is connected cannot load, and it must end in a load error
		// notice that names DEV.
		deliver("synetia/spools/refresh", "DEV");
		assertTrue(notices().contains(String.format(Messages.spools_part_load_error, "DEV")));
		connections.connect(connection);
		// The part lists the own files only once the connection is both connected and announced as
		// the last used one.
		deliver("synetia/services/last_used_connection", connection);
		assertEquals(Set(OWN), Set(rows()));
		// A connection that was never connected hides the table again rather than listing
		// anything.
		deliver("synetia/services/last_used_connection", new Connection("OFF", "localhost", "DEVUSER", "devpass"));
		assertFalse(table().getVisible());
		connections.connect(new Connection("OTHER", "localhost", "OTHERUSER", "otherpass"));
		// With the host stopped, a refresh addressed to DEV must not make the part try, and fail,
		// to load for the newly connected OTHER.
		host.stop();
		deliver("synetia/spools/refresh", "DEV");
		assertFalse(notices().contains(String.format(Messages.spools_part_load_error, "OTHER")));
	}

	@Test
	void theUserItemTogglesBetweenOwnAndAllFilesAndSaysWhichItShows() {
		connectAndOpen();
		ShowUserSpooledFilesHandler handler = ContextInjectionFactory.make(ShowUserSpooledFilesHandler.class, context);
		MToolItem item = MMenuFactory.INSTANCE.createHandledToolItem();
		// The tool item is put into the context so that CanExecute can set its tooltip and icon to
		// match the current mode; Execute flips the mode, and the second CanExecute reflects the
		// new one.
		context.set(MToolItem.class, item);
		ContextInjectionFactory.invoke(handler, CanExecute.class, context);
		assertEquals("Showing your spooled files. Click to toggle.", item.getTooltip());
		assertTrue(item.getIconURI().endsWith("/user.png"));
		ContextInjectionFactory.invoke(handler, Execute.class, context);
		ContextInjectionFactory.invoke(handler, CanExecute.class, context);
		// Seven rows: the four own files plus files of OTHERUSER's job OTHERJOB.
		assertEquals(7, rows().size());
		assertTrue(rows().containsAll(List.of("INVOICE/2/OTHERJOB", "QPJOBLOG/3/OTHERJOB")));
		assertEquals("Showing all spooled files. Click to toggle.", item.getTooltip());
		assertTrue(item.getIconURI().endsWith("/users.png"));
		ContextInjectionFactory.invoke(handler, Execute.class, context);
		assertEquals(Set(OWN), Set(rows()));
	}

	@Test
	void theJobTopicShowsAllFilesOfThatJobAndTheUserItemLeavesIt() throws Exception {
		connectAndOpen();
		deliver("synetia/spools/job", new org.osgi.service.event.Event("synetia/spools/job",
				Map.of("connection", "DEV", "jobname", "PAYROLL", "username", "DEVUSER", "jobnumber", "100102")));
		// The job view lists the files of job 100102, including QPJOBLOG/3/PAYROLL, which OWN does
		// not contain, so it is not a subset of the own list.
		assertEquals(Set(List.of("PAYREPORT/1/PAYROLL", "PAYSLIP/2/PAYROLL", "QPJOBLOG/3/PAYROLL")), Set(rows()));
		assertTrue(part.isJobSpooledFilesShowing());
		assertEquals("Show spooled files of job 100102/DEVUSER/PAYROLL", partModel.getTooltip());
		// The user topic for DEV leaves the job view and returns to the own files.
		deliver("synetia/spools/user", "DEV");
		assertEquals(Set(OWN), Set(rows()));
		assertFalse(part.isJobSpooledFilesShowing());
		Connection other = new Connection("OTHER", "localhost", "OTHERUSER", "otherpass");
		connections.connect(other);
		// DEV's command service is dropped first; the job event naming OTHER must then be served
		// through OTHER's system, which the two isConnected checks confirm by finding DEV's
		// service still down.
		connection.getSystem().disconnectService(AS400.COMMAND);
		deliver("synetia/spools/job", new org.osgi.service.event.Event("synetia/spools/job",
				Map.of("connection", "OTHER", "jobname", "OTHERJOB", "username", "OTHERUSER", "jobnumber", "100103")));
		assertEquals(Set(List.of("QSYSPRT/1/OTHERJOB", "INVOICE/2/OTHERJOB", "QPJOBLOG/3/OTHERJOB")), Set(rows()));
		assertTrue(other.getSystem().isConnected(AS400.COMMAND));
		assertFalse(connection.getSystem().isConnected(AS400.COMMAND));
		other.disconnect();
	}

	@Test
	void aColumnClickSortsASecondReversesAndBothSurviveARestartWithTheUserFilter() throws Exception {
		connectAndOpen();
		// Delivered from the own view, the user topic leaves seven files listed, which is why
		// seven page counts follow and why the reopened part reports no user filter.
		deliver("synetia/spools/user", "DEV");
		// A selection event on column 7 sorts by page count in ascending order; a second event on
		// the same column reverses that order.
		table().getColumn(7).notifyListeners(SWT.Selection, new Event());
		List<String> byPages = rows();
		assertEquals(List.of(1, 1, 2, 2, 3, 4, 750), items().stream().map(SpooledFileListItem::getTotalPages).toList());
		table().getColumn(7).notifyListeners(SWT.Selection, new Event());
		Collections.reverse(byPages);
		assertEquals(byPages, rows());
		// persist stores the sort and the filter in the part model; disposing the shell's first
		// child and opening the part again must restore both from that model.
		part.persist(partModel);
		shell.getChildren()[0].dispose();
		openPart();
		assertEquals(byPages, rows());
		assertFalse(part.isUserFilter());
	}

	@Test
	void sortsByEachCriterionWithCreationDateBreakingTiesAndDescendingReversing() throws Exception {
		connectAndOpen();
		deliver("synetia/spools/user", "DEV");
		// There is one key per criterion, numbered from 1 in column order, with the creation date
		// as criterion 9; the raw Comparable lets keys of different types share one list.
		List<Function<SpooledFileListItem, Comparable>> keys = List.of(SpooledFileListItem::getName,
				SpooledFileListItem::getJobUser, SpooledFileListItem::getOutputQueueName, SpooledFileListItem::getUserData,
				SpooledFileListItem::getStatus, SpooledFileListItem::getFormType, SpooledFileListItem::getNumber,
				SpooledFileListItem::getTotalPages, SpooledFileListItem::getCreationDate);
		for (int criteria = 1; criteria <= keys.size(); criteria++) {
			// setSortDirection(false) means ascending here, as the expected comparator shows;
			// updateViewer applies the new sorter settings before items() is read.
			part.getViewerSorter().setCriteria(criteria).setSortDirection(false);
			part.updateViewer();
			Function<SpooledFileListItem, Comparable> key = keys.get(criteria - 1);
			Comparator<SpooledFileListItem> byKey = (a, b) -> key.apply(a).compareTo(key.apply(b));
			// Ties on the key fall back to the creation date; reversed() also reverses that
			// tie-break, so descending must be the exact reverse of ascending.
			Comparator<SpooledFileListItem> ascending = byKey.thenComparing(SpooledFileListItem::getCreationDate);
			assertEquals(sorted(ascending), items(), "criteria " + criteria);
			part.getViewerSorter().setSortDirection(true);
			part.updateViewer();
			assertEquals(sorted(ascending.reversed()), items(), "criteria " + criteria + " descending");
		}
	}

	@Test
	void reloadAndTheRefreshUpdateAndConnectionTopicsReadTheListAgain() throws Exception {
		connectAndOpen();
		ReloadViewHandler reload = ContextInjectionFactory.make(ReloadViewHandler.class, context);
		// The reload handler must be enabled while the part is connected.
		assertTrue((Boolean) ContextInjectionFactory.invoke(reload, CanExecute.class, context));
		List<Runnable> triggers = List.of(() -> ContextInjectionFactory.invoke(reload, Execute.class, context),
				() -> deliverQuietly("synetia/spools/update", new Object()),
				() -> deliverQuietly("synetia/connection/connected", connection),
				() -> deliverQuietly("synetia/connection/disconnected", connection));
		for (Runnable trigger : triggers) {
			SpooledFileListItem first = items().get(0);
			// The first listed file is deleted on the host directly through JT400, so the part is
			// not told about it.
			new SpooledFile(connection.getSystem(), first.getName(), first.getNumber(), first.getJobName(), first.getJobUser(),
					first.getJobNumber()).delete();
			// showSpooledFiles shows the part's held list again without reading the host, so the
			// deleted file is still listed until the trigger runs.
			part.showSpooledFiles();
			assertTrue(items().contains(first));
			trigger.run();
			// Each pass deletes one more file, so after the trigger at index i the four own files
			// shrink to 3 - i rows: 3, 2, 1, then 0.
			assertEquals(Set(OWN).size() - 1 - triggers.indexOf(trigger), rows().size());
			assertFalse(items().contains(first));
		}
	}

	private List<SpooledFileListItem> sorted(Comparator<SpooledFileListItem> order) {
		// The expected order is built from a copy of the part's own array, so sorting it leaves
		// the part untouched.
		List<SpooledFileListItem> files = new ArrayList<>(List.of(part.getSpooledFiles()));
		files.sort(order);
		return files;
	}

	/**
	 * Wraps deliver's checked exception so that the call fits in a Runnable.
	 */
	private void deliverQuietly(String topic, Object data) {
		try {
			deliver(topic, data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static java.util.Set<String> Set(List<String> rows) {
		// A TreeSet ignores order but also folds duplicates, so a row listed twice would still
		// pass a set comparison.
		return new java.util.TreeSet<>(rows);
	}
}
