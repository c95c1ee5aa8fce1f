// Stand-in for Realm's RealmConfiguration: names the realm; the store lives only for the process, so no older schema ever needs a migration.
package io.realm;

public class RealmConfiguration {
    private final String name;

    private RealmConfiguration(String name) {
        this.name = name;
    }

    public String getRealmFileName() {
        return name;
    }

    public static class Builder {
        private String name = "default.realm";

        public Builder() {
            if (!Realm.initialized)
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /**
         * Modules, schema version, migration and deletion are ignored here, and the encryption key
         * is checked but not kept, unlike Realm.
         */
        public Builder modules(Object baseModule, Object... additionalModules) {
            return this;
        }

        public Builder encryptionKey(byte[] key) {
            if (key == null || key.length != 64)
                throw new IllegalArgumentException("The provided key must be 64 bytes.");
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(name);
        }
    }
}
