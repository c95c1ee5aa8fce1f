/*
 * Holds a provider record with the same fields as CG2Participant but no save method, so nothing
 * here reaches RESTAPIG2. toString prints every field, including the organization unit and
 * projects through their own toString.
 */
package imc.database.model;

import java.util.ArrayList;
import java.util.List;

public class CG2Provider
{
    public String id;
    public String url;
    public String ref;
    public CG2OrganizationUnit ou;
    public String user;
    public String zoneinfo;
    public String language;

    public List<String> roles = new ArrayList<>();
    public List<CG2OrganizationType> projects = new ArrayList<>();

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        // Unlike CG2Participant, there is no newline after the opening brace.
        builder.append("CG2Provider{");
        builder.append("id='").append(id).append('\'');
        builder.append("\n, url='").append(url).append('\'');
        builder.append("\n, ref='").append(ref).append('\'');
        builder.append("\n, ou=").append(ou);
        builder.append("\n, user='").append(user).append('\'');
        builder.append("\n, zoneinfo='").append(zoneinfo).append('\'');
        builder.append("\n, language='").append(language).append('\'');
        builder.append("\n, roles=").append(roles);
        builder.append("\n, projects=").append(projects);
        builder.append("\n}");
        return builder.toString();
    }
}
