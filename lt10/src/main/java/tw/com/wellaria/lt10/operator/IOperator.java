/*
 * A comparison of a value against bounds, with one overload for strings and one for longs.
 */
package tw.com.wellaria.lt10.operator;

public interface IOperator {
    boolean check(String min, String max, String value);
    boolean check(long min, long max, long value);
}
