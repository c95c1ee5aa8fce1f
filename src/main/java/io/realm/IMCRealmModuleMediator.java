/*
 * Routes Realm persistence operations for six model classes to the per-class proxy types. It picks
 * the target by comparing the requested class, or the object's dispatch class, against each model
 * class in turn. A fixed set built once in a static block backs getModelClasses. The same six-way
 * if-else chain recurs in the column-info, naming, instantiation, copy, insert, JSON and
 * detached-copy methods, and in each of them a class matching no branch reaches
 * getMissingProxyClassException. For objects, a RealmObjectProxy instance is routed by its
 * superclass, so proxy and plain model instances of one type take the same branch.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.annotations.RealmModule;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Row;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@RealmModule
class IMCRealmModuleMediator extends RealmProxyMediator {

    /**
     * Holds the six model classes accepted by this mediator, and is the single instance returned
     * by getModelClasses. A class added to a dispatch chain but not here, or here but not to a
     * chain, leaves the two out of step.
     */
    private static final Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // The capacity 6 is rounded up by HashMap to a table of 8 with threshold 8 * 0.75 = 6, so
        // the six adds below fit without a resize.
        Set<Class<? extends RealmModel>> modelClasses = new HashSet<Class<? extends RealmModel>>(6);
        modelClasses.add(imc.database.TagInfoRecord.class);
        modelClasses.add(imc.cloud.api.TreatmentRegimenRecord.class);
        modelClasses.add(imc.cloud.api.SubjectTreatmentRegimenRecord.class);
        modelClasses.add(imc.database.model.CG2User.class);
        modelClasses.add(imc.database.StudySubject.class);
        modelClasses.add(imc.database.StudySiteSubject.class);
        // Only the unmodifiable view is published and the local set is never kept elsewhere, so
        // the contents are fixed after class initialisation and callers mutating it get
        // UnsupportedOperationException.
        MODEL_CLASSES = Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a fresh map on every call, keyed by the same six classes as MODEL_CLASSES, pairing
     * each class with the schema info its proxy reports as expected.
     */
    @Override
    public Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // The capacity 6 is rounded up by HashMap to a table of 8 with threshold 6, so the six
        // puts below fit without a resize.
        Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(6);
        infoMap.put(imc.database.TagInfoRecord.class, imc_database_TagInfoRecordRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(imc.cloud.api.TreatmentRegimenRecord.class, imc_cloud_api_TreatmentRegimenRecordRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(imc.cloud.api.SubjectTreatmentRegimenRecord.class, imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(imc.database.model.CG2User.class, imc_database_model_CG2UserRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(imc.database.StudySubject.class, imc_database_StudySubjectRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(imc.database.StudySiteSubject.class, imc_database_StudySiteSubjectRealmProxy.getExpectedObjectSchemaInfo());
        return infoMap;
    }

    /**
     * Delegates column-info creation to the proxy for the given class, passing the shared schema
     * info through unchanged.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // The call to checkClass runs before any branch, so the trailing throw is reached only for
        // a class it lets through that matches none of the six.
        checkClass(clazz);

        // Matching uses equals on the exact Class object. A subclass of a model class therefore
        // matches no branch here and falls to the missing-proxy exception.
        if (clazz.equals(imc.database.TagInfoRecord.class)) {
            return imc_database_TagInfoRecordRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
            return imc_cloud_api_TreatmentRegimenRecordRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
            return imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(imc.database.model.CG2User.class)) {
            return imc_database_model_CG2UserRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(imc.database.StudySubject.class)) {
            return imc_database_StudySubjectRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
            return imc_database_StudySiteSubjectRealmProxy.createColumnInfo(schemaInfo);
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Returns the model's name without its package, e.g. imc.database.model.CG2User yields
     * "CG2User". These literals must stay in step with the class list if a model is renamed.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        if (clazz.equals(imc.database.TagInfoRecord.class)) {
            return "TagInfoRecord";
        } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
            return "TreatmentRegimenRecord";
        } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
            return "SubjectTreatmentRegimenRecord";
        } else if (clazz.equals(imc.database.model.CG2User.class)) {
            return "CG2User";
        } else if (clazz.equals(imc.database.StudySubject.class)) {
            return "StudySubject";
        } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
            return "StudySiteSubject";
        }
        throw getMissingProxyClassException(clazz);
    }

    /**
     * Builds an empty proxy instance for the class, with the realm, row, column info,
     * default-value flag and excluded fields staged in the object context while the constructor
     * runs.
     */
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The same context object is both filled and cleared in this method, so the staged values
        // exist only for the duration of one proxy construction.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // The context is set before checkClass and before the constructor, so the proxy sees
            // these values when it is built. Passing a baseRealm that is not a BaseRealm fails
            // with ClassCastException here, and the finally block still runs.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            checkClass(clazz);

            if (clazz.equals(imc.database.TagInfoRecord.class)) {
                return clazz.cast(new imc_database_TagInfoRecordRealmProxy());
            } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
                return clazz.cast(new imc_cloud_api_TreatmentRegimenRecordRealmProxy());
            } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
                return clazz.cast(new imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy());
            } else if (clazz.equals(imc.database.model.CG2User.class)) {
                return clazz.cast(new imc_database_model_CG2UserRealmProxy());
            } else if (clazz.equals(imc.database.StudySubject.class)) {
                return clazz.cast(new imc_database_StudySubjectRealmProxy());
            } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
                return clazz.cast(new imc_database_StudySiteSubjectRealmProxy());
            }
            throw getMissingProxyClassException(clazz);
        } finally {
            // Clearing in finally empties the context on every exit path, including the
            // missing-proxy throw and any failure in checkClass or a constructor. Without it,
            // stale row and realm values would remain for the next construction.
            objectContext.clear();
        }
    }

    /**
     * Returns the same unmodifiable instance on every call, with no copy made.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies obj into the realm, or updates a matching stored object when update is true. It
     * fetches that class's column info from the realm schema and hands it to the proxy along with
     * the caller's cache and import flags.
     */
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (obj instanceof RealmObjectProxy) ? (Class<E>) obj.getClass().getSuperclass() : (Class<E>) obj.getClass();

        if (clazz.equals(imc.database.TagInfoRecord.class)) {
            // The schema's column info is cast to the proxy's specific column-info type. This
            // relies on the schema having been built from createColumnInfo above for the same
            // class.
            return clazz.cast(imc_database_TagInfoRecordRealmProxy.copyOrUpdate(realm, (imc_database_TagInfoRecordRealmProxy.TagInfoRecordColumnInfo) realm.getSchema().getColumnInfo(imc.database.TagInfoRecord.class), (imc.database.TagInfoRecord) obj, update, cache, flags));
        } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
            return clazz.cast(imc_cloud_api_TreatmentRegimenRecordRealmProxy.copyOrUpdate(realm, (imc_cloud_api_TreatmentRegimenRecordRealmProxy.TreatmentRegimenRecordColumnInfo) realm.getSchema().getColumnInfo(imc.cloud.api.TreatmentRegimenRecord.class), (imc.cloud.api.TreatmentRegimenRecord) obj, update, cache, flags));
        } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
            return clazz.cast(imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.copyOrUpdate(realm, (imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.SubjectTreatmentRegimenRecordColumnInfo) realm.getSchema().getColumnInfo(imc.cloud.api.SubjectTreatmentRegimenRecord.class), (imc.cloud.api.SubjectTreatmentRegimenRecord) obj, update, cache, flags));
        } else if (clazz.equals(imc.database.model.CG2User.class)) {
            return clazz.cast(imc_database_model_CG2UserRealmProxy.copyOrUpdate(realm, (imc_database_model_CG2UserRealmProxy.CG2UserColumnInfo) realm.getSchema().getColumnInfo(imc.database.model.CG2User.class), (imc.database.model.CG2User) obj, update, cache, flags));
        } else if (clazz.equals(imc.database.StudySubject.class)) {
            return clazz.cast(imc_database_StudySubjectRealmProxy.copyOrUpdate(realm, (imc_database_StudySubjectRealmProxy.StudySubjectColumnInfo) realm.getSchema().getColumnInfo(imc.database.StudySubject.class), (imc.database.StudySubject) obj, update, cache, flags));
        } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
            return clazz.cast(imc_database_StudySiteSubjectRealmProxy.copyOrUpdate(realm, (imc_database_StudySiteSubjectRealmProxy.StudySiteSubjectColumnInfo) realm.getSchema().getColumnInfo(imc.database.StudySiteSubject.class), (imc.database.StudySiteSubject) obj, update, cache, flags));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts one object through its proxy, threading the caller's cache map of objects to Long
     * values through so repeated objects within a larger insert share entries.
     */
    @Override
    public void insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        // Same dispatch rule as copyOrUpdate: superclass for a RealmObjectProxy, own class
        // otherwise.
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(imc.database.TagInfoRecord.class)) {
            imc_database_TagInfoRecordRealmProxy.insert(realm, (imc.database.TagInfoRecord) object, cache);
        } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
            imc_cloud_api_TreatmentRegimenRecordRealmProxy.insert(realm, (imc.cloud.api.TreatmentRegimenRecord) object, cache);
        } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
            imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.insert(realm, (imc.cloud.api.SubjectTreatmentRegimenRecord) object, cache);
        } else if (clazz.equals(imc.database.model.CG2User.class)) {
            imc_database_model_CG2UserRealmProxy.insert(realm, (imc.database.model.CG2User) object, cache);
        } else if (clazz.equals(imc.database.StudySubject.class)) {
            imc_database_StudySubjectRealmProxy.insert(realm, (imc.database.StudySubject) object, cache);
        } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
            imc_database_StudySiteSubjectRealmProxy.insert(realm, (imc.database.StudySiteSubject) object, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Bulk insert that routes every element by the class of the first one.
     */
    @Override
    public void insert(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache is created per call and shared by both the single-object insert and the
        // iterator insert below. Its initial capacity is the collection size.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection skips everything: nothing is inserted and no exception is thrown,
        // not even for an unknown class.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();
            // Example: for a list of three TagInfoRecord objects, the first is inserted here. The
            // iterator, now positioned at the second element, is then passed on so that proxy
            // inserts the remaining two.
            if (clazz.equals(imc.database.TagInfoRecord.class)) {
                imc_database_TagInfoRecordRealmProxy.insert(realm, (imc.database.TagInfoRecord) object, cache);
            } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
                imc_cloud_api_TreatmentRegimenRecordRealmProxy.insert(realm, (imc.cloud.api.TreatmentRegimenRecord) object, cache);
            } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
                imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.insert(realm, (imc.cloud.api.SubjectTreatmentRegimenRecord) object, cache);
            } else if (clazz.equals(imc.database.model.CG2User.class)) {
                imc_database_model_CG2UserRealmProxy.insert(realm, (imc.database.model.CG2User) object, cache);
            } else if (clazz.equals(imc.database.StudySubject.class)) {
                imc_database_StudySubjectRealmProxy.insert(realm, (imc.database.StudySubject) object, cache);
            } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
                imc_database_StudySiteSubjectRealmProxy.insert(realm, (imc.database.StudySiteSubject) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // A single-element collection stops after the first insert. Otherwise the remaining
            // elements are handed to the same proxy that took the first, with no per-element class
            // check in this method.
            if (iterator.hasNext()) {
                if (clazz.equals(imc.database.TagInfoRecord.class)) {
                    imc_database_TagInfoRecordRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
                    imc_cloud_api_TreatmentRegimenRecordRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
                    imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(imc.database.model.CG2User.class)) {
                    imc_database_model_CG2UserRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(imc.database.StudySubject.class)) {
                    imc_database_StudySubjectRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
                    imc_database_StudySiteSubjectRealmProxy.insert(realm, iterator, cache);
                } else {
                    // This branch is reached only if clazz matched none of the six, which the
                    // first chain would already have rejected with the same exception.
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Per-object insert-or-update. Routing and cache handling mirror the single-object insert,
     * with the proxy's insertOrUpdate used instead of insert.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, Map<RealmModel, Long> cache) {
        // Same dispatch rule as copyOrUpdate: superclass for a RealmObjectProxy, own class
        // otherwise.
        @SuppressWarnings("unchecked") Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(imc.database.TagInfoRecord.class)) {
            imc_database_TagInfoRecordRealmProxy.insertOrUpdate(realm, (imc.database.TagInfoRecord) obj, cache);
        } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
            imc_cloud_api_TreatmentRegimenRecordRealmProxy.insertOrUpdate(realm, (imc.cloud.api.TreatmentRegimenRecord) obj, cache);
        } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
            imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.insertOrUpdate(realm, (imc.cloud.api.SubjectTreatmentRegimenRecord) obj, cache);
        } else if (clazz.equals(imc.database.model.CG2User.class)) {
            imc_database_model_CG2UserRealmProxy.insertOrUpdate(realm, (imc.database.model.CG2User) obj, cache);
        } else if (clazz.equals(imc.database.StudySubject.class)) {
            imc_database_StudySubjectRealmProxy.insertOrUpdate(realm, (imc.database.StudySubject) obj, cache);
        } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
            imc_database_StudySiteSubjectRealmProxy.insertOrUpdate(realm, (imc.database.StudySiteSubject) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Bulk insert-or-update with the same shape as bulk insert: the first element sets the class,
     * is processed alone, and the rest of the iterator goes to the same proxy.
     */
    @Override
    public void insertOrUpdate(Realm realm, Collection<? extends RealmModel> objects) {
        Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // One cache, sized to the collection, serves both the first-element call and the iterator
        // call.
        Map<RealmModel, Long> cache = new HashMap<RealmModel, Long>(objects.size());
        // An empty collection does nothing and throws nothing.
        if (iterator.hasNext()) {
            //  access the first element to figure out the clazz for the routing below
            object = iterator.next();
            // This cast is correct because obj is either
            // generated by RealmProxy or the original type extending directly from RealmObject
            @SuppressWarnings("unchecked") Class<RealmModel> clazz = (object instanceof RealmObjectProxy) ? (Class<RealmModel>) object.getClass().getSuperclass() : (Class<RealmModel>) object.getClass();
            if (clazz.equals(imc.database.TagInfoRecord.class)) {
                imc_database_TagInfoRecordRealmProxy.insertOrUpdate(realm, (imc.database.TagInfoRecord) object, cache);
            } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
                imc_cloud_api_TreatmentRegimenRecordRealmProxy.insertOrUpdate(realm, (imc.cloud.api.TreatmentRegimenRecord) object, cache);
            } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
                imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.insertOrUpdate(realm, (imc.cloud.api.SubjectTreatmentRegimenRecord) object, cache);
            } else if (clazz.equals(imc.database.model.CG2User.class)) {
                imc_database_model_CG2UserRealmProxy.insertOrUpdate(realm, (imc.database.model.CG2User) object, cache);
            } else if (clazz.equals(imc.database.StudySubject.class)) {
                imc_database_StudySubjectRealmProxy.insertOrUpdate(realm, (imc.database.StudySubject) object, cache);
            } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
                imc_database_StudySiteSubjectRealmProxy.insertOrUpdate(realm, (imc.database.StudySiteSubject) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // With exactly one element the iterator is already exhausted, so only the
            // single-object call above runs.
            if (iterator.hasNext()) {
                if (clazz.equals(imc.database.TagInfoRecord.class)) {
                    imc_database_TagInfoRecordRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
                    imc_cloud_api_TreatmentRegimenRecordRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
                    imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(imc.database.model.CG2User.class)) {
                    imc_database_model_CG2UserRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(imc.database.StudySubject.class)) {
                    imc_database_StudySubjectRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
                    imc_database_StudySiteSubjectRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Creates, or updates when update is true, an object of the requested class from a JSONObject.
     * The proxy does the parsing, and any JSONException propagates unchanged to the caller.
     */
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        // The requested class, not the JSON content, selects the proxy, so the same JSON read
        // under two classes goes to two different proxies.
        checkClass(clazz);

        if (clazz.equals(imc.database.TagInfoRecord.class)) {
            return clazz.cast(imc_database_TagInfoRecordRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
            return clazz.cast(imc_cloud_api_TreatmentRegimenRecordRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
            return clazz.cast(imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(imc.database.model.CG2User.class)) {
            return clazz.cast(imc_database_model_CG2UserRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(imc.database.StudySubject.class)) {
            return clazz.cast(imc_database_StudySubjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
            return clazz.cast(imc_database_StudySiteSubjectRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates an object of the requested class by reading from the JsonReader through that class's
     * proxy. IOException from the reader propagates, and the reader's position after a failure is
     * left to the proxy.
     */
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader) throws IOException {
        checkClass(clazz);

        if (clazz.equals(imc.database.TagInfoRecord.class)) {
            return clazz.cast(imc_database_TagInfoRecordRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
            return clazz.cast(imc_cloud_api_TreatmentRegimenRecordRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
            return clazz.cast(imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(imc.database.model.CG2User.class)) {
            return clazz.cast(imc_database_model_CG2UserRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(imc.database.StudySubject.class)) {
            return clazz.cast(imc_database_StudySubjectRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
            return clazz.cast(imc_database_StudySiteSubjectRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Produces an unmanaged copy of a realm object, bounded by maxDepth, sharing the cache across
     * nested copies so an object reached twice is copied once per cached entry.
     */
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // This cast is correct because obj is either
        // generated by RealmProxy or the original type extending directly from RealmObject
        @SuppressWarnings("unchecked") Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(imc.database.TagInfoRecord.class)) {
            // Each proxy call starts at depth 0, so maxDepth counts levels below the top object
            // passed in here.
            return clazz.cast(imc_database_TagInfoRecordRealmProxy.createDetachedCopy((imc.database.TagInfoRecord) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(imc.cloud.api.TreatmentRegimenRecord.class)) {
            return clazz.cast(imc_cloud_api_TreatmentRegimenRecordRealmProxy.createDetachedCopy((imc.cloud.api.TreatmentRegimenRecord) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(imc.cloud.api.SubjectTreatmentRegimenRecord.class)) {
            return clazz.cast(imc_cloud_api_SubjectTreatmentRegimenRecordRealmProxy.createDetachedCopy((imc.cloud.api.SubjectTreatmentRegimenRecord) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(imc.database.model.CG2User.class)) {
            return clazz.cast(imc_database_model_CG2UserRealmProxy.createDetachedCopy((imc.database.model.CG2User) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(imc.database.StudySubject.class)) {
            return clazz.cast(imc_database_StudySubjectRealmProxy.createDetachedCopy((imc.database.StudySubject) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(imc.database.StudySiteSubject.class)) {
            return clazz.cast(imc_database_StudySiteSubjectRealmProxy.createDetachedCopy((imc.database.StudySiteSubject) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Always returns true, with no dependence on any state of this mediator.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
