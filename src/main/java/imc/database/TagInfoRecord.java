/*
 * Holds one tag's record in a Realm database by copying a parsed ECMMessage into plain fields and
 * keeping the tag's binary storage as an encoded string that Realm can persist. The message and
 * storage objects are marked @Ignore, so Realm stores only tagStorageRaw. parseTagStorageRaw
 * rebuilds the storage and message from that string, and getTagStorageRaw re-encodes it. The
 * constructors derive the package, kit and subject IDs from the message, then call updateTagInfo
 * to fill the plain fields. The same state also moves through Android parcels, whose read and
 * write order must match field for field, and equality rests on the message's ECMID.
 */
package imc.database;

import android.os.Parcel;
import android.os.Parcelable;

import imc.cloud.api.RESTAPIG2;
import imc.exception.FatalParsingException;
import imc.tag.ECMMessage;
import imc.tag.ECMMessageFactory;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

/**
 * This class defines tag information record
 */
public class TagInfoRecord extends RealmObject implements Serializable, Parcelable{

    /**
     * Primary key; starts as "" and is set to the message's ECMID by updateTagInfo, so it stays ""
     * when no message is available.
     */
    @PrimaryKey
    private String tagID;
    private String packageID;
    private String kitID;
    /**
     * configLabel through tagAgeCount are copies of message values written by updateTagInfo; their
     * setters change only the copy, not tagMessage or tagStorage.
     */
    private String configLabel;
    private String tagLabel;
    private String ECMLabel;
    private String studyID;
    private String subjectID;
    // Participant UUID
    private String assignedParticipantUUID;
    private long finalizedTimestamp;
    private int eventCount;
    private int tagMode;
    private int tagSane;
    /**
     * Set to 1 for a Medic ECM, 2 for an eCap ECM and 0 otherwise, as chosen in updateTagInfo.
     */
    private int tagType;
    private long tagAgeCount;
    private boolean overrideDelete;

    /**
     * The persisted form of tagStorage: the storage's serialized bytes passed through
     * RealmDBManager.encode, or "" when there is no storage.
     */
    private String tagStorageRaw;

    /**
     * Not stored by Realm; rebuilt from tagStorageRaw by parseTagStorageRaw or derived from
     * tagStorage on demand by getTagMessage.
     */
    @Ignore
    private ECMMessage tagMessage;
    @Ignore
    private TagMessageStorage tagStorage;

    /**
     * Realm needs a public no-argument constructor; every ID except tagID starts null and there is
     * no storage or message until setters fill them.
     */
    public TagInfoRecord() {

        overrideDelete = false;
        tagStorageRaw = "";

        tagID = "";
        tagLabel = "";
        configLabel = "";
        ECMLabel = "";
        eventCount = 0;
        tagMode = 0;
        finalizedTimestamp = 0L;
        tagSane = 0;
        tagType = 0;
        tagAgeCount = 0L;
    }

    /**
     * tagMessage must not be null. Package and kit IDs come from the message, a non-empty patient
     * ID on the message replaces the subjectID argument, and the message is wrapped in
     * TagMessageStorageV1 so updateTagInfo can encode it into tagStorageRaw.
     */
    public TagInfoRecord(String studyID, String subjectID, ECMMessage tagMessage, boolean overrideDelete) {

        this.overrideDelete = false;
        tagStorageRaw = "";

        tagID = "";
        tagLabel = "";
        configLabel = "";
        ECMLabel = "";
        eventCount = 0;
        tagMode = 0;
        finalizedTimestamp = 0L;
        tagSane = 0;
        tagType = 0;
        tagAgeCount = 0L;

        if (null == tagMessage) {
            throw new NullPointerException();
        }

        this.studyID = studyID;
        this.packageID = generatePackageIDFromTagMessage(tagMessage);
        this.kitID = generateKitIDFromTagMessage(tagMessage);
        this.tagMessage = tagMessage;
        this.tagStorage = new TagMessageStorageV1(tagMessage);
        this.overrideDelete = overrideDelete;

        // Example: an empty patient ID on the tag with subjectID "S12" passes "S12" on, and
        // processSubjectIDForCG2 may still swap it for a participant UUID.
        this.subjectID = processSubjectIDForCG2(
                (null != tagMessage.getPatientID() && !tagMessage.getPatientID().isEmpty())?
                        tagMessage.getPatientID() : subjectID, this.studyID);

        updateTagInfo();
    }

