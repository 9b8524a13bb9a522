package kd.bos.org.model;

/** Stand-in for the host platform: an org's parent in one view. */
public class OrgDutyView {
    private long parentId;

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }
}
