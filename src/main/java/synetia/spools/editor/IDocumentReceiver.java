/*
 * Callback through which a loader hands a finished text document to its consumer.
 */
package synetia.spools.editor;

import org.eclipse.jface.text.IDocument;

public interface IDocumentReceiver {

    public void receiveDocument(IDocument document);

}
