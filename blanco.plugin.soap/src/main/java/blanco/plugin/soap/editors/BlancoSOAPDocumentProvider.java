package blanco.plugin.soap.editors;

import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * Document provider of BlancoSOAPEditor: the text of blancosoap.blancofw is the document, and
 * saving writes the document back into the file.
 */
public class BlancoSOAPDocumentProvider extends FileDocumentProvider {
	/**
	 * The editor shows a form and no text viewer, which would connect an annotation model to the
	 * document, so none is made and saving updates no markers.
	 * 
	 * @param element The editor input.
	 * @return null.
	 */
	protected IAnnotationModel createAnnotationModel(final Object element) {
		return null;
	}
}
