/*
 * Holds a list of package-type rows, each a label with a config digest, and compares a local copy
 * with one received from the cloud to find which labels must be fetched again. Rows are kept
 * twice: in arrival order in a list, and by label in a map. Both constructors and addManifestRow
 * write to both structures so they stay in step. A manifest is built either empty and filled row
 * by row, or from a JSON array of two-element arrays. getPackageConfigsNeedingUpdate walks the
 * other manifest's list and looks each label up in this one's map.
 */
package imc.cloud.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PackageTypeManifest implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Rows in arrival order; a repeated label stays here twice even though the map keeps only the
     * later row.
     */
    private ArrayList<PackagTypeManifestRow> mPackageManifestList;
    /**
     * Label-to-row lookup; a later row with the same label replaces the earlier entry.
     */
    private HashMap<String, PackagTypeManifestRow> mPackageManifestHash;

    /**
     * A non-static inner class, so each row holds a reference to its enclosing manifest, and
     * serializing a row also serializes that manifest.
     */
    public class PackagTypeManifestRow implements Serializable
    {
        private String mPackageTypeName;
        private String mConfigDigest;

        public PackagTypeManifestRow(String packageTypeName, String configDigest)
        {
            mPackageTypeName = packageTypeName;
            mConfigDigest = configDigest;
        }

        public String getConfigLabel()
        {
            return mPackageTypeName;
        }

        public String getConfigDigest()
        {
            return mConfigDigest;
        }

        /**
         * Only the digests are compared, not the labels; a null digest on this row makes equals
         * throw NullPointerException.
         */
        public boolean isDifferent(PackagTypeManifestRow newRow)
        {
            // Update if current digest does not match digest we are checking against.
            return !getConfigDigest().equals(newRow.getConfigDigest());
        }

        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append(String.format("[%s, %s]", mPackageTypeName, mConfigDigest));
            return sb.toString();
        }
    }

    public PackageTypeManifest()
    {
        mPackageManifestList = new ArrayList<PackagTypeManifestRow>();
        mPackageManifestHash = new HashMap<String, PackagTypeManifestRow>();
    }

    public ArrayList<PackagTypeManifestRow> getPackageManifestList()
    {
        return mPackageManifestList;
    }

    public HashMap<String, PackagTypeManifestRow> getPackageManifestHash()
    {
        return mPackageManifestHash;
    }

    /**
     * Each element must be an array with the label at index 0 and the digest at index 1. An
     * element that is not an array, or lacks either entry, is skipped rather than failing the
     * whole parse. For example, [["a","d1"],5,["b","d2"]] yields rows a and b.
     */
    public PackageTypeManifest(JSONArray backendManifest)
    {
        ArrayList<PackagTypeManifestRow> packageManifestList = new ArrayList<PackagTypeManifestRow>();
        HashMap<String, PackagTypeManifestRow> packageManifestHash = new HashMap<String, PackagTypeManifestRow>();

        for (int i = 0; i < backendManifest.length(); i++)
        {
            PackagTypeManifestRow manifestRow;
            try
            {
                JSONArray configInfo = backendManifest.getJSONArray(i);
                manifestRow = new PackagTypeManifestRow(configInfo.getString(0), configInfo.getString(1));
            }
            catch (JSONException e)
            {
                continue;
            }
            packageManifestList.add(manifestRow);
            packageManifestHash.put(manifestRow.getConfigLabel(), manifestRow);
        }

        mPackageManifestList = packageManifestList;
        mPackageManifestHash = packageManifestHash;
    }

    public void addManifestRow(PackagTypeManifestRow row)
    {
        mPackageManifestList.add(row);
        mPackageManifestHash.put(row.getConfigLabel(), row);
    }

    /**
     * Returns null both for an unknown label and for a known row whose digest is null.
     */
    public String getManifestRowDigest(String configLabel)
    {
        if (!mPackageManifestHash.containsKey(configLabel))
            return null;
        return mPackageManifestHash.get(configLabel).getConfigDigest();
    }

    /**
     * A label is reported when it is missing here or its digest differs; labels found only in this
     * manifest are not reported. The result follows the cloud list's order, and a label repeated
     * there is reported once per repeat. For example, local {a:d1, b:d2} against cloud [a:d1,
     * b:d9, c:d3] gives [b, c]. A null cloud manifest returns null, not an empty list.
     */
    public ArrayList<String> getPackageConfigsNeedingUpdate(PackageTypeManifest manifestFromCloud)
    {
        ArrayList<String> packageConfigsNeedingUpdate = new ArrayList<String>();

        if (manifestFromCloud == null)  // something is wrong
            return null;

        for (PackagTypeManifestRow row : manifestFromCloud.getPackageManifestList())
        {
            if (!mPackageManifestHash.containsKey(row.getConfigLabel()))
                packageConfigsNeedingUpdate.add(row.getConfigLabel());
            else if (mPackageManifestHash.get(row.getConfigLabel()).isDifferent(row))
                packageConfigsNeedingUpdate.add(row.getConfigLabel());
        }

        return packageConfigsNeedingUpdate;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Rows are joined with no separator, e.g. [a, d1][b, d2].
        for (PackagTypeManifestRow row : mPackageManifestList)
            sb.append(row.toString());
        return sb.toString();
    }
}
