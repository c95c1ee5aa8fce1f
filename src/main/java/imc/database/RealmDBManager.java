/*
 * Opens the app's two encrypted Realm databases: the main certiscan file, optionally one per
 * configured user, and the gopher file. It also manages the key both files use. getEncryptionKey
 * keeps a random 64-byte Realm key in SharedPreferences only in AES-GCM wrapped form, with its IV,
 * under an AES key held in the Android Keystore; it creates both on first use and unwraps the
 * stored key on every open. saveConfigurationUser stores an MD5 hex of the user name, which
 * getRealmDB appends to the file name. Each open builds a fresh configuration and returns a new
 * Realm instance that the caller closes.
 */
package imc.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class RealmDBManager {
    private Context mContext;
    private static RealmDBManager instance =null;

    /**
     * Creation happens once under the class lock, so Realm.init in the constructor runs only for
     * the first caller and later contexts are ignored.
     */
    public static RealmDBManager getInstance(Context mContext){
            synchronized (RealmDBManager.class){
                if(instance == null){
                    instance = new RealmDBManager(mContext);
                }
                return instance;
            }
    }


    /**
     * Static shortcuts, as used by GopherCapDBInterface.getDB; each call opens a new Realm
     * instance rather than reusing one.
     */
    public static Realm getRealmDB(Context mContext,boolean wantUserDependentDB){
        return getInstance(mContext).getRealmDB(wantUserDependentDB);
    }
    public static Realm getGopherRealmDB(Context mContext){
        return getInstance(mContext).getGopherRealmDB();
    }

    private RealmConfiguration config;
    private Realm mRealm;
    private RealmConfiguration config_gopher;
    private Realm mGopherRealm;

    private RealmDBManager(Context mContext){
        this.mContext = mContext.getApplicationContext();
        // Realm.init must precede any configuration builder or Realm.getInstance, so it sits in
        // the one-time constructor.
        Realm.init(mContext);
    }

    public Realm getRealmDB(boolean wantUserDependentDB){



        // The key is fetched on every open, and both files use the same key, so a lost or
        // regenerated key leaves both unreadable.
        byte[] key = getEncryptionKey(mContext);
        String realm_name ="certiscan";
        String _user = getConfigurationUser(mContext);
        // The user suffix applies only when requested and a user hash is saved. In that case the
        // name is certiscan_ plus 32 hex digits plus .realm; otherwise it is certiscan.realm.
        if(wantUserDependentDB && _user != null && !_user.isEmpty())
            realm_name+="_"+_user;
        realm_name+=".realm";

        // The schema is the default module plus IMCRealmModule at Migration.version. Because of
        // deleteRealmIfMigrationNeeded, a schema or version mismatch deletes the file and its data
        // instead of running Migration.
        config = new RealmConfiguration.Builder()
                .name(realm_name)
                .modules(Realm.getDefaultModule(), new IMCRealmModule())
                .encryptionKey(key)
                .schemaVersion(Migration.version)
                .migration(new Migration())
                .deleteRealmIfMigrationNeeded()
                .build();
        mRealm = Realm.getInstance(config);
        return mRealm;

    }



    /**
     * Uses the same key as the main file, but the schema holds only GopherRealmModule, versioned
     * by GopherMigration.
     */
    public Realm getGopherRealmDB(){


        byte[] key = getEncryptionKey(mContext);
        String realm_name ="gopher";

        realm_name+=".realm";

        RealmConfiguration.Builder builder = new RealmConfiguration.Builder()
                .name(realm_name)
                .modules( new GopherRealmModule())
                .encryptionKey(key)
                .schemaVersion(GopherMigration.version)
                .migration(new GopherMigration());
        // In one specific application package a schema mismatch is handed to GopherMigration and
        // the stored notifications are kept; every other package deletes the gopher file on
        // mismatch.
        if(!mContext.getPackageName().equals("com.informationmediary.app.gophercap"))
            builder.deleteRealmIfMigrationNeeded();
        config_gopher = builder.build();
        mGopherRealm = Realm.getInstance(config_gopher);
        return mGopherRealm;

    }



    private static final String Key_Configuration_User="Key_Configuration_User";
    /**
     * A null context does nothing. A non-empty user is stored as its MD5 hex digest, so the raw
     * name never reaches the file name. A null or empty user removes the entry, and getRealmDB
     * then falls back to certiscan.realm.
     */
    public static void saveConfigurationUser(Context main_activity_context,String configuration_user){
        if(main_activity_context == null)
            return;

        SharedPreferences sharedPreferences =main_activity_context.getSharedPreferences("GDBManager",Context.MODE_PRIVATE);
        if(configuration_user != null && !configuration_user.isEmpty()){
            sharedPreferences.edit().putString(Key_Configuration_User,md5(configuration_user)).apply();
        }
        else{
            sharedPreferences.edit().remove(Key_Configuration_User).apply();
        }
    }

    /**
     * Returns the stored digest, not the original user name, or null when nothing is saved or the
     * context is null.
     */
    public static String getConfigurationUser(Context main_activity_context){
        if(main_activity_context == null)
            return null;

        SharedPreferences sharedPreferences =main_activity_context.getSharedPreferences("GDBManager",Context.MODE_PRIVATE);
        String v =sharedPreferences.getString(Key_Configuration_User,null);
        return v;
    }











    /**
     * Preference keys for the Base64 IV and the wrapped Realm key, both kept in the GDBManager
     * preferences file beside the configuration user.
     */
    private static final String Encryption_Key_Provider="AndroidKeyStore";
    private static final String Encryption_Key_Alias = "imc_encryption_key_alias";
    private static final String Key_Encryption_IV="Key_Encryption_IV";
    private static final String Key_Encrypted_Key="Key_Encrypted_Key";
    /**
     * Steps run in this order: read the wrapped key, create key material if there is none, make
     * sure the Keystore entry still exists, then unwrap with AES-GCM. The decrypted 64 bytes are
     * returned as the Realm key.
     */
    private static byte[] getEncryptionKey(Context main_activity_context){

        byte[] encrypted_key = getEncryptedKey(main_activity_context);
        // A missing wrapped key means first use. It can still be null after saveEncryptionKey, for
        // instance below API 23 where nothing is generated; that leads to the fixed key at the
        // end.
        if(encrypted_key == null){
            saveEncryptionKey(main_activity_context);
            encrypted_key = getEncryptedKey(main_activity_context);
        }
        if(encrypted_key !=null){
            try {
                KeyStore keyStore = KeyStore.getInstance(Encryption_Key_Provider);
                keyStore.load(null);
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(Encryption_Key_Alias, null);
                if(secretKeyEntry == null){
                    // Without its Keystore key the stored wrapped key cannot be unwrapped, so a new one is made.
                    saveEncryptedKey(main_activity_context, null);
                    saveEncryptionKey(main_activity_context);
                    encrypted_key = getEncryptedKey(main_activity_context);
                    secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(Encryption_Key_Alias, null);
                    if(encrypted_key == null || secretKeyEntry == null)
                        throw new KeyStoreException("Database encryption key could not be created");
                }
                SecretKey key = secretKeyEntry.getSecretKey();
                Cipher outCipher = Cipher.getInstance("AES/GCM/NoPadding");
                byte[] encryptionIv = getEncryptionIv(main_activity_context);
                // Decryption uses the IV saved when the key was wrapped, with a 128-bit tag. A
                // wrong IV or altered bytes make doFinal throw, which ends in the throw below.
                outCipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encryptionIv));
                byte[] _str_byte =  outCipher.doFinal(encrypted_key);
                String str = new String(_str_byte,"UTF-8");
                return _str_byte;
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (UnrecoverableEntryException e) {
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            }
            // A stored key that cannot be unwrapped must not be replaced by the fallback key.
            throw new IllegalStateException("Database encryption key could not be unwrapped");
        }
        // Reached only when no wrapped key exists even after trying to create one. The fixed key
        // then encrypts both files, and getBytes uses the platform default charset.
        String defaultKey ="REALM_FALLBACK_KEY_PLACEHOLDER_000000000000000000000000000000000";
        return defaultKey.getBytes();


    }

    /**
     * Does nothing below API 23, which KeyGenParameterSpec needs. Otherwise it creates the
     * Keystore AES key for GCM without padding and starts an encrypting cipher so the Keystore
     * picks a fresh IV. It stores that IV, then wraps 64 random bytes and stores the result. After
     * any caught failure no wrapped key is saved, so getEncryptedKey stays null.
     */
    private static void saveEncryptionKey(Context main_activity_context){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            KeyGenerator keyGenerator = null;
            try {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, Encryption_Key_Provider);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return;
            } catch (NoSuchProviderException e) {
                e.printStackTrace();
                return;
            }

            KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.Builder(
                    Encryption_Key_Alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build();

            try {
                keyGenerator.init(keyGenParameterSpec);

                SecretKey secretKey = keyGenerator.generateKey();
                Cipher outCipher = Cipher.getInstance("AES/GCM/NoPadding");
                outCipher.init(Cipher.ENCRYPT_MODE, secretKey);
                // The IV is read from the cipher after init because Keystore GCM keys choose their
                // own IV; getEncryptionKey needs the stored copy to decrypt.
                byte[] encryptionIv = outCipher.getIV();
                saveEncryptionIv(main_activity_context, encryptionIv);


                byte[] passwordBytes = generateKeyForRealm();

                try {
                    // GCM appends its 16-byte tag, so 64 plaintext bytes become 80 stored bytes,
                    // which Base64-encode to 108 characters.
                    byte[]encryptedPasswordBytes = outCipher.doFinal(passwordBytes);
                    saveEncryptedKey(main_activity_context, encryptedPasswordBytes);
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                }
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        }
    }

    private static byte[] generateKeyForRealm() {
        // Generate a random 64-byte key for the Realm encryption
        final int REALM_KEY_LENGTH = 64; // Realm requires a 64-byte key

        SecureRandom secureRandom = new SecureRandom();
        byte[] key = new byte[REALM_KEY_LENGTH];
        secureRandom.nextBytes(key);
        return key;
    }






    /**
     * A null context does nothing and a null IV removes the entry; otherwise the IV is stored as
     * Base64 without line breaks.
     */
    private static void saveEncryptionIv(Context main_activity_context,byte[] encryptionIv){
        if(main_activity_context == null)
            return;
        android.util.Log.e("encryption","saveEncryptionIv encryptionIv="+encryptionIv);
        SharedPreferences sharedPreferences =main_activity_context.getSharedPreferences("GDBManager",Context.MODE_PRIVATE);
        if(encryptionIv == null){
            sharedPreferences.edit().remove(Key_Encryption_IV).apply();
        }
        else{
            String iv_str = encode(encryptionIv);
            android.util.Log.e("encryption","saveEncryptionIv iv_str="+iv_str);
            sharedPreferences.edit().putString(Key_Encryption_IV,iv_str).apply();
        }
    }



    /**
     * The inverse of saveEncryptionIv; returns null when nothing is stored or the context is null.
     */
    private static byte[] getEncryptionIv(Context main_activity_context){
        if(main_activity_context == null)
            return null;

        SharedPreferences sharedPreferences =main_activity_context.getSharedPreferences("GDBManager",Context.MODE_PRIVATE);
        String iv_str = sharedPreferences.getString(Key_Encryption_IV,null);
        if(iv_str == null)
            return null;
        return decode(iv_str);

    }


    /**
     * Same storage rules as saveEncryptionIv, but for the wrapped key. Passing null is how
     * getEncryptionKey discards a key whose Keystore entry is gone.
     */
    private static void saveEncryptedKey(Context main_activity_context,byte[] encryptedKey){
        if(main_activity_context == null)
            return;
        android.util.Log.e("encryption","saveEncryptedKey encryptedKey="+encryptedKey);
        SharedPreferences sharedPreferences =main_activity_context.getSharedPreferences("GDBManager",Context.MODE_PRIVATE);
        if(encryptedKey == null){
            sharedPreferences.edit().remove(Key_Encrypted_Key).apply();
        }
        else{
            String iv_str = encode(encryptedKey);
            android.util.Log.e("encryption","saveEncryptedKey iv_str="+iv_str);
            sharedPreferences.edit().putString(Key_Encrypted_Key,iv_str).apply();
        }
    }



    /**
     * A null result here is what tells getEncryptionKey to create new key material.
     */
    private static byte[] getEncryptedKey(Context main_activity_context){
        if(main_activity_context == null)
            return null;

        SharedPreferences sharedPreferences =main_activity_context.getSharedPreferences("GDBManager",Context.MODE_PRIVATE);
        String iv_str = sharedPreferences.getString(Key_Encrypted_Key,null);
        if(iv_str == null)
            return null;
        return decode(iv_str);

    }



    /**
     * encode writes without line wrapping. decode with DEFAULT flags also accepts wrapped input,
     * and both pass null through.
     */
    public static String encode(byte[]bs){
        if(bs==null)
            return null;
        return Base64.encodeToString(bs, Base64.NO_WRAP);
    }

    public static byte[] decode(String bs_str){
        if(bs_str==null)
            return null;
        return Base64.decode(bs_str,Base64.DEFAULT);
    }



    /**
     * Hex MD5 of the string's default-charset bytes. Each byte is masked to 0–255 and left-padded,
     * so 0x0A becomes "0a" and the result is 32 lowercase hex digits. Without the MD5 algorithm it
     * returns an empty string, which getRealmDB treats as no user.
     */
    public static String md5(String str){
        try{
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            md.update(str.getBytes());
            byte[] byteData = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < byteData.length; i++) {
                String hex=Integer.toHexString(0xff & byteData[i]);
                while(hex.length()<2) hex ="0"+hex;
                sb.append(hex);
            }
            str=sb.toString();

        }catch(java.security.NoSuchAlgorithmException e){
            e.printStackTrace();
            return "";
        }
        return str;
    }
}
