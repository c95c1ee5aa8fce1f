/*
 * Connects the app to three cloud services whose base URLs come from string resources: a data
 * service for tags and regimens, an account service for users, members and invite codes, and a
 * report service for organization-unit search. Each network call gets a refreshed access token
 * from AppAuthManager, sends the request through the given MedicRestAPIHTTP, reads the org.json
 * reply with null-tolerant helpers and returns results by filling the caller's Bundle. Static
 * helpers keep lookup tables in SharedPreferences that registration and tag upload write and read.
 * Paged lists are fetched page by page until the reply's current page reaches its total.
 */
package imc.cloud.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import imc.cloud.R;
import imc.cloud.appauth.AppAuthManager;
import imc.cloud.exceptions.AuthorizationRequestException;
import imc.cloud.exceptions.CloudAPIException;
import imc.cloud.exceptions.DeprecatedRequestException;
import imc.cloud.exceptions.InternalServerException;
import imc.cloud.exceptions.JSONResponseMalformedException;
import imc.cloud.exceptions.NoMembersException;
import imc.cloud.exceptions.PackageMismatchException;
import imc.cloud.exceptions.PackageTDVDatedException;
import imc.cloud.exceptions.UnauthorizedException;
import imc.cloud.util.IDList;
import imc.cloud.util.SubjectSiteMap;
import imc.cloud.util.TagInfoRecordList;
import imc.database.RealmDBManager;
import imc.database.TagInfoRecord;
import imc.database.TagMessageStorageV1;
import imc.database.model.CG2OrganizationType;
import imc.database.model.CG2OrganizationUnit;
import imc.database.model.CG2Participant;
import imc.database.model.CG2Provider;
import imc.database.model.CG2User;
import imc.tag.MessageLogging;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance holds only the three base URLs read at construction. All cached lookups live in
 * the static SharedPreferences helpers, so separate instances from getInstance see the same saved
 * mode, names and mappings. Network methods throw CloudAPIException subtypes for unusable replies,
 * while several per-item parse errors are only printed and skipped.
 */
public class RESTAPIG2 implements RESTAPIInterface {
    /**
     * Read on every getInstance call; setting it false makes later calls return a RESTAPI object
     * instead, while instances already handed out keep using these endpoints.
     */
    public static boolean enabled = true;
    public static final String ParticipantViewTypeFull = "full";
    public static final String ParticipantViewTypeGoMode = "go-mode";
    public static final String ParticipantViewTypeForbid = "forbid";
    public static String NoPassword = "NoPassword";
    /**
     * Sentinel compared by equals against the tag record's assigned participant UUID in
     * sendTagData; a match sends JSON null for both participant_uuid and participant_id,
     * overriding any UUID or name resolved earlier in that method.
     */
    public static String NoPatientID = "*&^$@@$%&*NoPatientIDAndUUID@#$%^&*";

    /**
     * Paths appended to the data base URL. Data_API_Patient_Regimen serves both as a paged list
     * endpoint and, with a regimen UUID and a slash appended, as a single-record endpoint.
     */
    private static final String Data_API_Tag_Set = "/api/tag/storage/";
    private static final String Data_API_Tag_Get_Manifest = "/api/tag/manifest/";
    private static final String Data_API_Tag_GetList = "/api/tag/bulk/";
    private static final String Data_API_Regimen_Template_Data = "/api/regimen/regimen/";
    private static final String Data_API_Regimen_Get_Manifest = "/api/regimen/manifest/";
    /**
     * Has package access rather than private, so code elsewhere in imc.cloud.api can read it.
     */
    static final String Data_API_Patient_Regimen_Manifest = "/api/regimen/patient/manifest/";
    private static final String Data_API_Patient_Regimen = "/api/regimen/patient/regimen/";

    /**
     * Paths appended to the account base URL. The invite-code path equals the user path;
     * associateInviteCode appends the user UUID and a slash to it.
     */
    private static final String Account_API_User = "/api/account/user/";
    private static final String Account_API_Participant = "/api/member/participant/";
    private static final String Account_API_Provider = "/api/member/provider/";
    private static final String Account_API_Project = "/api/ou/project/";
    private static final String Account_API_Associate_Invite_Code = "/api/account/user/";
    /**
     * Goes on the report base URL and, unlike the other paths, has no trailing slash;
     * getProjectList and getOUInfo both query it.
     */
    private static final String Report_API_Search_OU = "/api/search/ou";

    /**
     * Sent as the page_size query value by the paged requests; the loops stop once the reply's
     * pages.page.current is at least pages.page.total, so 120 items take three requests.
     */
    private static final String Default_Page_Size = "50";

    private static final String Key_Page = "page";
    private static final String Key_Page_Size = "page_size";

    /**
     * Prefixes joined with the real ids by generateKey. Key_ProjectID_OUID_Mapping,
     * Key_ProjectID_ViewMode_Mapping, Key_Last_Username and Key_Is_Patient_Mode also name the
     * SharedPreferences files they are stored in.
     */
    private static final String Key_UUID_Name_Mapping = "Key_UUID_Name_Mapping";
    private static final String Key_ProjectID_OUID_Mapping = "Key_ProjectID_OUID_Mapping";
    private static final String Key_ProjectID_ViewMode_Mapping = "Key_ProjectID_ViewMode_Mapping";

    private static final String Key_Ref_ProjectID_UUID_Mapping = "Key_Ref_ProjectID_UUID_Mapping";
    private static final String Key_Last_Username = "Key_Last_Username";
    /**
     * Stored in the Key_Last_Username preferences file next to the username, not in a file of its
     * own.
     */
    private static final String Key_IDToken_Sub = "Key_IDToken_Sub";
    private static final String Key_Is_Patient_Mode = "Key_Is_Patient_Mode";



    /**
     * Builds a flat preference key from a prefix and two ids separated by two fixed marker
     * strings, so id pairs such as "ab","c" and "a","bc" give different keys where plain
     * concatenation would not. A null id is concatenated as the text "null", and an empty key2
     * leaves the key ending in the second marker.
     */
    private static String generateKey(String prefix, String key1, String key2) {
        return prefix + "@#$%&@#$" + key1 + "*&^^%#@" + key2;
    }

