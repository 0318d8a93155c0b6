package com.brivitra.patientengagement.core.utilities;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

/**
 * MapUtil
 * Utility class for handling common operations with maps
 */
public final class MapUtil
{
    public interface IConditionalPredicate<K, V> { boolean apply(K key, V value); }
    public interface ITransformPredicate<K, V> { AbstractMap.SimpleEntry<K, V> transform(K key, V value); }

    private MapUtil()
    {
        //Utility class should not be instantiated
    }

    /**
     * A match whose key is null reports false, because findKey returns null both for "not found"
     * and for a null key.
     */
    public static <K, V> boolean containsMatch(Map<K, V> map, IConditionalPredicate<K, V> predicate)
    {
        K key = findKey(map, predicate);
        return key != null;
    }

    /** Returns a new map that only contains those entries from the input map which evaluate true for the predicate */
    public static <K, V> HashMap<K, V> filterMap(HashMap<K, V> map, IConditionalPredicate<K, V> predicate){
        if (map == null){
            return null;
        }

        HashMap<K, V> matchedMap = new HashMap<>();
        for (Map.Entry<K, V> item : map.entrySet()){
            if (predicate.apply(item.getKey(), item.getValue())){
                matchedMap.put(item.getKey(), item.getValue());
            }
        }

        return matchedMap;
    }

    public static <K, V> K findKey(Map<K, V> map, IConditionalPredicate<K, V> predicate)
    {
        if (map == null){ return null; }

        for (Map.Entry<K, V> entry : map.entrySet())
        {
            if (predicate.apply(entry.getKey(), entry.getValue()))
            {
                return entry.getKey();
            }
        }
        return null;
    }

    public static <K, V> V findValue(Map<K, V> map, IConditionalPredicate<K,V> predicate)
    {
        if (map == null){ return null; }

        for (Map.Entry<K, V> entry : map.entrySet())
        {
            if (predicate.apply(entry.getKey(), entry.getValue()))
            {
                // A matching entry with a null value cannot be told apart from no match.
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Replaces all kvps in the map where the predicate evaluates true with the incomingKey and incomingValue
     * @return a new map where all matching kvps are replaced, or if none match returns a new map that contains all
     * kvps from the original map; null if the input map is null.
     */
    public static <K, V> HashMap<K, V> replaceMatching(HashMap<K, V> map, K incomingKey, V incomingValue, IConditionalPredicate<K, V> predicate){
        if (map == null){
            return null;
        }

        HashMap<K, V> replacedMap = new HashMap<>();

        for (Map.Entry<K, V> item: map.entrySet()){
            if (predicate.apply(item.getKey(), item.getValue())){
                // Every match collapses onto the single incoming key, so several matches leave one
                // entry. A kept key equal to incomingKey can be overwritten, or can overwrite it,
                // depending on iteration order.
                replacedMap.put(incomingKey, incomingValue);
            }
            else{
                replacedMap.put(item.getKey(), item.getValue());
            }
        }
        return replacedMap;
    }

    /**
     * Returns a new map that only contains those entries from the input map which transform into a non-null value on
     * transform()
     */
    public static <K, V> HashMap<K, V> transformEntries(HashMap<K, V> map, ITransformPredicate<K, V> predicate){
        if (map == null){
            return null;
        }

        HashMap<K, V> transformedEntries = new HashMap<>();
        for (Map.Entry<K, V> item: map.entrySet()){
            // Transformed keys can collide, and then the later entry in HashMap iteration order
            // wins.
            AbstractMap.SimpleEntry<K, V> resultEntry = predicate.transform(item.getKey(), item.getValue());
            if (resultEntry != null){
                transformedEntries.put(resultEntry.getKey(), resultEntry.getValue());
            }
        }
        return transformedEntries;
    }
}
