package imc.database;

import imc.tag.MedicTagType;

import java.io.Serializable;

/**
 * This interface defines Tag message storage
 */
public interface TagMessageStorage extends Serializable {
    /**
     *
     * @return  Tag version
     */
    int getVersion();

    /**
     *
     * @return  Tag type
     */
    MedicTagType getTagType();

    /**
     *
     * @return  Cloud supported tag type
     */
    MedicTagType getCloudTagType();

    /**
     *
     * @return  Tag data bytes in this memory type
     */
    byte[] getDataBytes();

    /**
     *
     * @return  Protocol version
     */
    int getProtocolVersion();

    /**
     *
     * @return  Product version
     */
    int getProductVersion();

    /**
     *
     * @return  Raw tag ID
     */
    long getRawID();

    /**
     *
     * @return  Finalized timestamp
     */
    long getFinalizedUTS();

    /**
     *
     * @return  Session ID
     */
    int getSessionID();

    /**
     * Bytes given to the ECM message factory. Other methods supply the storage's type, raw ID and
     * timestamp.
     */
    byte[] getECMDataBytes();

    /**
     * TagInfoRecord encodes these bytes into tagStorageRaw, and TagStorageFactory must rebuild an
     * equivalent storage from them after decoding.
     */
    byte[] getSerializedBytes();

    byte[] getSerializedBytesForCloudStore();
}
