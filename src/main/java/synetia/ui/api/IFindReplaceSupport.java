package synetia.ui.api;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

/**
 * A part whose document can be searched in its text viewer.
 */
public interface IFindReplaceSupport {

	/**
	 * The document shown by the viewer.
	 */
	IDocument getDocument();

	ITextViewer getViewer();
}
