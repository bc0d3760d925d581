package synetia.spools;

public class Events {

	/**
	 * Event topics for this plugin; all share the "synetia/spools/" prefix.
	 */
	public static final String REFRESH_VIEW = "synetia/spools/refresh";
	public static final String UPDATE_VIEWER = "synetia/spools/update";
	public static final String SHOW_JOB = "synetia/spools/job";
	public static final String SHOW_CURRENT_USER = "synetia/spools/user";
}
