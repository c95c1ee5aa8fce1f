package imc.exception;

/**
 * Corrupt clinical metadata; the parsed XML stays available through getECMDebugingXML.
 */
public class ClinicalMetadataCorruptionException extends DataCorruptedException {
    /**
     * Constructor.
     * @param xml the xml string from which the clinical metadata was parsed from
     */
    public ClinicalMetadataCorruptionException(final String xml) {
        super("Corruption was discovered in clinical metadata.", xml);
    }
}
