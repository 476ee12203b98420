/*
 * Adapts the Apollo MediaPlayer to the AbstractMediaPlayer contract, so callers drive it through
 * the same interface as other players. The constructor creates the native player, writes
 * process-wide options, and then, if a player exists, writes per-instance options and binds
 * listeners. Every later call forwards to that one player and returns a neutral value (0, false,
 * null or -1) when creation produced none. Many features are string options written with setOption
 * under rw. keys and read back under ro. keys, rather than separate API calls; these include track
 * selection, looping, speed and subtitles. Events come back through the listener built here, which
 * holds this instance, and the public dispatch and notify methods hand them to the base class
 * callbacks.
 */
package dradelor.sdk.support.player.ijk.player.third;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.MelvaLor.Apollo.ApolloMetaData;
import com.MelvaLor.Apollo.MediaPlayer;
import com.talterio.toolkit.utils.log.L;

import dradelor.sdk.huan.log.HLog;
import dradelor.sdk.support.args.EsMap;
import dradelor.sdk.support.ijk.base.AbstractMediaPlayer;
import dradelor.sdk.support.ijk.base.IjkTimedBitmap;
import dradelor.sdk.support.ijk.base.IjkTimedText;
import dradelor.sdk.support.ijk.base.MediaInfo;
import dradelor.sdk.support.ijk.base.misc.ITrackInfo;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ApolloMediaPlayer extends AbstractMediaPlayer {

    /**
     * Copied once from L.DEBUG; when true, the constructor calls
     * ApolloSdkManager.setAuthorized(true) before MediaPlayer.create runs.
     */
    public final boolean debug = L.DEBUG;
    /**
     * Last speed the player accepted. It starts at 1 and changes only when setSpeed gets a result
     * above -1, so getSpeed never reports a rejected value.
     */
    private float speed = 1;
    /**
     * May be null if MediaPlayer.create returns null, so most methods return early when it is
     * null.
     */
    private final MediaPlayer player;
    private final ApolloPlayerListener listener;
    /**
     * Holds the same player reference. PlayerOptions guards its own calls against a null player,
     * so getOptions can be used either way.
     */
    private final PlayerOptions options;

    public ApolloMediaPlayer(Context context) {
        if (debug) {
            ApolloSdkManager.setAuthorized(true);
        }

        player = MediaPlayer.create(context);
        listener = new ApolloPlayerListener(this);
        options = new PlayerOptions(player);

        // Global options are static and shared by every player in the process. They are written
        // even when create returned null, and rewritten on each construction.
        applyGlobalOptions(context);

        // Instance options and listener bindings need a live player; without one the object stays
        // inert and its methods return their defaults.
        if (player != null) {
            applyOptions();
            bindListeners();
        }

    }

    @Override
    public void accSeekTo(long position, boolean r) {
        if (player == null) return;
        player.seekTo((int) position, r);
    }

    public void closeTimedFile() {
        if (player == null) return;
        // Writes the same -1 subtitle selection as deselectTrack but skips the track lookup, so it
        // works without knowing a stream index.
        player.setOption("rw.instance.select_subtitle", "-1");
    }

    @Override
    public void deselectTrack(int trackId) {
        if (player == null) return;
        // The type comes from scanning getTrackInfo for a matching stream index. A negative or
        // unknown index yields -1 and falls through to the plain return, leaving the selection
        // unchanged.
        int trackType = getTrackTypeByStreamIndex(trackId);
        int res = 0;
        // Type 2 is sent to the audio selection key and type 3 to the subtitle key; writing -1 to
        // either one clears that selection.
        if (trackType == 2) {
            res = player.setOption("rw.instance.select_audio", "-1");
            HLog.i("ApolloMediaPlayer", "deselectTrack 音频 " + trackId + " , 结果 " + res);
        } else if (trackType == 3) {
            res = player.setOption("rw.instance.select_subtitle", "-1");
            HLog.i("ApolloMediaPlayer", "deselectTrack 字幕 " + trackId + " , 结果 " + res);
        } else {
            return;
        }
    }

    public boolean isAudioEffectSupported() {
        // Read from the global options on every call rather than cached; the feature counts as
        // supported only when the value is exactly "1".
        boolean isSupport = MediaPlayer.getGlobalOption("ro.global.feature.aem_effect").equals("1");
        HLog.i("ApolloMediaPlayer", "是否支持音效 " + isSupport);
        return isSupport;
    }

    /**
     * This and the other notify and dispatch methods are public entry points that forward to the
     * base class notifyOn callbacks. They let events from the bound listener reach registered
     * clients.
     */
    public void notifyBufferingUpdate(int percent) {
        notifyOnBufferingUpdate(percent);
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public long getCurrentPosition() {
        if (player == null) return 0;
        return player.getCurrentPosition();
    }

    @Override
    public String getDataSource() {
        return null;
    }

    @Override
    public long getDuration() {
        if (player == null) return 0;
        return player.getDuration();
    }

    @Override
    public MediaInfo getMediaInfo() {
        return null;
    }

    @Override
    public int getSelectedTrack(int trackType) {
        // Reads the selection back as a string option with "-1" as the default, then parses it.
        // Any type other than 2 or 3 keeps "-1", so type 1 returns -1, while a current_audio value
        // of "1" returns 1.
        if (player == null) return -1;
        String ret = "-1";
        if (trackType == 2) {
            HLog.i("ApolloMediaPlayer", "getSelectedTrack 音频 , 结果 " + player.getAudioTrackIndex());
            ret = player.getOption("ro.instance.current_audio", "-1");
        } else if (trackType == 3) {
            ret = player.getOption("ro.instance.current_subtitle", "-1");
        }
        HLog.i("ApolloMediaPlayer", "getSelectedTrack " + trackType + " , 结果 " + ret);
        return Integer.parseInt(ret);
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public ITrackInfo[] getTrackInfo() {
        // Returns null without a player and an empty array when the metadata is flagged invalid or
        // lists no tracks. Otherwise it returns one ApolloTrackInfo per metadata entry, in list
        // order.
        if (player == null) return null;
        ApolloMetaData apolloMetaData = player.getApolloMetaData();
        HLog.i("ApolloMediaPlayer", "ApolloMetaData " + apolloMetaData.toString());
        if (apolloMetaData.isValid && apolloMetaData.trackList.size() > 0) {
            ITrackInfo[] info = new ITrackInfo[apolloMetaData.trackList.size()];
            int index = 0;
            // index only tracks the array slot; the stream index used for selection comes from
            // each TrackInfo, not from this position.
            for (ApolloMetaData.TrackInfo trackInfo : apolloMetaData.trackList) {
                info[index] = new ApolloTrackInfo(trackInfo);
                index++;
                HLog.i("ApolloMediaPlayer", "TrackInfo " + trackInfo);
            }
            return info;
        }
        return new ITrackInfo[0];
    }

    @Override
    public int getVideoHeight() {
        if (player == null) return 0;
        return player.getVideoHeight();
    }

    @Override
    public int getVideoSarDen() {
        return 1;
    }

    @Override
    public int getVideoSarNum() {
        return 1;
    }

    @Override
    public int getVideoWidth() {
        if (player == null) return 0;
        return player.getVideoWidth();
    }

    public void notifyCachedPositions(Map<Integer, Integer> positions) {
        notifyOnCachedPositions(positions);
    }

    public void notifyCompletion() {
        notifyOnCompletion();
    }

    @Override
    public boolean isLooping() {
        if (player == null) return false;
        // Objects.equals treats a missing option as not looping, and any value other than "1" is
        // also false. This matches the "1"/"0" that setLooping writes.
        return Objects.equals(player.getOption("rw.instance.set_looping"), "1");
    }

    @Override
    public boolean isPlayable() {
        if (player == null) return false;
        return player.isPlayable();
    }

    @Override
    public boolean isPlaying() {
        if (player == null) return false;
        return player.isPlaying();
    }

    public boolean dispatchError(int what, int extra) {
        return notifyOnError(what, extra);
    }

    public boolean dispatchInfo(int what, String extra) {
        return notifyOnInfo(what, extra);
    }

    public void dispatchPrepared() {
        // Clients are notified first; the two getOption reads that follow only feed the log with
        // decoder and HDR details.
        notifyOnPrepared();
        HLog.i("ApolloMediaPlayer", "onPrepared 视频解码类型 1:硬解, 0:软解, -1:未知。 结果："
                + player.getOption("ro.instance.decode_video_use_mediacodec"));

        HLog.i("ApolloMediaPlayer", "该视频是否为HDR " + player.getOption("ro.metadata.is_hdr"));
    }

    public void dispatchSeekComplete() {
        notifyOnSeekComplete();
    }

    public void dispatchTimedBitmap(IjkTimedBitmap bitmap) {
        notifyOnTimedBitmap(bitmap);
    }

    public void dispatchTimedText(IjkTimedText text) {
        notifyOnTimedText(text);
    }

    public void dispatchVideoSizeChanged(int width, int height, int sarNum, int sarDen) {
        notifyOnVideoSizeChanged(width, height, sarNum, sarDen);
    }

    @Override
    public void pause() throws IllegalStateException {
        if (player == null) return;
        player.pause();
    }

    @Override
    public void prepareAsync() throws IllegalStateException {
        if (player == null) return;
        player.prepareAsync();
    }

    public void setAudioEffect(int effects) {
        // Does nothing without a player or when the global audio-effect feature flag is not "1".
        if (player == null || !isAudioEffectSupported()) return;
        HLog.i("ApolloMediaPlayer", "设置音效 " + effects);
        // Codes 1, 2 and 3 each write one effect string and -1 writes "none"; any other code
        // leaves the current effect untouched.
        switch (effects) {
            case 1:
                player.setOption("rw.instance.aem_effects", "bass=mod=1");
                break;
            case 2:
                player.setOption("rw.instance.aem_effects", "sr=mod=1");
                break;
            case 3:
                player.setOption("rw.instance.aem_effects", "dlgenh=voc=1");
                break;
            case -1:
                player.setOption("rw.instance.aem_effects", "none");
                break;
            default:
                break;
        }
    }

    public void setAudioPlayUrl(String audioUrl) {
        if (player == null) return;
        // The URL is passed on as a plain option value without any check here.
        player.setOption("rw.instance.set_audio_play_url", audioUrl);
    }

    @Override
    public void release() {
        if (player == null) return;
        HLog.i("ApolloMediaPlayer", "release start");
        // The wall-clock timing around the call only feeds the log; reset and stop follow the same
        // pattern.
        long start = System.currentTimeMillis();
        player.release();
        HLog.i("ApolloMediaPlayer", "release 耗时：" + (System.currentTimeMillis() - start));
    }

    @Override
    public void reset() {
        if (player == null) return;
        HLog.i("ApolloMediaPlayer", "reset start");
        long start = System.currentTimeMillis();
        player.reset();
        HLog.i("ApolloMediaPlayer", "reset 耗时：" + (System.currentTimeMillis() - start));
    }

    public void setDoviProfile(int profile) {
        if (player == null) return;
        // The profile is sent as its decimal string, so 8 becomes "8".
        player.setOption("rw.instance.dovi_profile", String.valueOf(profile));
    }

    @Override
    public void seekTo(long position) throws IllegalStateException {
        if (player == null) return;
        // Uses the same int narrowing as accSeekTo but calls the one-argument seekTo.
        player.seekTo((int)position);
    }

    @Override
    public void selectTrack(int track) {
        if (player == null) return;

        // Uses the same lookup as deselectTrack, but writes the stream index itself as the
        // selection; for example, stream 3 of type 2 sets select_audio to "3".
        int trackType = getTrackTypeByStreamIndex(track);
        int res = 0;
        if (trackType == 2) {
            res = player.setOption("rw.instance.select_audio", String.valueOf(track));
            HLog.i("ApolloMediaPlayer", "selectTrack 音频 " + track + " , 结果 " + res);
        } else if (trackType == 3) {
            res = player.setOption("rw.instance.select_subtitle", String.valueOf(track));
            HLog.i("ApolloMediaPlayer", "selectTrack 字幕 " + track + " , 结果 " + res);
        } else {
            return;
        }
    }

    @Override
    public void setAudioStreamType(int type) {
    }

    @Override
    public void setDataSource(FileDescriptor file) throws IOException, IllegalArgumentException, IllegalStateException {

    }

    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (player == null) return;
        player.setDataSource(context, uri, headers);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (player == null) return;
        player.setDataSource(context, uri);
    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        if (player == null) return;
        player.setDataSource(path);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        if (player == null) return;
        player.setDisplay(sh);
    }

    @Override
    public void setInitPlayTime(long msec) {
        if (player == null) return;
        // The start offset is narrowed to int before it reaches setInitPlaybackTime.
        player.setInitPlaybackTime((int)msec);
    }

    @Override
    public void setKeepInBackground(boolean enable) {
    }

    @Override
    public void setLogEnabled(boolean enable) {
    }

    @Override
    public void setLooping(boolean looping) {
        if (player == null) return;
        player.setOption("rw.instance.set_looping", looping ? "1" : "0");
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        if (player == null) return;
        player.setScreenOnWhilePlaying(screenOn);
    }

    @Override
    public void setSpeed(float speed) {
        if (player == null) return;
        // The speed is sent as its float string, so 1.5f becomes "1.5". A result of -1 or lower
        // leaves the stored speed as it was.
        int res = player.setOption("rw.instance.set_playback_speed", String.valueOf(speed));
        if (res > -1) {
            this.speed = speed;
        }
        HLog.i("ApolloMediaPlayer", "setSpeed " + speed + " , 结果 " + res);
    }

    @Override
    public void setSurface(Surface surface) {
        if (player == null) return;
        player.setSurface(surface);
    }

    @Override
    public void setVolume(float leftVolume, float rightVolume) {
        if (player == null) return;
        player.setVolume(leftVolume, rightVolume);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        if (player == null) return;
        player.setWakeMode(context, mode);
    }

    @Override
    public void start() throws IllegalStateException {
        if (player == null) return;
        player.start();
    }

    @Override
    public void stop() throws IllegalStateException {
        if (player == null) return;
        HLog.i("ApolloMediaPlayer", "stop start");
        long start = System.currentTimeMillis();
        player.stop();
        HLog.i("ApolloMediaPlayer", "stop 耗时：" + (System.currentTimeMillis() - start));
    }

    public void addSubtitle(String url, EsMap info) {
        // A null player, URL or info makes this a no-op.
        if (player == null || url == null || info == null) return;
        try {
            // Packs the URL and the lang, type, id and headers values from info into one JSON
            // string under the add_subtitle key. A JSONException aborts before setOption is called
            // and is only logged.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("subtitle_lang", info.getString("lang"));
            jsonObject.put("subtitle_type", info.getString("type"));
            jsonObject.put("subtitle_url", url);
            jsonObject.put("subtitle_id", info.getString("id"));
            jsonObject.put("subtitle_headers", info.getString("headers"));
            int setRes = player.setOption("rw.instance.add_subtitle", jsonObject.toString());
            HLog.i("ApolloMediaPlayer", "设置字幕结果 " + setRes);
        } catch (JSONException e) {
            HLog.e("ApolloMediaPlayer", "设置外挂字幕失败 " + e.getMessage());
        }
    }

    public boolean switchVideoSmoothly(String url, Map<String, String> headers, Map<String, String> backupHeaders) {
        // Logs the request before the null check, so a call without a player is still recorded
        // before it returns false.
        HLog.i("ApolloMediaPlayer", "smoothSwitchVideo ：" + url + " " + headers + " " + backupHeaders);
        if (player == null) return false;
        boolean res = player.smoothSwitchVideo(url, headers, backupHeaders);
        HLog.i("ApolloMediaPlayer", "smoothSwitchVideo res：" + res);
        return res;
    }

    /**
     * Returns the wrapper built in the constructor around the same player, for raw key/value
     * option access beyond this class.
     */
    public PlayerOptions getOptions() {
        return options;
    }

    private void applyGlobalOptions(Context context) {
        // The cache path is the app cache directory plus "/.apolloCache"; a cache directory of /c
        // gives /c/.apolloCache.
        PlayerOptions.setGlobalOption("rw.global.ap_hwa_enable", "1");
        PlayerOptions.setGlobalOption("rw.global.cache_dir", context.getCacheDir().getAbsolutePath() + "/.apolloCache");
    }

    private void applyOptions() {
        // Instance defaults are written once per player, before the listeners are bound; the event
        // id list is passed through as given.
        player.setOption("rw.instance.ap_cache3", "0");
        player.setOption("rw.instance.enable_hdr", "1");
        player.setOption("rw.instance.native_render", "1");
        player.setOption("rw.instance.ignored_event_ids", "902,621,901,602,603,604,605,606,612,613,904,607");
    }

    private void bindListeners() {
        // A single listener object serves every callback type, so all events go to the one
        // ApolloPlayerListener built with this instance.
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnInfoListener(listener);
        player.setOnBufferingUpdateListener(listener);
        player.setOnTimedTextListener(listener);
        player.setOnSeekCompleteListener(listener);
        player.setOnVideoSizeChangedListener(listener);
        player.setOnAutoReplayListener(listener);
        player.setOnCachedPositionsListener(listener);
        player.setSubtitleListener(listener);
        player.setStatisticHelper(listener);
    }

    // trackIndex为流索引
    private int getTrackTypeByStreamIndex(int trackIndex) {
        // A negative index returns -1 before any metadata is read. Otherwise each call fetches
        // getTrackInfo again and returns the type of the first track whose stream index matches;
        // for example, stream index 2 on an audio track yields 2.
        if (trackIndex < 0) {
            return -1;
        }
        ITrackInfo[] iTrackInfos = getTrackInfo();
        for (ITrackInfo iTrackInfo : iTrackInfos) {
            if (iTrackInfo.getStreamIndex() == trackIndex) {
                return iTrackInfo.getTrackType();
            }
        }
        return -1;
    }
}
