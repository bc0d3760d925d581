package synetia.connection.api;

import synetia.common.model.IConnection;

/**
 * Helpers that ask a connection's system about its objects.
 */
public interface IConnectionUtilities {

	/**
	 * @param pQsysPath an IFS path of a QSYS object, e.g. /QSYS.LIB/QGPL.LIB/QPRINT.OUTQ
	 * @return true when the object exists; false when it does not or the system could not tell
	 */
	boolean doesObjectExist(IConnection pConnection, String pQsysPath);
}
