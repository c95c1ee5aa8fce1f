/*
 * Declares the cloud operations a REST backend must provide: connecting, registering subject
 * members, fetching study, regimen, tag, site-map and manifest data, sending and deleting tag
 * data, and changing passwords. Every method takes the MedicRestAPIHTTP client as its first
 * argument and declares CloudAPIException. reRegisterSubjectMemberWithAPIID is the only method
 * that returns a value, a JSONObject. Every void method except connect takes a Bundle. connect and
 * the two registration methods take ConnectionInfo, and every other method takes an Authenticator.
 */
package imc.cloud.api;

import android.os.Bundle;

import imc.cloud.exceptions.CloudAPIException;
import imc.cloud.util.IDList;
import imc.database.TagInfoRecord;

import org.json.JSONObject;

public interface RESTAPIInterface {

    /**
     * Unlike the data calls below, it takes ConnectionInfo instead of an Authenticator and has no
     * Bundle.
     */
    void connect(MedicRestAPIHTTP medicRestAPIHTTP, String member, ConnectionInfo connectionInfo)
            throws CloudAPIException;

    void getStudyInformation(MedicRestAPIHTTP medicRestAPIHTTP, String memberId,
                             String studyId, Bundle bundle, Authenticator authenticator)
            throws CloudAPIException;
    /**
     * The only method here with a return value; it takes a new subject ID but no member ID or
     * Bundle.
     */
    JSONObject reRegisterSubjectMemberWithAPIID(MedicRestAPIHTTP api, String studyID,
                                                String siteID, String newSubjectID,
                                                ConnectionInfo connectionInfo)
            throws CloudAPIException;

    void getRegimenTemplateData(MedicRestAPIHTTP medicRestAPIHTTP,
                                String memberID,
                                String studyID,
                                String subjectID,
                                Bundle bundle,
                                Authenticator authenticator)
            throws CloudAPIException;

    /**
     * The tag IDs arrive as an IDList, the same list type that getSubjectSiteMap and
     * getSubjectDataManifest take.
     */
    void getTagData(MedicRestAPIHTTP api, String memberID, String subjectID, String studyID,
                    IDList tagIDs, Bundle bundle, Authenticator authenticator)
            throws CloudAPIException;

    void getSubjectRegimenData(MedicRestAPIHTTP api, String memberID, String subjectID,
                               String studyID, Bundle bundle, Authenticator authenticator)
            throws CloudAPIException;

    /**
     * Besides the tag ID, it takes a file type and file path as well as a TagInfoRecord.
     */
    void sendTagData(MedicRestAPIHTTP medicRestAPIHTTP,
                     String memberID,
                     String studyID,
                     String subjectID,
                     String tagID,
                     String fileType,
                     String filePath,
                     TagInfoRecord tagInfoRecord,
                     Bundle bundle,
                     Authenticator authenticator)
            throws CloudAPIException;

    void getSubjectSiteMap(MedicRestAPIHTTP api, String memberID, String siteID,
                           IDList tagIDs, Bundle bundle, Authenticator authenticator)
            throws CloudAPIException;

    void associateInviteCode(MedicRestAPIHTTP api,
                             String memberID,
                             String siteID,
                             String inviteCode,
                             Bundle bundle,
                             Authenticator authenticator)
            throws CloudAPIException;

    /**
     * The Gopher tag calls take no member ID, only study and subject IDs, unlike getTagData and
     * sendTagData.
     */
    void getGopherTagData(MedicRestAPIHTTP api,
                             String studyID,
                             String subjectID,
                             Bundle bundle,
                             Authenticator authenticator)
            throws CloudAPIException ;

    void sendGopherTagData(MedicRestAPIHTTP api,
                              String studyID,
                              String subjectID,
                              TagInfoRecord tagInfoRecord,
                              Bundle bundle,
                              Authenticator authenticator)
            throws CloudAPIException;

    void deleteGopherTagData(MedicRestAPIHTTP api,
                                String studyID,
                                String subjectID,
                                Bundle bundle,
                                Authenticator authenticator)
            throws CloudAPIException ;

    /**
     * Takes two member IDs, one for the tag member and one for the app member, along with site and
     * study IDs.
     */
    void updatePasword(MedicRestAPIHTTP api,
                          String tagMemberID,
                          String appMemberID,
                          String siteID,
                          String studyID,
                          Bundle bundle,
                          Authenticator authenticator)
            throws CloudAPIException;

    /**
     * packageTypes is passed as an IDList, the same list type used here for tag IDs.
     */
    void getSubjectDataManifest(MedicRestAPIHTTP api, String memberID, String subjectID,
                                IDList packageTypes, Bundle bundle, Authenticator authenticator)
            throws CloudAPIException;

    /**
     * Like connect, it takes ConnectionInfo; the apiID comes with site and study IDs and a Bundle.
     */
    void registerSubjectMemberWithAPIID(MedicRestAPIHTTP api, String memberID, String siteID,
                                        String apiID, String studyID,
                                        Bundle bundle,
                                        ConnectionInfo connectionInfo) throws CloudAPIException;
}
