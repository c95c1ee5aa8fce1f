package imc.cloud.cloudsync;

import imc.cloud.util.IDList;

import java.util.HashMap;

/**
 * Allows fast mapping between an id String and a value String.
 * Also allows an ID list to be mapped to a value.
 */
class ValueToIdListMapping
{
   /**
    * The two maps mirror each other: each id maps to one value, and that value's IDList holds the
    * id.
    */
   private HashMap<String, IDList> mValueToIdListMap = new HashMap<String, IDList>();
   private HashMap<String, String> mIdListToValueMap = new HashMap<String, String>();

   public void add( String value, IDList idList )
   {
      IDList oldIdList;
      String oldValue;

      if( mValueToIdListMap.containsKey( value ) )
      {
         oldIdList = mValueToIdListMap.get( value );

         for (String newId : idList.getList())
         {
            if (mIdListToValueMap.containsKey(newId))
            {
               oldValue = mIdListToValueMap.get(newId);

               // The second clause compares references, so an id under an equal but distinct
               // string is also detached. It is re-added to oldIdList just below, and the put that
               // follows restores the entry if removeId had dropped it.
               if ((oldValue != null && value != null && !value.contentEquals(oldValue)) ||
                   oldValue != value)
               {
                  // Remove this id from the replaced value
                  removeId(newId);
               }
            }

            if (!oldIdList.contains(newId))
            {
               oldIdList.add(newId);
            }

            mValueToIdListMap.put(value, oldIdList);
            mIdListToValueMap.put(newId, value);
         }
      }
      else if( idList.size() > 0 )
      {
         for( String id: idList.getList() )
         {
            //If this id already exists, strip it off it's current
            //value and apply it to the new value
            removeId( id );

            mIdListToValueMap.put( id, value );
         }

         // The caller's IDList is stored as given, so later changes to it show up here. A new
         // value with an empty list is not added.
         mValueToIdListMap.put( value, idList );
      }
   }

   public void add( String value, String id )
   {
      //If this id already exists, strip it off it's current value first
      removeId( id );

      if( mValueToIdListMap.containsKey( value ) )
      {
         mValueToIdListMap.get( value ).add( id );
      }
      else
      {
         IDList idList = new IDList();
         idList.add( id );
         mValueToIdListMap.put( value, idList );
      }

      mIdListToValueMap.put( id, value );
   }

   /**
    * Removes all ids under the assigned value, and removes the value.
    * @param value
    */
   public IDList removeIdList( String value )
   {
      // The list is taken out of the map first, so removeId only clears the id entries and never
      // changes the list being iterated.
      IDList idList = mValueToIdListMap.remove( value );

      for( String id: idList.getList() )
      {
         removeId( id );
      }

      return idList;
   }

   /**
    * Removes an id from it's assigned value,
    * and removes the value if it has no more ids.
    * @param id
    * @return Returns the value the id was assigned to, or null if the
    * id does not exist.
    */
   public String removeId( String id )
   {
      IDList idList;
      String value = null;

      if( mIdListToValueMap.containsKey( id ) )
      {
         value = mIdListToValueMap.get( id );

         if( mValueToIdListMap.containsKey( value ) )
         {
            idList = mValueToIdListMap.get( value );
            idList.remove( id );

            if( idList.size() <= 0 )
            {
               mValueToIdListMap.remove( value );
            }
         }

         mIdListToValueMap.remove( id );
      }

      return value;
   }

   public String getId( int index )
   {
      // The order follows HashMap iteration, not insertion, and the key set is copied into a new
      // array on every call.
      return (String) mIdListToValueMap.keySet().toArray()[ index ];
   }

   /**
    * Warning, this copies the values of the map into an array for each call.
    * @param index
    */
   public String getValue( int index )
   {
      return (String) mIdListToValueMap.values().toArray()[ index ];
   }

   /**
    *
    * @param id
    * @return Null if the value is null or the id does not exist.
    */
   public String getIdValue( String id )
   {
      return mIdListToValueMap.get( id );
   }

   public IDList getIdList( String value )
   {
      return mValueToIdListMap.get( value );
   }

   /**
    * Counts ids, not distinct values.
    */
   public int getValuesSize()
   {
      return mIdListToValueMap.size();
   }

   public boolean isEmpty()
   {
      return mIdListToValueMap.isEmpty();
   }

   public boolean containsValue( String value )
   {
      return mValueToIdListMap.containsKey( value );
   }

   public boolean containsId( String id )
   {
      return mIdListToValueMap.containsKey( id );
   }
}