    /**
     * Stores the mode read by isPatientMode; registerSubjectMemberWithAPIID writes true for
     * participant accounts and false for provider accounts. Without an application context the
     * call does nothing, so isPatientMode keeps its previous answer.
     */
    public static void updateUserMode(boolean isPatient_Mode) {
        Context context = AppAuthManager.AppContext;
        if(context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences(Key_Is_Patient_Mode, Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean(Key_Is_Patient_Mode, isPatient_Mode).apply();
    }

    /**
     *
     * @return return null if can't be determined. otherwise TRUE or FALSE
     */
    public static Boolean isPatientMode() {
        // contains is checked before getBoolean because getBoolean would turn a never-written flag
        // into the false default, which sendTagData would then report as user_type "Investigator"
        // instead of leaving user_type out.
        Context context = AppAuthManager.AppContext;
        if(context == null) return null;
        SharedPreferences sharedPreferences = context.getSharedPreferences(Key_Is_Patient_Mode, Context.MODE_PRIVATE);
        if (sharedPreferences.contains(Key_Is_Patient_Mode)) {
            return sharedPreferences.getBoolean(Key_Is_Patient_Mode, false);
        } else {
            return null;
        }
    }

    /**
     * Caches a display name under a UUID in the uuid_name_map file; sendTagData fills it from
     * upload replies and reads it back to send participant_id. A null name deletes the entry
     * instead of storing an empty string.
     */
    public static void saveNameByUUID(String uuid, String name) {
        Context context = AppAuthManager.AppContext;
        if(context == null) return; //something wrong
        // Only calls print, which does nothing; execution continues, so a null uuid is stored
        // under a key containing the text "null".
        if(uuid == null || uuid.isEmpty()) print("saveNameByUUID uuid is null");
        String key = RESTAPIG2.generateKey(Key_UUID_Name_Mapping, uuid, "");
        SharedPreferences sharedPreferences = context.getSharedPreferences("uuid_name_map", Context.MODE_PRIVATE);
        if(name == null) {
            sharedPreferences.edit().remove(key).apply();
        } else {
            sharedPreferences.edit().putString(key, name == null?"":name).apply();
        }
    }

    /**
     * Returns null when no context exists or nothing was saved for this UUID; an empty string
     * comes back only if one was stored.
     */
    public static String getNameByUUID(String uuid) {
        Context context = AppAuthManager.AppContext;
        if(context == null) return null; //something wrong
        String key = RESTAPIG2.generateKey(Key_UUID_Name_Mapping, uuid, "");
        SharedPreferences sharedPreferences = context.getSharedPreferences("uuid_name_map", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, null);
    }

    /**
     * Maps a project id to its backend OU id; getParticipants reads it to choose the
     * descendant_content filter. A null ouID removes the mapping.
     */
    public static void saveOUIDByProjectID(String projectID, String ouID) {
        Context context = AppAuthManager.AppContext;
        if(context == null) return; //something wrong
        String key = RESTAPIG2.generateKey(Key_ProjectID_OUID_Mapping, projectID, "");
        SharedPreferences sharedPreferences = context.getSharedPreferences(Key_ProjectID_OUID_Mapping, Context.MODE_PRIVATE);
        if(ouID == null) {
            sharedPreferences.edit().remove(key).apply();
        } else {
            sharedPreferences.edit().putString(key, ouID == null?"":ouID).apply();
        }
    }

    /**
     * Null when unmapped; getParticipants then sends the project id itself as the filter.
     */
    public static String getOUIDByProjectID(String projectID) {
        Context context = AppAuthManager.AppContext;
        if(context == null) return null; //something wrong
        String key = RESTAPIG2.generateKey(Key_ProjectID_OUID_Mapping, projectID, "");
        SharedPreferences sharedPreferences = context.getSharedPreferences(Key_ProjectID_OUID_Mapping, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, null);
    }

    /**
     * Stores a participant view-mode string per project in its own preferences file, or removes it
     * for null. The value is stored as given, with no check against the ParticipantViewType
     * constants.
     */
    public static void saveProjectViewModeByProjectID(String projectID, String particpiantViewMode) {
        Context context = AppAuthManager.AppContext;
        if(context == null) return; //something wrong
        String key = RESTAPIG2.generateKey(Key_ProjectID_ViewMode_Mapping, projectID, "");
        SharedPreferences sharedPreferences = context.getSharedPreferences(Key_ProjectID_ViewMode_Mapping, Context.MODE_PRIVATE);
        if(particpiantViewMode == null) {
            sharedPreferences.edit().remove(key).apply();
        } else {
            sharedPreferences.edit().putString(key, particpiantViewMode == null?"":particpiantViewMode).apply();
        }
    }

    /**
     * Returns the stored view-mode string, or null when none was saved or no context exists.
     */
    public static String getProjectViewModeByProjectID(String projectID) {
        Context context = AppAuthManager.AppContext;
        if(context == null) return null; //something wrong
        String key = RESTAPIG2.generateKey(Key_ProjectID_ViewMode_Mapping, projectID, "");
        SharedPreferences sharedPreferences = context.getSharedPreferences(Key_ProjectID_ViewMode_Mapping, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, null);
    }


    /**
     * Records which participant UUID belongs to a participant reference within a project, in the
     * participant_map file. The key pieces go to generateKey in the order projectID, ref; a null
     * uuid removes the entry.
     */
    public static void saveParticipantMapping(String projectID, String ref, String uuid) {
        Context context = AppAuthManager.AppContext;
        if(context == null) return; //something wrong
        String key = RESTAPIG2.generateKey(Key_Ref_ProjectID_UUID_Mapping, projectID, ref);
        SharedPreferences sharedPreferences = context.getSharedPreferences("participant_map", Context.MODE_PRIVATE);
        if(uuid == null) {
            sharedPreferences.edit().remove(key).apply();
        } else {
            sharedPreferences.edit().putString(key, uuid == null?"":uuid).apply();
        }
    }

    /**
     * sendTagData uses this to turn the reference carried by a tag message into a participant
     * UUID. The key pieces go to generateKey in the order ref, projectID, and a miss returns null.
     */
    public static String getParticipantUUIDByRefAndProjectID(String ref, String projectID) {
        Context context = AppAuthManager.AppContext;
        if(context == null) return null; //something wrong
        String key = RESTAPIG2.generateKey(Key_Ref_ProjectID_UUID_Mapping, ref, projectID);
        SharedPreferences sharedPreferences = context.getSharedPreferences("participant_map", Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, null);
    }

    /**
     * Written during registration with the account email; null removes it. The same constant
     * serves as both the file name and the key.
     */
    public static void saveLoggedInUsername(String userName) {
        Context context = AppAuthManager.AppContext;
        if(context == null) return; //something wrong
        SharedPreferences sharedPreferences = context.getSharedPreferences(Key_Last_Username, Context.MODE_PRIVATE);
        if(userName == null) {
            sharedPreferences.edit().remove(Key_Last_Username).apply();
        } else {
            sharedPreferences.edit().putString(Key_Last_Username, userName == null?"":userName).apply();
        }
    }

    public static String getLoggedInUsername() {
        Context context = AppAuthManager.AppContext;
        if(context == null) return null; //something wrong
        SharedPreferences sharedPreferences = context.getSharedPreferences(Key_Last_Username, Context.MODE_PRIVATE);
        return sharedPreferences.getString(Key_Last_Username, null);
    }

    /**
     * Shares the Key_Last_Username preferences file with the username but uses its own key, so
     * each can be set or removed without touching the other.
     */
    public static void saveIDTokenSub(String sub) {
        Context context = AppAuthManager.AppContext;
        if(context == null) return; //something wrong
        SharedPreferences sharedPreferences = context.getSharedPreferences(Key_Last_Username, Context.MODE_PRIVATE);
        if(sub == null) {
            sharedPreferences.edit().remove(Key_IDToken_Sub).apply();
        } else {
            sharedPreferences.edit().putString(Key_IDToken_Sub, sub == null?"":sub).apply();
        }
    }

    public static String getIDTokenSub() {
        Context context = AppAuthManager.AppContext;
        if(context == null) return null; //something wrong
        SharedPreferences sharedPreferences = context.getSharedPreferences(Key_Last_Username, Context.MODE_PRIVATE);
        return sharedPreferences.getString(Key_IDToken_Sub, null);
    }



    private static final boolean use_default_url = true;


    /**
     * Base URLs for the data, account and report services, fixed for the life of the instance;
     * endpoint paths are appended to them without adding a separator.
     */
    private final String mCloudCertiScanDataBaseURL ;
    private final String mCloudCertiScanAccountBaseURL;
    private final String mCloudCertiScanReportBaseURL;

    private static final String Default_User_Password = "NoPassword";

    /**
     * AppAuthManager.AppContext must be set before construction, since it is dereferenced to read
     * the three URL resources; a null context fails here with NullPointerException.
     */
    public RESTAPIG2() {
        mCloudCertiScanDataBaseURL = AppAuthManager.AppContext.getString(R.string.g2c_data_base_url);
        mCloudCertiScanAccountBaseURL = AppAuthManager.AppContext.getString(R.string.g2c_account_base_url);
        mCloudCertiScanReportBaseURL = AppAuthManager.AppContext.getString(R.string.g2c_report_base_url);
    }

    /**
     * Returns a new object on each call rather than a shared one; the enabled flag picks between
     * this class and RESTAPI at the moment of the call.
     */
    public static RESTAPIInterface getInstance() {
        if(enabled) {
            return new RESTAPIG2();
        } else {
            return new RESTAPI();
        }
    }

    /**
     * Ignores targetURL and returns the account base URL from resources, so the serverID passed
     * down from registration has no effect on the user request.
     */
    private String processAccountBaseUrl(String targetURL) {
        return mCloudCertiScanAccountBaseURL;
    }

    /**
     * Registers the signed-in account: fetches the user, decides from its membership URLs whether
     * it is a participant or a provider, fetches every member record, refreshes project and OU
     * data, and finally puts "member_type" and a "response" registration object into the bundle. A
     * step that cannot produce data throws, so the bundle holds these keys only when registration
     * finishes. serverID and apiID reach getUserInfo but do not change its request; only
     * email_address does.
     */
    @Override
    public void registerSubjectMemberWithAPIID(MedicRestAPIHTTP apihttp, String serverID, String apiID, String email_address, String token, Bundle bundle, ConnectionInfo connectionInfo) throws CloudAPIException {
        CG2User user = getUserInfo(apihttp, serverID, apiID, email_address);
        // getUserInfo returns null when the server's user list is empty, which is treated here as
        // having no access.
        if(user == null) throw new UnauthorizedException();

        // The user record and username are saved before the membership check below, so they stay
        // saved even when NoMembersException is thrown.
        user.save();
        saveLoggedInUsername(user.email);

        // The configuration user is recorded only when apiID is non-empty and a context exists;
        // otherwise this step is skipped without error.
        if (apiID != null && !apiID.isEmpty()) {
            Context context = AppAuthManager.AppContext;
            if (context != null) {
                RealmDBManager.saveConfigurationUser(context, apiID);
            }
        }

        MemberType member_type;
        int member_type_int;
        // Participant membership takes priority: an account with both participant and provider
        // URLs registers as Subject, code 1, and its provider URLs are ignored; provider-only
        // accounts register as Monitor, code 2.
        if(user.participant_urls.size()>0) {
            member_type = MemberType.Subject;
            member_type_int = 1;
        } else if(user.provider_urls.size()>0) {
            member_type = MemberType.Monitor;
            member_type_int = 2;
        } else {
            throw new NoMembersException();
        }

        // Written before any member record is fetched, so a later failure still leaves the mode
        // stored for isPatientMode and sendTagData.
        updateUserMode(member_type == MemberType.Subject);

        print("registerSubjectMemberWithAPIID member_type=" + member_type);

        if(member_type == MemberType.Subject) {
            //online request the participant details using url
            List<CG2Participant> participants = new ArrayList<>();
            // All-or-nothing: one participant URL that yields null aborts the whole registration
            // with DeprecatedRequestException.
            for(String url:user.participant_urls) {
                CG2Participant participant = getParticipant(apihttp, url);
                if(participant == null) throw new DeprecatedRequestException();
                participants.add(participant);
            }
            // A null return from getProjectList is ignored here; only the saveObjectInfo calls it
            // makes matter at this point.
            getProjectList(apihttp); //load all projects and save the information first

            JSONObject json_patient = new JSONObject();
            List<Patient> patients = new ArrayList<>();
            List<String> ouIDList = new ArrayList<>();
            // One Patient per participant. When a participant has several Location or Project
            // entries, the last of each type sets the site or study fields, yet every id is added
            // to ouIDList, so getOUInfo queries all of them, repeats included.
            for(CG2Participant participant:participants) {
                Patient patient = new Patient();
                patient.setPatientID(participant.id);
                patient.setPatientRef(participant.ref);
                patient.setTimeZone(participant.zoneinfo);
                for(int i = 0; i < participant.projects.size(); i++) {
                    CG2OrganizationType project = participant.projects.get(i);
                    if(project.type.equals(CG2OrganizationUnit.OU_Type_Location)) {
                        patient.setSiteID(project.id);
                        patient.setSiteName(project.name);
                        ouIDList.add(project.id);
                    } else if(project.type.equals(CG2OrganizationUnit.OU_Type_Project)) {
                        patient.setStudyID(project.id);
                        patient.setStudyName(project.name);
                        ouIDList.add(project.id);
                    }
                }
                patients.add(patient);
            }
            //load and save the OU information for every project and location found above
            getOUInfo(ouIDList, apihttp);

            // The values go through a JSONObject and are read back below; a null email or name
            // makes put remove the key, so the later read returns null rather than failing.
            _setStringValue(json_patient, "email_address", user.email);
            _setStringValue(json_patient, "member_name", user.name);
            _setBooleanValue(json_patient, "change_password", false);
            _setIntValue(json_patient, "member_type", member_type_int);
            _setBooleanValue(json_patient, "is_active", user.is_active);

            String member_name = _getStringValue("member_name", json_patient);
            // organization_name is never put into json_patient, so this is null for every subject.
            String organization_name = _getStringValue("organization_name", json_patient);
            boolean change_password = _getBooleanValue("change_password", json_patient, false);
            bundle.putSerializable("member_type", member_type);
            SubjectRegistrationData subject_registration_data = this.getSubjectRegistrationData(member_type, apiID,
                    member_name, organization_name, change_password, patients);
            subject_registration_data.setDefaultSelectedPatient();
            bundle.putSerializable("response", subject_registration_data);

        } else if(member_type == MemberType.Monitor) {
            //online request the provider details using url
            if(user.provider_urls.isEmpty()) {
                throw new DeprecatedRequestException();
            }
            List<CG2Provider> providers = new ArrayList<>();
            for(String url:user.provider_urls) {
                CG2Provider provider = getProvider(apihttp, url);
                if(provider == null) throw new DeprecatedRequestException();
                providers.add(provider);
            }
            getProjectList(apihttp); //load all projects and save the information first

            JSONObject json_data = new JSONObject();
            _setStringValue(json_data, "email_address", user.email);
            _setStringValue(json_data, "member_name", user.name);
            _setBooleanValue(json_data, "change_password", false);
            _setStringValue(json_data, "time_zone", user.zoneinfo);
            _setIntValue(json_data, "member_type", member_type_int);
            _setBooleanValue(json_data, "is_active", user.is_active);

            // crname_map maps a project id to a map of location id to the provider's zoneinfo,
            // e.g. a provider in project P1 at site L1 with zone Z gives {P1: {L1: Z}}.
            // provider_id_map and provider_ref_map map each project or location id to the provider
            // id and ref; a later provider sharing an id overwrites the earlier one.
            Map<String, HashMap<String, String>> crname_map = new HashMap<>();
            Map<String,String> provider_id_map = new HashMap<>();
            Map<String,String> provider_ref_map = new HashMap<>();
            List<String> ouIDList = new ArrayList<>();
            for(CG2Provider provider:providers) {
                // Reset per provider; when a provider lists several locations or projects, only
                // the last of each is used for crname_map, though every one enters the id maps and
                // ouIDList.
                String locationID = null;
                String projectID = null;
                for(int i = 0; i < provider.projects.size(); i++) {
                    CG2OrganizationType ou = provider.projects.get(i);
                    if(CG2OrganizationUnit.OU_Type_Location.equals(ou.type)) {
                        locationID = ou.id;
                        provider_id_map.put(locationID, provider.id);
                        provider_ref_map.put(locationID, provider.ref);
                        ouIDList.add(ou.id);
                    } else if(CG2OrganizationUnit.OU_Type_Project.equals(ou.type)) {
                        projectID = ou.id;
                        provider_id_map.put(projectID, provider.id);
                        provider_ref_map.put(projectID, provider.ref);
                        ouIDList.add(ou.id);
                    }
                }
                // A provider with a project but no location still adds an empty inner map for that
                // project; one with no project adds nothing to crname_map.
                if(projectID != null) {
                    HashMap<String, String> clname_map = crname_map.get(projectID);
                    if(clname_map != null) {
                        if(locationID != null) {
                            clname_map.put(locationID, provider.zoneinfo);
                        }
                    } else {
                        clname_map = new HashMap<>();
                        if(locationID != null) {
                            clname_map.put(locationID, provider.zoneinfo);
                        }
                    }
                    crname_map.put(projectID, clname_map);
                }
            }
            try{
                // The Java maps are stored in the JSONObject as they are, and
                // getMonitorRegistrationData casts them back, so they must reach it as Map objects
                // and not as JSON text or JSONObjects.
                json_data.put("study_info",crname_map);
            }catch(JSONException e){
                e.printStackTrace();
            }
            try {
                json_data.put("provider_id", provider_id_map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                json_data.put("provider_ref", provider_ref_map);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // OU details are fetched after the project list has been loaded; failures inside
            // getOUInfo are skipped there rather than thrown.
            getOUInfo(ouIDList, apihttp);

            String member_name = _getStringValue("member_name", json_data);
            // organization_name was never put into json_data, so it reaches the monitor data as
            // null.
            String organization_name = _getStringValue("organization_name", json_data);
            boolean change_password = _getBooleanValue("change_password", json_data, false);
            bundle.putSerializable("member_type", member_type);
            MonitorRegistrationData monitor_registration_data = this.getMonitorRegistrationData(member_type, apiID,
                    member_name, organization_name, change_password, json_data);
            bundle.putSerializable("response", monitor_registration_data);
        }
    }

    /**
     * Makes no request and returns an empty JSONObject for every input.
     */
    @Override
    public JSONObject reRegisterSubjectMemberWithAPIID(MedicRestAPIHTTP apihttp, String serverID, String apiID, String email_address, ConnectionInfo connectionInfo) throws CloudAPIException {
        return new JSONObject();
    }

    /**
     * Makes no request: echoes api_id as study_id and returns StudyOptions built from three false
     * flags.
     */
    @Override
    public void getStudyInformation(MedicRestAPIHTTP apihttp, String member_id, String api_id, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
        StudyOptions options = new StudyOptions(false, false, false);
        bundle.putString("study_id",api_id);
        bundle.putSerializable("study_options", options);
    }

    /**
     * Empty body: no request is made and the bundle is left unchanged.
     */
    @Override
    public void updatePasword(MedicRestAPIHTTP apihttp, String member_id, String old_password, String new_password, String retyped_new_password, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
    }

    /**
     * Fills three manifests for a project, each under its own bundle key for the caller to compare
     * with local data: tag versions per subject, an empty regimen template manifest, and patient
     * regimen revisions per subject.
     */
    @Override
    public void getSubjectDataManifest(MedicRestAPIHTTP apihttp, String member_id, String api_id, IDList subject_ids, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
        String uuid_subject = null;
        // The tag manifest is narrowed to one participant only when exactly one subject id is
        // given; none or several request every participant of the project.
        if (subject_ids != null && subject_ids.size() == 1) {
            String apiid = subject_ids.get(0);
            uuid_subject = apiid;
        }
        Map<String, List<List<String>>> tag_manifest = this.getTagManifest(apihttp, api_id, uuid_subject);
        bundle.putString("study_id", api_id);
        bundle.putSerializable("subject_ids", subject_ids);
        TagManifest cloud_subject_treatment_regimen_manifest = new TagManifest(TagManifest.DATA_LOCATION.CLOUD);
        // Each subject's list of [tag_id, data_version] pairs is copied into the cloud-side
        // TagManifest under that subject id.
        if (tag_manifest != null) {
            for (String subject_id:tag_manifest.keySet()) {
                List<List<String>> manifest = tag_manifest.get(subject_id);
                cloud_subject_treatment_regimen_manifest.addManifest(subject_id, manifest);
            }
        }
        bundle.putSerializable("cloud_subject_tag_manifest", cloud_subject_treatment_regimen_manifest);

        //templates are not fetched, an empty template manifest is returned
        TreatmentRegimenManifest regimen_manifest = new TreatmentRegimenManifest(api_id);
        bundle.putSerializable("regimen_manifest_template", regimen_manifest);

        // subject_ids must be non-null here, since getList is called on it; an empty list makes
        // getPatientRegimenManifest return null, leaving the subject regimen manifest empty.
        Map<String, List<RegimenManifest>> subject_regimen_manifest = this.getPatientRegimenManifest(apihttp, api_id, subject_ids.getList());
        SubjectsTreatmentRegimenManifest cloud_subject_regimen_manifest = new SubjectsTreatmentRegimenManifest(api_id);

        if (subject_regimen_manifest != null && !subject_regimen_manifest.isEmpty()) {
            Iterator<String> iter = subject_regimen_manifest.keySet().iterator();
            while (iter.hasNext()) {
                String patient_uuid = iter.next();
                List<RegimenManifest> rlist = subject_regimen_manifest.get(patient_uuid);
                if (rlist != null && !rlist.isEmpty()) {
                    for(RegimenManifest rm:rlist) {
                        // One row per non-template regimen, keyed by patient UUID; a missing
                        // revision arrives as 99999999 from getPatientRegimenManifest.
                        cloud_subject_regimen_manifest.addManifestRow(patient_uuid, rm.regimen_uuid, rm.revision);
                    }
                }
            }
        }
        bundle.putSerializable("subject_regimen_manifest", cloud_subject_regimen_manifest);
    }

    /**
     * regimen_id is passed as the patient regimen UUID. The bundle receives null when that id is
     * empty or the reply cannot be parsed, because getPatientRegimenDataByRegimenUUID returns null
     * in those cases; only a null reply throws.
     */
    @Override
    public void getSubjectRegimenData(MedicRestAPIHTTP apihttp, String ignore1, String api_id, String regimen_id, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
        SubjectTreatmentRegimenRecord record = this.getPatientRegimenDataByRegimenUUID(apihttp, regimen_id, api_id);
        bundle.putSerializable("subject_regimen_record", record);
    }

    /**
     * Fetches regimen templates for the project and keeps the first list entry whose regimen_id
     * equals the requested one, or simply the first entry when the requested id is null. Anything
     * short of a found entry, from a null reply to an empty list, ends in
     * JSONResponseMalformedException.
     */
    @Override
    public void getRegimenTemplateData(MedicRestAPIHTTP apihttp, String ignore1, String api_id, String regimen_id, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
        String target_url = mCloudCertiScanDataBaseURL + Data_API_Regimen_Template_Data;

        print("getRegimenTemplateData target_url =" + target_url);

        Map<String, Object> params = new HashMap<>();
        if(api_id != null) {
            params.put("project_uuid", api_id);
        }
        // regimen_id is added under the same api_id check, so it is sent only when a project id is
        // present.
        if(api_id != null) {
            params.put("regimen_id",regimen_id);
        }
        String access_token = AppAuthManager.getRefreshedAccessToken();
        print("getRegimenTemplateData access_token = " + access_token);
        JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,params,access_token);
        print("getRegimenTemplateData jsonObject = " + jsonObject);

        if(jsonObject == null) throw new JSONResponseMalformedException();
        boolean success = false;
        try {
            JSONObject result = jsonObject.getJSONObject("results");
            JSONArray list = result.getJSONArray("list");

            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                String regimenid = _getStringValue("regimen_id", obj);
                if(regimen_id != null &&
                        !regimen_id.equals(regimenid)) continue;
                if(regimenid == null) throw new JSONResponseMalformedException();
                String regimen_data = obj.getJSONObject("regimen_data").toString();
                // A missing or non-numeric revision becomes -1, so the record still builds.
                Integer revision = _getIntValue("revision", obj);
                if(revision == null) revision = -1;

                TreatmentRegimenRecord regimen_template = new TreatmentRegimenRecord(
                        api_id, regimenid, regimen_data, revision, 0, false);
                bundle.putSerializable("regimen_template_record", regimen_template);
                success = true;
                break;
            }
        } catch(Exception e) {
            // Catches every exception from parsing, including the JSONResponseMalformedException
            // thrown for a null regimen_id, and rethrows a fresh one of that type.
            e.printStackTrace();
            throw new JSONResponseMalformedException();
        }
        if(!success) throw new JSONResponseMalformedException();
    }

    /**
     * Fetches one patient regimen by its UUID from Data_API_Patient_Regimen plus the UUID and a
     * slash, reading the single "result" object. It throws only when the reply is null; every
     * later failure, including the malformed-reply exceptions raised inside the outer try, is
     * caught there and ends with a null return.
     */
    private SubjectTreatmentRegimenRecord getPatientRegimenDataByRegimenUUID(
            MedicRestAPIHTTP apihttp,
            String regimen_uuid,
            String api_id) throws CloudAPIException {
        if(regimen_uuid == null || regimen_uuid.isEmpty()) return null;
        String target_url = mCloudCertiScanDataBaseURL + Data_API_Patient_Regimen + regimen_uuid + "/";

        print("getPatientRegimenDataByRegimenUUID target_url =" + target_url);

        SubjectTreatmentRegimenRecord record = null;

        String access_token = AppAuthManager.getRefreshedAccessToken();
        print("getPatientRegimenDataByRegimenUUID access_token = " + access_token);
        JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,null,access_token);
        print("getPatientRegimenDataByRegimenUUID jsonObject = " + jsonObject);

        if(jsonObject == null) throw new JSONResponseMalformedException();
        try {
            JSONObject result = null;
            try {
                result = jsonObject.getJSONObject("result");
            } catch (JSONException e) {
                e.printStackTrace();
                throw new JSONResponseMalformedException();
            }
            if(result == null) throw new JSONResponseMalformedException();
            String id = _getStringValue("id", result);
            JSONObject regimen_data_json = result.getJSONObject("regimen_data");
            //convert JsonObject to TreatmentRegimenRecord
            if (regimen_data_json == null) {
                return null;
            }
            String regimen_data = regimen_data_json.toString();
            String regimen_id = _getStringValue("regimen_id", result);
            String patient_uuid = _getStringValue("patient_uuid", result);
            // revision defaults to -1 here, matching the template path.
            Integer revision = _getIntValue("revision", result);
            if (revision == null) revision = -1;
            Long start_time = _getLongValue("start_time", result);
            // e.g. 120 in the reply becomes 120000 here. A missing start_time stays null, whereas
            // a missing stop_time becomes -1 below.
            if (start_time != null) start_time *= 1000L; //to milliseconds
            Long stop_time = _getLongValue("stop_time", result);
            if (stop_time != null) {
                stop_time *= 1000L; //to milliseconds
            } else {
                stop_time = (long) -1;
            }
            String time_zone = _getStringValue("time_zone", result);

            record = new SubjectTreatmentRegimenRecord(id, api_id, patient_uuid, start_time, stop_time, regimen_id,
                    regimen_data, revision, 0, false, time_zone);

        } catch(Exception e) {
            e.printStackTrace();
        }
        return record;
    }

    /**
     * Collects all regimen records for each listed patient, paging through
     * Data_API_Patient_Regimen with patient_uuid, page and page_size. Records are grouped under
     * the patient UUID from the reply or, when that is missing, under the requested one; a null or
     * empty subject list returns null.
     */
    private Map<String, List<SubjectTreatmentRegimenRecord>> getPatientRegimenData(MedicRestAPIHTTP apihttp, String api_id, List<String> subjects) throws CloudAPIException {
        if(subjects == null || subjects.isEmpty()) return null; //nothing to do
        Map<String, List<SubjectTreatmentRegimenRecord>> map = new HashMap<>();
        String target_url = mCloudCertiScanDataBaseURL + Data_API_Patient_Regimen;

        print("getPatientRegimenData target_url =" + target_url);

        SubjectTreatmentRegimenRecord record = null;

        for(String patient_uuid:subjects) {
            //call api to get all records for patient_uuid, page by page
            boolean isLastPage = false;
            int page = 1;
            // Paging ends when current reaches total, when list is absent, or on any exception,
            // and each time the records already gathered are kept. A null reply throws instead.
            while(!isLastPage) {
                Map<String, Object> params = new HashMap<>();
                params.put("patient_uuid",patient_uuid);
                //add paging info
                params.put(Key_Page, String.valueOf(page));
                params.put(Key_Page_Size, Default_Page_Size);

                String access_token = AppAuthManager.getRefreshedAccessToken();
                print("getRegimenTemplateData access_token = " + access_token);
                JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,params,access_token);

                print("getRegimenTemplateData jsonObject = " + jsonObject);

                if(jsonObject == null) throw new JSONResponseMalformedException();
                try {
                    JSONObject results = jsonObject.getJSONObject("results");
                    if(results == null) throw new JSONResponseMalformedException();
                    JSONArray list = results.getJSONArray("list");
                    if(list == null) {
                        isLastPage = true;
                        continue;
                    }
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject result = list.getJSONObject(i);
                        JSONObject regimen_data_json = result.getJSONObject("regimen_data");
                        //convert JsonObject to TreatmentRegimenRecord
                        if(regimen_data_json == null) {
                            continue;
                        }
                        String regimen_data = regimen_data_json.toString();
                        String regimen_id = _getStringValue("regimen_id", result);
                        String subject_uuid = _getStringValue("patient_uuid", result);
                        Integer revision = _getIntValue("revision", result);
                        if(revision == null) revision = -1;
                        Long start_time = _getLongValue("start_time", result);
                        if(start_time != null) start_time*=1000L; //to milliseconds
                        Long stop_time = _getLongValue("stop_time", result);
                        if(stop_time != null) {
                            stop_time*=1000L; //to milliseconds
                        } else {
                            stop_time = (long)-1;
                        }
                        String time_zone = _getStringValue("time_zone", result);

                        // The record id is the two strings concatenated, e.g. patient "p1" and
                        // regimen "r9" give "p1r9"; a null part appears as the text "null".
                        String id = subject_uuid + regimen_id;
                        if(regimen_data != null) { //at least regimen_data shall be valid
                            record = new SubjectTreatmentRegimenRecord(id, api_id, subject_uuid, start_time, stop_time, regimen_id,
                                    regimen_data, revision, 0, false, time_zone);
                            // This fallback only picks the map key; the record built above keeps
                            // the value read from the reply.
                            if(subject_uuid == null) subject_uuid = patient_uuid;
                            List<SubjectTreatmentRegimenRecord> regiment_record_list = map.get(subject_uuid);
                            if (regiment_record_list == null) {
                                regiment_record_list = new ArrayList<>();
                                regiment_record_list.add(record);
                            } else {
                                regiment_record_list.add(record);
                            }
                            map.put(subject_uuid, regiment_record_list);
                        }
                    }
                    // Throws JSONException when pages or page is absent, which the catch below
                    // turns into the last page.
                    JSONObject pages = results.getJSONObject("pages")
                            .getJSONObject("page");
                    int total_page = pages.getInt("total");
                    int current_page = pages.getInt("current");
                    if(current_page >= total_page) {
                        isLastPage = true;
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                    isLastPage = true;
                }

                page++;
            }
        }
        return map;
    }


