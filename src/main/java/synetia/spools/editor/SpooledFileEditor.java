/*
 * Read-only viewer part for one spooled file. The constructor takes the input URI and connection
 * name from the part's persisted state. After injection, createControls builds a text viewer and
 * applies the configured font and styling class. It then runs a content loader synchronously under
 * a busy cursor, and the loader calls back into receiveDocument. The viewer is then exposed for
 * printing, find/replace and text operations through the accessors and getAdapter.
 */
package synetia.spools.editor;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.common.model.TextAttribute;
import synetia.connection.api.IConnectionManager;
import synetia.connection.api.IConnectionUtilities;
import synetia.services.api.ITextAttributeService;
import synetia.ui.api.IFindReplaceSupport;
import synetia.ui.api.IPrintable;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.e4.core.di.extensions.Preference;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.services.IStylingEngine;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextOperationTargetExtension;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONException;

public class SpooledFileEditor implements IDocumentReceiver, IPrintable, IAdaptable, IFindReplaceSupport {

    private Debug fLogger = Debug.getInstance();

    @Inject
    private IConnectionUtilities connUtils;

    @Inject
    private UISynchronize sync;

    @Inject
    private IConnectionManager fConnectionManager;

    @Inject
    private Display fDisplay;

    @Inject
    private ITextAttributeService fTextAttributeService;

    @Inject
    @Preference(nodePath = "synetia.application")
    private IEclipsePreferences fApplicationPreferences;

    @Inject
    private IStylingEngine fStylingEngine;

    /**
     * Created in createControls; most methods read it, so they depend on that call having run
     * first.
     */
    private TextViewer fViewer;

    private String fInputUri;
    private String fConnectionName;

    @Inject
    public SpooledFileEditor(MPart pPart) {
        // Read once here, so later changes to the persisted state are not picked up.
        this.fInputUri = pPart.getPersistedState().get("synetia.editor.inputUri");
        this.fConnectionName = pPart.getPersistedState().get("synetia.editor.connection");
    }

    @PostConstruct
    public void createControls(Composite parent) {

        parent.setLayout(new FillLayout());

        int styles = 0;
        styles |= SWT.MULTI;
        styles |= SWT.H_SCROLL;
        styles |= SWT.V_SCROLL;
        styles |= SWT.FULL_SELECTION;

        // The viewer must exist before buildFont, which registers a dispose listener on its
        // widget, and before buildEditorInput, whose loader delivers the document to it.
        this.fViewer = new TextViewer(parent, styles);
        this.fViewer.getTextWidget().setFont(this.buildFont(this.fViewer.getTextWidget().getFont()));
        this.fStylingEngine.setClassname(this.fViewer.getTextWidget(), "synetia-editor-text");

        this.buildEditorInput(this.fInputUri, this.fConnectionName);
    }

    private Font buildFont(Font pDefault) {

        // The attribute value is read as a JSON array of FontData strings, and all entries are
        // combined into a single Font.
        TextAttribute ta = this.fTextAttributeService.get("synetia.ui.pref.text.basic.editor.font");

        try {
            if (ta != null) {
                String s = ta.getValue();
                if (s != null) {
                    JSONArray array = new JSONArray(s);
                    FontData[] fontList = new FontData[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        fontList[i] = new FontData(array.getString(i));
                    }
                    // A new Font is created each call and disposed with the text widget; the default
                    // passed in is returned unchanged otherwise.
                    Font f = new Font(this.fDisplay, fontList);
                    this.fViewer.getTextWidget().addDisposeListener(e -> f.dispose());
                    return f;
                }
            }
            // A missing attribute or a null value leaves the widget's current font in place.
            return pDefault;
        } catch (JSONException e) {
            // Malformed JSON is logged and also falls back to the default font.
            this.fLogger.error(e.getMessage(), e);
            return pDefault;
        }
    }

    private void buildEditorInput(String pInputUri, String pConnectionName) {

        IConnection connection = this.fConnectionManager.get(pConnectionName);

        // A null preference passes no customizing object, so the loader uses its default.
        SpooledFileContentLoader loader = new SpooledFileContentLoader(this, connection, pInputUri, this.sync,
                this.fApplicationPreferences.get("synetia.spools.wscst", null), this.connUtils);

        // showWhile runs the loader on this UI thread and returns only after it finishes, so the
        // document is set before createControls returns.
        BusyIndicator.showWhile(this.fDisplay, loader);
    }

    @Override
    public void receiveDocument(IDocument document) {
        this.fViewer.setDocument(document);
        // Spooled output is shown read-only.
        this.fViewer.setEditable(false);
    }

    public String getTitle() {

        try {
            URI uri = new URI(this.fInputUri);

            // Uses the same path layout as the loader, so "/A/1/B/C/D" gives the title "A
            // (B/C/D)": the name, then the job name, number and user.
            String[] parts = Arrays.copyOfRange(uri.getPath().split("/"), 1, 6);
            return parts[0] + " (" + parts[2] + "/" + parts[3] + "/" + parts[4] + ")";
        } catch (URISyntaxException e) {
            this.fLogger.error(e.getMessage(), e);
        }
        // A URI that fails to parse yields a null title after logging.
        return null;
    }

    public String getContent() {
        return this.fViewer.getDocument().get();
    }

    @Override
    public Object getAdapter(Class adapter) {
        // TextViewer implements both operation-target interfaces, so the viewer itself serves
        // either request; any other type gets null.
        if (adapter == ITextOperationTarget.class) {
            return this.fViewer;
        }
        if (adapter == ITextOperationTargetExtension.class) {
            return this.fViewer;
        }
        return null;
    }

    public IDocument getDocument() {
        return this.fViewer.getDocument();
    }

    public ITextViewer getViewer() {
        return this.fViewer;
    }
}
