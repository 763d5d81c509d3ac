/*
 * True when value is strictly below min, or below max when the string min is null or the long min
 * is negative.
 */
package tw.com.wellaria.lt10.operator;

public class Less implements IOperator{
    @Override
    public boolean check(String min, String max, String value) {
        if (min == null) min = max;
        return value.compareTo(min) < 0;
    }

    @Override
    public boolean check(long min, long max, long value) {
        if (min < 0) min = max;
        return value < min;
    }
}
