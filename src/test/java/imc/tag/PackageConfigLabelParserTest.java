/*
 * Checks that PackageConfigLabelParser splits a config label on "@#" and how it fills in the
 * generic flag.
 */
package imc.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PackageConfigLabelParserTest {
    @Test
    public void medicLabelGivesCommodityMedicationAndGenericFlag() {
        // The label gives commodity C and line map MAP<MED>; the medication MED comes from inside
        // the angle brackets, and with true the flag reads 1.
        PackageConfigLabelParser label = new PackageConfigLabelParser("C@#MAP<MED>@#3", true);
        assertEquals("C", label.getCommodityID());
        assertEquals("MAP<MED>", label.getLineMapIdentifier());
        assertEquals("MED", label.getMedicationID());
        assertEquals(1, label.isGenericPackage());
    }

    @Test
    public void emptyLabelKeepsEachProductsDefault() {
        // An empty label leaves the commodity null; the generic flag then depends on the second
        // argument, 0 for true and 1 for false.
        PackageConfigLabelParser medic = new PackageConfigLabelParser("", true);
        assertNull(medic.getCommodityID());
        assertEquals(0, medic.isGenericPackage());
        assertEquals(1, new PackageConfigLabelParser(null, false).isGenericPackage());
    }
}
