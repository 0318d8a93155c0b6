package com.brivitra.patientengagement.core.utilities;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters, maps and searches lists without changing them.
 */
public final class ListUtil {

    public interface IConditionalPredicate<T> {
        boolean apply(T value);
    }

    public interface IMapping<From, To> {
        To apply(From input);
    }

    public interface IDuplicateDetector<T> {
        boolean isDuplicate(T item1, T item2);
    }

    private ListUtil() {
    }

    /**
     * The items of the list that match the predicate, in order; null for a null list.
     */
    @Nullable
    public static <T> List<T> filter(@Nullable List<T> list, IConditionalPredicate<T> predicate) {
        if (list == null) {
            return null;
        }
        List<T> result = new ArrayList<>();
        for (T item : list) {
            if (predicate.apply(item)) {
                result.add(item);
            }
        }
        return result;
    }

    public static <T> boolean containsMatch(@Nullable List<T> list, IConditionalPredicate<T> predicate) {
        if (list == null) {
            return false;
        }
        for (T item : list) {
            if (predicate.apply(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The mapped value of each item of the list, in order; null for a null list.
     */
    @Nullable
    public static <From, To> List<To> map(@Nullable List<From> list, IMapping<From, To> mapping) {
        if (list == null) {
            return null;
        }
        List<To> result = new ArrayList<>();
        for (From item : list) {
            result.add(mapping.apply(item));
        }
        return result;
    }

    /**
     * The items of the list without those that duplicate an earlier item; null for a null list.
     */
    @Nullable
    public static <T> List<T> removeDuplicates(@Nullable List<T> list, IDuplicateDetector<T> detector) {
        if (list == null) {
            return null;
        }
        List<T> result = new ArrayList<>();
        for (T item : list) {
            boolean duplicate = false;
            for (T kept : result) {
                if (detector.isDuplicate(kept, item)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                result.add(item);
            }
        }
        return result;
    }
}
