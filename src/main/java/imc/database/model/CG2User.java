/*
 * Keeps the signed-in user as a Realm object. save replaces whatever user rows exist with this
 * one, and getCurrentUser reads the first row back as a detached copy. Both need
 * AppAuthManager.AppContext to be set. Each call opens and closes its own Realm instance, so no
 * managed object outlives the call.
 */
package imc.database.model;

import android.content.Context;

import imc.cloud.appauth.AppAuthManager;
import imc.database.RealmDBManager;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.RealmResults;

// CG2 user stored as a Realm object
public class CG2User extends RealmObject
{
    public String id;
    public String email;
    public String url;
    public boolean is_active;
    public String sub;
    public String name;
    public String first_name;
    public String last_name;
    public String verified_email;
    public String zoneinfo;
    public String language;

    public RealmList<String> groups;
    public RealmList<String> participant_urls;
    public RealmList<String> provider_urls;

    /**
     * The lists start empty so getOneCopy can add to them; a user built this way is unmanaged
     * until it is copied into Realm.
     */
    public CG2User()
    {
        this.groups = new RealmList<>();
        this.participant_urls = new RealmList<>();
        this.provider_urls = new RealmList<>();
    }

    /**
     * Builds a new unmanaged user with the same field values and list contents. getCurrentUser
     * relies on this because the Realm that owns a queried object is closed before returning, and
     * a managed object cannot be read after that.
     */
    public CG2User getOneCopy()
    {
        CG2User user = new CG2User();
        user.id = this.id;
        user.email = this.email;
        user.url = this.url;
        user.is_active = this.is_active;
        user.sub = this.sub;
        user.name = this.name;
        user.first_name = this.first_name;
        user.last_name = this.last_name;
        user.verified_email = this.verified_email;
        user.zoneinfo = this.zoneinfo;
        user.language = this.language;

        for (int i = 0; i < this.groups.size(); i++)
            user.groups.add(this.groups.get(i));

        for (int i = 0; i < this.participant_urls.size(); i++)
            user.participant_urls.add(this.participant_urls.get(i));

        for (int i = 0; i < this.provider_urls.size(); i++)
            user.provider_urls.add(this.provider_urls.get(i));

        return user;
    }

    public void save()
    {
        Context context = AppAuthManager.AppContext;
        // Without a context the save is silently skipped.
        if (context == null)
        {
            // Need to have context for Realm DB...
            return;
        }

        Realm backgroundThreadRealm = RealmDBManager.getRealmDB(context, false);

        try
        {
            // Existing rows are queried before the transaction and deleted inside it, so the
            // delete and the insert commit together and leave only this user.
            RealmResults<CG2User> curUsers = backgroundThreadRealm.where(CG2User.class).findAll();
            backgroundThreadRealm.beginTransaction();
            if (curUsers != null)
                curUsers.deleteAllFromRealm();

            // Inserts a managed copy; this instance stays unmanaged, and later changes to it are
            // not stored until save runs again.
            backgroundThreadRealm.copyToRealm(this);
            backgroundThreadRealm.commitTransaction();
        }
        finally
        {
            // Runs whether or not the transaction succeeded, so each call closes the instance it
            // opened.
            backgroundThreadRealm.close();
        }
    }

    public static CG2User getCurrentUser()
    {
        Context context = AppAuthManager.AppContext;
        if (context == null)
        {
            // Need to have context for Realm DB...
            return null;
        }

        Realm backgroundThreadRealm = RealmDBManager.getRealmDB(context, false);

        try
        {
            // Returns the first stored row, which save leaves as the only one; the result is null
            // when the table is empty.
            CG2User user = backgroundThreadRealm.where(CG2User.class).findFirst();
            if (user == null)
            {
                return null;
            }

            // The copy is made before the finally block closes the Realm.
            return user.getOneCopy();
        }
        finally
        {
            backgroundThreadRealm.close();
        }
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("CG2User{");
        builder.append("email='").append(email).append('\'');
        builder.append("\n, url='").append(url).append('\'');
        builder.append("\n, is_active=").append(is_active);
        builder.append("\n, sub='").append(sub).append('\'');
        builder.append("\n, name='").append(name).append('\'');
        builder.append("\n, first_name='").append(first_name).append('\'');
        builder.append("\n, last_name='").append(last_name).append('\'');
        builder.append("\n, verified_email='").append(verified_email).append('\'');
        builder.append("\n, zoneinfo='").append(zoneinfo).append('\'');
        builder.append("\n, language='").append(language).append('\'');
        builder.append("\n, groups=").append(groups);
        builder.append("\n, participant_urls=").append(participant_urls);
        builder.append("\n, provider_urls=").append(provider_urls);
        builder.append("\n}");
        return builder.toString();
    }
}
