/*
 * Inclusive range test: d3 must lie between lower bound d1 and upper bound d2.
 */
package tw.com.wellaria.lt20.operator;

public class Between implements IOperator {
    @Override
    public boolean check(String d1, String d2, String d3) {
        int c1 = d1.compareTo(d3);
        int c2 = d3.compareTo(d2);
        return c1 <= 0 && c2 <= 0;
    }

    @Override
    public boolean check(long d1, long d2, long d3) {
        return d1 <= d3 && d3 <= d2;
    }
}
