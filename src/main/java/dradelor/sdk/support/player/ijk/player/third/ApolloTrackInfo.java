/*
 * Wraps one ApolloMetaData.TrackInfo as an ITrackInfo, reading fields straight from the wrapped
 * object. This lets the tracks collected by ApolloMediaPlayer.getTrackInfo be handled by generic
 * player code.
 */
package dradelor.sdk.support.player.ijk.player.third;

import com.MelvaLor.Apollo.ApolloMetaData;

import dradelor.sdk.support.ijk.base.misc.IMediaFormat;
import dradelor.sdk.support.ijk.base.misc.ITrackInfo;

public class ApolloTrackInfo implements ITrackInfo {

    private final ApolloMetaData.TrackInfo info;

    public ApolloTrackInfo(ApolloMetaData.TrackInfo info) {
        this.info = info;
    }

    @Override
    public IMediaFormat getFormat() {
        return null;
    }

    @Override
    public String getInfoInline() {
        // Only this getter tolerates a null info; the others read fields directly.
        if (info != null) {
            return info.toString();
        }
        return null;
    }

    @Override
    public String getLanguage() {
        return info.language;
    }

    @Override
    public int getStreamIndex() {
        // selectTrack and deselectTrack match against this index, not against the track's position
        // in the array.
        return info.index;
    }

    @Override
    public int getSubType() {
        // Subtype 2 is reported as 0 and every other value passes through, so 1 stays 1 and 2
        // becomes 0.
        int subType = info.subType;
        return subType == 2 ? 0 : subType;
    }

    @Override
    public String getTitle() {
        return info.title;
    }

    @Override
    public int getTrackType() {
        return info.type;
    }

    public String getDetectedLanguage() {
        return info.detectedLanguage;
    }

    public String getResourceId() {
        return info.resourceID;
    }

    public boolean isPlugin() {
        return info.isPlugin;
    }
}
