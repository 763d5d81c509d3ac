/*
 * Inclusive range check, min ≤ value ≤ max; strings compare lexicographically, so "5" is not
 * between "1" and "10" because "5" sorts after "10".
 */
package tw.com.wellaria.lt10.operator;

public class Between implements IOperator{
    @Override
    public boolean check(String min, String max, String value) {
        // both comparisons are always evaluated
        int minCompare = min.compareTo(value);
        int maxCompare = value.compareTo(max);
        return (minCompare <= 0) && (maxCompare <= 0);
    }

    @Override
    public boolean check(long min, long max, long value) {
        return min <= value && value <= max;
    }
}
