// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.style.expressions;

import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A style expression as an operator and its arguments. The stand-in evaluates the few operators
 * the app uses (get, has, ==, !=, literal, zoom, step, to-string) for query filters.
 */
public class Expression {
    private final String operator;
    private final Object[] arguments;

    public Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public String getOperator() { return operator; }

    public Object[] getArguments() { return arguments; }

    public static Expression literal(Object value) {
        return new Expression("literal", value);
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression has(String key) {
        return new Expression("has", literal(key));
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression eq(Expression left, Expression right) {
        return new Expression("==", left, right);
    }

    public static Expression eq(Expression left, boolean right) {
        return eq(left, literal(right));
    }

    public static Expression eq(Expression left, String right) {
        return eq(left, literal(right));
    }

    public static Expression eq(Expression left, Number right) {
        return eq(left, literal(right));
    }

    public static Expression neq(Expression left, Expression right) {
        return new Expression("!=", left, right);
    }

    public static Expression not(Expression input) {
        return new Expression("!", input);
    }

    public static Expression all(Expression... inputs) {
        return new Expression("all", (Object[]) inputs);
    }

    public static Expression toString(Expression input) {
        return new Expression("to-string", input);
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        List<Object> args = new ArrayList<>();
        args.add(input);
        args.add(defaultOutput);
        for (Stop s : stops) {
            args.add(s.input instanceof Expression ? s.input : literal(s.input));
            args.add(s.output instanceof Expression ? s.output : literal(s.output));
        }
        return new Expression("step", args.toArray());
    }

    public static Expression step(Number input, Expression defaultOutput, Stop... stops) {
        return step(literal(input), defaultOutput, stops);
    }

    public static Expression step(Expression input, Number defaultOutput, Stop... stops) {
        return step(input, literal(defaultOutput), stops);
    }

    /** Value of this expression for a feature at a zoom. */
    public Object evaluate(Feature feature, double zoom) {
        switch (operator) {
            case "literal":
                return arguments[0];
            case "zoom":
                return zoom;
            case "get": {
                String key = String.valueOf(arg(0, feature, zoom));
                if (feature == null || !feature.hasProperty(key)) return null;
                JsonElement e = feature.getProperty(key);
                if (e == null || e.isJsonNull()) return null;
                if (e.isJsonPrimitive()) {
                    if (e.getAsJsonPrimitive().isBoolean()) return e.getAsBoolean();
                    if (e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
                    return e.getAsString();
                }
                return e.toString();
            }
            case "has":
                return feature != null && feature.hasProperty(String.valueOf(arg(0, feature, zoom)));
            case "==":
                return same(arg(0, feature, zoom), arg(1, feature, zoom));
            case "!=":
                return !same(arg(0, feature, zoom), arg(1, feature, zoom));
            case "!":
                return !Boolean.TRUE.equals(arg(0, feature, zoom));
            case "all":
                for (int i = 0; i < arguments.length; i++) {
                    if (!Boolean.TRUE.equals(arg(i, feature, zoom))) return false;
                }
                return true;
            case "to-string": {
                Object v = arg(0, feature, zoom);
                if (v instanceof Double && (Double) v == Math.rint((Double) v)) return String.valueOf(((Double) v).longValue());
                return v == null ? "" : String.valueOf(v);
            }
            case "step": {
                double in = ((Number) arg(0, feature, zoom)).doubleValue();
                Object out = arg(1, feature, zoom);
                for (int i = 2; i + 1 < arguments.length; i += 2) {
                    if (in >= ((Number) arg(i, feature, zoom)).doubleValue()) out = arg(i + 1, feature, zoom);
                }
                return out;
            }
            default:
                return null;
        }
    }

    private Object arg(int i, Feature feature, double zoom) {
        Object a = arguments[i];
        return a instanceof Expression ? ((Expression) a).evaluate(feature, zoom) : a;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        return a == null ? b == null : a.equals(b);
    }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[\"").append(operator).append('"');
        for (Object a : arguments) {
            sb.append(", ");
            if (a instanceof String) sb.append('"').append(a).append('"');
            else if (a instanceof Object[]) sb.append(Arrays.toString((Object[]) a));
            else sb.append(a);
        }
        return sb.append(']').toString();
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Expression)) return false;
        Expression e = (Expression) o;
        return operator.equals(e.operator) && Arrays.deepEquals(arguments, e.arguments);
    }

    @Override public int hashCode() {
        return operator.hashCode() * 31 + Arrays.deepHashCode(arguments);
    }

    public static class Stop {
        private final Object input;
        private final Object output;

        public Stop(Object input, Object output) {
            this.input = input;
            this.output = output;
        }
    }
}
