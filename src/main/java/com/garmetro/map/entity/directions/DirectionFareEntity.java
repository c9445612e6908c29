/*
 * Parses fare items from fastjson objects and renders each fare as display text. parseJson reads
 * the fields and passes them to the private constructor. When text_format and currency_text are
 * both present, the constructor builds the text by substituting {C} and {V}; otherwise it keeps
 * the text field. setValue and formatFare re-render the text for a new value, and formatNumber
 * shortens large amounts into ten-thousand or hundred-million units.
 */
package com.garmetro.map.entity.directions;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class DirectionFareEntity {

    private String currency;
    private String textFormat;
    private String currencyText;
    private float value;
    private String type;
    private String fareId;
    private String text;
    private String typeName;

    public static DirectionFareEntity parseJson(JSONObject object) {
        if (object == null) {
            return null;
        }

        String currency = object.getString("currency");
        float value = object.getFloatValue("value");
        String text = object.getString("text");

        String textFormat = object.getString("text_format");
        String currencyText = object.getString("currency_text");
        String fareId = object.getString("fare_id");
        String type = object.getString("type");
        String typeText = object.getString("type_text");

        return new DirectionFareEntity(currency, value, text, textFormat, currencyText, fareId, type, typeText);
    }

    public static List<DirectionFareEntity> parseJsonArray(JSONArray array) {
        if (array == null) {
            return null;
        }

        // Capacity is preallocated, and elements that parse to null are skipped, so the list can
        // be shorter than the array.
        List<DirectionFareEntity> fares = new ArrayList<>(array.size());

        for (int fareIndex = 0; fareIndex < array.size(); fareIndex++) {
            JSONObject fareItemObject = array.getJSONObject(fareIndex);
            DirectionFareEntity fareEntity = parseJson(fareItemObject);
            if (fareEntity != null) {
                fares.add(fareEntity);
            }
        }

        return fares;
    }

    public static DirectionFareEntity findFareByFareId(List<DirectionFareEntity> fareEntities, String fareId) {
        // Linear scan returning the first fare whose id matches, or null if none does; fareId must
        // be non-null because equals is called on it.
        for (DirectionFareEntity fareEntity : fareEntities) {
            if (fareId.equals(fareEntity.fareId)) {
                return fareEntity;
            }
        }
        return null;
    }

    private DirectionFareEntity(String currency, float value, String text, String textFormat, String currencyText,
                                String fareId, String type, String typeName) {
        this.currency = currency;
        this.value = value;
        this.textFormat = textFormat;
        this.currencyText = currencyText;
        this.fareId = fareId;
        this.type = type;
        this.typeName = typeName;

        // 有格式模板和货币文本时, 由数值生成显示文本
        if (!TextUtils.isEmpty(textFormat) && !TextUtils.isEmpty(currencyText)) {
            // Going through Float.toString keeps the float's short decimal form: (double) 0.1f is
            // 0.10000000149..., which CEILING rounding in formatNumber would lift to 0.11, while
            // "0.1" stays 0.1. Example: "{C} {V}" with "USD" and 1234.5 gives "USD 1,234.5".
            String valueStr = formatNumber(Double.parseDouble(Float.toString(value)));
            this.text = textFormat.replace("{C}", currencyText).replace("{V}", valueStr);
        } else {
            this.text = text;
        }

    }

    public String getFare() {
        return this.text;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getType() {
        return type;
    }

    public String getFareId() {
        return fareId;
    }

    public float getValue() {
        return value;
    }

    /* package */ void setValue(float value) {
        this.value = value;
        // The text is rebuilt with formatFare, so without a template it becomes "value currency"
        // instead of the original text field.
        this.text = formatFare(this, value);
    }

    public static String formatFare(DirectionFareEntity entity, float value) {
        String returnFare = "";
        String valueStr = formatNumber(Double.parseDouble(Float.toString(value)));
        if (!TextUtils.isEmpty(entity.textFormat) && !TextUtils.isEmpty(entity.currencyText)) {
            returnFare = entity.textFormat.replace("{C}", entity.currencyText).replace("{V}", valueStr);
        } else {
            returnFare = valueStr + " " + entity.currency;
        }
        return returnFare;
    }

    /**
     * 计算数字显示: 小于 100 万时展示具体数额 (最多两位小数),
     * 更大的数额以 "万" 或 "亿" 为单位向上取整显示.
     */
    /* package */ static String formatNumber(double number) {
        long temp = (long) Math.ceil(number);

        if (temp < 1000000L) {
            // Scale 2 with CEILING, then "#,###.##": 1234.561 gives 1,234.57, and 1234.5 gives
            // 1,234.5 because trailing zeros are dropped.
            double tempDouble = BigDecimal.valueOf(number).setScale(2, RoundingMode.CEILING).doubleValue();
            DecimalFormat format = new DecimalFormat("#,###.##");   // (x)xx,xxx.xx
            return format.format(tempDouble);
        }
        if (temp >= 1000000L && temp <= 99990000L) {
            // Up to 99,990,000 the amount is shown in ten-thousands, rounded up: 1,234,567 gives
            // 124 plus the suffix.
            return (int) Math.ceil(temp / 10000.0) + "\u4e07";
        }
        if (temp > 99990000L && temp <= 100000000L) {
            // Here ceil(temp / 10000) would reach 10000, so the output switches to 1.00
            // hundred-millions instead.
            return "1.00\u4ebf";
        }
        if (temp > 100000000L && temp <= 999000000L) {
            // 以百分之一亿为单位, 保留两位小数
            int value = (int) Math.ceil(temp / 1000000.0);
            int whole = value / 100;
            int hundredths = value % 100;
            return String.valueOf(whole) + "." + (hundredths >= 10 ? String.valueOf(hundredths) : ("0" + hundredths)) + "\u4ebf";
        }
        if (temp > 999000000L && temp <= 1000000000L) {
            // Here the two-decimal form would reach 10.00, so a fixed one-decimal 10.0 is
            // returned.
            return "10.0\u4ebf";
        }
        if (temp > 1000000000L && temp < 9990000000L) {
            // 以十分之一亿为单位, 保留一位小数
            int value = (int) Math.ceil(temp / 10000000.0);
            return value / 10 + "." + value % 10 + "\u4ebf";
        }
        // From 9,990,000,000 up, whole hundred-millions rounded up: 12,345,678,901 gives 124.
        return (int) Math.ceil(temp / 100000000.0) + "\u4ebf";
    }

}
