/*
 * Row of track_short. It maps a short code to a track id, with a flag telling whether that id
 * belongs to a onelink or a plain track. TrackShortDao reads these rows by code. equals and
 * hashCode compare all three fields by value, null-safely and in the same order, so equal
 * instances always hash alike.
 */
package com.fennolor.keel.bi.advtracking.db.entity;

import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.io.Serializable;

/**
 * 短链表信息表
 *
 */
@TableName("track_short")
public class TrackShortEntity implements Serializable {

    /**
     * Fixed serialization version for this Serializable entity.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 归属id
     */
    @TableId
    private Long trackId;

    /**
     * 短链code
     */
    private String trackShortCode;

    /**
     * 链接类型 true：onelink, false:track
     */
    private Boolean onelinkType;

    public Long getTrackId() {
        return trackId;
    }

    public String getTrackShortCode() {
        return trackShortCode;
    }

    /**
     * True means a onelink and false means a plain track. Null is also possible, and equals and
     * hashCode treat it as its own value.
     */
    public Boolean getOnelinkType() {
        return onelinkType;
    }

    public void setTrackId(final Long trackId) {
        this.trackId = trackId;
    }

    public void setTrackShortCode(final String trackShortCode) {
        this.trackShortCode = trackShortCode;
    }

    public void setOnelinkType(final Boolean onelinkType) {
        this.onelinkType = onelinkType;
    }

    @Override
    public String toString() {
        // Reads fields through the getters, so a subclass overriding them changes this output.
        return "TrackShortEntity(trackId=" + this.getTrackId() + ", trackShortCode=" + this.getTrackShortCode() + ", onelinkType=" + this.getOnelinkType() + ")";
    }

    @Override
    public boolean equals(final Object o) {
        // The identity check returns early and skips the field comparisons.
        if (o == this) return true;
        if (!(o instanceof TrackShortEntity)) return false;
        final TrackShortEntity other = (TrackShortEntity) o;
        // canEqual lets a subclass that overrides it refuse equality with plain instances, which
        // keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        final Object this$trackId = this.getTrackId();
        final Object other$trackId = other.getTrackId();
        // Null-safe comparison: two nulls count as equal, and one null against a value does not.
        if (this$trackId == null ? other$trackId != null : !this$trackId.equals(other$trackId)) return false;
        final Object this$onelinkType = this.getOnelinkType();
        final Object other$onelinkType = other.getOnelinkType();
        if (this$onelinkType == null ? other$onelinkType != null : !this$onelinkType.equals(other$onelinkType))
            return false;
        final Object this$trackShortCode = this.getTrackShortCode();
        final Object other$trackShortCode = other.getTrackShortCode();
        if (this$trackShortCode == null ? other$trackShortCode != null : !this$trackShortCode.equals(other$trackShortCode)) return false;
        return true;
    }

    /**
     * Subclasses that add fields override this, so they are not equal to base instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof TrackShortEntity;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result * 59 + hash, with 43 standing in for null. With all
        // three fields null: 1*59+43 = 102, 102*59+43 = 6061, 6061*59+43 = 357642. Large hashes
        // wrap around in int arithmetic.
        final int PRIME = 59;
        int result = 1;
        final Object $trackId = this.getTrackId();
        result = result * PRIME + ($trackId == null ? 43 : $trackId.hashCode());
        final Object $onelinkType = this.getOnelinkType();
        // Fields are folded in the same order as in equals, so objects that equals accepts always
        // produce the same hash.
        result = result * PRIME + ($onelinkType == null ? 43 : $onelinkType.hashCode());
        final Object $trackShortCode = this.getTrackShortCode();
        result = result * PRIME + ($trackShortCode == null ? 43 : $trackShortCode.hashCode());
        return result;
    }
}
