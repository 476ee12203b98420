/*
 * Gives raw string key/value access to Apollo player options at two scopes. Static methods forward
 * to MediaPlayer's process-wide global options, and instance methods forward to one player's own
 * options. The instance side tolerates a null player by returning null or doing nothing, which
 * matches how ApolloMediaPlayer behaves when creation fails.
 */
package dradelor.sdk.support.player.ijk.player.third;

import com.MelvaLor.Apollo.MediaPlayer;

import dradelor.sdk.support.args.EsMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PlayerOptions {

    private final MediaPlayer player;

    public PlayerOptions(MediaPlayer player) {
        this.player = player;
    }

    public static String getGlobalOption(String key) {
        return MediaPlayer.getGlobalOption(key);
    }

    public static Map<String, String> getGlobalOptions() {
        return MediaPlayer.getGlobalOptions();
    }

    public static void setGlobalOption(String key, String value) {
        MediaPlayer.setGlobalOption(key, value);
    }

    public static void applyGlobalOptionsFromMap(EsMap opt) {
        // A null or empty map returns without calling the player API.
        if (opt == null || opt.size() < 1) {
            return;
        }
        Map<String, String> globalOpts = new HashMap<>();
        Set<Map.Entry<String, Object>> entries = opt.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            // Only entries with a non-null key and a String value are kept, so {a:"1", b:2} sends
            // just a. Null values are dropped because instanceof is false for null.
            if (key != null && (value instanceof String)) {
                globalOpts.put(key, (String) value);
            }
        }
        // All kept entries go in one setGlobalOptions call, even when filtering left none.
        setGlobalOptions(globalOpts);
    }

    public static void setGlobalOptions(Map<String, String> options) {
        MediaPlayer.setGlobalOptions(options);
    }

    public String getOption(String key) {
        // Returns null when there is no player, whatever the player would have returned for that
        // key.
        if (player == null) return null;
        return player.getOption(key);
    }

    public Map<String, String> getOptions() {
        if (player == null) return null;
        return player.getOptions();
    }

    public void setOption(String key, String value) {
        if (player == null) return;
        player.setOption(key, value);
    }

    public void setOptions(Map<String, String> options) {
        if (player == null) return;
        player.setOptions(options);
    }

}
