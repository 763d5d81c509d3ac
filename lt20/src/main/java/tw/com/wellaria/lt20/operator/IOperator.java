/*
 * Bound check that edit dialogs apply, in string and long forms.
 */
package tw.com.wellaria.lt20.operator;

public interface IOperator {
    boolean check(String d1, String d2, String d3);

    boolean check(long d1, long d2, long d3);
}
