/*
 * Keeps an in-memory audio cache for one current cache file and drives separate downloader, saver,
 * loader and updater services through intents, listening for their local broadcasts to keep cache
 * state in step. A call to download() counts a download and puts the service in the foreground.
 * Each matching downloaded, cancelled or error broadcast lowers the count again; at zero the
 * current map is saved if it was used since the last save, and the notification is removed. Maps
 * are also kept per file name in a static map through putCache and getCache. Outcomes are
 * re-broadcast to the app under AudioCache broadcast actions.
 */
package quavonix.country.radio.ws;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements InfoLoader {

    /**
     * Static, so it outlives any single service instance in the process; it stays null until the
     * first putCache creates a ConcurrentHashMap, and getCache copes with that null.
     */
    private static Map<String, AudioCacheMap> caches;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Downloads this service counted in download() and has not yet released; release paths clamp
     * it at zero, and foreground mode is dropped when it reaches zero.
     */
    private int activeDownloads;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * Set only when the saver confirms a save of savingFile; isSaveDue compares it with
     * lastUseTime, so a use at 1000 ms after a save at 900 ms makes a save due.
     */
    private long lastSaveTime;
    /**
     * Stamped on every cache status change and every load result, marking the cache as changed
     * since lastSaveTime.
     */
    private long lastUseTime;
    /**
     * Name of the cache file whose save is running, or "" when none is; saver broadcasts for any
     * other name are ignored, and startSaver will not start a second save of the same name.
     */
    private String savingFile;
    /**
     * Name of the file the loader is working on, or "" when idle; loader cancel and error
     * broadcasts only count when they match it, and startLoader will not restart the same name.
     */
    private String loadingFile;
    private String currentFile = "";
    /**
     * When non-empty, this file is handed to startLoader as soon as the running save ends,
     * whatever its outcome.
     */
    private String queuedFile = "";
    /**
     * URLs whose downloads this service is following; the set is set back to null whenever it
     * empties, so every check must allow for null, as isPending does.
     */
    private Set<String> pendingDownloads;

    private InfoLoader.StatusListener statusListener;

    /**
     * Attached to each map the service uses: a successful completion is reported as DELETED, and a
     * failure as an ERROR whose message names the key.
     */
    private AudioCacheMap.CompletionListener completionListener = new AudioCacheMap.CompletionListener() {
        @Override
        public void onComplete(String file, String key, boolean success) {
            // sendDeleted receives (file, key) here, so the key lands in the TO_PATH extra of the
            // DELETED broadcast.
            if (success)
                AudioCacheService.this.sendDeleted(file,key);
            else
                AudioCacheService.this.sendErrorMessage(file,getString(R.string.unable_to_delete_file,key));
        }
    };

    /**
     * Built at construction so the service has a map before any file is chosen; onCreate keeps it
     * unless it is the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(completionListener);

    /**
     * Every state change counts as a use, so a save becomes due; it is broadcast as STATUS_CHANGE
     * with the state's enum name and then passed to the optional outside statusListener.
     */
    private InfoLoader.StatusListener cacheStatusListener = new InfoLoader.StatusListener(){
        @Override
        public void onStatusChanged(String file, CacheItem.CacheState state) {
            lastUseTime = System.currentTimeMillis();
            Intent msg = new Intent();
            msg.setAction("quavonix.country.radio.ws.AudioCache.broadcast.STATUS_CHANGE");
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            msg.putExtra("quavonix.country.radio.ws.extra.STATUS", state.name());
            msg.putExtra("quavonix.country.radio.ws.extra.FILE", file);
            broadcastManager.sendBroadcast(msg);
            if (statusListener != null)
                statusListener.onStatusChanged(file,state);
        }
    };

    /**
     * Handles results from AudioCacheUpdater, which the FileDownloaderReceiver starts for
     * downloads tagged with a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A SAVED result first fires the autoplay PendingIntent when the AUTOPLAY flag asks
            // for it, then reports the download; a key with no text is ignored.
            if ("quavonix.country.radio.ws.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("quavonix.country.radio.ws.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("quavonix.country.radio.ws.extra.PATH");
                    if (intent.getBooleanExtra("quavonix.country.radio.ws.extra.AUTOPLAY",false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A CanceledException means the target was cancelled; it is
                                // swallowed so the download is still reported below.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ee) {
                            }
                        }
                    }
                        // Only a key this service counted releases one active download; keys it
                        // never counted are just re-broadcast as DOWNLOADED.
                        if(isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            sendDownloaded(key, path);
                            activeDownloads--;
                            // Going below zero is clamped back, and at zero the cache is saved if
                            // changed and the foreground notification is removed (true removes
                            // it).
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        } else {
                            sendDownloaded(key, path);
                        }
                }
            } else if ("quavonix.country.radio.ws.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                // A cancelled update only releases the active download when this service was
                // following the key; nothing is broadcast.
                String key = intent.getStringExtra("quavonix.country.radio.ws.extra.KEY");
                if (key != null && key.length() > 0){
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("quavonix.country.radio.ws.AudioCacheUpdater.broadcast.ERROR".equals(action)){
                // An update error is handled like a cancel: it releases the counted download
                // without sending an error broadcast.
                String key = intent.getStringExtra("quavonix.country.radio.ws.extra.KEY");
                if (key != null && key.length() > 0){
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts only to results whose file name matches savingFile, so a stale result from an earlier
     * save cannot clear a newer one; every outcome clears savingFile and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quavonix.country.radio.ws.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String f = intent.getStringExtra("quavonix.country.radio.ws.extra.FILENAME");
                if (f != null && f.equals(savingFile)) {
                    // Stamping the save time makes isSaveDue false until the next status change or
                    // load.
                    lastSaveTime = System.currentTimeMillis();
                    Intent msg = new Intent();
                    msg.setAction("quavonix.country.radio.ws.AudioCache.broadcast.SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("quavonix.country.radio.ws.extra.FILENAME", f);
                    broadcastManager.sendBroadcast(msg);
                    // Cleared before the queued load starts, so a new save of the same file can
                    // begin again.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("quavonix.country.radio.ws.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String f = intent.getStringExtra("quavonix.country.radio.ws.extra.FILENAME");
                if (f != null && f.equals(savingFile)) {
                    // A cancelled save is reported with its file name, but lastSaveTime is left
                    // alone, so the cache still counts as unsaved.
                    sendCancelled(f);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("quavonix.country.radio.ws.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String f = intent.getStringExtra("quavonix.country.radio.ws.extra.FILENAME");
                if (f != null && f.equals(savingFile)) {
                    // A failed save sends the generic error with an empty FILE extra, and a later
                    // saveIfChanged will try again.
                    sendError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Loads come in two kinds: preloads flagged MERGE_AND_DELETE, which fold another file's cache
     * into the current one, and normal loads of the current file. Results for other files are
     * ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file;
            if ("quavonix.country.radio.ws.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                file = intent.getStringExtra("quavonix.country.radio.ws.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    boolean shouldAutodelete = intent.getBooleanExtra("quavonix.country.radio.ws.extra.MERGE_AND_DELETE", false);
                    if (shouldAutodelete) {
                        // Merge the preloaded cache into the current one, then drop its file
                        boolean autodeleted = false;
                        // The current file is never merged into itself or deleted here; a preload
                        // of it is simply dropped.
                        if (file.length() > 0 && !file.equals(currentFile)) {
                            // If no map is stored under the preloaded name, nothing is merged,
                            // deleted or broadcast.
                            AudioCacheMap cm = AudioCacheService.getCache(file);
                            if (cm != null) {
                                // Listeners are rebound so status changes and delete results from
                                // the adopted map reach this service.
                                cm.completionListener = completionListener;
                                cm.statusListener = cacheStatusListener;
                                // merge is called on the preloaded map with the current map as
                                // argument, and only when they are different objects.
                                if (cm != cacheMap && cacheMap != null)
                                    cm.merge(cacheMap);
                                cacheMap = cm;
                                // Stored under currentFile, not the preloaded name, so the merged
                                // entries are saved with the current cache from now on.
                                putCache(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the place the saved cache file is deleted from.
                                File cf = getFileStreamPath(file);
                                String realName = cf.getAbsolutePath();
                                if (cf.exists()) {
                                    // The delete runs as an async task and its result is not used.
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(realName);
                                }
                                // Marking the name as not found makes preload skip it from now on,
                                // and removing it from the static map drops the merged copy from
                                // its old key.
                                markNotFound(AudioCacheService.this, file);
                                if (caches != null)
                                    caches.remove(file);
                                autodeleted = true;
                            }
                        }
                        if (autodeleted) {
                            lastUseTime = System.currentTimeMillis();
                            sendLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // updateCurrent true merges entries tracked while the load ran into the
                        // loaded map. Example: a download tracked before LOADED arrives stays in
                        // the cache after the switch.
                        setCurrentFile(file, true);
                        if (file.equals(queuedFile))
                            queuedFile = "";
                        lastUseTime = System.currentTimeMillis();
                        sendLoaded(file);
                        // Cleared only after setCurrentFile: if no map was stored under the name,
                        // setCurrentFile calls startLoader, and while loadingFile still equals the
                        // name that call does nothing, so no second load starts.
                        loadingFile = "";
                    }
                }
            } else if ("quavonix.country.radio.ws.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("quavonix.country.radio.ws.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    // Only a cancel of the load being tracked is reported; a cancelled preload is
                    // ignored.
                    sendCancelled(file);
                    loadingFile = "";
                }
            } else if ("quavonix.country.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                file = intent.getStringExtra("quavonix.country.radio.ws.extra.FILENAME");
                boolean shouldMarkNotFound = intent.getBooleanExtra("quavonix.country.radio.ws.extra.MERGE_AND_DELETE", false);
                // A preload whose file is missing is marked so it is not asked for again, with no
                // broadcast; a missing normal load sends the generic error.
                if (shouldMarkNotFound) {
                    markNotFound(AudioCacheService.this,file);
                } else if (file != null && file.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            } else if ("quavonix.country.radio.ws.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("quavonix.country.radio.ws.extra.FILENAME");
                boolean shouldMarkNotFound = intent.getBooleanExtra("quavonix.country.radio.ws.extra.MERGE_AND_DELETE", false);
                // Preload errors are dropped silently, and normal load errors count only for the
                // file in loadingFile.
                if (!shouldMarkNotFound && file != null && file.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * The AUDIO_CACHE_FILENAME extra carries the cache file the download was started for;
     * isTracking is true when that is still the current file. Other events are accepted only if
     * the current map tracks the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String station = intent.getStringExtra("quavonix.country.radio.ws.extra.AUDIO_CACHE_FILENAME");
            boolean isTracking = station != null && station.equals(currentFile);
            if ("quavonix.country.radio.ws.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String fromUrl = intent.getStringExtra("quavonix.country.radio.ws.extra.FROM_URI");
                // A download starting for a tracked URL is marked DOWNLOADING and added to the
                // pending set, so later finishing events release it.
                if(fromUrl != null && fromUrl.length() > 0 && (isTracking || cacheMap.isTracked(fromUrl))) {
                    String filePath = intent.getStringExtra("quavonix.country.radio.ws.extra.TO_PATH");
                    cacheMap.setState(fromUrl, CacheItem.CacheState.DOWNLOADING);

                    addPending(fromUrl);

                    sendDownloading(fromUrl, filePath);
                }
            }
            // This test begins a new if, so the DOWNLOADED branch is checked even after the
            // DOWNLOADING branch above, though one action can match only one of them.
            if ("quavonix.country.radio.ws.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                String fromUrl = intent.getStringExtra("quavonix.country.radio.ws.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0) {
                    if (isTracking || cacheMap.isTracked(fromUrl)) {
                        String filePath = intent.getStringExtra("quavonix.country.radio.ws.extra.TO_PATH");
                        // Marking the item saved and DOWNLOADED goes through the status listener,
                        // so a save becomes due.
                        cacheMap.setSaved(fromUrl, true);
                        cacheMap.setState(fromUrl, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("quavonix.country.radio.ws.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ee) {
                                }
                            }
                        }
                        // Worked out before the URL leaves the pending set; after removal
                        // isPending would be false and the count would never drop.
                        boolean isActive = isTracking || isPending(fromUrl);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        sendDownloaded(fromUrl, filePath);
                        if (isActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download tagged with another cache file, that file's cache is updated
                    // by starting AudioCacheUpdater. It runs even when the current map also tracks
                    // the URL.
                    if(!isTracking) {
                        // The download belongs to another station's cache: update that cache file
                        String filePath = intent.getStringExtra("quavonix.country.radio.ws.extra.TO_PATH");
                        // All three values must be non-empty, or nothing is started; the update's
                        // result comes back to AudioCacheUpdaterReceiver.
                        if (station != null && !station.isEmpty()
                                && fromUrl != null && !fromUrl.isEmpty()
                                && filePath != null && !filePath.isEmpty()) {
                            Intent updateAudioCache = new Intent("quavonix.country.radio.ws.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                updateAudioCache.putExtras(intent.getExtras());
                            updateAudioCache.putExtra("quavonix.country.radio.ws.extra.AUDIO_CACHE_FILENAME", station);
                            updateAudioCache.putExtra("quavonix.country.radio.ws.extra.KEY", fromUrl);
                            updateAudioCache.putExtra("quavonix.country.radio.ws.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateAudioCache);
                        }

                    }
                }
            } else if ("quavonix.country.radio.ws.FileDownloader.broadcast.PROGRESS".equals(action)){
                String fromUrl = intent.getStringExtra("quavonix.country.radio.ws.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && (isTracking || cacheMap.isTracked(fromUrl))) {
                    // A missing extra reads as 0; a size of 0 with indeterminate false shows the
                    // notification without a progress bar.
                    long done = intent.getLongExtra("quavonix.country.radio.ws.extra.PROGRESS_BYTES",0);
                    long size = intent.getLongExtra("quavonix.country.radio.ws.extra.TOTAL_BYTES",0);
                    String filePath = intent.getStringExtra("quavonix.country.radio.ws.extra.TO_PATH");
                    String fileName = "";
                    if(filePath != null) {
                        // The text after the last '/', or failing that the last '\\', is shown;
                        // "/data/a/song.mp3" gives "song.mp3", and a path with neither separator
                        // is shown whole.
                        int pos = filePath.lastIndexOf('/');
                        if(pos < 0)
                            pos = filePath.lastIndexOf('\\');
                        if(pos < 0)
                            fileName = filePath;
                        else
                            fileName = filePath.substring(pos+1);
                    }
                    Notification not = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)size, (int)done, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place rather than a second one being posted.
                    notificationManager.notify(R.id.audio_download_notification, not);
                }
            } else if ("quavonix.country.radio.ws.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("quavonix.country.radio.ws.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && (isTracking || cacheMap.isTracked(fromUrl))) {
                    cacheMap.setState(fromUrl, CacheItem.CacheState.CANCELLED);
                    // Only a download that belongs to the current file or is pending releases a
                    // count, so downloads this service never counted leave activeDownloads alone.
                    if(isTracking || isPending(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("quavonix.country.radio.ws.FileDownloader.broadcast.ERROR".equals(action)){
                String fromUrl = intent.getStringExtra("quavonix.country.radio.ws.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && (isTracking || cacheMap.isTracked(fromUrl))) {
                    cacheMap.setState(fromUrl, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE");
                    // With a message from the downloader, the error broadcast carries it and the
                    // URL; without one, the generic error with an empty FILE is sent.
                    if(error != null && error.length() > 0) {
                        Intent msg = new Intent();
                        msg.setAction("quavonix.country.radio.ws.AudioCache.broadcast.ERROR");
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE", error);
                        msg.putExtra("quavonix.country.radio.ws.extra.FILE", fromUrl);
                        broadcastManager.sendBroadcast(msg);
                    } else
                        sendError();
                    if(isTracking || isPending(fromUrl)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUrl);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFile only when it was used since the last confirmed save;
     * startSaver ignores an empty currentFile.
     */
    private void saveIfChanged(){
        if(isSaveDue()) {
            long ts = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Writes a per-file "notfound_" flag to the private "AudioCacheService" preferences, which
     * preload reads; apply writes to disk in the background.
     */
    private static void markNotFound(Context ctx, String file){
        if(file != null && file.length() > 0){
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService",MODE_PRIVATE);
            if(prefs != null){
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null){
                    editor.putBoolean("notfound_"+file,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Nothing starts for an empty name, a null map, or a file already being saved. The map is
     * stored in the static map under the name before the saver starts, since the saver receives
     * only the name.
     */
    private void startSaver(String file, AudioCacheMap cache){
        if(file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent saveAudioCache = new Intent(this, AudioCacheSaver.class);
            putCache(file, cache);
            saveAudioCache.putExtra("quavonix.country.radio.ws.extra.FILENAME", file);
            savingFile = file;
            ContextCompat.startForegroundService(this, saveAudioCache);
        }
    }

    /**
     * With no map stored for the file, a fresh empty map is made current, stored and a load of the
     * file is started. With a stored map, its listeners are rebound and, when updateCurrent is
     * set, the old current map's entries are merged into it. currentFile changes only at the end.
     */
    private void setCurrentFile(String file, boolean updateCurrent) {
        AudioCacheMap newCache = getCache(file);
        if(newCache == null) {
            cacheMap = new AudioCacheMap(completionListener);
            cacheMap.statusListener = cacheStatusListener;
            putCache(file, cacheMap);
            startLoader(file);
        } else {
            newCache.completionListener = completionListener;
            newCache.statusListener = cacheStatusListener;
            if(updateCurrent && cacheMap != null && newCache != cacheMap)
                newCache.merge(cacheMap);
            cacheMap = newCache;
        }
        currentFile = file;
    }

    /**
     * True only when a use came strictly after the last confirmed save; both start at 0, so a
     * fresh service is not due.
     */
    private boolean isSaveDue(){
        return lastUseTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder(){
        // Built once and reused, so each progress update only changes text and progress; on API
        // 26+ it posts to the "audio_cache" channel made in onCreate.
        if(notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        return notificationBuilder;
    }

    private void saveCache(String file){
        // The current file saves the live map; any other file saves whatever the static map holds
        // for it, and startSaver skips it when that is null.
        startSaver(file, currentFile.equals(file) ? cacheMap : getCache(file));
    }

    /**
     * Releases one counted download with the same clamp-and-stop rule the receivers use.
     */
    private void releaseDownload(){
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void addPending(String url){
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        // A set, so adding a URL that is already pending changes nothing.
        pendingDownloads.add(url);

    }

    /**
     * An error tied to no particular file; FILE is sent as an empty string.
     */
    void sendError(){
        Intent msg = new Intent();
        msg.setAction("quavonix.country.radio.ws.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("quavonix.country.radio.ws.extra.FILE", "");
        broadcastManager.sendBroadcast(msg);
    }

    void startLoader(String file){
        // Repeated calls for a file already loading do nothing; the loader is started with
        // startService, not as a foreground service.
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent loadAudioCache = new Intent(this, AudioCacheLoader.class);
            loadAudioCache.putExtra("quavonix.country.radio.ws.extra.FILENAME", file);
            loadingFile = file;
            startService(loadAudioCache);
            // A queued file that is now loading no longer needs to wait for a save.
            if(file.equals(queuedFile))
                queuedFile = "";
        }
    }

    @Override
    public void setProgress(String file, int progress) {
        // Ignored after onDestroy, when cacheMap is null.
        if(cacheMap != null)
            cacheMap.setProgress(file,progress);
    }

    void sendDownloaded(String fromUrl, String filePath){
        Intent msg = new Intent();
        msg.setAction("quavonix.country.radio.ws.AudioCache.broadcast.DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("quavonix.country.radio.ws.extra.FROM_URI", fromUrl);
        msg.putExtra("quavonix.country.radio.ws.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(msg);
    }

    @Override
    public void setStatus(String file, CacheItem.CacheState state) {
        if(cacheMap != null)
            cacheMap.setState(file,state);
    }

    @Override
    public void setSaved(String m3u, boolean saved) {
        if(cacheMap != null)
            cacheMap.setSaved(m3u,saved);
    }

    @Override
    public boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent postAction) {
        // A URL already pending returns true without being counted again, so a repeat request does
        // not raise activeDownloads.
        if(isPending(fromUrl))
            return true;

        Notification not = getNotificationBuilder()
                .setContentText("")
                .build();
        // The download is counted and the service goes foreground before any check, so every path
        // that starts no download must call releaseDownload to undo it.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, not);

        if(cacheMap != null && fromUrl != null && fromUrl.length() > 0) {

            // Without overwrite, an entry that is cached and whose file still exists is reported
            // ALREADY_IN_CACHE and set READY, with no network use.
            if(!overwrite && cacheMap.isCached(fromUrl)){
                String filePath = cacheMap.getFilePath(fromUrl);
                if(new File(filePath).exists()) {
                    cacheMap.setState(fromUrl, CacheItem.CacheState.READY);
                    Intent msg = new Intent();
                    msg.setAction("quavonix.country.radio.ws.AudioCache.broadcast.ALREADY_IN_CACHE");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("quavonix.country.radio.ws.extra.FROM_URI", fromUrl);
                    msg.putExtra("quavonix.country.radio.ws.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(msg);
                    releaseDownload();
                    return true;
                }
            }
            // With no network, the code falls through to release the count and return false.
            if(NetworkState.isAvailable()) {
                cacheMap.setState(fromUrl, CacheItem.CacheState.QUEUED);
                File dataDir = new File(cacheMap.getDirectory());
                // The cache directory is created before the download so the target path's parent
                // exists.
                dataDir.mkdirs();
                String filePath = cacheMap.createFilePath(fromUrl);
                cacheMap.setFilePath(fromUrl, filePath);

                Intent downloadFile = new Intent(this, FileDownloader.class);
                downloadFile.putExtra("quavonix.country.radio.ws.extra.FROM_URI", fromUrl);
                downloadFile.putExtra("quavonix.country.radio.ws.extra.TO_PATH", cacheMap.getFilePath(fromUrl));
                downloadFile.putExtra("quavonix.country.radio.ws.extra.ACCEPT_HEADER", "audio/*");
                downloadFile.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file so later broadcasts can be matched
                // by isTracking, or sent to the updater if the current file has changed.
                downloadFile.putExtra("quavonix.country.radio.ws.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadFile.putExtra("quavonix.country.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());
                if(postAction != null) {
                    downloadFile.putExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT", postAction);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the cached-copy check above is skipped.
                downloadFile.putExtra("quavonix.country.radio.ws.extra.OVERWRITE", false);
                ArrayList<String> bannedMimeTypes = new ArrayList<>();
                // Responses of type text/html are listed as unacceptable to the downloader,
                // leaving only audio content.
                bannedMimeTypes.add("text/html");
                downloadFile.putStringArrayListExtra("quavonix.country.radio.ws.extra.UNACCEPTABLE_MIME_TYPES", bannedMimeTypes);
                startService(downloadFile);
                // Marked pending so the downloader's later DOWNLOADED, CANCELLED or ERROR
                // broadcast releases this count.
                addPending(fromUrl);
                return true;
            }
        }
        releaseDownload();
        return false;
    }

    void sendDeleted(String fromUrl, String filePath){
        Intent msg = new Intent();
        msg.setAction("quavonix.country.radio.ws.AudioCache.broadcast.DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("quavonix.country.radio.ws.extra.FROM_URI", fromUrl);
        msg.putExtra("quavonix.country.radio.ws.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(msg);
    }

    @Override
    public void preload(String file) {
        // Skips files flagged not found and the current file; otherwise a MERGE_AND_DELETE load is
        // started, whose LOADED result is merged into the current cache by
        // AudioCacheLoaderReceiver.
        if(file.length() > 0){
            boolean notExists = false;
            if(file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(prefs != null) {
                    notExists = prefs.getBoolean("notfound_"+file,false);
                }
            }
            if(!notExists && !file.equals(currentFile)) {
                Intent loadAudioCache = new Intent(this, AudioCacheLoader.class);
                loadAudioCache.putExtra("quavonix.country.radio.ws.extra.FILENAME", file);
                loadAudioCache.putExtra("quavonix.country.radio.ws.extra.MERGE_AND_DELETE", true);
                startService(loadAudioCache);
            }
        }
    }

    void sendErrorMessage(String file, String error){
        Intent msg = new Intent();
        msg.setAction("quavonix.country.radio.ws.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("quavonix.country.radio.ws.extra.ERROR_MESSAGE", error);
        msg.putExtra("quavonix.country.radio.ws.extra.FILE", file);
        broadcastManager.sendBroadcast(msg);
    }

    @Override
    public void setCurrent(String file) {
        // An empty name is ignored, and the current name again is a no-op.
        if(file.length() > 0) {
            if (cacheMap != null) {
                if (file.equals(currentFile))
                    return;
                else if (currentFile == null || currentFile.length() <= 0) {
                    // No current cache yet: keep the entries tracked so far
                    setCurrentFile(file, true);
                    return;
                }
                // The old map is stored and saved under the old name before switching, and the
                // switch below does not merge, so each file keeps only its own entries.
                putCache(currentFile, cacheMap);
                saveCache(currentFile);
            }
            setCurrentFile(file, false);
        }
    }

    boolean isPending(String fromUrl){
        // False for a null URL and while no downloads are pending.
        return pendingDownloads != null && fromUrl != null && pendingDownloads.contains(fromUrl);
    }

    @Override
    public boolean queueDownload(String fromUrl) {
        // A plain download: cached copies are reused, with no autoplay and no follow-up action.
        return download(fromUrl,false,false,null);
    }

    @Override
    public void cancelDownload(String fromUrl) {
        if(cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            CacheItem.CacheState stat = cacheMap.getState(fromUrl);
            // Only queued or running downloads get a cancel request; the result comes back as a
            // CANCELLED broadcast from the downloader.
            if(stat == CacheItem.CacheState.QUEUED || stat == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("quavonix.country.radio.ws.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("quavonix.country.radio.ws.extra.FROM_URI", fromUrl);
                intent.putExtra("quavonix.country.radio.ws.extra.TIMESTAMP", System.currentTimeMillis());
                // Tagged with the current cache file, the same extra download() sends.
                intent.putExtra("quavonix.country.radio.ws.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    @Override
    public boolean deleteCache(String fromUrl) {
        if(cacheMap != null && fromUrl != null && fromUrl.length() > 0) {
            // Returns false when NetworkState reports no network, and also for untracked or
            // uncached URLs.
            if (NetworkState.isAvailable()) {
                if (cacheMap.isCached(fromUrl)) {
                    final String fUrl = fromUrl;
                    final String filePath = cacheMap.getFilePath(fUrl);
                    if (filePath != null && filePath.length() > 0){
                        File cacheFile = new File(filePath);
                        if(cacheFile.exists()) {
                            // The file is deleted in the background; the callback later clears the
                            // saved flag, sets READY and sends DELETED, or sends an error naming
                            // the path.
                            new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {
                                    if (success) {
                                        cacheMap.setSaved(fUrl, false);
                                        cacheMap.setState(fUrl, CacheItem.CacheState.READY);
                                        sendDeleted(fUrl, filePath);
                                    } else {
                                        sendErrorMessage(fUrl, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }).execute(filePath);
                            return true;
                        } else {
                            cacheMap.setSaved(fUrl, false);
                            cacheMap.setState(fUrl, CacheItem.CacheState.READY);
                        }
                    }
                    // Returns true whenever the URL was cached, including when the stored path is
                    // empty and nothing changed.
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public CacheItem getCacheItem(String key) {
        // With no map, after onDestroy, the lookups below return empty values: CacheItem.empty(),
        // false or "".
        if(cacheMap != null)
            return cacheMap.getItem(key);
        else
            return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String fromUrl) {
        if(cacheMap != null)
            return cacheMap.isTracked(fromUrl);
        else
            return false;
    }

    @Override
    public boolean isCached(String fromUrl) {
        if(cacheMap != null)
            return cacheMap.isCached(fromUrl);
        else
            return false;
    }

    @Override
    public String getFilePath(String fromUrl) {
        if(cacheMap != null)
            return cacheMap.getFilePath(fromUrl);
        else
            return "";
    }

    /**
     * The broadcast helpers all use the default category, matching the receivers' filters; LOADED
     * and CANCELLED carry a file name.
     */
    void sendLoaded(String file){
        Intent m = new Intent();
        m.setAction("quavonix.country.radio.ws.AudioCache.broadcast.LOADED");
        m.addCategory(Intent.CATEGORY_DEFAULT);
        m.putExtra("quavonix.country.radio.ws.extra.FILENAME", file);
        broadcastManager.sendBroadcast(m);
    }

    void sendCancelled(String file){
        Intent m = new Intent();
        m.setAction("quavonix.country.radio.ws.AudioCache.broadcast.CANCELLED");
        m.addCategory(Intent.CATEGORY_DEFAULT);
        m.putExtra("quavonix.country.radio.ws.extra.FILENAME", file);
        broadcastManager.sendBroadcast(m);
    }

    /**
     * Tells the app a download has started and where its file will be written.
     */
    void sendDownloading(String fromUrl, String toPath){
        Intent msg = new Intent();
        msg.setAction("quavonix.country.radio.ws.AudioCache.broadcast.DOWNLOADING");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("quavonix.country.radio.ws.extra.FROM_URI", fromUrl);
        msg.putExtra("quavonix.country.radio.ws.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must be set first; all receivers and send helpers use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; this one is low importance, hidden on the lock screen,
        // and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel nc = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);
            notificationManager.createNotificationChannel(nc);
        }

        // Swaps the shared EMPTY map for a private one, so listeners are never attached to the
        // shared instance.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(completionListener);

        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only while its field is null, so registration happens at
        // most once for each instance until onDestroy clears it.
        if(downloaderReceiver == null) {
            IntentFilter ints = new IntentFilter("quavonix.country.radio.ws.FileDownloader.broadcast.DOWNLOADED");
            ints.addAction("quavonix.country.radio.ws.FileDownloader.broadcast.DOWNLOADING");
            ints.addAction("quavonix.country.radio.ws.FileDownloader.broadcast.PROGRESS");
            ints.addAction("quavonix.country.radio.ws.FileDownloader.broadcast.CANCELLED");
            ints.addAction("quavonix.country.radio.ws.FileDownloader.broadcast.ERROR");
            ints.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, ints);
        }

        if(saverReceiver == null){
            IntentFilter ints = new IntentFilter("quavonix.country.radio.ws.AudioCacheSaver.broadcast.SAVED");
            ints.addAction("quavonix.country.radio.ws.AudioCacheSaver.broadcast.CANCELLED");
            ints.addAction("quavonix.country.radio.ws.AudioCacheSaver.broadcast.ERROR");
            ints.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver,ints);
                // Starts with no save in progress, so the first startSaver is not blocked.
                savingFile = "";
            }
        }

        if(loaderReceiver == null){
            IntentFilter ints = new IntentFilter("quavonix.country.radio.ws.AudioCacheLoader.broadcast.LOADED");
            ints.addAction("quavonix.country.radio.ws.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            ints.addAction("quavonix.country.radio.ws.AudioCacheLoader.broadcast.CANCELLED");
            ints.addAction("quavonix.country.radio.ws.AudioCacheLoader.broadcast.ERROR");
            ints.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver,ints);
                // Starts with no load in progress, so the first startLoader is not blocked.
                loadingFile = "";
            }
        }

        if(updaterReceiver == null){
            IntentFilter ints = new IntentFilter("quavonix.country.radio.ws.AudioCacheUpdater.broadcast.SAVED");
            ints.addAction("quavonix.country.radio.ws.AudioCacheUpdater.broadcast.CANCELLED");
            ints.addAction("quavonix.country.radio.ws.AudioCacheUpdater.broadcast.ERROR");
            ints.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, ints);
            }
        }

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first so no late broadcast can reach the cache after it is nulled
        // below.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null){
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null){
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run while cacheMap is still set; startSaver also stores the map in the static map,
        // so it stays reachable by name after this instance is gone.
        saveIfChanged();
        if(cacheMap != null) {
            // Listeners are detached so the map, which may live on in the static map, no longer
            // calls into this destroyed service.
            cacheMap.completionListener = null;
            cacheMap.statusListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * An empty or null key is ignored, and a null cache removes the key instead of storing it.
     */
    public static void putCache(String key, AudioCacheMap cache){
        if(key != null && key.length() > 0){
            if(caches == null)
                caches = new ConcurrentHashMap<>();
            if(caches != null) {
                if(cache != null)
                    caches.put(key, cache);
                else
                    caches.remove(key);
            }
        }
    }

    /**
     * Returns null for an empty key, before any putCache, or for an unknown key.
     */
    public static AudioCacheMap getCache(String key){
        if(key != null && key.length() > 0 && caches != null){
            return caches.get(key);
        }
        return null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions handled: START and SET_ITEM only keep the service started; the others save,
        // load, download or delete.
        String action = intent.getAction();
        if(action.equals("quavonix.country.radio.ws.AudioCache.action.START")){
        } else if(action.equals("quavonix.country.radio.ws.AudioCache.action.SAVE_CACHE")){
            String f = intent.getStringExtra("quavonix.country.radio.ws.extra.FILENAME");
            // A save or load with no file name falls back to the current file.
            if((f == null || f.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                f = currentFile;
            boolean onlyIfChanged = intent.getBooleanExtra("quavonix.country.radio.ws.extra.ONLY_IF_CHANGED",false);
            // With ONLY_IF_CHANGED, the save runs only when the cache was used since the last
            // confirmed save.
            if(!onlyIfChanged || isSaveDue()) {
                saveCache(f);
            }
        } else if(action.equals("quavonix.country.radio.ws.AudioCache.action.LOAD_CACHE")){
            String f = intent.getStringExtra("quavonix.country.radio.ws.extra.FILENAME");
            if((f == null || f.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
                f = currentFile;
            startLoader(f);
        } else if(action.equals("quavonix.country.radio.ws.AudioCache.action.SET_ITEM")){
        } else if(action.equals("quavonix.country.radio.ws.AudioCache.action.DOWNLOAD")){
            String fromUrl = intent.getStringExtra("quavonix.country.radio.ws.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("quavonix.country.radio.ws.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("quavonix.country.radio.ws.extra.AUTOPLAY",false);
            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("quavonix.country.radio.ws.extra.AUTOPLAY_INTENT");
            // Results of download and deleteCache are not used; outcomes reach the app as
            // broadcasts.
            boolean result = download(fromUrl,overwrite,autoplay,autoplayIntent);
        } else if(action.equals("quavonix.country.radio.ws.AudioCache.action.DELETE")) {
            String fromUrl = intent.getStringExtra("quavonix.country.radio.ws.extra.FROM_URI");
            boolean result = deleteCache(fromUrl);
        }
        // The service is not restarted with these intents if the system kills it.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }
}
