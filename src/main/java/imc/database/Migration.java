/*
 * Schema version 4 and migration for the main certiscan Realm. migrate only fetches the schema.
 * Equality and hash follow the static version, so separately built configurations for the same
 * file stay equal.
 */
package imc.database;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

class Migration implements RealmMigration {
    protected static Long version = 4l;
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        realm.getSchema();


    }

    @Override
    public int hashCode() {
        return version.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Migration){
            Migration _instance = (Migration) obj;
            if(_instance.version == this.version)
                return true;
        }
        return super.equals(obj);
    }
}
