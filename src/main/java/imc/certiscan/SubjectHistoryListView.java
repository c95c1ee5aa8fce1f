/*
 * Shows a study's recently used subjects, most recent first, in a ListView and keeps that history
 * in SharedPreferences as JSON. A map keys study ids to lists of subject UUIDs, and the current
 * study id chooses which list the inner adapter shows, at most five rows though up to ten entries
 * per study are kept. addSubject moves a subject to the front and trims the oldest past ten, and
 * each change notifies the adapter when one is attached. History is loaded at construction, saved
 * then reloaded on attach and saved on detach, and a row tap sends that row's UUID to the
 * registered SelectedListner.
 */
package imc.certiscan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import imc.cloud.api.RESTAPIG2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectHistoryListView extends ListView
{

    private SelectedListner mSelectedListner;
    private SubjectHistoryArrayAdapter mMedicDosesEventArrayAdapter;

    /**
     * Rows the adapter shows; more may be stored, for example eight stored entries show five rows.
     */
    private static final int SUBJECT_HISTORY_MAX_ENTRIES = 5;

    /**
     * Entries kept per study; after twelve distinct adds the list holds the ten most recent.
     */
    private static final int SUBJECT_HISTORY_MAX_LIST_SIZE = 10;

    private int mListTemplate = R.layout.subject_row;

    /**
     * Null until setStudyId gets a non-null id.
     */
    private String mStudyId;

    /**
     * Index 0 of each list is the most recently added subject.
     */
    private HashMap<String,ArrayList<String>> mStudySubjectHistory = new HashMap<>();

    public SubjectHistoryListView(Context context)
    {
        super(context);
        init();
    }

    public SubjectHistoryListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SubjectHistoryListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public String getCurrentSubject()
    {
        // Returns null both when the current study has no list and when its list is empty.
        if(mStudySubjectHistory.containsKey(mStudyId) && mStudySubjectHistory.get(mStudyId).isEmpty() == false)
        {
            return mStudySubjectHistory.get(mStudyId).get(0);
        }
        return null;
    }

    public String getCurrentStudy()
    {
        return mStudyId;
    }

    public void setStudyId(String studyId)
    {
      // A null id is ignored and the previous study stays current; a new id gets an empty list, so
      // the current study always has one afterwards.
      if(studyId == null)
      {
          return;
      }

      if(mStudySubjectHistory.containsKey(studyId) == false)
      {
          mStudySubjectHistory.put(studyId, new ArrayList<String>());
      }

      mStudyId = studyId;

      if(mMedicDosesEventArrayAdapter != null)
      {
          mMedicDosesEventArrayAdapter.notifyDataSetChanged();
      }
    }


    public void addSubject(String studyId, String subjectUUID)
    {
        if(subjectUUID == null || studyId == null)
        {
            return;
        }

        if(mStudySubjectHistory.containsKey(studyId) == false)
        {
            mStudySubjectHistory.put(studyId, new ArrayList<String>());
        }

        // Any existing copy is removed before inserting at the front, so each UUID appears once:
        // [A, B, C] plus B gives [B, A, C].
        if(mStudySubjectHistory.get(studyId).contains(subjectUUID))
        {
            mStudySubjectHistory.get(studyId).remove(subjectUUID);
        }

        mStudySubjectHistory.get(studyId).add(0, subjectUUID);

        // One add grows the list by at most one, so dropping a single last entry keeps the size at
        // ten or below.
        if(mStudySubjectHistory.get(studyId).size() > SUBJECT_HISTORY_MAX_LIST_SIZE)
        {
            mStudySubjectHistory.get(studyId).remove(mStudySubjectHistory.get(studyId).size() - 1);
        }


        if(mMedicDosesEventArrayAdapter != null)
        {
            mMedicDosesEventArrayAdapter.notifyDataSetChanged();
        }
    }

    public void removeSubject(String studyId, String subjectUUID)
    {
        if(subjectUUID == null || studyId == null)
        {
            return;
        }


        // Unknown studies are ignored; List.remove(Object) drops only the first match.
        if(mStudySubjectHistory.containsKey(studyId))
        {
            mStudySubjectHistory.get(studyId).remove(subjectUUID);

            if(mMedicDosesEventArrayAdapter != null)
            {
                mMedicDosesEventArrayAdapter.notifyDataSetChanged();
            }
        }
    }

    public void clearAllSubject()
    {
        // Removes the current study's list too, so the adapter's getCount returns 0 until
        // setStudyId or addSubject creates one again.
        mStudySubjectHistory.clear();
        if(mMedicDosesEventArrayAdapter != null)
        {
            mMedicDosesEventArrayAdapter.notifyDataSetChanged();
        }
    }


    public int getSubjectListCount()
    {
        // Expects the current study to have a list, which setStudyId and addSubjectHistoryListJSON
        // create.
        return mStudySubjectHistory.get(mStudyId).size();
    }

    public ArrayList<String> getSubjectList()
    {
        // Returns the stored list itself, so changes made by the caller alter the history without
        // notifying the adapter.
        return mStudySubjectHistory.get(mStudyId);
    }

    /**
     * Builds an object of objects keyed by list position, such as {"s1":{"0":"B","1":"A"}}; a
     * failed put for one entry skips only that entry.
     */
    public String getSubjectHistoryListJSON()
    {
        JSONObject historyObject = new JSONObject();
       for(String key : mStudySubjectHistory.keySet())
       {
           ArrayList<String> list = mStudySubjectHistory.get(key);
           JSONObject listObject = new JSONObject();
           for(int i = 0; i < list.size(); i++)
           {
               try {
                   listObject.put(i + "", list.get(i));
               } catch (JSONException e) {

               }
           }

           try
           {
               historyObject.put(key, listObject);

           } catch (JSONException e) {
               e.printStackTrace();
           }
       }

        return historyObject.toString();

    }

    public void addSubjectHistoryListJSON(String subjectHistoryJSON)
    {
        if(subjectHistoryJSON == null)
        {
            return;
        }

        // Null or empty input leaves the map as is; otherwise the map is cleared first, so
        // unparsable JSON becomes an empty object and leaves an empty history.
        if(subjectHistoryJSON.isEmpty())
        {
            return;
        }

        mStudySubjectHistory.clear();
        JSONObject historyObject;

        try
        {
            historyObject = new JSONObject(subjectHistoryJSON);
        } catch (JSONException e) {
            e.printStackTrace();

            historyObject = new JSONObject();
        }


        Iterator<String> iterator = historyObject.keys();
        while(iterator.hasNext())
        {
            String key = iterator.next();

            ArrayList<String> list = new ArrayList<>();

            try {
                JSONObject listObject = (JSONObject)historyObject.get(key);

                // Reads keys "0" to length minus one. With keys "0" and "2", only "0" and "1" are
                // read, so "2" is never loaded. Null, missing and non-string values are skipped,
                // and a study with no strings left is dropped unless it is the current one.
                for(int i = 0; i < listObject.length(); i++)
                {
                    Object o = null;
                    if (listObject.isNull(i + "") == false) {
                       o = listObject.get(i + "");
                    }

                    if(o instanceof String)
                    {
                        list.add((String)o);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(list.isEmpty() == false) {
                this.mStudySubjectHistory.put(key, list);
            }
        }

        // Keeps the current study's list present after a reload, as setStudyId does.
        if(mStudyId != null && mStudySubjectHistory.containsKey(mStudyId) == false)
        {
            mStudySubjectHistory.put(mStudyId, new ArrayList<String>());
        }
    }

    public void init()
    {
        // Loaded here and again on attach, after a save. Each load replaces the map with whatever
        // the last save wrote.
        load();
        setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if(mSelectedListner != null)
                {
                    // The adapter shows the first rows of the current study's list in order, so
                    // the tapped row index is also the list index.
                    String patientUUID = mStudySubjectHistory.get(mStudyId).get(i);
                    mSelectedListner.selected(patientUUID);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        // Saved first, so subjects added since init() are in the copy that load() reads back.
        save();
        load();
        mMedicDosesEventArrayAdapter = new SubjectHistoryArrayAdapter(getContext());
        setAdapter(mMedicDosesEventArrayAdapter);
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        // Saved before the adapter is dropped, so the next attach reloads this history.
        save();
        mMedicDosesEventArrayAdapter = null;
        setAdapter(null);
        super.onDetachedFromWindow();
    }

    private void load()
    {
        // Same preferences file and key as save, so load reads what save wrote.
        SharedPreferences sharedPrefs = getContext().getSharedPreferences(getContext().getString(R.string.cartiscan_saved_preferences), Context.MODE_PRIVATE);
        String historyJSON = sharedPrefs.getString(getContext().getString(R.string.subject_history_list), "");
        addSubjectHistoryListJSON(historyJSON);
    }

    private void save()
    {
        SharedPreferences sharedPrefs = getContext().getSharedPreferences(getContext().getString(R.string.cartiscan_saved_preferences), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPrefs.edit();

        editor.putString(getContext().getString(R.string.subject_history_list), getSubjectHistoryListJSON());

        // commit writes synchronously; its success result is not checked.
        editor.commit();
    }

    /**
     * Holds no items of its own; getCount and getView read the current study's list from the outer
     * map.
     */
    private class SubjectHistoryArrayAdapter extends ArrayAdapter<String>
    {

        public SubjectHistoryArrayAdapter(Context context)
        {
            super(context, mListTemplate);
        }

        @Override
        public int getCount()
        {
            if(mStudySubjectHistory.containsKey(mStudyId))
            {
                // Takes the smaller of the list size and five, so ten stored entries show five
                // rows.
                return mStudySubjectHistory.get(mStudyId).size() < SUBJECT_HISTORY_MAX_ENTRIES ? mStudySubjectHistory.get(mStudyId).size(): SUBJECT_HISTORY_MAX_ENTRIES;
            }
            return 0;
        }


        @Override
        public View getView(int i, View oldview, ViewGroup viewGroup)
        {

                // A recycled row view is reused and only inflated when none is given.
                if (oldview == null) {
                    oldview = LayoutInflater.from(getContext()).inflate(mListTemplate, viewGroup, false);

                }
                TextView subjectId = (TextView) oldview.findViewById(R.id.subject_id);
                String subjectText = mStudySubjectHistory.get(mStudyId).get(i);
                // Shows the RESTAPIG2 name when it is non-null and non-empty, otherwise the raw
                // UUID.
                if (RESTAPIG2.enabled) {
                    String subjectName = RESTAPIG2.getNameByUUID(subjectText);
                    if (subjectName != null && !subjectName.isEmpty()) {

                        subjectText = subjectName;
                    }
                }
                subjectId.setText(subjectText);


            return oldview;
        }

    }

    /**
     * A null listener turns row-tap reporting off.
     */
    public void senOnItemSelected(SelectedListner selectedListner)
    {
        mSelectedListner = selectedListner;
    }

    public interface SelectedListner
    {
        void selected(String patientIdentifier);
    }

}
