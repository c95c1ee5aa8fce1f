package imc.exception;

/**
 * Corrupt dose data; the XML it was parsed from is kept.
 */
public class DoseDataCorruptedException extends DataCorruptedException {
    /**
     * Constructor.
     * @param xml the xml string from which the dose data was parsed from
     */
    public DoseDataCorruptedException(final String xml) {
        super("Corruption was discovered in dose data.", xml);
    }
}