    /**
     * Uploads one tag record by POST: the serialized tag storage as Base64, the tag, kit and
     * package ids, the project and optional location, the participant UUID and reference resolved
     * below, the uploader, the user type and a client description. A failed reply becomes a
     * CloudAPIException subtype; a successful one caches returned names by UUID and puts the
     * server's participant and location UUIDs plus echoes of the inputs into the bundle.
     */
    @Override
    public void sendTagData(MedicRestAPIHTTP apihttp, String member_id, String api_id, String site_id, String old_subject_id, String subject_id, String upload_user, TagInfoRecord tag_record, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
        //call post
        String target_url = mCloudCertiScanDataBaseURL + Data_API_Tag_Set;

        print("sendTagData target_url =" + target_url);

        // NO_WRAP keeps the Base64 text on one line, with no newline characters inside the JSON
        // value.
        String tag_data = Base64.encodeToString(tag_record.getTagMessageStorage().getSerializedBytesForCloudStore(), Base64.NO_WRAP);

        // This value is used as the participant reference when looking up the UUID below, and as
        // the participant_id sent to the server.
        String participant_id = tag_record.getTagMessage().getPatientID();

        // isPatientMode() has three states; null means no mode was saved or there is no context,
        // and then the branch below that runs when no subject UUID was found takes the
        // investigator's path.
        Boolean isPatient = RESTAPIG2.isPatientMode();

        Map<String,Object> params;
        params = new HashMap<>();
        // tag_id is the value of getECMID on the tag message.
        params.put("tag_id", tag_record.getTagMessage().getECMID());

        params.put("project_uuid", api_id);
        if(site_id != null && !site_id.isEmpty()) {
            params.put("location_uuid", site_id);
        }
        // Subject resolution, first match wins: the UUID saved for this reference in this project,
        // then the record's subject id if it is non-empty and differs from the reference. Example:
        // reference R1 with no saved UUID and subject id R1 leaves subject null, since an id equal
        // to the reference is not taken as a UUID.
        String subject;
        if(participant_id != null && !participant_id.isEmpty()) {
            subject = RESTAPIG2.getParticipantUUIDByRefAndProjectID(participant_id, api_id);
        } else {
            subject = null;
        }
        if(subject == null||subject.isEmpty()) {
            if(tag_record.getSubjectID() != null && !tag_record.getSubjectID().isEmpty()) {
                if(!tag_record.getSubjectID().equals(participant_id)) {//must be different from participant_id
                    subject = tag_record.getSubjectID();
                }
            }
        }
        // When the tag carries no reference, the name cached for the resolved UUID is sent
        // instead, if one was saved.
        if(participant_id == null || participant_id.isEmpty()) {
            //get name from subject uuid
            if(subject != null && !subject.isEmpty()) participant_id = RESTAPIG2.getNameByUUID(subject);
        }
        // With no resolved UUID, investigator mode (false or unknown) sends the assigned UUID or
        // JSON null. Patient mode does the same only when no reference is known; with a reference
        // present it leaves participant_uuid out of the request.
        if(subject != null && !subject.isEmpty()) {
            params.put("participant_uuid", subject);
        } else {
            if(Boolean.TRUE.equals(isPatient)) { //Patient Mode
                if(participant_id == null || participant_id.isEmpty()) {
                    String assignedParticipantUUID = tag_record.getAssignedParticipantUUID();
                    if(assignedParticipantUUID != null && !assignedParticipantUUID.isEmpty()) {
                        params.put("participant_uuid", assignedParticipantUUID);
                    } else {    //if "assignedParticipantUUID" is empty
                        params.put("participant_uuid", JSONObject.NULL);
                    }
                }
            } else {  //Investigator
                String assignedParticipantUUID = tag_record.getAssignedParticipantUUID();
                if(assignedParticipantUUID != null && !assignedParticipantUUID.isEmpty()) {
                    params.put("participant_uuid", assignedParticipantUUID);
                } else {    //if "assignedParticipantUUID" is empty
                    params.put("participant_uuid", JSONObject.NULL);
                }
            }

        }

        // JSONObject.NULL sends an explicit JSON null, unlike leaving the key out.
        if(participant_id != null && !participant_id.isEmpty()) {
            params.put("participant_id", participant_id);
        } else {
            params.put("participant_id", JSONObject.NULL);
        }

        // Runs last so the record's assigned UUID overrides everything resolved above: the
        // sentinel clears both fields, and a real UUID is sent together with its cached name or
        // JSON null. An empty or null assignment leaves the earlier values alone.
        String assignedParticipantUUID = tag_record.getAssignedParticipantUUID();
        if(NoPatientID.equals(assignedParticipantUUID)) {   //clear all the participant information
            params.put("participant_uuid", JSONObject.NULL);
            params.put("participant_id", JSONObject.NULL);
        } else if(assignedParticipantUUID != null && !assignedParticipantUUID.isEmpty()) {
            //use the assigned uuid, and its saved name as participant_id if it's not empty/null
            params.put("participant_uuid", assignedParticipantUUID);
            String name = RESTAPIG2.getNameByUUID(assignedParticipantUUID);
            if(name != null && !name.isEmpty()) {
                params.put("participant_id", name);
            } else {
                params.put("participant_id", JSONObject.NULL);
            }
        }

        params.put("kit_id", tag_record.getKitID());
        params.put("package_id", tag_record.getPackageID());
        params.put("tag_data",tag_data);
        // upload_user is added only when non-null, unlike kit_id and package_id, which are put as
        // the record returns them.
        if(upload_user != null) {
            params.put("upload_user", upload_user);
        }
        // user_type is left out when the mode is unknown, so the server receives it only after a
        // registration has stored the mode.
        if(isPatient != null) {
            params.put("user_type", isPatient?"Patient":"Investigator");
        }
        // client_type has the form "<label> v<versionName>, Android v<release>"; when no context
        // exists or the package lookup fails, the app version part is left out.
        String client_type = "CertiScan Android App";
        if(AppAuthManager.AppContext != null) {
            try {
                PackageInfo pInfo = AppAuthManager.AppContext.getPackageManager().getPackageInfo(AppAuthManager.AppContext.getPackageName(), 0);
                client_type = client_type + " v" + pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        client_type = client_type + ", Android v" + Build.VERSION.RELEASE;
        params.put("client_type",client_type);

        String access_token = AppAuthManager.getRefreshedAccessToken();
        print("sendTagData access_token = " + access_token);
        JSONObject jsonObject = apihttp.sendPostJSON_CG2(target_url,params,access_token);

        print("sendTagData jsonObject = " + jsonObject);

        if(jsonObject == null) {
            throw new JSONResponseMalformedException();
        }
        try {
            // A false success is mapped by error.errorCode: 5000 throws InternalServerException,
            // 4040 PackageMismatchException and 4006 PackageTDVDatedException.
            boolean success = jsonObject.getBoolean("success");
            if(!success) {
                if(jsonObject.has("error")) {
                    Integer errorCode = _getIntValue("errorCode", jsonObject.getJSONObject("error"));
                    if(errorCode != null && errorCode == 5000) {
                        throw new InternalServerException();
                    } else if(errorCode != null && errorCode == 4040) {
                        throw new PackageMismatchException();
                    } else if(errorCode != null && errorCode == 4006) {
                        throw new PackageTDVDatedException();
                    }
                }
                // Any other failure, including a missing error object or an unknown or missing
                // code, is reported as PackageMismatchException.
                throw new PackageMismatchException();
            }
            JSONObject result = jsonObject.getJSONObject("result");
            String tag_id = _getStringValue("tag_id", result);
            String re_site_id = _getStringValue("location_uuid", result);
            String re_subject_id = _getStringValue("participant_uuid", result);
            // Names are cached only when the server returns a participant UUID; the location name
            // is saved under the site_id that was sent, not under the location_uuid that came
            // back.
            if(re_subject_id != null) {
                String eloquent_project_name = _getStringValue("project_name", result);
                String eloquent_site_name = _getStringValue("location_name", result);
                String eloquent_subject_id = _getStringValue("participant_ref", result);
                //save names by uuid
                if(api_id != null && eloquent_project_name != null) {
                    saveNameByUUID(api_id, eloquent_project_name);
                }
                if(site_id != null && eloquent_site_name != null) {
                    saveNameByUUID(site_id, eloquent_site_name);
                }
                if(re_subject_id != null && eloquent_subject_id != null) {
                    saveNameByUUID(re_subject_id, eloquent_subject_id);
                }
                // updated_subject_id is set only in this branch, so callers must allow it to be
                // absent.
                bundle.putString("updated_subject_id", re_subject_id);
            }
            if(re_site_id != null && !re_site_id.isEmpty()) {
                bundle.putString("site_id", re_site_id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new JSONResponseMalformedException();
        }
        // The request inputs are echoed so the caller can match the result to the upload;
        // subject_id and old_subject_id pass through unchanged.
        bundle.putString("study_id",api_id);
        bundle.putString("subject_id", subject_id);
        bundle.putString("old_subject_id", old_subject_id);
        bundle.putSerializable("tag_record", tag_record);
    }

    /**
     * Downloads tag records in bulk: the requested tag ids go out as one comma-separated tag_ids
     * value, and each returned item's Base64 storage_data is decoded into a TagInfoRecord. The
     * list goes into the bundle under tag_record_info_list with api_id as study_id; a null reply
     * or a missing results or list throws JSONResponseMalformedException.
     */
    @Override
    public void getTagData(MedicRestAPIHTTP apihttp, String member_id, String api_id, String site_id, IDList package_list, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
        String target_url = mCloudCertiScanDataBaseURL + Data_API_Tag_GetList;

        print("getTagData target_url =" + target_url);

        Map<String,Object> params = new HashMap<>();
        // With a null package_list no tag_ids or page_size parameter is sent, and only one page is
        // requested either way.
        if(package_list != null) {
            List<String> l = package_list.getList();
            //concatenate each to a string
            StringBuffer tagStringBuffer = new StringBuffer("");
            // The separator goes before every id except the first, e.g. [a, b, c] gives "a,b,c".
            for(String tag_id : l) {
                if(tagStringBuffer.length() == 0) {
                    tagStringBuffer.append(tag_id);
                } else {
                    tagStringBuffer.append(",");
                    tagStringBuffer.append(tag_id);
                }
            }
            print("getTagData tag_ids =" + tagStringBuffer.toString());
            params.put("tag_ids", tagStringBuffer.toString());
            // Only one page is fetched, so page_size is raised to cover every id: 12 ids send
            // page_size "22"; with 10 or fewer no page_size is sent.
            if(l.size()>10) {  //make the page large enough for all requested tags
                params.put("page_size", String.valueOf(l.size() + 10));
            }
        }
        String access_token = AppAuthManager.getRefreshedAccessToken();
        print("getRegimenTemplateData access_token = " + access_token);
        JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,params,access_token);
        print("getRegimenTemplateData jsonObject = " + jsonObject);

        if(jsonObject == null) {
            throw new JSONResponseMalformedException();
        }
        TagInfoRecordList tag_record_info_list = new TagInfoRecordList();
        try {
            JSONObject resultSet = jsonObject.getJSONObject("results");
            JSONArray list = resultSet.getJSONArray("list");
            for(int i=0;i<list.length();i++) {
                JSONObject result = list.getJSONObject(i);
                //store each tag object into TagInfoRecord!
                String tag_id = _getStringValue("tag_id", result);
                String tag_data = _getStringValue("storage_data", result);
                // The reply's participant_uuid becomes the record's subject id, and the Base64
                // text is decoded in getTagInfoRecord.
                String participant_id = _getStringValue("participant_uuid", result);
                String kit_id = _getStringValue("kit_id", result);
                String package_id = _getStringValue("package_id", result);
                //convert to TagInfoRecord and add it to the list
                tag_record_info_list.add(getTagInfoRecord(api_id, participant_id, tag_data, package_id, kit_id));
            }
        } catch (JSONException e) {
            MessageLogging.logException(e);
            throw new JSONResponseMalformedException();
        }
        bundle.putSerializable("study_id", api_id);
        bundle.putSerializable("tag_record_info_list", tag_record_info_list);
    }

    /**
     * The three Gopher tag methods here have empty bodies: they make no request and leave the
     * bundle unchanged.
     */
    @Override
    public void getGopherTagData(MedicRestAPIHTTP apihttp, String member_id, String api_id, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
    }

    @Override
    public void sendGopherTagData(MedicRestAPIHTTP apihttp, String member_id, String api_id, TagInfoRecord tag_record, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
    }

    @Override
    public void deleteGopherTagData(MedicRestAPIHTTP apihttp, String member_id, String api_id, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
    }

    /**
     * Makes no request: reads two decimal string resources into BigIntegers and hands them to
     * connectionInfo.setAuthenticationInfo, the first resource as the first argument. A resource
     * that is not a base-10 integer makes the BigInteger constructor throw NumberFormatException.
     */
    @Override
    public void connect(MedicRestAPIHTTP apihttp, String serverID, ConnectionInfo connectionInfo) throws CloudAPIException {
        BigInteger g2 = new BigInteger(AppAuthManager.AppContext.getString(R.string.g2c_auth_info_1), 10);
        BigInteger g1 = new BigInteger(AppAuthManager.AppContext.getString(R.string.g2c_auth_info_2), 10);
        connectionInfo.setAuthenticationInfo(g2,g1);
    }

    /**
     * Builds a participant-to-site map for a project: participants under each given OU are listed
     * through getParticipants, and each participant's site is the id of its last Location-type
     * project entry, or null when it has none.
     */
    @Override
    public void getSubjectSiteMap(MedicRestAPIHTTP apihttp, String member_id, String api_id, IDList site_ids, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
        List<String> siteIDList = site_ids.getList();
        // site_ids must be non-null. With no site ids the project id itself is the only OU filter;
        // the bundle still receives the original site_ids under site_id_list.
        if(siteIDList == null || siteIDList.isEmpty()) {
            siteIDList = new ArrayList<>();
            siteIDList.add(api_id);
        }
        Map<String,CG2Participant> patient_map = this.getParticipants(apihttp, siteIDList);
        bundle.putString("study_id", api_id);
        bundle.putSerializable("site_id_list", site_ids);
        SubjectSiteMap result = new SubjectSiteMap(api_id);
        // A null patient_map comes from a null reply inside getParticipants and leaves the result
        // map empty rather than failing.
        if (patient_map != null) {
            Iterator<String> iter = patient_map.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                CG2Participant patient = patient_map.get(key);
                String ou = null;
                for(int i = 0; i < patient.projects.size(); i++) {
                    CG2OrganizationType project = patient.projects.get(i);
                    if(project.type.equals(CG2OrganizationUnit.OU_Type_Location)) {
                        ou = project.id;
                    }
                }
                result.add(key, ou);
            }
        }
        bundle.putSerializable("subject_site_map", result);

    }

    /**
     * Links an invite code to a user with a PATCH to that user's account URL, sending apiID as
     * token. The bundle gets success true or false from the reply; a null reply, a missing success
     * flag, or a true flag without a result object throws JSONResponseMalformedException.
     */
    @Override
    public void associateInviteCode(MedicRestAPIHTTP apihttp, String serverID, String apiID, String userid, Bundle bundle, Authenticator iss_authenticator) throws CloudAPIException {
        String target_url = mCloudCertiScanAccountBaseURL + Account_API_Associate_Invite_Code + userid + "/";  //"/api/account/user/{user_uuid}/"

        print("associateInviteCode member_id =" + userid);
        print("associateInviteCode target_url =" + target_url);

        Map<String,Object> params = new HashMap<>();
        params.put("token", apiID);

        String access_token = AppAuthManager.getRefreshedAccessToken();
        print("associateInviteCode access_token = " + access_token);
        JSONObject jsonObject = apihttp.sendPatchJSON_CG2(target_url,params,access_token);

        print("associateInviteCode jsonObject = " + jsonObject);

        if(jsonObject == null) throw new JSONResponseMalformedException();

        try {
            boolean success = jsonObject.getBoolean("success");
            if(success) {
                JSONObject result = jsonObject.getJSONObject("result");

                bundle.putBoolean("success", true);

            } else {
                bundle.putBoolean("success", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            throw new JSONResponseMalformedException();
        }
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * @param apihttp
     * @param base_url
     * @param iss
     * @param subject subject ID (optional)
     * @return User, or null if the server returned no user
     */
    public CG2User getUserInfo(MedicRestAPIHTTP apihttp, String base_url, String iss, String subject) throws CloudAPIException {
        // base_url goes through processAccountBaseUrl, which ignores it, and iss is not read; only
        // subject shapes the request, as the subject query parameter.
        String target_url = processAccountBaseUrl(base_url) + Account_API_User;

        print("IMCCloudG2 getUserInfo target_url =" + target_url);

        Map<String,Object> params = new HashMap<>();
        if(subject != null) {
            params.put("subject", subject);
        }

        String access_token = AppAuthManager.getRefreshedAccessToken();
        print("getUserInfo access_token = " + access_token);
        JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,params,access_token);
        print("getUserInfo jsonObject = " + jsonObject);

        if(jsonObject == null) throw new JSONResponseMalformedException();
        CG2User user = null;

        try {
            JSONObject resultSet = jsonObject.getJSONObject("results");
            JSONArray list = resultSet.getJSONArray("list");
            // An empty list leaves user null, which callers read as no account; when several users
            // match, all but the first are ignored.
            if(list.length() > 0) {

                //only the first item is used
                int i = 0;
                JSONObject result = list.getJSONObject(i);

                String email = _getStringValue("email", result);
                // A user object is created whether or not email is present; the two steps differ
                // only in whether email is assigned.
                if(email != null) {
                    user = new CG2User();
                    user.email = email;
                }
                if(user == null) user = new CG2User();

                user.url = _getStringValue("url", result);
                user.id = _getStringValue("id", result);

                user.is_active = _getBooleanValue("is_active", result, false);
                user.sub = _getStringValue("sub", result);

                user.name = _getStringValue("name", result);
                user.first_name = _getStringValue("first_name", result);
                user.last_name = _getStringValue("last_name", result);
                user.verified_email = _getStringValue("verified_email", result);

                user.zoneinfo = _getStringValue("zoneinfo", result);
                user.language = _getStringValue("language", result);

                // groups and the participant and provider URLs are appended to the lists the new
                // CG2User already holds; null or missing keys are skipped.
                if(!result.isNull("groups")) {
                    JSONArray groups = result.getJSONArray("groups");
                    for (int g = 0; g < groups.length(); g++) {
                        String group = groups.getString(g);
                        user.groups.add(group);
                    }
                }

                if(!result.isNull("membership")) {
                    JSONObject membership = result.getJSONObject("membership");

                    // Each membership array has its own try, so a malformed participant list is
                    // skipped without losing the provider list; entries without a url are ignored.
                    if(!membership.isNull("participant")) {
                        try {
                            JSONArray participants = membership.getJSONArray("participant");
                            for (int p = 0; p < participants.length(); p++) {
                                JSONObject participant = participants.getJSONObject(p);
                                if(!participant.isNull("url")) {
                                    String participant_url = participant.getString("url");
                                    user.participant_urls.add(participant_url);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if(!membership.isNull("provider")) {
                        try {
                            JSONArray providers = membership.getJSONArray("provider");
                            for (int p = 0; p < providers.length(); p++) {
                                JSONObject provider = providers.getJSONObject(p);
                                if(!provider.isNull("url")) {
                                    String provider_url = provider.getString("url");
                                    user.provider_urls.add(provider_url);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch(JSONException e) {
            // A refusal reply arrives without results, so parsing fails; when detail holds exactly
            // this permission message the call throws AuthorizationRequestException carrying the
            // whole reply, and any other text falls through to JSONResponseMalformedException.
            try {
                String detail = jsonObject.getString("detail");
                if(detail != null && "You do not have permission to perform this action.".equals(detail)) {
                    throw new AuthorizationRequestException(jsonObject.toString());
                }
            } catch(JSONException e2) {
            }
            e.printStackTrace();
            throw new JSONResponseMalformedException();
        }
        print("getUserInfo user = " + user);
        return user;
    }

    /**
     * Lists participants under each OU through the account participant endpoint, paging for every
     * OU, and returns them keyed by participant id, so one seen under two OUs is kept once with
     * the later copy. A null reply on any request returns null for the whole call, dropping what
     * was gathered.
     */
    public Map<String, CG2Participant> getParticipants(MedicRestAPIHTTP apihttp, List<String> ouIDs) throws CloudAPIException {
        String target_url = mCloudCertiScanAccountBaseURL + Account_API_Participant;

        print("IMCCloudG2 getParticipants target_url =" + target_url);

        Map<String, CG2Participant> map = new HashMap<>();

        for(String ouID:ouIDs) {
            Map<String,Object> params = new HashMap<>();
            // The id is replaced by its saved backend OU id when one exists; a null or empty id
            // sends no filter at all.
            if(ouID != null && !ouID.isEmpty()) {
                String backendOUID = getOUIDByProjectID(ouID);
                if(backendOUID == null) {
                    params.put("descendant_content", ouID);
                } else {
                    params.put("descendant_content", backendOUID);//use ouID instead of projectID here
                }
            }
            //add paging info
            params.put(Key_Page_Size, Default_Page_Size);

            boolean isLastPage = false;
            int page = 1;
            while (!isLastPage) {
                // params is reused across pages and only page changes, so the filter and page size
                // stay the same on each request.
                params.put(Key_Page, String.valueOf(page));

                String access_token = AppAuthManager.getRefreshedAccessToken();
                print("getParticipants access_token = " + access_token);
                JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url, params, access_token);
                print("getParticipants jsonObject = " + jsonObject);

                if (jsonObject == null) {
                    return null;
                }

                JSONObject results;
                JSONArray array;
                try {
                    results = jsonObject.getJSONObject("results");
                    // A missing results or list throws, whereas a missing pages block only ends
                    // the paging below.
                    array = results.getJSONArray("list");
                } catch (JSONException e) {
                    throw new JSONResponseMalformedException();
                }

                try {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject participant = array.getJSONObject(i);

                        //read members
                        String ref = _getStringValue("ref", participant);
                        CG2Participant object = new CG2Participant();
                        object.ref = ref;

                        object.id = _getStringValue("id", participant);
                        object.url = _getStringValue("url", participant);
                        object.user = _getStringValue("user", participant);

                        object.zoneinfo = _getStringValue("member_zoneinfo", participant);
                        object.language = _getStringValue("member_language", participant);

                        // The participant's own ou is read first so that its id can be attached to
                        // project entries of the same type below.
                        String ou_type = null; //prepare to populate each CG2OrganizationType below
                        String ou_id = null;

                        // ou, roles and project each parse in their own try, so one malformed
                        // section leaves the others filled.
                        try{
                            //read ou, which is site
                            if (!participant.isNull("ou")) {
                                JSONObject ou = participant.getJSONObject("ou");
                                CG2OrganizationUnit organization = new CG2OrganizationUnit();
                                organization.id = _getStringValue("id", ou);
                                organization.name = _getStringValue("name", ou);
                                organization.type = _getStringValue("type", ou);
                                organization.url = _getStringValue("url", ou);

                                object.ou = organization;
                                ou_id = organization.id;
                                ou_type = organization.type;
                            }

                        } catch(JSONException e) {
                            e.printStackTrace();
                        }

                        try{
                            //read roles
                            if (!participant.isNull("roles")) {
                                JSONArray roles = participant.getJSONArray("roles");
                                for(int k=0;k<roles.length();k++) {
                                    JSONObject role = roles.getJSONObject(k);
                                    String rn = _getStringValue("name", role);
                                    if(rn != null) {
                                        object.roles.add(rn);
                                    }
                                }
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }

                        try{
                            //read projects/locations
                            if (!participant.isNull("project")) {
                                JSONArray projects = participant.getJSONArray("project");
                                for(int k=0;k<projects.length();k++) {
                                    JSONObject project = projects.getJSONObject(k);

                                    CG2OrganizationType project_object = new CG2OrganizationType();

                                    project_object.id = _getStringValue("id", project);
                                    project_object.name = _getStringValue("name", project);
                                    project_object.type = _getStringValue("type", project);

                                    // Example: an ou of Location type with id L1 gives ou_id L1 to
                                    // every Location-type project entry and none to Project-type
                                    // ones.
                                    if(ou_type != null) {
                                        if(ou_type.equals(project_object.type)) {
                                            project_object.ou_id = ou_id;
                                        }
                                    }
                                    object.projects.add(project_object);
                                }
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                        // saveObjectInfo is called on every parsed participant before it goes into
                        // the map.
                        object.saveObjectInfo();
                        print("getParticipant participant=" + object);
                        map.put(object.id,object);
                    }

                    JSONObject pages = results.getJSONObject("pages")
                            .getJSONObject("page");
                    int total_page = pages.getInt("total");
                    int current_page = pages.getInt("current");
                    if(current_page >= total_page) {
                        isLastPage = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A missing pages block ends paging for this OU, keeping participants already
                    // added; an error in one item also drops the items after it on that page.
                    isLastPage = true;
                }
                page++;
            }  //end of loop all pages
        }
        return map;
    }

    /**
     * Fetches one participant from its full URL, as listed in the user's membership, and parses it
     * the same way as getParticipants. Returns null when the reply is null, lacks a result, or
     * fails to parse; exceptions from parsing are caught and end in null.
     */
    public CG2Participant getParticipant(MedicRestAPIHTTP apihttp, String url) throws CloudAPIException {
        String target_url = url;

        print("IMCCloudG2 getParticipant target_url =" + target_url);

        String access_token = AppAuthManager.getRefreshedAccessToken();
        print("getParticipant access_token = " + access_token);
        JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,null,access_token);

        print("getParticipant jsonObject = " + jsonObject);

        if(jsonObject == null) {
            return null;
        }
        JSONObject result;
        if(!jsonObject.isNull("result")) {

            try {
                try {
                    // The malformed-reply exception thrown here is caught by the outer catch, so a
                    // result that is not an object also returns null.
                    result = jsonObject.getJSONObject("result");
                } catch (JSONException e) {
                    throw new JSONResponseMalformedException();
                }

                String ref = _getStringValue("ref", result);
                CG2Participant object = new CG2Participant();
                object.ref = ref;

                object.id = _getStringValue("id", result);
                object.url = _getStringValue("url", result);
                object.user = _getStringValue("user", result);

                object.zoneinfo = _getStringValue("member_zoneinfo", result);
                object.language = _getStringValue("member_language", result);

                String ou_type = null; //prepare to populate each CG2OrganizationType below
                String ou_id = null;
                //read ou
                try{
                    if (!result.isNull("ou")) {
                        JSONObject ou = result.getJSONObject("ou");
                        CG2OrganizationUnit organization = new CG2OrganizationUnit();
                        organization.id = _getStringValue("id", ou);
                        organization.name = _getStringValue("name", ou);
                        organization.type = _getStringValue("type", ou);
                        organization.url = _getStringValue("url", ou);

                        object.ou = organization;
                        ou_id = organization.id;
                        ou_type = organization.type;
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                try{
                    //roles - zero or more
                    if (!result.isNull("roles")) {
                        JSONArray roles = result.getJSONArray("roles");
                        for(int k=0;k<roles.length();k++) {
                            JSONObject role = roles.getJSONObject(k);
                            String rn = _getStringValue("name", role);
                            if(rn != null) {
                                object.roles.add(rn);
                            }
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                try{
                    //projects - zero or more
                    if (!result.isNull("project")) {
                        JSONArray projects = result.getJSONArray("project");
                        for(int k=0;k<projects.length();k++) {
                            JSONObject project = projects.getJSONObject(k);
                            CG2OrganizationType project_object = new CG2OrganizationType();
                            project_object.id = _getStringValue("id", project);
                            project_object.name = _getStringValue("name", project);
                            project_object.type = _getStringValue("type", project);

                            if(ou_type != null) {
                                if(ou_type.equals(project_object.type)) {
                                    project_object.ou_id = ou_id;
                                }
                            }
                            object.projects.add(project_object);
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                // saveObjectInfo runs on the participant once all three sections are read.
                object.saveObjectInfo();
                print("getParticipant participant=" + object);
                return object;

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Fetches one provider from its full URL with the same parsing as getParticipant. Unlike that
     * method, saveObjectInfo is called on each project entry rather than on the provider itself;
     * reply handling and the null returns are the same.
     */
    public CG2Provider getProvider(MedicRestAPIHTTP apihttp, String url) throws CloudAPIException {
        String target_url = url;

        print("IMCCloudG2 getParticipant target_url =" + target_url);

        String access_token = AppAuthManager.getRefreshedAccessToken();
        print("getParticipant access_token = " + access_token);
        JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,null,access_token);

        print("getParticipant jsonObject = " + jsonObject);

        if(jsonObject == null) {
            return null;
        }
        JSONObject result;
        if(!jsonObject.isNull("result")) {

            try {
                try{
                    result = jsonObject.getJSONObject("result");
                } catch(JSONException e) {
                    throw new JSONResponseMalformedException();
                }

                String ref = _getStringValue("ref", result);
                CG2Provider object = new CG2Provider();
                object.ref = ref;

                object.id = _getStringValue("id", result);
                object.url = _getStringValue("url", result);
                object.user = _getStringValue("user", result);
                object.zoneinfo = _getStringValue("member_zoneinfo", result);
                object.language = _getStringValue("member_language", result);

                String ou_type = null; //prepare to populate each CG2OrganizationType below
                String ou_id = null;
                //read ou
                try{
                    if (!result.isNull("ou")) {
                        JSONObject ou = result.getJSONObject("ou");
                        CG2OrganizationUnit organization = new CG2OrganizationUnit();
                        organization.id = _getStringValue("id", ou);
                        organization.name = _getStringValue("name", ou);
                        organization.type = _getStringValue("type", ou);
                        organization.url = _getStringValue("url", ou);

                        object.ou = organization;
                        ou_id = organization.id;
                        ou_type = organization.type;
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                try{
                    //roles - zero or more
                    if (!result.isNull("roles")) {
                        JSONArray roles = result.getJSONArray("roles");
                        for(int k=0;k<roles.length();k++) {
                            JSONObject role = roles.getJSONObject(k);
                            String rn = _getStringValue("name", role);
                            if(rn != null) {
                                object.roles.add(rn);
                            }
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }

                try{
                    //projects - zero or more
                    if (!result.isNull("project")) {
                        JSONArray projects = result.getJSONArray("project");
                        for(int k=0;k<projects.length();k++) {
                            JSONObject project = projects.getJSONObject(k);
                            CG2OrganizationType project_object = new CG2OrganizationType();
                            project_object.id = _getStringValue("id", project);
                            project_object.name = _getStringValue("name", project);
                            project_object.type = _getStringValue("type", project);

                            if(ou_type != null) {
                                if(ou_type.equals(project_object.type)) {
                                    project_object.ou_id = ou_id;
                                }
                            }
                            project_object.saveObjectInfo();
                            object.projects.add(project_object);
                        }
                    }
                } catch(JSONException e) {
                    e.printStackTrace();
                }
                print("getProvider provider=" + object);

                return object;

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Lists projects and locations from the report OU search and returns one CG2OrganizationType
     * per recognised entry, each passed to saveObjectInfo. Only the first page, up to
     * Default_Page_Size entries, is requested. Returns null for a null reply, an empty list or an
     * item parse error; a missing results or list throws.
     */
    public List<CG2OrganizationType> getProjectList(MedicRestAPIHTTP apihttp) throws CloudAPIException {
        String target_url = mCloudCertiScanReportBaseURL + Report_API_Search_OU;

        Map<String,Object> params = new HashMap<>();
        //add paging info
        params.put(Key_Page_Size, Default_Page_Size);

        String access_token = AppAuthManager.getRefreshedAccessToken();
        print("getProjectList access_token = " + access_token);
        JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,params,access_token);
        print("getProjectList jsonObject = " + jsonObject);

        if(jsonObject == null) {
            return null;
        }

        List<CG2OrganizationType> project_list = new ArrayList<>();

        JSONArray array;
        try {
            array = jsonObject.getJSONObject("results").getJSONArray("list");
        } catch(JSONException e) {
            throw new JSONResponseMalformedException();
        }
        try {
            if (array.length() == 0) {
                return null;
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject project = array.getJSONObject(i);

                CG2OrganizationType project_object = new CG2OrganizationType();
                // type is set to Project for every entry, Location ones included; a Location entry
                // takes id, ou_id and view from its nested project object and its name from the
                // parent.
                project_object.type = CG2OrganizationUnit.OU_Type_Project;

                String project_type = _getStringValue("type", project);

                // Entries without a type are dropped as well as unknown types, and neither kind is
                // passed to saveObjectInfo.
                if(project_type != null) {
                    if(CG2OrganizationUnit.OU_Type_Project.equals(project_type)) {
                        project_object.name = _getStringValue("name", project);
                        if (!project.isNull("project")) {
                            JSONObject p = project.getJSONObject("project");
                            project_object.id = _getStringValue("content_id", p);
                            project_object.ou_id = _getStringValue("ou", p);
                            project_object.participant_view = _getStringValue("participant_view", p);
                        }
                    } else if(CG2OrganizationUnit.OU_Type_Location.equals(project_type)) {
                        if (!project.isNull("project")) {
                            JSONObject p = project.getJSONObject("project");
                            project_object.id = _getStringValue("content_id", p);
                            project_object.ou_id = _getStringValue("ou", p);
                            project_object.participant_view = _getStringValue("participant_view", p);
                        }
                        if (!project.isNull("parent")) {
                            JSONObject p = project.getJSONObject("parent");
                            project_object.name = _getStringValue("name", p);
                        }
                    } else {
                        continue; //unknown ou type
                    }
                    project_object.saveObjectInfo();

                    project_list.add(project_object);
                }
            }
            print("getProjectList project_list = " + project_list);
            return project_list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Alternative project lookup against the account project endpoint: the id is the entry's own
     * id, name and ou_id come from its nested ou, and participant_view sits on the entry itself.
     * The single page and the null returns match getProjectList.
     */
    public List<CG2OrganizationType> getProjectList_v0(MedicRestAPIHTTP apihttp) throws CloudAPIException {
        String target_url = mCloudCertiScanAccountBaseURL + Account_API_Project;

        Map<String,Object> params = new HashMap<>();
        //add paging info
        params.put(Key_Page_Size, Default_Page_Size);

        String access_token = AppAuthManager.getRefreshedAccessToken();
        print("getProjectList access_token = " + access_token);
        JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,params,access_token);
        print("getProjectList jsonObject = " + jsonObject);

        if(jsonObject == null) {
            return null;
        }

        List<CG2OrganizationType> project_list = new ArrayList<>();

        JSONArray array;
        try {
            array = jsonObject.getJSONObject("results").getJSONArray("list");
        } catch(JSONException e) {
            throw new JSONResponseMalformedException();
        }
        try {
            if (array.length() == 0) {
                return null;
            }

            for (int i = 0; i < array.length(); i++) {
                JSONObject project = array.getJSONObject(i);

                CG2OrganizationType project_object = new CG2OrganizationType();
                project_object.type = CG2OrganizationUnit.OU_Type_Project;
                project_object.id = _getStringValue("id", project);
                if (!project.isNull("ou")) {
                    JSONObject o = project.getJSONObject("ou");
                    project_object.name = _getStringValue("name", o);
                    project_object.ou_id = _getStringValue("id", o);
                }
                project_object.participant_view = _getStringValue("participant_view", project);
                project_object.saveObjectInfo();

                project_list.add(project_object);
            }
            print("getProjectList project_list = " + project_list);
            return project_list;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For each OU id, searches the report service by content_id and hands Project and Location
     * details to saveObjectInfo. Failures are skipped per id: a null reply, missing results, an
     * empty list or a parse error moves on to the next id, and nothing is returned or thrown for
     * them.
     */
    public void getOUInfo(List<String> ouIDs, MedicRestAPIHTTP apihttp) throws CloudAPIException {
        String target_url = mCloudCertiScanReportBaseURL + Report_API_Search_OU;

        Map<String,Object> params;
        for(String id:ouIDs) {
            params = new HashMap<>();
            params.put("content_id", id);

            String access_token = AppAuthManager.getRefreshedAccessToken();
            print("getOUInfo access_token = " + access_token);
            JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,params,access_token);
            print("getOUInfo jsonObject = " + jsonObject);
            //parse the data
            JSONArray array;
            if(jsonObject == null) {
                continue;
            }
            try {
                array = jsonObject.getJSONObject("results").getJSONArray("list");
            } catch(JSONException e) {
                continue;
            }
            try{
                if (array.length() == 0) {
                    continue;
                }
                // Every entry in the reply is handled, not only one whose id matches the requested
                // id; entries with a missing or unknown type are ignored.
                for(int i = 0; i<array.length();i++){
                    JSONObject o = array.getJSONObject(i);
                    String ou_type = _getStringValue("type", o);
                    if(ou_type != null) {
                        if(ou_type.equals(CG2OrganizationUnit.OU_Type_Project)) {
                            String project_id = _getStringValue("id", o); //is same as the parameter id. just double check
                            if(project_id != null && !project_id.isEmpty()) {
                                //save mapping
                                try {
                                    // A Project entry without a nested project object is skipped,
                                    // since its participant_view is read from there.
                                    JSONObject project = o.getJSONObject("project");

                                    String project_view = _getStringValue("participant_view", project);
                                    CG2OrganizationType output_project = new CG2OrganizationType();
                                    output_project.id = project_id;
                                    output_project.participant_view = project_view;
                                    output_project.name = _getStringValue("name", o);
                                    output_project.type = CG2OrganizationUnit.OU_Type_Project;
                                    output_project.saveObjectInfo();
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if(ou_type.equals(CG2OrganizationUnit.OU_Type_Location)) {
                            //save both the parent project and the location itself
                            try {
                                // The location's view mode, read from its nested project object,
                                // is given to both records. The parent project is saved with the
                                // parent's content_id and name; if parent is missing only the
                                // location record is written, and if project is missing neither
                                // is.
                                JSONObject project = o.getJSONObject("project");
                                String project_view = _getStringValue("participant_view", project);

                                try {
                                    JSONObject parent = o.getJSONObject("parent");
                                    String parent_id = _getStringValue("content_id", parent);

                                    CG2OrganizationType output_project = new CG2OrganizationType();
                                    output_project.id = parent_id;
                                    output_project.type = CG2OrganizationUnit.OU_Type_Project;
                                    output_project.participant_view = project_view;
                                    output_project.name = _getStringValue("name", parent);
                                    output_project.saveObjectInfo();
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }

                                String site_id = _getStringValue("id", o);
                                CG2OrganizationType output_site = new CG2OrganizationType();
                                output_site.id = site_id;
                                output_site.type = CG2OrganizationUnit.OU_Type_Location;
                                output_site.participant_view = project_view;
                                output_site.name = _getStringValue("name", o);
                                output_site.saveObjectInfo();
                            } catch(JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }
            } catch(JSONException e) {
                e.printStackTrace();
            }
            //end of parsing
        }
    }


    /**
     * Builds a manifest of tag versions for a project, optionally for one participant: participant
     * UUID mapped to a list of [tag_id, data_version] pairs, gathered over all pages. Example: two
     * tags for p1 give {p1: [[t1, 3], [t2, 1]]}.
     */
    public Map<String, List<List<String>>> getTagManifest(MedicRestAPIHTTP apihttp, String api_id, String user_id) throws CloudAPIException {
        String target_url = mCloudCertiScanDataBaseURL + Data_API_Tag_Get_Manifest;

        print("IMCCloudG2 getTagManifest target_url =" + target_url);

        Map<String,Object> params = new HashMap<>();
        params.put("project_uuid",api_id);
        if(user_id != null) {
            params.put("participant_uuid", user_id);
        }
        //add paging info
        params.put(Key_Page_Size, Default_Page_Size);

        Map<String,List<List<String>>> map = new HashMap<>();
        //output: {uuid_patient: [[tag_id, version],[tag_id, version],...]}

        boolean isLastPage = false;
        int page = 1;
        while (!isLastPage) {
            params.put(Key_Page, String.valueOf(page));
            String access_token = AppAuthManager.getRefreshedAccessToken();
            print("getTagManifest access_token = " + access_token);
            JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url, params, access_token);

            print("getTagManifest jsonObject = " + jsonObject);

            // A null reply ends paging and returns what earlier pages produced; a missing results
            // or list throws.
            if (jsonObject == null) {
                break;
            }

            JSONObject results;
            JSONArray array;
            try {
                results = jsonObject.getJSONObject("results");
                array = results.getJSONArray("list");
            } catch (JSONException e) {
                throw new JSONResponseMalformedException();
            }

            try {
                // An empty page also returns the map gathered so far.
                if (array.length() == 0) {
                    return map;
                }
                for (int i = 0; i < array.length(); i++) {
                    JSONObject tag = array.getJSONObject(i);
                    String patient_uuid = _getStringValue("participant_uuid", tag);
                    String id_string = _getStringValue("tag_id", tag);
                    String version_string = _getStringValue("data_version", tag);
                    // Entries lacking any of the three fields are skipped without ending the page.
                    if(patient_uuid == null || id_string == null || version_string == null) {
                        continue; //bad subject or tag format
                    }
                    List<List<String>> tag_array = map.get(patient_uuid);
                    if (tag_array == null) {
                        tag_array = new ArrayList<>();
                    }
                    List<String> entry = new ArrayList<>();
                    entry.add(id_string);
                    entry.add(version_string);
                    tag_array.add(entry);
                    map.put(patient_uuid, tag_array);
                }

                JSONObject pages = results.getJSONObject("pages")
                        .getJSONObject("page");
                int total_page = pages.getInt("total");
                int current_page = pages.getInt("current");
                if(current_page >= total_page) {
                    isLastPage = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A missing pages block ends paging, keeping entries already added.
                isLastPage = true;
            }
            page++;
        }
        return map;
    }

    //regimen_manifest_for_templates
    public Map<String, Integer> getRegimenTemplateManifest(MedicRestAPIHTTP apihttp, String api_id) throws CloudAPIException {
        // Maps each regimen template id in the project to its revision, from a single page of up
        // to Default_Page_Size entries. Entries missing either value are skipped, and a repeated
        // regimen_id keeps the later revision. Returns null for a null reply, an empty list or a
        // parse error.
        String target_url = mCloudCertiScanDataBaseURL + Data_API_Regimen_Get_Manifest;

        print("IMCCloudG2 getRegimenTemplateManifest target_url =" + target_url);

        Map<String,Object> params = new HashMap<>();
        params.put("project_uuid",api_id);
        //add paging info
        params.put(Key_Page_Size, Default_Page_Size);

        String access_token = AppAuthManager.getRefreshedAccessToken();
        print("getRegimenTemplateManifest access_token = " + access_token);
        JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,params,access_token);

        print("getRegimenTemplateManifest jsonObject = " + jsonObject);

        //output: regimen_id -> revision
        if(jsonObject == null) {
            return null;
        }
        JSONArray array;
        try {
            array = jsonObject.getJSONObject("results").getJSONArray("list");
        } catch(JSONException e) {
            throw new JSONResponseMalformedException();
        }
        try {
            if(array.length() == 0) {
                return null;
            }

            Map<String, Integer> map = new HashMap<>();
            for(int i = 0; i<array.length();i++){
                JSONObject obj = array.getJSONObject(i);
                String regimenid = _getStringValue("regimen_id", obj);
                Integer revision = _getIntValue("revision", obj);
                if(regimenid == null || revision == null) {
                    continue;
                }
                map.put(regimenid, revision);
            }
            return map;

        } catch(JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inner class, not static, so each instance belongs to an enclosing RESTAPIG2; it holds one
     * manifest row read in getSubjectDataManifest.
     */
    class RegimenManifest {
        String regimen_uuid;
        int revision;
    }

    /**
     * Collects non-template regimen ids and revisions per patient, one request per patient with
     * patient_uuid and project_uuid and no paging. A null reply throws; a reply without results or
     * list skips that patient, and an item error drops that item and the ones after it. Returns
     * null for a null or empty list, and patients with no regimens get no map entry.
     */
    public Map<String, List<RegimenManifest>> getPatientRegimenManifest(
            MedicRestAPIHTTP apihttp,
            String api_id,
            List<String> subjects) throws CloudAPIException {
        if(subjects == null || subjects.isEmpty()) return null;
        String target_url = mCloudCertiScanDataBaseURL + Data_API_Patient_Regimen_Manifest;

        print("IMCCloudG2 getPatientRegimenManifest target_url =" + target_url);

        Map<String, List<RegimenManifest>> map = new HashMap<>();
        //output: patient_uuid -> list of (regimen_uuid, revision)

        print("getPatientRegimenManifest target_url =" + target_url);

        for(String patient : subjects) {
            Map<String, Object> params = new HashMap<>();
            params.put("patient_uuid",patient);
            params.put("project_uuid",api_id);

            String access_token = AppAuthManager.getRefreshedAccessToken();
            print("getPatientRegimenManifest access_token = " + access_token);
            JSONObject jsonObject = apihttp.sendGetJSON_CG2(target_url,params,access_token);

            print("getPatientRegimenManifest jsonObject = " + jsonObject);

            if(jsonObject == null) {
                throw new JSONResponseMalformedException();
            }
            JSONObject results_json = null, array;
            JSONArray list;
            try {
                results_json = jsonObject.getJSONObject("results");
                list = results_json.getJSONArray("list");
            } catch(JSONException e) {
                e.printStackTrace();
                continue;
            }
            try {
                for (int i = 0; i < list.length(); i++) {
                    array = list.getJSONObject(i);
                    // Entries flagged is_template are left out; a missing flag counts as false.
                    if (_getBooleanValue("is_template", array, false)) {
                        continue; //skip
                    }
                    String regimen_uuid = _getStringValue("id", array);
                    if (regimen_uuid == null) {
                        continue;
                    }
                    Integer revision = _getIntValue("revision", array);
                    if (revision == null) {
                        revision = 99999999;//assign a big one, in case
                    }
                    RegimenManifest r = new RegimenManifest();
                    r.regimen_uuid = regimen_uuid;
                    r.revision = revision;
                    List<RegimenManifest> rlist = map.get(patient);
                    if (rlist == null) {
                        rlist = new ArrayList<>();
                    }
                    rlist.add(r);
                    map.put(patient, rlist);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        return map;
    }
    //////////////////////////////////////////////////////////////////////////////////////////


    protected SubjectRegistrationData getSubjectRegistrationData(MemberType member_type,
                                                                 String study_id,
                                                                 String member_name,
                                                                 String organization_name,
                                                                 boolean change_password,
                                                                 List<Patient> patient_info) {
        // Wraps the fields into SubjectRegistrationData with StudyOptions of three false flags;
        // the study id is the apiID passed to registration.
        StudyOptions study_options = new StudyOptions(false, false, false);
        SubjectRegistrationData subject_registration_data = new SubjectRegistrationData(member_type, study_id,
                member_name, organization_name, change_password, study_options, patient_info);
        return subject_registration_data;
    }


    protected MonitorRegistrationData getMonitorRegistrationData(MemberType member_type,
                                                                 String study_id,
                                                                 String member_name,
                                                                 String organization_name,
                                                                 boolean change_password,
                                                                 JSONObject response) {
        // Reads back the Java maps that registerSubjectMemberWithAPIID put into response; each
        // absent key leaves an empty map. The casts expect get to return those same Map objects,
        // so a response holding a JSONObject under these keys would fail with ClassCastException,
        // which the JSONException catches do not take.
        HashMap<String,HashMap<String,String>> crname_map = new HashMap<>();
        try {
            if(response.has("study_info")) {
                crname_map = (HashMap<String, HashMap<String, String>>) response.get("study_info");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> provider_id_map = new HashMap<>();
        try {
            if(response.has("provider_id")) {
                provider_id_map = (Map<String, String>) response.get("provider_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String,String> provider_ref_map = new HashMap<>();
        try {
            if(response.has("provider_ref")) {
                provider_ref_map = (Map<String, String>) response.get("provider_ref");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MonitorRegistrationData monitor_registration_data = new MonitorRegistrationData(member_type, study_id,
                member_name, organization_name, change_password, crname_map, provider_id_map, provider_ref_map);
        return monitor_registration_data;
    }

    /**
     * return saved message storage from database record
     * @param project_id
     * @param subject_id
     * @param message_storage_string base64 encoded message storage
     * @param package_id
     * @param kit_id
     * @return
     */
    private TagInfoRecord getTagInfoRecord(String project_id, String subject_id, String message_storage_string, String package_id, String kit_id) {
        // The Base64 text from the reply is decoded and read as TagMessageStorageV1; invalid
        // Base64 makes Base64.decode throw IllegalArgumentException.
        byte[] message_storage = Base64.decode(message_storage_string, Base64.DEFAULT);

        //the storage is read as v1
        TagMessageStorageV1 tag_message_storage = new TagMessageStorageV1(message_storage);


        TagInfoRecord record = new TagInfoRecord(project_id, subject_id, package_id, kit_id, tag_message_storage, false);
        return record;
    }

    /**
     * Returns null when the key is missing or holds JSON null; getString turns other values into
     * text, so a number 7 comes back as "7".
     */
    private String _getStringValue(String key, JSONObject json) {
        String result;
        if(json.isNull(key)) return null;

        try {
            result = json.getString(key);
        } catch(JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * Missing, null or unconvertible values give defaultValue; getBoolean also accepts the strings
     * "true" and "false".
     */
    private boolean _getBooleanValue(String key, JSONObject json, boolean defaultValue) {
        boolean result;
        if(json.isNull(key)) return defaultValue;

        try {
            result = json.getBoolean(key);
        } catch(JSONException e) {
            return defaultValue;
        }
        return result;
    }

    /**
     * Null for a missing, JSON null or non-numeric value; getInt also converts numeric strings and
     * truncates decimals, so "7" and 7.9 both give 7.
     */
    private Integer _getIntValue(String key, JSONObject json) {
        int result;
        if(json.isNull(key)) return null;

        try {
            result = json.getInt(key);
        } catch(JSONException e) {
            return null;
        }
        return result;
    }

    /**
     * Same rules as _getIntValue for long values; start_time and stop_time pass through here
     * before being multiplied by 1000.
     */
    private Long _getLongValue(String key, JSONObject json) {
        Long result;
        if(json.isNull(key)) return null;

        try {
            result = json.getLong(key);
        } catch(JSONException e) {
            return null;
        }
        return result;
    }
    /**
     * A null value makes put remove the key, so later reads see it as missing rather than as JSON
     * null.
     */
    private void _setStringValue(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Takes a Boolean, so a null here also removes the key rather than storing false.
     */
    private void _setBooleanValue(JSONObject json, String key, Boolean value) {
        try {
            json.put(key, value);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * An int cannot be null, so the key is always set by this helper.
     */
    private void _setIntValue(JSONObject json, String key, int value) {
        try {
            json.put(key, value);
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty body: every print call in this class discards its text, so none of the logged URLs,
     * tokens or replies reach any output.
     */
    public static void print(String log) {
    }
}
