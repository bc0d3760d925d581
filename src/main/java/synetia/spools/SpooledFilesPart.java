package synetia.spools;

import com.ibm.as400.access.Job;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.list.SpooledFileListItem;
import com.ibm.as400.access.list.SpooledFileOpenList;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionManager;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;
import synetia.services.api.IActiveConnectionService;
import synetia.spools.debug.Option;
import synetia.ui.api.WorkspaceUtil;

import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.ui.di.PersistState;
import org.eclipse.e4.ui.di.UIEventTopic;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.EMenuService;
import org.eclipse.e4.ui.services.help.EHelpService;
import org.eclipse.e4.ui.workbench.modeling.ESelectionService;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.widgets.Form;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.osgi.service.event.Event;

/**
 * Lists the <i>spooled files</i> for the selected <i>AS/400 connection</i>,
 * either of the current user, of all users or of a specific job.
 */
public class SpooledFilesPart {

    public final static String ID = "synetia.spools.part"; //$NON-NLS-1$

    private static final String PREF_USER_FILTER = "user.filter"; //$NON-NLS-1$
    private static final String PREF_SORT_CRITERIA = "sortCriteria"; //$NON-NLS-1$
    private static final String PREF_SORT_DIRECTION = "sortDirection"; //$NON-NLS-1$
    private static final String POPUPMENU_ID = "synetia.spools.popupmenu"; //$NON-NLS-1$

    private String dialogTitle;

    @Inject
    private UISynchronize sync;

    @Inject
    private Display display;

    private Debug logger = Debug.getInstance();
    @Inject
    private IConnectionManager connectionManager;
    @Inject
    private IActiveConnectionService activeConnService;
    @Inject
    private IEclipseContext fContext;
    @Inject
    private EHelpService fHelpService;

    /**
     * Reference to the part.
     */
    private MPart part;

    private Composite parentComposite;
    private StackLayout mainLayout;

    private Composite noConnectionLabel;

    /**
     * The table viewer, which displays the list of spooled files
     */
    private TableViewer viewer;

    /**
     * The viewer sorter
     */
    private SpooledFileComparator sorter;

    /*
     * Holds all the spooled files for each connection
     */
    private HashMap<String, List<SpooledFileListItem>> spoolLists = new HashMap<>();

    /**
     * Identifies the connection for which the current spooled file list is
     * applicable.
     */
    private String currentConnectionName = null;

    /**
     * The job for which the spooled file list should be retrieved. May be set
     * by a notification.
     */
    private Job job;

    /**
     * The contents/input for the viewer
     */
    private Collection<SpooledFileListItem> viewerInput = new ArrayList<>();

    class ViewContentProvider implements IStructuredContentProvider {
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }

        public void dispose() {
        }

