package quavonix.country.radio.ws;

import android.widget.Toast;

/**
 * Shows an error message indicating that no information could be found
 * for the given track.
 */
final class TrackInfoErrorTask implements Runnable {
    /**
     * Constructs the task.
     *
     * @param _this Parent instance.
     */
    TrackInfoErrorTask(final Radio53187 _this) {
        activity = _this;
    }

    /**
     * Runs this task.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed before the long toast is shown.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }

    private final Radio53187 activity;
}
