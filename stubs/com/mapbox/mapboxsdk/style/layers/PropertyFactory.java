// Stand-in for the Mapbox Android SDK (native renderer, can't load on the JVM): keeps the state the
// app sets and reads, draws nothing beyond a plain background.
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.utils.ColorUtils;

/** Builds the named layout/paint properties the app sets on layers. */
public class PropertyFactory {
    public static PropertyValue<String> visibility(String value) {
        return new PropertyValue<>("visibility", value);
    }

    public static PropertyValue<Expression> visibility(Expression expression) {
        return new PropertyValue<>("visibility", expression);
    }

    public static PropertyValue<String> iconImage(String value) {
        return new PropertyValue<>("icon-image", value);
    }

    public static PropertyValue<Expression> iconImage(Expression expression) {
        return new PropertyValue<>("icon-image", expression);
    }

    public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) {
        return new PropertyValue<>("icon-allow-overlap", value);
    }

    public static PropertyValue<Expression> iconAllowOverlap(Expression expression) {
        return new PropertyValue<>("icon-allow-overlap", expression);
    }

    public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) {
        return new PropertyValue<>("icon-ignore-placement", value);
    }

    public static PropertyValue<Expression> iconIgnorePlacement(Expression expression) {
        return new PropertyValue<>("icon-ignore-placement", expression);
    }

    public static PropertyValue<Boolean> iconKeepUpright(Boolean value) {
        return new PropertyValue<>("icon-keep-upright", value);
    }

    public static PropertyValue<Expression> iconKeepUpright(Expression expression) {
        return new PropertyValue<>("icon-keep-upright", expression);
    }

    public static PropertyValue<String> iconRotationAlignment(String value) {
        return new PropertyValue<>("icon-rotation-alignment", value);
    }

    public static PropertyValue<Expression> iconRotationAlignment(Expression expression) {
        return new PropertyValue<>("icon-rotation-alignment", expression);
    }

    public static PropertyValue<Float> iconSize(Float value) {
        return new PropertyValue<>("icon-size", value);
    }

    public static PropertyValue<Expression> iconSize(Expression expression) {
        return new PropertyValue<>("icon-size", expression);
    }

    public static PropertyValue<String> iconAnchor(String value) {
        return new PropertyValue<>("icon-anchor", value);
    }

    public static PropertyValue<Expression> iconAnchor(Expression expression) {
        return new PropertyValue<>("icon-anchor", expression);
    }

    public static PropertyValue<Float[]> iconOffset(Float[] value) {
        return new PropertyValue<>("icon-offset", value);
    }

    public static PropertyValue<Expression> iconOffset(Expression expression) {
        return new PropertyValue<>("icon-offset", expression);
    }

    public static PropertyValue<Float> iconRotate(Float value) {
        return new PropertyValue<>("icon-rotate", value);
    }

    public static PropertyValue<Expression> iconRotate(Expression expression) {
        return new PropertyValue<>("icon-rotate", expression);
    }

    public static PropertyValue<Float> iconOpacity(Float value) {
        return new PropertyValue<>("icon-opacity", value);
    }

    public static PropertyValue<Expression> iconOpacity(Expression expression) {
        return new PropertyValue<>("icon-opacity", expression);
    }

    public static PropertyValue<String> textField(String value) {
        return new PropertyValue<>("text-field", value);
    }

    public static PropertyValue<Expression> textField(Expression expression) {
        return new PropertyValue<>("text-field", expression);
    }

    public static PropertyValue<String[]> textFont(String[] value) {
        return new PropertyValue<>("text-font", value);
    }

    public static PropertyValue<Expression> textFont(Expression expression) {
        return new PropertyValue<>("text-font", expression);
    }

    public static PropertyValue<Float> textSize(Float value) {
        return new PropertyValue<>("text-size", value);
    }

    public static PropertyValue<Expression> textSize(Expression expression) {
        return new PropertyValue<>("text-size", expression);
    }

    public static PropertyValue<Float> textMaxWidth(Float value) {
        return new PropertyValue<>("text-max-width", value);
    }

    public static PropertyValue<Expression> textMaxWidth(Expression expression) {
        return new PropertyValue<>("text-max-width", expression);
    }

    public static PropertyValue<String> textColor(int value) {
        return new PropertyValue<>("text-color", ColorUtils.colorToRgbaString(value));
    }

    public static PropertyValue<String> textColor(String value) {
        return new PropertyValue<>("text-color", value);
    }

    public static PropertyValue<Expression> textColor(Expression expression) {
        return new PropertyValue<>("text-color", expression);
    }

    public static PropertyValue<String> textAnchor(String value) {
        return new PropertyValue<>("text-anchor", value);
    }

    public static PropertyValue<Expression> textAnchor(Expression expression) {
        return new PropertyValue<>("text-anchor", expression);
    }

    public static PropertyValue<Boolean> textOptional(Boolean value) {
        return new PropertyValue<>("text-optional", value);
    }

    public static PropertyValue<Expression> textOptional(Expression expression) {
        return new PropertyValue<>("text-optional", expression);
    }

    public static PropertyValue<Float[]> textOffset(Float[] value) {
        return new PropertyValue<>("text-offset", value);
    }

    public static PropertyValue<Expression> textOffset(Expression expression) {
        return new PropertyValue<>("text-offset", expression);
    }

    public static PropertyValue<Float> textHaloWidth(Float value) {
        return new PropertyValue<>("text-halo-width", value);
    }

    public static PropertyValue<Expression> textHaloWidth(Expression expression) {
        return new PropertyValue<>("text-halo-width", expression);
    }

    public static PropertyValue<String> textHaloColor(int value) {
        return new PropertyValue<>("text-halo-color", ColorUtils.colorToRgbaString(value));
    }

    public static PropertyValue<String> textHaloColor(String value) {
        return new PropertyValue<>("text-halo-color", value);
    }

    public static PropertyValue<Expression> textHaloColor(Expression expression) {
        return new PropertyValue<>("text-halo-color", expression);
    }

    public static PropertyValue<Float> textLineHeight(Float value) {
        return new PropertyValue<>("text-line-height", value);
    }

    public static PropertyValue<Expression> textLineHeight(Expression expression) {
        return new PropertyValue<>("text-line-height", expression);
    }

    public static PropertyValue<Boolean> textAllowOverlap(Boolean value) {
        return new PropertyValue<>("text-allow-overlap", value);
    }

    public static PropertyValue<Expression> textAllowOverlap(Expression expression) {
        return new PropertyValue<>("text-allow-overlap", expression);
    }

    public static PropertyValue<Boolean> textIgnorePlacement(Boolean value) {
        return new PropertyValue<>("text-ignore-placement", value);
    }

    public static PropertyValue<Expression> textIgnorePlacement(Expression expression) {
        return new PropertyValue<>("text-ignore-placement", expression);
    }

    public static PropertyValue<Float> lineWidth(Float value) {
        return new PropertyValue<>("line-width", value);
    }

    public static PropertyValue<Expression> lineWidth(Expression expression) {
        return new PropertyValue<>("line-width", expression);
    }

    public static PropertyValue<String> lineJoin(String value) {
        return new PropertyValue<>("line-join", value);
    }

    public static PropertyValue<Expression> lineJoin(Expression expression) {
        return new PropertyValue<>("line-join", expression);
    }

    public static PropertyValue<String> lineColor(int value) {
        return new PropertyValue<>("line-color", ColorUtils.colorToRgbaString(value));
    }

    public static PropertyValue<String> lineColor(String value) {
        return new PropertyValue<>("line-color", value);
    }

    public static PropertyValue<Expression> lineColor(Expression expression) {
        return new PropertyValue<>("line-color", expression);
    }

    public static PropertyValue<String> lineCap(String value) {
        return new PropertyValue<>("line-cap", value);
    }

    public static PropertyValue<Expression> lineCap(Expression expression) {
        return new PropertyValue<>("line-cap", expression);
    }

    public static PropertyValue<String> linePattern(String value) {
        return new PropertyValue<>("line-pattern", value);
    }

    public static PropertyValue<Expression> linePattern(Expression expression) {
        return new PropertyValue<>("line-pattern", expression);
    }

    public static PropertyValue<Float> lineOpacity(Float value) {
        return new PropertyValue<>("line-opacity", value);
    }

    public static PropertyValue<Expression> lineOpacity(Expression expression) {
        return new PropertyValue<>("line-opacity", expression);
    }

    public static PropertyValue<Float> lineGapWidth(Float value) {
        return new PropertyValue<>("line-gap-width", value);
    }

    public static PropertyValue<Expression> lineGapWidth(Expression expression) {
        return new PropertyValue<>("line-gap-width", expression);
    }

    public static PropertyValue<Float[]> lineDasharray(Float[] value) {
        return new PropertyValue<>("line-dasharray", value);
    }

    public static PropertyValue<Expression> lineDasharray(Expression expression) {
        return new PropertyValue<>("line-dasharray", expression);
    }

    public static PropertyValue<Float> circleRadius(Float value) {
        return new PropertyValue<>("circle-radius", value);
    }

    public static PropertyValue<Expression> circleRadius(Expression expression) {
        return new PropertyValue<>("circle-radius", expression);
    }

    public static PropertyValue<String> circleColor(int value) {
        return new PropertyValue<>("circle-color", ColorUtils.colorToRgbaString(value));
    }

    public static PropertyValue<String> circleColor(String value) {
        return new PropertyValue<>("circle-color", value);
    }

    public static PropertyValue<Expression> circleColor(Expression expression) {
        return new PropertyValue<>("circle-color", expression);
    }

    public static PropertyValue<Float> circleStrokeWidth(Float value) {
        return new PropertyValue<>("circle-stroke-width", value);
    }

    public static PropertyValue<Expression> circleStrokeWidth(Expression expression) {
        return new PropertyValue<>("circle-stroke-width", expression);
    }

    public static PropertyValue<String> circleStrokeColor(int value) {
        return new PropertyValue<>("circle-stroke-color", ColorUtils.colorToRgbaString(value));
    }

    public static PropertyValue<String> circleStrokeColor(String value) {
        return new PropertyValue<>("circle-stroke-color", value);
    }

    public static PropertyValue<Expression> circleStrokeColor(Expression expression) {
        return new PropertyValue<>("circle-stroke-color", expression);
    }

    public static PropertyValue<Float> circleOpacity(Float value) {
        return new PropertyValue<>("circle-opacity", value);
    }

    public static PropertyValue<Expression> circleOpacity(Expression expression) {
        return new PropertyValue<>("circle-opacity", expression);
    }

    public static PropertyValue<String> fillColor(int value) {
        return new PropertyValue<>("fill-color", ColorUtils.colorToRgbaString(value));
    }

    public static PropertyValue<String> fillColor(String value) {
        return new PropertyValue<>("fill-color", value);
    }

    public static PropertyValue<Expression> fillColor(Expression expression) {
        return new PropertyValue<>("fill-color", expression);
    }

    public static PropertyValue<Float> fillOpacity(Float value) {
        return new PropertyValue<>("fill-opacity", value);
    }

    public static PropertyValue<Expression> fillOpacity(Expression expression) {
        return new PropertyValue<>("fill-opacity", expression);
    }

}
