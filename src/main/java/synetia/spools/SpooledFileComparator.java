/*
 * Orders spooled file list items in a JFace viewer by a selectable column criterion and direction.
 * compare picks one field by the criteria code, breaks ties by creation date, and negates the
 * result when descending. Chained setters change criteria and direction in place.
 */
package synetia.spools;

import com.ibm.as400.access.list.SpooledFileListItem;

import synetia.common.debug.Debug;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

class SpooledFileComparator extends ViewerComparator {
	
	
	/**
	 * Ascending is false and descending is true, so sortDirection reads as "is descending".
	 */
	public static final boolean SORT_ASCENDING = false;
	public static final boolean SORT_DESCENDING = true;

	
	public static final int SORT_FILENAME = 1;
	public static final int SORT_USER = 2;
	public static final int SORT_OUTQ = 3;
	public static final int SORT_USERDATA = 4;
	public static final int SORT_STATUS = 5;
	public static final int SORT_FORM = 6;
	public static final int SORT_FILENUMBER = 7;
	public static final int SORT_PAGES = 8;
	public static final int SORT_CREATED = 9;
	
	
	/**
	 * Defaults are sorting by file name, descending.
	 */
	private int criteria = SORT_FILENAME;
	private boolean sortDirection = SORT_DESCENDING;
	private Debug fLogger;
	
	public SpooledFileComparator(Debug logger) {
		fLogger= logger;
	}

	/**
	 * Compares two SpooledFiles by various criteria defined in this class.
	 */
	@Override
	public int compare(Viewer viewer, Object obj1, Object obj2) {
		SpooledFileListItem file1 = (SpooledFileListItem) obj1;
		SpooledFileListItem file2 = (SpooledFileListItem) obj2;
		int retVal = 1;
		try {
			switch (getCriteria()) {
				case SORT_FILENAME:
					retVal = file1.getName().compareTo(file2.getName());
					break;
				case SORT_USER:
						retVal = file1.getJobUser().compareTo(file2.getJobUser());
					break;
				case SORT_OUTQ:
						retVal = file1.getOutputQueueName().compareTo(file2.getOutputQueueName());
					break;
				case SORT_USERDATA:
						retVal = file1.getUserData().compareTo(file2.getUserData());
					break;
				case SORT_STATUS:
						retVal = file1.getStatus().compareTo(file2.getStatus());
					break;
				case SORT_FORM:
						retVal = file1.getFormType().compareTo(file2.getFormType());
					break;
				case SORT_FILENUMBER:
						// Integer.compare is used rather than subtraction, so large page or file
						// numbers cannot overflow the result.
						retVal = Integer.compare(file1.getNumber(),file2.getNumber());
					break;					
				case SORT_PAGES:
						retVal = Integer.compare(file1.getTotalPages(),file2.getTotalPages());
						break;					
				case SORT_CREATED:
						retVal = compareByCreationDate(file1, file2);
					break;
				default:
					// An unknown criteria code yields 1, which skips the creation date tie-break
					// and becomes -1 when descending.
					retVal = 1;
					break;
			}
			// If all else fails, or the user has chosen #sort by creation date#,
			// fall back to sorting by creation date.
			retVal = (retVal == 0 ? compareByCreationDate(file1, file2) : retVal);
		} catch (Exception e) {
			// Any exception, such as a NullPointerException when a compared field is null, is
			// logged and the pair counts as equal, with no direction applied.
			fLogger.error("Could not compare spooled files for sorting. Falling back to default (file 1 equals file 2).", e);
			return 0;
		}
		// Example: names "A" and "B" compare to a negative value, and descending makes it
		// positive, so "B" is listed first.
		if (isSortDescending()) {
			retVal *= -1;
		}

		return retVal;
	}

	/**
	 * Returns the same flag as isSortDirection; true means descending.
	 */
	boolean isSortDescending() {
		return sortDirection;
	}

	private int compareByCreationDate(SpooledFileListItem pFile1, SpooledFileListItem pFile2) {
		return pFile1.getCreationDate().compareTo(pFile2.getCreationDate());
	}

	public int getCriteria() {
		return criteria;
	}

	/**
	 * Returns this so that criteria and direction can be set in one chained call.
	 */
	public SpooledFileComparator setCriteria(int criteria) {
		this.criteria = criteria;
		return this;
	}

	public boolean isSortDirection() {
		return sortDirection;
	}

	public SpooledFileComparator setSortDirection(boolean sortDirection) {
		this.sortDirection = sortDirection;
		return this;
	}

	@Override
	public String toString() {
		return "SpooledFileSorter [criteria=" + criteria + ", sortDirection=" + sortDirection + "]";
	}
}
