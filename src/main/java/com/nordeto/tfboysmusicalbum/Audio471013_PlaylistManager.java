/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. onHandleIntent takes one
 * LOAD, EXPAND or SAVE intent at a time and reports the result as a local broadcast whose action
 * starts with PACKAGE_PREFIX. Each step records its LoadStatus through setStatus, in a field and
 * in SharedPreferences, so other components can poll it with readStatus and its helpers. The last
 * loaded or expanded playlist sits in a static field. CANCEL is handled in onStartCommand on the
 * main thread, which sets the cancelled flag and cancels the current loader or expander; the
 * worker thread then sees this through the volatile fields.
 */
package com.nordeto.tfboysmusicalbum;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService {
    private static final String PACKAGE_PREFIX = "com.nordeto.tfboysmusicalbum.Audio471013.PlaylistManager.";
    /**
     * Static, so it outlives the service instance. It is replaced only by a successful load, a
     * successful expansion, or setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a CANCEL intent and never cleared in this class. Any later LOAD or
     * EXPAND handled by the same instance therefore reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the last status written. broadcastError and the PLAYLIST_NOT_LOADED message copy its
     * name into their STATUS extra.
     */
    private volatile LoadStatus status;

    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
        this.status = LoadStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 fails the maxAge > 0 test in loadPlaylist, so loads started from this
     * intent never become STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // 创建一个新的 Intent 实例，指定要启动的 Service 的类
        Intent intent = new Intent(PACKAGE_PREFIX + "action.LOAD", null, context, Audio471013_PlaylistManager.class);
        // 将文件名添加到 Intent 中作为额外数据
        intent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
        // 将最大存活时间（毫秒）添加到 Intent 中作为额外数据
        intent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        // 创建一个PlaylistLoader实例，用于加载播放列表
        playlistLoader = new Playlist.PlaylistLoader();

        // 检查playlistLoader是否为null
        if (playlistLoader == null) {
            // 如果为null，返回null
            return null;
        }
        // If the loader is cancelled or failed, this returns null without setting a status,
        // leaving the LOADING status set by onHandleIntent. The caller then checks the loader for
        // cancellation.
        try {
            // 记录当前时间，用于计算播放列表的年龄
            long startTime = System.currentTimeMillis();

            // 调用playlistLoader的load方法加载播放列表
            playlistLoader.load(this, filename);

            // 检查播放列表加载是否出错或被取消
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                // 如果出错或被取消，返回null
                return null;
            }

            // 计算播放列表的年龄
            long age = startTime - playlistLoader.timestampMillis;

            // 检查播放列表是否过期
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                // 如果过期，设置状态为STALE，并返回null
                setStatus(LoadStatus.STALE);
                // An age below zero, meaning a timestamp in the future, also counts as stale.
                // Example: with maxAge at one day and a timestamp two days old, the age is
                // 172800000 ms, which exceeds 86400000, so the result is STALE.
                return null;
            }

            // 加载播放列表
            Playlist playlist = playlistLoader.getPlaylist(this);

            // 设置状态为FRESH
            setStatus(LoadStatus.FRESH);

            // 通知AudioService播放列表已加载
            AudioService.onPlaylistLoaded(playlist);

            // 返回加载的播放列表
            return playlist;
        } catch (FileNotFoundException e) {
            // 如果出现FileNotFoundException异常，设置状态为NOT_FOUND，并返回null
            setStatus(LoadStatus.NOT_FOUND);
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            return null;
        } catch (IOException e) {
            // 如果出现IOException异常，设置状态为ERROR_LOADING，并返回null
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the shared static playlist, which onHandleIntent writes on the worker thread.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.nordeto.tfboysmusicalbum.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            return LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // True while a load or expansion runs, judged only by the last stored status.
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        // True while a save or expansion runs, judged only by the last stored status.
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so a readStatus call on another thread sees the new value
     * once this returns.
     */
    private void setStatus(LoadStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.nordeto.tfboysmusicalbum.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING with no playlist id.
     * Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast carrying the
     * filename, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadStatus.SAVING);
        this.playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (this.playlistLoader == null) {
            return;
        }
        try {
            this.playlistLoader.save(this, filename);
            setStatus(LoadStatus.SAVED);
            Intent mintent = new Intent();
            mintent.setAction("com.nordeto.tfboysmusicalbum.Audio471013.PlaylistManager." + "broadcast.PLAYLIST_SAVED");
            mintent.addCategory("android.intent.category.DEFAULT");
            mintent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(mintent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Exposes the common prefix of the service's action and broadcast strings, so receivers can
     * build matching action names.
     */
    public static String getStatusPrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * The STATUS extra is taken from the current field, so callers set the failure status before
     * calling this.
     */
    private void broadcastError(String filename, String oldPlaylistId) {
        Intent intent = new Intent();
        intent.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (oldPlaylistId != null) {
            intent.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", oldPlaylistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService calls onCreate before handling any intent, so the broadcast manager is
        // ready for every send in onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled. A pending or running expander is always cancelled.
        if (this.status != LoadStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isLoading() || this.playlistLoader.isSaving())) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // 获取Intent中的动作
            String action = intent.getAction();

            if ("com.nordeto.tfboysmusicalbum.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
                // 设置播放列表加载状态为LOADING
                setStatus(LoadStatus.LOADING);

                // 获取文件名和最大存活时间
                String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME");
                // Falls back to one day when the extra is missing; intents from createLoadIntent
                // always carry 0.
                long maxAge = intent.getLongExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);

                if (filename == null || "".equals(filename)) {
                    // 如果文件名为空，则设置状态为ERROR_LOADING，并广播错误信息
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // 加载播放列表
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // 检查播放列表加载是否被取消或者播放列表扩展是否被取消
                    if (this.cancelled || ((this.playlistLoader != null && this.playlistLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                        // 如果被取消，则设置状态为CANCELLED_LOADING，并广播错误信息
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        // Cancellation is checked before the result. A playlist that loaded as the
                        // cancel arrived is neither stored nor broadcast, even though loadPlaylist
                        // has already passed it to AudioService and set FRESH.
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // 如果播放列表加载成功，则广播加载成功的Intent
                        Intent loadedMsg = new Intent();
                        loadedMsg.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
                        loadedMsg.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast is sent, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        loadedMsg.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
                        loadedMsg.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loadedMsg);
                    } else {
                        // 如果播放列表加载失败，则广播加载失败的Intent
                        Intent loadMsg = new Intent();
                        loadMsg.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        loadMsg.addCategory("android.intent.category.DEFAULT");
                        // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader failed or was cancelled.
                        loadMsg.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.STATUS", this.status.name());
                        loadMsg.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(loadMsg);
                    }
                }
            } else if ("com.nordeto.tfboysmusicalbum.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
                // 设置扩展状态为EXPANDING
                setStatus(LoadStatus.EXPANDING);

                // 获取当前播放列表
                Playlist oldPlaylist = currentPlaylist;
                String oldPlaylistId = null;
                Playlist newPlaylist = null;

                if (oldPlaylist != null) {
                    // 获取当前播放列表的ID和其他相关信息
                    oldPlaylistId = oldPlaylist.id;
                    // All four resource ids default to 0, and getStringArray(0) throws
                    // Resources.NotFoundException, so each of them must be supplied.
                    int filesResId = intent.getIntExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A cancel that arrived before expansion starts ends the request at once,
                    // reporting the old playlist id.
                    if (this.cancelled) {
                        // 如果扩展被取消，则设置状态为CANCELLED_EXPANDING，并广播错误信息
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else if (oldPlaylist != null) {
                        // 获取资源中的信息
                        Resources res = getResources();
                        if (res != null) {
                            // 创建播放列表扩展器
                            Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            this.playlistExpander = playlistExpander;
                            if (playlistExpander != null) {
                                // 获取要扩展的文件、标题、描述和曲目类型
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = this.playlistExpander;
                                // Copies the old playlist's position, track ids and repeat mode
                                // into the expander. Together with the id and title given to its
                                // constructor, this lets the expanded playlist keep its playback
                                // state.
                                expander.currentIndex = oldPlaylist.currentIndex;
                                expander.currentPosition = oldPlaylist.currentPosition;
                                expander.trackIds = oldPlaylist.trackIds;
                                expander.repeatMode = oldPlaylist.repeatMode;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that came in during expand() takes priority over any result it
                    // produced.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        // 如果播放列表扩展被取消，则设置状态为CANCELLED_EXPANDING，并广播错误信息
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        // 如果播放列表扩展成功，则设置状态为EXPANDED，并广播成功的Intent
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is told first and currentPlaylist is replaced before the
                        // broadcast. The optional save runs last, so PLAYLIST_EXPANDED comes
                        // before PLAYLIST_SAVED or the save error, and the status moves EXPANDED,
                        // then SAVING, then SAVED.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        Intent expandedMsg = new Intent();
                        expandedMsg.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        expandedMsg.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = newPlaylist;
                        expandedMsg.putExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedMsg);
                        if (shouldSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // 如果播放列表扩展失败，则设置状态为ERROR_EXPANDING，并广播错误信息
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // 如果当前播放列表为空，则设置状态为ERROR_EXPANDING，并广播错误信息
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    broadcastError(null, null);
                }
            } else if ("com.nordeto.tfboysmusicalbum.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
                // 设置播放列表保存状态为SAVING
                setStatus(LoadStatus.SAVING);

                // 保存播放列表
                savePlaylist(currentPlaylist, intent.getStringExtra("com.nordeto.tfboysmusicalbum.PlaylistManager.extra.FILENAME"));
            } else {
                // 如果动作为取消，则不做任何操作
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 取消请求在此直接处理，以便中断正在进行的加载或扩展
        if (intent != null && "com.nordeto.tfboysmusicalbum.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // This runs on the main thread while the worker may be busy in onHandleIntent, so the
            // flag and the cancel calls reach the running load or expansion through the volatile
            // fields.
            this.cancelled = true;
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any loader or expander that
            // is still active.
            stopSelf();
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent then ignores it
        // because it matches none of its branches.
        return super.onStartCommand(intent, flags, startId);
    }

}
