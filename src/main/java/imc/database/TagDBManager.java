/*
 * Static factory for the tag database: each synchronized call builds a new TagDBRealmImplement
 * from the given context and key store manager.
 */
package imc.database;

import android.content.Context;

import imc.tag.security.KeyStoreManager;

public class TagDBManager {
    private static   TagDBDBInterface dbManager=null;
    public synchronized  static TagDBDBInterface getInstance(Context mContext, KeyStoreManager mKSM) {
        return new TagDBRealmImplement(mContext,mKSM);
    }

}
