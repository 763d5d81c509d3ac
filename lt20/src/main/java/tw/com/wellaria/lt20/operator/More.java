/*
 * True when d3 is strictly above d1. A null or negative d1 falls back to d2, so check(-1, 2, 3) is
 * true.
 */
package tw.com.wellaria.lt20.operator;

public class More implements IOperator {
    @Override
    public boolean check(String d1, String d2, String d3) {
        d1 = d1 == null ? d2 : d1;
        return d3.compareTo(d1) > 0;
    }

    @Override
    public boolean check(long d1, long d2, long d3) {
        d1 = d1 < 0 ? d2 : d1;
        return d3 > d1;
    }
}
