package quavonix.country.radio.ws;

/**
 * The state of a playlist manager's last job, kept in its preferences under "STATUS" by name and
 * sent with its broadcasts.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
