// Stand-in for Realm's RealmMigration: the migration callback a configuration names.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
