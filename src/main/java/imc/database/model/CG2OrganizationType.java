/*
 * Holds one organization or project entry and pushes its fields to RESTAPIG2, keyed by its id.
 */
package imc.database.model;

import imc.cloud.api.RESTAPIG2;

public class CG2OrganizationType
{
    public String id;
    public String name;
    public String type;
    public String ou_id;
    public String participant_view;

    /**
     * Does nothing without an id. Each field is saved only when it is present, and
     * participant_view must also be non-empty; type is never saved.
     */
    public void saveObjectInfo()
    {
        if (this.id == null)
        {
            return;
        }

        if (this.name != null)
            RESTAPIG2.saveNameByUUID(this.id, this.name);

        if (this.ou_id != null)
            RESTAPIG2.saveOUIDByProjectID(this.id, this.ou_id);

        if (this.participant_view != null && !this.participant_view.isEmpty())
            RESTAPIG2.saveProjectViewModeByProjectID(this.id, this.participant_view);
    }

    @Override
    public String toString()
    {
        // participant_view is left out of the text.
        StringBuilder builder = new StringBuilder();
        builder.append("CG2OrganizationType{\n");
        builder.append("id='").append(id).append('\'');
        builder.append("\n, name='").append(name).append('\'');
        builder.append("\n, type='").append(type).append('\'');
        builder.append("\n, ou_id='").append(ou_id).append('\'');
        builder.append("\n}");
        return builder.toString();
    }
}
