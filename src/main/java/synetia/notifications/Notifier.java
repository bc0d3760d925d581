package synetia.notifications;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.notifications.NotificationPopup;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.widgets.WidgetFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

/**
 * Shows notices to the user in small popups that do not block the window.
 */
public class Notifier {

	/**
	 * The kind of a notice, which decides its image.
	 */
	public enum Type {
		INFO(Dialog.DLG_IMG_MESSAGE_INFO), WARN(Dialog.DLG_IMG_MESSAGE_WARNING), ERROR(Dialog.DLG_IMG_MESSAGE_ERROR),
		/**
		 * Shows the warning image, like WARN.
		 */
		DISCONNECTED(Dialog.DLG_IMG_MESSAGE_WARNING);

		private final String fImageKey;

		private Type(String pImageKey) {
			this.fImageKey = pImageKey;
		}
	}

	/**
	 * Milliseconds a notice stays open unless it is sticky.
	 */
	private static final long DELAY = 8000;

	public static void error(String pTitle, String pText) {
		notify(pTitle, pText, Type.ERROR, false);
	}

	public static void info(String pTitle, String pText) {
		notify(pTitle, pText, Type.INFO, false);
	}

	public static void warn(String pTitle, String pText) {
		notify(pTitle, pText, Type.WARN, false);
	}

	/**
	 * Opens the notice on the UI thread, from any thread.
	 *
	 * @param pSticky true keeps the notice open until the user closes it
	 */
	public static void notify(String pTitle, String pText, Type pType, boolean pSticky) {
		// asyncExec returns at once; the popup opens later on the UI thread, so this may be called
		// from any thread.
		Display display = Display.getDefault();
		// The true makes the title closeable; a delay of 0 keeps the notice open, anything else
		// closes it after DELAY.
		display.asyncExec(() -> NotificationPopup.forDisplay(display).title(pTitle, true)
				.titleImage(JFaceResources.getImage(pType.fImageKey)).content(c -> WidgetFactory.label(SWT.WRAP).text(pText).create(c))
				.delay(pSticky ? 0 : DELAY).open());
	}
}
