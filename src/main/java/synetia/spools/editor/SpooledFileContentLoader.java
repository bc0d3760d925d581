/*
 * Fetches one spooled file's text from the host and hands it to a receiver as a document. The
 * constructor only stores its inputs. run resolves the spooled file from the URI path, picks a
 * workstation customizing object, reads the transformed stream and calls receiveDocument on
 * whichever thread runs it. A read failure goes to a notification posted to the UI thread and does
 * not reach the receiver.
 */
package synetia.spools.editor;

import com.ibm.as400.access.PrintObject;
import com.ibm.as400.access.PrintParameterList;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.SpooledFile;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;
import synetia.i18n.Messages;
import synetia.notifications.Notifier;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.e4.ui.di.UISynchronize;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;

public class SpooledFileContentLoader implements Runnable {

    private Debug fLogger;
    private IDocumentReceiver fReceiver;
    private IConnection fConnection;
    /**
     * Hierarchical URI whose path is read as /name/number/jobName/jobNumber/jobUser.
     */
    private String fInputUri;
    /**
     * Optional LIBRARY/OBJECT name of a customizing object; null or empty keeps the default.
     */
    private String fWscstPath;

    private String fDialogTitle;
    private UISynchronize fSync;

    private IConnectionUtilities fConnUtils;

    public SpooledFileContentLoader(IDocumentReceiver pReceiver, IConnection pConnection, String pInputUri,
        UISynchronize pSync, String pWscstPath, IConnectionUtilities pConnUtils) {

        this.fLogger = Debug.getInstance();
        this.fReceiver = pReceiver;
        this.fConnection = pConnection;
        this.fInputUri = pInputUri;
        this.fSync = pSync;
        this.fWscstPath = pWscstPath;
        this.fConnUtils = pConnUtils;

        this.fDialogTitle = Messages.spools_loader_dialog_title;

    }

    @Override
    public void run() {

        SpooledFile spooledFile = this.getSpooledFileObject();
        String wscst = "/QSYS.LIB/QWPDEFAULT.WSCST";
        if (StringUtils.isNotEmpty(this.fWscstPath)) {
            // Only exactly two parts are used, so "MYLIB/MYOBJ" becomes
            // /QSYS.LIB/MYLIB.LIB/MYOBJ.WSCST; one part or three parts leave the default in place.
            String[] pathParts = this.fWscstPath.split("/");
            if (pathParts.length == 2) {
                try {
                    wscst = QSYSObjectPathName.toPath(pathParts[0], pathParts[1], "WSCST");
                    // A well formed name that does not exist on the connection also falls back to
                    // the default.
                    if (!this.fConnUtils.doesObjectExist(this.fConnection, wscst)) {
                        wscst = "/QSYS.LIB/QWPDEFAULT.WSCST";
                    }
                }
                catch (Exception e) {
                    this.fLogger.error("Invalid QSYS.LIB path for WSCST object: " + this.fWscstPath, e);
                    wscst = "/QSYS.LIB/QWPDEFAULT.WSCST";
                }
            }
        }
        PrintParameterList printParms = new PrintParameterList();
        // workstation customizing object and the transform type that uses it
        printParms.setParameter(PrintObject.ATTR_WORKSTATION_CUST_OBJECT, wscst);
        printParms.setParameter(PrintObject.ATTR_MFGTYPE, "*WSCST");
        // try-with-resources closes the stream whether or not reading succeeds; the text is
        // decoded with the platform default charset.
        try (InputStream in = spooledFile.getTransformedInputStream(printParms)) {
            String content = IOUtils.toString(new InputStreamReader(in));
            IDocument document = new Document(content);
            this.fReceiver.receiveDocument(document);
        } catch (Exception e) {
            // Any failure, including one thrown by the receiver, is reported through the UI thread
            // because run may be executing elsewhere.
            this.fSync.asyncExec(new Runnable() {

                @Override
                public void run() {

                    Notifier.error(SpooledFileContentLoader.this.fDialogTitle, Messages.spools_loader_error);
                }
            });
        }

    }

    private SpooledFile getSpooledFileObject() {

        try {
            URI uri = new URI(this.fInputUri);

            // Splitting "/A/1/B/C/D" gives an empty first element, so copying indices 1 to 5
            // yields A, 1, B, C, D; a shorter path leaves trailing nulls.
            String [] pathParts = Arrays.copyOfRange(uri.getPath().split("/"), 1, 6);

            // The SpooledFile constructor takes job user before job number, hence index 4 ahead of
            // index 3; index 1 must parse as an integer.
            return new SpooledFile(this.fConnection.getSystem(), pathParts[0], Integer.parseInt(pathParts[1]),
                pathParts[2], pathParts[4], pathParts[3]);
        }
        catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }

}
