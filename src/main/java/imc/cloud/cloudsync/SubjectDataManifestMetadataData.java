/*
 * Bundles a study id, a subject tag manifest, a treatment regimen manifest and a subject id list
 * so methods can pass them around as one object. The constructor stores each argument as given,
 * with no null checks, and the getters return those same references.
 */
package imc.cloud.cloudsync;

import imc.cloud.api.TagManifest;
import imc.cloud.api.TreatmentRegimenManifest;
import imc.cloud.util.IDList;

/**
 * An object used to carry data among the various methods
 */
class SubjectDataManifestMetadataData {
    private TagManifest mCloudSubjectTagManifest;
    private TreatmentRegimenManifest mConfigManifest;
    private String mStudyId;
    private IDList  mSubjectIDs;

    /**
     * Arguments come in this order: study id, tag manifest, regimen manifest, then subject ids,
     * which differs from the field order.
     */
    SubjectDataManifestMetadataData(String aStudyId, TagManifest aCloudSubjectTagManifest, TreatmentRegimenManifest aRegimenManifest, IDList aSubjectIds) {
        mCloudSubjectTagManifest = aCloudSubjectTagManifest;
        mConfigManifest = aRegimenManifest;
        mStudyId = aStudyId;
        mSubjectIDs = aSubjectIds;
    }

    public IDList getmSubjectIDs() {
        return mSubjectIDs;
    }
    public TreatmentRegimenManifest getRegimenManifest() {
        return mConfigManifest;
    }
    public TagManifest getmCloudSubjectTagManifest() {
        return mCloudSubjectTagManifest;
    }
    public String getStudyId() {
        return mStudyId;
    }
}
