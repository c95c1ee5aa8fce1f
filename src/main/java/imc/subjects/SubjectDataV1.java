/*
 * A concrete subject record of personal and contact fields, built either from constructor
 * arguments or from a JSON object. The JSON import fills each field in its own try block. A
 * missing or unconvertible key leaves only that field null, and the other fields still load.
 * Serialization to bytes is inherited from SubjectData.
 */
package imc.subjects;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectDataV1 extends SubjectData {

    private static final int SUBJECT_DATA_VERSION = 1;

    private String mEmailAddress = null;
    private String mFirstName = null;
    private String mMiddleName = null;
    private String mLastName = null;
    /**
     * Boxed Integers, so fields absent from the JSON stay null instead of becoming 0.
     */
    private Integer mSex = null;
    private Integer mAge = null;
    private Integer mLanguage = null;
    private String mAddress = null;
    private String mPhoneNumber = null;
    private String mDateOfBirth = null;
    private String mNotes = null;

    public SubjectDataV1(String emailAddress, String firstName, String middleName, String lastName, Integer sex,
                         Integer age, Integer language, String address, String phoneNumber, String dateOfBirth,
                         String notes) {
        mEmailAddress = emailAddress;
        mFirstName = firstName;
        mMiddleName = middleName;
        mLastName = lastName;
        mSex = sex;
        mAge = age;
        mLanguage = language;
        mAddress = address;
        mPhoneNumber = phoneNumber;
        mDateOfBirth = dateOfBirth;
        mNotes = notes;
    }

    /**
     * Used only by importFromJSONDict, which starts from all fields null and fills what the JSON
     * provides.
     */
    private SubjectDataV1() {}

    public static SubjectDataV1 importFromJSONDict(JSONObject jDict) {
        SubjectDataV1 retObj = new SubjectDataV1();
        try {
            // getString throws JSONException when the key is absent; the stack trace is printed
            // and the field stays null.
            retObj.mEmailAddress = jDict.getString("email_address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            retObj.mFirstName = jDict.getString("first_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            retObj.mMiddleName = jDict.getString("middle_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            retObj.mLastName = jDict.getString("last_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // getInt throws when the key is absent or the value cannot be converted to an int; for
            // example {"sex":"x"} leaves mSex null.
            retObj.mSex = jDict.getInt("sex");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            retObj.mAge = jDict.getInt("age");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            retObj.mLanguage = jDict.getInt("language");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            retObj.mAddress = jDict.getString("address");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            retObj.mPhoneNumber = jDict.getString("phone_number");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            retObj.mDateOfBirth = jDict.getString("date_of_birth");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            retObj.mNotes = jDict.getString("notes");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Always returns an object, even when no key matched and every field is null.
        return retObj;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getMiddleName() {
        return mMiddleName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getAddress() {
        return mAddress;
    }

    public Integer getAge() {
        return mAge;
    }

    public String getDateOfBirth() {
        return mDateOfBirth;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public String getNotes() {
        return mNotes;
    }


}
