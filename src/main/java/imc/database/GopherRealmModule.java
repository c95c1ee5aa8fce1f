/*
 * Declares MedicationNotification as the only class in the gopher Realm schema.
 */
package imc.database;

import imc.database.model.gopher.MedicationNotification;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {MedicationNotification.class}, library = true)
public class GopherRealmModule {
}
