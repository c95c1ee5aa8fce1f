/*
 * Returns null for null or empty byte arrays without parsing them; otherwise it delegates to
 * SubjectData.fromSerializedBytes.
 */
package imc.subjects;

public class SubjectDataFactory {
    public static SubjectData getSubjectMessageStorage(byte[] bytes) {
        SubjectData msData = null;
        if(bytes != null && bytes.length >= 1) {
            msData = SubjectData.fromSerializedBytes(bytes);
            return msData;
        }

        return null;
    }
}
