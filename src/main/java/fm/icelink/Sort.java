package fm.icelink;

import fm.ArrayListExtensions;
import fm.DoubleFunction;
import fm.Global;

import java.util.ArrayList;

/**
 * Defines methods that you can use to sort lists of objects.
 */
public class Sort {

    /**
     * Sorts the list in place using Quick Sort, with the middle element as pivot.
     * @param list The list to sort.
     */
    public static <T> void quickSort(ArrayList<T> list, DoubleFunction<T, T, CompareResult> compare) {
        // An empty list gives a high index of minus one, so no sorting is done. Elements equal to
        // the pivot stay on its right side.
        quickSort(list, 0, ArrayListExtensions.getCount(list) - 1, compare);
    }

    private static <T> void quickSort(ArrayList<T> list, int low, int high, DoubleFunction<T, T, CompareResult> compare) {
        if (low < high) {
            // Written as low plus half the distance so that a large low plus high cannot overflow.
            // With low 4 and high 9 this gives 6.
            int pivotIndex = ((high - low) / 2) + low;
            pivotIndex = partition(list, low, high, pivotIndex, compare);
            quickSort(list, low, pivotIndex - 1, compare);
            quickSort(list, pivotIndex + 1, high, compare);
        }
    }

    private static <T> int partition(ArrayList<T> list, int left, int right,
                                    int pivotIndex, DoubleFunction<T, T, CompareResult> compare) {
        // The pivot value is read before the swap, because moving it to the end changes what sits
        // at that index.
        T pivotValue = ArrayListExtensions.getItem(list).get(pivotIndex);
        swap(list, pivotIndex, right); // Move pivot to end
        int storeIndex = left;
        for (int i = left; i < right; i++) {
            // Only a comparison that reports Negative moves an element to the left part, so the
            // sort is not stable.
            if (Global.equals(compare.invoke(ArrayListExtensions.getItem(list).get(i), pivotValue), CompareResult.Negative)) {
                swap(list, i, storeIndex);
                storeIndex = storeIndex + 1;
            }
        }
        swap(list, storeIndex, right); // Move pivot to its final place
        return storeIndex;
    }

    private static <T> void swap(ArrayList<T> array, int firstIndex, int secondIndex) {
        T temp = ArrayListExtensions.getItem(array).get(firstIndex);
        ArrayListExtensions.getItem(array).set(firstIndex, ArrayListExtensions.getItem(array).get(secondIndex));
        ArrayListExtensions.getItem(array).set(secondIndex, temp);
    }

}
