/*
 * Wraps a compliance window as a list key whose equality depends on the window index and
 * medication type indicator, which lets TreatmentRegimenKey find and replace entries for the same
 * slot.
 */
package imc.database.db_keys;

import imc.compliance.treatment_regimen.ComplianceWindow;

public class ComplianceWindowKey
{
    private ComplianceWindow mComplianceWindow;
    private int mWindowIndex;
    private String mMedicationTypeIndicator;

    public ComplianceWindowKey(ComplianceWindow window)
    {
        mComplianceWindow = window;
        // The index and indicator are captured at construction, and equals compares these captured
        // values.
        mWindowIndex = mComplianceWindow.getWindowIndex();
        mMedicationTypeIndicator = mComplianceWindow.getMedicationTypeIndicator();
    }

    @Override
    public boolean equals(Object object)
    {
        boolean status = false;
        if(object instanceof ComplianceWindowKey)
        {
            ComplianceWindowKey key = (ComplianceWindowKey)object;
            // Values are compared only when the other key has a non-negative index and a non-null
            // indicator; otherwise this falls back to reference identity.
            if((key.mWindowIndex >= 0) && (key.mMedicationTypeIndicator != null))
            {
                status = ((mWindowIndex == key.mWindowIndex) &&
                        mMedicationTypeIndicator.contentEquals(key.mMedicationTypeIndicator));
            }
            else
            {
                status = super.equals(object);
            }
        }
        else
        {
            status = super.equals(object);
        }

        return status;
    }

    public ComplianceWindow getComplianceWindow()
    {
        return mComplianceWindow;
    }
}
