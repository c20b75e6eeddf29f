package com.teltaren.client.main.db.coredata;

import com.teltaren.client.main.Constants;

import org.json.JSONObject;

import java.util.Locale;

/**
 * Value helpers shared by the batch-insert generators of the coredata tables.
 */
final class BatchSql {

    private BatchSql() {
    }

    /** SQL literal: NULL, a bare number, or quoted text with ' doubled. */
    static String literal(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number) {
            return value.toString();
        }
        // Quotes inside text are doubled, so it's becomes 'it''s' and cannot end the literal
        // early.
        return "'" + value.toString().replace("'", "''") + "'";
    }

    /** Joins the literals of one row into "(v1, v2, ...)". */
    static String tuple(Object... values) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(literal(values[i]));
        }
        return sb.append(")").toString();
    }

    /** The text of a key, or null when it is missing or JSON null. */
    static String text(JSONObject object, String key) {
        // isNull is true both for a missing key and for JSON null; any other value, a number
        // included, comes back as its text, e.g. 12.5 gives "12.5".
        return object.isNull(key) ? null : object.opt(key).toString();
    }

    /** Server dates ("...T...", maybe with fraction or zone) in the DBBase layout yyyy-MM-dd HH:mm:ss. */
    static String date(String value) {
        String s = value.replace('T', ' ');
        // Only the first 19 characters are kept, which drops any fraction or zone; a shorter value
        // passes through unchanged.
        return s.length() > 19 ? s.substring(0, 19) : s;
    }

    /**
     * Splits a raw JSON cell by field type into {ValueInt, ValueString, ValueFloat, ValueDate,
     * is_empty}: 4 float, 6/7 date and time, 1/2/15 text, any other type an int (a boolean is
     * 1/0). JSON null gives is_empty 1.
     */
    static Object[] cell(int fieldTypeId, Object value) {
        // Slots in order are ValueInt, ValueString, ValueFloat, ValueDate and is_empty; is_empty
        // stays 0 unless the value is null.
        Object[] c = new Object[]{null, null, null, null, 0};
        if (value == null || value == JSONObject.NULL) {
            c[4] = 1;
            return c;
        }
        String s = value.toString();
        switch (fieldTypeId) {
            case Constants.FIELDTYPE_FLOAT:
                // Float values are stored as text and are not parsed here.
                c[2] = s;
                break;
            case Constants.FIELDTYPE_DATE:
            case Constants.FIELDTYPE_TIME:
                c[3] = date(s);
                break;
            case Constants.FIELDTYPE_TEXT:
            case Constants.FIELDTYPE_MULTYTEXT:
            case Constants.FIELDTYPE_SPECIAL_FIELD:
                c[1] = s;
                break;
            default:
                if (value instanceof Boolean) {
                    c[0] = ((Boolean) value) ? 1 : 0;
                } else if (value instanceof Number) {
                    c[0] = ((Number) value).intValue();
                } else {
                    try {
                        // Surrounding spaces are trimmed, so " 42 " gives 42; text that is not a
                        // number lands in ValueString instead of being lost.
                        c[0] = Integer.parseInt(s.trim());
                    } catch (NumberFormatException e) {
                        c[1] = s;
                    }
                }
        }
        return c;
    }

    static String lower(String s) {
        // The result depends on the device locale.
        return s == null ? null : s.toLowerCase(Locale.getDefault());
    }
}
