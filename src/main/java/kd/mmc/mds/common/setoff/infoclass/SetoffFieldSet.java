/*
 * Immutable triple of a target database key, a source type and a source field key, all fixed at
 * construction and read only through the getters.
 */
package kd.mmc.mds.common.setoff.infoclass;

public class SetoffFieldSet {
    private final String targetDbKey;
    private final String sourceType;
    private final String srcFieldKey;

    /**
     * The arguments are stored exactly as given, null included.
     */
    public SetoffFieldSet(String targetDbKey, String sourceType, String srcFieldKey) {
        this.targetDbKey = targetDbKey;
        this.sourceType = sourceType;
        this.srcFieldKey = srcFieldKey;
    }

    public String getTargetDbKey() {
        return targetDbKey;
    }

    public String getSourceType() {
        return sourceType;
    }

    public String getSrcFieldKey() {
        return srcFieldKey;
    }


}
