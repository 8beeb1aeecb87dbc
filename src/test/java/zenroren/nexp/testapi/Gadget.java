/*
 * A plain bean with a size property, a boolean getter, overloads and statics that the tests call
 * from expressions.
 */
package zenroren.nexp.testapi;

/** The whitelisted API that the tests' expressions run against; imported statically for LIMIT and the functions. */
public class Gadget {
    public static final double LIMIT = 10;

    /**
     * Starts at 2; many expected results, such as g.scale(3) giving 6, depend on it.
     */
    private double size = 2;

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public boolean isOn() {
        return true;
    }

    /**
     * Three describe overloads, on double, String and Object, let tests see which one a call
     * picks.
     */
    public String describe(double d) {
        return "double " + d;
    }

    public String describe(String s) {
        return "String " + s;
    }

    public String describe(Object o) {
        return "Object " + o;
    }

    public double scale(double k) {
        return size * k;
    }

    public double area(double w, double h) {
        return w * h;
    }

    public char initial() {
        return 'g';
    }

    /**
     * Always null, for the null-safe tests.
     */
    public Gadget child() {
        return null;
    }

    public static double twice(double v) {
        return 2 * v;
    }

    public static int half(int v) {
        return v / 2;
    }

    /**
     * A wrapper parameter, so numbers must be boxed to Integer to reach it.
     */
    public String label(Integer n) {
        return "#" + n;
    }

    public String pair(Double d, Object o) {
        return d + " " + o;
    }

    public static double sum5(double a, double b, double c, double d, double e) {
        return a + b + c + d + e;
    }
}
