// Stand-in for Realm's DynamicRealm: the stand-in never migrates (its store lives only for the process), so none is made.
package io.realm;

public final class DynamicRealm {
    private DynamicRealm() {
    }

    public void getSchema() {
    }
}
