/*
 * Identifies a treatment regimen by study ID and regimen ID and keeps an ordered list of
 * compliance window keys for it. Equality compares the two IDs by content, and falls back to
 * identity when the other key lacks either ID.
 */
package imc.database.db_keys;

import imc.compliance.treatment_regimen.ComplianceWindow;

import java.util.ArrayList;

public class TreatmentRegimenKey
{
    private String mStudyID;
    private String mTreatmentRegimenID;
    private ArrayList<ComplianceWindowKey> mComplianceWindows;

    public TreatmentRegimenKey(String studyID, String treatmentRegimenID)
    {
        mComplianceWindows = new ArrayList<>();
        mStudyID = studyID;
        mTreatmentRegimenID = treatmentRegimenID;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean status = false;
        if (object instanceof TreatmentRegimenKey)
        {
            TreatmentRegimenKey key = (TreatmentRegimenKey)object;
            if (key.mStudyID == null || key.mTreatmentRegimenID == null)
            {
                status = super.equals(object);
            }
            else
            {
                status = ((mStudyID.contentEquals(key.mStudyID)) &&
                        mTreatmentRegimenID.contentEquals(key.mTreatmentRegimenID));
            }
        }
        else
        {
            status = super.equals(object);
        }

        return status;
    }

    public void add(ComplianceWindow window)
    {
        ComplianceWindowKey key = new ComplianceWindowKey(window);
        // ArrayList.contains and remove use ComplianceWindowKey.equals, so a window with the same
        // index and indicator replaces the old entry and moves to the end of the list. A new
        // window is simply appended.
        if (mComplianceWindows.contains(key))
        {
            mComplianceWindows.remove(key);
        }
        mComplianceWindows.add(key);
    }

    public void remove(ComplianceWindow window)
    {
        ComplianceWindowKey key = new ComplianceWindowKey(window);
        if (mComplianceWindows.contains(key))
        {
            mComplianceWindows.remove(key);
        }
    }

    /**
     * Returns the live list, so changes made by callers affect this key directly.
     */
    public ArrayList<ComplianceWindowKey> getComplianceWindows()
    {
        return mComplianceWindows;
    }
}
