/*
 * Converts a spooled file list entry into a SpooledFile handle on the given system, identified by
 * name, number and job.
 */
package synetia.spools;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SpooledFile;
import com.ibm.as400.access.list.SpooledFileListItem;

public class SpoolUtil {

	public static SpooledFile toSpoolFile(AS400 system, SpooledFileListItem item) {
		return new SpooledFile(system, item.getName(), item.getNumber(), item.getJobName(), item.getJobUser(),
				item.getJobNumber());
	}
}