    /**
     * Builds a record from stored tag bytes, with package and kit IDs supplied by the caller
     * instead of derived from the message.
     */
    public TagInfoRecord(String studyID, String subjectID, String packageID, String kitID, TagMessageStorage tagMessageStorage, boolean overrideDelete) {

        this.overrideDelete = false;
        this.tagStorageRaw = "";

        this.tagID = "";
        this.tagLabel = "";
        this.configLabel = "";
        this.ECMLabel = "";
        this.eventCount = 0;
        this.tagMode = 0;
        this.finalizedTimestamp = 0L;
        this.tagSane = 0;
        this.tagType = 0;
        this.tagAgeCount = 0L;

        this.packageID = packageID;
        this.studyID = studyID;
        this.kitID = kitID;
        this.tagStorage = tagMessageStorage;
        this.overrideDelete = overrideDelete;

        // The message is parsed from tagMessageStorage here and used on the next line, so the
        // storage must be non-null and must parse without a FatalParsingException.
        tagMessage = getTagMessage();
        this.subjectID = processSubjectIDForCG2(
                (null != tagMessage.getPatientID() && !tagMessage.getPatientID().isEmpty())?
                        tagMessage.getPatientID() : subjectID, this.studyID);

        updateTagInfo();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to either method must
     * be mirrored in the other.
     */
    public TagInfoRecord(Parcel in) {
        packageID = in.readString();
        studyID = in.readString();
        kitID = in.readString();
        subjectID = in.readString();
        assignedParticipantUUID = in.readString();
        tagMessage = (ECMMessage) in.readSerializable();
        tagStorage = (TagMessageStorage) in.readSerializable();
        // A message written as null is rebuilt from the storage just read, so the storage has to
        // be read before this check.
        if (null == tagMessage) {
            tagMessage = getTagMessage();
        }
        overrideDelete = in.readInt() == 1;
        tagStorageRaw = in.readString();
        tagID = in.readString();
        tagLabel = in.readString();
        configLabel = in.readString();
        ECMLabel = in.readString();
        eventCount = in.readInt();
        tagMode = in.readInt();
        finalizedTimestamp = in.readLong();
        tagSane = in.readInt();
        tagType = in.readInt();
        tagAgeCount = in.readLong();
    }

    /**
     * Returns the raw ID unchanged when RESTAPIG2 is disabled, when the raw ID is null, or when no
     * participant UUID is found for it in the project; otherwise the UUID found replaces it. The
     * result is stored as subjectID, not as assignedParticipantUUID.
     */
    private String processSubjectIDForCG2(String rawSubjectID, String projectIDCG2) {
        if (!RESTAPIG2.enabled) {
            return rawSubjectID;
        }

        if (null == rawSubjectID) {
            return null;
        }

        String tempParticipantUUID = RESTAPIG2.getParticipantUUIDByRefAndProjectID(rawSubjectID, projectIDCG2);
        if (null == tempParticipantUUID) {
            return rawSubjectID;
        }

        return tempParticipantUUID;
    }

    /**
     * Example: package ID "P1" on an eCap ECM with use count 3 gives "P1(BR3)"; any other ECM
     * keeps "P1". A missing or empty package ID falls back to the display ID, which gets no
     * suffix.
     */
    private String generatePackageIDFromTagMessage(ECMMessage tagMessage) {
        String tempString = tagMessage.getPackageID();
        if (null == tempString || (null != tempString && tempString.isEmpty())) {
            // No package ID: fall back to the ECM display ID
            return getECMDisplayID(tagMessage);
        }

        // eCap ECM: append the use count
        if (tagMessage.isECapECM()) {
            return tempString + "(BR" + tagMessage.getUseCount() + ")";
        }
        return tempString;
    }

    /**
     * Tries the kit ID first, then the package ID, then the display ID. The use-count suffix goes
     * on whichever of the first two is picked, so an empty kit ID with package "P7" on an eCap ECM
     * with use count 2 gives "P7(BR2)".
     */
    private String generateKitIDFromTagMessage(ECMMessage tagMessage) {
        String tempString = tagMessage.getKitID();

        if (null == tempString || (null != tempString && tempString.isEmpty())) {
            tempString = tagMessage.getPackageID();
            if (null == tempString || (null != tempString && tempString.isEmpty())) {
                // No kit ID and no package ID: fall back to the ECM display ID
                return getECMDisplayID(tagMessage);
            }
        }

        if (tagMessage.isECapECM()) {
            return tempString + "(BR" + tagMessage.getUseCount() + ")";
        }
        return tempString;
    }

    // if it is a eCap ECM, then the display ID is its ECMID
    private String getECMDisplayID(ECMMessage tagMessage) {
        if (tagMessage.isECapECM()) {
            return tagMessage.getECMID();
        }

        // A tag that is not eCap shows its raw numeric ID as a decimal string.
        return String.valueOf(tagMessage.getTagRawID());
    }

    public String getPackageID(){
        return this.packageID;
    }

    public String getKitID() {
        return this.kitID;
    }

    public String getSubjectID(){
        return this.subjectID;
    }

    public String getStudyID(){
        return this.studyID;
    }

    public String getAssignedParticipantUUID() {
        return assignedParticipantUUID;
    }

    public void setAssignedParticipantUUID(String assignedParticipantUUID) {
        this.assignedParticipantUUID = assignedParticipantUUID;
    }

    /**
     * Change current tag info to use the given String subjectID.
     * A patient ID stored on the tag takes precedence over replaceString.
     *
     * @param replaceString * change tag subject ID to replaceString
     *                      * If replaceString null, do not change subject ID
     */

    public void updateSubjectID(String replaceString){
        // Re-reads the message from the cache or from tagStorage, so a patient ID on the stored
        // tag still wins after the record has been reloaded.
        tagMessage = getTagMessage();

        if(null != tagMessage && null != tagMessage.getPatientID() && !tagMessage.getPatientID().isEmpty())
            this.subjectID = tagMessage.getPatientID();
        else if (null != replaceString && !replaceString.isEmpty()){
            this.subjectID = replaceString;
        }
    }

    public TagMessageStorage getTagMessageStorage() {
        return tagStorage;
    }


    /**
     * Returns the cached message when there is one; otherwise parses tagStorage again on every
     * call without caching the result. Returns null when there is no storage or parsing fails.
     */
    public ECMMessage getTagMessage() {
        if(tagMessage != null){
            return tagMessage;
        }else if (tagStorage != null) {
            try {
                ECMMessage tempTagMessage = ECMMessageFactory.getInstance().getECMMessage(
                        tagStorage.getDataBytes(),
                        tagStorage.getTagType(),
                        tagStorage.getRawID(),
                        tagStorage.getFinalizedUTS());
                return tempTagMessage;
            }  catch (FatalParsingException e) {
                e.printStackTrace();
                e.printStackTrace();
            }
        }

        return null;
    }

    public boolean getOverrideDelete() {
        return this.overrideDelete;
    }

    public void invalidateOverrideDelete() {
        overrideDelete = false;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Two records match when both yield a message and their ECMIDs have the same content; a String
     * matches when it equals this record's ECMID. A record with no parsable message equals
     * nothing.
     */
    public boolean equals(Object another){
        if (another instanceof TagInfoRecord){
            TagInfoRecord other = (TagInfoRecord)another;
            if(null != other.getTagMessage() && null != getTagMessage()) {
                return other.getTagMessage().getECMID().contentEquals(getTagMessage().getECMID());
            }
            else{
                return false;
            }
        }
        else if (another instanceof String){
            String tmpStr = (String)another;
            return (null != getTagMessage() && tmpStr.contentEquals(getTagMessage().getECMID()));
        }
        else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same ECMID that equals compares, so equal records share a hash; a record with
        // no message hashes to 0.
        ECMMessage message = getTagMessage();
        return (null != message) ? message.getECMID().hashCode() : 0;
    }

    /**
     * The order of writes here defines the parcel layout that the Parcel constructor reads back.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageID);
        dest.writeString(studyID);
        dest.writeString(kitID);
        dest.writeString(subjectID);
        dest.writeString(assignedParticipantUUID);
        // Both objects go through Java serialization, so ECMMessage and TagMessageStorage must be
        // Serializable.
        dest.writeSerializable(tagMessage);
        dest.writeSerializable(tagStorage);
        dest.writeInt(overrideDelete?1:0);
        dest.writeString(tagStorageRaw);
        dest.writeString(tagID);
        dest.writeString(tagLabel);
        dest.writeString(configLabel);
        dest.writeString(ECMLabel);
        dest.writeInt(eventCount);
        dest.writeInt(tagMode);
        dest.writeLong(finalizedTimestamp);
        dest.writeInt(tagSane);
        dest.writeInt(tagType);
        dest.writeLong(tagAgeCount);
    }

    public static final Parcelable.Creator<TagInfoRecord> CREATOR = new Parcelable.Creator<TagInfoRecord>() {
        @Override
        public TagInfoRecord createFromParcel(Parcel in) {
            return new TagInfoRecord(in);
        }

        @Override
        public TagInfoRecord[] newArray(int size) {
            return new TagInfoRecord[size];
        }
    };

    /**
     * Copies message values into the plain fields and leaves them unchanged when there is no
     * message; a null dose count becomes 0. The final getTagStorageRaw call runs for its side
     * effect of re-encoding tagStorage into tagStorageRaw, so the persisted string matches the
     * current storage.
     */
    public void updateTagInfo(){
        if(tagMessage != null){
            tagID = tagMessage.getECMID();
            tagLabel = tagMessage.getTagLabel();
            configLabel = tagMessage.getConfigLabel();
            ECMLabel = tagMessage.getECMLabel();
            eventCount = tagMessage.getDoseCount()==null?0:tagMessage.getDoseCount().intValue();
            tagMode = tagMessage.getTagMode().getValue();
            finalizedTimestamp = tagMessage.getFinalizedTimestamp();
            tagSane = tagMessage.isTagSane()?1:0;
            // Medic is tested first, so a message that reports both types is stored as 1.
            tagType = tagMessage.isMedicECM()?1:(tagMessage.isECapECM()?2:0);
            tagAgeCount = tagMessage.getTagAgeCount().longValue();
        }

        getTagStorageRaw();
    }

    /**
     * Decodes tagStorageRaw with RealmDBManager.decode, rebuilds the storage through
     * TagStorageFactory, then refreshes tagMessage. A null or empty string clears tagStorage but
     * leaves tagMessage as it was.
     */
    public void parseTagStorageRaw() {
        if(null != tagStorageRaw && !tagStorageRaw.isEmpty()) {
            tagStorage = TagStorageFactory.getTagMessageStorage(RealmDBManager.decode(tagStorageRaw));
            tagMessage = getTagMessage();
        }
        else{
            tagStorage = null;
        }
    }

    /**
     * Parses tagStorageRaw first because Realm does not persist the ignored storage field. The
     * copy is built through the storage constructor, which derives the subject ID and plain fields
     * again, and then takes the same raw string, which it parses once more.
     */
    public TagInfoRecord getOneCopy() {
        parseTagStorageRaw();
        TagInfoRecord tempRecord = new TagInfoRecord(studyID, subjectID, packageID, kitID,
                                     tagStorage, overrideDelete);

        tempRecord.setTagStorageRaw(tagStorageRaw);
        return tempRecord;
    }

    /**
     * Recomputes the string from tagStorage on each call instead of returning the stored value;
     * with no storage the field and the result become "".
     */
    public String getTagStorageRaw() {
        if (null == tagStorage) {
            tagStorageRaw = "";
        }
        else {
            tagStorageRaw = RealmDBManager.encode(tagStorage.getSerializedBytes());
        }

        return tagStorageRaw;
    }

    /**
     * Parses the new string at once, so tagStorage and tagMessage follow it.
     */
    public void setTagStorageRaw(String pTagStorageRaw) {
        tagStorageRaw = pTagStorageRaw;
        parseTagStorageRaw();
    }

    public void setPackageID(String pPackageID) {
        packageID = pPackageID;
    }

    public void setStudyID(String pStudyID) {
        studyID = pStudyID;
    }

    public void setKitID(String pKitID) {
        kitID = pKitID;
    }

    public void setSubjectID(String pSubjectID) {
        subjectID = pSubjectID;
    }

    /**
     * Replaces only the cached message; the plain fields change only when updateTagInfo runs.
     */
    public void setTagMessage(ECMMessage pTagMessage) {
        tagMessage = pTagMessage;
    }

    public TagMessageStorage getTagStorage() {
        return tagStorage;
    }

    /**
     * Leaves tagStorageRaw unchanged until getTagStorageRaw or updateTagInfo re-encodes it, and a
     * cached tagMessage still takes precedence in getTagMessage.
     */
    public void setTagStorage(TagMessageStorage pTagStorage) {
        tagStorage = pTagStorage;
    }

    public boolean isOverrideDelete() {
        return overrideDelete;
    }

    public void setOverrideDelete(boolean pOverrideDelete) {
        overrideDelete = pOverrideDelete;
    }

    public String getTagID() {
        return tagID;
    }

    public void setTagID(String pTagID) {
        tagID = pTagID;
    }

    public String getTagLabel() {
        return tagLabel;
    }

    public void setTagLabel(String pTagLabel) {
        tagLabel = pTagLabel;
    }

    public String getConfigLabel() {
        return configLabel;
    }

    public void setConfigLabel(String pConfigLabel) {
        configLabel = pConfigLabel;
    }

    public String getECMLabel() {
        return ECMLabel;
    }

    public void setECMLabel(String pECMLabel) {
        ECMLabel = pECMLabel;
    }

    public int getEventCount() {
        return eventCount;
    }

    public void setEventCount(int pEventCount) {
        eventCount = pEventCount;
    }

    public int getTagMode() {
        return tagMode;
    }

    public void setTagMode(int pTagMode) {
        tagMode = pTagMode;
    }

    public long getFinalizedTimestamp() {
        return finalizedTimestamp;
    }

    public void setFinalizedTimestamp(long pFinalizedTimestamp) {
        finalizedTimestamp = pFinalizedTimestamp;
    }

    public int getTagSane() {
        return tagSane;
    }

    public void setTagSane(int pTagSane) {
        tagSane = pTagSane;
    }

    public int getTagType() {
        return tagType;
    }

    public void setTagType(int pTagType) {
        tagType = pTagType;
    }

    public long getTagAgeCount() {
        return tagAgeCount;
    }

    public void setTagAgeCount(long pTagAgeCount) {
        tagAgeCount = pTagAgeCount;
    }
}
