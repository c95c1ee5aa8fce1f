/*
 * Holds one organization unit and the type strings that its type field and
 * CG2OrganizationType.type are compared against. toString prints all four instance fields on
 * separate lines.
 */
package imc.database.model;

public class CG2OrganizationUnit
{
    public String id;
    public String name;
    public String type;
    public String url;

    /**
     * These static fields are not final, so reassigning one changes every comparison that uses it.
     */
    public static String OU_Type_Division = "ou.division";
    public static String OU_Type_Location = "ou.location";
    public static String OU_Type_Office = "ou.office";
    public static String OU_Type_Organization = "ou.organization";
    public static String OU_Type_Project = "ou.project";

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("CG2OrganizationUnit{\n");
        builder.append("id='").append(id).append('\'');
        builder.append("\n, name='").append(name).append('\'');
        builder.append("\n, type='").append(type).append('\'');
        builder.append("\n, url='").append(url).append('\'');
        builder.append("\n}");
        return builder.toString();
    }
}
