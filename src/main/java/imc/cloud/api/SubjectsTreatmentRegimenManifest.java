/*
 * Groups per-subject regimen manifests for one study under their subject IDs, creating each
 * subject's manifest on that subject's first row. addManifestRow routes rows to the right subject,
 * where the per-subject version-maximum rule applies. getRegimenIDsNeedingUpdate compares against
 * another such grouping and flattens the per-subject results into one list of regimen IDs.
 */
package imc.cloud.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class SubjectsTreatmentRegimenManifest implements Serializable {

    private HashMap<String, SubjectTreatmentRegimenManifest> mSubjectToTreatmentRegimen = new HashMap<>();
    private String mStudy;


    public SubjectsTreatmentRegimenManifest(String study) { mStudy = study;
    }

    /**
     * A new subject manifest inherits this study; the row is then delegated, so a lower version
     * for an existing regimen is ignored.
     */
    public void addManifestRow(String subjectID, String regimenID, int dataVersion) {
        if( !mSubjectToTreatmentRegimen.containsKey(subjectID)) {
            SubjectTreatmentRegimenManifest mRegimen = new SubjectTreatmentRegimenManifest(mStudy, subjectID);
            mSubjectToTreatmentRegimen.put(subjectID,mRegimen);
        }
        mSubjectToTreatmentRegimen.get(subjectID).addManifestRow(regimenID, dataVersion);

    }

    /**
     * Returns null for a subject that has had no rows added.
     */
    public SubjectTreatmentRegimenManifest getSubjectTreatmentRegimenManifest(String subjectID) {return mSubjectToTreatmentRegimen.get(subjectID);}



    public int getSubjectCount() {return mSubjectToTreatmentRegimen.size();}

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, SubjectTreatmentRegimenManifest> getSubjectToTreatmentRegimen() {return mSubjectToTreatmentRegimen;
    }

    public String getStudy() {
        return mStudy;
    }

    /**
     * Subjects known on both sides defer to the per-subject comparison, and every regimen of a
     * remote-only subject is pending, while local-only subjects are ignored. Example: local
     * {s1:{A:1}} and remote {s1:{A:2}, s2:{B:1}} give A and B. The list is not deduplicated, so an
     * ID pending under two subjects appears twice.
     */
    public ArrayList<String> getRegimenIDsNeedingUpdate(SubjectsTreatmentRegimenManifest remote) {
        ArrayList<String> pendingRegimens = new ArrayList<>();

        for (String subjectID_remote : remote.mSubjectToTreatmentRegimen.keySet()) {
            if (mSubjectToTreatmentRegimen.containsKey(subjectID_remote)) {
                pendingRegimens.addAll(mSubjectToTreatmentRegimen.get(subjectID_remote).getRegimenIDsNeedingUpdate(remote.mSubjectToTreatmentRegimen.get(subjectID_remote).getRegimenList()));
            } else {
                pendingRegimens.addAll(remote.mSubjectToTreatmentRegimen.get(subjectID_remote).getRegimenList().keySet());
            }
        }


        return pendingRegimens;
    }

}