        @Override
        public Object[] getElements(Object parent) {
            // The input is always viewerInput, so the cast holds; the array is a snapshot, and
            // later changes to the collection show only after refresh().
            Collection<SpooledFileListItem> spools = (Collection<SpooledFileListItem>) parent;
            return spools.toArray(new SpooledFileListItem[spools.size()]);
        }
    }

    class ViewLabelProvider extends LabelProvider implements
            ITableLabelProvider {

        @Override
        public String getColumnText(Object obj, int index) {
            String text = null;
            SpooledFileListItem prtObject = (SpooledFileListItem) obj;
            try {
                switch (index) {
                    case 0:
                        text = prtObject.getName();
                        break;
                    case 1:
                        text = prtObject.getJobUser();
                        break;
                    case 2:
                        // The shared path helper is reset for each cell, which relies on label
                        // requests coming one at a time on the UI thread.
                        qsysname.setPath(prtObject.getOutputQueue());
                        text = qsysname.getObjectName();
                        break;
                    case 3:
                        text = prtObject.getUserData();
                        break;
                    case 4:
                        text = prtObject.getStatus();
                        break;
                    case 5:
                        text = prtObject.getFormType();
                        break;
                    case 6:
                        // Concatenation turns the numeric attribute into text.
                        text = "" + prtObject.getNumber();
                        break;
                    case 7:
                        text = "" + prtObject.getTotalPages();
                        break;
                    case 8:
                        // SimpleDateFormat is not thread-safe; this shared instance is used only
                        // from label requests.
                        text = datfmt.format(prtObject.getCreationDate());
                        break;
                    default:
                        text = "";
                }
            } catch (Exception e) {
                logger.error("Could not get attribute " + index
                    + " from spooled file " + obj + ".", e);
                text = "";
            }
            // Columns without a value show an empty cell rather than null.
            if (text == null) {
                text = "";
            }
            return text;
        }

        @Override
        public Image getColumnImage(Object obj, int index) {
            return null;
        }
    }

    /**
     * The constructor initializes the part and restores the persisted sort
     * and filter settings.
     * 
     * @param part
     *            the part
     */
    @Inject
    public SpooledFilesPart(MPart part) {
        // Stored here so the persisted state can be read before postConstruct runs.
        this.part = part;
        // initialize the viewer sorter
        sorter = new SpooledFileComparator(logger);
        dialogTitle = Messages.spools_dialog_title;
        Map<String, String> persistedState = part.getPersistedState();
        // A missing key keeps the comparator defaults; a non-numeric stored value throws
        // NumberFormatException and stops the part being created.
        if (persistedState.containsKey(PREF_SORT_CRITERIA)) {
            sorter.setCriteria(
                Integer.parseInt(persistedState.get(PREF_SORT_CRITERIA)));
        }
        if (persistedState.containsKey(PREF_SORT_DIRECTION)) {
            sorter.setSortDirection(
                Boolean.parseBoolean(persistedState.get(PREF_SORT_DIRECTION)));
        }
        // evaluate the user filter flag
        fUserFilter = persistedState.getOrDefault(PREF_USER_FILTER, "true")
            .equals("true");
    }

    /**
     * Create contents of the view part.
     * 
     * @param parent
     */
    @PostConstruct
    public void postConstruct(
				MPart part, Composite parent, EMenuService menuService,
            ESelectionService selectionService) {
        this.part = part;
        parentComposite = parent;
        this.mainLayout = new StackLayout();
        parent.setLayout(mainLayout);
        // The no-connection form and the table share the parent's StackLayout; only one of them is
        // shown at a time, through topControl.
        noConnectionLabel = buildNoConnectionLabel(parent);
        buildTableViewer(parent, selectionService);
        // The viewer must exist before the context menu can be registered on its control.
        menuService.registerContextMenu(viewer.getControl(), POPUPMENU_ID);
        IConnection connection = activeConnService.getLastUsedActiveConnection();
        // A connection that exists but is not connected is treated the same as having none.
        if (connection != null && connection.isConnected()) {
            currentConnectionName = connection.getName();
            showSpooledFiles();
        } else {
            showNoActiveConnection();
        }
        fHelpService.setHelp(parent, "synetia.help.MIW: Spooled Files");
    }

    private Composite buildNoConnectionLabel(Composite parent) {
        FormToolkit toolkit = new FormToolkit(parent.getDisplay());
        Form form = toolkit.createForm(parent);
        RowLayout layout = new RowLayout();
        form.getBody().setLayout(layout);
        toolkit.createLabel(form.getBody(), Messages.spools_part_no_active_conn);
        return form;
    }

    /**
     * Add table viewer to parent composite with given selection service to
     * forward view selection to other views.
     * 
     * @param parent - the parent composite
     * @param selectionService - the selection service taken from context
     */
    private void buildTableViewer(Composite parent, final ESelectionService selectionService) {

        viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL
            | SWT.V_SCROLL | SWT.FULL_SELECTION);
        composeTable();

        viewer.setContentProvider(new ViewContentProvider());
        viewer.setLabelProvider(new ViewLabelProvider());
        viewer.setInput(viewerInput);

        viewer.addDoubleClickListener(new IDoubleClickListener() {
            @Override
            public void doubleClick(DoubleClickEvent event) {
                // Opening is handled by a command resolved from the part context, not by this part
                // itself.
                WorkspaceUtil.runCommand(
                    "synetia.spools.command.open", fContext);
            }
        });
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Forwards the table selection so that handlers and other parts can act on the
                // selected spooled files.
                selectionService
                    .setSelection(event.getSelection());
            }
        });
    }

    /**
     * Informs whether this part currently shows the spooled files of a specific
     * job.
     * 
     * @return true if the view shows only spooled files of a job
     */
    public boolean isJobSpooledFilesShowing() {
        if (job != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Notification to show the spooled files for the specified job.
     * 
     * @param event - the event which contains all relevant information
     */
    @Inject
    @Optional
    private void getNotifiedShowJobSpooledFiles(
            @UIEventTopic("synetia/spools/job") Event event) {
        // retrieve the job name and other information from the event and keep
        // it for showSpooledFiles()
        currentConnectionName = event.getProperty("connection").toString();
        job = new Job(connectionManager.get(
            currentConnectionName)
            .getSystem(), event.getProperty("jobname")
            .toString(), event.getProperty("username")
            .toString(),
            event.getProperty("jobnumber").toString());
        // A job view never filters by user; this also means the next user notification toggles
        // from false.
        fUserFilter = false;
        showSpooledFiles();
        part.setTooltip("Show spooled files of job " + job.toString());
    }


    /**
     * Notification to show only spooled files of the current user or of all
     * users.
     * 
     * @param connectionName - the name of the current connection
     */
    @Inject
    @Optional
    private void getNotifiedShowUserSpooledFiles(
            @UIEventTopic("synetia/spools/user") String connectionName) {
        // the event does not differentiate between user and all
        // spooled files.
        // We solve this by toggling a user filter flag.
        if (job !=null) {
            // Leaving a job view always starts from false, so the toggle below turns the user
            // filter on.
            fUserFilter = false;
        }
        job = null;
        currentConnectionName = connectionName;
        // The topic carries no user/all choice, so each notification flips the filter; the reset
        // above means the first notification after a job view always yields true, the current
        // user's files.
        fUserFilter = !fUserFilter;
        // Dropping the cache forces a reload, since the cached list was fetched under the previous
        // filter value and would otherwise be shown unchanged.
        spoolLists.remove(connectionName);
        showSpooledFiles();
        if (fUserFilter) {
            part.setTooltip("Show your personal spooled files for connection "
                + currentConnectionName);
        } else {
            part.setTooltip("Show all spooled files of the last 7 days for connection "
                + currentConnectionName);
        }
    }

    /**
     * Notification that the spooled files lists should be refreshed
     * immediately.
     * 
     * @param connectionName - the name of the current connection
     */
    @Inject
    @SuppressWarnings("unused")
    @Optional
    private void getNotifiedForRefresh(
            @UIEventTopic("synetia/spools/refresh") String connectionName) {
        // drop the spooled file list for the given connection and reload it
        // from the AS
        spoolLists.remove(connectionName);
        currentConnectionName = connectionName;
        showSpooledFiles();
    }

    @Inject
    @Optional
    private void getNotified(
            @UIEventTopic("synetia/services/last_used_connection") IConnection connection) {
        if (connection != null && connection.isConnected()) {
            // use it if the connection is up
            currentConnectionName = connection.getName();
            showSpooledFiles();
        } else {
            showNoActiveConnection();
        }
    }

    @Inject
    @SuppressWarnings("unused")
    @Optional
    private void getNotifiedForUpdate(
            @UIEventTopic("synetia/spools/update") Object dummy) {
        // drop the spooled file list for the current connection and reload it
        // from the AS
        spoolLists.remove(currentConnectionName);
        showSpooledFiles();
    }

    @Inject
    @Optional
    private void getNotifiedOnConnecting(
            @UIEventTopic("synetia/connection/connected") IConnection connection) {
        // drop the spooled file list for the connection as the spooled
        // files might have changed
        spoolLists.remove(connection.getName());
        showSpooledFiles();
    }

    @Inject
    @Optional
    private void getNotifiedOnDisconnecting(
            @UIEventTopic("synetia/connection/disconnected") IConnection connection) {
        // remove spooled file list and update the part
        spoolLists.remove(connection.getName());
        // Clearing the name makes the next showSpooledFiles fall back to another active connection
        // or to the no-connection form.
        if (connection.getName().equals(currentConnectionName)) {
            currentConnectionName = null;
        }
        showSpooledFiles();
    }

    @SuppressWarnings("unchecked")
    private List<SpooledFileListItem> loadSpooledFiles(IConnection connection, Job job) throws Exception {
        SpooledFileOpenList list = new SpooledFileOpenList(
            connection.getSystem());
        if (job == null) {
            // Without a job the list covers files created within the last 7 days; for example, run
            // on the 10th it starts from the 3rd at the same time of day, with no end date.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, -7);
            Date start = cal.getTime();
            logger.debug(Option.spools, "SpooledFilesPart: Start date set to " + start.toString());
            list.setFilterCreationDate(start, null);
            // The user name is uppercased before it is used as the filter value.
            if (fUserFilter) {
                list.setFilterUsers(new String[] {
                    connectionManager.get(currentConnectionName)
                        .getUsername().toUpperCase() });
            }
        } else {
            list.setFilterJobInformation(job.getName(), job.getUser(),
                job.getNumber());
        }
        // The open list is closed in every case, including when reading its items throws.
        try {
            // load the spooled file list
            return Collections.list(list.getItems());
        } finally {
            // close the spooled file list
            list.close();
        }
    }

    private void showNoActiveConnection() {
        mainLayout.topControl = noConnectionLabel;
        // The layout switch is set even after disposal, but the widgets are only touched while the
        // parent is alive.
        if (!parentComposite.isDisposed()) {
            parentComposite.layout();
            // Clears the input without refreshing the viewer, which is hidden behind the
            // no-connection form.
            viewerInput.clear();
            part.setTooltip(Messages.spools_part_no_active_conn);
        }
    }

    /**
     * Loads/refreshes the list of spooled files, which are to be displayed in
     * this part, depending on the current connection name.
     */
    @SuppressWarnings("unchecked")
    public void showSpooledFiles() {
        // show spooled files, hide "no active connection"-view
        mainLayout.topControl = viewer.getControl();
        parentComposite.layout();
        // When no connection has been chosen yet, the last used active connection is taken, but
        // only if it is connected.
        if (currentConnectionName == null) {
        	IConnection connection = activeConnService
                    .getLastUsedActiveConnection();
            if (connection != null && connection.isConnected()) {
                currentConnectionName = connection.getName();
            }
        }
        if (currentConnectionName == null) {
            showNoActiveConnection();
            return;
        }
        List<SpooledFileListItem> list = spoolLists.get(currentConnectionName);
        // Cached lists are only ever stored for the non-job view, so a job view always reloads
        // from the system even when a list for the connection exists.
        if (job == null && list != null) {
            viewerInput.clear();
            viewerInput.addAll(list);
            viewer.refresh();
        }
        // no (no more) access to the spooled list, request it from the AS again
        else {
            BusyIndicator.showWhile(display, new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs synchronously on the calling thread inside the busy indicator, so
                        // the UI is blocked until the system returns the list.
                        List<SpooledFileListItem> spooledFileList = loadSpooledFiles(connectionManager.get(currentConnectionName), job);
                        // cache the list only if it is not restricted to a job
                        if (job == null) {
                            spoolLists.put(currentConnectionName, spooledFileList);
                        }
                        // assign the new spooled files to the viewer
                        viewerInput.clear();
                        viewerInput.addAll(spooledFileList);
                        viewer.refresh();
                    } catch (Exception e) {
                        logger.error("Could not get spooled files for connection " + currentConnectionName
                            + ".", e);
                        // also notify the user async.
                        sync.asyncExec(new Runnable() {
                            @Override
                            public void run() {
                                Notifier.error(
                                    dialogTitle,
                                    String.format(
                                        Messages.spools_part_load_error,
                                        currentConnectionName));
                            }
                        });
                    }
                }
            });
        }
        // show the user or job name for which the spooled files are displayed
        if (job == null) {
            part.setTooltip(String.format(Messages.spools_ttt_user, currentConnectionName));
        } else {
            part.setTooltip(String.format(Messages.spools_ttt_job, job.toString(), currentConnectionName));
        }
    }

    /**
     * This method initializes table
     */
    private void composeTable() {
        Table table = viewer.getTable();

        TableColumn col1 = new TableColumn(table, SWT.LEFT);
        col1.setText(Messages.spools_col1);
        col1.setWidth(100);
        // Sort criteria are numbered from 1, one above the label provider's zero-based column
        // index.
        col1.addSelectionListener(new ColumnSelectionAdapter(viewer, SpooledFileComparator.SORT_FILENAME));

        TableColumn col2 = new TableColumn(table, SWT.LEFT);
        col2.setText(Messages.spools_col2);
        col2.setWidth(100);
        col2.addSelectionListener(new ColumnSelectionAdapter(viewer, SpooledFileComparator.SORT_USER));

        TableColumn col3 = new TableColumn(table, SWT.LEFT);
        col3.setText(Messages.spools_col3);
        col3.setWidth(100);
        col3.addSelectionListener(new ColumnSelectionAdapter(viewer, SpooledFileComparator.SORT_OUTQ));

        TableColumn col4 = new TableColumn(table, SWT.LEFT);
        col4.setText(Messages.spools_col4);
        col4.setWidth(100);
        col4.addSelectionListener(new ColumnSelectionAdapter(viewer, SpooledFileComparator.SORT_USERDATA));

        TableColumn col5 = new TableColumn(table, SWT.LEFT);
        col5.setText(Messages.spools_col5);
        col5.setWidth(60);
        col5.addSelectionListener(new ColumnSelectionAdapter(viewer, SpooledFileComparator.SORT_STATUS));

        TableColumn col6 = new TableColumn(table, SWT.LEFT);
        col6.setText(Messages.spools_col6);
        col6.setWidth(100);
        col6.addSelectionListener(new ColumnSelectionAdapter(viewer, SpooledFileComparator.SORT_FORM));

        TableColumn col7 = new TableColumn(table, SWT.LEFT);
        col7.setText(Messages.spools_col7);
        col7.setWidth(80);
        col7.addSelectionListener(new ColumnSelectionAdapter(viewer, SpooledFileComparator.SORT_FILENUMBER));

        TableColumn col8 = new TableColumn(table, SWT.LEFT);
        col8.setText(Messages.spools_col8);
        col8.setWidth(60);
        col8.addSelectionListener(new ColumnSelectionAdapter(viewer, SpooledFileComparator.SORT_PAGES));

        TableColumn col9 = new TableColumn(table, SWT.LEFT);
        col9.setText(Messages.spools_col9);
        col9.setWidth(150);
        col9.addSelectionListener(new ColumnSelectionAdapter(viewer, SpooledFileComparator.SORT_CREATED));

        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        // The comparator is set once here; getViewerSorter relies on it still being a
        // SpooledFileComparator.
        viewer.setComparator(sorter);
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
        viewer.getControl().setFocus();
    }

    /**
     * Path name helper used to extract the output queue name.
     */
    private QSYSObjectPathName qsysname = new QSYSObjectPathName();

    /*
     * Date format needed for Creation Date
     */
    private SimpleDateFormat datfmt = new SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$

    /*
     * Provide the caller with the currently used comparator/sorter, or null if
     * it is not a SpooledFileComparator.
     */
    public SpooledFileComparator getViewerSorter() {
        try {
            // If another comparator was installed the cast fails and null is returned.
            return (SpooledFileComparator) viewer.getComparator();
        } catch (Exception e) {
            return null;
        }
    }

    public SpooledFileListItem[] getSpooledFiles() {
        // Returns a snapshot array, so callers cannot change the viewer input through it.
        return viewerInput.toArray(new SpooledFileListItem[viewerInput.size()]);
    }

    private boolean fUserFilter;

    public boolean isUserFilter() {
        return fUserFilter;
    }

    public void removeSpoolFromView(SpooledFileListItem spool) {
        // Changes only the displayed input; the cached list for the connection keeps the item.
        viewerInput.remove(spool);
        updateViewer();
    }

    public void addSpoolToView(SpooledFileListItem spool) {
        // The item is not added to the per-connection cache, so a reload from the cache drops it.
        viewerInput.add(spool);
        updateViewer();
    }

    public void updateViewer() {
        viewer.refresh();
    }

    class ColumnSelectionAdapter extends SelectionAdapter {

        private final TableViewer viewer;
        private final int sortCriteria;

        public ColumnSelectionAdapter(TableViewer viewer,
                int sortCriteria) {
            this.viewer = viewer;
            this.sortCriteria = sortCriteria;
        }

        @Override
        public void widgetSelected(SelectionEvent e) {
            // Clicks are ignored when another comparator has replaced the sorter.
            if (viewer.getComparator() instanceof SpooledFileComparator) {
                // select same column again to change direction
                if (sorter.getCriteria() == this.sortCriteria) {
                    sorter.setCriteria(this.sortCriteria).setSortDirection(
                        !sorter.isSortDescending());
                } else {
                    // select other column and use sort direction ascending
                    sorter.setCriteria(this.sortCriteria)
                        .setSortDirection(SpooledFileComparator.SORT_ASCENDING);
                }
                viewer.refresh();
            }
        }
    }

    @PersistState
    void persist(MPart part) {
        Map<String, String> persistedState = part.getPersistedState();
        // Written in the same form the constructor parses, so the values survive a restart.
        persistedState.put(PREF_SORT_CRITERIA,
            String.valueOf(sorter.getCriteria()));
        persistedState.put(PREF_SORT_DIRECTION,
            String.valueOf(sorter.isSortDescending()));
        persistedState.put(PREF_USER_FILTER,
            String.valueOf(fUserFilter));
    }
}
