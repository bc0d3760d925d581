/*
 * Checks whether a QSYS object exists by building an ObjectDescription on the connection's AS400
 * system; any exception during the check is logged through Debug and answered as false.
 */
package synetia.connection;

import com.ibm.as400.access.ObjectDescription;

import synetia.common.debug.Debug;
import synetia.common.model.IConnection;
import synetia.connection.api.IConnectionUtilities;

/**
 * Asks the system of a connection about its objects.
 */
public class ConnectionUtilities implements IConnectionUtilities {

	@Override
	public boolean doesObjectExist(IConnection pConnection, String pQsysPath) {
		try {
			return new ObjectDescription(pConnection.getSystem(), pQsysPath).exists();
		} catch (Exception e) {
			Debug.getInstance().error("Could not check whether " + pQsysPath + " exists.", e); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}
	}
}
