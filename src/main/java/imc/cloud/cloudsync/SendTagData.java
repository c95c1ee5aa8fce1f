package imc.cloud.cloudsync;

import imc.database.TagInfoRecord;

/**
 * Pairs a subject id with a TagInfoRecord to be sent.
 */
class SendTagData {
    private String mSubjectId;
    private TagInfoRecord mRecordInfo;

    public SendTagData(String subjectId, TagInfoRecord recordInfo) {
        mSubjectId = subjectId;
        mRecordInfo = recordInfo;
    }

    protected TagInfoRecord getTagInfoRecord() {
        return (mRecordInfo);
    }

    protected String getSubjectId() {
        return(mSubjectId);
    }

    /**
     * Tests for matching ECMIDs only.  It compares the ECMID of the
     * TagInfoRecord object found in this object, to that of a:
     *
     *   TagInfoRecord object,
     *   String object,
     *   GetTagData object
     *
     * Note!  mSubjectId is not used for comparison purposes.
     */
    @Override
    public boolean equals(Object o) {
        // A null record, a null ECMID on either side, or any other type of o, including another
        // SendTagData, drops to super.equals, which is identity.
        if (mRecordInfo != null) {
            // A GetTagData matches when its tag id equals this record's ECMID; the match is
            // one-way, because GetTagData.equals does not accept a SendTagData.
            if (o instanceof GetTagData) {
                String thisEcmid = mRecordInfo.getTagMessage().getECMID();
                String otherEcmid = ((GetTagData) o).getTagID();
                if (otherEcmid != null && thisEcmid != null) {
                    return (otherEcmid.contentEquals(thisEcmid));
                }
            } else if (o instanceof TagInfoRecord) {
                String thisEcmid = mRecordInfo.getTagMessage().getECMID();
                if (((TagInfoRecord) o).getTagMessage().getECMID() != null && thisEcmid != null) {
                    return (((TagInfoRecord) o).getTagMessage().getECMID().contentEquals(thisEcmid));
                }
            } else if (o instanceof String) {
                String thisEcmid = mRecordInfo.getTagMessage().getECMID();
                if (o != null && thisEcmid != null) {
                    return (((String) o).contentEquals(thisEcmid));
                }
            }
        }
        return (super.equals(o));
    }
}
