/*
 * Migration and schema version for the gopher Realm. migrate only fetches the schema and changes
 * nothing. Equality and hash follow the static version, so freshly built configurations for one
 * file compare equal.
 */
package imc.database;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

class GopherMigration implements RealmMigration {
    protected static Long version = 1l;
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
        if (obj instanceof GopherMigration){
            GopherMigration _instance = (GopherMigration) obj;
            if(_instance.version == this.version)
                return true;
        }
        return super.equals(obj);
    }
}
