/*
 * Holds a participant record with its organization unit, roles and projects. saveObjectInfo stores
 * it through RESTAPIG2: each project first, then the participant's name and its mapping to a
 * project.
 */
package imc.database.model;

import imc.cloud.api.RESTAPIG2;

import java.util.ArrayList;
import java.util.List;

public class CG2Participant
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

    public void saveObjectInfo()
    {
        String projectID = null;
        // If several projects have the project type, the last one wins; if none has it, projectID
        // stays null and is passed on as null. Every project's type must be non-null, or equals
        // throws NullPointerException.
        for (int i = 0; i < projects.size(); i++)
        {
            CG2OrganizationType tempType = projects.get(i);
            if (tempType.type.equals(CG2OrganizationUnit.OU_Type_Project))
            {
                projectID = tempType.id;
            }

            tempType.saveObjectInfo();
        }

        // Stores ref as the name under the participant id, and runs even when id or ref is null.
        RESTAPIG2.saveNameByUUID(this.id, this.ref);
        RESTAPIG2.saveParticipantMapping(this.ref, projectID, this.id);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("CG2Participant{\n");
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
