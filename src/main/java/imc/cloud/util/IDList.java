/*
 * Serializable list of string IDs that ignores duplicate adds and can render itself as a
 * bracketed, comma-separated string of quoted IDs.
 */
package imc.cloud.util;

import java.io.Serializable;
import java.util.ArrayList;

public class IDList implements Serializable {
	private ArrayList<String> mList;
	public IDList() {
		mList = new ArrayList<String>();
	}
	
    public IDList(IDList orig) {
      mList = new ArrayList<String>();
      mList.addAll(orig.getList());
    }

	public IDList(ArrayList<String> list) {
		mList = new ArrayList<String>();
		mList.addAll(list);
	}
	
	/**
	 * A linear contains check keeps each ID at most once, so a repeated add does nothing.
	 */
	public void add(String s) {
		if (mList.contains(s)) {
			return;
		}
		mList.add(s);
	}
	
	public int size() {
		return mList.size();
	}
	
	public String get(int index) {
		return mList.get(index);
	}
	
	public boolean contains(String s) {
		return mList.contains(s);
	}
	
	/**
	 * Returns the backing list itself, so additions made through it skip the duplicate check.
	 */
	public ArrayList<String> getList() {
		return mList;
	}

	public synchronized void remove(String s) {
		if (contains(s)) {
			mList.remove(s);
		}
	}
	
	/**
	 * IDs a and b give ["a","b"] and an empty list gives []; quotes inside an ID are not escaped.
	 */
	public synchronized String toStringArray() {
		String s = "[";
		int counter = 0;

		for (counter = 0; counter <= mList.size()-1; counter++) {
			s += "\"" + mList.get(counter) + "\"";
			if (counter < mList.size()-1) s+=",";
		}
		s += "]";
		return s;
	}

	public boolean isEmpty() {
		return mList.isEmpty();
	}

}
